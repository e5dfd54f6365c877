package com.zentaria.applapi;

import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IDynamicDefaultProvider;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.param.ActiveSpec;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.model.util.DuplicateParameterException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds parameter specifications and groups of parameters.
 * 
 */
public class ParamRegistry {

   /**
    * Parameters and groups share one namespace (see checkNewName). Insertion order is kept, and
    * getSpecNames, getGroupNames and reorderGroups depend on it.
    */
   protected Map<String, ParamSpec> specs;
   protected Map<String, ActiveSpecImpl> groups;
   
   public ParamRegistry() {
      specs = new LinkedHashMap<String, ParamSpec>();
      groups = new LinkedHashMap<String, ActiveSpecImpl>();
   }

   /**
    * Adds a parameter that is defined by a {@code IPhysicalQuantity}. 
    * The parameter is named by the variable name of the quantity.
    *
    * @param quantity
    *             the physical quantity to which the parameter corresponds
    * @return the defined ParamSpec
    **/
   public final ParamSpec addQuantity(final IPhysicalQuantity quantity) {

      // Registers the spec object returned by the quantity, so later edits to the returned spec
      // change the registered one.
      final ParamSpec spec = quantity.spec();
      addSpec(quantity.varName(), spec);
      return spec;
      
   }

   public final ParamSpec addVariable(final VariableDataBase variableData) {

      final ParamSpec spec = variableData.spec();
      // A predefined physical property doesn't need the dimension set
      if (spec.getPhysicalIdentifier() == null)
         spec.setDimension(variableData.dimension());
      addSpec(variableData.name(), spec);
      return spec;
      
   }

   /**
    * Adds a parameter that is defined by a physical quantity. 
    *
    * @param name
    *             a name of the parameter.
    * @param quantity
    *             the physical quantity to which the parameter corresponds
    * @return the defined ParamSpec
    **/
   public final ParamSpec addQuantity(final String name,
                                      final IPhysicalQuantity quantity) {
      final ParamSpec spec = quantity.spec();
      addSpec(name, spec);
      return spec;
   }
   
   /**
    * Adds a parameter that is defined by a physical quantity
    * and sets its description. 
    *
    * @param name
    *             a name of the parameter.
    * @param descr
    *             a description of the parameter.
    * @param quantity
    *             the physical quantity to which the parameter corresponds
    * @return the defined ParamSpec
    **/
   public final ParamSpec addQuantityWithDescr(final String name,
                                               final String descr,
                                               final IPhysicalQuantity quantity) {
      final ParamSpec spec = quantity.spec();
      // The description is set before the name check, so it stays changed on the spec even when
      // addSpec throws for a duplicate.
      spec.setDescr(descr);
      addSpec(name, spec);
      return spec;
   }

    /**
    * Adds a parameter. 
    * This method enables re-use of existing specs, for example after
    * getting the spec by the getSpec method. 
    * <p>
    * After the parameter is defined here, any default value, valid values etc
    * can be set either on the ParamSpec, or on this wrapper object.
    * <p>
    *
    * @param name
    *             a name of the parameter.
    * @param spec
    *             the parameter specification
    * @return the defined ParamSpec
    * @see ParamRegistry.getSpec
    **/
   public final ParamSpec addSpec(final String name,
                                   final ParamSpec spec) {
      // In this class checkNewName either throws or returns true. If an override returns false,
      // the spec is returned but not registered.
      if (checkNewName(name, spec))
         specs.put(name, spec);
      return spec;
   }
   
   public final ParamSpec addScalar(final String name,
                                    final String value) {
      ScalarSpec spec = new ScalarSpec(value);
      addSpec(name, spec);
      return spec;
   }

   /**
    * Adds a group of parameters.
    * 
    * @param name
    *             the name of the group
    * @param ipparams
    *             the names of the parameters included in this group
    * @return
    *             the ActiveSpec of the group
    * */
   public final ActiveSpecImpl addGroup2(final String name, final String[] ipparams) {
	      // copyNames may filter names in subclasses. Here it returns the same array.
	      final String[] params = copyNames(ipparams);

      if (checkNewName(name, null)) {
         final List<String> parNames = new ArrayList<String>();
         // Include any matching materials
         for (final String p : params) {
         	// A member's material companion is the member name followed by the name of
         	// VariableDB.ApiRes._mat. It is listed just before the member, but only if it exists
         	// as a parameter and was not passed explicitly.
         	final String matNm = p + VariableDB.ApiRes._mat.name();
         	if (isSpec(matNm) && !StringUtil.contains(params, matNm)) {
         		getActiveSpec(matNm).addGroup(name);
         		parNames.add(matNm);
         	}
         	parNames.add(p);
         	// The member must exist as a parameter or a group
         	if (getActiveSpec(p) == null)
         	    throw new RuntimeException("The group member '" + p + "' does not exist");
         	getActiveSpec(p).addGroup(name);
         }
         groups.put(name, new ActiveSpecImpl(name, 
                                             parNames.toArray(new String[parNames.size()])));
      }
      // Null if the group was not stored (only possible when an override of checkNewName returns
      // false) and no group of that name already existed.
      return groups.get(name);
   }

