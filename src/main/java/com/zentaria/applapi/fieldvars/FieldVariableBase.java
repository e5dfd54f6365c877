package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.StringUtil;

import java.util.Arrays;

/**
 * Model contributor that creates the variables of a scalar physics field
 * on the feature selection, or on the application mode selection when no
 * feature is given.
 */
public class FieldVariableBase implements ModelContributor
{
	protected IPhysicalQuantity quantity;
	protected PhysicsField physicsField;

	/**
	 * Uses the field named by the physical quantity.
	 *
	 * @param pq is the physical quantity variable defined
	 * @param physMode is the physics interface node
	 * @throws FlException in the case of a failure
	 */
	public FieldVariableBase(IPhysicalQuantity pq, BaseApplMode physMode) throws FlException
	{
		// The field ID is the field name of the quantity.
		this(pq, physMode, pq.fieldName());
	}

	/**
	 * The field ID must belong to exactly one field of the application mode.
	 */
	public FieldVariableBase(IPhysicalQuantity pq, BaseApplMode physMode, String fieldID)
			throws FlException
	{
		quantity = pq;
		// The ID is checked first, so a missing ID fails before the tag search.
		if (!StringUtil.contains(physMode.getFieldIDs(), fieldID))
			throw new RuntimeException("Field ID '" + fieldID
					+ "' is not a field in the application mode '"
					+ physMode.getModelApplMode().tag() + "'.");
		// null means no match yet, and an empty string marks a second match. Example: if tags T1
		// and T2 both map to the ID, the not-unique error is thrown.
		String tag = null;
		for (String s : physMode.getFieldTags())
			if (physMode.getPhysicsField(s).getApplfieldID().equals(fieldID))
				if (tag == null)
					tag = s;
				else
					tag = ""; // double fields
		if (tag == null)
			throw new RuntimeException("Field ID '" + fieldID
					+ "' is not a field in the application mode '"
					+ physMode.getModelApplMode().tag() + "'.");
		else if (tag.equals(""))
			throw new RuntimeException("Field ID '" + fieldID
					+ "' is not unique in the application mode '"
					+ physMode.getModelApplMode().tag() + "'.");
		physicsField = physMode.getPhysicsField(tag);
	}

	public void applyModel(Appl2Model mod, BaseApplMode physMode, PhysicsFeature feat)
	{
		// Only scalar quantities are supported. A null quantity fails the same way.
		if (quantity == null
				|| !Arrays.equals(quantity.spec().getDims(1), SymbolicTensor.SCALAR_DIMS))
			throw new RuntimeException("Dependent variable not scalar");
		// A null feature means the variables cover the whole application mode selection.
		LocalSelection sel = feat == null ? physMode.getModelApplMode().selection()
				: feat.selection();
		for (String component : physicsField.component())
		{
			ShapedVariable var = new ShapedVariable(physMode.getFrame(mod
					.getFrameType()), component);
			// Hook for subclasses, called on each variable before it is created.
			prepareVariable(mod, var);
			mod.createSubVariable(var, sel, makeVariableInfo(mod, physMode,
					component));
		}
	}

	protected void prepareVariable(Appl2Model mod, ShapedVariable var)
	{ }

	protected VariableInfo makeVariableInfo(Appl2Model mod,
			BaseApplMode physMode, String component)
	{
		int index = mod.getIndex(component);
		String descr = physicsField.getField().getFieldDescr();
		// The info is looked up by the component's index in the model. The description is the
		// field's, not the component's.
		return mod.getVariableInfo(index).description(descr).id(quantity)
				.announce(true);
	}

	public void updateModel(Appl2Model mod, BaseApplMode physMode,
			PhysicsFeature feat) throws FlException
	{}
}
