/*
 * Abstract base for features that work in the material frame: getFrameType answers material, and
 * the value spec is the spatial coordinate dimension in that frame. getOverwrites copies the base
 * overwrites and adds the free-deformation overwrite only for the frame index equal to the number
 * of space dimensions.
 */
package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class MaterialFeature
extends FeatureBase {
    public MaterialFeature(ResourceDataBase resource, BaseApplMode bm) {
        super(resource, bm);
    }

    public MaterialFeature(String lFeatureID, String lString, String internalFeatureId, BaseApplMode bm) throws FlException {
        super(lFeatureID, lString, internalFeatureId, bm);
    }

    @Override
    public String[] getOverwrites(IApplMode bm, int frameIndex) {
        // The base array is copied into a growable list, so adding an entry never changes the
        // array the base class returned.
        ArrayList<String> overwrites = new ArrayList<String>(Arrays.asList(super.getOverwrites(bm, frameIndex)));
        // Only the frame index equal to getNSDims gets the extra entry; for example with 3 space
        // dimensions, index 3 adds it and indices 0 to 2 return the base overwrites unchanged.
        if (frameIndex == ((BaseApplMode)bm).getNSDims()) {
            overwrites.add(VariableDB.ApiRes.overwritesFreeDeformation.name());
        }
        return overwrites.toArray(new String[0]);
    }

    @Override
    public AbstractDim[] getValueSpecs(PhysicsFeature feature) {
        return new AbstractDim[]{PhysicsApiUtil.getCoordSpatialDim(feature, FrameType.material)};
    }

    @Override
    public FrameType getFrameType(BaseApplMode applMode) {
        return FrameType.material;
    }
}
