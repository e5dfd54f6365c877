/*
 * A pair feature whose selection is built from the sources and destinations of the pairs named in
 * its pairs parameter, and which constrains each destination field to an expression of the source
 * side. pairIndex marks the current pair: when negative, the selection and expression methods
 * combine all pairs; updateModel and the selection getters step it through the pairs and reset it
 * to -1 in a finally block. Event handlers keep the parameter's valid values and the feature
 * selection in step when pairs are added, their source or destination change, or the parameter is
 * edited. PairSettingsSection registers the parameter and offers only pairs on the mode's
 * geometry.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.events.FeatureParamEventHandler;
import com.zentaria.applapi.events.ParameterChange;
import com.zentaria.applapi.stdfeatures.ConstraintSettings;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Pair;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PostInitEventHook;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.VectorSpec;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PairFeature extends AbstractFieldApplMode implements ModelContributor {

  /**
   * -1 means no current pair; getCurrentPair throws unless the index lies within getPairs.
   */
  private int pairIndex = -1;

  public PairFeature(ResourceDataBase popt, IApplMode application) {
    super(popt, application);
  }

  public PairFeature(String identifier, String description, String shortName, IApplMode application) {
    super(identifier, description, shortName, application);
  }

  @Override
  public SDimType[] getSDimTypes() {
    return new SDimType[] { SDimType.THREED, SDimType.TWOD, SDimType.AXI2D, SDimType.ONED, SDimType.AXI1D };
  }

  @Override
  public final DomainType[] computeDomainTypes(int edim, BaseApplMode mode) {
    // Only the boundary level, one below the largest space dimension, has domain types; INTERIOR
    // is added when the largest dimension is below the number of space dimensions. Example: max 3
    // and 3 dims, edim 2 gives EXTGEOM and PAIR, edim 1 gives none.
    if (edim == mode.getSDimMax() - 1) {
      if (mode.getSDimMax() < mode.getNSDims()) {
        return new DomainType[] { DomainType.EXTGEOM, DomainType.INTERIOR, DomainType.PAIR };
      }
      return new DomainType[] { DomainType.EXTGEOM, DomainType.PAIR };
    }
    return new DomainType[] {};
  }

  protected int getPairIndex() {
    return pairIndex;
  }

  protected void setPairIndex(int pairIndex) {
    this.pairIndex = pairIndex;
  }

  @Override
  public ApplFeatureBase[] getChildFeatures(BaseApplMode mode) {
    // Children are the factory's features that belong to the model's appl modes or to this
    // feature's own mode and, at an edim allowed for both, have a domain type deriving from
    // MASTERSLAVE; a feature matching at several edims is added once per edim.
    ApplFeatureBase[] factoryFactures = mode.getApplModeFactory().getFeatureFactory(mode).createFeatures(mode);
    List featureList = new ArrayList();
    String[] appModeIds = mode.getModelApplMode().getApplmodeIDs();
    String[] applPlusMe;

    // This feature's own ID is appended only when missing, so the list holds it at most once.
    if (ArrayUtils.containsString(appModeIds, getApplModeID().getID())) {
      applPlusMe = appModeIds;
    } else {
      applPlusMe = (String[]) ArrayUtils.concat(new String[][] { appModeIds,
          { getApplModeID().getID() } });
    }

    for (ApplFeatureBase feature : factoryFactures) {
      if (ArrayUtils.containsString(applPlusMe, feature.getApplModeID().getID())) {
        for (int edim : getAllowedEDims(mode, mode.getSDimMax())) {
          if (ArrayUtils.containsInt(feature.getAllowedEDims(mode, mode.getSDimMax()), edim)) {
            boolean includeOwnEDim = false;
            for (DomainType domainType : feature.computeDomainTypes(edim, mode)) {
              // Or-ing over all domain types means one MASTERSLAVE-derived type is enough.
              includeOwnEDim |= mode.getDomainClassifier().derivesFrom(domainType,
                  DomainType.MASTERSLAVE, edim);
            }
            if (includeOwnEDim) {
              featureList.add(feature.setIncludeOwnEDim(true));
            }
          }
        }
      }
    }
    return (ApplFeatureBase[]) featureList.toArray(new ApplFeatureBase[featureList.size()]);
  }

  @Override
  protected String[] getDefaultFeatureIDs(IApplMode appl, int edim) {
    BaseApplMode mode = (BaseApplMode) appl;
    FeatureFactory factory = mode.getApplModeFactory().getFeatureFactory(mode);
    List defaultFeatures = new ArrayList();
    // Defaults are the factory's exterior domain names at this edim that this feature also has;
    // null candidates give an empty array.
    String[] candidates = factory.domainNames(mode, DomainType.EXTERIOR, edim);

    if (candidates != null) {
      for (String name : candidates) {
        if (hasFeature(name)) {
          defaultFeatures.add(name);
        }
      }
    }
    return (String[]) defaultFeatures.toArray(new String[defaultFeatures.size()]);
  }

  @Override
  public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode mode) {
    return new ModelContributor[] { this };
  }

  @Override
  public final IApplFeature.Type getType() {
    return IApplFeature.Type.EXCLUSIVE;
  }

  @Override
  public final String[] getOverwrittenBy(IApplMode mode, int edim) {
    return new String[] {};
  }

  @Override
  public String[] getOverwrites(IApplMode mode, int edim) {
    // Returns what the superclass reports as overwritten-by, while getOverwrittenBy here is always
    // empty.
    return super.getOverwrittenBy(mode, edim);
  }

  @Override
  public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode mode) {
    // No variable contributions: pair constraints are added through updateModel.
    return new PairConstraint[] {};
  }

  @Override
  protected ApplModeListener[] createDefaultFeatures() {
    return new ApplModeListener[] { new PairSettingsSection(), new ConstraintSettings() };
  }

  public final Selection getDestinationSelection(PhysicsFeature feature) {
    // Without a current pair, the destinations of every listed pair are joined and cut to the
    // feature selection; finally restores -1 even if a lookup throws.
    if (getPairIndex() < 0) {
      try {
        Selection s = null;
        for (int pi = 0; pi < getPairs(feature).length; pi++) {
          setPairIndex(pi);
          s = getCurrentPair(feature).destination().union(s);
        }
        return feature.selection().intersection(s);
      } finally {
        setPairIndex(-1);
      }
    } else {
      // With a current pair, only that pair's destination within the feature selection.
      return getCurrentPair(feature).destination().intersection(feature.selection());
    }
  }

  public final Selection getSourceSelection(PhysicsFeature feature) {
    // Mirrors getDestinationSelection using each pair's source.
    if (getPairIndex() < 0) {
      try {
        Selection s = null;
        for (int pi = 0; pi < getPairs(feature).length; pi++) {
          setPairIndex(pi);
          s = getCurrentPair(feature).source().union(s);
        }
        return feature.selection().intersection(s);
      } finally {
        setPairIndex(-1);
      }
    } else {
      return getCurrentPair(feature).source().intersection(feature.selection());
    }
  }

  @Override
  public final String getBaseExpression(PhysicsFeature feature, boolean destIsGiven) {
    // getCurrentPair throws when no pair is current, so this is only usable inside a pair loop
    // such as updateModel.
    Pair pair = getCurrentPair(feature);
    return pair.scopeDot() + pair.opName(destIsGiven);
  }

  @Override
  public SymbolicTensor makeVariableExpression(PhysicsFeature feature, boolean destIsGiven, boolean selectionOnly) {
    // With a current pair the superclass builds the expression for that single pair.
    if (getPairIndex() >= 0) {
      return super.makeVariableExpression(feature, destIsGiven, selectionOnly);
    }
    // Without a current pair, combine the operators of all matching pairs.
    int eDim = feature.getEdim();
    StringBuffer opName = new StringBuffer();
    Iterable<Pair> pairs;

    // Without selectionOnly, every pair of the model is considered; with it, only the pairs named
    // in the parameter.
    if (!selectionOnly) {
      List<Pair> allPairs = new ArrayList<Pair>();
      for (Pair pair : feature.getModel().pair()) {
        allPairs.add(pair);
      }
      pairs = allPairs;
    } else {
      pairs = Arrays.asList(getPairs(feature));
    }
    for (Pair pair : pairs) {
      // Only pairs whose source dimension equals the feature's edim are used; each adds its
      // operator name and activation condition, joined by "||". Example: two matching pairs give
      // the first name and condition, "||", then the second; no match gives "0".
      if (eDim == SelectionUtils.selectionDim(pair.source())) {
        if (opName.length() > 0) {
          opName.append("||");
        }
        String name = pair.opName(destIsGiven);
        opName.append(name);
        appendActivationCondition(name, opName, feature);
      }
    }
    SymbolicTensor result = new SymbolicTensor((opName.length() == 0) ? "0" : opName.toString());
    // The full-model form is wrapped in the "!" function; the selection-only form is returned as
    // built.
    return selectionOnly ? result : result.wrapFunction("!");
  }

  public final Pair[] getPairs(PhysicsFeature feature) {
    // Resolves each name from the pairs parameter in the model, keeping parameter order.
    String[] pairNames = feature.getStringArray(VariableDB.ApiRes.pairs.name());
    Pair[] pairs = new Pair[pairNames.length];
    for (int i = 0; i < pairNames.length; i++) {
      pairs[i] = feature.getModel().pair(pairNames[i]);
    }
    return pairs;
  }

  public final Pair getCurrentPair(PhysicsFeature feature) {
    Pair[] pairs = getPairs(feature);
    if ((getPairIndex() >= 0) && (getPairIndex() < pairs.length)) {
      return pairs[getPairIndex()];
    } else {
      throw new RuntimeException("Pair index is out-of-bounds");
    }
  }

  protected void addPairConstraints(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
    // For each field, the destination variable minus the field mapped through the current pair's
    // operator becomes a constraint on the feature selection; missing fields and scalar fields
    // whose only component is zero are skipped. The field index is reset to -1 even on failure.
    String[] fieldIDs = getFieldNames(mode.getModelApplMode());
    try {
      for (int fi = 0; fi < fieldIDs.length; fi++) {
        setFieldIndex(fi);
        ShapedVariable destField = getFieldVariable(feature);
        if (destField == null) {
          continue;
        }
        if (destField.isScalar() && destField.getComponent(
            new int[] { 0 }).isZero()) {
          continue;
        }
        VariableInfo info = VariableInfo.constraint(destField.getName(), feature).src2dst(true);
        SymbolicTensor srcFieldDef = destField.applyFunction(getBaseExpression(feature, true));
        SymbolicTensor residual = destField.subtract(srcFieldDef);
        model.linkVariables(residual, residual.test(), feature.selection(), info);
      }
    } finally {
      setFieldIndex(-1);
    }
  }

  public void updateModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
    try {
      // Adds one set of constraints per pair, since addPairConstraints needs a current pair.
      for (int pi = 0; pi < getPairs(feature).length; pi++) {
        setPairIndex(pi);
        addPairConstraints(model, mode, feature);
      }
    } finally {
      setPairIndex(-1);
    }
  }

  public void applyModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
    // Resynchronises the selection with the current value of the pairs parameter.
    new PairSelectionHook(feature).updateSelection(feature, feature.getParamValue(VariableDB.ApiRes.pairs.name()));
  }

  @Override
  public final boolean isPairFeature() {
    return true;
  }

  @Override
  protected void registerEventHandlers(ModelEventManager eventMgr, BaseApplMode mode, PhysicsFeature feature) {
    // A list handler on the model's pairs, an attribute handler for each existing pair's source
    // and destination, and a parameter hook together keep the selection current.
    eventMgr.addListEventHandler(feature.getModel().pair(), LIST_EVENT_TYPES.ANY,
        feature, "UpdatePairHandler", false);
    feature.getEventHooks().add(new PairSelectionHook(feature));
    for (Pair pair : mode.getModel().pair()) {
      addPairEntityHandlers(eventMgr, feature, pair);
    }
  }

  @Override
  protected void onEntityListEvent(ModelEntityListEvent event, PhysicsFeature feature, BaseApplMode mode) {
    if ("UpdatePairHandler".equals(event.getTag())) {
      // Any change to the pair list refreshes the offered pairs and the parameters; an added pair
      // also gets attribute handlers so its later edits update the selection.
      updateValidValues(mode);
      feature.updateParams();
      if (LIST_EVENT_TYPES.ADD.equals(event.getEventType())) {
        Pair pair = (Pair) event.getObject();
        addPairEntityHandlers(event.getEventManager(), feature, pair);
      }
    }
  }

  @Override
  protected void onEntityEvent(ModelEntityEvent event, PhysicsFeature feature, BaseApplMode mode) {
    // Fired by an attribute change on a watched pair's source or destination.
    if ("UpdatePairSelection".equals(event.getTag())) {
      new PairSelectionHook(feature).doHook();
    }
  }

  @Override
  protected EventHandlerBase[] getEntityHandlers(BaseApplMode mode, PhysicsFeature feature) {
    return new EventHandlerBase[] { new PairSelectionHook(feature) };
  }

  private void addPairEntityHandlers(ModelEventManager eventMgr, PhysicsFeature feature, Pair pair) {
    // Source and destination share one tag so a change to either reaches onEntityEvent.
    eventMgr.addEntityEventHandler(pair.source(), ENTITY_EVENT_TYPES.ATTRIBUTE, 19, feature, "UpdatePairSelection", false);
    eventMgr.addEntityEventHandler(pair.destination(), ENTITY_EVENT_TYPES.ATTRIBUTE, 19, feature, "UpdatePairSelection", false);
  }

  public final boolean isPairIndexSet() {
    return (getPairIndex() >= 0);
  }

  /**
   * Reacts to changes of the pairs parameter; doHook also refreshes the offered pairs before
   * rebuilding the selection.
   */
  static class PairSelectionHook extends FeatureParamEventHandler implements PostInitEventHook {

    public PairSelectionHook(PhysicsFeature receiver) {
      super(receiver, VariableDB.ApiRes.pairs.name(), "PairSelectionEvent");
    }

    @Override
    protected void onParameterChange(ParameterChange e) {
      updateSelection(e.getFeature(), e.getNewValue());
    }

    public void doHook() {
      ((ApplFeatureBase) getFeature().getApplfeature()).updateValidValues((BaseApplMode) getFeature().getApplmode().getApp());
      updateSelection(getFeature(), getFeature().getParamValue(VariableDB.ApiRes.pairs.name()));
    }

    void updateSelection(PhysicsFeature feature, ParamValue pairsList) {
      // The selection becomes the union of the source and destination of every listed pair; pairs
      // a and b give a.src ∪ a.dst ∪ b.src ∪ b.dst, and an empty list gives an empty selection.
      Selection entities = null;
      for (int i = 0; i < pairsList.length(); i++) {
        String pairName = pairsList.get(i);
        Pair pair = feature.getModel().pair(pairName);
        if (entities == null) {
          entities = pair.source();
        } else {
          entities = entities.union(pair.source());
        }
        entities = entities.union(pair.destination());
      }
      // The selection is unlocked only to be overwritten and locked again afterwards.
      feature.selection().setLocked(false);
      if (entities != null) {
        SelectionUtils.copySelection(entities, feature.selection());
      } else {
        feature.selection().set(new int[] {});
      }
      feature.selection().setLocked(true);
    }
  }

  protected class PairSettingsSection implements ApplModeListener {

    public PairSettingsSection() {
    }

    public void onCreate(ParamRegistry registry, BaseApplMode appl) {
      // The feature starts with no pairs, so its selection starts empty.
      registry.setDefaultArray(VariableDB.ApiRes.pairs.name(), new String[] {});
    }

    public void onRemove(ParamRegistry registry, BaseApplMode appl) {
    }

    public void onStart(ParamRegistry registry, BaseApplMode appl) {
      VectorSpec pairs = new VectorSpec(0, VariableDB.ApiRes.pairs.descr());
      registry.addSpec(VariableDB.ApiRes.pairs.name(), pairs).annotate().setWidgetType(IAnnotation.WidgetType.LIST);
    }

    public void onStop(ParamRegistry registry, BaseApplMode appl) {
      // Groups the pairs parameter into its own section.
      registry.addGroup2(VariableDB.ApiRes.PairSection.descr(),
          new String[] { VariableDB.ApiRes.pairs.name() });
      registry.getActiveSpec(VariableDB.ApiRes.PairSection.descr()).annotate().markAsSection();

    }

    public void onUpdate(ParamRegistry registry, BaseApplMode appl) {
      Map<String, String> displayNames = new LinkedHashMap<String, String>();
      // Only pairs on the current geometry with an allowed dimension are offered.
      String geomName = appl.getModelApplMode().geom();
      for (Pair pair : appl.getModel().pair()) {
        if ((pair.source().geom() != null)
            && pair.source().geom().equals(geomName)
            && (ArrayUtils.intersect(pair.source().dimension(),
                getAllowedEDims(appl, appl.getSDimMax())).length > 0)) {
          displayNames.put(pair.tag(),
              ("#" + pair.getDisplayString()));
        }
      }
      registry.addValidValues2(VariableDB.ApiRes.pairs.name(),
          new String[][] { displayNames.keySet().toArray(new String[0]),
              displayNames.values().toArray(new String[0]) });
    }
  }
}
