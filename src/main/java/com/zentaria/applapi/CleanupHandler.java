package com.zentaria.applapi;

/**
 * Handler that only clears the study resources and study steps.
 */

public class CleanupHandler extends PhysicsStudies {

    public CleanupHandler(BaseApplMode mode) {
        super(mode);
    }

    /**
     * Loads nothing; both lists end up empty whatever mode is passed.
     */
    @Override
    protected void loadStudies(BaseApplMode gm) {
        resources.clear();
        studySteps.clear();
    }
}
