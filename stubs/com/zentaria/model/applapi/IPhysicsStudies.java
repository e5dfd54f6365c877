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
    class Resource implements ResourceDataBase {
        private final String name;
        private final String descr;
        private final String shortName;
        private final String icon;

        public Resource(String name, String descr, String shortName, String icon) {
            this.name = name;
            this.descr = descr;
            this.shortName = shortName;
            this.icon = icon;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String descr() {
            return descr;
        }

        @Override
        public String shortName() {
            return shortName;
        }

        public String icon() {
            return icon;
        }
    }

    StudyStepSpec[] getPhysicsStudy(String studyID);

    ResourceDataBase[] getSupportedStudies();
}
