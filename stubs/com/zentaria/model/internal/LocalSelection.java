// Stand-in for the host program's com.zentaria.model.internal.LocalSelection (the host is not part of this project).
package com.zentaria.model.internal;

/** The selection owned by one entity (a physics node, a feature, a coordinate system...). */
public class LocalSelection extends Selection {

    public LocalSelection(Model model) {
        super(model);
    }

    public LocalSelection(Selection other) {
        super(other);
    }

    @Override
    public LocalSelection copy() {
        LocalSelection s = new LocalSelection(this);
        return s;
    }
}
