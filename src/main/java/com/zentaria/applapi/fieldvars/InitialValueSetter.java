package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.classes.IndexIterator;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An implementation of {@code PairConstraint} that sets the initial values
 * of the model from the parameter values of the feature.
 */
public class InitialValueSetter implements PairConstraint
{
	private String[] inputNames;
	private HashMap<String, String> nameMap;

	/**
	 * Constructs this object from an array of input names and a map giving,
	 * for some inputs, the name of the variable to initialize.
	 *
	 * @param inputNames is an array of parameter input names
	 * @param nameMap 	is used in the case that the names differ between the feature and output
	 */
	public InitialValueSetter(String[] inputNames, HashMap<String, String> nameMap)
	{
		this.inputNames = inputNames;
		// nameMap is read for every input, so it must be non-null. An empty map means no input is
		// a time derivative.
		this.nameMap = nameMap;
	}


	public void applyConstraint(Appl2Model mod, BaseApplMode physMode, PhysicsFeature feat)
	{
		Init i = mod.getInit();
		GeomSequence gs = physMode.getModelApplMode().getGeom();
		for (String name : inputNames)
		{
			// A key in nameMap marks a time derivative: its value names the variable, and the mesh
			// time suffix is appended to the initialized name.
			boolean isTimeDerivative = nameMap.containsKey(name);
			String n = isTimeDerivative ? nameMap.get(name) : name;
			String[] v = feat.getStringArray(name);
			ShapedVariable var = mod.getVariableByName(n);
			// If no variable matches, only single-valued inputs are set directly, and longer
			// arrays are ignored.
			if (var != null)
			{
				AbstractDim d = mod.getCurrentValueSpec();
				// The variable's first frame is preferred over the current value spec.
				if (var.getFrames().length > 0)
					d = var.getFrame(0);
				SymbolicTensor pv = mod.createParamVariable(name, feat,
						((ApplFeatureBase) feat.getApplfeature())
								.applyValueSpec(feat, d), d);
				for (Iterator<int[]> it = new IndexIterator(var.getDims())
						.iterator(); it.hasNext();)
				{
					int[] index = it.next();
					String meshvar = var.getComponent(index).assembleText();
					// Components that are the constant 0 are not variables and get no initial
					// value.
					if (!"0".equals(meshvar))
						i.set(meshvar
								+ (isTimeDerivative ? SDimType.getMeshTime(gs) : ""), pv
								.getComponent(index).toString());
				}
			}
			else if (v.length == 1)
				i.set(n + (isTimeDerivative ? SDimType.getMeshTime(gs) : ""), v[0]);
		}
		// Applied once, after all inputs have been written to the Init object.
		PhysicsApiUtil.applyInitialValues(feat, i);
	}
}
