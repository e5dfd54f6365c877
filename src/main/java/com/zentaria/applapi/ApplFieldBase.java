package com.zentaria.applapi;

import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.StringUtil;

import java.util.Set;

/**
 * A base implementation of the {@code IApplField} interface.
 * */
public class ApplFieldBase implements IApplField
{
   /**
    * Creates an applied physics field object from a general physics field description.
    * 
    * @param ph
    *             the physics interface that implements this field type
    * @param key
    *             the general description of this type of field
    * */
   public ApplFieldBase(final Physics ph, 
                        final IPhysicalQuantity key) {
      this(ph, key.varName(), key.descr(), key);
   }
   
   /**
    * Creates a field object from a general physics field description. 
    * The default name of the field will be the supplied name; 
    * the default description will be the description of the physics field.
    * 
    * @param ph
    *             the physics interface that implements this field type
    * @param defName
    *             the default name of the field
    * @param key
    *             the general description of this type of physics field
    * */
   public ApplFieldBase(final Physics ph, 
                        final String defName, 
                        final IPhysicalQuantity key) {
      this(ph, defName, key.descr(), key);
   }

   /**
    * Creates a field object from a general physics field description.
    * 
    * @param ph
    *             the physics interface that implements this field type
    * @param defName
    *             the default name of the field
    * @param defDescr
    *             the default description of the field
    * @param key
    *             the general description of this type of physics field
    * */
   public ApplFieldBase(final Physics ph, 
                        final String defName,
                        final String defDescr,
                        final IPhysicalQuantity key) {
      this(ph, defName, defDescr, key, "");
   }
   
   /**
    * Creates an applied field object from a general physics field description.
    * 
    * @param ph
    *             the physics interface that implements this field type
    * @param defName
    *             the default name of the field
    * @param defDescr
    *             the default description of the field
    * @param key
    *             the general description of this type of physics field
    * @param suffix
    *             a suffix to append to the physics field ID when forming 
    *             the internal ID for the applied physics field
    * */
   public ApplFieldBase(final Physics ph, 
                        final String defName,
                        final String defDescr, 
                        final IPhysicalQuantity key,
                        final String suffix) {
      // A null key leaves only the suffix as the ID; otherwise the suffix is appended to the field
      // name, e.g. "T" with "_2" gives "T_2".
      applFieldID = key != null ? key.fieldName() + suffix : suffix;
      defaultFieldName = defName;
      fieldDescr = defDescr;
      // Without both a key and a physics interface the unit falls back to "1"; setUnitString can
      // later store null instead.
      unitString = key != null && ph != null ? 
                   key.spec().getUnit(ph) : "1";
      // Starts as an empty array rather than null, so getRelevantForLicenses can be iterated
      // without a null check.
      licenses = new LicenseType[0];
   }
   
   
   @Override
   public String getApplFieldID() { return applFieldID; }
   @Override
   public boolean isVarDim() { return false; }
   @Override
   public boolean showFieldName() { return true; }
   /**
    * A fixed size of 1: this base describes a scalar field, which is why the size and component
    * description getters below throw.
    */
   @Override
   public int[] getAllowedDim() { return new int[]{1}; }

   /**
    * Numbering skips 1: if "u" is taken this tries "u2", then "u3", and so on. The chosen name is
    * not added to usedNames here.
    */
   @Override
   public String makeDefaultFieldName(final Set<String> usedNames) {
      String fieldName = getDefaultFieldName();
      int nr = 1;
      while (usedNames.contains(fieldName))
         fieldName = getDefaultFieldName() + (++nr);
      return fieldName;
   }

   /**
    * Same numbering as makeDefaultFieldName, but the chosen name is added to usedNames, so the
    * caller's set must be mutable.
    */
   @Override
   public String[] makeDefaultCompNames(final String fieldName, final Set<String> usedNames) {
      String nm = fieldName;
      int nr = 1;
      while (usedNames.contains(nm))
         nm = fieldName + (++nr);
      
      usedNames.add(nm);
      return new String[]{nm};
   }     

