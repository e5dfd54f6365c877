/*
 * Keeps one physics feature's valid values and parameters in step with the model's coordinate
 * systems. registerHandlers subscribes to removals from the coordinate system list and to changes
 * of attributes 0 and 10 of its entries. Every callback, and the post-initialization hook, leads
 * into updateCoordsys. That method recomputes the valid values and refreshes the parameters only
 * for removals, attribute 0 changes and property events.
 */
package com.zentaria.applapi.events;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PostInitEventHook;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.operations.CoordsysID;

public class CoordinateSystemEventHandler extends EventHandlerBase implements ListEventListener, PropertyEventListener, EntityEventListener, PostInitEventHook
{
	private PhysicsFeature feature;
	
	public CoordinateSystemEventHandler(PhysicsFeature feature)
	{
		super("CoordinateSystemEventHandler");
		this.feature = feature;
	}

	@Override
	public void onEntityEvent(ModelEntityEvent event) 
	{
		Coordsys coordSys = null;
		if (event.getObject() instanceof Coordsys)
			coordSys = (Coordsys)event.getObject();

		switch (event.getEventType())
		{
		case ATTRIBUTE:
			// Parameters are refreshed only for attribute 0; other attribute changes, such as
			// attribute 10, only recompute the valid values.
			updateCoordsys(coordSys, event.getAttributeID()==0);
			break;
		default:
			updateCoordsys(coordSys, false);
		}
	}

	@Override
	public void onListEvent(ModelEntityListEvent event) 
	{
		Coordsys coordSys = null;
		if (event.getObject() instanceof Coordsys)
			coordSys = (Coordsys)event.getObject();
		
		// Only removals refresh the parameters; other list events only recompute the valid values.
		updateCoordsys(coordSys, event.getEventType().equals(LIST_EVENT_TYPES.REMOVE));
	}

	@Override
	public void onPropertyEvent(PropertyEvent event) 
	{
		Coordsys coordSys = null;
		if (event.getObject() instanceof Coordsys)
			coordSys = (Coordsys)event.getObject();
		
		updateCoordsys(coordSys, true);
	}
	
	private void updateCoordsys(Coordsys c, boolean refresh)
	{
		// A null system, as passed by doHook or by events on other objects, skips the relevance
		// filter and always updates.
		if (c!=null)
		{
			if (this.isIrrelevant(c))
				return;
		}
		AbstractApplFeature f = (AbstractApplFeature)this.feature.getApplfeature();
		BaseApplMode appl = (BaseApplMode)(this.feature.getApplmode().getApp());

		f.updateValidValues(appl);
		if (refresh)
			f.refreshParams(appl);
	}
	
	// True for coordinate systems that do not affect this feature
	private boolean isIrrelevant(Coordsys c)
	{
		// Derived systems, scaling, PML and infinite-element systems, and systems on another
		// geometry are all ignored.
		return c.getDerivedFrom()!=null 
				|| c.getOperationID().equals(CoordsysID.Scaling.id()) 
				|| c.getOperationID().equals(CoordsysID.PML.id())
				|| c.getOperationID().equals(CoordsysID.InfiniteElement.id())
				|| !c.geom().equals(this.feature.getApplmode().geom());
	}
	

	@Override
	public void registerHandlers(ModelEventManager eventManager, Physics phys, ModelEntity physicsFeature) 
	{
		Model model = phys.getModel();
		eventManager.addListEventHandler(model.coordSystem(), LIST_EVENT_TYPES.REMOVE, this.feature, this.getName(), false);
		eventManager.addEntityEventHandler(model.coordSystem(), ENTITY_EVENT_TYPES.ATTRIBUTE, 0, this.feature, this.getName(), false);
		eventManager.addEntityEventHandler(model.coordSystem(), ENTITY_EVENT_TYPES.ATTRIBUTE, 10, this.feature, this.getName(), false);
	}

	@Override
	public void doHook() 
	{
		// After initialization, the valid values are recomputed once without a parameter refresh.
		this.updateCoordsys(null, false);
	}

}
