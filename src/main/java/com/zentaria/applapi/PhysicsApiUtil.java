package com.zentaria.applapi;

import com.zentaria.applapi.Appl2Model.VarAssign;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.util.GlobalCoordsys;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.OdeVariable;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.analysis.EquationForm;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.analysis.SolverType;
import com.zentaria.model.analysis.SpecialAnalysisID;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Cpl;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.FunctionFeature;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.StudyFeatureList;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.MaterialDB;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.PhysicalQuantityManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.model.operations.OperationManager;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.license.LicenseUtil;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
  * Application API utility methods that make it easier to work with application
  * interfaces.
  */
public class PhysicsApiUtil {

  /**
   * Creates an empty selection for the specified interface.
   *
   * @param appl The app defining the interface.
   * @return A new selection object.
   */
  public static Selection createSelection(BaseApplMode appl) {
    return new SimpleSelection(appl.getModel());
  }

  /**
   * Copies a selection between two selection entities.
   *
   * @param from The selection entity copied from.
   * @param to The selection entity copied into.
   */
  public static void linkSelections(SelectionEntity from, SelectionEntity to) {
    SelectionUtils.copySelection(from.getSelection(), to.getSelection());
  }

  /**
   * Copies a selection between two selections.
   *
   * @param from The selection copied from.
   * @param to The selection copied into.
   */
  public static void linkSelections(Selection from, Selection to) {
    SelectionUtils.copySelection(from, to);
  }

  /**
   * Get the geometry shape specified by tag.
   *
   * @param appl The physics interface.
   * @param tag  The shape tag.
   * @return The Geom shape.
   */
  public static Shape getShape(BaseApplMode appl, String tag) {
    return appl.getModel().shape(tag);
  }

  /**
   * Get the Field feature specified by tag.
   *
   * @param appl The physics interface.
   * @param tag  The Field tag.
   * @return The Field.
   */
  public static Field getField(BaseApplMode appl, String tag) {
    return appl.getModel().field(tag);
  }

  /**
   * Get the Function feature specified by tag.
   *
   * @param appl The physics interface.
   * @param tag  The Function tag.
   * @return The Function.
   */
  public static FunctionFeature getFunction(BaseApplMode appl, String tag) {
    return appl.getModel().func(tag);
  }

  /**
   * Get the Coupling feature specified by tag.
   *
   * @param appl The physics interface.
   * @param tag  The Coupling tag.
   * @return The Coupling.
   */
  public static Cpl getCoupling(BaseApplMode appl, String tag) {
    return appl.getModel().cpl(tag);
  }

  /**
   * Look up a field variable tag. Will search to find
   *  the appropriate field in multiphysics configurations.
   *
   * @param appl Physics interface.
   * @param name Field or component name.
   *
   * @return A field tag.
   */
  public static String getScopedFieldTag(BaseApplMode appl, String name) {
    Physics phys = appl.getModelApplMode();
    return findFieldTag(phys, phys.shortScopeDot(), name);
  }

  /**
   * Look up the shortened wildcard field variable name, looking in
   *  the scope of a given physics mode. This always returns the tag from
   *  the field definition in physics, and the field is always in the specified
   *  component.
   *
   * @param physics  The local physics mode to search only.
   * @param prefix   The prefix, to remove from the name.
   * @param compTag  The component name to use.
   * @return The Field tag or null, if none exists.
   */
  public static String findFieldTag(Physics physics, String prefix, String compTag) {
    Model model = physics.getModel();

    String simpleName = compTag;
    // Strips the scope prefix, then a leading "root.". Example: "comp1.T" with prefix "comp1."
    // becomes "T".
    if (simpleName.startsWith(prefix))
      simpleName = simpleName.substring(prefix.length());  //e.g. "comp1."

    //handle case where prefix is "root." as a special case
    if (simpleName.startsWith("root."))
      simpleName = simpleName.substring("root.".length());

    for (Field field : model.field()) {
      // A match needs the same scope, the same field name, and a source field owned by this exact
      // physics instance.
      if (field.shortScopeDot().equals(prefix)) {
        if (simpleName.equals(field.field())) {
          if (physics == MultiphysicsUtil.getContainingPhysics(field.getDerivedFrom()))
            return field.tag();
        }
      }
    }
    return null;
  }

  /**
   * Get a list of appropriate Field objects.
   *
   * @param applmode  A physics mode to search.
   * @param fieldID   The type of field, e.g. "temperature".
   * @return A list of Field objects or an empty list if none exists.
   */
  public static List<PhysicsField> getFieldsByApplId(Physics applmode, String fieldID) {
    List<PhysicsField> result = new ArrayList<PhysicsField>();
    // When fieldID is not one of the interface's field IDs, the result is empty without scanning
    // fields.
    if (StringUtil.contains(applmode.getApp().getFieldIDs(), fieldID)) {
      for (PhysicsField field : applmode.field()) {
        if (field.getApplfieldID().equals(fieldID)) {
          result.add(field);
        }
      }
      return result;
    }
    return result;
  }

  /**
   * Get a field for a given component.
   *
   * @param applmode  A physics mode to search.
   * @param name      A component name.
   * @return The Field or null if none exists.
   */
  public static PhysicsField findFieldByComponent(Physics applmode, String name) {
    for (PhysicsField field : applmode.field()) {
      if (StringUtil.contains(field.component(), name)) {
        return field;
      }
    }
    return null;
  }

  /**
   * Find the first field feature in the given physics mode with a specified name.
   * Note that names should be unique, but sometimes duplicates are made by
   * copying.
   *
   * @param applmode Physics interface.
   * @param name  Field name.
   * @return Physics Field feature with the appropriate name.
   */
  public static PhysicsField findField(Physics applmode, String name) {
    // Try by component.
    PhysicsField field = findFieldByComponent(applmode, name);
    if (field != null)
      return field;

    // Try by field name.
    for (PhysicsField f : applmode.field()) {
      if (f.field().equals(name))
        return f;
    }

    // No field found.
    return null;
  }

