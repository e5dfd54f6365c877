// Stand-in for the host program's com.zentaria.model.internal.WeakList (the host is not part of this project).
package com.zentaria.model.internal;

/** The weak-form contributions of the solver: create(tag). */
public class WeakList extends GenericModelEntityList<Weak> {

    public WeakList(Model model) {
        super(model, model, "weak", (list, tag, args) -> new Weak(model, tag));
    }
}
