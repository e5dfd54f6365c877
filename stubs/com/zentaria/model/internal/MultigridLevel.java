// Stand-in for the host program's com.zentaria.model.internal.MultigridLevel (the host is not part of this project).
package com.zentaria.model.internal;

/** A multigrid level of a study step, with its own discretization choice per physics node. */
public class MultigridLevel extends PropFeature implements StudyContainer {
    private final StudyRef study = new StudyRef();

    public MultigridLevel(Model model, String tag) {
        super(model, tag, "MultigridLevel", null);
    }

    /** The discretization setting used for a physics node ("physics" unless set). */
    public String discretization(String physicsTag) {
        String key = "discretization:" + physicsTag;
        return hasProperty(key) ? getString(key) : "physics";
    }

    public void discretization(String physicsTag, String value) {
        set("discretization:" + physicsTag, value);
    }

    public StudyRef getStudy() {
        return study;
    }
}