   /**
    * Adds a group member to an existing group
    * 
    * @param name
    *             the name of the group
    * @param param
    *             the names of the parameter to be included in this group.
    * @return
    *             the ActiveSpec of the group
    * */
   public final ActiveSpecImpl addToGroup(final String name,
                                          final String param) {
      final ActiveSpecImpl toAdd = groups.get(name);
      // A missing group is created with this single member.
      if (toAdd == null)
         return addGroup2(name, new String[]{param});

      // Members that are already listed, or that copyNames filters out, are ignored.
      if (!StringUtil.contains(toAdd.getTargetParams(), param) &&
         copyNames(new String[]{param}).length > 0) {
         // The member must exist as a parameter or a group
         if (getActiveSpec(param) == null)
            throw new RuntimeException("The group member '" + param + "' does not exist");
         // Include any matching material
         final String matNm = param + VariableDB.ApiRes._mat.name();
         if (isSpec(matNm) && !StringUtil.contains(toAdd.getTargetParams(), matNm)) {
            getActiveSpec(matNm).addGroup(name);
            toAdd.addTargetParam(matNm);
         }
         getActiveSpec(param).addGroup(name);
         toAdd.addTargetParam(param);
      }
      return toAdd;
   }
   
   /**
    * Removes a parameter
    * */
   public final void remove(final String name) {
      // A parameter takes precedence over a group of the same name. A name unknown to both maps is
      // ignored.
      if (isSpec(name))
         specs.remove(name);
      else
         groups.remove(name);
   }
   
   /**
    * Sets a default value of the parameter
    *
    * @param name
    *             the parameter name.
    * @param defaultValue
    *             a program string defining the default value.
    * */
   public final void setDefault2(final String name, 
                                 final String defaultValue) {
      // The name has to be a parameter, not a group. An unknown name gives a null spec and a
      // NullPointerException. The same holds for every setter below that goes through getSpec.
      getSpec(name).setDefault(defaultValue);
   }
   
   /**
    * Sets a default values of the array parameter.
    * <p>
    *  @param name
    *          the parameter name.
    * @param defaults
    *            an array of program strings 
    *            defining the default values.
    **/
   public final void setDefaultArray(final String name, 
                                     final String[] defaults) {
      getSpec(name).setDefault(defaults);
   }
   
   /**
    * Sets a default values of an array parameter.
    * <p>
    * @param name
    *             the parameter name.
    * @param defaults
    *             an array of arrays of program strings 
    *             defining the default values.
    **/
   public final void setDefaultArrays(final String name, 
                                      final String[][] defaults) {
      getSpec(name).setDefault(defaults);
   }
   
   /**
    * Sets a dynamic default setter.
    *
    * @param name
    *             the parameter name.
    * @param provider
    *             the dynamic default provide
    * @see ParamSpec.setDynamicDefault
    * @see IDynamicDefaultProvider
    * */
   public final void setDynamicDefault2(final String name, 
                                        final IDynamicDefaultProvider provider) {
      getSpec(name).setDynamicDefault(provider);
   }
   
   /**
    * Adds a set of valid values.
    * 
    * @param name
    *             the parameter name.
    * @param values
    *             a two-dimensional array of values. 
    * @see ParamSpec.addValidValues
    * */
   public final void addValidValues2(final String name, 
                                     final String[][] values) {
      getSpec(name).addValidValues(name, values);
   }
   
   /**
    * Adds a value provider for valid values
    * 
    * @param name
    *             the parameter name.
    * @param prov
    *             any number of valid value providers.
    * @see ParamSpec.addValidValueProviders
    * @see IValidValueProvider
    * */
   public final void addValidValueProviders2(final String name, 
                                             final IValidValueProvider... prov) {
      getSpec(name).addValidValueProviders(prov);
   }

