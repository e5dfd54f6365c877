// Stand-in for the host program's com.zentaria.model.internal.SelectionList (the host is not part of this project).
package com.zentaria.model.internal;

/** The model's named selections. */
public class SelectionList extends ModelEntityList<SelectionFeature> {

    public SelectionList(Model model) {
        super(model, model, "selection", (list, tag, args) -> new SelectionFeature(model, tag));
    }
}
