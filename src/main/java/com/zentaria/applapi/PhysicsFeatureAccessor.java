package com.zentaria.applapi;

import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicsFeature;

public interface PhysicsFeatureAccessor {
    SymbolicTensor getTensor(PhysicsFeature feature, boolean wantsUpscale, boolean wantsIsotropic);
    Selection getSelection(PhysicsFeature feature);
    Selection getSecondSelection(PhysicsFeature feature);
    String getName(PhysicsFeature feature, boolean wantsHeatName);
    boolean isStationary();
    boolean isTimeDependent();
}
