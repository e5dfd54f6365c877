/*
 * Read-only holder for a field change: the physics interface, the field, and a name and component
 * list. Depending on which attribute changed in FieldEventHandler, one of the last two is the
 * previous value.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsField;

public class PhysicsFieldRef
{
	private Physics physics;
	
	private PhysicsField field;
	
	private String name;
	
	private String[] components;
	
	public PhysicsFieldRef(Physics physics, PhysicsField field, String name, String[] components)
	{
		this.physics = physics;
		this.field=field;
		this.name = name;
		this.components = components;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the components
	 */
	public String[] getComponents()
	{
		return components;
	}

	/**
	 * @return the applmode
	 */
	public Physics getPhysics()
	{
		return physics;
	}

	/**
	 * @return the field
	 */
	public PhysicsField getField()
	{
		return field;
	}
}
