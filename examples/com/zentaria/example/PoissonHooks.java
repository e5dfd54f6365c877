/*
 * Supplies what the framework asks of the Poisson interface: a space dimension taken from the
 * mode, the name "poi", one scalar field u, a settings builder with no settings of its own, the
 * feature factory holding PoissonFeature, and the default plot information.
 */
package com.zentaria.example;

import com.zentaria.applapi.AbstractPostInfo;
import com.zentaria.applapi.ApplFieldBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DefaultPostInfo;
import com.zentaria.applapi.FeatureFactory;
import com.zentaria.applapi.ModeHooks;
import com.zentaria.applapi.SettingsBuilder;
import com.zentaria.model.applapi.IApplField;

/** The hooks of {@link PoissonMode}: its space dimension, name, field u, settings, features and plots. */
public class PoissonHooks extends ModeHooks {

    @Override
    protected int getSpaceDim(BaseApplMode mode) {
        // Follows the number of space dimensions of the mode itself, so the interface takes on the
        // dimension of the geometry it sits on.
        return mode.getNSDims();
    }

    @Override
    protected String getModeName() {
        return "poi";
    }

    @Override
    protected IApplField[] createFields(BaseApplMode mode) {
        // One field whose variable name and only component are both u.
        return new IApplField[] {new ApplFieldBase(null, "u", "Dependent_variable_u", null, "u")};
    }

    @Override
    protected SettingsBuilder createSettingsBuilder(BaseApplMode mode) {
        return new PoissonSettings();
    }

    @Override
    protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
        return new PoissonFeatures();
    }

    @Override
    protected AbstractPostInfo createPostInfo(BaseApplMode mode) {
        return new DefaultPostInfo();
    }
}
