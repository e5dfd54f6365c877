/*
 * Abstract base for application features that form a tree of named child features. It registers
 * model event handlers for each physics feature node, routes incoming events back to those
 * handlers by tag, and runs a feature's contributions during a study. initFeatures queues the
 * feature's inputs, then rebuilds the child map for one space dimension type and recurses into the
 * children. The lookup methods read that same map. The handleEvent methods rebuild handler objects
 * on demand and compare their names with the event tag, so the names given at registration in
 * addEventHandlers must come out the same at dispatch. multiphysics mutes multiphysics events
 * while it applies the contributions that subclasses return, then restores the previous mute
 * state.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.CoordinateSystemEventHandler;
import com.zentaria.applapi.events.EntityChangeListener;
import com.zentaria.applapi.events.EntityEventHandler;
import com.zentaria.applapi.events.EntityEventListener;
import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.events.FeatureParamEventHandler;
import com.zentaria.applapi.events.ListEventListener;
import com.zentaria.applapi.events.ParameterEventListener;
import com.zentaria.applapi.events.PropertyEventListener;
import com.zentaria.applapi.fieldvars.CoordSysDef;
import com.zentaria.applapi.fieldvars.HarmonicPerturbationSettings;
import com.zentaria.applapi.physicsbindings.FeatureUpdateHandler;
import com.zentaria.applapi.physicsbindings.ParentFeatureDependencyHandler;
import com.zentaria.applapi.physicsbindings.PropDependencyHandler;
import com.zentaria.applapi.physicsbindings.StudyStepFormHandler;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.MaterialTypeInput;
import com.zentaria.applapi.util.ModelInputManager;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.applapi.util.VariableUpdater;
import com.zentaria.applapi.variables.FeatureInputRegistry;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ISDim;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.UnknownFeatureException;
import com.zentaria.model.automodeling.IAutoMeshSuggestion;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.MaterialDB;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.GlobalOnlySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A base class for application features. 
 */
public abstract class ApplFeatureBase extends AbstractApplFeature implements IApplFeature {
  /**
   * Used by addDefaultFeatures as the base tag for default child nodes created from this feature.
   */
  private String shortName = "";
  /**
   * Child features keyed by name in insertion order. buildFeatureMap replaces the whole map, and
   * names must be unique within it.
   */
  private HashMap<String, ApplFeatureBase> subFeatures;
  /**
   * getOverwrittenBy returns this array when neither of its special cases applies.
   */
  protected String[] fieldIDs;
  // whether the requested dimension itself is added to the allowed entity dimensions
  protected boolean includeOwnEDim = false;
  /**
   * Reported by createDisabled and changed only through setCreateDisabled.
   */
  private boolean disabled = false;
  
  /**
   * Creates a feature based on the given information.
   */
  public ApplFeatureBase(ResourceDataBase resData, IApplMode applMode) {
    // Delegates to the four-argument constructor using the resource's name, description and short
    // name.
    this(resData.name(), resData.descr(), resData.shortName(), applMode);
  }

  /**
   * Creates a feature based on the given information.
   */
  public ApplFeatureBase(String name, String descr, String shortName, IApplMode appMode) {
    super(name, descr, appMode);
    // Field IDs are read from the mode once, at construction.
    this.fieldIDs = appMode.getFieldIDs();
    this.shortName = shortName;
    // Starts empty so that hasFeature, findFeature and getFeatureNames can answer before
    // initFeatures has run.
    this.subFeatures = new LinkedHashMap<>(3);
  }
  
  @Override
  public final int[] getAllowedEDims(IApplMode applMode, int nSDims) {
    // The cast throws ClassCastException for a mode that is not a BaseApplMode. For example, if
    // computeEDims returns {1,2} for nSDims 3 and includeOwnEDim is set, the result is {1,2,3}.
    int[] valEDims = computeEDims((BaseApplMode)applMode, nSDims);
    if (includeOwnEDim) {
      return ArrayUtils.concat(valEDims, new int[]{nSDims});
    }
    return valEDims;
  }
  
  protected abstract int[] computeEDims(BaseApplMode applMode, int nSDims);
  
  @Override
  public abstract Type getType();
  
  @Override
  public String[] getSymbolIcon(PhysicsFeature feature) {
    return null;
  }
  
