/*
 * Describes a quantity whose number of variables is picked from a fixed list of allowed counts.
 * The constructor passes the largest allowed count to the parent and stores the counts with their
 * descriptions. checkCompNames validates entered names against those counts, name syntax,
 * uniqueness and spatial coordinates, and returns a message key with any argument after '#'.
 */
package com.zentaria.applapi;

import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NumberOfVariablesSpec extends VarDimQuantity {

  private int[] allowedDims;
  private String[] allowedDimDescrs;
  private int componentCount;

  public NumberOfVariablesSpec(
      Physics physics,
      String compBaseName,
      String compDescr,
      IPhysicalQuantity physicalQuantity,
      int[] allowedDims,
      String[] allowedDimDescrs,
      int componentCount) {

    // The parent is sized by the largest allowed count, e.g. {1,2,3} gives 3.
    super(physics, compBaseName, compDescr, physicalQuantity, ArrayUtils.max(allowedDims));
    this.compDescr = com.zentaria.util.methods.StringUtil.toResourceKey(compDescr);

    this.numberDescr =
        "Number_of_" + com.zentaria.util.methods.StringUtil.toResourceKey(compDescr.toLowerCase(Locale.ENGLISH));
    this.allowedDims = allowedDims;
    this.allowedDimDescrs = allowedDimDescrs;
    this.componentCount = componentCount;
  }

  @Override
  public boolean isVarDim() {
    return false;
  }

  @Override
  public boolean showFieldName() {
    return false;
  }

  @Override
  public int[] getAllowedDim() {
    return allowedDims;
  }

  @Override
  public String[] makeDefaultCompNames(String fieldName, Set<String> otherCompNames) {
    // A single component falls back to the parent's naming; otherwise componentCount new names are
    // made while avoiding otherCompNames.
    if (this.componentCount == 1) {
      return super.makeDefaultCompNames(fieldName, otherCompNames);
    } else {
      return makeNewCompNames(
          fieldName, new String[0], this.componentCount, otherCompNames);
    }
  }

  @Override
  public String[] getAllowedDimDescrs() {
    return allowedDimDescrs;
  }

  @Override
  public String checkCompNames(String[] names, String existingFieldName, IApplMode appl) {
    // e.g. allowed counts {1,3} with two names fail here, and the message lists the allowed counts
    // joined by commas.
    if (ArrayUtils.indexOf(allowedDims, names.length) < 0) {
      return "The_number_of_variables_can_only_be_any_of#"
          + com.zentaria.util.methods.StringUtil.join(
              com.zentaria.util.methods.StringUtil.toStrings(allowedDims),
              ",");
    }
    for (String name : names) {
      if (!com.zentaria.util.methods.StringUtil.isValidName(name)) {
        return "X_is_not_a_valid_variable_name#" + name;
      }
    }

    HashSet<String> set = new HashSet<String>();
    for (String name : names) {
      // Reports the first duplicate without naming it.
      if (set.contains(name)) {
        return "The_variable_names_must_be_unique";
      }
      set.add(name);
    }

    // appl must be a BaseApplMode or this cast fails.
    return findSpatialCoordConflict(names, ((BaseApplMode)appl).getModelApplMode());
  }

  @Override
  public final LicenseType[] getVarDimLicenseRequirements() {
    return new LicenseType[] {};
  }
}
