/*
 * Ties a quantity's shaped variable to a value variable described by a variable database entry.
 * applyConstraint defines that value variable on each feature, from the feature's parameter of the
 * same name or as a zero vector. updateModel then adds the difference as a constraint, or links it
 * to the shaped variable's test function once enableReplace has been called.
 */
package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

public class VariableAssignment
  implements ModelContributor, PairConstraint
{
  private VariableDataBase dataBase;
  private IPhysicalQuantity quantity;
  private Appl2Model.VarAssign[] assignments;
  /**
   * false adds a constraint in updateModel, and true links the variables instead.
   */
  private boolean useAssign = false;
  
  public VariableAssignment(VariableDataBase dataBase, Appl2Model.VarAssign... assignments)
  {
    this.dataBase = dataBase;
    // The quantity is the database entry's own id.
    this.quantity = dataBase.id();
    this.assignments = assignments;
  }
  
  public VariableAssignment(IPhysicalQuantity quantity, VariableDataBase dataBase, Appl2Model.VarAssign... assignments)
  {
    this.dataBase = dataBase;
    this.quantity = quantity;
    this.assignments = assignments;
  }
  
  /**
   * Returns this for chaining at construction.
   */
  public VariableAssignment enableReplace()
  {
    this.useAssign = true;
    return this;
  }
  
  public void updateModel(Appl2Model model, BaseApplMode appl, PhysicsFeature f)
  {
    ShapedVariable shaped = model.getQuantityVariable(this.quantity, new String[0]);
    SymbolicTensor var;
    if (this.dataBase != null) {
      // The expression is value minus shaped. Without a database entry it is -shaped, which acts
      // as a zero value.
      var = model.createVariable(this.dataBase).subtract(shaped);
    } else {
      var = shaped.negate();
    }
    VariableInfo info = VariableInfo.constraint(shaped.getName(), f);
    if (this.useAssign) {
      // Links the expression with the test function of the shaped variable on the feature's
      // selection.
      model.linkVariables(var, shaped.test(), f.selection(), info);
    } else {
      model.addConstraint(var, f.selection(), info);
    }
  }
  
  public void applyModel(Appl2Model model, BaseApplMode appl, PhysicsFeature f)
    throws FlException
  {}
  
  public void applyConstraint(Appl2Model model, BaseApplMode appl, PhysicsFeature f)
    throws FlException
  {
    // The feature parameter is used only when the feature has one named like the database entry,
    // with the assignments applied to a fresh variable info.
    if (f.hasParam(this.dataBase.name()))
    {
      VariableInfo info = model.getVariableInfo();
      model.createFeatureParamVariable(this.dataBase.name(), f, PhysicsApiUtil.applyAssignments(info, this.assignments));
    }
    else
    {
      // No feature parameter: assign a zero expression of the variable's size
      String[] values = new String[this.dataBase.size()[0]];
      Arrays.fill(values, "0");
      model.createSelectedVariable(this.dataBase, new SymbolicTensor(appl.getSDim(model.getFrameType()), null, values), f.selection(), this.assignments);
    }
  }
}
