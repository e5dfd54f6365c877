/*
 * Defines a child feature that only carries a selection marking destination boundaries. It lives
 * one dimension below the interface's highest dimension. It returns no shape contributions, no
 * pair constraints, no default listeners and no license requirements, so anything that uses its
 * selection must read it from the parent.
 */
package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;

/**
 * Child of a {@link PeriodicCondition}: its selection marks the destination
 * boundaries. It contributes nothing itself.
 */
public class PeriodicSubFeature extends ApplFeatureBase {

    public PeriodicSubFeature(BaseApplMode cp) {
        super(VariableDB.ApiRes.DestinationDomains, cp);
    }

    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode cp) {
        return new ModelContributor[0];
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode cp) {
        return new PairConstraint[0];
    }

    @Override
    public int[] computeEDims(BaseApplMode cp, int indepSDim) {
        // In a 2D geometry this gives 1, so the selection holds boundaries, not domains.
        return new int[]{cp.getSDimMax() - 1};
    }

    @Override
    public IApplFeature.Type getType() {
        // Marked as contributing rather than exclusive, unlike the domain features of the example
        // interface.
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        return new ApplModeListener[0];
    }

    @Override
    public LicenseType[] licenseRequirements() {
        return new LicenseType[0];
    }
}
