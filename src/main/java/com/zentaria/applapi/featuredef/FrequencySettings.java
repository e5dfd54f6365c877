package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.variables.VariableDB;

/**
 * The frequency setting of an interface: one parameter named after the
 * frequency variable, with the given default (e.g. {@code 1[kHz]}).
 */
public class FrequencySettings extends ApplModeBase {

  public FrequencySettings(BaseApplMode mode, String defaultFrequency) {
    // Name and description both come from the freq API variable; the default string is stored as
    // given.
    super(VariableDB.ApiVar.freq.name(), VariableDB.ApiVar.freq.descr(), defaultFrequency, mode);
  }
}
