/*
 * Supplies the order parameter's dynamic default. It casts the parameter container to
 * PhysicsFeature, wraps it in a FeatureShapeFunction and returns that object's default level as a
 * one-by-one array.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.model.applapi.IDynamicDefaultProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class DynamicDefaultLevel implements IDynamicDefaultProvider {

    public String[][] getDynamicDefault(ParameterContainer pc) {
        return new String[][] {{new FeatureShapeFunction((PhysicsFeature) pc).getDefaultLevel()}};
    }

    @Override
    public IDynamicDefaultProvider clone() {
        try {
            return (IDynamicDefaultProvider)super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
