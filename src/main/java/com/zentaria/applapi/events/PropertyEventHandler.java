/*
 * Listens for parameter changes on one named property of the physics interface and hands each one
 * to onParameterChange as a ParameterChange. Without a parameter name, any parameter of the
 * property triggers it; with one, only that parameter does.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PARAMETER_EVENT_TYPES;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsProp;

public abstract class PropertyEventHandler extends EventHandlerBase implements ParameterEventListener
{	
	private String propName, paramName;
	
	
	public PropertyEventHandler(String propName, String name)
	{
		super(name);
		this.propName =propName;
	}

	public PropertyEventHandler(String propName, String paramName, String name)
	{
		super(name);
		this.propName=propName;
		this.paramName=paramName;
	}

	public void registerHandlers(ModelEventManager eventManager, Physics applmode, ModelEntity physicsFeature)
	{
		// The property is looked up by name on the given physics interface at registration time.
		eventManager.addParameterEventHandler(applmode.prop(propName), paramName==null ? PARAMETER_EVENT_TYPES.ANYPARAMETER : PARAMETER_EVENT_TYPES.PARAMETER, paramName, physicsFeature, this.getName(), false);
	}
	
	public final void onParameterEvent(ParameterEvent event)
	{
		// The event source must be a PhysicsProp, so the resulting change should be read through
		// getProp.
		PhysicsProp param = (PhysicsProp)event.getObject();
		
		onParameterChange(new ParameterChange(param.getApplmode(), param, event.getParameterName(), event.getOldValue(), event.getNewValue()));
	}
	
	protected abstract void onParameterChange(ParameterChange change);

}
