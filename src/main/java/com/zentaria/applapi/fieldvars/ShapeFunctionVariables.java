/*
 * Creates one sub-variable with a dimension-based shape function for each component of the physics
 * field. It uses the feature's selection, or the whole mode's selection when no feature is given.
 * The quantity must be scalar.
 */
package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.stdfeatures.StdShapeFunctions;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

public class ShapeFunctionVariables
  extends FieldVariableBase
{
  public ShapeFunctionVariables(IPhysicalQuantity physicsField, BaseApplMode appl)
    throws FlException
  {
    super(physicsField, appl);
  }
  
  @Override
  public void applyModel(Appl2Model model, BaseApplMode appl, PhysicsFeature f)
  {
    // quantity comes from FieldVariableBase. A null quantity, or one whose getDims(1) differs from
    // SCALAR_DIMS, raises an unchecked exception before anything is created.
    if ((this.quantity == null) || (!Arrays.equals(this.quantity.spec().getDims(1), SymbolicTensor.SCALAR_DIMS))) {
      throw new RuntimeException("Dependent variable not scalar");
    }
    LocalSelection selection = f == null ? appl.getModelApplMode().selection() : f.selection();
    for (String field : this.physicsField.component())
    {
      ShapedVariable vi = new ShapedVariable(appl.getFrame(model.getFrameType()), field);
      // The shape function is built from the selection's dimension and paired with an empty int
      // array.
      vi.setShapeFunction(new StdShapeFunctions.DimensionShape(SelectionUtils.selectionDim(selection)), new int[0]);
      // Each component gets its own variable info from makeVariableInfo.
      model.createSubVariable(vi, selection, makeVariableInfo(model, appl, field));
    }
  }
}