  @Override
  public SymbolType getSymbolType(PhysicsFeature feature) {
    return SymbolType.DEFAULT;
  }
  
  @Override
  public boolean showSymbolCoordSyst(PhysicsFeature feature) {
    return true;
  }
  
  @Override
  public double[] getConnectorSymbolPosition(PhysicsFeature feature) {
    return null;
  }
  
  @Override
  public final String[] getDomainTypes(int edim, IApplMode applMode) {
    // Converts the enum values from computeDomainTypes to their names, keeping their order. The
    // edim argument is passed on as computeDomainTypes' nSDims.
    Vector<String> domTypes = new Vector<>();
    for(DomainType tp : computeDomainTypes(edim, (BaseApplMode)applMode)) {
      domTypes.add(tp.name());
    }
    return domTypes.toArray(new String[0]);
  }
  
  @Override
  public String[] getOverwrittenBy(IApplMode applMode, int nSDims) {
    // This test runs before the boundary multiphysics test. For example, with getSDimMax() 3 and
    // nSDims 3, a CONTRIBUTING feature returns an empty array even inside a boundary multiphysics
    // mode.
    if (getType().equals(Type.CONTRIBUTING) && applMode.getSDimMax() == nSDims) {
      return new String[0];
    } else if (applMode instanceof MultiphysicsMode && 
      ((MultiphysicsMode) applMode).getMultiphysicsType().equals(MultiphysicsMode.MultiphysicsType.BOUNDARY)) {
      // boundary multiphysics modes: all field IDs of the mode
      return applMode.getFieldIDs();
    } else {
      return fieldIDs;
    }
  }
  
  public String[] getOverwrites(IApplMode applMode, int nSDims) {
    // Only EXCLUSIVE features overwrite anything, and they overwrite exactly the IDs they would be
    // overwritten by.
    if (getType().equals(Type.EXCLUSIVE)) {
      return getOverwrittenBy(applMode, nSDims);
    } else {
      return new String[0];
    }
  }
  
  public DomainType[] computeDomainTypes(int nSDims, BaseApplMode applMode) {
    // The first test wins. With getNSDims() 3 and getSDimMax() 3, nSDims 2 gives EXTERIOR,
    // INTERIOR and PAIR, while nSDims 1 or 0 gives GEOM and MASTERSLAVE. If getNSDims() equals
    // getSDimMax() - 1, that dimension gives ACTIVE rather than the boundary types.
    if (nSDims == -1 || nSDims == applMode.getNSDims()) {
      return new DomainType[] {DomainType.ACTIVE};
    } else if (nSDims == applMode.getSDimMax() - 1) {
      return new DomainType[]{DomainType.EXTERIOR, DomainType.INTERIOR, DomainType.PAIR};
    } else {
      return new DomainType[] {DomainType.GEOM, DomainType.MASTERSLAVE};
    }
  }
  
  public void postLoadMigrate(PhysicsFeature feat, int vMajor, int vMinor) {}
  
  @Override
  public final ParamSpec getSpec(String key) {
    // Delegates to the spec instance, so lookups of an unknown key behave as that instance
    // defines.
    return getSpecInstance().getSpec(key);
  }
  
  /** Registers the inputs and sets up the feature map, recursively for the child features. */
  protected final void initFeatures(BaseApplMode applMode, SDimType dimType, String prefix) {
    // The superclass's addFeatures runs before the input scan below, which reads this object's
    // features of type PhysicalQuantityInput.
    this.addFeatures(applMode);

    // Register all inputs
    FeatureInputRegistry inpFeats = ((VariableManager)applMode.getModel().physics().getVarData()).getInputListeners();
    List<PhysicalQuantityInput> srcList = getFeaturesOfType(PhysicalQuantityInput.class, true);
    for(PhysicalQuantityInput src : srcList) {
      // Each input is queued with the path prefix. The path grows by one name per level: a call on
      // feature "A" with prefix "p" passes "p/A" to A's children.
      inpFeats.addPending(applMode, this, src, prefix);
    }

    // Must come before the loop below, which walks the rebuilt map rather than the old one.
    buildFeatureMap(applMode, dimType);
    
    for(ApplFeatureBase sd : subFeatures.values()) {
      // recursively call this method on the child features of this feature
      if (ArrayUtils.contains(sd.getSDimTypes(), dimType)) {
        // Children recurse with the same mode and dimension type, so the whole subtree is filtered
        // by one dimension type.
        sd.initFeatures(applMode, dimType, prefix + "/" + this.getName());
      }
    }
  }

