/*
 * Combines several sub-features into one composite feature that acts as a source-destination
 * accessor. License requirements and overwrite relations are merged across all sub-features, in
 * order and without duplicates. Each accessor query is forwarded to a single sub-feature chosen by
 * findSourceFeature. The value specification comes from the owning mode's selected frame rather
 * than from any sub-feature.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class MultiSourcePair extends CompositeApplFeature implements PhysicsFeatureAccessor {
	
	public MultiSourcePair(String name, String descr, String shortName, MultiphysicsMode mode, ApplFeatureBase[] subfeatures) {
		super(name, descr, shortName, mode, subfeatures);
	}

	@Override
	public LicenseType[] licenseRequirements() {
		// LinkedHashSet keeps the first-seen order across sub-features while dropping repeated
		// license types.
		HashSet<LicenseType> licenses = new LinkedHashSet<LicenseType>();
		for (ApplFeatureBase feat : this.subFeatures2)
			licenses.addAll(Arrays.asList(feat.licenseRequirements()));
		return licenses.toArray(new LicenseType[licenses.size()]);
	}

	@Override
	public SymbolicTensor makeVariableExpression(PhysicsFeature feature, boolean destIsGiven, boolean selectionOnly) {
		return findSourceFeature().makeVariableExpression(feature, destIsGiven, selectionOnly);
	}

	@Override
	public Selection getDestinationSelection(PhysicsFeature feature) {
		return findSourceFeature().getDestinationSelection(feature);
	}

	@Override
	public String getBaseExpression(PhysicsFeature feature, boolean destIsGiven) {
		return findSourceFeature().getBaseExpression(feature, destIsGiven);
	}

	@Override
	public Selection getSourceSelection(PhysicsFeature feature) {
		return findSourceFeature().getSourceSelection(feature);
	}

	@Override
	public boolean isPairIndexSet() {
		return findSourceFeature().isPairIndexSet();
	}

	@Override
	public boolean allowsEmptySelection() {
		return findSourceFeature().allowsEmptySelection();
	}
	
	/**
	 * Prefers the first accessor sub-feature whose pair index is set, and otherwise falls back to
	 * the first accessor found. For example, with accessors A (unset) and B (set), B is returned;
	 * with both unset, A is returned. It throws if no sub-feature is an accessor, so every
	 * forwarding method above fails the same way.
	 */
	private PhysicsFeatureAccessor findSourceFeature() {
		PhysicsFeatureAccessor result = null;
		for (ApplFeatureBase feat : this.subFeatures2) {
			if (feat instanceof PhysicsFeatureAccessor) {
				PhysicsFeatureAccessor acc = (PhysicsFeatureAccessor)feat;
				if (acc.isPairIndexSet())
					return acc;
				if (result==null)
					result = acc;
			}
		}
		if (result!=null)
			return result;
		throw new RuntimeException("Cannot find any source-destination features");
	}

	@Override
	public String[] getOverwrites(IApplMode mode, int lowerDim) {
		HashSet<String> featureNames = new LinkedHashSet<String>();
		for (ApplFeatureBase feature : this.subFeatures2) 
			featureNames.addAll(Arrays.asList(feature.getOverwrites(mode, lowerDim)));
		return featureNames.toArray(new String[featureNames.size()]);
	}

	@Override
	public String[] getOverwrittenBy(IApplMode mode, int lowerDim) {
		HashSet<String> featureNames = new LinkedHashSet<String>();
		for (ApplFeatureBase feature : this.subFeatures2)
			featureNames.addAll(Arrays.asList(feature.getOverwrittenBy(mode, lowerDim)));
		return featureNames.toArray(new String[featureNames.size()]);
	}
	
	@Override
	public AbstractDim[] getValueSpecs(PhysicsFeature feature) {
		// The frame type is read from the feature's application mode, cast to BaseApplMode, and
		// yields a single scaling spatial dimension.
		FrameType fType = ((BaseApplMode)feature.getApplmode().getApp()).getSelectedFrameType();
		return new AbstractDim[] {
				PhysicsApiUtil.getScalingSpatialDim(feature, fType)
		};
	}
}
