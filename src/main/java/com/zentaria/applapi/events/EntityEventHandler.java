/*
 * Forwards events of one type on one model entity to an EntityChangeListener, which defaults to a
 * VariableUpdater. registerHandlers subscribes to all events of that type, and its overload
 * subscribes to a single attribute ID.
 */
package com.zentaria.applapi.events;

import com.zentaria.applapi.util.VariableUpdater;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;

public class EntityEventHandler extends EventHandlerBase implements EntityEventListener
{
	protected ModelEntity entity;
	private ENTITY_EVENT_TYPES eventType;
	
	private EntityChangeListener callback;
	
	public EntityEventHandler(ModelEntity entity, ENTITY_EVENT_TYPES eventType, String name)
	{
		this(entity, new VariableUpdater(), eventType, name);
	}
	
	public EntityEventHandler(ModelEntity entity, EntityChangeListener callback, ENTITY_EVENT_TYPES eventType, String name)
	{
		super(name);
		this.entity = entity;
		this.eventType = eventType;
		this.callback = callback;
	}
	
	@Override
	public void registerHandlers(ModelEventManager eventManager, Physics phys, ModelEntity physicsFeature)
	{
		eventManager.addEntityEventHandler(entity, eventType, physicsFeature, getName(), false);
	}
	
	public void registerHandlers(ModelEventManager eventManager, Physics phys, ModelEntity physicsFeature, int attributeId)
	{
		eventManager.addEntityEventHandler(entity, eventType, attributeId, physicsFeature, getName(), false);
	}

	@Override
	public void onEntityEvent(ModelEntityEvent ev) 
	{
		ModelEntity entity = (ModelEntity) ev.getObject();
		// The removal flag comes from the configured event type, not from the event, so a handler
		// built for REMOVE reports every event as a removal.
		this.callback.onEntityChanged(entity, eventType == ENTITY_EVENT_TYPES.REMOVE);
	}
}
