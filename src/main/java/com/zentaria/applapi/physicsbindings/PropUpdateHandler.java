/*
 * When a physics property parameter changes, this recomputes the app mode's defaults and valid
 * values. If the property accepts that parameter, it refreshes all properties first and then all
 * features. It then always updates the model variables for the physics. Nothing runs while
 * multiphysics events are muted.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.events.ParameterChange;
import com.zentaria.applapi.events.PropertyEventHandler;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsProp;

public class PropUpdateHandler extends PropertyEventHandler {
  public PropUpdateHandler(String propName) {
    super(propName, "ApplPropUpdateEvent");
  }

  @Override
  protected void onParameterChange(ParameterChange h) {
    PhysicsProp prop = h.getProp();
    if (h.getApp().muteMultiphysicsEvents()) {
      return;
    } 
    Physics physics = h.getPhysics();
    BaseApplMode basemode = (BaseApplMode)physics.getApp();
    // Runs before the acceptance check, so defaults are recomputed even for parameters the
    // property does not accept.
    basemode.updateDefaultsAndValidValues();
    if (((AbstractPhysicsProp)prop.getProp()).acceptsParam(h.getParamName())) {
      for (String pname : basemode.getPropNames()) {
        basemode.getProp(pname).refreshParams(basemode);
      } 
      for (String fname : basemode.getFeatureNames()) {
        basemode.getFeature(fname).refreshParams(basemode);
      } 
    } 
    // Runs whether or not the refresh loops ran.
    prop.getModel().physics().getVarData().updateVariables(physics, new boolean[2]);
  }
}
