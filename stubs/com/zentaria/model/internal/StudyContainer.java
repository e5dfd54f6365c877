// Stand-in for the host program's com.zentaria.model.internal.StudyContainer (the host is not part of this project).
package com.zentaria.model.internal;

/** A node that refers to a study (a study step, a multigrid level, a shape function or integration order of one). */
public interface StudyContainer {
    StudyRef getStudy();

    /** The study reference a node keeps. */
    class StudyRef {
        private Object study;

        public Object get() {
            return study;
        }

        public void set(Object study) {
            this.study = study;
        }
    }
}