  /**
   * Rebuilds the map of child features that support the given space dimension type.
   */
  protected final void buildFeatureMap(BaseApplMode applMode, SDimType dimType) {
    // A fresh map means children no longer returned by getChildFeatures, or no longer supporting
    // dimType, disappear. The new map's order follows the order of the returned array.
    this.subFeatures = new LinkedHashMap<>(3);
    for(ApplFeatureBase sd : getChildFeatures(applMode)) {
      if (ArrayUtils.contains(sd.getSDimTypes(), dimType)) {
        // reject duplicate feature names
        if (subFeatures.containsKey(sd.getName())) {
          // Only children that support dimType are checked, so two children with the same name but
          // disjoint dimension types are accepted.
          throw new RuntimeException("More than one feature with the name '" + sd.getName() + "'.");
        } else {
          subFeatures.put(sd.getName(), sd);
        }
      }
    }  
  }  
  
  /**
   * Child features of this feature.
   * Override as needed.
   */
  public ApplFeatureBase[] getChildFeatures(BaseApplMode applMode) {
    // With this default the child map stays empty, and findFeature throws for any name.
    return new ApplFeatureBase[0];
  }  
  
  @Override
  public final String getShortName() {
    return shortName;
  }
  
  @Override
  public final boolean hasFeature(String subName) {
    // Answers only from the current child map, which is empty until buildFeatureMap has run.
    return this.subFeatures.containsKey(subName);
  }
  
  public final ApplFeatureBase findFeature(String subName) {
    ApplFeatureBase sd = this.subFeatures.get(subName);
    if (sd == null) {
      // Unknown names throw instead of returning null. The message carries the requested name
      // after '#'.
      throw new UnknownFeatureException("Unknown_feature_ID_X#" + subName);
    }
    return sd;
  }
  
  @Override
  public final String[] getFeatureNames() {
    // Names come out in the order the children were inserted, which is the order getChildFeatures
    // returned them.
    return this.subFeatures.keySet().toArray(new String[0]);
  }
  
  @Override
  public ISelectionFilter getSelectionFilter(Physics intf, PhysicsFeature feat) {
    if (feat.getEdim() < 0 || feat.getEdim() > intf.getApp().getSDimMax()) {
      // An edim outside 0..getSDimMax() picks a non-domain filter. With max 3, edim 4 gives a
      // geometry filter limited to dimension 4, and edim -1 gives a global-only filter.
      return feat.getEdim() > intf.getApp().getSDimMax() ? new GeometrySelectionFilter(intf.getGeom(), new int[] {feat.getEdim()}) : new GlobalOnlySelectionFilter();
    } else if (intf.getApplmodeIDs().length > 0) {
      // Interfaces that carry applmode IDs get domain-based filtering.
      return new DomainSelectionFilter(intf, feat);
    } else {
      // Without a selection on the app, the anonymous subclass ignores the given selection. It
      // returns ArrayUtils.range(1, 1, n), where n is the geometry's entity count in the allowed
      // domain dimension.
      return intf.getApp().hasSelection() ? new PhysicsSelectionFilter(intf, feat) : 
        new PhysicsSelectionFilter(intf, feat) {
          @Override
          public int[] findMatchingDomains(Selection sel) {
            return ArrayUtils.range(1, 1, intf.getGeom().getNEntities()[getAllowedDomainEdim()]);
          }
      };
    }
  }
  
