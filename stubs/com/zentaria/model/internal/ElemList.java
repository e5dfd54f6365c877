// Stand-in for the host program's com.zentaria.model.internal.ElemList (the host is not part of this project).
package com.zentaria.model.internal;

/** The solver elements of the model: create(tag, elementType). */
public class ElemList extends ModelEntityList<Element> {

    public ElemList(Model model) {
        super(model, model, "elem", (list, tag, args) -> new Element(model, tag, args.length > 0 ? args[0] : null));
    }
}
