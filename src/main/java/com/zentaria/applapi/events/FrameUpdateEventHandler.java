/*
 * Rebuilds a mode's properties, features and variables when attribute 40, 41 or 45 of its geometry
 * changes. Registration is skipped when the physics interface has no geometry, and then no events
 * arrive. updateFrame refreshes every property, then every feature, and finally asks the model's
 * variable data to update the interface's variables. It is public and can be called directly.
 */
package com.zentaria.applapi.events;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;

public class FrameUpdateEventHandler extends EventHandlerBase implements EntityEventListener
{
	BaseApplMode app;
	
	public FrameUpdateEventHandler(BaseApplMode app)
	{
		super("FrameUpdateEvent");
		this.app = app;
	}

	@Override
	public void registerHandlers(ModelEventManager eventManager, Physics applmode, ModelEntity physicsFeature)
	{		
		GeomSequence geom = applmode.getGeom();
		if (geom!=null)
		{
			eventManager.addEntityEventHandler(geom, ENTITY_EVENT_TYPES.ATTRIBUTE, 41, physicsFeature, getName(), false);
			eventManager.addEntityEventHandler(geom, ENTITY_EVENT_TYPES.ATTRIBUTE, 40, physicsFeature, getName(), false);
			eventManager.addEntityEventHandler(geom, ENTITY_EVENT_TYPES.ATTRIBUTE, 45, physicsFeature, getName(), false);
		}
	}
	
	@Override
	public void onEntityEvent(ModelEntityEvent event) 
	{
		updateFrame();		
	}
	
	
	/**
	 * Refreshes all properties and features and then updates the variables.
	 */
	public void updateFrame()
	{
		Physics physics = app.getModelApplMode();
		
		String[] parNames = this.app.getPropNames();
		for (String n : parNames)
		{
			// Every property and feature must be an AbstractApplFeature, or this cast fails.
			AbstractApplFeature b = (AbstractApplFeature)this.app.getProp(n);
			b.refresh(this.app, physics);
		}
		parNames = this.app.getFeatureNames();
		for (String n : parNames)
		{
			AbstractApplFeature b = (AbstractApplFeature)this.app.getFeature(n);
			b.refresh(this.app, physics);
		}

		// Variables are updated only after all properties and features have been refreshed.
		Model m = physics.getModel();

		m.physics().getVarData().updateVariables(physics, new boolean[]{false, true});
	}

}