  @Override
  public final void addEventHandlers(ModelEventManager eventManager, Physics intf, PhysicsFeature feat, IApplMode appMode) {
    // A single listener instance is shared by the three entity handlers and the
    // FeatureUpdateHandler registered below.
    EntityChangeListener entityHandler = createEntityHandler(feat);
    // Each tag starts with "ApplEntityHandler", which handleEvent(ModelEntityEvent) matches by
    // prefix. A tag without that prefix would not reach its entity handler.
    new EntityEventHandler(feat, entityHandler, ENTITY_EVENT_TYPES.REMOVE, 
      "ApplEntityHandler:remove").registerHandlers(eventManager, intf, feat);
    new EntityEventHandler(feat, entityHandler, ENTITY_EVENT_TYPES.RENAME, 
      "ApplEntityHandler:rename").registerHandlers(eventManager, intf, feat);
    new EntityEventHandler(feat, entityHandler, ENTITY_EVENT_TYPES.ATTRIBUTE, 
      "ApplEntityHandler:active").registerHandlers(eventManager, intf, feat, 6);
    
    if (includeCoordinateSystemSetting()) {
      // coordinate system handler for the feature
      CoordinateSystemEventHandler csrdf = new CoordinateSystemEventHandler(feat);
      // The handler is registered and also kept in the node's event hooks. Dispatch later builds a
      // new instance and compares names, so its name must not depend on instance state.
      csrdf.registerHandlers(eventManager, intf, feat);
      feat.getEventHooks().add(csrdf);
    }
    
    // The dispatch methods call getEntityHandlers again and match by name. Overrides must
    // therefore return handlers with the same names on every call.
    for (EventHandlerBase handler: getEntityHandlers((BaseApplMode) appMode, feat)) {
      handler.registerHandlers(eventManager, intf, feat);
    }
    
    registerEventHandlers(eventManager, (BaseApplMode) appMode, feat);
    
    // The parameter dispatch finds this handler by rebuilding it and comparing names.
    new FeatureUpdateHandler(feat, entityHandler).registerHandlers(eventManager, intf, feat);
    
    PhysicsFilter dependencyRules = getDependencyRules();
    if (dependencyRules != null) {
      // Each named property goes to the mode when the mode has it. Otherwise it goes to the parent
      // feature node when that node has such a parameter. Names found in neither place register no
      // handler.
      for (String propname : dependencyRules.getNames(appMode)) {
        if (appMode.hasProp(propname)) {
          new PropDependencyHandler(propname, feat, dependencyRules)
              .registerHandlers(eventManager, intf, feat);
        } else if (feat.getContainer().getContainer() instanceof PhysicsFeature) {
          // The container of the feature's container is the parent node when features are nested.
          PhysicsFeature p = (PhysicsFeature) feat.getContainer().getContainer();
          if (p.hasParam(propname)) {
            new ParentFeatureDependencyHandler(propname, feat, p, dependencyRules)
                .registerHandlers(eventManager, intf, feat);
          }
        }
      }
    }
  }
  
  @Override
  public void handleEvent(MultiphysicsEvent event, PhysicsFeature feat) {
    // no-op
  }
  
  @Override
  public final void handleEvent(ModelEntityEvent event, PhysicsFeature feat, IApplMode appMode) {
    // A null tag fails the prefix test and every name comparison below, so the event ends in
    // onEntityEvent.
    String tag = event.getTag();
    if (tag != null && tag.startsWith("ApplEntityHandler")) {
      // A new handler and a new entity listener are built for every event, so state held in an
      // EntityChangeListener does not carry over between events.
      new EntityEventHandler(feat, createEntityHandler(feat), event.getEventType(), tag).onEntityEvent(event);
      return;
    }
    if (includeCoordinateSystemSetting()) {
      EventHandlerBase csrdf = new CoordinateSystemEventHandler(feat);
      // The coordinate system branch does not return, so the event still goes on to the custom
      // handlers and onEntityEvent.
      if (csrdf.getName().equals(tag)) {
        ((EntityEventListener)csrdf).onEntityEvent(event);
      }
    }
    for (EventHandlerBase handler: getEntityHandlers((BaseApplMode) appMode, feat)) {
      if (handler instanceof EntityEventListener && handler.getName().equals(tag)) {
        ((EntityEventListener)handler).onEntityEvent(event);
        return;
      }
    }
    // Reached only when no tagged custom handler took the event.
    onEntityEvent(event, feat, (BaseApplMode) appMode);
  }
  
  protected void onEntityEvent(ModelEntityEvent event, PhysicsFeature feat, BaseApplMode appMode) {
    // no-op
  }

  @Override
  public final void handleEvent(ModelEntityListEvent event, PhysicsFeature feat, IApplMode appMode) {
    String tag = event.getTag();
    // Custom handlers are checked before the coordinate system handler here, the reverse of the
    // order used for single entity events.
    for (EventHandlerBase handler: getEntityHandlers((BaseApplMode) appMode, feat)) {
      if (handler instanceof ListEventListener && handler.getName().equals(tag)) {
        ((ListEventListener)handler).onListEvent(event);
        return;
      }
    }
    if (includeCoordinateSystemSetting()) {
      EventHandlerBase csrdf = new CoordinateSystemEventHandler(feat);
      if (csrdf.getName().equals(tag)) {
        ((ListEventListener)csrdf).onListEvent(event);
      }
    }
    onEntityListEvent(event, feat, (BaseApplMode) appMode);
  }
  
