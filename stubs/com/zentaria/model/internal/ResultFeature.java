// Stand-in for the host program's com.zentaria.model.internal.ResultFeature (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.operations.OperationType;

/** A plot group of the results, or a plot in one; plots are made with {@code feature().create(tag, type)}. */
public class ResultFeature extends PropFeature {

    public ResultFeature(Model model, String tag, String operationID) {
        super(model, tag, operationID, OperationType.RESULT);
    }

    @Override
    public PropFeatureList getFeature() {
        if (features == null) {
            features = new PropFeatureList(model, this, "feature",
                    (list, tag, args) -> new ResultFeature(model, tag, args.length > 0 ? args[0] : null));
        }
        return features;
    }

    public PropFeatureList feature() {
        return getFeature();
    }

    /** The plot group the node belongs to (itself for a plot group). */
    public ResultFeature getPlotGroup() {
        ResultFeature group = this;
        while (group.container != null && group.container.getContainer() instanceof ResultFeature) {
            group = (ResultFeature) group.container.getContainer();
        }
        return group;
    }
}
