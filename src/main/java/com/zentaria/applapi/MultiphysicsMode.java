/*
 * Builds a multiphysics interface out of sub-interfaces and answers most of its queries by
 * combining theirs. initSubApps creates or adopts the sub-modes; setDefaultProp then copies their
 * settings into this interface's physics node and makes every sub-mode share that node. Feature
 * makers, variable makers, equations, solver suggestions and event handling are gathered from the
 * sub-modes. Analysis types and supported dimensions are intersected across them, and licences are
 * concatenated. featureMakerModeIDs records which sub-mode supplied each maker and is rebuilt by
 * both maker methods. subApps must be set by initSubApps before methods that iterate it run.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.IDeformedMeshUtil;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.ApplModeCreatorManager;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.IVariableContainer;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.automodeling.IAutoSolverSuggestion;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class MultiphysicsMode
  extends BaseApplMode
{
  /**
   * Filled by initSubApps; methods here iterate it without a null check, so it must be set first.
   */
  protected BaseApplMode[] subApps;
  /**
   * Maps each contributor returned by a sub-mode to that sub-mode's ID; this interface's own
   * makers are never entered, so lookups for them give null.
   */
  protected HashMap<ModelEntity2, String> featureMakerModeIDs = new HashMap();
  
  public static enum MultiphysicsType { DOMAIN, BOUNDARY;
  }
  
  public MultiphysicsMode() {}
  
  protected MultiphysicsMode(IDeformedMeshUtil frameUtil)
  {
    super(frameUtil);
  }
  
  @Override
  public void setDefaultProp(ApplModeID applModeID, Physics modelAppl)
  {
    // Runs before the sub-modes are repointed below, because it reads each sub-mode's own physics
    // node; once they share this node, their tags match and nothing would be copied.
    copySubAppSettings();
    
    for (String string : getFeatureNames()) {
      ApplFeatureBase applFeature = getFeature(string);
      if ((applFeature instanceof CompositeApplFeature)) {
        ((CompositeApplFeature)applFeature).mergeSubFeatures(this);
      }
    }
    
    // All sub interfaces share the physics node of this interface
    for (BaseApplMode app : getSubApps())
    {
      // A sub-mode whose physics node differs from this one has that node removed from the model;
      // a sub-mode with no node, or already on this node, loses nothing.
      if ((app.getModelApplMode() != null) && 
        (!app.getModelApplMode().tag().equals(getModelApplMode().tag()))) {
        getModel().physics().remove(app.getModelApplMode().tag());
      }
      app.setModelApplMode(getModelApplMode());
    }
    
    String[] fieldIDs = getFieldIDs();
    for (Iterator iterator = modelAppl.field().iterator(); iterator.hasNext();) {
      PhysicsField physicsField = (PhysicsField)iterator.next();
      
      // Links each model field to this interface's field with the same ID; model fields with no
      // matching ID keep their current field.
      for (String fId : fieldIDs) {
        if (physicsField.getApplfieldID().equals(fId)) {
          physicsField.setField(getApplField(fId));
        }
      }
    }
  }
  
  @Override
  protected void initSubApps(final List<IApplMode> subApps)
  {
    Physics modelAppl = getModelApplMode();
    // True only when there is no physics node, which skips the validation below that reads the
    // node's mode IDs.
    boolean hasContainingPhysics = modelAppl == null;
    // With an empty list, one sub-mode is created per containing physics ID, in that order, and
    // appended to the caller's list, which counts as valid by construction.
    if (subApps.size() == 0)
    {
      String[] containingPhysicsIDs = getContainingPhysicsIDs();
      for (String containingPhysicsID : containingPhysicsIDs)
      { BaseApplMode subApp = 
          (BaseApplMode)ApplModeCreatorManager.create(containingPhysicsID);
        // Adopts the frame utility of the first created sub-mode that has one, if this interface
        // has none yet.
        if ((getFrameUtil() == null) && (subApp.getFrameUtil() != null)) {
          setFrameUtil(subApp.getFrameUtil());
        }
        if (modelAppl != null) {
          subApp.reInitialize(getModel(), modelAppl.geom(), modelAppl, new ArrayList());
        }
        subApp.initFields();
        subApps.add(subApp);
      }
      

      if (modelAppl != null) {
        modelAppl.setApplmodeIDs(containingPhysicsIDs);
      }
      
      hasContainingPhysics = true;
    }
    
    // When sub-modes were supplied and a physics node exists, their physics IDs must cover the
    // containing IDs; otherwise an FlException is thrown.
    if ((!hasContainingPhysics) && 
      (!matchesPhysicsIDs(modelAppl.getApplmodeIDs(), subApps)))
      throw new FlException("The_merged_physics_interfaces_is_not_a_valid_combination_for_this_multiphysics_interface");
    this.subApps = new BaseApplMode[subApps.size()];
    for (int i = 0; i < subApps.size(); i++) {
      this.subApps[i] = ((BaseApplMode)subApps.get(i));
    }
  }
  
  @Override
  public void postLoadMigrate(Physics physics, int pruiid, int oldPruiid)
  {
    // Migration is forwarded unchanged to each sub-mode, in order.
    for (BaseApplMode subApp : getSubApps()) {
      subApp.postLoadMigrate(physics, pruiid, oldPruiid);
    }
  }
  

  /**
   * For each sub-mode with its own physics node, copies property values whose tag this interface
   * knows, then recreates its non-default features other than the init feature when this interface
   * supports them.
   */
  public void copySubAppSettings()
  {
    Physics thisPhysics = getModelApplMode();
    

    for (BaseApplMode subMode : this.subApps)
    {

      Physics subPhysics = subMode.getModelApplMode();
      // A null node or one with this node's tag is skipped, since its settings already live here
      // and copying would duplicate features.
      if ((subPhysics != null) && (!subPhysics.tag().equals(thisPhysics.tag())))
      {
        // Copy the properties known to this interface
        for (PhysicsProp prop : subPhysics.prop()) {
          if (StringUtil.contains(getPropNames(), prop.tag())) {
            String[] paramNames = prop.getProp().getParamNames();
            for (String paramName : paramNames) {
              thisPhysics.prop(prop.tag()).set(paramName, prop.getDblStringArray(paramName));
            }
          }
        }
        

        // Copy the non-default features known to this interface
        for (PhysicsFeature feat : subPhysics.feature()) {
          if ((!feat.isDefault()) && 
            (!feat.getApplfeatureID().equals(
            VariableDB.ApiRes.init.name())) && 
            (StringUtil.contains(getFeatureNames(), feat.getApplfeatureID())))
          {
            // A unique tag keeps the copy from clashing with a feature already on this node under
            // the same tag.
            String newTag = thisPhysics.feature().uniquetag(feat.tag());
            PhysicsFeature newFeat = thisPhysics.feature().create(newTag, 
              feat.getApplfeatureID());
            String[] paramNames = feat.getApplfeature().getParamNames();
            for (String paramName : paramNames) {
              // Parameters the new feature's type does not declare are dropped rather than set.
              if (StringUtil.contains(newFeat.getApplfeature().getParamNames(), paramName))
              {
                newFeat.set(paramName, feat.getDblStringArray(paramName));
              }
            }
            SelectionUtils.copySelection(feat.selection(), newFeat.selection());
          }
        } }
    }
  }
  


  @Override
  protected ModeHooks getApplModeFactory()
  {
    return createModeHooks();
  }
  
  protected abstract MultiphysicsFieldSet createModeHooks();
  
  public MultiphysicsType getMultiphysicsType()
  {
    return MultiphysicsType.DOMAIN;
  }
  
  public BaseApplMode[] getSubApps() {
    return this.subApps;
  }
  
  /**
   * A direct child with the ID is returned at once, even after an earlier nested search found one;
   * otherwise the first non-null result from nested multiphysics children is returned, or null.
   */
  public BaseApplMode getSubAppByID(String applID) {
    BaseApplMode subMode = null;
    for (BaseApplMode sub : getSubApps()) {
      if (sub.getApplModeID().getID().equals(applID))
        return sub;
      if (((sub instanceof MultiphysicsMode)) && (subMode == null))
        subMode = ((MultiphysicsMode)sub).getSubAppByID(applID);
    }
    return subMode;
  }
  
  /**
   * A nested multiphysics sub-mode is replaced by those of its own sub-modes that have the
   * feature; only if none do is the nested mode itself checked. A null ID gives an empty array.
   */
  public BaseApplMode[] getSubAppsWithFeature(String applFeatureID)
  {
    if (applFeatureID != null) {
      List<BaseApplMode> modes = new ArrayList();
      for (BaseApplMode sub : getSubApps()) {
        BaseApplMode[] subSubModes;
        if (((sub instanceof MultiphysicsMode)) && 
          ((subSubModes = ((MultiphysicsMode)sub).getSubAppsWithFeature(applFeatureID)).length > 0))
        {
          for (int j = 0; j < subSubModes.length; j++) {
            modes.add(subSubModes[j]);
          }
        } else if (StringUtil.contains(sub.getFeatureNames(), applFeatureID)) {
          modes.add(sub);
        }
      }
      return modes.toArray(new BaseApplMode[modes.size()]);
    }
    return new BaseApplMode[0];
  }
  



  /**
   * Returns null for a null entity or one not recorded by the latest maker call.
   */
  public String getApplModeIDFor(ModelEntity2 me)
  {
    if (me != null) {
      return this.featureMakerModeIDs.get(me);
    }
    return null;
  }
  


  @Override
  public final ModelContributor[] getFeatureMakers()
    throws FlException
  {
    // Sub-mode makers come first, in sub-mode order, followed by this interface's own makers.
    Vector<ModelContributor> fms = new Vector();
    this.featureMakerModeIDs.clear();
    for (BaseApplMode mode : getSubApps())
      for (ModelContributor contribs : mode.getFeatureMakers()) {
        this.featureMakerModeIDs.put(contribs, mode.getApplModeID().getID());
        fms.add(contribs);
      }
    for (ModelContributor contrib : getOwnFeatureMakers()) {
      fms.add(contrib);
    }
    return fms.toArray(new ModelContributor[0]);
  }
  
  @Override
  public final PairConstraint[] getVariableMakers()
    throws FlException
  {
    Vector<PairConstraint> vms = new Vector();
    // This also discards the entries from getFeatureMakers, so afterwards only variable makers can
    // be looked up.
    this.featureMakerModeIDs.clear();
    for (BaseApplMode mode : getSubApps())
      for (PairConstraint contribs : mode.getVariableMakers()) {
        this.featureMakerModeIDs.put(contribs, mode.getApplModeID().getID());
        vms.add(contribs);
      }
    for (PairConstraint contrib : getOwnVariableMakers()) {
      vms.add(contrib);
    }
    return vms.toArray(new PairConstraint[0]);
  }
  
  protected abstract ModelContributor[] getOwnFeatureMakers();
  
  /**
   * True only if every sub-mode's physics ID is among the containing IDs and each containing ID is
   * matched at least once. Example: containing {a, b} with sub-modes a, a gives false, since b is
   * never marked.
   */
  private boolean matchesPhysicsIDs(String[] applmodeIDs, List<IApplMode> subApps)
  {
    String[] containingPhysicsIDs = getContainingPhysicsIDs();
    boolean[] match = new boolean[containingPhysicsIDs.length];
    for (IApplMode iApplMode : subApps) {
      String physicsID = ((BaseApplMode)iApplMode).getModelApplMode().getApplmodeID();
      int index = StringUtil.indexOf(containingPhysicsIDs, physicsID);
      if (index < 0)
        return false;
      match[index] = true;
    }
    for (boolean b : match) {
      if (!b) { return false;
      }
    }
    

    return true;
  }
  
  public String getVariableDisplayName(VariableDataBase vda, String fieldID, String varNameShort)
  {
    return "";
  }
  
  /**
   * Null or empty IDs throw a PhysicsAPIException, so callers always get a non-empty array.
   */
  protected String[] getContainingPhysicsIDs() {
    String[] containingPhysicsIDs = getApplModeID().getContainingPhysicsIDs();
    if ((containingPhysicsIDs == null) || (containingPhysicsIDs.length <= 0))
      throw new PhysicsAPIException(
        "A_multiphysics_interface_must_have_at_least_one_containing_physics");
    return containingPhysicsIDs;
  }
  
  protected abstract PairConstraint[] getOwnVariableMakers();
  
  @Override
  public final SDimType[] supportedSDim()
  {
    String[] mm = getContainingPhysicsIDs();
    SDimType[] supported = getDefaultSDimTypes();
    if (mm.length == 0) {
      return (SDimType[])ArrayUtils.intersect(super.supportedSDim(), supported);
    }
    // Intersects the default types with each containing physics' types; e.g. defaults {P, Q, R}
    // with sub-types {Q, R} and {R} give {R}.
    for (int i = 0; i < mm.length; i++) {
      supported = (SDimType[])ArrayUtils.intersect(supported, 
        ApplModeCreatorManager.create(mm[i]).supportedSDim());
    }
    return supported;
  }
  
  protected SDimType[] getDefaultSDimTypes() {
    return SDimType.values();
  }
  
  @Override
  public LicenseType[][] getLicenseRequirements(AnalysisID op, SDimType sdimType)
  {
    LicenseType[][] reqs = getApplModeID().getLicenseRequirements(sdimType);
    // Without an analysis, the interface's own declared requirements take precedence over the
    // containing physics.
    if (op == null) {
      if (reqs != null) {
        return reqs;
      }
    }
    
    String[] mm = getContainingPhysicsIDs();
    
    List<LicenseType[]> ll = new ArrayList();
    for (String m : mm) {
      LicenseType[][] l = (LicenseType[][])null;
      if (op == null)
      {
        // With no analysis, the registered ID's requirements are used; if those are null, or an
        // analysis is given, a new instance is asked.
        l = ApplModeCreatorManager.getApplID(m).getLicenseRequirements(sdimType);
      }
      if (l == null)
      {
        l = ApplModeCreatorManager.create(m).getLicenseRequirements(op, sdimType);
      }
      // Rows of each sub-result are appended unchanged, so the result has as many rows as all
      // sub-results together.
      LicenseType[][] arrayOfLicenseType1; int j = (arrayOfLicenseType1 = l).length; for (int i = 0; i < j; i++) { LicenseType[] l2 = arrayOfLicenseType1[i];
        ll.add(l2);
      }
    }
    
    return (LicenseType[][])ArrayUtils.toArray(ll, LicenseType.class);
  }
  

  @Override
  public IDiscretizationInfo getDiscretizationInfo(IApplField field)
  {
    BaseApplMode[] arrayOfBaseApplMode; int j = (arrayOfBaseApplMode = this.subApps).length; for (int i = 0; i < j; i++) { BaseApplMode s = arrayOfBaseApplMode[i];
      // The first sub-mode owning the field's ID answers, and a null field goes to the first
      // sub-mode; if none owns it, the first sub-mode answers anyway.
      if ((field == null) || (ArrayUtils.contains(s.getFieldIDs(), field.getApplFieldID())))
      {

        return s.getDiscretizationInfo(field); } }
    return this.subApps[0].getDiscretizationInfo(field);
  }
  

  @Override
  public AnalysisID[] getValidAnalysisTypes()
  {
    AnalysisID[] at = (AnalysisID[])null;
    // Keeps only types valid for every sub-mode; with no sub-modes the result stays null.
    for (BaseApplMode mode : getSubApps()) {
      if (at == null) {
        at = mode.getValidAnalysisTypes();
      } else
        at = (AnalysisID[])ArrayUtils.intersect(at, mode.getValidAnalysisTypes());
    }
    return at;
  }
  
  @Override
  public IAutoSolverSuggestion[] getAutoSolverSuggestions(Physics modelAppl, String solverTag)
  {
    Vector suggestions = new Vector();
    for (BaseApplMode baseApplMode : getSubApps()) {
      IAutoSolverSuggestion[] subSuggestions = baseApplMode.getAutoSolverSuggestions(modelAppl, solverTag);
      // A sub-mode that returns null contributes nothing.
      if (subSuggestions != null) {
        suggestions.addAll(Arrays.asList(subSuggestions));
      }
    }
    return (IAutoSolverSuggestion[])suggestions.toArray(new IAutoSolverSuggestion[0]);
  }
  

  @Override
  protected void addSubAppEventHandlers()
  {
    for (BaseApplMode sub : getSubApps())
      sub.addFactoryEventHandlers();
  }
  
  @Override
  protected void handleSubAppEvents(ModelEntityEvent event) {
    // The event goes to sub-modes in order and stops at the first that reports handling it.
    for (BaseApplMode sub : getSubApps()) {
      if (sub.handleFactoryEvents(event))
        return;
    }
  }
  
  @Override
  protected void handleSubAppEvents(ModelEntityListEvent event) {
    for (BaseApplMode sub : getSubApps()) {
      if (sub.handleFactoryEvents(event))
        return;
    }
  }
  
  @Override
  protected void handleSubAppEvents(ParameterEvent event) {
    for (BaseApplMode sub : getSubApps()) {
      if (sub.handleFactoryEvents(event))
        return;
    }
  }
  
  @Override
  protected void handleSubAppEvents(PropertyEvent event) {
    for (BaseApplMode sub : getSubApps()) {
      if (sub.handleFactoryEvents(event)) {
        return;
      }
    }
  }
  
  @Override
  public boolean solveFor(IAnalysisOperation op, IApplMode applMode, ModelEntity field)
  {
    boolean out = super.solveFor(op, applMode, field);
    // When the base accepts a Field, the sub-mode named in that field's variable info decides; an
    // unknown sub-mode ID leaves the answer true.
    if ((out) && ((field instanceof Field))) {
      IVariableContainer var = field.getModel().physics().getVarData().getVariable(((Field)field).field(), field.shortScopeDot());
      if (var != null) {
        BaseApplMode subMode = getSubAppByID(var.getInfo().subApp());
        return subMode == null ? true : subMode.solveFor(op, applMode, field);
      }
    }
    return out;
  }
  
  @Override
  public FeatureList getEquations(StudyFeature sf)
  {
    FeatureList subEquations = new FeatureList();
    // Concatenates equations in sub-mode order.
    for (BaseApplMode appl : getSubApps()) {
      subEquations.addAll(appl.getEquations(sf));
    }
    return subEquations;
  }
  
  @Override
  public IApplMode.GeometricNonlinType inducesGeometricNonlinearity()
  {
    // ALWAYS from any sub-mode returns at once; otherwise ON_REQUEST if any sub-mode requests it,
    // else NEVER.
    boolean onRequest = false;
    for (BaseApplMode appl : getSubApps()) {
      if (appl.inducesGeometricNonlinearity().always())
        return IApplMode.GeometricNonlinType.ALWAYS;
      if (appl.inducesGeometricNonlinearity().onReqest()) {
        onRequest = true;
      }
    }
    return onRequest ? IApplMode.GeometricNonlinType.ON_REQUEST : IApplMode.GeometricNonlinType.NEVER;
  }
}
