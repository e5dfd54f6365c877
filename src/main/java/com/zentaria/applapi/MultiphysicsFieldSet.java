/*
 * Mode hooks for a multiphysics mode: the feature factory and settings builder are delegated to
 * abstract methods that take the mode as MultiphysicsMode, fields are gathered from all sub-modes,
 * and the space dimension is the largest one among the sub-modes.
 */
package com.zentaria.applapi;

import com.zentaria.model.applapi.IApplField;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MultiphysicsFieldSet extends ModeHooks {

  @Override
  protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
    return createFeatureFor((MultiphysicsMode) mode);
  }

  protected abstract MultiphysicsFeatureSet createFeatureFor(MultiphysicsMode mode);

  @Override
  protected SettingsBuilder createSettingsBuilder(BaseApplMode mode) {
    return createFieldHelperFor((MultiphysicsMode) mode);
  }

  protected abstract AbstractEntryCollector createFieldHelperFor(MultiphysicsMode mode);

  @Override
  protected IApplField[] createFields(BaseApplMode mode_) {
    // Keyed by field ID in insertion order, so when several sub-modes share an ID the first
    // sub-mode's field is kept and order follows the sub-modes.
    LinkedHashMap<String, IApplField> fields = new LinkedHashMap<String, IApplField>();
    MultiphysicsMode mode = (MultiphysicsMode) mode_;
    BaseApplMode[] subApps;
    int j = (subApps = mode.getSubApps()).length;
    for (int i = 0; i < j; i++) {
      BaseApplMode subApp = subApps[i];
      String[] fieldIDs;
      int k = (fieldIDs = subApp.getFieldIDs()).length;
      for (int m = 0; m < k; m++) {
        String id = fieldIDs[m];
        if (!fields.containsKey(id)) {
          fields.put(id, subApp.getApplField(id));
        }
      }
    }
    // Runs after the sub-mode fields are in the map, so a subclass can add entries or replace one
    // by ID; the default does nothing.
    addFields(mode_, fields);
    return fields.values().toArray(new IApplField[fields.size()]);
  }

  protected void addFields(BaseApplMode mode, Map<String, IApplField> fields) {
  }

  @Override
  protected final int getSpaceDim(BaseApplMode mode_) {
    MultiphysicsMode mode = (MultiphysicsMode) mode_;
    // Starts at -1, so a mode with no sub-modes reports -1; sub-modes with maxima 2 and 3 give 3.
    int result = -1;
    BaseApplMode[] subApps;
    int j = (subApps = mode.getSubApps()).length;
    for (int i = 0; i < j; i++) {
      BaseApplMode subMode = subApps[i];
      result = Math.max(result, subMode.getSDimMax());
    }
    return result;
  }
}
