// Stand-in for the host program's com.zentaria.model.internal.ShapeFeatureList (the host is not part of this project).
package com.zentaria.model.internal;

/** The shape-function sets of a shape: create(tag, type). */
public class ShapeFeatureList extends ModelEntityList<ShapeFeature> {

    public ShapeFeatureList(Model model, PrimitiveModelEntity owner) {
        super(model, owner, "feature", (list, tag, args) -> new ShapeFeature(model, tag, args.length > 0 ? args[0] : null));
    }
}
