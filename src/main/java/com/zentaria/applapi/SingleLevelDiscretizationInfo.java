package com.zentaria.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Discretization info that allows only its default level.
 */
public class SingleLevelDiscretizationInfo extends CommonDiscretizationInfo {
  
  /**
   * Constructs a discretization object.
   * @param defaultLevel the default and only allowed level.
   */
  public SingleLevelDiscretizationInfo(String defaultLevel) {
    super(defaultLevel);
  }
  
  @Override
  public String[] getAllowedLevels() {
    return new String[] {getDefaultLevel()};
  }
  
  @Override
  public String getParameterName() {
    // There is no level parameter. Check hasParameter, which always returns false, before calling.
    throw new RuntimeException("Discretization object does not support a discretization parameter");
  }
  
  @Override
  public boolean hasParameter() {
    return false;
  }
  
  @Override
  public String getLevel(ParameterContainer pc) {
    // The container is ignored; the level is always the default.
    return getDefaultLevel();
  }

  @Override
  public void setLevel(ParameterContainer pc, String value) {
    // Only the default level is accepted; any other value throws.
    if (!value.equals(getDefaultLevel())) {
      throw new RuntimeException("Discretization level '" + value + "' is not allowed.");
    }
  }
  
}
