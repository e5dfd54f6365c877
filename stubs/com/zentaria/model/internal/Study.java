// Stand-in for the host program's com.zentaria.model.internal.Study (the host is not part of this project).
package com.zentaria.model.internal;

/** A study: its steps. */
public class Study extends ModelEntity {
    private final StudyFeatureList steps;

    public Study(Model model, String tag) {
        super(model, tag);
        steps = new StudyFeatureList(model, this);
    }

    public StudyFeatureList feature() {
        return steps;
    }

    public StudyFeature feature(String tag) {
        return (StudyFeature) steps.get(tag);
    }
}
