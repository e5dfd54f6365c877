/*
 * Activates a spec only while no valid value is found for a given PhysicalQuantityInput and every
 * added constraint also holds. Both fulfilled overloads apply the same test to features and
 * properties, and copy deep-copies the constraints.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamActivator;

import java.util.Vector;

public class UndefinedVarActivator extends ParamActivator{

	PhysicalQuantityInput spec;
	
	public UndefinedVarActivator(PhysicalQuantityInput spec) {
		super("",new String[]{});
		this.spec=spec;
	}
	
	@Override
	public boolean fulfilled(Physics model, PhysicsFeature param, int space) {
		
		// A valid value is looked up through the VariableManager's input listeners with null as
		// the last argument; any non-null result means the input is defined, so the activator
		// fails before the constraints are checked.
		if(((VariableManager)model.getModel().physics().getVarData()).getInputListeners().findValidValue(spec, param, null)!=null) return false;
		
		for (ParamActivator act : getAddConstraints()) {
			// Constraints are checked in order, and the first failing one ends the check with
			// false.
			if(!act.fulfilled(model, param, space)) return false;
		}
		
		return true;
	}

	@Override
	public boolean fulfilled(Physics model, PhysicsProp param, int space) {
		if(((VariableManager)model.getModel().physics().getVarData()).getInputListeners().findValidValue(spec, param, null)!=null) return false;
		
		for (ParamActivator act : getAddConstraints()) {
			if(!act.fulfilled(model, param, space)) return false;
		}
		
		return true;
	}

	@Override
	public ParamActivator copy() {
		
		// The copy shares the same input object, but each constraint is copied through its own
		// copy method.
		ParamActivator copy=new UndefinedVarActivator(spec);
		
		Vector<ParamActivator> acts=new Vector<ParamActivator>();
		
		for (ParamActivator act : getAddConstraints()) {
			acts.add(act.copy());
		}
		
		copy.addConstraints(acts.toArray(new ParamActivator[0]));
		
		return copy;
	}

}
