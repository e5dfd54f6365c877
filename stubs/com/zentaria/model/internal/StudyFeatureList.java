// Stand-in for the host program's com.zentaria.model.internal.StudyFeatureList (the host is not part of this project).
package com.zentaria.model.internal;

/** The steps of a study: create(tag, analysisOperationID). */
public class StudyFeatureList extends PropFeatureList {

    public StudyFeatureList(Model model, PrimitiveModelEntity owner) {
        super(model, owner, "feature", (list, tag, args) -> new StudyFeature(model, tag, args.length > 0 ? args[0] : null));
    }
}