  /**
   * Find the list of components names for a physical quantity.
   * If there are multiple fields, the first match will be used.
   *
   * @param appl  The app.
   * @param quantity  The quantity descriptor.
   */
  public static String[] getQuantityComponents(BaseApplMode appl, IPhysicalQuantity quantity) {
    String fieldName = quantity.fieldName();
    return appl.getPhysicsField(fieldName).component();
  }


  /**
   * Find the list of components names for a field variable.
   * If there are multiple fields, the first match will be used.
   *
   * @param appl  The app.
   * @param fieldName  The field name.
   */
  public static String[] getFieldComponents(BaseApplMode appl, String fieldName) {
    return appl.getPhysicsField(fieldName).component();
  }

  /**
   * Get a list of component names for all components used in a physics interface.
   *
   * @param phys  A physics mode in which the fields are defined.
   */
  public static String[] getAllComponents(Physics phys) {
    List<String> list = new ArrayList<String>();
    for (PhysicsField f : phys.field()) {
      list.addAll(Arrays.asList(f.component()));
    }
    return list.toArray(new String[list.size()]);
  }


  /**
   * Get a list of component names for an interface. This method does
   * not require defining a physical quantity.
   *
   * @param appl  A physics app.
   */
  public static String[] getModeComponents(BaseApplMode appl) {
    return getAllComponents(appl.getModelApplMode());
  }

  /**
   * Find the number of components for a field with the same name
   * as a physical quantity. If there are multiple fields, the first
   * found will be used.
   *
   * @param appl  The app.
   * @param quantity  The quantity descriptor.
   */
  public static int countQuantityComponents(BaseApplMode appl, IPhysicalQuantity quantity) {
    String fieldName = quantity.fieldName();
    return appl.getPhysicsField(fieldName).component().length;
  }

  /**
   * Find the number of components for a field variable.
   * If there are multiple fields, the first match will be used.
   *
   * @param appl  The app.
   * @param varname  The variable name.
   * @return The number of components for the field that matches.
   */
  public static int countFieldComponents(BaseApplMode appl, String varname) {
    return appl.getPhysicsField(varname).component().length;
  }

  /**
   * Find the name of the first associated field.
   *
   * @param appl  The app.
   * @param quantity  The physical quantity descriptor.
   * @param suffix  An optional suffix, used to solve for Cartesian
   *   components.
   *
   * @return The field tag string.
   */
  public static String getFieldTag(BaseApplMode appl, IPhysicalQuantity quantity, String... suffix) {
     String varname = quantity.fieldName();
     // Only the first suffix is used; any others are ignored.
     if (suffix.length > 0)
      varname = varname + suffix[0];
    return appl.getPhysicsField(varname).field();
}

  /**
   * Find the field name of the first field found for a variable name.
   *
   * @param appl  The app.
   * @param varname  The variable name or name stub.
   *
   * @return The field tag string.
   */
  public static String getFieldName(BaseApplMode appl, String varname) {
     return appl.getPhysicsField(varname).field();
  }

  /**
   * Utility: Create variable data for multiphysics. This method will
   * make names specific to the multiphysics configuration.
   *
   * @param appl The app.
   * @param vardb Basic variable data.
   * @param sel  The selection for integration (ignored).
   * @param type The coordinate or frame type for integration.
   *
   * @return The new variable data.
   */
  public static SymbolicTensor createVariableData(BaseApplMode appl,
                                                  VariableDataBase vardb,
                                                  Selection sel, FrameType type)
  {
    String varName = getMultiphysicsVariableName(appl, vardb);
    return new SymbolicTensor(appl.getSDim(type),
                              new ScopedNameBuilder(appl).withSuffix(varName),
                              vardb.name(), vardb.size());
  }

  /**
   * Utility: Create variable data for multiphysics. This method will
   * make names specific to the multiphysics configuration.
   *
   * @param appl The app.
   * @param vardb Basic variable data.
   * @param sel  The selection for integration (ignored).
   * @return The new variable data.
   */
  public static SymbolicTensor createVariableData(BaseApplMode appl,
                                                  VariableDataBase vardb,
                                                  Selection sel)
  {
    return createVariableData(appl, vardb, sel,
                              appl.getSelectedFrameType());
  }

  /**
   * Create a spatial frame variable for multiphysics. This method uses scoped
   * names.
   *
   * @param appl The app.
   * @param vardb  The variable database data.
   * @param sel The selection used for integration (ignored).
   * @return The variable.
   */
  public static SymbolicTensor createSpatialVariableData(BaseApplMode appl,
                                                         VariableDataBase vardb,
                                                         Selection sel)
  {
    return createVariableData(appl, vardb, sel, FrameType.spatial);
  }

  /**
   * Utility: Create variable data for multiphysics. This method will
   * make names specific to the multiphysics configuration.
   *
   * @param appl The app.
   * @param dim  The coordinate system or frame dimension to use.
   * @param type The coordinate or frame type for integration (must be
   *   null for ODE solvers).
   * @param fieldId The field tag or ID for the quantity to create.
   *
   * @return The new variable data.
   */
  public static ShapedVariable createFieldVariable(BaseApplMode appl,
                                                   AbstractDim dim,
                                                   FrameType type, String fieldId)
  {
    PhysicsField fld = appl.getPhysicsField(fieldId);
    String simpleName = fld.field();
    String[] components = fld.component();
    ShapedVariable out;
    // A null frame type builds an ODE variable with no frame.
    if (type != null) {
      Frame frame = appl.getFrame(type);
      out = new ShapedVariable(dim, frame, components);
    }
    else {
      out = new OdeVariable(new SymbolicTensor(dim,
                                      null, components));
    }
    out.setFieldName(simpleName);
    return out;
  }

