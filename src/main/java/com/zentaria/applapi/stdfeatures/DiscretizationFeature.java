/*
 * Defines a custom feature tagged with the Discretization resource that contributes no shape
 * functions, no variable constraints and no license requirements. Its only content is a
 * DiscretizationSettings listener built with three false flags. It reports itself as contributing,
 * and its entity dimension list holds the single value -1.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.fieldvars.DiscretizationSettings;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;

public class DiscretizationFeature extends ApplFeatureBase 
{
    public DiscretizationFeature(BaseApplMode applMode) {
        super(ApiRes.Discretization, applMode);
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures()
    {
        // All of the feature's parameters come from this one listener; DiscretizationSettings
        // defines what its three false arguments mean.
        return new ApplModeListener[]
        { new DiscretizationSettings(false, false, false)};
    }

    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode mode) 
    {
        return new ModelContributor[0];
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode mode) 
    {
        return new PairConstraint[0];
    }

    @Override
    public IApplFeature.Type getType() 
    {
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    public int[] computeEDims(BaseApplMode mode, int shapeIndex) 
    {
        // One entry of -1, the same dimension list that GlobalEquationsFeature returns.
        int[] res = new int[1];
        res[0] = -1;
        return res;
    }

    @Override
    public LicenseType[] licenseRequirements() {
        return new LicenseType[0];
    }

    /** Marks the feature as a custom feature. */
    @Override
    public boolean isCustomFeature() {return true;}
}
