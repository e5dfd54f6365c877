/*
 * Base for named event handlers: subclasses make their subscriptions in registerHandlers under the
 * name stored here.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;

public abstract class EventHandlerBase
{
	private String name;
		
	public EventHandlerBase(String name)
	{
		this.name = name;
	}
	
	
	public abstract void registerHandlers(ModelEventManager eventManager, Physics applmode, ModelEntity physicsFeature);

	/**
	 * @return Returns the name.
	 */
	public final String getName()
	{
		return name;
	}
	

}