  /**
   * Utility: Create variable data for multiphysics. This method will
   * make names specific to the multiphysics configuration.
   *
   * @param appl The app.
   * @param type The coordinate or frame type for integration (must be
   *   null for ODE solvers).
   * @param fieldId The field tag or ID for the quantity to create.
   *
   * @return The new variables, one per field component.
   */
  public static ShapedVariable[] createFieldVariables(BaseApplMode appl,
                                                      FrameType type, String fieldId)
  {
    PhysicsField fld = appl.getPhysicsField(fieldId);
    String[] components = fld.component();
    Frame frame = null;
    // Without a frame type, every component becomes an ODE variable.
    if (type != null)
      frame = appl.getFrame(type);
    ShapedVariable[] out = new ShapedVariable[components.length];
    for (int i = 0; i < components.length; i++) {
      if (frame != null)
        out[i] = new ShapedVariable(frame, components[i]);
      else
        out[i] = new OdeVariable(components[i]);
    }
    return out;
  }

  /**
   * Utility: Create variable data for multiphysics. This method will
   * make names specific to the multiphysics configuration.
   *
   * @param appl The app.
   * @param dim  The coordinate system or frame dimension to use.
   * @param type The coordinate or frame type for integration.
   * @param quantity The IPhysicalQuantity for the quantity to create.
   *
   * @return The new variable data.
   */
  public static ShapedVariable createFieldVariable(BaseApplMode appl,
                                                   AbstractDim dim,
                                                   FrameType type, IPhysicalQuantity quantity)
  {
    return createFieldVariable(appl, dim, type, quantity.fieldName());
  }


  /**
   * Utility: Create variable data for multiphysics. This method will
   * make names specific to the multiphysics configuration.
   *
   * @param appl The app.
   * @param vardb Basic variable data.
   * @return The full variable name.
   */
  public static String getMultiphysicsVariableName(BaseApplMode appl,
                                                   VariableDataBase vardb) {
    String varName = "";
    // Non-multiphysics interfaces get an empty name.
    if (appl instanceof MultiphysicsMode) {
      MultiphysicsMode multi = (MultiphysicsMode) appl;
      varName = multi.getVariableDisplayName(vardb, null, null);
    }
    return varName;

  }

  /**
   * Return a unique field name.
   *
   * @param appl  The app.
   * @param basename  The base name to use.
   * @param includeFrame Whether to include frame names. If the
   *   field is only used in other PDE equations (as is usually the case),
   *   this parameter should be set to false. If the field is used for
   *   mesh movement stuff, then frames should be included. If unsure,
   *   use frames.
   * @return A unique name, which may be basename.
   */
  public static String uniqueFieldName(BaseApplMode appl, String basename, boolean includeFrame) {
    // Taken names cover every physics field name and component, every geometry-level field name
    // and, optionally, all frame coordinate names.
    Set<String> takenNames = new HashSet<String>();
    // model level
    for (Physics phys : appl.getModel().physics()) {
      for (PhysicsField fld : phys.field()) {
        takenNames.add(fld.field());
        for (String comp : fld.component())
          takenNames.add(comp);
      }
    }
    // geom level
    for (Field fld : appl.getModel().field())
      takenNames.add(fld.field());

    // Include the frame coordinate names
    if (includeFrame) {
      for (Frame fr : appl.getModel().frame()) {
        String[] coords = fr.coord();
        for (String coord : coords)
          takenNames.add(coord);
      }
    }

    // Return the name if not taken.
    if (!takenNames.contains(basename))
      return basename;

    // Otherwise, search for a unique name.
    int idx = 1;
    // Suffixes start at 1 and count up. Example: if "u" and "u1" are taken, the result is "u2".
    while (takenNames.contains(basename + idx)) {
      ++idx;
    }
    return basename + idx;
  }

  /**
   * Utility method to return a string specifying the equation form.
   *
   * @param appl The app.
   * @return The equation form identifier.
   */
  public static String getEquationForm(BaseApplMode appl) {
    // With no EquationForm property, the automatic form's ID is returned.
    return appl.getProp(ApiRes.EquationForm.name()) == null ?
            EquationForm.Automatic.id() :
            appl.getModelApplProp(ApiRes.EquationForm.name()).
                                    getString(ApiRes.form.name());
  }

  /**
   * Test whether the physics interface will be used for the given study
   * feature and analysis type.
   *
   * @param appl The app.
   * @param runSelection  The current study step as selected by the user
   *   (or null for runs that contain all study steps).
   * @param feature  The physics features.
   * @param types  The types of analysis types that must be supported.
   *
   * @return True if valid.
   */
  public static boolean isValidForStudy(BaseApplMode appl, StudyFeature runSelection,
                                        ModelEntity feature, AnalysisID... types)
  {
    IAnalysisOperation op = null;
    String studyID = findDefaultAnalysisID(appl);

    if (runSelection != null) {
      op = (IAnalysisOperation) runSelection.getOperation();
      StudyFeatureList steps = (StudyFeatureList) runSelection.getContainer();
      List<PropFeature> list = steps.getActiveList();
      // The search starts at the step before the selected one and walks back. If the step is not
      // in the active list, indexOf gives -1, the loop is skipped and the default ID stays.
      int i = list.indexOf(runSelection) - 1; // Back up 1.
      AnalysisID[] validList = appl.getValidAnalysisTypes();
      while (i >= 0) {
        IAnalysisOperation active = (IAnalysisOperation) list.get(i).getOperation();
        // The nearest earlier step that contributes physics and is valid for this interface
        // supplies the analysis ID.
        if (active.contributesPhysics() && active.isValid(validList, feature)) {
          studyID = active.getID();
          break;
        }
        --i;
      }
    }
    // op is the selected step's own operation, not the earlier step found above.
    return isValidAnalysisType(appl, feature, op, studyID, types);
  }

  /**
   * Test whether the physics interface will be used for the given study
   * feature and analysis type.
   *
   * @param appl  The app and physics mode.
   * @param feature  The physics feature.
   * @param selectedStep  A non-physics study step from a previous study
   *   within the current run. If null, the default analysis type is used.
   * @param types   The types of analysis types that must be supported.
   *
   * @return True if valid.
   */
  public static boolean isValidForStudy(BaseApplMode appl, ModelEntity feature,
                                        IAnalysisOperation selectedStep,
                                        AnalysisID... types)
  {
    String studyID = findDefaultAnalysisID(appl);
    return isValidAnalysisType(appl, feature, selectedStep, studyID, types);
  }

