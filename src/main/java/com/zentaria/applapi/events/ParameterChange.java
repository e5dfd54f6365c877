/*
 * Read-only holder for one parameter change: the owning physics interface, the container that
 * changed, the parameter name, and the old and new values. The container is stored with a loose
 * type, and getProp and getFeature cast it. A caller must use the getter that matches the handler
 * that created the change, or a ClassCastException is thrown.
 */
package com.zentaria.applapi.events;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;

public class ParameterChange
{	
	private Physics physics;
	private ParameterContainer container;
	private String paramName;
	private ParamValue oldValue;
	private ParamValue newValue;
	
	
	/**
	 * Protected, so instances are created by the handlers in this package or by subclasses.
	 */
	protected ParameterChange(Physics physics, ParameterContainer container, String paramName, ParamValue oldValue, ParamValue newValue)
	{
		this.physics=physics;
		this.container=container;
		this.paramName=paramName;
		this.oldValue=oldValue;
		this.newValue=newValue;
	}

	/**
	 * @return the applmode
	 */
	public Physics getPhysics()
	{
		return physics;
	}

	/**
	 * @return the prop
	 */
	public PhysicsProp getProp()
	{
		return (PhysicsProp)container;
	}

	
	public PhysicsFeature getFeature()
	{
		return (PhysicsFeature)container;
	}
	
	public String getParamName()
	{
		return paramName;
	}

	/**
	 * @return the oldParamValue
	 */
	public ParamValue getOldValue()
	{
		return oldValue;
	}

	/**
	 * @return the newParamValue
	 */
	public ParamValue getNewValue()
	{
		return newValue;
	}

	/**
	 * @return the appInst
	 */
	public BaseApplMode getApp()
	{
		return (BaseApplMode)physics.getApp();
	}	
}
