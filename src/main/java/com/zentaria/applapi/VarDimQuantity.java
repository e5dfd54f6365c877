package com.zentaria.applapi;

import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.StringUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implementation of the Quantity interface in which the number of components do not 
 * need to be equal to the space dimension of the frame, and where the variable names 
 * are set explicitly.
 */
public class VarDimQuantity extends ApplFieldBase {
	/**
	 * Fixed component count. It is the only dimension getAllowedDim reports and the smallest
	 * number of names checkCompNames accepts.
	 */
	protected int numVars;
	protected LicenseType[] varDimLicenses = new LicenseType[0];
	protected String compDescr; 
	protected String numberDescr;
	private boolean showName;
	
	/**
	 * Create a field quantity with a given number of components. The name, descr
	 * and unit of this quantity are identical to those of the provided base quantity.
	 * @param feat Physics feature to which the variable belongs.
	 * @param base Corresponding physical quantity.
	 * @param numComps Number of components of the variable.
	 */
	public VarDimQuantity(Physics feat, IPhysicalQuantity base, int numComps) {
		this(feat, base.varName(), base.descr(), base, numComps);
	}
	
	/**
	 * Create a field quantity with a given number of components. The name, descr
	 * and unit of this quantity are identical to those of the provided base quantity,
	 * with the exception of the given new name. 
	 * @param feat Physics feature to which the variable belongs.
	 * @param newName Name of the variable.
	 * @param base Corresponding physical quantity.
	 * @param numComps Number of components of the variable.
	 */
	public VarDimQuantity(Physics feat, String newName, IPhysicalQuantity base, int numComps) {
		this(feat, newName, base.descr(), base, numComps);
	}
	

	/**
	 * Create a field quantity with a given number of components. The unit
	 * of this quantity are identical to those of the provided base quantity,
	 * with the exception of the given new name, and the new description that
	 * will be set to the parameter descr 
	 * @param physics Physics feature to which the variable belongs.
	 * @param newName Name of the variable.
	 * @param newDescr Variable description.
	 * @param base Corresponding physical quantity.
	 * @param numComps Number of components of the variable.
	 */
	public VarDimQuantity(Physics physics, String newName, String newDescr, IPhysicalQuantity base, int numComps) {
		this(physics, newName, newDescr, base, "", numComps);
	}
	
	/**
	 * Create a field quantity with a given number of components and given units.
	 * @param physics Physics feature to which the variable belongs.
	 * @param newName Name of the variable.
	 * @param newDescr Variable description.
	 * @param base Corresponding physical quantity.
	 * @param newUnit Default variable unit.
	 * @param numComps Number of components of the variable.
	 */
	public VarDimQuantity(Physics physics, String newName, String newDescr, IPhysicalQuantity base, String newUnit, int numComps) {
		// The superclass receives an empty unit; a non-empty newUnit is then set explicitly, and
		// an empty one leaves the unit as the superclass set it. newDescr must be non-null.
		super(physics, newName, newDescr, base, "");
		if (newUnit.length() > 0)
			setUnitString(newUnit);
		numVars = numComps;
		compDescr = StringUtil.toResourceKey(newDescr);
		// Lower-casing with Locale.ENGLISH keeps the resource key independent of the default
		// locale.
		numberDescr = "Number_of_" + 
				StringUtil.toResourceKey(newDescr.toLowerCase(Locale.ENGLISH));
		showName = false;
	}
	
	@Override
	public boolean isVarDim() {
		return true;
	}

	@Override
	public boolean showFieldName() {
		return showName;
	}
	
	public void setShowFieldName(boolean showName) {
		this.showName = showName;
	}

	@Override
	public int[] getAllowedDim() {
		return new int[] { numVars };
	}

	@Override
	public String[] makeDefaultCompNames(String modSuff, Set<String> knownNames) {
		// With fewer than two components the superclass names are used. Otherwise numVars new
		// names are generated, avoiding knownNames.
		if (numVars<2)
			return super.makeDefaultCompNames(modSuff, knownNames);
		return makeNewCompNames(modSuff, new String[0], numVars, knownNames);
	}

	@Override
	public String getNumberOfDescr() {
		return numberDescr;
	}

	@Override
	public String getCompDescr() {
		return compDescr;
	}

	@Override
	public String checkCompNames(String[] names, String modSuff, IApplMode mode) {
		// check for license
		if (names.length>numVars) 
			MultiphysicsUtil.checkOutRequiredLicenses(varDimLicenses);
		
		// check that the number of names is sufficient
		if (names.length<numVars) {
			// Messages are resource keys, with the argument appended after '#'.
			return "The_number_of_variables_must_be_at_least_N#" + numVars;
		}
		
		// check names for validity
		for (String name : names)
			if (!StringUtil.isValidVariableName(name)) {
				return "X_is_not_a_valid_variable_name#" + name;
			}
		
		// check that there are no duplicates
		HashSet<String> nameSet = new HashSet<String>();
		for (String name : names)
			if (nameSet.contains(name))
				return "The_variable_names_must_be_unique";
			else
				nameSet.add(name);
		// Last check, against spatial coordinate names. The mode must be a BaseApplMode.
		return findSpatialCoordConflict(names, ((BaseApplMode)mode).getModelApplMode());
	}

	@Override
	public LicenseType[] getVarDimLicenseRequirements() {
		return varDimLicenses;
	}

	public final void setCompDescr(String compDescr) {
		this.compDescr = compDescr;
	}

	public final void setNumberDescr(String numberDescr) {
		this.numberDescr = numberDescr;
	}

	public final void setVarDimLicenses(LicenseType[] licenses) {
		// The array is stored without copying, and the getter returns the same reference.
		this.varDimLicenses = licenses;
	}

}
