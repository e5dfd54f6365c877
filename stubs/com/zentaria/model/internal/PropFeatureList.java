// Stand-in for the host program's com.zentaria.model.internal.PropFeatureList (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.operations.OperationType;

/** A list of operation nodes: create(tag, operationID). */
public class PropFeatureList extends ModelEntityList<PropFeature> {

    public PropFeatureList(Model model, PrimitiveModelEntity owner, OperationType type) {
        super(model, owner, "feature", (list, tag, args) -> new PropFeature(model, tag, args.length > 0 ? args[0] : null, type));
    }

    protected PropFeatureList(Model model, PrimitiveModelEntity owner, String tag, Factory<PropFeature> factory) {
        super(model, owner, tag, factory);
    }
}
