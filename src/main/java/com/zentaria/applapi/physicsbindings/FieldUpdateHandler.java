/*
 * Handles a change to a physics field's name or components. The new name and components are
 * applied to a detached copy of the physics. Every property and every feature of the app mode, and
 * each feature's direct subfeatures, are then refreshed against that copy. Finally the model
 * updates its variables for the live physics. The copy is edited before any refresh, so each
 * refresh sees the new field values.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.events.FieldEventHandler;
import com.zentaria.applapi.events.PhysicsFieldRef;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.internal.physics.PhysicsPackage;

public class FieldUpdateHandler extends FieldEventHandler {
  public FieldUpdateHandler() {
    super("ApplFieldUpdateEvent");
  }
  
  @Override
  protected void onFieldChange(PhysicsFieldRef ref) {
    Physics physics = ref.getPhysics();
    BaseApplMode base = (BaseApplMode)physics.getApp();
    Physics copy = (Physics)physics.copy();
    // Finds the copied field by the live field's tag. Its adapters are emptied before the eSet
    // calls below modify it.
    PhysicsField field = copy.field(ref.getField().tag());
    field.getEventAdapters().clear();
    field.getClientEventAdapters().clear();
    field.eSet(PhysicsPackage.Literals.PHYSICS_FIELD__FIELDNAME, ref.getName());
    field.eSet(PhysicsPackage.Literals.PHYSICS_FIELD__COMPONENTS, ref.getComponents());
    for (String pname : base.getPropNames()) {
      AbstractApplFeature child = (AbstractApplFeature)base.getProp(pname);
      child.refresh(base, copy);
    } 
    for (String fname : base.getFeatureNames()) {
      AbstractApplFeature child = (AbstractApplFeature)base.getFeature(fname);
      child.refresh(base, copy);
      // Only one level of subfeatures under each feature is refreshed here.
      for (String subfeatureName : base.getFeature(fname).getFeatureNames()) {
        child = (AbstractApplFeature)base.getFeature(fname).findFeature(subfeatureName);
        child.refresh(base, copy);
      } 
    } 
    // Runs on the live physics, not on the copy, and gets a fresh two-element boolean array.
    physics.getModel().physics().getVarData().updateVariables(physics, new boolean[2]);
  }
}
