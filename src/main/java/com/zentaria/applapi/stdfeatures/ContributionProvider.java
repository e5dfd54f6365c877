/*
 * Supplies both the settings listeners a feature needs and the pair constraints it contributes for
 * a given physics feature and application mode.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.model.internal.physics.PhysicsFeature;

public interface ContributionProvider {

    /**
     * Provides the settings groups needed.
     * @return Settings groups
     */

    public ApplModeListener [] getSettingsGroups();

    PairConstraint[] createContributions(PhysicsFeature physicsFeature, BaseApplMode appl);

}
