/*
 * Marks the symmetry axis in axisymmetric 2D and 1D space dimensions. It is a singleton,
 * contributing feature on the symmetry-axis domain type, with an entity dimension one below the
 * application mode's maximum space dimension. Every override returns a fixed or empty result:
 * there are no default listeners, shape contributions, variable contributions or license
 * requirements.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.license.LicenseType;

import java.util.List;

public class AxialSymmetry extends ApplFeatureBase {
    public AxialSymmetry(BaseApplMode applmode) { 
        super(ApiRes.AxialSymmetry,applmode);
    }

    //***** IApplFeature specific ****
    @Override
    public boolean isSingletonFeature() {
        return true;
    }

    @Override
    public SDimType[] getSDimTypes() {
        return new SDimType[]{SDimType.AXI2D,SDimType.AXI1D};
    }

    @Override
    public DomainType[] computeDomainTypes(int edim, BaseApplMode applmode) {
        return new DomainType[]{DomainType.SYMMETRYAXIS};
    }

    @Override
    public int[] computeEDims(BaseApplMode applmode, int dtIndex) {
        // A maximum space dimension of 2 gives {1}, and a maximum of 1 gives {0}.
        return new int[]{applmode.getSDimMax()-1};
    }




    // *****  ApplFeature specific ****

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        return new ApplModeListener[0];
    }

    /**
     * Builds a throwaway AxialSymmetry for the given mode and compares class names. The new
     * instance is always exactly AxialSymmetry, so the result is true only when this object is not
     * a subclass instance.
     */
    public final boolean isOfSameClass(BaseApplMode applmode) {
        AxialSymmetry other = new AxialSymmetry(applmode);
        return this.getClass().getName().equals(other.getClass().getName());
    }

    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode applmode) {
        return new ModelContributor[0];
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode applmode) {
        return new PairConstraint[0];
    }

    @Override
    public IApplFeature.Type getType() {
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    public boolean collectLicenses(PhysicsFeature feature, List<LicenseInfo> licenses) {
        // Empties the caller's list and reports success, so the feature needs no licenses; the
        // optional-license override below does the same.
        licenses.clear();
        return true;
    }

    @Override
    public boolean collectOptionalLicenses(PhysicsFeature feature, List<LicenseInfo> licenses) {
        licenses.clear();
        return true;
    }

    @Override
    public LicenseType[] licenseRequirements() {
        return new LicenseType[0];
    }

}