  protected void onEntityListEvent(ModelEntityListEvent event, PhysicsFeature feat, BaseApplMode appMode) {
    // no-op
  }
  
  @Override
  public final void handleEvent(ParameterEvent event, PhysicsFeature feat, IApplMode appMode) {
    String tag = event.getTag();
    for (EventHandlerBase handler: getEntityHandlers((BaseApplMode) appMode, feat)) {
      if (handler instanceof ParameterEventListener && handler.getName().equals(tag)) {
        ((ParameterEventListener)handler).onParameterEvent(event);
        return;
      }
    }
    // Rebuilt only to compare its name with the tag.
    FeatureParamEventHandler handler = new FeatureUpdateHandler(feat, createEntityHandler(feat));
    if (handler.getName().equals(tag)) {
      handler.onParameterEvent(event);
      return;
    }
    // These literal tags must equal the names the dependency handlers register under. Here the
    // property name passed is empty.
    if("ApplPropDependencyEventHandler".equals(tag)) {
      new PropDependencyHandler("", feat, getDependencyRules()).onParameterEvent(event);
      return;
    }
    if("ApplParentFeatureDependencyEventHandler".equals(tag)) {
      // The parent node is taken from the event object, so that object must be a PhysicsFeature.
      new ParentFeatureDependencyHandler(
          "", feat, (PhysicsFeature) event.getObject(), getDependencyRules()).onParameterEvent(event);
      return;
    }
    // Reached when no handler above matched the tag.
    onParameterEvent(event, feat, (BaseApplMode) appMode);
  }
  
  protected void onParameterEvent(ParameterEvent event, PhysicsFeature feat, BaseApplMode appMode) {
    // no-op
  }
  
  @Override
  public final void handleEvent(PropertyEvent event, PhysicsFeature feat, IApplMode appMode) {
    String tag = event.getTag();
    for (EventHandlerBase handler: getEntityHandlers((BaseApplMode) appMode, feat)) {
      if (handler instanceof PropertyEventListener && handler.getName().equals(tag)) {
        ((PropertyEventListener)handler).onPropertyEvent(event);
        return;
      }
    }
    if (includeCoordinateSystemSetting()) {
      EventHandlerBase csrdf = new CoordinateSystemEventHandler(feat);
      if (csrdf.getName().equals(tag)) {
        ((PropertyEventListener)csrdf).onPropertyEvent(event);
      }
    }
    onPropertyEvent(event, feat, (BaseApplMode) appMode);
  }
  
  protected void onPropertyEvent(PropertyEvent event, PhysicsFeature feat, BaseApplMode appMode) {
    // no-op
  }
  
  /**
   * Obtain the event handlers required by this feature.
   * Override in case additional handlers are needed.
   */
  protected EventHandlerBase[] getEntityHandlers(BaseApplMode appMode, PhysicsFeature feat) {
    // No extra handlers by default. Overrides are called at registration and again on every
    // dispatch.
    return new EventHandlerBase[0];
  }
  
  /**
   * Called by multiphysics for both the SHAPE and WEAK steps.
   */
  public abstract ModelContributor[] getShapeContributions(PhysicsFeature feat, BaseApplMode appMode);
  
  /**
   * Called by multiphysics for the VARIABLES step.
   */
  public abstract PairConstraint[] getVariableContributions(PhysicsFeature feat, BaseApplMode appMode);
  
  public PhysicsFilter getDependencyRules() {
    // A null result makes addEventHandlers skip dependency handlers.
    return null;
  }
  
  @Override
  public IAutoMeshSuggestion getAutoMeshSuggestion(PhysicsFeature feature, IApplMode appMode) {
    return null;
  }
  
  public FeatureList getStudyFeatureList(StudyFeature srcFeat, PhysicsFeature feat, BaseApplMode appMode) {
    return null;
  }
  
