/*
 * Watches attributes 18 and 21 of every field of the physics interface and reports their changes
 * to onFieldChange as a PhysicsFieldRef. For attribute 18 the reference pairs the current field
 * name with the old value, a component array. For attribute 21 it pairs the old value, a string,
 * with the current components.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsField;

public abstract class FieldEventHandler extends EventHandlerBase implements EntityEventListener
{
	public FieldEventHandler(String name)
	{
		super(name);
	}

	@Override
	public final void registerHandlers(ModelEventManager eventManager, Physics phys, ModelEntity physicsFeature)
	{
		String[] fields = phys.field().tags();
		for (String field : fields)
		{
			eventManager.addEntityEventHandler(phys.field(field), ENTITY_EVENT_TYPES.ATTRIBUTE, 18, physicsFeature, getName(), false);
			eventManager.addEntityEventHandler(phys.field(field), ENTITY_EVENT_TYPES.ATTRIBUTE, 21, physicsFeature, getName(), false);
		}
	}
	
	public final void onEntityEvent(ModelEntityEvent ev)
	{
		PhysicsField field = (PhysicsField) ev.getObject();
		
		if (ev.getAttributeID() == 18)
		{
			onFieldChange(new PhysicsFieldRef(field.getApplmode(), field, field.field(), (String[])ev.getOldValue()));
		} 
		else
		{
			IApplField applField = field.getField();
			// Attribute 21 changes are reported only for variable-size or multi-component fields,
			// or when the field name equals its first component; other single-component changes
			// are ignored.
			if (applField.isVarDim() || (applField.getAllowedDim().length>1) || (applField.getAllowedDim()[0] >1) || field.field().equals(field.component()[0]))
			{
				onFieldChange(new PhysicsFieldRef(field.getApplmode(), field, (String)ev.getOldValue(), field.component()));
			}
		}
	}
	
	protected abstract void onFieldChange(PhysicsFieldRef field);
}
