// Stand-in for the host program's com.zentaria.model.internal.IntRuleFeature (the host is not part of this project).
package com.zentaria.model.internal;

/** An integration order of an integration rule (optionally for one study). */
public class IntRuleFeature extends ModelEntity implements StudyContainer {
    protected int order = 2;
    protected final StudyRef study = new StudyRef();

    public IntRuleFeature(Model model, String tag) {
        super(model, tag);
    }

    public int order() {
        return order;
    }

    public IntRuleFeature order(int order) {
        this.order = order;
        return this;
    }

    public StudyRef getStudy() {
        return study;
    }
}
