/*
 * Switches a feature on or off whenever a named parameter of its parent feature changes. The
 * feature is made active exactly when the filter accepts the physics and the changed parent
 * feature. The handler is registered on the parent, not on the feature it switches.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.PhysicsFilter;
import com.zentaria.applapi.events.FeatureParamEventHandler;
import com.zentaria.applapi.events.ParameterChange;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class ParentFeatureDependencyHandler extends FeatureParamEventHandler {
  private PhysicsFeature feature;
  
  private PhysicsFilter condition;
  
  public ParentFeatureDependencyHandler(String paramName, PhysicsFeature physicsFeature, PhysicsFeature parentFeature, PhysicsFilter physicsFilter) {
    super(parentFeature, paramName, "ApplParentFeatureDependencyEventHandler");
    this.feature = physicsFeature;
    this.condition = physicsFilter;
  }
  
  @Override
  protected void onParameterChange(ParameterChange h) {
    // The result is recomputed on every change, so a later change can switch the feature back off.
    this.feature.active(this.condition.accepts(h.getPhysics(), h.getFeature()));
  }
}