  /*
   * Find the best analysis type for default use.
   */
  private static String findDefaultAnalysisID(BaseApplMode appl) {
    String studyID;
    AnalysisID[] analysisList = appl.getValidAnalysisTypes();
    // An interface with no analysis types cannot be checked, so this throws instead of returning
    // an ID.
    if (analysisList.length == 0) {
      throw new PhysicsAPIException("The_interface_X_does_not_support_any_study_types#" + appl.getDescr());
    }

    // Try to find the first study type that has appropriate licensing.
    for (AnalysisID test : analysisList) {
      boolean allowed = true;

      // Find whether the user has all the required licenses for the
      // current settings.
      LicenseType[][] lics = appl.getLicenseRequirements(test,
                     SDimType.settingsToType(appl.getNSDims(), appl.isAxisymmetric()));
      // Every license group must be fully held for the type to be allowed.
      for (LicenseType[] vlics : lics) {
        allowed &= LicenseUtil.hasAll(vlics);
      }
      if (allowed) {
        return test.id();
      }
    }

    // With no usable study type, return the first supported type, anyway.
    studyID = analysisList[0].id();
    return studyID;
  }

  /*
   * Core method making the test described above.
   */
  private static boolean isValidAnalysisType(BaseApplMode appl, ModelEntity feature,
                                             IAnalysisOperation selectedStep,
                                             String defaultStudyID,
                                             AnalysisID... analysisTypes)
  {
    boolean isValid = false;
    // An equation-form operation on the interface takes precedence over both the selected step and
    // the default study ID.
    IAnalysisOperation featureStep = appl.getEquationFormOperation();
    if (featureStep != null) {
      isValid = featureStep.isValidType(analysisTypes, feature);
    }
    else {

      // Use the selected step if it is valid for this interface.
      if (selectedStep != null
          && selectedStep.isValid(appl.getValidAnalysisTypes(), feature))
      {
        isValid = selectedStep.isValid(analysisTypes, feature);
      }
      else {
        IAnalysisOperation simpleAnalysis =
                (IAnalysisOperation) OperationManager.create(OperationType.ANALYSIS, defaultStudyID);
        isValid = simpleAnalysis.isValidType(analysisTypes, feature);
      }
    }
    return isValid;
  }


