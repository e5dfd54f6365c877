// Stand-in for the host program's com.zentaria.model.internal.SelectionFeature (the host is not part of this project).
package com.zentaria.model.internal;

/** A named selection in the model's selection list. */
public class SelectionFeature extends Selection {

    public SelectionFeature(Model model, String tag) {
        super(model);
        this.tag = tag;
    }

    @Override
    public SelectionFeature copy() {
        SelectionFeature s = new SelectionFeature(model, tag);
        s.copyFrom(this);
        return s;
    }
}
