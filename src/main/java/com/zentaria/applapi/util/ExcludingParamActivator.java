/*
 * A ParamActivator with the same constructors plus an isNotListed test. copy rebuilds it from the
 * parameter name, values and property name, then copies each added constraint, so the new
 * activator shares no constraint objects.
 */
package com.zentaria.applapi.util;

import com.zentaria.model.param.ParamActivator;
import com.zentaria.util.methods.StringUtil;

import java.util.Vector;

/**
 * ParamActivator with a check for values that are not in a given list
 * @see ParamActivator
 *
 */
public class ExcludingParamActivator extends ParamActivator
{
	public ExcludingParamActivator(String paramName, String[] paramValues)
	{
	  super(paramName, paramValues);
	}
	public ExcludingParamActivator(String paramName, String[] paramValues, String propName)
	{
	  super(paramName, paramValues, propName);
	}

	/**
	 * True when s is absent from paramValues.
	 */
	protected boolean isNotListed(String[] paramValues, String s) {
	    return !StringUtil.contains(paramValues, s);
	  }
	
	  @Override
	  public ParamActivator copy() {
	    ExcludingParamActivator newPA = new ExcludingParamActivator(getParamName(),
	        getParamValues(), getPropName());
	    Vector<ParamActivator> adds = new Vector<ParamActivator>();
	    // Each added constraint is copied through its own copy method.
	    for (ParamActivator pa : this.getAddConstraints()) {
	      adds.add(pa.copy());
	    }
	    newPA.addConstraints(adds.toArray(new ParamActivator[] {}));
	    return newPA;
	  }
}
