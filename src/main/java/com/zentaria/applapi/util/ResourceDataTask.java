/*
 * Listens to application-mode events for one resource data item. On start it registers a scalar
 * parameter with the item's name and description, and on create it sets that parameter's default
 * to the tag. On stop, if a parent was given, it adds a group named by the parent's description
 * that holds only this parameter, then clears the group's activators.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.model.applapi.ResourceDataBase;

public class ResourceDataTask implements ApplModeListener {

	private String name;

	private String description;

	private String tag;

	private ResourceDataBase source = null;

	public ResourceDataTask(ResourceDataBase data, String tag) {
		// The name and description are read once here, not on each event.
		name = data.name();
		description = data.descr();
		this.tag = tag;
	}

	public ResourceDataTask(ResourceDataBase data, String tag,ResourceDataBase parent) {
		source = parent;
		name = data.name();
		description = data.descr();
		this.tag = tag;
	}

	public void onStart(ParamRegistry reg, BaseApplMode mode) {
		reg.addScalar(name, description);
	}

	public void onUpdate(ParamRegistry reg, BaseApplMode mode) {
	}

	public void onCreate(ParamRegistry reg, BaseApplMode mode) {
		reg.setDefault2(name, tag);
	}

	public void onRemove(ParamRegistry reg, BaseApplMode mode) {
	}

	public void onStop(ParamRegistry reg, BaseApplMode mode) {
		// The two-argument constructor leaves source null, so nothing is grouped.
		if (source != null)
			reg.addGroup2(source.descr(), new String[]{name}).clearActivators();
	}

}