  /**
   * Check whether this study type is in the frequency domain.
   *
   * @param appl An app.
   * @return True if this interface is only for frequency domain analyses.
   */
  public static boolean isFrequencyDomain(IApplMode appl) {
    for (AnalysisID id : appl.getValidAnalysisTypes()) {
      // Returns true only if every valid type is a special case of frequency, eigenfrequency or
      // eigenvalue. An empty list returns true.
      if (!id.isSpecialCaseOf(ComAnalysisID.Frequency.id())
          && !id.isSpecialCaseOf(ComAnalysisID.Eigenfrequency.id())
          && !id.isSpecialCaseOf(ComAnalysisID.Eigenvalue.id())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check whether this study has geometric nonlinearity turned on.
   *
   * @param selectedStep  The selected study step or null.
   * @return True if geometric nonlinearity is turned on.
   */
  public static boolean hasGeometricNonlinearity(StudyFeature selectedStep) {
    // Returns false for a null step or when the property is absent.
    if (selectedStep != null &&
        selectedStep.hasProperty("geometricNonlinearity"))
      return selectedStep.getBoolean("geometricNonlinearity");
    return false;
  }

  /**
   * Utility method to apply assignment options to a variable info.
   *
   * @param info  Current settings.
   * @param opt  A list of 0 or more VarAssign options.
   * @return Modified info.
   */
  public static VariableInfo applyAssignments(VariableInfo info, VarAssign... opt) {
    for (VarAssign ann : opt) {
      switch (ann) {
        // REPLACE falls through to ADD: REPLACE calls add(false), ADD calls add(true).
        case REPLACE:
        case ADD:     info.add(ann.equals(VarAssign.ADD));
          break;
        case ANNOUNCE:   info.announce(true);
          break;
        case NOANNOUNCE:   info.announce(false);
          break;
        case NOEVALUATE: info.noEval(true);
          break;
        case NOPLOT:       info.doPlot(false);
          break;
      }
    }
    return info;
  }

  /**
   * Loop over a ShapedVariable and add all the spatial derivatives.
   * The depth parameter limits the recursion to second derivatives.
   */
  public static void addSpatialDerivativeVariables(final VariableBuilder vb, ShapedVariable u,
                                     Selection selection, VariableInfo info,
                                     int depth)
  {
    // Returns at once for global selections or when the info does not ask for spatial derivatives.
    if (!info.addSpatialDerivatives() || selection.isGlobal())
      return;

    // Passing false gives null for the "#global#" frame, so no spatial derivatives are added for
    // such variables.
    AbstractDim dim = getFrameSystem(vb, u, false);
    if (dim == null) {
      return;
    }

    /**
     * For a variable and coordinate system that has defined selection
     * p, this code decides:
     * 1) Whether first and second order derivatives should be defined
     *    on selection p.
     * 2) If not, which reduced selection gradient predcessors should
     *    be defined on in order to link up with selection p.
     */
    int selection_dim = SelectionUtils.selectionDim(selection);
    // The reduced selection is one dimension below the space dimension, or the selection's own
    // dimension if that is lower, so it is never the global level. Example: a 3D domain selection
    // in 3D gives boundaries of dimension 2; an edge selection of dimension 1 stays at 1.
    Selection selGrad = SelectionUtils.selectionAtDimension(selection,
                                                            Math.min(dim.getNSDims() - 1, selection_dim));  // Never choose global!!

    String[] coordNames = dim.getCoordNames();
    SymbolicTensor grads = u.axisDerivative(dim, false);
    SymbolicTensor variables = u.tangentialAxisDerivative(dim, false);
    String unit = null;

    UnitConverter uc = vb.getUnitConverter();
    // The counter starts at -1 and is advanced before the "0" check. The row index used below
    // therefore stays aligned with the component position even when zero components are skipped.
    int ncompTotal = -1;
    for (Expression2 comp : u.getComponents()) {
      ncompTotal++;
      String verboseComp = comp.assembleText();
      if (verboseComp.equals("0")) {
        continue;
      }

      final String uname = StringUtil.sanitizeName(verboseComp);
      final String surname = VariableDB.ApiRes.DependentVariableGradient.descr() +  "#" + uname;
      final String[] ganames = new String[coordNames.length];
      for (int i = 0; i < coordNames.length; i++) {
        ganames[i] = VariableDB.ApiRes.DependentVariableGradientComponent.descr() + "#" + uname + "#" + coordNames[i];
      }

      VariableInfo gradInfo = VariableInfo.xmesh(vb.getModelEntity()).
              subApp(info.subApp()).doPlot(info.doPlot()).
              description(surname).descriptions(ganames).
              doPlot(info.doPlotDerivatives()).
              setHide(info.hide()).
              addSpatialDerivatives(info.addSpatialDerivatives()).
              addPublicTimeDerivatives(info.addPublicTimeDerivatives());
      // The unit is taken from the first nonzero component and reused for all later components.
      if (unit == null) {
        unit = uc.getDerivativeUnit(verboseComp, "m");
      }
      if (unit != null) {
        gradInfo.unit(unit);
      }
      SymbolicTensor grad = grads.row(ncompTotal).transpose();
      // Full gradients are registered only when the selection has the full space dimension.
      if (selection_dim == dim.getNSDims()) {
        vb.getVariableRegistry().addVariable(grad, grad, selection, gradInfo);
        // Only the depth-0 call recurses, so the gradients get their own gradients once, giving
        // second derivatives, and nothing deeper.
        if (depth == 0) {
          ShapedVariable shvar = new ShapedVariable(grad, u.getFrameTag());;
          // This recursive method will stop evaluating derivatives beyond the second derivative.
          addSpatialDerivativeVariables(vb, shvar, selection, gradInfo.doPlot(false), depth+1);
          addTimeDerivatives(vb, shvar, selection, gradInfo.doPlot(false));
        }
      }
      // The tangential derivative is registered on the reduced selection for every nonzero
      // component, whatever the selection dimension.
      grad = variables.row(ncompTotal).transpose();
      vb.getVariableRegistry().addVariable(grad, grad, selGrad, gradInfo.doPlot(false));
    }
  }

  /**
   * Loop over a ShapedVariable and add the first and second time derivatives,
   * linked to variables with the appropriate units and names.
   */
  public static void addTimeDerivatives(final VariableBuilder vb, ShapedVariable u,
                                 Selection selection, VariableInfo info)
  {
    if (!info.addPublicTimeDerivatives()) {
      return;
    }

    // Passing true allows the "#global#" frame, which yields a 3D coordinate system.
    AbstractDim dim = getFrameSystem(vb, u, true);  // allow static case
    if (dim == null) {
      return;
    }
    SymbolicTensor vars = u.timeDerivative(dim);
    SymbolicTensor vars2 = new ShapedVariable(vars, u.getFrameTag()).timeDerivative(dim);
    // iv and iv2 are always taken in a fixed 3D coordinate system. vars and vars2, in the
    // variable's own frame, are the expressions registered against them.
    SymbolicTensor iv = u.timeDerivative(new NDimCoordsys(3));
    SymbolicTensor iv2 = new ShapedVariable(iv, u.getFrameTag()).timeDerivative(new NDimCoordsys(3));

    String verboseDerivative = null;
    for (Expression2 test : u.getComponents()) {
      // The first nonzero component decides the unit of both derivatives. If every component is
      // "0", nothing is registered.
      if (!test.assembleText().equals("0")) {
        verboseDerivative = test.assembleText();
        break;
      }
    }
    if (verboseDerivative == null) {  // derivatives are zero.
      return;
    }


    UnitConverter uc = vb.getUnitConverter();
    boolean doPlot = info.doPlotDerivatives();

    boolean isTimeDiscrete = false;
    if (vb.getStudyFeature() != null) {
      IAnalysisOperation studyStep =
              (IAnalysisOperation) vb.getStudyFeature().getOperation();
      // Derivatives are plotted only for a transient solver on an interface that supports
      // transient analysis. doPlot keeps its value when there is no study feature.
      doPlot &= studyStep.getSolverType().equals(SolverType.Transient) &&
                vb.isAnalysisSupported(new AnalysisID[] {ComAnalysisID.Transient});

      isTimeDiscrete = studyStep.getAnalysisID().isSpecialCaseOf(SpecialAnalysisID.TimeDiscrete.id());
    }

    // Time-discrete studies replace both expressions with explicit first- and second-order
    // derivatives of u.
    if (isTimeDiscrete) {
      vars = u.timeDerivative(dim, 1);
      vars2 = u.timeDerivative(dim, 2);
    }


    // Variable info for the first and second time derivatives.
    VariableInfo ivi = VariableInfo.xmesh(vb.getModelEntity());
    VariableInfo iviD2 = VariableInfo.xmesh(vb.getModelEntity());
    VariableInfo vi = ivi;
    VariableInfo viD2 = iviD2;
    // If the mesh time is not named "t", or the study is time discrete, fresh infos from the
    // builder are used instead of the mesh infos.
    if (!dim.getMeshTime().equals("t") || isTimeDiscrete) {
      vi = vb.getVariableInfo();
      viD2 = vb.getVariableInfo();
    }
    vi.subApp(info.subApp()).
            doPlot(doPlot).
            setHide(info.hide());
    String unit = uc.getDerivativeUnit(verboseDerivative, "s");
    if (unit != null) {
      vi.unit(unit);
    }

    viD2.subApp(info.subApp()).
            doPlot(doPlot).
            setHide(info.hide());
    if (unit != null) {
      // The second-derivative unit is derived by differentiating the first-derivative unit once
      // more with respect to "s". If either step yields null, no unit is set.
      unit = uc.getDerivativeUnit("1[" + unit + "]", "s");
      if (unit != null) {
        viD2.unit(unit);
      }
    }
    String description = info.description();
    // Descriptions are suffixed only when the source description is non-null and nonempty.
    if (description != null && description.length() > 0) {
      vi.description(addDerivativeSuffix(description, info.id()));
      viD2.description(addSecondDerivativeSuffix(description, info.id()));
    }
    vb.getVariableRegistry().addVariable(iv, vars, selection, vi);
    vb.getVariableRegistry().addVariable(iv2, vars2, selection, viD2);
  }

  /**
   * Appends the first-time-derivative text to a quantity description, with an "@" separator
   * depending on the quantity.
   */
  public static String addDerivativeSuffix(String quantity, IPhysicalQuantity id) {
    StringBuilder st = new StringBuilder(quantity);
    // The "@" separator is left out for displacement, plane angle and dimensionless displacement.
    if (!PhysicalQuantityID.DISPLACEMENT.hasSameID(id)
              && !PhysicalQuantityID.PLANEANGLE.hasSameID(id)
              && !PhysicalQuantityID.DIMENSIONLESS_DISPLACEMENT.hasSameID(id)    ) {
            st.append("@");
    }
    st.append(ApiRes.FirstTimeDerivative.descr());
    return st.toString();
  }

  /**
   * Appends the second-time-derivative text. Only displacement drops the "@" separator here,
   * unlike the first-derivative suffix.
   */
  public static String addSecondDerivativeSuffix(String quantity, IPhysicalQuantity id) {
    StringBuilder st = new StringBuilder(quantity);
    if (!PhysicalQuantityID.DISPLACEMENT.hasSameID(id)
      ) {
      st.append("@");
    }
    st.append(ApiRes.SecondTimeDerivative.descr());
    return st.toString();
  }

  public static String[] getFieldTagsFor(Physics phys, String[] ids,
          String[] excludes)
  {
    List<String> tags = new ArrayList<String>();

    String[] ids_tags = phys.field().tags();
    // Tags are grouped by the order of ids. The exclude list is tested against the ID, so an
    // excluded ID contributes no fields at all.
    for (String id : ids) {
      for (String f_tag : ids_tags) {
        PhysicsField fld = phys.field(f_tag);
        if (fld.getApplfieldID().equals(id)
                    && !StringUtil.contains(excludes, id)) {
              tags.addAll(Arrays.asList(new String[] {fld.field()}));
        }
      }
    }
    return tags.toArray(new String[tags.size()]);
  }



  /**
   * Find a physical quantity by looking for a partial string match
   * in the PhysicalQuantityManager.
   *
   * @param name  A simple name.
   * @return A physical quantity.
   */
  public static IPhysicalQuantity findPhysicalQuantity(String name) {
    String trailName = name;
    while (trailName.length() > 0)  {
      if (PhysicalQuantityManager.isID(trailName))
        return PhysicalQuantityManager.getID(trailName);
      // The loop always cuts from the full name, one character shorter each pass. Example: "heat1"
      // tries "heat1", "heat", "hea", "he", "h". An empty name returns null at once.
      trailName = name.substring(0, trailName.length() - 1);
    }
    return null;
  }

  /*
   * Returns either a FrameSDim or NDimCoordsys for the frame of the variable.
   * Returns null if the frame is not valid.
   */
  private static AbstractDim getFrameSystem(final VariableBuilder vb,
                                            ShapedVariable sv,
                                            boolean allowStatic) {
    String frameTag = sv.getFrameTag();
    AbstractDim out = null;
    // When the variable carries frames, only the first one is used. A non-FrameSDim frame gives
    // null, and frameTag is then never consulted.
    if (sv.getFrames().length > 0 && sv.getFrame(0) != null) {
      out = sv.getFrame(0);
      if (out instanceof FrameSDim)
        return out;
      return null;
    }

    if (frameTag == null || frameTag.length() == 0) {
      out = null;
    }
    else if (frameTag.equals("#global#")) {
      // The "#global#" tag becomes a 3D coordinate system only when allowStatic is true; otherwise
      // the result is null.
      out = allowStatic ? new NDimCoordsys(3) : null;
    }
    else {
      Frame f = vb.getModel().frame(frameTag);
      out = new FrameSDim(f);
    }
    return out;
  }

  /**
   * Return the name of the local-level coordinate system associated
   * with a feature and all superior features in the model tree.
   *
   * @param feat An equation or feature.
   * @param recurse  If true, will recurse through superior equations.
   *
   * @return The Coordinate name tag in the current physics interface.
   */
  public static String getCoordSystemName(ModelEntity feat, boolean recurse)
  {
    String name = findPropertyInContainers(ApiRes.coordinateSystem.name(), feat, recurse);
    ModelEntity inputFeat = feat;
    // A name that is neither the global name nor a known coordinate system tag falls back to the
    // global system.
    if (!name.equals(ApiRes.GlobalSystem.name()) &&
        !StringUtil.contains(inputFeat.getModel().coordSystem().tags(), name))
      name = ApiRes.GlobalSystem.name();
    return name;
  }

  /**
   * Return the name of the local-level scaling coordinate system associated
   * with a feature and all superior features in the model tree, or global
   * if no match exists. Note that the appl identifier prefix is added
   * before searching for a match.
   *
   * @param appl  The physics app mode.
   * @param feat An equation or feature.
   * @param recurse  If true, will recurse through superior equations.
   *
   * @return The Coordinate name tag in the current physics interface.
   */
  public static String getScalingCoordSystemName(BaseApplMode appl,
                                                 ModelEntity feat,
                                                 boolean recurse)
  {
    String name = findPropertyInContainers(
                           ApiRes.scalingCoordinateSystem.name(),
                           feat, recurse);

    // The global name is returned as is, without the prefix.
    if (name.equals(ApiRes.GlobalSystem.name()))
      return name;

    // The stored name is prefixed with the physics identifier and "_". Example: identifier "ht"
    // and value "pml1" look up "ht_pml1".
    String oldName = appl.getModelApplMode().identifier() + "_" + name;
    if (StringUtil.contains(
          feat.getModel().coordSystem().tags(),
          oldName))
      name = oldName;
    else
      name = ApiRes.GlobalSystem.name();
    return name;
  }


  /**
   * Return a local level feature property value for a value if any exists.
   * Otherwise, return the global system name. This method first searches the
   * feature, then its superior features, stopping at the first match.
   *
   * @param prop The property name.
   * @param feat An equation or feature; can be a PhysComp or other
   *   model entity.
   * @param recurse  If true, will recurse through superior equations.
   *
   * @return The String property value, or the global system name
   *  if no local value exists.
   */
  public static String findPropertyInContainers(String prop, ModelEntity feat,
                                                boolean recurse) {
    String name = ApiRes.GlobalSystem.name();
    PrimitiveModelEntity inputFeat = feat;
    // The do-while always checks feat itself, even when recurse is false. The walk stops at the
    // first feature whose application feature declares the property, or at a null container.
    do {
      if (inputFeat instanceof PhysicsFeature) {
        PhysicsFeature eqf = (PhysicsFeature) inputFeat;
        if (eqf.getApplfeature().hasParam(prop)) {
          name = eqf.getString(prop);
          break;
        }
      }
      inputFeat = ((ModelEntity) inputFeat).getContainer();
    }
    while (recurse && inputFeat != null);
    return name;
  }


  /**
   * Construct a spatial dimension for a physics feature, accounting for local coordinate systems.
   * This method does not indicate a selection, although it does automatically
   * use the frame type and compute the number of dimensions.
   *
   * @param feature  The equation feature used to search for scaling.
   * @return A new spatial dimension ready for setting the selection.
   */
  public static AbstractDim getFeatureSpatialDim(PhysicsFeature feature) {
    BaseApplMode appl = (BaseApplMode) feature.getApplmode().getApp();
    String tag = getCoordSystemName(feature, true);
    // If there is a local coordinate system, use that for scaling and integration.
    if (!ApiRes.GlobalSystem.name().equals(tag)) {
      Coordsys cs = feature.getModel().coordSystem(tag);
      return new CoordSysDimension(cs, appl.getSelectedFrameType());
    } else {
      return appl.getSDim(feature.getFrameType());
    }
  }

  /**
   * Construct a spatial dimension for a physics feature, accounting for local coordinate systems.
   * This version uses the scaling coordinate system and tags the result with "scaling".
   *
   * @param feature  The equation feature used to search for scaling.
   * @param defaultFrame  The ftype to use for global coordinate systems.
   * @return A new spatial dimension ready for setting the selection.
   */
  public static AbstractDim getScalingSpatialDim(PhysicsFeature feature, FrameType defaultFrame) {
    BaseApplMode appl = (BaseApplMode) feature.getApplmode().getApp();
    String tag = getScalingCoordSystemName(appl, feature, true);
    if (tag.equals(ApiRes.GlobalSystem.name())) {
      return appl.getSDim(defaultFrame);
    } else {
      Coordsys cs = feature.getModel().coordSystem(tag);
      // The "scaling" match tag marks this dimension as coming from a scaling coordinate system.
      return new GlobalCoordsys(cs, defaultFrame).withMatchTag("scaling");
    }
  }

  /**
   * Construct a spatial dimension for a physics feature, accounting for local coordinate systems.
   * This method does not indicate a selection, although it does automatically
   * use the frame type and compute the number of dimensions.
   *
   * @param feature  The equation feature used to search for scaling.
   * @param defaultFrame  The ftype to use for global coordinate systems.
   * @return A new spatial dimension ready for setting the selection.
   */
  public static AbstractDim getCoordSpatialDim(PhysicsFeature feature, FrameType defaultFrame) {
      String tag = getCoordSystemName(feature, true);
    if (tag.equals(ApiRes.GlobalSystem.name())) {
      BaseApplMode appl = (BaseApplMode) feature.getApplmode().getApp();
      return appl.getSDim(defaultFrame);
    } else {
      Coordsys cs = feature.getModel().coordSystem(tag);
      return new CoordSysDimension(cs, defaultFrame);
    }
  }




  /**
   * Helper method to extract data from coord systems, used by several features.
   * This method creates a new spatial dimension with the frame type of
   * defaultDim if a local coordinate system name exists.
   *
   * @param feature  The feature.
   * @param defaultDim  The dimension object to use if no local coordinate system is set.
   * @return The new spatial dimension, or defaultDim.
   */
  public static AbstractDim getCoordFrameOrDefault(PhysicsFeature feature, AbstractDim defaultDim) {
    String csysName = PhysicsApiUtil.getCoordSystemName(feature, true);
    if (!csysName.equals(ApiRes.GlobalSystem.name())) {
      Coordsys csys = feature.getModel().coordSystem(csysName);
      // The local system inherits the frame type of defaultDim.
      return new CoordSysDimension(csys, defaultDim.getFrameType());
    } else {
      return defaultDim;
    }
  }

  /**
   * Create one or more material-appropriate frames for the given defaultFrame.
   *
   * @param feature  The physics feature to search for materials.
   * @param defaultFrame  A default material frame if none exist.
   * @return A list of material-dependent frames.
   */
  public static AbstractDim[] getMaterialFrames(PhysicsFeature feature, AbstractDim defaultFrame) {
      List<AbstractDim> list = new ArrayList<AbstractDim>();
      Selection defaultSel = new SimpleSelection(feature.selection());
    // Active materials claim domains in model order. A domain already taken by an earlier material
    // is removed from defaultSel, so each domain gets at most one material frame.
    for (Material mat : feature.getModel().material()) {
      if (!mat.isActive()) continue;
      Selection selection = defaultSel.intersection(mat.selection());
      defaultSel = defaultSel.difference(selection);
      if (!selection.isEmpty()) {
        AbstractDim frame;
        // Solid materials get a material-frame scaling dimension; all other material types get a
        // spatial-frame one.
        if (mat.materialType().equals(MaterialDB.MatRes.solid.name())) {
          frame = getScalingSpatialDim(feature, FrameType.material);
        } else {
          frame = getScalingSpatialDim(feature, FrameType.spatial);
        }
          frame.setSelection(selection);
          list.add(frame);
        }
      }
    // The default frame goes first in the list. It is added when no material matched, keeping its
    // own selection, or when some domains are left uncovered, narrowed to those domains.
    if (list.isEmpty() || !defaultSel.isEmpty()) {
      if (!list.isEmpty())
        defaultFrame.setSelection(defaultSel);
      list.add(0, defaultFrame);
    }

    return list.toArray(new AbstractDim[0]);
  }


  /**
   * Create one or more scaling-appropriate frames for the given defaultFrame.
   *
   * @param feature  The physics feature to search for materials.
   * @param step  A study step for the study.
   * @param defaultFrames  A default list of material frames.
   * @param sdim  The dimension of the selections to use.
   *
   * @return A list of scaling frames.
   */
  public static AbstractDim[] getScaledFrames(PhysicsFeature feature, StudyFeature step,
          AbstractDim[] defaultFrames, int sdim) {
    final ApplFeatureBase afeat = (ApplFeatureBase) feature.getApplfeature();
    boolean featHasPMLs = false,
            featHasIEs = false;
    boolean featHasScaling;
    boolean appHasPMLs,
            appHasIEs;

    // Check the feature licensing.
    ArrayList<LicenseInfo> licences = new ArrayList<LicenseInfo>();
    // collectLicenses reports whether the feature declares PML-related licenses, and
    // featHasScaling is fixed before the license check. A feature that needs scaling but lacks the
    // license still takes the frame-splitting path below, with featHasPMLs then false. featHasIEs
    // is still false here, so featHasScaling equals the declared PML flag.
    featHasPMLs = afeat.collectLicenses(feature, licences);
    featHasScaling = featHasPMLs || featHasIEs;
    featHasPMLs = featHasPMLs && LicenseUtil.hasAll(licences);
    // The licences list is shared, so the hasAll check on the next lines sees entries from both
    // collect calls. The infinite-element flag then requires the PML licenses as well.
    featHasIEs = afeat.collectOptionalLicenses(feature, licences);
    featHasScaling = featHasScaling || featHasIEs;
    featHasIEs = featHasIEs && LicenseUtil.hasAll(licences);

    // Compute any section-specific frames.
    if (step != null && featHasScaling) {
      BaseApplMode appl = (BaseApplMode) feature.getApplmode().getApp();
      List<AbstractDim> otherFrames = new ArrayList<AbstractDim>();
      for (AbstractDim dim : defaultFrames) {
        // Get the selection at the given dimension.
        Selection defaultSel = (dim.hasSelection())
                ? dim.getSelection(sdim)
                : new SimpleSelection(feature.selection());
        if (!defaultSel.isEmpty()) {
          for (PropFeature coord : feature.getModel().coordSystem()) {
            // PML systems count only for frequency or eigenvalue studies. Infinite-element and
            // Scaling systems count for any study step.
            if (coord.isActive() && ((
                        coord.getOperationID().equals(CoordsysID.PML.name())
                        && isValidForStudy(appl, step, feature,
                           ComAnalysisID.Frequency, ComAnalysisID.Eigenvalue))
                    || coord.getOperationID().equals(CoordsysID.InfiniteElement.name())
                    || coord.getOperationID().equals(CoordsysID.Scaling.name())))
            {
              // Coordinate systems claim domains in model order. The overlap leaves defaultSel
              // even when no scaled frame is created for it below, so such a part is in none of
              // the returned frames.
              Selection sel = defaultSel.intersection(
                      SelectionUtils.selectionAtDimension(coord.selection(), sdim));
              defaultSel = defaultSel.difference(sel);
              // Check for application licensing.
              ArrayList<LicenseEntry> appplicences = new ArrayList<LicenseEntry>();
              appHasPMLs = appl.allowsPMLsForLicenses(appplicences)
                    && LicenseUtil.hasAll(appplicences);
              appHasIEs = appl.allowsIEsForLicenses(appplicences)
                    && LicenseUtil.hasAll(appplicences);

              if (!sel.isEmpty()
                  && ((coord.getOperationID().equals(CoordsysID.PML.name())
                         && featHasPMLs
                         && appHasPMLs)
                   || (coord.getOperationID().equals(CoordsysID.InfiniteElement.name())
                         && featHasIEs
                         && appHasIEs)
                   || (coord.getOperationID().equals(CoordsysID.Scaling.name())
                         && featHasPMLs && featHasIEs
                         && appHasPMLs && appHasIEs))  )
              {
                AbstractDim cdim = dim.createDim((Coordsys) coord, dim.getFrameType());
                cdim.withMatchTag("scaling");
                cdim.setSelection(sel);
                otherFrames.add( cdim );
              }
            } // for coord
          }
          if (!defaultSel.isEmpty()) {
            dim.setSelection(defaultSel);
            otherFrames.add( dim );
          }
        } else {
          // An empty default selection still sets that empty selection on dim and returns dim.
          dim.setSelection(defaultSel);
          otherFrames.add( dim );
        }
      }
      return otherFrames.toArray(new AbstractDim[0]);
    } // if step and scaling
    else {
      // Without a study step, or with no scaling features, the caller's array itself is returned
      // unchanged.
      return defaultFrames;
    }
  }

  /**
   * Applies the initial values of a feature: they hold on the selection of the feature.
   */
  public static void applyInitialValues(PhysicsFeature feature, com.zentaria.model.internal.Init init) {
    // The init selection is overwritten with the feature's selection.
    SelectionUtils.copySelection(feature.selection(), init.selection());
  }

}