  /**
   * Runs the given evaluation steps on the contributions of this feature.
   */
  @Override
  public final void multiphysics(Model m, StudyFeature srcFeat, Physics intf, PhysicsFeature feat, EVAL... op) {
    // The cast requires the interface's app to be a BaseApplMode.
    BaseApplMode appMode = (BaseApplMode) intf.getApp();
    // The previous mute state is saved and restored in the finally block, so a nested call leaves
    // the outer caller's state unchanged.
    boolean tempSuppress = appMode.muteMultiphysicsEvents();
    try {
      appMode.muteMultiphysicsEvents(true);
      // Create variable builder
      VariableBuilder vb = appMode.getAppl2Model(m, srcFeat, intf);
      // switch to the context of the current physics feature
      vb.setEntity(feat);
      // Contributions come from the node's own application feature object, which need not be this
      // instance.
      ApplFeatureBase featImpl = (ApplFeatureBase) feat.getApplfeature();
      // Steps run in the given order. For example, INITIALIZE, VARIABLES, SHAPE, FINALIZE turns
      // the selection cache on, applies the variable and shape contributions, then turns the cache
      // off.
      for (EVAL o : op) {
        switch (o){
        case INITIALIZE:
          feat.selection().useSelectionCache(true);
          break;
        case VARIABLES:
          for (PairConstraint pair : featImpl.getVariableContributions(feat, appMode)) {
            // A MultiphysicsException is recorded and the loop moves on to the next contribution,
            // while other exceptions propagate. clearSubApp runs in finally so the next
            // contribution never inherits this one's sub-app context.
            try {
              vb.updateSubApp(pair, appMode, feat); 
              pair.applyConstraint(vb, appMode, feat);
            } catch (MultiphysicsException e) {
              vb.getVariableRegistry().recordException(e);
            } finally {
              vb.clearSubApp();
            }
          }
          break;
        case SHAPE:
          for (ModelContributor mcd : featImpl.getShapeContributions(feat, appMode)) {
            try {
              vb.updateSubApp(mcd, appMode, feat); 
              mcd.applyModel(vb, appMode, feat);
            } catch (MultiphysicsException e) {
              vb.getVariableRegistry().recordException(e);
            } finally {
              vb.clearSubApp();
            }
          }
          break;
        case WEAK:
          // The WEAK step is skipped for an empty selection, whereas VARIABLES and SHAPE run
          // regardless.
          if (!feat.selection().isEmpty()) {
            for (ModelContributor mcd : featImpl.getShapeContributions(feat, appMode)) {
              try {
                vb.updateSubApp(mcd, appMode, feat); 
                mcd.updateModel(vb, appMode, feat);
              } catch (MultiphysicsException e) {
                vb.getVariableRegistry().recordException(e);
              } finally {
                vb.clearSubApp();
              }
            }
          }
          break;
        case FINALIZE:
          feat.selection().useSelectionCache(false);
          break;
        // Any other EVAL value is ignored.
        default:
          // nop
        }
      }
    } finally {
      appMode.muteMultiphysicsEvents(tempSuppress);
    }
  }
  
  /** {@inheritDoc} <br/><br/> Forwarded to child features. */
  @Override
  public final void updateDefaults(BaseApplMode appMode) {
    // The superclass update runs first, then each child's update, depth-first in map order.
    super.updateDefaults(appMode);
    for (ApplFeatureBase f : subFeatures.values()) {
      f.updateDefaults(appMode);
    }
  }
  
  @Override
  public final void updateValidValues(BaseApplMode appMode) {
    super.updateValidValues(appMode);
    for (ApplFeatureBase f : subFeatures.values()) {
      f.updateValidValues(appMode);
    }
  }
  
  @Override
  public final void refreshParams(BaseApplMode appMode) {
    // Visits the top-level feature nodes and their direct children only. Nodes nested deeper are
    // not updated.
    for (PhysicsFeature pf : appMode.getModelApplMode().feature()) {
      if (pf.getApplfeatureID().equals(getName())) {
        pf.updateParams();
      }
      for (PhysicsFeature child : pf.feature()) {
        if (child.getApplfeatureID().equals(getName())) {
          child.updateParams();
        }
      }
    }
  }
  
