package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

/**
 * An implementation that sets up a {@code FieldVariableBase} in the
 * material frame as well as the spatial frame.
 */
public class MaterialSpatialVariables extends FieldVariableBase
{
	/**
	 * This class discretizes in the material frame as well as the spatial frame.
	 *
	 * @param pq is a physical quantity variable
	 * @param physMode is a physics interface node
	 * @throws FlException in the case of a failure
	 */
	public MaterialSpatialVariables(IPhysicalQuantity pq, BaseApplMode physMode) throws FlException
	{
		super(pq, physMode);
	}

	@Override
	public void applyModel(Appl2Model mod, BaseApplMode physMode, PhysicsFeature feat)
	{
		if (quantity == null
				|| !Arrays.equals(quantity.spec().getDims(1), SymbolicTensor.SCALAR_DIMS))
			throw new RuntimeException("Dependent variable not scalar");
		// A null feature uses the application mode selection, as in the base class.
		LocalSelection sel = feat == null ? physMode.getModelApplMode().selection()
				: feat.selection();
		// Each component gets two variables, material frame first, then spatial. prepareVariable
		// is not called here, so overrides of it have no effect in this class.
		for (String component : physicsField.component())
			for (FrameType ft : new FrameType[]{FrameType.material,
					FrameType.spatial})
			{
				ShapedVariable var = new ShapedVariable(physMode
						.getFrame(ft), component);
				mod.createSubVariable(var, sel, makeVariableInfo(mod,
						physMode, component));
			}
	}
}
