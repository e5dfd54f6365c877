/*
 * Listens for parameter changes on a physics feature and hands each one to onParameterChange as a
 * ParameterChange. A handler built with a PhysicsFeature subscribes to that feature directly. A
 * handler built with a feature ID subscribes through the physics interface's feature list by that
 * ID. Without a parameter name it reacts to any parameter; with one, only to that parameter.
 */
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
	
	private String featureId, paramName;
	
	public FeatureParamEventHandler(String featureId, String name)
	{
		super(name);
		this.featureId=featureId;
	}

	public FeatureParamEventHandler(String featureId, String paramName, String name)
	{
		super(name);
		this.featureId=featureId;
		this.paramName=paramName;
	}

	public FeatureParamEventHandler(PhysicsFeature feature, String name)
	{
		super(name);
		this.feature = feature;
	}


	public FeatureParamEventHandler(PhysicsFeature feature, String paramName, String name)
	{
		super(name);
		this.feature = feature;
		this.paramName = paramName;
	}


	public void registerHandlers(ModelEventManager eventManager, Physics applmode, ModelEntity physicsFeature)
	{
		// The feature object takes precedence; featureId is used only when no feature was given.
		if (feature!=null)
			eventManager.addParameterEventHandler(feature, paramName==null ? PARAMETER_EVENT_TYPES.ANYPARAMETER : PARAMETER_EVENT_TYPES.PARAMETER, paramName, physicsFeature, this.getName(), false);
		else
			eventManager.addParameterEventHandler(applmode.feature(), paramName==null ? PARAMETER_EVENT_TYPES.ANYPARAMETER : PARAMETER_EVENT_TYPES.PARAMETER, featureId, paramName, physicsFeature, this.getName(), false);
	}
	
	public final void onParameterEvent(ParameterEvent event)
	{
		// The event source must be a PhysicsFeature; the change carries the physics interface that
		// owns it.
		PhysicsFeature param = (PhysicsFeature)event.getObject();
		
		onParameterChange(new ParameterChange(param.getApplmode(), param, event.getParameterName(), event.getOldValue(), event.getNewValue()));
	}
	
	protected abstract void onParameterChange(ParameterChange change);

	/**
	 * @return the feature
	 */
	protected PhysicsFeature getFeature()
	{
		// Returns null for handlers built with a feature ID.
		return feature;
	}
}
