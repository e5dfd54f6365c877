package com.zentaria.applapi.util;

import com.zentaria.applapi.events.EntityChangeListener;
import com.zentaria.model.internal.ModelEntity;

/**
 * This class is intended to provide some convenience inside the 
 * {@link EntityChangeListener} interface
 *
 */
public class VariableUpdater implements EntityChangeListener {

	/**
	 * The first flag carries isRemoved. The second is always false.
	 */
	public void onEntityChanged(ModelEntity item, boolean isRemoved) {
		item.getModel().physics().getVarData().updateVariables(item, new boolean[]{isRemoved,false});
	}

}
