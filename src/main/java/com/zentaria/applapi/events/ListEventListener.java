/*
 * Single-method callback that receives a model entity list event.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.events.ModelEntityListEvent;

public interface ListEventListener
{
	public void onListEvent(ModelEntityListEvent event);
}
