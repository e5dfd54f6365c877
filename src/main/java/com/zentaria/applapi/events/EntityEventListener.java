/*
 * Single-method callback that receives a model entity event.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.events.ModelEntityEvent;

public interface EntityEventListener
{
	public void onEntityEvent(ModelEntityEvent event);
}
