package com.zentaria.applapi.stdfeatures;

import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.IDynamicDefaultProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class DynamicDefaultLevel implements IDynamicDefaultProvider {

    public String[][] getDynamicDefault(ParameterContainer pc) {
        IDiscretizationInfo level = new FeatureShapeFunction((PhysicsFeature) pc);
        return new String[][] {{level.getDefaultLevel()}};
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
