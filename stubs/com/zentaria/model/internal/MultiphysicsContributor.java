// Stand-in for the host program's com.zentaria.model.internal.MultiphysicsContributor (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.util.license.LicenseType;

/** A model entity that adds to the model when it is built for a study step. */
public interface MultiphysicsContributor {
    /** Adds what the entity contributes in the given stage; returns the licences it needs. */
    LicenseType[][] multiphysics(StudyFeature study, EVAL eval);

    boolean muteMultiphysics();
}
