/*
 * Reacts to a parameter change on a physics feature by rebuilding the feature's app-level state
 * from a copy of the physics in which that parameter still holds its old value, then notifies the
 * listener. The handler is bound to the feature under the event name given to the superclass. When
 * the app mutes multiphysics events it returns at once. The feature's own state is refreshed only
 * if its app feature accepts the changed parameter, but the listener is called either way.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.events.EntityChangeListener;
import com.zentaria.applapi.events.FeatureParamEventHandler;
import com.zentaria.applapi.events.ParameterChange;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;

import java.util.ArrayList;
import java.util.List;

public class FeatureUpdateHandler extends FeatureParamEventHandler {
  private EntityChangeListener listener;
  
  public FeatureUpdateHandler(PhysicsFeature feat, EntityChangeListener listener) {
    super(feat, "ApplFeatureUpdateEvent");
    this.listener = listener;
  }
  
  @Override
  protected void onParameterChange(ParameterChange h) {
    // Returning here also skips the listener notification at the end of the method.
    if (h.getApp().muteMultiphysicsEvents()) {
      return;
    } 
    PhysicsFeature feature = h.getFeature();
    ApplFeatureBase applFeature = (ApplFeatureBase)feature.getApplfeature();
    String paramName = h.getParamName();
    if (applFeature.acceptsParam(paramName)) {
      Physics physics = h.getPhysics();
      BaseApplMode base = (BaseApplMode)physics.getApp();
      Physics copy = (Physics)physics.copy();
      // Tag path from this feature up to its top-level parent feature
      PrimitiveModelEntity parent = feature.getContainer().getContainer();
      // Tags are stored innermost first. A feature "f2" inside a top-level feature "f1" gives
      // ["f2", "f1"].
      List<String> tlist = new ArrayList<>(2);
      tlist.add(feature.tag());
      while (parent instanceof PhysicsFeature) {
        PhysicsFeature parentFeature = (PhysicsFeature)parent;
        tlist.add(parentFeature.tag());
        parent = parentFeature.getContainer().getContainer();
      } 
      // Walks the copy back down from the outermost tag. For ["f2", "f1"] this takes
      // copy.feature("f1") and then .feature("f2"), reaching the copied counterpart of the changed
      // feature.
      PhysicsFeature ptr = copy.feature(tlist.get(tlist.size() - 1));
      for (int i = tlist.size() - 2; i >= 0; i--) {
        ptr = ptr.feature(tlist.get(i));
      }
      // The copy's event adapters are emptied before the old value is written, so that write does
      // not reach them.
      ptr.getEventAdapters().clear();
      ptr.getClientEventAdapters().clear();
      // Only the copy gets the pre-change value; the live model keeps the new one, and refresh
      // receives the copy.
      ptr.getParamValue(paramName).setValue(h.getOldValue().getValue());
      applFeature.refresh(base, copy);
    } 
    // Runs whether or not the parameter was accepted, always with false as the second argument.
    this.listener.onEntityChanged(feature, false);
  }
}
