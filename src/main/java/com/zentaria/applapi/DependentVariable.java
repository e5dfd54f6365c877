/*
 * Describes a dependent variable whose values form a tensor of fixed dimensions, and generates and
 * checks names for its flattened components. The constructor rejects an empty or zero-product
 * size, so the later methods can rely on a component count of at least one, equal to the product
 * of dims. Default names come from a symbolic tensor over a coordinate system sized by the largest
 * dimension. Names given through setComponentNames replace the defaults. Either set is renamed
 * with a numbered prefix until none of its names is already in the caller's name set, which then
 * receives them.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DependentVariable extends ApplFieldBase
{
	private int[] dims;
	
	
	private String[] componentNames;
	private String componentDescr;
	
	public DependentVariable(Physics physics, String name, String displayName, IPhysicalQuantity q, String unit, int... dims)
	{
		super(physics, name, displayName, q, "");
		if (unit.length() > 0)
			setUnitString(unit);
		
		
		this.componentDescr = displayName + "_components";
		
		// Scalar (empty or zero-sized) dependent variables are rejected
		if (dims.length == 0 || ArrayUtils.prod(dims)==0)
			throw new PhysicsAPIException("Invalid_size_specification_for_a_dependent_variable_x#"+Arrays.toString(dims));
		
		this.dims = dims;
	}
	
	@Override
	public int[] getAllowedDim()
	{
		// The only allowed size is the flattened component count, e.g. dims {2, 3} yields {6}.
		return new int[]{ArrayUtils.prod(this.dims)};
	}

	protected SymbolicTensor createVariable(String varName, NamedFieldBuilder builder)
	{
		return new SymbolicTensor(new NDimCoordsys(ArrayUtils.max(dims)), builder, varName, dims);
	}
	
	@Override
	public String[] makeDefaultCompNames(String varname, Set<String> compNames)
	{
		int nc = ArrayUtils.prod(dims);
		
		String[] names = new String[nc];

		SymbolicTensor v = createVariable(varname, null);
		for (int i = 0; i < nc; i++)
			names[i] = v.getComponent(new int[]{i}).assembleText();
		
		// Explicit names override the defaults, but the clash check below still applies and can
		// replace them with numbered defaults.
		if (componentNames != null)
			names = componentNames.clone();

		ScopedNameBuilder ndb = new ScopedNameBuilder("");

		boolean ok; 
		int ii = 1;
		do
		{
			ok = true;
			for (int i = 0; i < nc; i++)
				if (compNames.contains(names[i])) 
					ok = false;

			if (!ok)
			{
				// For varname u, the first retry builds names from u1, then u2, and so on, until
				// no generated name is in compNames.
				v = createVariable(varname+ii, ndb);
				for (int i = 0; i < nc; i++)
					names[i] = v.getComponent(new int[]{i}).assembleText();
			}
			ii++;
		}
		while (!ok);

		for (String s : names)
			compNames.add(s);
		return names;
	}
	
	@Override
	public String getCompDescr() 
	{
		return componentDescr;
	}
	
	@Override
	public String checkCompNames(String[] names, String exceptName, IApplMode mode)
	{
		int nc = ArrayUtils.prod(dims);
		if (names.length!=nc)
			return "The_number_of_components_must_be_X#"+nc;
		
		for (String s : names)
			if (!StringUtil.isVariableName(s))
				return "X_is_not_a_valid_variable_name#"+s;
		
		HashSet<String> n1 = new HashSet<String>();
		for (String s : names)
		{
			if (n1.contains(s))
				return "The_variable_names_must_be_unique";
			n1.add(s);
		}
		
		// Reached only after the count, syntax and uniqueness checks pass; mode must be a
		// BaseApplMode for this cast.
		return findSpatialCoordConflict(names, ((BaseApplMode)mode).getModelApplMode());
	}
	
	public void setComponentNames(String[] names)
	{
		if (names == null)
		{
			componentNames = null;
			return;
		}
		if (names.length!=ArrayUtils.prod(dims))
			throw new RuntimeException("Wrong number of components.");
		
			componentNames = names.clone();
	}
}
