/*
 * Collects settings entries for a multiphysics mode from each sub-application's own settings
 * builder, then from the subclass hooks, and merges entries that share a name before adding them
 * to the caller's list.
 */
package com.zentaria.applapi;

import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class AbstractEntryCollector extends SettingsBuilder {
	
	@Override
	protected void addModeSettings(ArrayList<AbstractPhysicsProp> physicsEntries, BaseApplMode mode) throws FlException {
		ArrayList<AbstractPhysicsProp> esSettings = new ArrayList<AbstractPhysicsProp>();
		// The cast throws ClassCastException unless mode is a MultiphysicsMode; each sub-app's
		// builder is created with the parent mode but fills entries for its own sub-mode.
		for (BaseApplMode subMode : ((MultiphysicsMode)mode).getSubApps()) {
			ModeHooks factory = subMode.getApplModeFactory();
			factory.createSettingsBuilder(mode).addModeSettings(esSettings, subMode);
		}
		addPhysicsEntries(esSettings, (MultiphysicsMode)mode);
		addExtraEntries(esSettings, (MultiphysicsMode)mode);
		// Entries with the same name are collapsed, keeping the first position and the last entry
		LinkedHashMap<String, AbstractPhysicsProp> map = new LinkedHashMap<String, AbstractPhysicsProp>();
		for (AbstractPhysicsProp prop : esSettings) 
			map.put(prop.getName(), prop);
		physicsEntries.addAll(map.values());
	}

	protected abstract void addPhysicsEntries(ArrayList<AbstractPhysicsProp> esSettings, MultiphysicsMode mode);
	
	protected void addExtraEntries(ArrayList<AbstractPhysicsProp> esSettings, MultiphysicsMode mode) {}

}
