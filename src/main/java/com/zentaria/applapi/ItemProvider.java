package com.zentaria.applapi;

import com.zentaria.applapi.util.MaterialResourceVariable;

/**
 * Any class implementing this interface can return an array of 
 * MaterialResourceVariable objects.
 */
public interface ItemProvider {
	public MaterialResourceVariable[] getItems();
}