   /**
    * Keeps the first n current names and fills the remaining slots with fieldName plus a number
    * starting at the slot position + 1, skipping taken names. Example: "u", curNames {"u1"}, n =
    * 3, "u2" taken gives {"u1", "u3", "u4"}. If n is smaller than curNames.length the extra names
    * are dropped and not recorded.
    */
   @Override
   public String[] makeNewCompNames(final String fieldName, 
                                    final String[] curNames, 
                                    final int n,
                                    final Set<String> usedNames) {
      final String[] out = new String[n];
      int nr;
      for (int i = 0; i < curNames.length && i < n; i++) {
         out[i] = curNames[i];
         usedNames.add(curNames[i]);
      }
      for (int i = curNames.length; i < n; i++) {
         nr = i+1;
         while (usedNames.contains(fieldName+nr))
            nr++;
         out[i] = fieldName+nr;
         usedNames.add(out[i]);
      }
      return out;         
   }
   
   @Override
   public String getFieldDescr() { return fieldDescr; }
   /**
    * The three description getters always throw in this base, so callers have to check isVarDim or
    * the allowed sizes before calling them.
    */
   @Override
   public String getNumberOfDescr() { 
      throw new RuntimeException("Internal_error:_size_descriptions_only_available_for_variable_size_fields."); 
   }
   @Override
   public String getCompDescr() {
      throw new RuntimeException("Internal_error:_component_descriptions_only_available_for_non-scalar_fields."); 
   }
   @Override
   public String[] getAllowedDimDescrs() {
      throw new RuntimeException("Internal_error:_size_descriptions_only_available_for_selectable_size_fields.");
   }

   @Override
   public String getUnitString() { return unitString; }      
   
   /**
    * Checks run in order: syntax, then uniqueness against every other field (the field tagged
    * ownTag is excluded so it can keep its own name), then clash with a spatial coordinate.
    * Returns null when the name passes all checks. The name is appended to the message after '#'.
    * applMode has to be a BaseApplMode, otherwise the cast throws.
    */
   @Override
   public String checkFieldName(final String nameToCheck, final String ownTag, final IApplMode applMode) {

      if (!StringUtil.isValidVarName(nameToCheck))
         return "X_is_not_a_valid_variable_name#"+nameToCheck;
      final Physics phAll = ((BaseApplMode) applMode).getModelApplMode();
      for (final PhysicsField pf : phAll.field())
         if (!pf.tag().equals(ownTag) && nameToCheck.equals(pf.field()))
            return ("The_field_names_must_be_unique");
      return findSpatialCoordConflict(new String[]{nameToCheck}, 
                                      ((BaseApplMode) applMode).getModelApplMode());
   }

   @Override
   public String checkCompNames(final String[] names, 
                                final String currentTag, final IApplMode applMode) {
      // Exactly one component name is accepted. Unlike checkFieldName, there is no uniqueness
      // check against other fields.
      if (names.length != 1)
         return "The_number_of_components_must_be_X#1";
      if (!StringUtil.isValidVarName(names[0]))
         return "X_is_not_a_valid_variable_name#"+names[0];
      return findSpatialCoordConflict(names, ((BaseApplMode) applMode).getModelApplMode());
   }
      
   @Override
   public boolean sensitiveToCoordinateTransform() {
      return false;
   }
   
   /**
    * Only frames whose geometry equals the physics geometry are checked. Returns null when the
    * physics has no geometry or no name equals an in-plane coordinate.
    */
   protected String findSpatialCoordConflict(final String[] names, 
                                             final Physics phAll) {
      final GeomSequence geom = phAll.getGeom();
      if (geom == null)
         return null;
      for (final Frame fr : phAll.getModel().frame())
         if (geom.equals(fr.getGeom()))
            for (final String coord : fr.inPlaneCoord()) {
               for (final String s : names)
                  if (coord.equals(s))
                     return("The_variable_name_must_not_be_equal_to_a_spatial_coordinate");               
            }
      return null;      
   }
   
   @Override
   public LicenseType[] getVarDimLicenseRequirements() {
      return new LicenseType[0];
   }

   @Override
   public String getDefaultFieldName() {
      return defaultFieldName;
   }
   
   // Set methods
   public void setUnitString(final String unitString) {
      // An empty string is stored as null, and null stays null.
      this.unitString = unitString != null && unitString.length() == 0 ? null : unitString;
   }
   public void setLicenses(final LicenseType[] licenses) {
      // The array is stored as passed, so later changes the caller makes to it are seen by
      // getRelevantForLicenses.
      this.licenses = licenses;
   }
   
   public LicenseType[] getRelevantForLicenses() {
      return licenses;
   }
   
   @Override
   public boolean ignoreImaginaryPart(final StudyFeature study, 
                                      final PhysicsField pf) {
      return false;
   }
   
   protected String applFieldID;
   protected String defaultFieldName;
   protected String fieldDescr;
   protected String unitString;
   LicenseType[] licenses;
}
