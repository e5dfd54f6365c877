// Stand-in for the host program's com.zentaria.model.internal.StudyFeature (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.operations.OperationType;

/** A study step: an analysis operation node with its discretization choice per physics node and multigrid levels. */
public class StudyFeature extends PropFeature implements StudyContainer {
    private final StudyRef study = new StudyRef();
    private ModelEntityList<MultigridLevel> mglevel;

    public StudyFeature(Model model, String tag, String operationID) {
        super(model, tag, operationID, OperationType.ANALYSIS);
    }

    /** The discretization setting used for a physics node ("physics" unless set). */
    public String discretization(String physicsTag) {
        String key = "discretization:" + physicsTag;
        return hasProperty(key) ? getString(key) : "physics";
    }

    /** Whether the step solves for the physics node ("activate:" + tag; on unless set off). */
    public boolean activate(String physicsTag) {
        String key = "activate:" + physicsTag;
        return !hasProperty(key) || getBoolean(key);
    }

    public ModelEntityList<MultigridLevel> getMglevel() {
        if (mglevel == null) {
            mglevel = new ModelEntityList<MultigridLevel>(model, this, "mglevel", (list, tag, args) -> new MultigridLevel(model, tag));
        }
        return mglevel;
    }

    public StudyRef getStudy() {
        study.set(container instanceof ModelEntityList ? container.getContainer() : null);
        return study;
    }
}
