package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamActivator;

import java.util.Vector;

/**
 * ParamActivators make variables/specs available based on properties of the
 * model. Usually this property are evaluated on every spec, but it can make
 * sense to build ParamActivators which evaluate the configuration of the entire
 * model to return activation status
 * 
 */
public class ApplModeActivator extends ParamActivator {

	/**
	 * Name of the field whose component count decides activation.
	 */
	private String fieldTag;

	public ApplModeActivator(String fieldTag) {
		super("", new String[] {});
		this.fieldTag = fieldTag;
	}

	/**
	 * Active only when the application reports at least one component for fieldTag and every added
	 * constraint also holds.
	 */
	@Override
	public boolean fulfilled(Physics model, PhysicsFeature param, int space) {
		// The count is taken before the constraints, so it is computed even when a constraint then
		// fails.
		int components = PhysicsApiUtil.countFieldComponents((BaseApplMode) model.getApp(), fieldTag);

		for (ParamActivator act : getAddConstraints()) {
			if (!act.fulfilled(model, param, space))
				return false;
		}

		return components > 0;
	}

	@Override
	public boolean fulfilled(Physics model, PhysicsProp param, int space) {
		int components = PhysicsApiUtil.countFieldComponents((BaseApplMode) model.getApp(), fieldTag);

		for (ParamActivator act : getAddConstraints()) {
			if (!act.fulfilled(model, param, space))
				return false;
		}

		return components > 0;
	}

	@Override
	public ParamActivator copy() {

		// Each added constraint is copied too, so the copy and the original never share constraint
		// objects.
		ParamActivator copy = new ApplModeActivator(fieldTag);

		Vector<ParamActivator> acts = new Vector<ParamActivator>();

		for (ParamActivator act : getAddConstraints()) {
			acts.add(act.copy());
		}

		copy.addConstraints(acts.toArray(new ParamActivator[0]));

		return copy;
	}

	public String getFieldTag() {
		return fieldTag;
	}

}
