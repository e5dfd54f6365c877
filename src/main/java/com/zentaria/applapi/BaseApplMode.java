/*
 * Abstract base for a physics interface that binds itself to a model Physics entity and delegates
 * most construction to a ModeHooks factory supplied by the subclass through getApplModeFactory.
 * initialize or reInitialize must run first: it stores the model and physics, derives the spatial
 * dimension type from the geometry, and builds the domain classifier. After that, initFields,
 * initProps and initFeatures fill insertion-ordered registries keyed by name, and
 * addDefaultFeatures and addEventHandlers work from those registries. The handleEvent overloads
 * offer each event to factory-created handlers first, then to the core and sub-interface hooks,
 * and multiphysics runs the requested evaluation stages while events are muted.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.EntityEventHandler;
import com.zentaria.applapi.events.EntityEventListener;
import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.events.FrameUpdateEventHandler;
import com.zentaria.applapi.events.ListEventListener;
import com.zentaria.applapi.events.ParameterEventListener;
import com.zentaria.applapi.events.PropertyEventListener;
import com.zentaria.applapi.fieldvars.MeshVelocityVariables;
import com.zentaria.applapi.physicsbindings.FieldUpdateHandler;
import com.zentaria.applapi.physicsbindings.PropUpdateHandler;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.util.IDeformedMeshUtil;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.applapi.variables.VariableDB.ApiVar;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.FeatureInputRegistry;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.analysis.EquationForm;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplPostInfo;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.IPhysicsStudies;
import com.zentaria.model.applapi.LambdaInfo;
import com.zentaria.model.applapi.OverrideInfo;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.UnknownFeatureException;
import com.zentaria.model.automodeling.IAutoMeshSuggestion;
import com.zentaria.model.automodeling.IAutoSolverSuggestion;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.Study;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.operations.OperationManager;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.selections.ApplModeSelectionFilter;
import com.zentaria.model.selections.GlobalOnlySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public abstract class BaseApplMode implements IApplMode {
   private ApplModeID applModeID;
   private SDimType sDimType;
   /**
    * Space dimension reported by the factory in configure; a negative value makes isODEOnly true,
    * and addDefaultFeatures sizes its per-dimension arrays as sDimMax + 2 to cover dimensions -1
    * through sDimMax.
    */
   private int sDimMax;
   /**
    * Filled by initFields in factory order, so the first entry is the default field that
    * getDiscretizationInfo uses when given null.
    */
   private HashMap<String, IApplField> applFields;
   private DomainTypeClassifier domainClassifier;
   /**
    * Stays null until initProps runs; while it is null, getProp, getPropNames and hasProp defer to
    * the interface object that the bound Physics returns from getApp.
    */
   private HashMap<String, AbstractPhysicsProp> props;
   /**
    * Rebuilt from scratch by every mapFeatures call and holds only features whose dimension types
    * include the current one; getFeatureNames creates it on demand.
    */
   private HashMap<String, ApplFeatureBase> features;
   private Physics physics;
   private Model model;
   private AbstractPostInfo postInfo;
   /**
    * Read and restored by multiphysics, which forces it to true for the duration of a run.
    */
   private boolean muteEvents = false;
   /**
    * When this is non-null, addCoreEventHandlers registers multiphysics and physics-list removal
    * handlers in place of FrameUpdateEventHandler; setFrameUtil refuses a second utility.
    */
   private IDeformedMeshUtil frameUtil = null;

   protected BaseApplMode() {
   }

   protected BaseApplMode(IDeformedMeshUtil frameUtil) {
      this.frameUtil = frameUtil;
   }

   /**
    * Returns this so the ID can be set in a chained expression right after construction.
    */
   public final IApplMode setApplModeID(ApplModeID applModeID) {
      this.applModeID = applModeID;
      return this;
   }

   public final ApplModeID getApplModeID() {
      return this.applModeID;
   }

   /**
    * Only the first initialization makes the identifier unique; reInitialize reconfigures but
    * leaves the current identifier as it is.
    */
   public final void initialize(Model model, String geomTag, Physics physics, List<IApplMode> subModes) {
      this.configure(model, geomTag, physics, subModes);
      this.ensureUniqueIdentifier();
   }

   public final void reInitialize(Model model, String geomTag, Physics physics, List<IApplMode> subModes) {
      this.configure(model, geomTag, physics, subModes);
   }

   /**
    * The geometry must be resolved before the dimension check, because supportedSDim is compared
    * against the type derived here; for example, a null geomTag yields ZEROD, which the default
    * supportedSDim list does not contain, so that case throws unless the mode ID supplies its own
    * list.
    */
   private void configure(Model model, String geomTag, Physics physics, List<IApplMode> subModes) {
      this.physics = physics;
      this.model = model;
      if(geomTag != null) {
         GeomSequence geom = model.geom(geomTag);
         // Combines the geometry's dimension count with its axisymmetry flag, so a 2D axisymmetric
         // geometry maps to a different type than a plain 2D one.
         this.setSDimType(SDimType.settingsToType(geom.getSDim(), geom.isAxisymmetric()));
      } else {
         this.setSDimType(SDimType.ZEROD);
      }

      if(!ArrayUtils.contains(this.supportedSDim(), this.getSDimType())) {
         FlException exception = new FlException("The_physics_interface_does_not_support_the_spatial_dimension");
         exception.addParameterPair("Spatial_dimension", this.getSDimType().getDescr());
         throw exception;
      } else {
         // Sub-interfaces are set up before the factory is asked for the space dimension and
         // classifier, so those factory calls can already see them.
         this.initSubApps(subModes);
         ModeHooks factory = this.getApplModeFactory();
         this.sDimMax = factory.getSpaceDim(this);
         this.domainClassifier = factory.createDomainClassifier(this);
      }
   }

   /**
    * Empty hook that subclasses override to upgrade stored settings between the given versions.
    */
   public void postLoadMigrate(Physics physics, int fromVersion, int toVersion) {
   }

   // Appends a number to the identifier when another physics interface already uses it.
   private void ensureUniqueIdentifier() {
      // Starts from the factory's mode name; this Physics is left out of the used set, so its own
      // current identifier never forces a suffix. Example: with base "ht" and other interfaces
      // already using "ht" and "ht2", the loop rejects 2, accepts 3, and the result is "ht3".
      String identifier = this.getApplModeFactory().getModeName();
      HashSet usedIdentifiers = new HashSet();
      Iterator iterator = this.model.physics().iterator();

      while(iterator.hasNext()) {
         Physics other = (Physics)iterator.next();
         if(other != this.physics) {
            usedIdentifiers.add(other.identifier());
         }
      }

      if(usedIdentifiers.contains(identifier)) {
         int suffix = 2;
         while(usedIdentifiers.contains(identifier + suffix)) {
            ++suffix;
         }

         identifier = identifier + suffix;
      }

      this.physics.identifier(identifier);
   }

   /**
    * Empty hook, called from configure before the factory queries, for interfaces built from
    * sub-interfaces.
    */
   protected void initSubApps(List<IApplMode> subModes) {
   }

   public final void initFields() {
      IApplField[] fields = this.getApplModeFactory().createFields(this);
      // Capacity is the field count times 1.3, rounded up (3 fields give 4), which keeps the map
      // from resizing while it is filled.
      this.applFields = new LinkedHashMap((int)Math.ceil((double)fields.length * 1.3D));
      IApplField[] fieldArray = fields;
      int fieldCount = fields.length;

      for(int i = 0; i < fieldCount; ++i) {
         IApplField field = fieldArray[i];
         if(this.applFields.containsKey(field.getApplFieldID())) {
            // A duplicate ID aborts with a RuntimeException and leaves applFields holding only the
            // fields that came before it.
            throw new RuntimeException("More than one dependent variable with the field name \'" + field.getApplFieldID() + "\'.");
         }

         this.applFields.put(field.getApplFieldID(), field);
      }

   }

   /**
    * The settings builder returns every candidate property; only those whose dimension types
    * include the current type are kept, and the duplicate-name check applies only among the kept
    * ones.
    */
   public final void initProps() {
      ArrayList propList = this.getApplModeFactory().createSettingsBuilder(this).buildSettings(this);
      this.props = new LinkedHashMap((int)Math.ceil((double)propList.size() * 1.3D));
      Iterator propIterator = propList.iterator();

      while(propIterator.hasNext()) {
         AbstractPhysicsProp prop = (AbstractPhysicsProp)propIterator.next();
         if(ArrayUtils.contains(prop.getSDimTypes(), this.getSDimType())) {
            if(this.props.containsKey(prop.getName())) {
               throw new RuntimeException("More than one property with the name \'" + prop.getName() + "\'.");
            }

            // Features must be attached before they are scanned for PhysicalQuantityInput entries,
            // and each input is queued as pending with the variable manager's registry under a
            // path built from the model and the Physics ID and ending in "/.".
            prop.addFeatures(this);
            FeatureInputRegistry registry = ((VariableManager)this.getModel().physics().getVarData()).getInputListeners();
            String path = this.getModelApplMode().model() + "/" + this.getModelApplMode().getApplmodeID() + "/.";
            Iterator inputIterator = prop.getFeaturesOfType(PhysicalQuantityInput.class, true).iterator();

            while(inputIterator.hasNext()) {
               PhysicalQuantityInput input = (PhysicalQuantityInput)inputIterator.next();
               registry.addPending(this, prop, input, path);
            }

            // Spec initialization runs after the inputs are registered and before the property
            // becomes visible through getProp.
            prop.ensureSpecInitialized(this);
            this.props.put(prop.getName(), prop);
         }
      }

   }

   public final void initFeatures() {
      this.mapFeatures();
      // Post info is created after mapFeatures, so the factory sees the complete feature map when
      // it builds it.
      this.postInfo = this.getApplModeFactory().createPostInfo(this);
      Iterator iterator = this.features.keySet().iterator();

      while(iterator.hasNext()) {
         String name = (String)iterator.next();
         if(ArrayUtils.contains(this.features.get(name).getSDimTypes(), this.getSDimType())) {
            // Unlike the property path in initProps, this path has no trailing "/.".
            String path = this.getModelApplMode().model() + "/" + this.getModelApplMode().getApplmodeID();
            this.features.get(name).initFeatures(this, this.getSDimType(), path);
         }
      }

   }

   /**
    * Collects features in four batches from the feature factory: the created features, named
    * features that depend on the pair-feature names gathered so far, features produced by
    * filtering the current map, and default features. Every batch drops features that do not
    * support the current dimension type and throws on a repeated name. Later batches see what
    * earlier ones added.
    */
   protected final void mapFeatures() {
      FeatureFactory featureFactory = this.getApplModeFactory().getFeatureFactory(this);
      ApplFeatureBase[] created = featureFactory.createFeatures(this);
      this.features = new LinkedHashMap();
      HashSet pairNames = new HashSet();
      ApplFeatureBase[] batch = created;
      int count = created.length;

      int i;
      ApplFeatureBase feature;
      for(i = 0; i < count; ++i) {
         feature = batch[i];
         if(ArrayUtils.contains(feature.getSDimTypes(), this.getSDimType())) {
            if(this.features.containsKey(feature.getName())) {
               throw new RuntimeException("More than one feature with the name \'" + feature.getName() + "\'.");
            }

            this.features.put(feature.getName(), feature);
            if(feature.isPairFeature()) {
               pairNames.add(feature.getName());
            }
         }
      }

      // At this point pairNames holds only the names of created features that report
      // isPairFeature; the named features added here join the set before filterFeatures sees it.
      batch = featureFactory.namedFeatures(this, pairNames);
      count = batch.length;

      for(i = 0; i < count; ++i) {
         feature = batch[i];
         if(ArrayUtils.contains(feature.getSDimTypes(), this.getSDimType())) {
            if(this.features.containsKey(feature.getName())) {
               throw new RuntimeException("More than one feature with the name \'" + feature.getName() + "\'.");
            }

            this.features.put(feature.getName(), feature);
            pairNames.add(feature.getName());
         }
      }

      batch = featureFactory.filterFeatures(this, this.features.values(), pairNames);
      count = batch.length;

      for(i = 0; i < count; ++i) {
         feature = batch[i];
         if(ArrayUtils.contains(feature.getSDimTypes(), this.getSDimType())) {
            if(this.features.containsKey(feature.getName())) {
               throw new RuntimeException("More than one feature with the name \'" + feature.getName() + "\'.");
            }

            this.features.put(feature.getName(), feature);
         }
      }

      batch = featureFactory.defaultFeatures(this);
      count = batch.length;

      for(i = 0; i < count; ++i) {
         feature = batch[i];
         if(ArrayUtils.contains(feature.getSDimTypes(), this.getSDimType())) {
            if(this.features.containsKey(feature.getName())) {
               throw new RuntimeException("More than one feature with the name \'" + feature.getName() + "\'.");
            }

            this.features.put(feature.getName(), feature);
         }
      }

   }

   /**
    * Creates the model-side default features one dimension at a time, from sDimMax down to -1, so
    * higher-dimension defaults enter the feature list first. Each default gets the NOREMOVE and
    * NODEACTIVATE flags and, outside ODE-only interfaces, a locked select-all selection restricted
    * by DomainType match tags. The init feature and any factory extras follow, with the extras
    * configured by their Spec.
    */
   public final void addDefaultFeatures(Physics physics) {
      FeatureFactory featureFactory = this.getApplModeFactory().getFeatureFactory(this);
      // Index dim + 1 holds the types for dimension dim; for example, sDimMax 3 gives five slots
      // for dimensions -1, 0, 1, 2 and 3.
      DomainType[][] typesByDim = new DomainType[this.getSDimMax() + 2][];
      DomainTypeClassifier classifier = this.getDomainClassifier();

      for(int dim = -1; dim <= this.getSDimMax(); ++dim) {
         typesByDim[dim + 1] = classifier.getTypesWithDefault(dim);
      }

      for(int dim = this.getSDimMax(); dim >= -1; --dim) {
         // Default feature name -> domain types it has to cover
         LinkedHashMap featureTypes = new LinkedHashMap();

         for(DomainType type : typesByDim[dim + 1]) {
            String[] featureNames = featureFactory.domainNames(this, type, dim);
            if(featureNames != null) {
               String[] names = featureNames;
               int nameCount = featureNames.length;

               for(int i = 0; i < nameCount; ++i) {
                  String name = names[i];
                  ArrayList types = (ArrayList)featureTypes.get(name);
                  if(types == null) {
                     types = new ArrayList();
                     featureTypes.put(name, types);
                  }

                  // A type is skipped when it derives from a type already recorded for the same
                  // feature name, so each list keeps the broader types that were seen first.
                  boolean add = true;
                  Iterator typeIterator = types.iterator();

                  while(typeIterator.hasNext()) {
                     DomainType existing = (DomainType)typeIterator.next();
                     if(classifier.derivesFrom(type, existing, dim)) {
                        add = false;
                        break;
                     }
                  }

                  if(add) {
                     types.add(type);
                  }
               }
            }
         }

         // Names come out in the order the domain types first requested them, because featureTypes
         // is a LinkedHashMap.
         String[] defaultNames = (String[])featureTypes.keySet().toArray(new String[0]);
         int defaultCount = defaultNames.length;

         for(int i = 0; i < defaultCount; ++i) {
            String name = defaultNames[i];
            String shortName = this.getFeature(name).getShortName();
            PhysicsFeature feature = physics.feature().create(physics.feature().uniquetag(shortName), name);
            feature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
            feature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
            // Dimension-less features (edim below 0) and ODE-only interfaces get the flags but no
            // default marking, match tags or selection.
            if(!this.isODEOnly() && feature.getEdim() >= 0) {
               feature.setDefault(true);
               DomainType[] applicableTypes = ((ApplFeatureBase)feature.getApplfeature()).computeDomainTypes(dim, this);
               Vector matchTags = new Vector();
               Iterator requestedIterator = ((ArrayList)featureTypes.get(name)).iterator();

               while(requestedIterator.hasNext()) {
                  DomainType requested = (DomainType)requestedIterator.next();
                  DomainType[] candidates = applicableTypes;
                  int candidateCount = applicableTypes.length;

                  // For each requested type, the first applicable type related to it by derivation
                  // wins, and the more derived of the two supplies the tag: the candidate if it
                  // derives from the requested type, otherwise the requested type.
                  for(int j = 0; j < candidateCount; ++j) {
                     DomainType candidate = candidates[j];
                     if(classifier.derivesFrom(candidate, requested, dim)) {
                        matchTags.add(candidate.name());
                        break;
                     }

                     if(classifier.derivesFrom(requested, candidate, dim)) {
                        matchTags.add(requested.name());
                        break;
                     }
                  }
               }

               // Throws after the feature has already been created in the model when none of its
               // requested types matches what the feature itself applies to.
               if(matchTags.size() == 0) {
                  throw new RuntimeException("Default feature \'" + name + "\' does not apply to the given domain type");
               }

               feature.setmatchtag(ModelTags.DomainType.name(), (String[])matchTags.toArray(new String[0]));
               feature.selection().all();
               feature.selection().setLocked(true);
            }
         }
      }

      // The init feature is added only when the feature map contains it; it matches every ACTIVE
      // domain instead of types from the classifier.
      if(this.features.containsKey(ApiRes.init.name())) {
         String initShortName = this.getFeature(ApiRes.init.name()).getShortName();
         PhysicsFeature initFeature = physics.feature().create(physics.feature().uniquetag(initShortName), ApiRes.init.name());
         initFeature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
         initFeature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
         if(!this.isODEOnly()) {
            initFeature.setDefault(true);
            initFeature.setmatchtag(ModelTags.DomainType.name(), new String[]{DomainType.ACTIVE.name()});
            initFeature.selection().all();
            initFeature.selection().setLocked(true);
         }
      }

      // Extras follow the defaults. An empty description falls back to the feature's short name
      // for the tag, and each Spec flag switches removal protection, deactivation protection,
      // select-all or locking independently.
      FeatureFactory.Spec[] extras = featureFactory.extraFeatures(this);
      if(extras != null && extras.length > 0) {
         FeatureFactory.Spec[] specs = extras;
         int specCount = extras.length;

         for(int i = 0; i < specCount; ++i) {
            FeatureFactory.Spec spec = specs[i];
            String tagBase = spec.description;
            if(tagBase.equals("")) {
               tagBase = this.getFeature(spec.name).getShortName();
            }

            PhysicsFeature extraFeature = physics.feature().create(physics.feature().uniquetag(tagBase), spec.name);
            if(spec.noRemove) {
               extraFeature.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
            }

            if(spec.noDeactivate) {
               extraFeature.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
            }

            if(!this.isODEOnly()) {
               // The selection is bound to the interface geometry using spec.order before the
               // select-all and lock options are applied.
               extraFeature.selection().geom(physics.geom(), spec.order);
               if(spec.selectAll) {
                  extraFeature.selection().all();
               }

               if(spec.lockSelection) {
                  extraFeature.selection().setLocked(true);
               }
            }
         }
      }

      // This runs over every study and step in the model, not only those that reference this
      // interface.
      this.showGeometricNonlinearityInStudySteps();
   }

   // Turns on the "showGeometricNonlinearity" setting of every study step that has it.
   private void showGeometricNonlinearityInStudySteps() {
      Iterator studyIterator = this.getModel().study().iterator();

      while(studyIterator.hasNext()) {
         Study study = (Study)studyIterator.next();
         Iterator stepIterator = study.feature().iterator();

         while(stepIterator.hasNext()) {
            PropFeature step = (PropFeature)stepIterator.next();
            if(step.hasProperty("showGeometricNonlinearity")) {
               step.set("showGeometricNonlinearity", true);
            }
         }
      }

   }

   /**
    * Swaps the first default feature with the given entity dimension and old feature ID for a new
    * one. The protection flag is removed first so the old feature can be deleted. With a null
    * newFeatureID the old default is only removed. With a null oldFeatureID no existing feature
    * can match, and the new default is created without match tags.
    */
   public final void replaceDefaultFeature(Physics physics, int edim, String oldFeatureID, String newFeatureID) {
      String[] matchTags = (String[])null;
      String shortName = null;
      if(newFeatureID != null) {
         shortName = this.getFeature(newFeatureID).getShortName();
      }

      PhysicsFeatureList featureList = physics.feature();
      int position = 0;
      PhysicsFeature replaced = null;
      Iterator iterator = featureList.iterator();

      while(iterator.hasNext()) {
         PhysicsFeature candidate = (PhysicsFeature)iterator.next();
         if(candidate.getEdim() == edim && candidate.getApplfeatureID().equals(oldFeatureID) && candidate.isDefault()) {
            candidate.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
            // position stays 0 when nothing is replaced, and it is passed to the list's move call
            // together with the created feature's index so the new default takes the old feature's
            // place.
            position = featureList.index(candidate.tag());
            matchTags = candidate.getmatchtag(ModelTags.DomainType.name());
            replaced = candidate;
            break;
         }
      }

      if(replaced != null && matchTags == null) {
         throw new RuntimeException("Could not replace default feature.");
      } else {
         if(replaced != null) {
            featureList.remove(replaced.tag());
         }

         // No feature is created when an old ID was given but nothing matched it, which leaves the
         // list unchanged.
         if(newFeatureID != null && (replaced != null || oldFeatureID == null)) {
            PhysicsFeature created = physics.feature().create(physics.feature().uniquetag(shortName), newFeatureID);
            created.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
            created.getEntityFlags().add(ModelEntityFlags.NODEACTIVATE.getLiteral());
            physics.feature().getFeatures().move(position, physics.feature().index(created.tag()));
            if(!this.isODEOnly()) {
               created.setDefault(true);
               if(matchTags != null) {
                  created.setmatchtag(ModelTags.DomainType.name(), matchTags);
               }

               created.selection().all().setLocked(true);
            }
         }

      }
   }

   /**
    * Factory handlers are registered before the core handlers, and sub-interface handlers come
    * last.
    */
   public final void addEventHandlers() {
      this.addFactoryEventHandlers();
      this.addCoreEventHandlers();
      this.addSubAppEventHandlers();
   }

   /**
    * Each factory handler registers with this Physics in both entity positions; the update handler
    * and any extra handlers are then added by the factory directly.
    */
   protected void addFactoryEventHandlers() {
      ModelEventManager eventManager = this.model.getModelEventManager();
      ModeHooks factory = this.getApplModeFactory();
      EventHandlerBase[] handlers;
      int handlerCount = (handlers = factory.createEventHandlers(this)).length;

      for(int i = 0; i < handlerCount; ++i) {
         EventHandlerBase handler = handlers[i];
         handler.registerHandlers(eventManager, this.physics, this.physics);
      }

      factory.addUpdateHandler(eventManager, this);
      factory.addEventHandlers(eventManager, this);
   }

   protected void addSubAppEventHandlers() {
   }

   private final void addCoreEventHandlers() {
      // The four entity handlers below share the "ApplEntityHandler" name prefix that
      // dispatchEntityEvent tests for, and the two ATTRIBUTE handlers differ only by name and the
      // trailing numeric argument.
      ModelEventManager eventManager = this.model.getModelEventManager();
      (new EntityEventHandler(this.physics, ENTITY_EVENT_TYPES.REMOVE, "ApplEntityHandler:remove")).registerHandlers(eventManager, this.physics, this.physics);
      (new EntityEventHandler(this.physics, ENTITY_EVENT_TYPES.RENAME, "ApplEntityHandler:rename")).registerHandlers(eventManager, this.physics, this.physics);
      (new EntityEventHandler(this.physics, ENTITY_EVENT_TYPES.ATTRIBUTE, "ApplEntityHandler:identifier")).registerHandlers(eventManager, this.physics, this.physics, 29);
      (new EntityEventHandler(this.physics, ENTITY_EVENT_TYPES.ATTRIBUTE, "ApplEntityHandler:active")).registerHandlers(eventManager, this.physics, this.physics, 6);
      (new FieldUpdateHandler()).registerHandlers(eventManager, this.physics, this.physics);
      // With a frame utility this object itself receives multiphysics events and removals from the
      // model's whole physics list; without one, frame changes go through a
      // FrameUpdateEventHandler.
      if(this.frameUtil != null) {
         eventManager.addMultiphysicsEventHandler(this.getModelApplMode());
         eventManager.addListEventHandler(this.getModel().physics(), LIST_EVENT_TYPES.REMOVE, this.getModelApplMode(), "RemoveFrameHandler", false);
      } else {
         (new FrameUpdateEventHandler(this)).registerHandlers(eventManager, this.physics, this.physics);
      }

      // One update handler per property, named after it; props must already be filled by initProps
      // or this iteration fails on a null map.
      Iterator propIterator = this.props.values().iterator();

      while(propIterator.hasNext()) {
         AbstractPhysicsProp prop = (AbstractPhysicsProp)propIterator.next();
         (new PropUpdateHandler(prop.getName())).registerHandlers(eventManager, this.physics, this.physics);
      }

   }

   /**
    * The base handleFactoryEvents for this type runs the factory's before and after hooks and
    * returns false, so common and sub-interface handling follow unless a subclass overrides it.
    */
   public final void handleEvent(MultiphysicsEvent event) {
      if(!this.handleFactoryEvents(event)) {
         this.handleCommonEvents(event);
         this.handleSubAppEvents(event);
      }

   }

   protected boolean handleFactoryEvents(MultiphysicsEvent event) {
      ModeHooks factory = this.getApplModeFactory();
      factory.beforeMultiphysicsEvent(event, this);
      factory.afterMultiphysicsEvent(event, this);
      return false;
   }

   protected void handleCommonEvents(MultiphysicsEvent event) {
      // Only PREMULTIPHYSICS events reach the frame utility; other multiphysics event types are
      // ignored here.
      if(this.frameUtil != null && event.getEventType().equals(MultiphysicsEvent.EventType.PREMULTIPHYSICS)) {
         this.frameUtil.onPreMultiphysics(this, event);
      }

   }

   protected void handleSubAppEvents(MultiphysicsEvent event) {
   }

   public final void handleEvent(ModelEntityEvent event) {
      if(!this.handleFactoryEvents(event)) {
         this.dispatchEntityEvent(event);
         this.handleSubAppEvents(event);
      }

   }

   /**
    * The factory's handlers are recreated on each event and matched by name against the event tag;
    * the first EntityEventListener whose name matches consumes the event, and the factory hooks,
    * core dispatch and sub-interface handling are then skipped.
    */
   protected boolean handleFactoryEvents(ModelEntityEvent event) {
      ModeHooks factory = this.getApplModeFactory();
      EventHandlerBase[] handlers;
      int handlerCount = (handlers = factory.createEventHandlers(this)).length;

      for(int i = 0; i < handlerCount; ++i) {
         EventHandlerBase handler = handlers[i];
         if(handler instanceof EntityEventListener && handler.getName().equals(event.getTag())) {
            ((EntityEventListener)handler).onEntityEvent(event);
            return true;
         }
      }

      factory.beforeModelEntityEvent(event, this);
      factory.afterModelEntityEvent(event, this);
      return false;
   }

   protected void handleSubAppEvents(ModelEntityEvent event) {
   }

   /**
    * Builds fresh handler instances and compares their names with the event tag, which works
    * because these are the same names used at registration; a null tag matches none of them.
    */
   private void dispatchEntityEvent(ModelEntityEvent event) {
      String tag = event.getTag();
      FieldUpdateHandler fieldHandler = new FieldUpdateHandler();
      if(fieldHandler.getName().equals(tag)) {
         fieldHandler.onEntityEvent(event);
      }

      if(tag != null && tag.startsWith("ApplEntityHandler")) {
         // The handler is rebuilt from the event's own type and tag, so one branch serves all four
         // ApplEntityHandler registrations.
         EntityEventHandler entityHandler = new EntityEventHandler(this.physics, event.getEventType(), tag);
         entityHandler.onEntityEvent(event);
      }

      FrameUpdateEventHandler frameHandler = new FrameUpdateEventHandler(this);
      if(frameHandler.getName().equals(tag)) {
         frameHandler.onEntityEvent(event);
      }

   }

   public final void handleEvent(ModelEntityListEvent event) {
      if(!this.handleFactoryEvents(event)) {
         this.dispatchEntityListEvent(event);
         this.handleSubAppEvents(event);
      }

   }

   /**
    * Same lookup as for entity events, but a non-consumed list event goes to the factory's
    * handleModelEntityListEvent in place of an after hook.
    */
   protected boolean handleFactoryEvents(ModelEntityListEvent event) {
      ModeHooks factory = this.getApplModeFactory();
      EventHandlerBase[] handlers;
      int handlerCount = (handlers = factory.createEventHandlers(this)).length;

      for(int i = 0; i < handlerCount; ++i) {
         EventHandlerBase handler = handlers[i];
         if(handler instanceof ListEventListener && handler.getName().equals(event.getTag())) {
            ((ListEventListener)handler).onListEvent(event);
            return true;
         }
      }

      factory.beforeModelEntityListEvent(event, this);
      factory.handleModelEntityListEvent(event, this);
      return false;
   }

   protected void handleSubAppEvents(ModelEntityListEvent event) {
   }

   private void dispatchEntityListEvent(ModelEntityListEvent event) {
      if(this.frameUtil != null && "RemoveFrameHandler".equals(event.getTag())) {
         PrimitiveModelEntity object = event.getObject();
         // The removal handler is registered on the model's whole physics list, so the event can
         // concern any interface; only a Physics with this interface's tag and geometry notifies
         // the frame utility.
         if(object instanceof Physics && ((Physics)object).tag().equals(this.getModelApplMode().tag()) && ((Physics)object).geom().equals(this.getModelApplMode().geom())) {
            this.frameUtil.onPhysicsRemoved(this);
         }
      }

   }

   public final void handleEvent(ParameterEvent event) {
      if(!this.handleFactoryEvents(event)) {
         this.dispatchParameterEvent(event);
         this.handleSubAppEvents(event);
      }

   }

   protected boolean handleFactoryEvents(ParameterEvent event) {
      ModeHooks factory = this.getApplModeFactory();
      EventHandlerBase[] handlers;
      int handlerCount = (handlers = factory.createEventHandlers(this)).length;

      for(int i = 0; i < handlerCount; ++i) {
         EventHandlerBase handler = handlers[i];
         if(handler instanceof ParameterEventListener && handler.getName().equals(event.getTag())) {
            ((ParameterEventListener)handler).onParameterEvent(event);
            return true;
         }
      }

      factory.beforeParameterEvent(event, this);
      factory.afterParameterEvent(event, this);
      return false;
   }

   protected void handleSubAppEvents(ParameterEvent event) {
   }

   private void dispatchParameterEvent(ParameterEvent event) {
      // The handler is named after the event's parameter, so it runs only when the tag matches the
      // per-property handler registered in addCoreEventHandlers.
      PropUpdateHandler propHandler = new PropUpdateHandler(event.getParameterName());
      if(propHandler.getName().equals(event.getTag())) {
         propHandler.onParameterEvent(event);
      }

   }

   /**
    * Property events have no core dispatch; if no factory listener consumes them, only the
    * sub-interface hook sees them.
    */
   public final void handleEvent(PropertyEvent event) {
      if(!this.handleFactoryEvents(event)) {
         this.handleSubAppEvents(event);
      }

   }

   protected boolean handleFactoryEvents(PropertyEvent event) {
      ModeHooks factory = this.getApplModeFactory();
      EventHandlerBase[] handlers;
      int handlerCount = (handlers = factory.createEventHandlers(this)).length;

      for(int i = 0; i < handlerCount; ++i) {
         EventHandlerBase handler = handlers[i];
         if(handler instanceof PropertyEventListener && handler.getName().equals(event.getTag())) {
            ((PropertyEventListener)handler).onPropertyEvent(event);
            return true;
         }
      }

      factory.beforePropertyEvent(event, this);
      factory.afterPropertyEvent(event, this);
      return false;
   }

   protected void handleSubAppEvents(PropertyEvent event) {
   }

   public final int getNSDims() {
      return this.getSDimType().getNSDim();
   }

   protected final void setSDimType(SDimType sDimType) {
      this.sDimType = sDimType;
   }

   public final SDimType getSDimType() {
      return this.sDimType;
   }

   public FrameType getSelectedFrameType() {
      // When the interface has a ShapeProperty, its frame setting must hold the exact name of a
      // FrameType constant, because valueOf throws IllegalArgumentException for any other string.
      return StringUtil.contains(this.getModelApplMode().prop().tags(), ApiRes.ShapeProperty.name())?FrameType.valueOf(this.getModelApplProp(ApiRes.ShapeProperty.name()).getString(ApiRes.frame.name())):this.getDefaultFrameType();
   }

   /**
    * A 0D interface has no geometry frame, so asking for one throws instead of returning null.
    */
   public final Frame getFrame(FrameType frameType) {
      if(this.getSDimType() != SDimType.ZEROD) {
         return frameType.getFrame(this.getModelApplMode().getGeom());
      } else {
         throw new RuntimeException("No_frame_is_defined_for_0D_applications");
      }
   }

   public final IDeformedMeshUtil getFrameUtil() {
      return this.frameUtil;
   }

   /**
    * Package-private, and only one utility may ever be set, whether through the constructor or
    * through this method; a second one throws.
    */
   final void setFrameUtil(IDeformedMeshUtil frameUtil) {
      if(this.frameUtil != null) {
         throw new PhysicsAPIException("Encountered_incompatible_frame_utilities");
      } else {
         this.frameUtil = frameUtil;
      }
   }

   public final AbstractDim getSDim(FrameType frameType) {
      if(this.getSDimType() != SDimType.ZEROD) {
         GeomSequence geom = this.getModelApplMode().getGeom();
         return new FrameSDim(frameType.getFrame(geom));
      } else {
         // 0D interfaces get a zero-dimensional coordinate system instead of a frame-based one.
         return new NDimCoordsys(0);
      }
   }

   public final int getSDimMax() {
      return this.sDimMax;
   }

   public final boolean isAxisymmetric() {
      return this.getSDimType().isAxi();
   }

   public final boolean isODEOnly() {
      // For example, a factory space dimension of -1 makes the interface ODE-only, which removes
      // geometric selections and default domain matching elsewhere in this class.
      return this.sDimMax < 0;
   }

   public final DomainTypeClassifier getDomainClassifier() {
      return this.domainClassifier;
   }

   public final void enableDomainClassifierCache(ModelEntity entity) {
      this.domainClassifier.attach(entity);
   }

   public final void clearDomainClassifierCache(ModelEntity entity) {
      this.domainClassifier.detach(entity);
   }

   /**
    * IDs come from the factory-created fields in creation order, unlike getFieldTags, which reads
    * the tags of the fields stored on the model Physics.
    */
   public final String[] getFieldIDs() {
      return this.applFields.keySet().toArray(new String[0]);
   }

   public final IApplField getApplField(String fieldID) {
      return this.applFields.get(fieldID);
   }

   public final String[] getFieldTags() {
      return this.physics.field().tags();
   }

   public final PhysicsField getPhysicsField(String tag) throws FlException {
      return this.physics.field(tag);
   }

   /**
    * When props is null and the Physics points back to this object, no property can be found and
    * null is returned.
    */
   public final AbstractPhysicsProp getProp(String name) {
      if(this.props != null) {
         return this.props.get(name);
      } else {
         return this.physics.getApp() != this?((BaseApplMode)this.physics.getApp()).getProp(name):null;
      }
   }

   public final String[] getPropNames() {
      if(this.props != null) {
         return this.props.keySet().toArray(new String[0]);
      } else {
         return this.physics.getApp() != this?((BaseApplMode)this.physics.getApp()).getPropNames():new String[0];
      }
   }

   public final PhysicsProp getModelApplProp(String name) throws FlException {
      return this.physics.prop(name);
   }

   public final boolean hasFeature(String name) {
      return this.features.containsKey(name);
   }

   public final boolean hasProp(String name) {
      if(this.props != null) {
         return this.props.containsKey(name);
      } else if(this.physics != null && this.physics.getApp() != this) {
         return this.physics.getApp().hasProp(name);
      } else {
         return false;
      }
   }

   /**
    * Throws instead of returning null, so callers such as addDefaultFeatures fail fast on a name
    * the factory never produced.
    */
   public final ApplFeatureBase getFeature(String name) {
      ApplFeatureBase feature = this.features.get(name);
      if(feature == null) {
         throw new UnknownFeatureException("Unknown_feature_ID_X#" + name);
      } else {
         return feature;
      }
   }

   /**
    * Unlike hasFeature and getFeature, this builds the feature map on demand when it does not
    * exist yet.
    */
   public final String[] getFeatureNames() {
      if(this.features == null) {
         this.mapFeatures();
      }

      return this.features.keySet().toArray(new String[0]);
   }

   public final IApplPostInfo getPostInfo() {
      return this.postInfo;
   }

   /**
    * A null field selects the first factory field; with no fields at all, a quadratic common
    * description sized to the spatial dimension count is returned instead.
    */
   public IDiscretizationInfo getDiscretizationInfo(IApplField field) {
      if(field == null) {
         if(this.applFields.size() <= 0) {
            return new CommonDiscretizationInfo(CommonDiscretizationInfo.Levels.Quadratic.getValue(), this.getNSDims());
         }

         field = this.applFields.values().iterator().next();
      }

      return new FieldDiscretizationInfo(field, CommonDiscretizationInfo.Levels.Quadratic.getValue(), this.getNSDims());
   }

   public final Physics getModelApplMode() {
      return this.physics;
   }

   public final void setModelApplMode(Physics physics) {
      this.physics = physics;
   }

   public final String getDefaultVarNameSuffix() {
      // The mode ID's default identifier takes precedence, and the factory's mode name is used
      // only when it is null.
      return this.applModeID.getDefaultIdentifier() != null?this.applModeID.getDefaultIdentifier():this.getApplModeFactory().getModeName();
   }

   public String getDescr() {
      return this.applModeID.getDescr();
   }

   public final VariableBuilder getAppl2Model(Model model, StudyFeature studyFeature, Physics physics) throws FlException {
      return new VariableBuilder(model, studyFeature, physics);
   }

   public final Model getModel() {
      return this.model;
   }

   public final void setModel(Model model) {
      this.model = model;
   }

   /**
    * Interfaces without an EquationForm property count as automatic.
    */
   public final boolean usingAutoEquationForm() {
      if(StringUtil.contains(this.getModelApplMode().prop().tags(), ApiRes.EquationForm.name())) {
         PhysicsProp equationFormProp = this.getModelApplProp(ApiRes.EquationForm.name());
         return equationFormProp.getString(ApiRes.form.name()).equals(EquationForm.Automatic.id());
      } else {
         return true;
      }
   }

   protected abstract ModeHooks getApplModeFactory();

   public abstract FrameType getDefaultFrameType();

   public boolean showFrameTypeSetting() {
      return true;
   }

   public boolean allowChangingFrameType() {
      return true;
   }

   public abstract ModelContributor[] getFeatureMakers();

   // With a frame utility the mesh velocity variables are added to the interface's own makers.
   private PairConstraint[] collectVariableMakers() throws FlException {
      if(this.getFrameUtil() == null) {
         return this.getVariableMakers();
      } else {
         PairConstraint[] variableMakers = this.getVariableMakers();
         ArrayList makers = new ArrayList(variableMakers.length + 1);
         makers.addAll(Arrays.asList(variableMakers));
         makers.add(new MeshVelocityVariables());
         // The target array is sized to the interface makers plus the one mesh velocity entry.
         return (PairConstraint[])makers.toArray(new PairConstraint[variableMakers.length + 1]);
      }
   }

   public abstract PairConstraint[] getVariableMakers() throws FlException;

   public abstract AnalysisID[] getValidAnalysisTypes();

   /**
    * Returns null when the interface has no EquationForm property or the form is Automatic;
    * otherwise the stored form string is used as the analysis operation type to create.
    */
   public IAnalysisOperation getEquationFormOperation() {
      if(this.getProp(ApiRes.EquationForm.name()) != null) {
         PhysicsProp equationFormProp = this.getModelApplProp(ApiRes.EquationForm.name());
         String form = equationFormProp.getString(ApiRes.form.name());
         if(!EquationForm.Automatic.id().equals(form)) {
            return (IAnalysisOperation)OperationManager.create(OperationType.ANALYSIS, form);
         }
      }

      return null;
   }

   public final IPhysicsStudies getPhysicsStudies() {
      return this.getApplModeFactory().createStudies(this);
   }

   /**
    * Requirements defined on the mode ID are used only when no analysis is given; an analysis ID,
    * or missing mode-level requirements, routes to licenseRequirements, whose base version throws.
    */
   public LicenseType[][] getLicenseRequirements(AnalysisID analysisID, SDimType sDimType) {
      LicenseType[][] requirements = this.getApplModeID().getLicenseRequirements(sDimType);
      if(analysisID == null && requirements != null) {
         return requirements;
      } else {
         LicenseType[] analysisRequirements = this.licenseRequirements(analysisID, sDimType);
         return new LicenseType[][]{analysisRequirements};
      }
   }

   protected LicenseType[] licenseRequirements(AnalysisID analysisID, SDimType sDimType) {
      throw new RuntimeException("The physics interface must implement a license requirement");
   }

   public FeatureList getEquations(StudyFeature studyFeature) {
      return null;
   }

   /**
    * The fallback list omits ZEROD, so interfaces without a geometry must supply their own
    * supported types through the mode ID.
    */
   public SDimType[] supportedSDim() {
      SDimType[] supported = this.applModeID.getSupportedSDim();
      return supported != null?supported:new SDimType[]{SDimType.ONED, SDimType.TWOD, SDimType.THREED, SDimType.AXI1D, SDimType.AXI2D};
   }

   public boolean hasSelection() {
      return true;
   }

   /**
    * ODE-only interfaces may select only global scope; others are filtered to entities of
    * dimension sDimMax on the interface geometry.
    */
   public ISelectionFilter getSelectionFilter() {
      return this.isODEOnly()?new GlobalOnlySelectionFilter():new ApplModeSelectionFilter(this.getModelApplMode(), this.getModelApplMode().getGeom(), new int[]{this.getSDimMax()});
   }

   /**
    * Properties are refreshed before features, and within each object defaults are updated before
    * valid values; both maps must already exist.
    */
   public final void updateDefaultsAndValidValues() {
      Iterator propIterator = this.props.values().iterator();

      while(propIterator.hasNext()) {
         AbstractPhysicsProp prop = (AbstractPhysicsProp)propIterator.next();
         prop.updateDefaults(this);
         prop.updateValidValues(this);
      }

      Iterator featureIterator = this.features.values().iterator();

      while(featureIterator.hasNext()) {
         ApplFeatureBase feature = (ApplFeatureBase)featureIterator.next();
         feature.updateDefaults(this);
         feature.updateValidValues(this);
      }

   }

   /**
    * Runs the given stages in the order passed, with multiphysics events muted; the previous mute
    * state is restored in the finally block even when a stage throws. INITIALIZE and FINALIZE
    * switch the selection cache on and off, so a caller passing, for example, {INITIALIZE, SHAPE,
    * WEAK, VARIABLES, FINALIZE} gets the cache for exactly the middle stages.
    */
   public final void multiphysics(Model model, StudyFeature studyFeature, Physics physics, EVAL... evals) {
      boolean wasMuted = this.muteMultiphysicsEvents();

      try {
         this.muteMultiphysicsEvents(true);
         VariableBuilder builder = this.getAppl2Model(model, studyFeature, physics);
         EVAL[] stages = evals;
         int stageCount = evals.length;

         for(int i = 0; i < stageCount; ++i) {
            EVAL stage = stages[i];
            switch(stage) {
            case INITIALIZE:
               physics.selection().useSelectionCache(true);
               break;
            case SHAPE:
               // Each field gets a hidden, unplotted scalar named scope plus field tag plus
               // "_fld_act" with value "0", defined over a copy of all entities of the interface
               // selection.
               Selection selection = SelectionUtils.allEntitiesCopy(physics.selection());
               String scope = physics.shortScopeDot();
               String[] fieldTags;
               int fieldCount = (fieldTags = PhysicsApiUtil.getFieldTagsFor(physics, this.getFieldIDs(), new String[0])).length;

               for(int j = 0; j < fieldCount; ++j) {
                  String fieldTag = fieldTags[j];
                  builder.getVariableRegistry().addScalarVariable(scope + fieldTag + ApiRes._fld_act.name(), "0", selection, builder.getVariableInfo().add(true).doPlot(false).setHide(true));
               }

               ModelContributor[] shapeMakers;
               int shapeMakerCount = (shapeMakers = this.getFeatureMakers()).length;

               for(int j = 0; j < shapeMakerCount; ++j) {
                  ModelContributor maker = shapeMakers[j];

                  // A MultiphysicsException from one maker is recorded and the loop moves on to
                  // the next maker; clearSubApp runs in every case, so a failed maker does not
                  // leave its sub-interface context set for the next one. Other exceptions
                  // propagate.
                  try {
                     builder.updateSubApp(maker, this, null);
                     maker.applyModel(builder, this, null);
                  } catch (MultiphysicsException exception) {
                     builder.getVariableRegistry().recordException(exception);
                  } finally {
                     builder.clearSubApp();
                  }
               }
               break;
            case WEAK:
               // With an empty interface selection, no maker contributes weak terms.
               if(!physics.selection().isEmpty()) {
                  ModelContributor[] weakMakers;
                  int weakMakerCount = (weakMakers = this.getFeatureMakers()).length;

                  for(int j = 0; j < weakMakerCount; ++j) {
                     ModelContributor maker = weakMakers[j];

                     try {
                        builder.updateSubApp(maker, this, null);
                        maker.updateModel(builder, this, null);
                     } catch (MultiphysicsException exception) {
                        builder.getVariableRegistry().recordException(exception);
                     } finally {
                        builder.clearSubApp();
                     }
                  }
               }
               break;
            case VARIABLES:
               PairConstraint[] variableMakers;
               // This stage uses collectVariableMakers, so the mesh velocity variables are added
               // only when a frame utility is present.
               int variableMakerCount = (variableMakers = this.collectVariableMakers()).length;

               for(int j = 0; j < variableMakerCount; ++j) {
                  PairConstraint maker = variableMakers[j];

                  try {
                     builder.updateSubApp(maker, this, null);
                     maker.applyConstraint(builder, this, null);
                  } catch (MultiphysicsException exception) {
                     builder.getVariableRegistry().recordException(exception);
                  } finally {
                     builder.clearSubApp();
                  }
               }
               break;
            case FINALIZE:
               physics.selection().useSelectionCache(false);
               break;
            default:
               break;
            }
         }
      } finally {
         this.muteMultiphysicsEvents(wasMuted);
      }

   }

   public IAutoMeshSuggestion getPhysicsMeshSuggestion(Physics physics) {
      return null;
   }

   /**
    * The interface-level suggestion comes first, followed by one per active feature that returns a
    * suggestion; null results are dropped, and an empty array is returned if none remain.
    */
   public IAutoMeshSuggestion[] getAutoMeshSuggestions(Physics physics) {
      ArrayList suggestions = new ArrayList();
      IAutoMeshSuggestion physicsSuggestion = this.getPhysicsMeshSuggestion(physics);
      if(physicsSuggestion != null) {
         suggestions.add(physicsSuggestion);
      }

      List activeFeatures = physics.feature().getActiveList();
      Iterator iterator = activeFeatures.iterator();

      while(iterator.hasNext()) {
         PhysicsFeature feature = (PhysicsFeature)iterator.next();
         IAutoMeshSuggestion featureSuggestion = feature.getApplfeature().getAutoMeshSuggestion(feature, this);
         if(featureSuggestion != null) {
            suggestions.add(featureSuggestion);
         }
      }

      return (IAutoMeshSuggestion[])suggestions.toArray(new IAutoMeshSuggestion[suggestions.size()]);
   }

   public IAutoSolverSuggestion[] getAutoSolverSuggestions(Physics physics, String studyTag) {
      return null;
   }

   public LambdaInfo getLambdaInfo() {
      Selection selection = PhysicsApiUtil.createSelection(this);
      SymbolicTensor eigenfrequency = PhysicsApiUtil.createVariableData(this, ApiVar.eigenfrequency, selection);
      SymbolicTensor lambda = new SymbolicTensor("root.lambda");
      // Pairs the eigenfrequency variable with the solver eigenvalue root.lambda through the
      // factor -2*pi*i in both directions: lambda from frequency by scaling, and frequency from
      // lambda by dividing, each taken as component 0.
      LambdaInfo.LambdaData data = new LambdaInfo.LambdaData(ApiVar.eigenfrequency.descr(), eigenfrequency.scaleBy("-2*pi*i").getComponent(new int[]{0}).toString(), eigenfrequency.getComponent(new int[]{0}).toString(), lambda.divideTerm("-2*pi*i").getComponent(new int[]{0}).toString());
      ArrayList dataList = new ArrayList();
      dataList.add(data);
      LambdaInfo info = new LambdaInfo();
      info.setLambdaData(ComAnalysisID.Eigenfrequency.id(), dataList);
      return info;
   }

   public void setDefaultProp(ApplModeID applModeID, Physics physics) {
   }

   public final boolean muteMultiphysicsEvents() {
      return this.muteEvents;
   }

   public final void muteMultiphysicsEvents(boolean mute) {
      this.muteEvents = mute;
   }

   /**
    * A given operation that is inactive for the entity's source excludes it. Otherwise a
    * non-automatic equation form decides by analysis type, and without one the entity is solved
    * for unless a given operation rejects the valid analysis types; a null operation with no
    * equation form yields true.
    */
   public boolean solveFor(IAnalysisOperation operation, IApplMode mode, ModelEntity entity) {
      if(operation != null && !operation.isActive(entity.getDerivedFrom())) {
         return false;
      } else {
         IAnalysisOperation equationFormOperation = this.getEquationFormOperation();
         if(equationFormOperation != null) {
            return equationFormOperation.isValidType(this.getValidAnalysisTypes(), entity.getDerivedFrom());
         } else {
            return operation != null && !operation.isValid(this.getValidAnalysisTypes(), entity.getDerivedFrom())?false:true;
         }
      }
   }

   /**
    * Returns -1 without a study step, for ODE-only interfaces, or when no ShapeProperty exists.
    * The study's discretization value "physics" reads the level from that property; any other
    * value is used as the tag of a discretization feature on the Physics.
    */
   public int getMaxGeomShapeOrder(StudyFeature studyFeature, Physics physics) {
      if(studyFeature != null && !this.isODEOnly() && StringUtil.contains(physics.prop().tags(), ApiRes.ShapeProperty.name())) {
         IDiscretizationInfo discretizationInfo = this.getDiscretizationInfo(null);
         String discretization = studyFeature.discretization(physics.tag());
         ParameterContainer container;
         if(discretization.equals("physics")) {
            container = physics.prop(ApiRes.ShapeProperty.name());
         } else {
            container = physics.feature(discretization);
         }

         return discretizationInfo.getShapeOrder(discretizationInfo.getLevel(container));
      } else {
         return -1;
      }
   }

   public boolean plotInSpatialFrame() {
      return false;
   }

   /**
    * The base version empties the caller's list and refuses, so a caller always sees no licenses
    * along with false.
    */
   public boolean allowsPMLsForLicenses(List<LicenseEntry> licenses) {
      licenses.clear();
      return false;
   }

   public boolean allowsIEsForLicenses(List<LicenseEntry> licenses) {
      licenses.clear();
      return false;
   }

   public SymbolicTensor getTypicalWavelength() {
      return null;
   }

   /**
    * Builds a fresh feature set from the factory and returns the first one with the given name,
    * without the dimension filter that mapFeatures applies; no match throws with the name attached
    * as the Feature parameter.
    */
   public static ApplFeatureBase createApplFeature(BaseApplMode applMode, String name) {
      ApplFeatureBase[] candidates;
      int candidateCount = (candidates = applMode.getApplModeFactory().getFeatureFactory(applMode).createFeatures(applMode)).length;

      for(int i = 0; i < candidateCount; ++i) {
         ApplFeatureBase candidate = candidates[i];
         if(candidate.getName().equals(name)) {
            return candidate;
         }
      }

      PhysicsAPIException exception = new PhysicsAPIException("Failed_to_create_feature");
      exception.addParameterPair("Feature", name);
      throw exception;
   }

   public IApplMode.GeometricNonlinType inducesGeometricNonlinearity() {
      return IApplMode.GeometricNonlinType.NEVER;
   }

   public OverrideInfo getOverrideInfo() {
      return null;
   }

   /**
    * Empty hook that subclasses override to finish setting up a newly created Physics.
    */
   public void postCreateInit(Physics physics) {
   }
}
