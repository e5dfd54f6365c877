/*
 * Builds feature expressions tied to the fields of an application mode. The constructor captures
 * the mode's field IDs. Subclasses supply a base expression, and makeVariableExpression appends an
 * activation condition built from the fields' variables. Those variables are looked up in the
 * model's variable manager under the physics' short dotted scope. A field index, -1 until
 * setFieldIndex is called, chooses between one field and all fields.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;

/**
 * An abstract base class for features defined over the fields of an
 * application mode.
 */
public abstract class AbstractFieldApplMode extends ApplFeatureBase implements
    PhysicsFeatureAccessor {
  protected String[] fieldIDs2;
  /**
   * -1 means no single field is chosen, so appendActivationCondition combines every field;
   * getFieldVariable rejects it.
   */
  private int fieldIndex = -1;

  public AbstractFieldApplMode(ResourceDataBase metaData, IApplMode appl) {
    this(metaData.name(), metaData.descr(), metaData.shortName(), appl);
  }

  public AbstractFieldApplMode(String name, String descr, String shortName,
      IApplMode appl) {
    super(name, descr, shortName, appl);

    fieldIDs2 = appl.getFieldIDs();
  }

  protected int getFieldIndex() {
    return fieldIndex;
  }

  protected void setFieldIndex(int fi) {
    fieldIndex = fi;
  }

  protected String[] getFieldNames(Physics p) {
    return PhysicsApiUtil.getFieldTagsFor(p, fieldIDs2, new String[0]);
  }

  protected final ShapedVariable getFieldVariable(PhysicsFeature p) {
    Physics ph = p.getApplmode();
    String[] fieldNames = getFieldNames(ph);
    // With the default index of -1, or an index at or past the number of field tags, this throws,
    // so setFieldIndex must be given a valid index first.
    if (getFieldIndex() < 0 || getFieldIndex() >= fieldNames.length) {
      throw new RuntimeException(
          "Field index is out-of-bounds");
    }
    String scope = ph.shortScopeDot();
    VariableManager vmgr = (VariableManager)ph.getModel().physics().getVarData();
    // The lookup name is the scope followed by the field tag, e.g. scope "a." and tag "u" give
    // "a.u".
    return vmgr.findShapedVariable(scope + fieldNames[getFieldIndex()], p);
  }

  @Override
  public LicenseType[] licenseRequirements() {
    return new LicenseType[] {};
  }

  @Override
  public SDimType[] getSDimTypes() {
    return new SDimType[] { SDimType.THREED, SDimType.TWOD, SDimType.AXI2D,
        SDimType.ONED };
  }

  @Override
  public int[] computeEDims(BaseApplMode bam, int nSDims) {
    // e.g. a maximum space dimension of 3 yields {2}; 0 or less yields an empty array.
    if (bam.getSDimMax() > 0) {
      return new int[] { bam.getSDimMax() - 1 };
    }
    else {
      return new int[] {};
    }
  }

  public SymbolicTensor makeVariableExpression(PhysicsFeature pfd, boolean show,
      boolean asFLE) {
    StringBuffer beName = new StringBuffer(getBaseExpression(pfd, show));
    appendActivationCondition(beName.toString(), beName, pfd);
    // With asFLE the expression is kept as built; otherwise it is negated as "!(...)".
    return asFLE ? new SymbolicTensor(beName.toString()) : new SymbolicTensor("!("
        + beName.toString() + ")");
  }

  public abstract String getBaseExpression(PhysicsFeature pfd, boolean show);

  public boolean allowsEmptySelection() {
    return false;
  }

  /**
   * Appends to arg a condition on the activation variables of the feature's
   * fields. When no field index is set, all fields that have a variable are
   * combined with &&.
   */
  protected void appendActivationCondition(String beName, StringBuffer arg,
      PhysicsFeature pfd) {
    StringBuffer arg2 = new StringBuffer();

    if (getFieldIndex() < 0) {
      String[] fieldNames = getFieldNames(pfd.getApplmode());
      // The tag list is merged with a second lookup of the same field IDs before the loop runs
      // over it.
      fieldNames = (String[]) ArrayUtils.merge(PhysicsApiUtil.getFieldTagsFor(
          pfd.getApplmode(), fieldIDs2, new String[0]), fieldNames);

      for (String fld : fieldNames) {
        String scope = pfd.shortScopeDot();
        VariableManager vmgr = (VariableManager)pfd.getModel().physics()
            .getVarData();
        ShapedVariable actv;
        // Fields with no variable are skipped, so only found variables enter the && chain.
        if ((actv = vmgr.findShapedVariable(scope + fld, pfd)) != null) {
          if (arg2.length() > 0)
            arg2.append("&&");
          arg2.append(actv.getFullName()).append(VariableDB.ApiRes._fld_act.name());
        }
      }
    } else {
      ShapedVariable actv;
      // This reaches getFieldVariable, which throws if the index is past the field tags.
      if ((actv = getFieldVariable(pfd)) != null)
        arg2.append(actv.getFullName()).append(VariableDB.ApiRes._fld_act.name());
    }
    // Nothing is appended when no activation variable was found; otherwise arg gains
    // "&&if(b,b(c),0)", where b is beName and c the condition, e.g. one variable v gives c as v's
    // full name followed by the _fld_act name.
    if (arg2.length() > 0) {
      arg.append("&&if(").append(beName).append(",").append(beName)
          .append("(").append(arg2).append("),0)");
    }
  }
}
