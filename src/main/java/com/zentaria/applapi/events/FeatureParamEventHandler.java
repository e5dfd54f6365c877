package com.zentaria.applapi.events;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PARAMETER_EVENT_TYPES;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;

public abstract class FeatureParamEventHandler extends EventHandlerBase implements ParameterEventListener
{	
	private PhysicsFeature feature;
	
	private String paramName, paramName2;
	
	public FeatureParamEventHandler(String param, String name)
	{
		super(name);
		this.paramName=param;
	}

	public FeatureParamEventHandler(String paramName, String paramName2, String name)
	{
		super(name);
		this.paramName=paramName;
		this.paramName2=paramName2;
	}

	public FeatureParamEventHandler(PhysicsFeature feature, String name)
	{
		super(name);
		this.feature = feature;
	}


	public FeatureParamEventHandler(PhysicsFeature feature, String paramName2, String name)
	{
		super(name);
		this.feature = feature;
		this.paramName2 = paramName2;
	}


	public void registerHandlers(ModelEventManager eventManager, Physics applmode, ModelEntity physicsFeature)
	{
		if (feature!=null)
			eventManager.addParameterEventHandler(feature, paramName2==null ? PARAMETER_EVENT_TYPES.ANYPARAMETER : PARAMETER_EVENT_TYPES.PARAMETER, paramName2, physicsFeature, this.getName(), false);
		else
			eventManager.addParameterEventHandler(applmode.feature(), paramName2==null ? PARAMETER_EVENT_TYPES.ANYPARAMETER : PARAMETER_EVENT_TYPES.PARAMETER, paramName, paramName2, physicsFeature, this.getName(), false);
	}
	
	public final void onParameterEvent(ParameterEvent event)
	{
		PhysicsFeature param = (PhysicsFeature)event.getObject();
		
		onParameterChange(new ParameterChange(param.getApplmode(), param, event.getParameterName(), event.getOldValue(), event.getNewValue()));
	}
	
	protected abstract void onParameterChange(ParameterChange change);

	/**
	 * @return the feature
	 */
	protected PhysicsFeature getFeature()
	{
		return feature;
	}
}