   /**
    * Adds a list of resources as valid values, using the names
    * and descriptions of the resources.
    * 
    * @param name
    *             the parameter name.
    * @param resources
    *             the resource(s)
    * @see ParamSpec.addValidValues
    * */
   public final void addResourceValidValues(final String name, 
                                            final ResourceDataBase[] resources) {
      // Row 0 holds the names and row 1 the descriptions, in the same order. An empty array gives
      // two empty rows.
      final Vector<String> names = new Vector<String>();
      final Vector<String> descrs = new Vector<String>();
      final String[][] validValues = new String[2][];
      for (final ResourceDataBase rData : resources) {
         names.add(rData.name());
         descrs.add(rData.descr());
      }
      validValues[0] = names.toArray(new String[]{});
      validValues[1] = descrs.toArray(new String[]{});
      getSpec(name).addValidValues(name, validValues);
   }

   /**
    * Sets the requirement for a specific license on a feature option value.
    * 
    * @param name
    *    the name of the parameter
    * @param valueName
    *    the name of the valid value of the parameter for which license is required.
    * @param requiredLicense
    *             the licenses required for the value
    * @see ParamSpec.setLicenseRequirements
    * */
   public final void setLicenseRequirements4(final String name, 
                                       final String valueName,
                                       final LicenseType... requiredLicense) {
      setLicenseRequirements3(name, new String[]{valueName}, requiredLicense);
   }

   /**
    * Sets the requirement for a specific license on one or more feature option values.
    * 
    * @param name
    *    the name of the parameter
    * @param valueNames
    *    the names of the valid values of the parameter for which license is required
    * @param requiredLicenses
    *             the licenses required
    * @see ParamSpec.setLicenseRequirements
    * */
   public final void setLicenseRequirements3(final String name, 
                                      final String[] valueNames,
                                      final LicenseType... requiredLicenses) {
      // All values share one license set, passed as a single row.
      setLicenseRequirements2(name, 
                              valueNames, 
                              new LicenseType[][]{requiredLicenses});
   }

   public final void setLicenseRequirements2(final String name, 
                                             final String[] valueNames,
                                             final LicenseType[]... requiredLicenses) {
      getSpec(name).setLicenseRequirements(valueNames, requiredLicenses);
   }
   
   /**
    * Adds an activation dependency to the parameter.
    * <p>
    * @param checkingThis
    *             the parameter to check
    * @param byThis
    *             the activator
    * @param activatingValues
    *             the activating values
    * @see ParamSpec.setActivatedBy
    * */
   public final void addActivator(final String checkingThis,
                                  final String byThis,
                                  final String[] activatingValues,
                                  final boolean alwaysVisible) {
      // The no-condition variants pass an empty condition string.
      setActivator(null, checkingThis, new ParamActivator(byThis, activatingValues, ""), alwaysVisible);
   }
   public final void addActivator(final BaseApplMode app,
                                  final String checkingThis,
                                  final String byThis,
                                  final String[] activatingValues,
                                  final boolean alwaysVisible) {
      setActivator(app, checkingThis, new ParamActivator(byThis, activatingValues, ""), alwaysVisible);
   }
   public final void addActivatorWithConstraints(final String checkingThis,
                                                 final String byThis,
                                                 final String[] activatingValues,
                                                 final ParamActivator[] constraints,
                                                 final boolean alwaysVisible) {
      final ParamActivator actiAdd = new ParamActivator(byThis, activatingValues);
      actiAdd.addConstraints(constraints);
      setActivator(null, checkingThis, actiAdd, alwaysVisible);
   }
   public final void addActivatorWithConstraints(final BaseApplMode app,
                                                 final String checkingThis,
                                                 final String byThis,
                                                 final String[] activatingValues,
                                                 final ParamActivator[] constraints,
                                                 final boolean alwaysVisible) {
      final ParamActivator actiAdd = new ParamActivator(byThis, activatingValues);
      actiAdd.addConstraints(constraints);
      setActivator(app, checkingThis, actiAdd, alwaysVisible);
   }
   public final void addActivatorWithConstraints(final BaseApplMode app,
                                                 final String condition,
                                                 final String checkingThis,
                                                 final String byThis,
                                                 final String[] activatingValues,
                                                 final ParamActivator[] constraints,
                                                 final boolean alwaysVisible) {
      final ParamActivator actiAdd = new ParamActivator(byThis, activatingValues, condition);
      actiAdd.addConstraints(constraints);
      setActivator(app, checkingThis, actiAdd, alwaysVisible);
   }
   public final void addActivator(final BaseApplMode app,
                                  final String condition,
                                  final String checkingThis,
                                  final String byThis,
                                  final String[] activatingValues,
                                  final boolean alwaysVisible) {
      setActivator(app, checkingThis, new ParamActivator(byThis, activatingValues, condition), alwaysVisible);
   }