  /** Updates the parameter values of this feature's model nodes (and child nodes) from the specs. */
  @Override
  public void updateParamValues(BaseApplMode appMode) {
    // Uses the same two-level walk, setting each parameter from the spec of the same key through
    // getSpec.
    for (PhysicsFeature pf : appMode.getModelApplMode().feature()) {
      if (pf.getApplfeatureID().equals(getName())) {
        for (String param : pf.params()) {
          pf.getParamValue(param).updateValue(getSpec(param));
        }
      }
      for (PhysicsFeature child : pf.feature()) {
        if (child.getApplfeatureID().equals(getName())) {
          for (String param : child.params()) {
            child.getParamValue(param).updateValue(getSpec(param));
          }
        }
      }
    }
  }

  @Override
  public abstract LicenseType[] licenseRequirements();
  
  public final void addDefaultFeatures(PhysicsFeature feat) {
    BaseApplMode appMode = (BaseApplMode) feat.getApplmode().getApp();
    // The node's edim is used as the dimension for computing allowed entity dimensions.
    int nSDims = feat.getEdim();
    int[] validEDims = getAllowedEDims(appMode, nSDims);
    // Walks the allowed dimensions from last to first. With {1,2}, the defaults for dimension 2
    // are created before those for 1.
    for (int i = validEDims.length - 1; i >= 0; i--) {
      for (String refID : getDefaultFeatureIDs(appMode, validEDims[i])) {
        // findFeature throws for an ID that is not a current child. uniquetag turns the short name
        // into a tag not yet used in the list.
        String tag = findFeature(refID).getShortName();
        PhysicsFeature defFeature = feat.feature()
            .create(feat.feature().uniquetag(tag), refID);
        // NOREMOVE also makes isMovable return false for these nodes.
        defFeature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
        defFeature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
        // Defaults for a negative dimension keep an unlocked selection and are not marked default.
        if (validEDims[i] >= 0) {
          defFeature.setDefault(true);
          defFeature.selection().all();
          defFeature.selection().setLocked(true);
        }
      }
    }
  }

  @Override
  public void postCreateInit(PhysicsFeature feat) {
  }

  protected String[] getDefaultFeatureIDs(IApplMode appMode, int edim) {
    return new String[0];
  }

  @Override
  public String[] getFieldTags() {
    return new String[0];
  }
  
  public Map<String[], DomainType[]> getPairDomainTypes(PhysicsFeature feat) {
    return null;
  }

  public int getPositionInListForNewFeature(Physics intf, PhysicsFeatureList partnerFeats) {
    // By default a new feature goes at the end of the partner list.
    return partnerFeats.size();
  }

  @Override
  public boolean isPairFeature() {
    return false;
  }

  /** True if the name is the name of this feature's pair variant (see PairWrapper). */
  public boolean isPairedName(String name) {
    // Compares against the Pair resource's name followed by this feature's name.
    return (com.zentaria.applapi.variables.VariableDB.ApiRes.Pair.name() + getName()).equals(name);
  }
  
  public boolean isCustomFeature() {
    return false;
  }
  
  @Override
  public boolean includeCoordinateSystemSetting() {
    return false;
  }
  
  @Override
  public boolean isSingletonFeature() {
    return false;
  }
  
  @Override
  public boolean useModelInputs() {
    return false;
  }
  
  /**
   * see {@link #isHarmonicPerturbation(PhysicsFeature)}. 
   */
  @Override
  public final LicenseType[] allowHarmonicPerturbation(IApplMode appMode) {
    // Licenses are offered only if some valid analysis type is a special case of frequency
    // analysis. A null result means harmonic perturbation is not allowed.
    for (AnalysisID analysis : appMode.getValidAnalysisTypes()) {
      if (analysis.isSpecialCaseOf(ComAnalysisID.Frequency.id())) {
        return getHarmonicLicenses(appMode);
      }
    }
    return null;
  }
  
  /** Provide a non-null license(s) array if it makes sense for this feature. */
  protected LicenseType[] getHarmonicLicenses(IApplMode appMode) {
    // With this default, even frequency-capable modes allow no perturbation.
    return null;
  }
  
  /** PhysicsFeature queries if it shall apply harmonic perturbation. */
  public boolean isHarmonicPerturbation(PhysicsFeature feature) {
    // PhysicsUtil is consulted only when perturbation is allowed for the node's mode.
    if (allowHarmonicPerturbation(feature.getApplmode().getApp()) != null) {
      return PhysicsUtil.isHarmonicPerturbation(feature);
    }
    return false;
  }
  
