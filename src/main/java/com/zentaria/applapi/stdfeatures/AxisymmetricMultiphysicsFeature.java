/*
 * Wraps a base feature as a singleton composite feature for a multiphysics mode, limited to
 * axisymmetric 2D and 1D. It takes its name, description and short name from the base feature,
 * filters selections with a physics-aware filter and requires no licenses.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.CompositeApplFeature;
import com.zentaria.applapi.MultiphysicsMode;
import com.zentaria.applapi.PhysicsSelectionFilter;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.util.license.LicenseType;

public class AxisymmetricMultiphysicsFeature extends CompositeApplFeature {

    public AxisymmetricMultiphysicsFeature(MultiphysicsMode appl, ApplFeatureBase baseFeature) {
        super(baseFeature.getName(), baseFeature.getDescr(), baseFeature.getShortName(), appl, baseFeature);
    }

    @Override
    public boolean isSingletonFeature() {
        return true;
    }

    @Override
    public ISelectionFilter getSelectionFilter(Physics physics, PhysicsFeature physicsFeature) { 
        return new PhysicsSelectionFilter(physics, physicsFeature);
    }

    @Override
    public AbstractDim[] getValueSpecs(PhysicsFeature physicsFeature) {
        // Delegates to the first entry of subFeatures2, so that array must not be empty here.
        return subFeatures2[0].getValueSpecs(physicsFeature);
    }

    @Override
    public SDimType[] getSDimTypes() {
        return  new SDimType[]{SDimType.AXI2D,SDimType.AXI1D};
    }

    @Override
    public LicenseType[] licenseRequirements() {
        return new LicenseType[0];
    }

}
