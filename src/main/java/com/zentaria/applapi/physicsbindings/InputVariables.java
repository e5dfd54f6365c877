/*
 * Resolves the variable names that a physics feature or property uses for an input quantity.
 * computeNames picks a source value, first from the input registry and otherwise from a string
 * parameter, and then looks for the best matching input event. Without an event, it reads a matrix
 * from a container parameter instead. The result is converted frame by frame into the input
 * dimension, and one name per component is cached for the life of the instance. getValues maps a
 * scoped name to its component index through indexOfVariable and returns that name, adding the
 * reference pressure for pressure quantities when the container enables it.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.FeatureInputRegistry;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;

import java.util.Arrays;
import java.util.List;

public class InputVariables extends ScopedNameBuilder {
  /**
   * Taken from the variable manager in the constructor. computeNames uses it for both the
   * valid-value lookup and the event lookup.
   */
  protected FeatureInputRegistry inputRegistry;

  protected PhysicalQuantityInput config;

  protected ParameterContainer container;

  /**
   * Dimension of the tensor built from the parameter matrix when no input event is found. It is
   * null when the protected constructor is used.
   */
  protected AbstractDim baseDim;

  /**
   * Target dimension of the frame conversion in computeNames. It is also passed to both registry
   * lookups.
   */
  protected AbstractDim inputDim;

  /**
   * Null until the first computeNames call and never reset afterwards, so later parameter edits do
   * not change the names this instance returns.
   */
  private String[] cachedNames;

  public InputVariables(VariableManager mgr, ParameterContainer container, PhysicalQuantityInput config, AbstractDim baseDim, AbstractDim inputDim) {
    super(((ModelEntity)container).scopeDot(), "");
    this.inputRegistry = mgr.getInputListeners();
    this.config = config;
    this.container = container;
    this.baseDim = baseDim;
    this.inputDim = inputDim;
    this.cachedNames = null;
  }

  /**
   * Leaves both dimensions null, and computeNames passes those nulls on to the registry and to
   * SymbolicTensor.
   */
  protected InputVariables(VariableManager mgr, ParameterContainer container, PhysicalQuantityInput config) {
    this(mgr, container, config, (AbstractDim)null, (AbstractDim)null);
  }

  private String[] computeNames() {
    if (this.cachedNames == null) {
      SymbolicTensor val;
      String param = this.inputRegistry.findValidValue(this.config, this.container, this.inputDim);
      // When the registry yields nothing, the string stored in the parameter named by
      // sourceVarName becomes the lookup key.
      if (param == null) {
        param = this.container.getParamValue(this.config.sourceVarName()).getString();
      }

      FeatureInputEvent event = this.inputRegistry.findBestEvent(param, this.inputDim);
      // With no event for that key, the components come from the matrix in the varName parameter,
      // shaped by the spec's dimension 1.
      if (event == null) {
        String[][] value = this.container.getParamValue(this.config.varName())
            .getMatrix(this.config.getSpec().getDims(1));
        val = new SymbolicTensor(this.baseDim, null, value);
      } else {
        val = (SymbolicTensor)event.getSource();
      }

      // A scratch tensor in inputDim with the same spec dimensions. Each of its frame indices is
      // applied to val in turn, and val is replaced after every step.
      SymbolicTensor tmp = new SymbolicTensor(this.inputDim, null, "tmp", this.config.getSpec().getDims(1));
      for (int i = 0; i < tmp.getFrames().length; i++) {
        val = tmp.convertFrame(val, i, i);
      }
      
      // One name per component, in component order, so position i lines up with the index that
      // indexOfVariable returns.
      this.cachedNames = new String[(val.getComponents()).length];
      for (int i = 0; i < this.cachedNames.length; i++) {
        this.cachedNames[i] = val.getComponent(new int[] { i }).toString();
      } 
    } 
    return this.cachedNames;
  }

  @Override
  public String resolve(String propertyName) {
    return "model.input." + propertyName;
  }
  
  @Override
  public List<ValueSelection<String>> getValues(String scopedName, int domain, VariableManager mgr) {
    // Throws a RuntimeException for a name that is not a component of this input, before any
    // cached name is read.
    int index = indexOfVariable(scopedName);
    String selectedName = computeNames()[index];
    // Pressure inputs get the reference pressure added when it is enabled
    if (PhysicalQuantityID.PRESSURE.hasSameID(this.config.getQuantity())) {
      // Features and properties use the active state of the RefPressureCheck parameter. Any other
      // container is treated as if the check were active.
      boolean checkPres;
      if (this.container instanceof PhysicsFeature) {
        checkPres = ((PhysicsFeature)this.container).isActive(VariableDB.ApiRes.RefPressureCheck.name());
      } else if (this.container instanceof PhysicsProp) {
        checkPres = ((PhysicsProp)this.container).isActive(VariableDB.ApiRes.RefPressureCheck.name());
      } else {
        checkPres = true;
      } 
      if (checkPres) {
        // Only the exact string "1" enables the offset. For example, with pref "p0" the name "u"
        // becomes "u+(p0)".
        boolean usePres = this.container.getParamValue(VariableDB.ApiRes.RefPressureCheck.name()).getString().equals("1");
        if (usePres) {
          String pref = this.container.getParamValue(VariableDB.ApiVar.pref.name()).getString();
          selectedName = selectedName + "+(" + pref + ")";
        } 
      } 
    } 
    return Arrays.asList(new ValueSelection[] { new ValueSelection(selectedName, null) });
  }
  
  protected int indexOfVariable(String varName) {
    // Component names are rebuilt in a three-dimensional coordinate system from varName and the
    // spec's dimension 1. The first component whose assembled text equals the argument gives the
    // index.
    SymbolicTensor input = new SymbolicTensor(new NDimCoordsys(3), null, this.config.varName(), this.config.getSpec().getDims(1));
    for (int i = 0; i < (input.getComponents()).length; i++) {
      if (input.getComponent(new int[] { i }).assembleText() .equals(varName)) {
        return i;
      }
    } 
    // A name matching no component is rejected rather than mapped to a default index.
    throw new RuntimeException("Unknown variable in this context '" + varName + "'");
  }
}
