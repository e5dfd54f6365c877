/*
 * Switches a feature on or off whenever the named physics property parameter changes. The feature
 * is made active exactly when the filter accepts the physics and the changed property.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.PhysicsFilter;
import com.zentaria.applapi.events.ParameterChange;
import com.zentaria.applapi.events.PropertyEventHandler;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class PropDependencyHandler extends PropertyEventHandler {
  private PhysicsFeature feature;
  private PhysicsFilter condition;
  
  public PropDependencyHandler(String propName, PhysicsFeature physicsFeature, PhysicsFilter physicsFilter) {
    super(propName, "ApplPropDependencyEventHandler");
    this.feature = physicsFeature;
    this.condition = physicsFilter;
  }
  
  @Override
  protected void onParameterChange(ParameterChange h) {
    // The filter is evaluated on every change, so the feature's state always follows the latest
    // value.
    this.feature.active(this.condition.accepts(h.getPhysics(), h.getProp()));
  }
}
