package com.zentaria.applapi.util;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.physics.MaterialDB;

/**
 * Listen for the creation and update events for the material type parameter.
 * 
 */
public class MaterialTypeInput implements ApplModeListener {
	/**
	 * The name of this resource becomes the default material type in onCreate.
	 */
	ResourceDataBase material;

	public MaterialTypeInput(ResourceDataBase material) {
		this.material = material;
	}

	/**
	 * Create the common material type on start.
	 * 
	 * @see com.zentaria.applapi.ApplModeListener#onStart(com.zentaria.applapi.ParamRegistry,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public void onStart(ParamRegistry reg, BaseApplMode appl) {
		// The material type parameter is registered as an annotated selector scalar.
		reg.addScalar(MaterialDB.MatRes.materialType.name(),
				MaterialDB.MatRes.materialType.descr()).annotate().markSelector();
	}

	/**
	 * Set the default material type.
	 *
	 * @param reg
	 *            The {@link ParamRegistry} to configure.
	 *
	 * @param appl
	 * @see com.zentaria.applapi.ApplModeListener#onCreate(com.zentaria.applapi.ParamRegistry,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public void onCreate(ParamRegistry reg, BaseApplMode appl) {
		// The default is only the resource name. The allowed values are added separately in
		// onUpdate.
		reg.setDefault2(MaterialDB.MatRes.materialType.name(), material.name());
	}

	@Override
	public void onUpdate(ParamRegistry reg, BaseApplMode appl) {
		// The valid values are solid, non-solid, or taken from the material. They are added again
		// on every update.
		reg.addResourceValidValues(MaterialDB.MatRes.materialType.name(),
				new ResourceDataBase[] { MaterialDB.MatRes.solid,
						MaterialDB.MatRes.nonSolid, VariableDB.ApiRes.from_mat });
	}

	@Override
	public void onRemove(ParamRegistry reg, BaseApplMode appl) {
	}

	/**
	 * @see com.zentaria.applapi.ApplModeListener#onStop(com.zentaria.applapi.ParamRegistry,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public void onStop(ParamRegistry reg, BaseApplMode appl) {
	}
}
