/*
 * Lists the allowed order levels and their descriptions by casting the parameter container to
 * PhysicsFeature and wrapping it in a FeatureShapeFunction.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class LevelValidValues implements IValidValueProvider {

    public String[] getValidValues(ParameterContainer pc)  {
        // A fresh wrapper is built on each call. The cast to IDiscretizationInfo requires
        // FeatureShapeFunction to implement it, or it throws ClassCastException.
        return ((IDiscretizationInfo) new FeatureShapeFunction((PhysicsFeature)pc)).getAllowedLevels();
    }

    public String[] getValidValueDescrs(ParameterContainer pc)  {
        return ((IDiscretizationInfo) new FeatureShapeFunction((PhysicsFeature)pc)).getLevelDescriptions();
    }


    @Override
    public IValidValueProvider clone() {
        try {
            return (IValidValueProvider) super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
