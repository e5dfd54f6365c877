// Stand-in for the host program's com.zentaria.model.internal.ShapeList (the host is not part of this project).
package com.zentaria.model.internal;

/** The shapes of the solver: create(tag, shapeName). */
public class ShapeList extends ModelEntityList<Shape> {

    public ShapeList(Model model) {
        super(model, model, "shape", (list, tag, args) -> new Shape(model, tag, args.length > 0 ? args[0] : tag));
    }
}