   /**
    * Adds an activation dependency to the parameter or group.
    * <p>
    * @param app
    *             the physics interface, may be null
    * @param checkingThis
    *             the parameter to check
    * @param activator
    *             the activator including logical constraints
    * @param alwaysVisible
    *             passed on to the parameter or group
    * @see ParamSpec.setActivatedBy
    * */
   public final void setActivator(final BaseApplMode app,
                                  final String checkingThis,
                                  final ParamActivator activator,
                                  final boolean alwaysVisible) {
      // A name that is neither a parameter nor a group fails with a NullPointerException on the
      // group lookup.
      if (isSpec(checkingThis))
         specs.get(checkingThis).setActivatedBy(app, activator, alwaysVisible, specs);
      else
         groups.get(checkingThis).activate(app, 
                                           activator, 
                                           alwaysVisible, 
                                           specs,
                                           groups);
   }

   /**
    * Remove activators added to this parameter.
    * <p>
    *
    * @see ParamSpec.clearActivators
    * */
   public final void clearActivators2(final String paramNm) {
      if (isSpec(paramNm))
         specs.get(paramNm).clearActivators();
      else
         groups.get(paramNm).clearActivators();
   }
   
   /**
    * Sets a symbol for the parameter
    * @param name
    *             the name. 
    * @param symbol
    * */
   public final void setSymbol2(final String name, 
                               final String symbol) {
      getSpec(name).setSymbol(symbol);
   }
   
   /**
    * Reset list of valid values.
    * */
   protected final void resetValidValues2() {
      for (final Map.Entry<String, ParamSpec> entryPs : specs.entrySet())
         entryPs.getValue().resetValidValues();
   }
   
   // Get methods
   
   /**
    * Returns the names of all ParamSpec parameters in this set.
    * */
   public final String[] getSpecNames() {
      return specs.keySet().toArray(new String[specs.size()]);
   }
   /**
    * Returns the names of all groups in this set.
    * */
   public final String[] getGroupNames() {
      return groups.keySet().toArray(new String[groups.size()]);
   }

   /**
    * Returns the ParamSpec of a parameter by name. 
    * @param name
    *             the name of the parameter
    * @return
    *             the specific ParamSpec object
    * */
   public final ParamSpec getSpec(final String name) {
      return specs.get(name);
   }
   public String[] getGroupMembers(final String name) {
      return groups.get(name).getTargetParams();
   }
   public ActiveSpec getActiveSpec(final String name) {
      // Parameters are returned as ActiveSpec through a cast. Other names go to the group map,
      // which yields null when unknown.
      if (isSpec(name))
         return (ActiveSpec) specs.get(name);
      return groups.get(name);
   }
   public final boolean isSpec(final String name) {
      return specs.containsKey(name);
   }

   /**
    * The listed groups come first in the given order. Unknown IDs are ignored and the rest keep
    * their previous order, e.g. groups a, b, c with {"c", "x"} become c, a, b. The map is
    * replaced, not reordered in place.
    */
   public void reorderGroups(final String[] groupIds) {
      final Map<String, ActiveSpecImpl> groupsNew = new LinkedHashMap<String, ActiveSpecImpl>();
      for (final String s : groupIds) {
         final ActiveSpecImpl spec = groups.get(s);
         if (spec != null)
            groupsNew.put(s, spec);
      }
      for (final Map.Entry<String, ActiveSpecImpl> e : groups.entrySet()) {
         if (!groupsNew.containsKey(e.getKey()))
            groupsNew.put(e.getKey(), e.getValue());
      }
      groups = groupsNew;
   }
   
   /**
    * Checks if a new parameter in a parameter group can be added.
    * Here it's assumed that this can take place as long as no parameters
    * or groups have the same name.
    * */
   protected boolean checkNewName(final String name, final ParamSpec spec) {
      // The spec argument is not used here. Any name already used by a parameter or a group is
      // rejected with an exception.
      if (isSpec(name))
         throw new DuplicateParameterException("The parameter '"+name+
                                               "' already exists."+
                                               " Use the method 'remove' to first remove it if you want to redefine the parameter.");
      if (groups.containsKey(name))
         throw new DuplicateParameterException("The group '"+name+
                                               "' already exists.");
      return true;
   }
   
   // No action here
   protected String[] copyNames(final String... names) {
      return names;
   }
   
   void clearAll() {
      specs.clear();
      groups.clear();
   }
   
}
