// Stand-in for the host program's com.zentaria.model.applapi.IPhysicsStudies (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.analysis.AnalysisID;

/**
 * The studies a physics interface supports and the study steps of each.
 */
public interface IPhysicsStudies {

    /** One study step: the analysis it runs. */
    class StudyStepSpec {
        private final AnalysisID analysisID;

        public StudyStepSpec(AnalysisID analysisID) {
            this.analysisID = analysisID;
        }

        public AnalysisID getAnalysisID() {
            return analysisID;
        }
    }

    /** A study: its type name, description, user-visible name and icon file. */
    record Resource(String name, String descr, String shortName, String icon) implements ResourceDataBase {
    }

    StudyStepSpec[] getPhysicsStudy(String studyID);

    ResourceDataBase[] getSupportedStudies();
}
