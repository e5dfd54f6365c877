package com.zentaria.applapi.handlers;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.features.HeatFeature;
import com.zentaria.util.exceptions.FlException;

/**
 * The initial-values feature of an interface whose parameters are defined elsewhere,
 * e.g. by the sub-interfaces of a multiphysics interface (see {@link #configure}).
 */
public class FeatureHandler extends HeatFeature {

  public FeatureHandler(BaseApplMode mode) throws FlException {
    // Nothing is overridden; configure and the rest behave exactly as in HeatFeature.
    super(mode);
  }
}
