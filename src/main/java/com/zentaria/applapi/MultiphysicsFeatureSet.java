/*
 * Builds the feature list of a multiphysics mode by combining the mode's own features with those
 * made by each sub-mode's feature factory, then folding features that share a name into one merged
 * feature. Each override casts the given mode to MultiphysicsMode, walks its sub-modes in order
 * and asks each sub-mode's factory for the matching result. Subclasses supply the mode's own
 * features through collectModeFeatures and may reshape the combined list in postProcessFeatures
 * before merging. Domain names come from the subclass's getDomainNames overload, or else from the
 * sub-modes filtered by the mode's feature names.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.handlers.FeatureHandler;
import com.zentaria.applapi.stdfeatures.AxialSymmetry;
import com.zentaria.applapi.stdfeatures.AxisymmetricMultiphysicsFeature;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiphysicsFeatureSet extends FeatureFactory {

  @Override
  protected final ApplFeatureBase[] createFeatures(BaseApplMode mode_) {
    List<ApplFeatureBase> featureList = new ArrayList<ApplFeatureBase>();
    MultiphysicsMode mode = (MultiphysicsMode) mode_;

    // The mode's own features are collected first so their names are in modelFeatures before any
    // sub-mode feature is appended.
    collectModeFeatures(featureList, mode);
    HashSet<String> modelFeatures = new HashSet<String>();
    for (ApplFeatureBase f : featureList) {
      modelFeatures.add(f.getName());
    }
    // The factory is looked up with the multiphysics mode, while the features are created for the
    // sub-mode.
    for (BaseApplMode subMode : mode.getSubApps()) {
      for (ApplFeatureBase f : subMode.getApplModeFactory().getFeatureFactory(mode).createFeatures(subMode)) {
        featureList.add(f);
      }
    }

    // Runs before the merge, so anything this hook adds, removes or renames takes part in
    // duplicate detection.
    postProcessFeatures(featureList, mode);
    // Now merge multi-source features if necessary
    Map<String, List<ApplFeatureBase>> duplicates = new LinkedHashMap<String, List<ApplFeatureBase>>();
    Map<String, ApplFeatureBase> noDuplicates = new LinkedHashMap<String, ApplFeatureBase>(featureList.size());

    // The first feature of a name goes to noDuplicates; a later one moves the first into a
    // duplicates list and joins it. Example: sub-modes A and B both give "Wall": A's lands in
    // noDuplicates, B's moves both into duplicates["Wall"] = [A, B], and a third from C is
    // appended since remove then finds nothing. Names of the mode's own features are never merged:
    // later features with such a name are dropped.
    for (ApplFeatureBase f : featureList) {
      if (!noDuplicates.containsKey(f.getName()) && !duplicates.containsKey(f.getName())) {
        noDuplicates.put(f.getName(), f);
      } else {
        if (!modelFeatures.contains(f.getName())) {
          List<ApplFeatureBase> dList = duplicates.get(f.getName());

          if (dList == null) {
            dList = new ArrayList<ApplFeatureBase>();
            duplicates.put(f.getName(), dList);
          }
          // Only the first repeat finds the earlier entry here, so it is moved into the list
          // exactly once.
          ApplFeatureBase prev = noDuplicates.remove(f.getName());
          if (prev != null) {
            dList.add(prev);
          }
          dList.add(f);
        }
      }
    }
    // The merged type follows the first entry: a field-mode feature gives a MultiSourcePair,
    // anything else a CompositeApplFeature that asks for no licenses; name, description and short
    // name also come from the first entry.
    for (List<ApplFeatureBase> equals : duplicates.values()) {
      ApplFeatureBase merged;
      if (equals.get(0) instanceof AbstractFieldApplMode) {
        merged = new MultiSourcePair(equals.get(0).getName(),
            equals.get(0).getDescr(), equals.get(0).getShortName(), mode,
            equals.toArray(new ApplFeatureBase[0]));
      } else {
        merged = new CompositeApplFeature(equals.get(0).getName(),
            equals.get(0).getDescr(), equals.get(0).getShortName(), mode,
            equals.toArray(new ApplFeatureBase[0])) {
          @Override
          public LicenseType[] licenseRequirements() {
            return new LicenseType[0];
          }
        };
      }
      // The key was removed from this LinkedHashMap earlier, so the merged feature is appended at
      // the end instead of at its first position.
      noDuplicates.put(equals.get(0).getName(), merged);
    }
    return noDuplicates.values().toArray(new ApplFeatureBase[noDuplicates.size()]);
  }

  @Override
  protected ApplFeatureBase continuityFeature(BaseApplMode mode_) {
    // Sub-modes without a continuity feature return null and are skipped; two or more results are
    // wrapped in one MultiSourcePair named Continuity, one is returned as is, none gives null.
    List<ApplFeatureBase> features = new ArrayList<ApplFeatureBase>();
    MultiphysicsMode mode = (MultiphysicsMode) mode_;
    BaseApplMode[] subApps;
    int j = (subApps = mode.getSubApps()).length;
    for (int i = 0; i < j; i++) {
      BaseApplMode subMode = subApps[i];
      ApplFeatureBase subFeature = subMode.getApplModeFactory().getFeatureFactory(mode).continuityFeature(subMode);
      if (subFeature != null) {
        features.add(subFeature);
      }
    }
    if (features.size() > 1) {
      return new MultiSourcePair(VariableDB.ApiRes.Continuity.name(), VariableDB.ApiRes.Continuity.descr(),
          VariableDB.ApiRes.Continuity.shortName(), mode,
          features.toArray(new ApplFeatureBase[0]));
    }
    if (features.size() == 1) {
      return features.get(0);
    }
    return null;
  }

  @Override
  protected ApplFeatureBase[] namedFeatures(final BaseApplMode mode_, HashSet<String> suppressClasses) {
    // Unlike createFeatures, the factory here is looked up with the sub-mode itself; names in
    // suppressClasses are passed down and filtered out again here.
    List<ApplFeatureBase> allFeatures = new ArrayList();
    MultiphysicsMode mode = (MultiphysicsMode) mode_;
    BaseApplMode[] subApps;
    int j = (subApps = mode.getSubApps()).length;
    for (int i = 0; i < j; i++) {
      BaseApplMode subMode = subApps[i];
      for (ApplFeatureBase f : subMode.getApplModeFactory().getFeatureFactory(subMode).namedFeatures(subMode, suppressClasses)) {
        if (!suppressClasses.contains(f.getName())) {
          allFeatures.add(f);
        }
      }
    }
    // Same merge as in createFeatures, but without an exception for the mode's own features, and
    // every group of equal names becomes a MultiSourcePair.
    Map<String, List<ApplFeatureBase>> duplicates = new LinkedHashMap();
    Map<String, ApplFeatureBase> noDuplicates = new LinkedHashMap(allFeatures.size());
    for (ApplFeatureBase f : allFeatures) {
      if (!noDuplicates.containsKey(f.getName()) && !duplicates.containsKey(f.getName())) {
        noDuplicates.put(f.getName(), f);
      } else {
        List<ApplFeatureBase> dList = (List) duplicates.get(f.getName());
        if (dList == null) {
          dList = new ArrayList();
          duplicates.put(f.getName(), dList);
        }
        ApplFeatureBase prev = noDuplicates.remove(f.getName());
        if (prev != null) {
          dList.add(prev);
        }
        dList.add(f);
      }
    }
    for (List<ApplFeatureBase> equals : duplicates.values()) {
      ApplFeatureBase merged = new MultiSourcePair(equals.get(0).getName(),
          equals.get(0).getDescr(), equals.get(0).getShortName(),
          mode, equals.toArray(new ApplFeatureBase[0]));
      noDuplicates.put(equals.get(0).getName(), merged);
    }
    return noDuplicates.values().toArray(new ApplFeatureBase[noDuplicates.size()]);
  }

  @Override
  protected ApplFeatureBase symmetryFeature(BaseApplMode mode_) {
    MultiphysicsMode mode = (MultiphysicsMode) mode_;
    ApplFeatureBase rotSym = null;
    BaseApplMode[] subApps;
    // A candidate counts unless it is an AxialSymmetry for which isOfSameClass(subMode) holds; a
    // second counting candidate throws, so at most one sub-mode may supply its own symmetry
    // feature.
    int j = (subApps = mode.subApps).length;
    for (int i = 0; i < j; i++) {
      BaseApplMode subMode = subApps[i];
      ApplFeatureBase candidate = subMode.getApplModeFactory().getFeatureFactory(subMode).symmetryFeature(subMode);
      if ((candidate != null)
          && ((!(candidate instanceof AxialSymmetry)) || (!((AxialSymmetry) candidate).isOfSameClass(subMode)))) {
        if (rotSym != null) {
          throw new IllegalStateException(
              "Could not determine which axial symmetry feature to use. Overload getAxialSymmetryFeature to specify which one to use.");
        }
        rotSym = candidate;
      }
    }
    // One counting candidate is wrapped for the whole mode; otherwise a plain AxialSymmetry of the
    // mode is returned.
    if (rotSym != null) {
      return new AxisymmetricMultiphysicsFeature(mode, rotSym);
    }
    return new AxialSymmetry(mode_);
  }

  /**
   * Must add the multiphysics mode's own features; these win over same-named sub-mode features in
   * createFeatures.
   */
  protected abstract void collectModeFeatures(List<ApplFeatureBase> features, MultiphysicsMode mode);

  protected void postProcessFeatures(List<ApplFeatureBase> featureList, MultiphysicsMode mode) {
  }

  @Override
  protected final String[] getDomainNames(BaseApplMode mode_, DomainType domainType, int edim) {
    MultiphysicsMode mode = (MultiphysicsMode) mode_;
    // Calls the abstract overload; a non-null result replaces the fallback, which keeps each
    // sub-mode's names that also appear in the mode's feature names, in sub-mode order and without
    // removing repeats.
    String[] specific = getDomainNames(mode, domainType, edim);
    if (specific != null) {
      return specific;
    }
    String[] modeFeatures = mode.getFeatureNames();
    List<String> result = new ArrayList<String>();
    BaseApplMode[] subApps;
    int j = (subApps = mode.getSubApps()).length;
    for (int i = 0; i < j; i++) {
      BaseApplMode subMode = subApps[i];
      String[] subFeatures = getModeDomainNames(subMode, mode, domainType, edim);
      if (subFeatures != null) {
        for (String f : subFeatures) {
          if (StringUtil.contains(modeFeatures, f)) {
            result.add(f);
          }
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }

  protected final String[] getModeDomainNames(BaseApplMode subMode, MultiphysicsMode mode, DomainType domainType,
      int edim) {
    // The factory is looked up with the multiphysics mode and asked for the sub-mode's names; a
    // null result is skipped by the caller.
    return subMode.getApplModeFactory().getFeatureFactory(mode).domainNames(subMode, domainType, edim);
  }

  protected abstract String[] getDomainNames(MultiphysicsMode mode, DomainType domainType, int edim);

  @Override
  protected FeatureHandler heatFeature(BaseApplMode mode) {
    return new MultiphysicsFeatureHandler(mode);
  }
}
