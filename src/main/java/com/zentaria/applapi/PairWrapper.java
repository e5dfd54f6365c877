/*
 * Wraps an existing feature (primary) so it can act as a pair feature, optionally combined with a
 * second feature (secondary) that supplies pair-specific behaviour. Its name and short name are
 * the primary's, prefixed by the pair resource strings. Most queries and event callbacks are
 * forwarded to primary, often after the superclass has run. Overwrites, field names and the pair
 * index come from secondary when it is present, and shape and variable contributions list
 * secondary's entries before primary's.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Map;

public class PairWrapper extends PairFeature {
	protected ApplFeatureBase primary;
	protected ApplFeatureBase secondary;
	
	public PairWrapper(BaseApplMode mode, ApplFeatureBase primary, ApplFeatureBase secondary) {
		super(new PairResource(primary), mode);
		this.primary = primary;
		this.secondary = secondary;
	}
	
	/**
	 * Captures the primary's name, description and short name once, at construction. The pair name
	 * and short name are these values prefixed by the Pair resource's name and short name, while
	 * the description is used as is.
	 */
	private static class PairResource implements ResourceDataBase {
		private String featureName;
		private String featureDescr;
		private String featureShortName;
		
		public PairResource(ApplFeatureBase feature) {
			this.featureName = feature.getName();
			this.featureDescr = feature.getDescr();
			this.featureShortName = feature.getShortName();
		}

		@Override
		public String descr() {
			return featureDescr;
		}

		@Override
		public String name() {
			return VariableDB.ApiRes.Pair.name()+featureName;
		}

		@Override
		public String shortName() {
			return VariableDB.ApiRes.Pair.shortName()+featureShortName;
		}
	}
	
	@Override
	public SDimType[] getSDimTypes() {
		// Only space dimensions supported both by the pair feature and by the primary are allowed.
		return (SDimType[])ArrayUtils.intersection(super.getSDimTypes(), primary.getSDimTypes());
	}

	@Override
	public String[] getOverwrites(IApplMode mode, int lowerDim) {
		// A secondary feature, when present, decides which features this pair overwrites.
		if (secondary!=null)
			return secondary.getOverwrites(mode, lowerDim);
		return super.getOverwrites(mode, lowerDim);
	}
	
	@Override
	protected ApplModeListener[] createDefaultFeatures() {
		// The pair settings section comes first, followed by the primary's own default features.
		return (ApplModeListener[])ArrayUtils.concat(
				new ApplModeListener[][] { 
						new ApplModeListener[] { new PairSettingsSection() }, 
						primary.createDefaultFeatures() });
	}
	
	@Override
	protected String[] getFieldNames(Physics physics) {
		// Field names come from secondary only when it is a PairFeature; it is then cast to
		// AbstractFieldApplMode to reach getFieldNames.
		if (secondary instanceof PairFeature)
			return ((AbstractFieldApplMode)secondary).getFieldNames(physics);
		return super.getFieldNames(physics);
	}

	@Override
	protected void addPairConstraints(Appl2Model primaryModel, BaseApplMode appl2Mode, PhysicsFeature applFeature) {
		// should never be called directly
		throw new RuntimeException("Internal error in pair wrapper");
	}
	
	@Override
	public ModelContributor[] getShapeContributions(PhysicsFeature applFeature, BaseApplMode appl2Mode) {
		// Secondary contributions are placed ahead of primary ones in the concatenated array.
		if (secondary!=null)
			return (ModelContributor[])ArrayUtils.concat(
					new ModelContributor[][] {
							secondary.getShapeContributions(applFeature, appl2Mode),
							primary.getShapeContributions(applFeature, appl2Mode) 
					});
		return primary.getShapeContributions(applFeature, appl2Mode);
	}

	@Override
	public PairConstraint[] getVariableContributions(PhysicsFeature applFeature, BaseApplMode appl2Mode) {
		// Same ordering as the shape contributions: secondary's constraints first, then primary's.
		if (secondary!=null)
			return (PairConstraint[])ArrayUtils.concat(
					new PairConstraint[][] {
							secondary.getVariableContributions(applFeature, appl2Mode),
							primary.getVariableContributions(applFeature, appl2Mode)
					});			
		return primary.getVariableContributions(applFeature, appl2Mode);
	}
	
	@Override
	protected void registerEventHandlers(ModelEventManager eventManager, BaseApplMode appl2Mode, PhysicsFeature applFeature) {
		// Superclass handlers are registered before the primary's, so both sets listen on the same
		// manager.
		super.registerEventHandlers(eventManager, appl2Mode, applFeature);
		primary.registerEventHandlers(eventManager, appl2Mode, applFeature);
	}
	
	@Override
	protected EventHandlerBase[] getEntityHandlers(BaseApplMode appl2Mode, PhysicsFeature applFeature) {
		return (EventHandlerBase[])ArrayUtils.concat(
				new EventHandlerBase[][]{ 
						super.getEntityHandlers(appl2Mode, applFeature), 
						primary.getEntityHandlers(appl2Mode, applFeature) });
	}
	
	@Override
	protected void onEntityEvent(ModelEntityEvent evt, PhysicsFeature physicsFeature, BaseApplMode appl2Mode) {
		// Each event callback runs the superclass handling first and then lets the primary react
		// to the same event.
		super.onEntityEvent(evt, physicsFeature, appl2Mode);
		primary.onEntityEvent(evt, physicsFeature, appl2Mode);
	}
	
	@Override
	protected void onEntityListEvent(ModelEntityListEvent evt, PhysicsFeature physicsFeature, BaseApplMode appl2Mode) {
		super.onEntityListEvent(evt, physicsFeature, appl2Mode);
		primary.onEntityListEvent(evt, physicsFeature, appl2Mode);
	}
	
	@Override
	protected void onParameterEvent(ParameterEvent evt, PhysicsFeature physicsFeature, BaseApplMode appl2Mode) {
		super.onParameterEvent(evt, physicsFeature, appl2Mode);
		primary.onParameterEvent(evt, physicsFeature, appl2Mode);
	}
	
	@Override
	protected void onPropertyEvent(PropertyEvent evt, PhysicsFeature physicsFeature, BaseApplMode appl2Mode) {
		super.onPropertyEvent(evt, physicsFeature, appl2Mode);
		primary.onPropertyEvent(evt, physicsFeature, appl2Mode);
	}
	
	
	@Override
	public void postCreateInit(PhysicsFeature feat) {
		primary.postCreateInit(feat);
	}

	// Delegate to primary:
	@Override
	public PhysicsFilter getDependencyRules() {
		return primary.getDependencyRules();
	}

	@Override
	public String[] getFieldTags() {
		return primary.getFieldTags();
	}

	@Override
	public Map<String[], DomainType[]> getPairDomainTypes(PhysicsFeature feature) {
		return primary.getPairDomainTypes(feature);
	}

	@Override
	public boolean isCustomFeature() {
		return primary.isCustomFeature();
	}

	@Override
	public boolean includeCoordinateSystemSetting() {
		return primary.includeCoordinateSystemSetting();
	}

	@Override
	public boolean useModelInputs() {
		return primary.useModelInputs();
	}

	@Override
	public boolean isSingletonFeature() {
		return primary.isSingletonFeature();
	}

	@Override
	public AbstractDim[] getValueSpecs(PhysicsFeature feature) {
		return primary.getValueSpecs(feature);
	}

	@Override
	protected void onPhysicsRefresh(BaseApplMode appl2Mode, Physics physics) {
		primary.onPhysicsRefresh(appl2Mode, physics);
	}
	
	@Override
	public FeatureList getStudyFeatureList(StudyFeature studyFeature, PhysicsFeature feature, BaseApplMode mode) {
		return primary.getStudyFeatureList(studyFeature, feature, mode);
	}
	
	@Override
	public boolean useCustomizedGui(IApplMode mode) {
		return primary.useCustomizedGui(mode);
	}

	@Override
	public LicenseType[] licenseRequirements() {
		return primary.licenseRequirements();
	}

	@Override
	public boolean allowsEmptySelection() {
		// Empty selections are accepted only when there is no secondary feature.
		if (secondary==null)
			return true;
		return false;
	}
	
	@Override
	protected int getPairIndex() {
		// Returns secondary's index when it is a PairFeature. For a composite secondary, the
		// largest index among its PairFeature sub-features is used if it is at least -1. For
		// example, sub-indices -1 and 3 give 3; with no PairFeature sub-features, idx stays
		// Integer.MIN_VALUE and the superclass index is returned.
		if (secondary instanceof PairFeature)
			return ((PairFeature)secondary).getPairIndex();
		if (secondary instanceof CompositeApplFeature) {
			int idx = Integer.MIN_VALUE;
			for (ApplFeatureBase feat : ((CompositeApplFeature)secondary).subFeatures2)
				if (feat instanceof PairFeature) {
					int pairIdx = ((PairFeature)feat).getPairIndex();
					idx = Math.max(pairIdx, idx);
				}
			if (idx>=-1)
				return idx;
		}
		return super.getPairIndex();
	}

	@Override
	public void setPairIndex(int idx) {
		// The index is pushed down to secondary as well as stored by the superclass. In a
		// composite secondary the first PairFeature is picked, then replaced by each later one
		// whose current index is above -1. So the last already-paired sub-feature gets the new
		// value, or the first PairFeature if none is paired.
		if (secondary instanceof PairFeature)
			((PairFeature)secondary).setPairIndex(idx);
		else if (secondary instanceof CompositeApplFeature) {
			PairFeature toSet = null;
			for (ApplFeatureBase feat : ((CompositeApplFeature)secondary).subFeatures2)
				if (feat instanceof PairFeature) {
					PairFeature pairFeat = (PairFeature)feat;
					if (toSet==null || pairFeat.getPairIndex()>-1)
						toSet = pairFeat;
				}
			if (toSet!=null)
				toSet.setPairIndex(idx);
		}
		super.setPairIndex(idx);
	}

	@Override
	public boolean isPairedName(String name) {
		return primary.isPairedName(name);
	}
	
}
