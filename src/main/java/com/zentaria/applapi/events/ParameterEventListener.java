/*
 * Single-method callback that receives a parameter event.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.events.ParameterEvent;

public interface ParameterEventListener
{
	public void onParameterEvent(ParameterEvent event);
}
