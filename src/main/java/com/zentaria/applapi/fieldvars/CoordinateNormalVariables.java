/*
 * Creates a vector variable under the API variable n from an OutwardNormalAssignOrZero field
 * builder, on the selection one dimension below the application mode's highest space dimension. It
 * is created twice. The first copy carries a description and per-component descriptions, and
 * optionally a group. The second is a mesh-tagged copy that is not plotted. Subclasses can change
 * the coordinate system, the assignment and the group through three protected hooks.
 */
package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.OutwardNormalAssignOrZero;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.NamedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

public class CoordinateNormalVariables
  implements PairConstraint
{
  public void applyConstraint(Appl2Model model, BaseApplMode appl, PhysicsFeature f)
    throws FlException
  {
    // Nothing is created when the highest space dimension differs from the number of space
    // dimensions, or when it is negative.
    if ((appl.getSDimMax() != appl.getNSDims()) || (appl.getSDimMax() < 0)) {
      return;
    }
    LocalSelection selection = appl.getModelApplMode().selection();
    
    // Field names produced by this builder get the "root." prefix.
    NamedFieldBuilder builder = new OutwardNormalAssignOrZero(appl, selection).withPrefix("root.");
    AbstractDim dim = getCoordinateSystem(model, appl);
    

    // The vector takes its dimension from the coordinate system and its components from the
    // builder, under n's name.
    SymbolicTensor expr = new SymbolicTensor(dim, builder, VariableDB.ApiVar.n.name(), SymbolicTensor.VECTOR_DIMS);
    

    String[] names = dim.getCoordNames();
    
    // Description of the form <descr>_xyz#(x,y,...) built from the coordinate names
    String xyz = VariableDB.ApiVar.n.descr() + "_xyz#(";
    for (String n : names) {
      xyz = xyz + n + ",";
    }
    // Drops the trailing comma and closes the list, so coordinate names x, y, z give
    // <descr>_xyz#(x,y,z).
    xyz = xyz.substring(0, xyz.length() - 1) + ")";
    
    VariableInfo info = model.getVariableInfo().description(xyz);
    info.descriptions(VariableUtils.tensorComponentNames(expr, VariableDB.ApiVar.n.descr()));
    // The default getGroup returns an empty string, so the base class sets no group.
    if (!getGroup().equals("")) {
      info.group(getGroup());
    }
    // adjustAssignment is applied before the variable is created, so a subclass can rewrite the
    // tensor. The selection is taken at dimension getSDimMax() - 1.
    model.createSelectedVariable(VariableDB.ApiVar.n, adjustAssignment(expr), SelectionUtils.selectionAtDimension(selection, appl.getSDimMax() - 1), info);
    




    // Same builder setup as above plus a "mesh" tag, so this variant's components are named
    // separately from the first variable.
    NamedFieldBuilder meshBuilder = new OutwardNormalAssignOrZero(appl, selection).withPrefix("root.").withTag("mesh");
    expr = new NamedVariable(getCoordinateSystem(model, appl), meshBuilder, VariableDB.ApiVar.n.name(), "mesh", SymbolicTensor.VECTOR_DIMS);
    
    // doPlot(false) keeps this variant out of plots, and it gets no description.
    model.createSelectedVariable(VariableDB.ApiVar.n, adjustAssignment(expr), SelectionUtils.selectionAtDimension(selection, appl.getSDimMax() - 1), model.getVariableInfo().doPlot(false));
  }
  
  /**
   * By default this is the space dimension object for the mode's selected frame type. Both
   * variables in applyConstraint call this.
   */
  protected AbstractDim getCoordinateSystem(Appl2Model model, BaseApplMode appl)
  {
    return appl.getSDim(appl.getSelectedFrameType());
  }
  
  /**
   * Identity by default; subclasses may return a modified tensor.
   */
  protected SymbolicTensor adjustAssignment(SymbolicTensor vector)
  {
    return vector;
  }
  
  /**
   * An empty result means no group is assigned.
   */
  protected String getGroup()
  {
    return new String("");
  }
}
