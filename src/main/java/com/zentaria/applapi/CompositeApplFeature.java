/*
 * Combines several sub-features into one multiphysics feature by asking each entry of subFeatures2
 * the same question and merging the answers: lists are concatenated, sets are intersected, flags
 * are reduced with any or all, and events are forwarded in array order. Empty protected hooks let
 * subclasses add their own items to the merged lists. getShapeContributions and
 * getVariableContributions each clear and refill applModeIds, which getApplModeId then reads, so a
 * lookup reflects whichever of the two ran last. mergeSubFeatures runs only when
 * shouldMergeFeatures returns true, and then replaces matching physics features with one combined
 * feature.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.util.DuplicateParameterException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

public abstract class CompositeApplFeature extends ApplFeatureBase {
   /**
    * Sub-features whose answers are combined; their array order sets the order of concatenated
    * lists, of forwarded events and of the per-index search in findBestSelection.
    */
   protected ApplFeatureBase[] subFeatures2;
   /**
    * The multiphysics mode passed to the constructor, kept here for the getSubAppsWithFeature and
    * getApplModeID lookups.
    */
   protected MultiphysicsMode multiphysicsMode;
   /**
    * Maps each contribution from the last getShapeContributions or getVariableContributions call
    * to the ID of the mode it belongs to; a contribution with no entry resolves to null in
    * getApplModeId.
    */
   protected HashMap<ModelEntity2, String> applModeIds;

   public CompositeApplFeature(String name, String descr, String applFeatureID, MultiphysicsMode multiphysicsMode, ApplFeatureBase... feats) {
      super(name, descr, applFeatureID, multiphysicsMode);
      this.applModeIds = new HashMap();
      // The varargs array is stored as given, so a caller passing an explicit array shares it with
      // this object.
      this.subFeatures2 = feats;
      this.multiphysicsMode = multiphysicsMode;
   }

   public CompositeApplFeature(ResourceDataBase rdb, MultiphysicsMode multiphysicsMode, ApplFeatureBase... feats) {
      super(rdb, multiphysicsMode);
      this.applModeIds = new HashMap();
      this.subFeatures2 = feats;
      this.multiphysicsMode = multiphysicsMode;
   }

   @Override
   public void postLoadMigrate(PhysicsFeature fea, int dim, int version) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         af.postLoadMigrate(fea, dim, version);
      }

   }

   @Override
   protected ParamRegistry createSpec() {
      return new ParamMergeDB();
   }

   @Override
   public final int[] computeEDims(BaseApplMode mode, int dim) {
      // Starts from the dimensions ArrayUtils.range builds up to the mode's maximum space
      // dimension and intersects them with each sub-feature's dims, so only dimensions every
      // sub-feature accepts remain; for example, sub results {2,3} and {1,2} leave {2}, and with
      // no sub-features the starting range is returned.
      int[] edims = ArrayUtils.range(0, 1, mode.getSDimMax());
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         edims = ArrayUtils.intersect(edims, af.computeEDims(mode, dim));
      }

      return edims;
   }

   @Override
   protected String[] getDefaultFeatureIDs(IApplMode mode, int spaceDim) {
      // IDs are concatenated in sub-feature order, and duplicates across sub-features are kept.
      List<String> defFeats = new ArrayList();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         defFeats.addAll(Arrays.asList(af.getDefaultFeatureIDs(mode, spaceDim)));
      }

      return defFeats.toArray(new String[defFeats.size()]);
   }

   @Override
   public ApplFeatureBase[] getChildFeatures(BaseApplMode mode) {
      List<ApplFeatureBase> fx = new ArrayList();
      // The cast requires the mode to be a MultiphysicsMode; the subclass hook runs first, so its
      // features come before the sub-features' children.
      this.collectFeatures(fx, (MultiphysicsMode)mode);
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         // Each sub-feature builds its feature map for the mode's space-dimension type before its
         // children are read.
         af.buildFeatureMap(mode, mode.getSDimType());
         ApplFeatureBase[] children;
         int childCount = (children = af.getChildFeatures(mode)).length;

         for(int j = 0; j < childCount; ++j) {
            ApplFeatureBase af1 = children[j];
            fx.add(af1);
         }
      }

      // These are appended after all children, so an extra feature that shares a child's name
      // takes that child's slot in the result.
      this.addExtraFeatures(fx, (MultiphysicsMode)mode);
      // Later features with the same name replace earlier ones, keeping first insertion order
      LinkedHashMap<String, ApplFeatureBase> vx = new LinkedHashMap(fx.size());
      Iterator it = fx.iterator();

      while(it.hasNext()) {
         ApplFeatureBase v = (ApplFeatureBase)it.next();
         vx.put(v.getName(), v);
      }

      return vx.values().toArray(new ApplFeatureBase[0]);
   }

   protected void collectFeatures(List<ApplFeatureBase> childFeatures, MultiphysicsMode mode) {
   }

   protected void addExtraFeatures(List<ApplFeatureBase> defFeatures1, MultiphysicsMode mode) {
   }

   @Override
   public ModelContributor[] getShapeContributions(PhysicsFeature fea, BaseApplMode owner) {
      List<ModelContributor> cc = new ArrayList();
      // Cleared here, so mappings from an earlier getShapeContributions or
      // getVariableContributions call are lost.
      this.applModeIds.clear();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         // These are the sub-apps that carry this sub-feature; they are used only when the
         // sub-feature reports the multiphysics mode's own ID.
         BaseApplMode[] ownerMode = this.multiphysicsMode.getSubAppsWithFeature(af.getName());
         String applModeID = af.getApplModeID().getID();
         ModelContributor[] contributions;
         int contributionCount = (contributions = af.getShapeContributions(fea, owner)).length;

         for(int j = 0; j < contributionCount; ++j) {
            ModelContributor pc = contributions[j];
            // A sub-feature from another mode maps its contributions to its own mode ID; one
            // reporting the multiphysics mode's ID maps to the owning sub-app only when exactly
            // one sub-app carries the feature, and otherwise gets no entry.
            if (!this.multiphysicsMode.getApplModeID().getID().equals(applModeID)) {
               this.applModeIds.put(pc, applModeID);
            } else if (ownerMode.length == 1) {
               this.applModeIds.put(pc, ownerMode[0].getApplModeID().getID());
            }

            cc.add(pc);
         }
      }

      // The subclass hook sees the sub-features' contributions and can append its own, which get
      // no mode mapping.
      this.addContributors(fea, owner, cc);
      return cc.toArray(new ModelContributor[cc.size()]);
   }

   protected void addContributors(PhysicsFeature fea, BaseApplMode owner, List<ModelContributor> cc) {
   }

   @Override
   public PairConstraint[] getVariableContributions(PhysicsFeature fea, BaseApplMode owner) {
      List<PairConstraint> cc = new ArrayList();
      // Uses the same mapping rule as getShapeContributions, and also discards that method's
      // mappings.
      this.applModeIds.clear();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         BaseApplMode[] ownerMode = this.multiphysicsMode.getSubAppsWithFeature(af.getName());
         String applModeID = af.getApplModeID().getID();
         PairConstraint[] contributions;
         int contributionCount = (contributions = af.getVariableContributions(fea, owner)).length;

         for(int j = 0; j < contributionCount; ++j) {
            PairConstraint pc = contributions[j];
            if (!this.multiphysicsMode.getApplModeID().getID().equals(applModeID)) {
               this.applModeIds.put(pc, applModeID);
            } else if (ownerMode.length == 1) {
               this.applModeIds.put(pc, ownerMode[0].getApplModeID().getID());
            }

            cc.add(pc);
         }
      }

      // Constraints added by the subclass hook come after the sub-features' constraints and get no
      // mode mapping.
      this.addPhysicsItems(fea, owner, cc);
      return cc.toArray(new PairConstraint[0]);
   }

   protected void addPhysicsItems(PhysicsFeature fea, BaseApplMode owner, List<PairConstraint> cc) {
   }

   @Override
   public final IApplFeature.Type getType() {
      // Starts at the last Type constant and keeps the lowest ordinal found among the
      // sub-features; sub types at ordinals 3 and 1 give the ordinal-1 type, and no sub-features
      // give the last constant.
      IApplFeature.Type t = IApplFeature.Type.values()[IApplFeature.Type.values().length - 1];
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         if (af.getType().ordinal() < t.ordinal()) {
            t = af.getType();
         }
      }

      return t;
   }

   @Override
   protected ApplModeListener[] createDefaultFeatures() {
      List<ApplModeListener> v = new ArrayList();
      // A fresh ParamMergeDB collects the parameters each listener registers; tuple holds its
      // counts from before the current listener, so the listener's own changes can be detected.
      ParamMergeDB spec = new ParamMergeDB();
      int[] tuple = spec.getCounts();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         ApplModeListener[] listeners;
         int listenerCount = (listeners = af.createDefaultFeatures()).length;

         for(int j = 0; j < listenerCount; ++j) {
            ApplModeListener al = listeners[j];

            try {
               // onStart registers the listener's parameters into spec; when it throws
               // DuplicateParameterException, the listener is neither added nor passed to
               // insertParamDef.
               al.onStart(spec, this.multiphysicsMode);
               int[] newTuple = spec.getCounts();
               // A change in the third or fourth count is handed to insertParamDef instead of being added
               if (newTuple[2] != tuple[2] || newTuple[3] != tuple[3]) {
                  this.insertParamDef(v, al, tuple, newTuple);
               } else {
                  v.add(al);
               }

               // The baseline moves forward, so the next listener is compared only with its own
               // additions.
               tuple = newTuple;
            } catch (DuplicateParameterException ex) {
               // Re-reads the counts so the baseline matches spec even after a failed onStart.
               tuple = spec.getCounts();
            }
         }
      }

      // The subclass hook receives the full list only after every sub-feature's listeners have
      // been processed.
      this.postProcessParamDefs(v);
      return v.toArray(new ApplModeListener[v.size()]);
   }

   protected void insertParamDef(List<ApplModeListener> v, ApplModeListener paramDef, int[] baseTuple, int[] newTuple) {
   }

   protected void postProcessParamDefs(List<ApplModeListener> v) {
   }

   @Override
   protected EventHandlerBase[] getEntityHandlers(BaseApplMode mode, PhysicsFeature owner) {
      // Handlers are concatenated in sub-feature order, and then the subclass hook appends its
      // own.
      List<EventHandlerBase> v = new ArrayList();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         EventHandlerBase[] handlers;
         int handlerCount = (handlers = af.getEntityHandlers(mode, owner)).length;

         for(int j = 0; j < handlerCount; ++j) {
            EventHandlerBase eh = handlers[j];
            v.add(eh);
         }
      }

      this.addSolverItems(mode, owner, v);
      return v.toArray(new EventHandlerBase[0]);
   }

   protected void addSolverItems(BaseApplMode mode, PhysicsFeature owner, List<EventHandlerBase> v) {
   }

   /**
    * Each pass asks findBestSelection for one physics feature per sub-feature. When a full set is
    * found, a new feature with a unique tag derived from the short name gets their common
    * selection and every parameter value it also defines. The originals are then removed, so the
    * next pass searches only the remaining features.
    */
   public void mergeSubFeatures(MultiphysicsMode modePar) {
      if (this.shouldMergeFeatures()) {
         Vector<PhysicsFeature> features = new Vector();
         Physics mode = modePar.getModelApplMode();

         Selection selection;
         while((selection = this.findBestSelection(0, mode, features, (Selection)null)) != null) {
            // The combined feature is built only when every sub-feature got a match, and features
            // then holds exactly one entry per sub-feature index.
            if (this.subFeatures2.length == features.size()) {
               String multiphysicsFeatureTag = mode.feature().uniquetag(this.getShortName());
               PhysicsFeature multiphysicsFeature = mode.feature().create(multiphysicsFeatureTag, this.getName());
               SelectionUtils.copySelection(selection, multiphysicsFeature.selection());
               Iterator it = features.iterator();

               while(it.hasNext()) {
                  PhysicsFeature fx = (PhysicsFeature)it.next();
                  String[] params;
                  int paramCount = (params = fx.params()).length;

                  for(int j = 0; j < paramCount; ++j) {
                     String p = params[j];
                     // Parameters the new feature does not define are dropped; when several
                     // originals define the same parameter, the later one in features wins.
                     if (multiphysicsFeature.hasParam(p)) {
                        multiphysicsFeature.set(p, fx.getDblStringArray(p));
                     }
                  }

                  mode.feature().remove(fx.tag());
               }

               // Cleared so the next search fills the slots from index zero again.
               features.clear();
            }
         }
      }

   }

   /**
    * Returns false by default; subclasses override it to enable mergeSubFeatures.
    */
   public boolean shouldMergeFeatures() {
      return false;
   }

   // Picks, per sub-feature, the matching physics feature whose selection overlaps the previous ones the most
   private Selection findBestSelection(int index, Physics owner, Vector<PhysicsFeature> features, Selection existingSelection) {
      // Recursion stops after the last sub-feature, or when the previous index found no match and
      // features is therefore shorter than index; the selection reached so far is returned.
      if (index != this.subFeatures2.length && index <= features.size()) {
         Selection bestSelection = null;
         Iterator it = owner.feature().iterator();

         while(it.hasNext()) {
            PhysicsFeature fx = (PhysicsFeature)it.next();
            if (this.subFeatures2[index].getName().equals(fx.getApplfeatureID())) {
               // A candidate is scored by how much its selection overlaps the selection chosen for
               // the earlier indices.
               Selection thisSelection = fx.selection().intersection(existingSelection);
               // Keeps the candidate whose overlap has the most entities at its entity dimension;
               // on a tie the first one found stays.
               if (bestSelection == null || thisSelection.entities(fx.getEdim()).length > bestSelection.entities(fx.getEdim()).length) {
                  // Fills slot index, appending on the first match and overwriting on a better
                  // one, so features holds one entry per index searched.
                  if (features.size() == index) {
                     features.add(fx);
                  } else {
                     features.set(index, fx);
                  }

                  bestSelection = thisSelection;
               }
            }
         }

         // When nothing matched at this index, bestSelection is null and the next call returns it
         // at once, which ends the loop in mergeSubFeatures.
         return this.findBestSelection(index + 1, owner, features, bestSelection);
      } else {
         return existingSelection;
      }
   }

   @Override
   public final String[] getFieldTags() {
      // The LinkedHashSet drops repeated tags and keeps the order in which each tag first appears.
      LinkedHashSet<String> v = new LinkedHashSet();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         v.addAll(Arrays.asList(af.getFieldTags()));
      }

      return v.toArray(new String[0]);
   }

   @Override
   public DomainType[] computeDomainTypes(int sdim, BaseApplMode mode) {
      DomainTypeClassifier classifier = mode.getDomainClassifier();
      LinkedHashSet<DomainType> result = new LinkedHashSet();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         DomainType[] intermediate;
         // The first sub-feature with any types seeds the result. Each later one keeps, for every
         // related pair, whichever type derives from the other, and drops unrelated types; for
         // example, previous {A} and new {B}, where B derives from A, leave {B}. If the result
         // empties, the next sub-feature seeds it afresh.
         if (result.size() > 0) {
            intermediate = result.toArray(new DomainType[0]);
            result.clear();
            DomainType[] types;
            int typeCount = (types = af.computeDomainTypes(sdim, mode)).length;

            for(int j = 0; j < typeCount; ++j) {
               DomainType dt = types[j];
               DomainType[] previous;
               int previousCount = (previous = intermediate).length;

               for(int m = 0; m < previousCount; ++m) {
                  DomainType dt2 = previous[m];
                  if (classifier.derivesFrom(dt2, dt, sdim)) {
                     result.add(dt2);
                  } else if (classifier.derivesFrom(dt, dt2, sdim)) {
                     result.add(dt);
                  }
               }
            }
         } else {
            intermediate = af.computeDomainTypes(sdim, mode);
            result.addAll(Arrays.asList(intermediate));
         }
      }

      // When no sub-feature contributes a type, the base class's types are used.
      if (result.size() == 0) {
         return super.computeDomainTypes(sdim, mode);
      } else {
         return result.toArray(new DomainType[0]);
      }
   }

   @Override
   public final AnalysisID[] getValidAnalysisTypes(IApplMode owner) {
      // Stays null until the first sub-feature seeds it. Later sub-features keep only types
      // already present, so the result is the intersection, ordered as the latest sub-feature
      // lists them.
      HashSet<AnalysisID> v = null;
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         if (v != null) {
            HashSet<AnalysisID> vv = new LinkedHashSet();
            AnalysisID[] types;
            int typeCount = (types = af.getValidAnalysisTypes(owner)).length;

            for(int j = 0; j < typeCount; ++j) {
               AnalysisID s = types[j];
               if (v.contains(s)) {
                  vv.add(s);
               }
            }

            v = vv;
         } else {
            v = new LinkedHashSet(Arrays.asList(af.getValidAnalysisTypes(owner)));
         }
      }

      return v.toArray(new AnalysisID[0]);
   }

   /**
    * Returns the mode ID recorded by the last contribution call, or null for a null or unmapped
    * entity.
    */
   final String getApplModeId(ModelEntity2 pc) {
      return pc != null ? this.applModeIds.get(pc) : null;
   }

   /**
    * Returns the sub-apps for the first sub-feature whose feature names include name; a null or
    * unmatched name gives an empty array.
    */
   public final BaseApplMode[] getModesByFeatureName(String name) {
      if (name != null) {
         ApplFeatureBase[] subs;
         int count = (subs = this.subFeatures2).length;

         for(int k = 0; k < count; ++k) {
            ApplFeatureBase af = subs[k];
            if (StringUtil.contains(af.getFeatureNames(), name)) {
               return this.multiphysicsMode.getSubAppsWithFeature(af.getName());
            }
         }
      }

      return new BaseApplMode[0];
   }

   @Override
   public boolean useModelInputs() {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         if (af.useModelInputs()) {
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean includeCoordinateSystemSetting() {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         if (!af.includeCoordinateSystemSetting()) {
            return false;
         }
      }

      return true;
   }

   @Override
   protected void onEntityEvent(ModelEntityEvent evt, PhysicsFeature owner, BaseApplMode mode) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         af.onEntityEvent(evt, owner, mode);
      }

   }

   @Override
   protected void onEntityListEvent(ModelEntityListEvent evt, PhysicsFeature owner, BaseApplMode mode) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         af.onEntityListEvent(evt, owner, mode);
      }

   }

   @Override
   protected void onParameterEvent(ParameterEvent evt, PhysicsFeature owner, BaseApplMode mode) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         af.onParameterEvent(evt, owner, mode);
      }

   }

   @Override
   protected void onPropertyEvent(PropertyEvent evt, PhysicsFeature pf, BaseApplMode mode) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         af.onPropertyEvent(evt, pf, mode);
      }

   }

   @Override
   protected void registerEventHandlers(ModelEventManager ml, BaseApplMode owner, PhysicsFeature feature) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase feat = subs[k];
         feat.registerEventHandlers(ml, owner, feature);
      }

   }

   @Override
   public final boolean isPairFeature() {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase feat = subs[k];
         if (feat.isPairFeature()) {
            return true;
         }
      }

      return false;
   }

   @Override
   public FeatureList getStudyFeatureList(StudyFeature study, PhysicsFeature fea, BaseApplMode owner) {
      // Concatenates each sub-feature's study features into one list.
      FeatureList result = new FeatureList();
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase feat = subs[k];
         FeatureList intermediate = feat.getStudyFeatureList(study, fea, owner);
         result.addAll(intermediate);
      }

      return result;
   }

   @Override
   public AbstractDim[] getValueSpecs(PhysicsFeature fea) {
      // Every sub-feature must return value specs of equal length that are equal element by
      // element, or PhysicsAPIException is thrown; when they match, the first sub-feature's array
      // is returned.
      if (this.subFeatures2.length == 0) {
         return new AbstractDim[0];
      } else {
         AbstractDim[] dims = this.subFeatures2[0].getValueSpecs(fea);

         for(int i = 1; i < this.subFeatures2.length; ++i) {
            AbstractDim[] tempResult = this.subFeatures2[i].getValueSpecs(fea);
            if (tempResult.length != dims.length) {
               throw new PhysicsAPIException("Different_SDims_returned_by_subfeatures_to_a_multiphysics_feature");
            }

            for(int n = 0; n < tempResult.length; ++n) {
               if (!tempResult[n].equals(dims[n])) {
                  throw new PhysicsAPIException("Different_SDims_returned_by_subfeatures_to_a_multiphysics_feature");
               }
            }
         }

         return dims;
      }
   }

   @Override
   public boolean collectLicenses(PhysicsFeature fea, List<LicenseInfo> licenses) {
      licenses.clear();
      boolean result = true;
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         List<LicenseInfo> licensesTmp = new ArrayList();
         if (!af.collectLicenses(fea, licensesTmp)) {
            result = false;
         }

         licenses.addAll(licensesTmp);
      }

      return result;
   }

   @Override
   public boolean collectOptionalLicenses(PhysicsFeature fea, List<LicenseInfo> licenses) {
      licenses.clear();
      boolean result = true;
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         List<LicenseInfo> licensesTmp = new ArrayList();
         if (!af.collectOptionalLicenses(fea, licensesTmp)) {
            result = false;
         }

         licenses.addAll(licensesTmp);
      }

      return result;
   }

   @Override
   public boolean useCustomizedGui(IApplMode owner) {
      ApplFeatureBase[] subs;
      int count = (subs = this.subFeatures2).length;

      for(int k = 0; k < count; ++k) {
         ApplFeatureBase af = subs[k];
         if (af.useCustomizedGui(owner)) {
            return true;
         }
      }

      return false;
   }
}
