/*
 * Supplies input variables whose values come from materials. getSelections splits the feature's
 * selection into one part for each material that overlaps it, plus a leftover part with no
 * material, and records which material tag belongs to each part index. getExpression takes that
 * part index as its domain and evaluates the variable from the matching material. It throws when
 * the part has no material or the evaluation gives no value. materialNames stays null until
 * getSelections has run, so getExpression depends on that call coming first.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.util.MaterialResourceVariable;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.util.MultiphysicsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MaterialParameterVariables extends InputVariables {
  /**
   * Maps a part index to a material tag. A null tag marks the leftover part that no material
   * covers. The map is rebuilt on every getSelections call.
   */
  private HashMap<Integer, String> materialNames = null;

  public MaterialParameterVariables(VariableManager mgr, PhysicsFeature feature, MaterialResourceVariable config) {
    super(mgr, feature, config);
  }

  @Override
  public String resolve(String propertyName) {
    return "material.parameter."+propertyName;
  }
  
  @Override
  public List<ValueSelection<String>> getValues(String scopedName, int domain, VariableManager vm) {
    // Unlike the superclass, this returns the prefixed scoped name itself, with no component
    // lookup or pressure offset.
    return Arrays.asList(new ValueSelection[] { new ValueSelection(resolve(scopedName), null) });
  }

  @Override
  public Expression2 getExpression(String varName, int domain) {
    // An unknown name throws here before any material is consulted.
    int index = indexOfVariable(varName);
    PhysicsFeature feature = (PhysicsFeature)this.container;
    String matTag = this.materialNames.get(Integer.valueOf(domain));
    SymbolicTensor value = null;
    if (matTag != null) {
      Material mat = feature.getModel().material(matTag);
      value = PhysicsUtil.evaluateMaterialInput(mat, varName, this.config, feature);
    }
    if (value != null) {
      return value.getComponent(new int[] { index });
    }
    // A missing tag and a null evaluation both end in this exception.
    reportUndefinedMaterial();
    return (new Expression2()).appendText(resolve(varName));
  }

  @Override
  public List<Selection> getSelections(int domain) {
    this.materialNames = new HashMap<>();
    PhysicsFeature feature = (PhysicsFeature)this.container;
    List<Selection> matSel = new ArrayList<>();
    Selection featureSel = new SimpleSelection(feature.selection());
    // Materials claim parts in list order, and each one gets only what earlier materials left
    // over. For example, with feature domains {1,2,3}, material A on {1,2} and B on {2,3}, part 0
    // is {1,2} for A, part 1 is {3} for B, and nothing is left over.
    for (Material mat : PhysicsUtil.getMaterialsForInput(feature, (MaterialResourceVariable)this.config)) {
      // Null entries in the material list are skipped and claim no part.
      if (mat == null) {
        continue;
      }
      Selection matSelection = featureSel.intersection(mat.selection());
      if (!matSelection.isEmpty()) {
        this.materialNames.put(Integer.valueOf(matSel.size()), mat.tag());
        matSel.add(matSelection);
        featureSel = featureSel.difference(matSelection);
      }
    }
    // Domains not covered by any material form a final part with a null tag, which getExpression
    // reports as undefined.
    if (!featureSel.isEmpty()) {
      this.materialNames.put(Integer.valueOf(matSel.size()), null);
      matSel.add(featureSel);
    }
    if (matSel.size() > 0) {
      return matSel;
    }
    // Null instead of an empty list, which happens only when the feature selection itself is
    // empty.
    return null;
  }
  
  private void reportUndefinedMaterial() {
    MultiphysicsException e = new MultiphysicsException("Undefined_material_parameter");
    // The quantity pair is added only when a quantity is set; the property name is always
    // included.
    if (this.config.getQuantity() != null)
      e.addParameterPair("Material_quantity", this.config.getQuantity().descr()); 
    e.addParameterPair("Material_property", this.config.varName());
    throw e;
  }
}
