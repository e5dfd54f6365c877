/*
 * Single-method callback that receives a property event.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.events.PropertyEvent;

public interface PropertyEventListener
{
	public void onPropertyEvent(PropertyEvent event);
}
