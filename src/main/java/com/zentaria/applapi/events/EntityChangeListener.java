/*
 * Callback that receives a changed model entity and a flag telling whether the change was a
 * removal.
 */
package com.zentaria.applapi.events;

import com.zentaria.model.internal.ModelEntity;

public interface EntityChangeListener
{
	public void onEntityChanged(ModelEntity changedEntity, boolean isRemove);
}
