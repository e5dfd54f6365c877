// Stand-in for the host program's com.zentaria.model.internal.FunctionFeatureList (the host is not part of this project).
package com.zentaria.model.internal;

/** The functions of the model: create(tag, type). */
public class FunctionFeatureList extends ModelEntityList<FunctionFeature> {

    public FunctionFeatureList(Model model, PrimitiveModelEntity owner) {
        super(model, owner, "func", (list, tag, args) -> new FunctionFeature(model, tag, args.length > 0 ? args[0] : null));
    }
}
