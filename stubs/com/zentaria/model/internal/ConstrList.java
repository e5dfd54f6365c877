// Stand-in for the host program's com.zentaria.model.internal.ConstrList (the host is not part of this project).
package com.zentaria.model.internal;

/** The constraint entities of the solver: create(tag, shapeTags...). */
public class ConstrList extends ModelEntityList<Constr> {

    public ConstrList(Model model) {
        super(model, model, "constr", (list, tag, args) -> new Constr(model, tag, args));
    }
}
