package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

/**
 * Creates the field variables in each discretization frame of the feature,
 * and additionally in the spatial frame when a discretization frame is not
 * the spatial frame.
 */
public class ScalarFieldVariables extends FieldVariableBase
{
	/**
	 * @param pq 		is the physical quantity variable
	 * @param physMode 	is the physics interface node
	 * @throws FlException in the case of a failure
	 */
	public ScalarFieldVariables(IPhysicalQuantity pq, BaseApplMode physMode) throws FlException
	{
		super(pq, physMode);
	}

	@Override
	public void applyModel(Appl2Model mod, BaseApplMode physMode, PhysicsFeature feat)
	{
		if (quantity == null
				|| !Arrays.equals(quantity.spec().getDims(1), SymbolicTensor.SCALAR_DIMS))
			throw new RuntimeException("Dependent variable not scalar");

		// Unlike the base class, this method needs a non-null feat, because the value specs come
		// from its feature.
		for (AbstractDim d : ((ApplFeatureBase) feat.getApplfeature())
				.getValueSpecs(feat, mod.getStudyFeature()))
		{
			for (String component : physicsField.component())
			{
				ShapedVariable var = new ShapedVariable(physMode.getFrame(d
						.getFrameType()), component);
				VariableInfo info = makeVariableInfo(mod, physMode, component);
				mod.createSubVariable(var, feat.selection(), d, info);
			}
			// Frames other than the spatial frame also get a spatial copy with the same selection
			// and value spec. Example: a material-frame spec yields material and spatial variables
			// for each component, while a spatial spec yields only spatial ones.
			if (!physMode.getFrame(d.getFrameType()).isSpatialFrame())
				for (String component : physicsField.component())
				{
					ShapedVariable var = new ShapedVariable(physMode
							.getFrame(FrameType.spatial), component);
					VariableInfo info = makeVariableInfo(mod, physMode,
							component);
					mod.createSubVariable(var, feat.selection(), d, info);
				}
		}
	}
}