  @Override
  protected final ApplModeListener[] createFeatures(BaseApplMode appMode) {
    // Optional inputs are added in a fixed order, and StudyStepFormHandler is added in every case,
    // last.
    ArrayList<ApplModeListener> fList = new ArrayList<>();
    if (usesMaterials()) {
      // A material frame selects the solid material type; any other frame selects the non-solid
      // type.
      fList.add(new MaterialTypeInput(getFrameType(appMode).equals(FrameType.material) ? MaterialDB.MatRes.solid : MaterialDB.MatRes.nonSolid));
    }
    if (includeCoordinateSystemSetting()) {
      // Receives a copy of the allowed dimensions computed at the mode's maximum dimension.
      fList.add(new CoordSysDef(ArrayUtils.copy(getAllowedEDims(appMode, appMode.getSDimMax()))));
    }
    if (useModelInputs()) {
      fList.add(new ModelInputManager());
    }
    LicenseType[] harmLics = allowHarmonicPerturbation(appMode);
    if (harmLics != null) {
      fList.add(new HarmonicPerturbationSettings(harmLics));
    }

    // study step compatibility infrastructure
    fList.add(new StudyStepFormHandler());

    return fList.toArray(new ApplModeListener[fList.size()]);
  }
  
  public FrameType getFrameType(BaseApplMode appMode) {
    return appMode.getSelectedFrameType();
  }
  
  public AbstractDim[] getValueSpecs(PhysicsFeature feature) {
    BaseApplMode appMode = (BaseApplMode) feature.getApplmode().getApp();
    // Returns a single spatial scaling dimension built for the frame type this feature uses.
    return new AbstractDim[] { PhysicsApiUtil.getScalingSpatialDim(feature, getFrameType(appMode)) };
  }
  
  public AbstractDim[] getValueSpecs(PhysicsFeature feature,
      StudyFeature studyStep) {
    // Combines the study step's scaled frames with the feature's own value specs for its entity
    // dimension.
    return PhysicsApiUtil.getScaledFrames(feature, studyStep,
        getValueSpecs(feature), feature.getEdim());
  }
  
  public AbstractDim applyValueSpec(PhysicsFeature feature,
      AbstractDim dimension) {
    return PhysicsApiUtil.getCoordFrameOrDefault(feature, dimension);
  }
  
  public boolean usesMaterials() {
    return false;
  }
  
  public boolean collectLicenses(PhysicsFeature feature, List<LicenseInfo> licenses) {
    // Empties the caller's list and reports false by default.
    licenses.clear();
    return false;
  }
  
  public boolean collectOptionalLicenses(PhysicsFeature feature, List<LicenseInfo> licenses) {
    // Same default as collectLicenses: the caller's list is emptied and false is returned.
    licenses.clear();
    return false;
  }
  
  /**
   * Package-private and returns this so it can be chained after construction.
   */
  ApplFeatureBase setIncludeOwnEDim(boolean includeOwnEDim) {
    this.includeOwnEDim = includeOwnEDim;
    return this;
  }
  
  /**
   * See {@link VariableUpdater}.
   */
  protected EntityChangeListener createEntityHandler(PhysicsFeature feat) {
    // A new VariableUpdater is returned on every call, which happens at registration and at each
    // event dispatch.
    return new VariableUpdater();
  }
  
  @Override
  public boolean isMovable(PhysicsFeature feat) {
    // Nodes flagged NOREMOVE, such as those from addDefaultFeatures, are not movable.
    return !feat.getEntityFlags().contains(ModelEntityFlags.NOREMOVE.getLiteral()); 
  }
  
  @Override
  public boolean allowDuplicate(PhysicsFeature feat) {
    return true;
  }
  
  @Override
  public boolean createDisabled() {
    return disabled;
  }
  
  public void setCreateDisabled(boolean disabled) {
    this.disabled = disabled;
  }
  
  @Override
  public ISDim[] getPhysicsSDims(PhysicsFeature feature,
      StudyFeature studyFeature) {
    // Delegates to the study-aware getValueSpecs.
    return getValueSpecs(feature, studyFeature);
  }
  
  @Override
  public IApplFeature getFeature(String innerTag) throws UnknownFeatureException {
    // Throws UnknownFeatureException for a name missing from the child map.
    return findFeature(innerTag);
  }
}
