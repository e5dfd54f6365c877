package com.zentaria.example;

import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.SettingsBuilder;

import java.util.ArrayList;

/** The settings of {@link PoissonMode}: the framework's frame, frequency and study-step settings, none of its own. */
public class PoissonSettings extends SettingsBuilder {

    /**
     * Adds nothing, so only the framework's frame, frequency and study-step settings remain.
     */
    @Override
    protected void addModeSettings(ArrayList<AbstractPhysicsProp> featureBuilders, BaseApplMode am) {
    }
}
