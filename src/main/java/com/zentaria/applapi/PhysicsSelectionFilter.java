/*
 * Computes, for each geometric entity of one dimension, a DomainStatus saying whether a physics
 * feature may be assigned there, and caches the result per feature tag in the containing
 * PhysicsFeatureList. getDomainStatus is the entry point. On a cache miss, computeDomainStatus
 * classifies entities by domain type, restricts them to the container's selection, applies PML,
 * infinite element and scaling coordinate-system statuses, and marks entities shadowed by later
 * overriding features. When update is set and the feature is active, getDomainStatus also records
 * which earlier features this one overrides and which active features share entities with it. The
 * domain classifier cache is enabled for the feature only for the duration of the call.
 */
package com.zentaria.applapi;

import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.ModelEntityTag;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.applapi.util.SelectionUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.emf.common.util.EMap;

/**
 * Filter allowing a single entity dimension, bound to a physics interface and possibly to one of
 * its features; when feature is null, getDomainStatus skips caching, overrides, contributions and
 * shadowing.
 */
public class PhysicsSelectionFilter extends GeometrySelectionFilter {
	protected Physics physics;
	protected PhysicsFeature feature;
	/**
	 * When false, results are cached under a separate ".ns" key and computeDomainStatus skips
	 * shadowing.
	 */
	private boolean selectionCacheEnabled;
	
	public PhysicsSelectionFilter(Physics physics, PhysicsFeature feature) {
		this(physics, feature, feature.getEdim());
	}
	
	protected PhysicsSelectionFilter(Physics physics, PhysicsFeature feature, int edim) {
		// A one-element dimension array, which getAllowedDomainEdim reads back as element zero.
		super(physics.getGeom(), new int[] {edim});
		this.physics = physics;
		this.feature = feature;
		this.selectionCacheEnabled = true;
	}
	
	public boolean noDomainFiltering() {
		return false;
	}
	
	public boolean allowSelectionCache() {
		return selectionCacheEnabled;
	}

	/**
	 * Only markShadowed calls this, on other filters, and it restores the old value afterwards.
	 */
	private void setSelectionCacheEnabled(boolean enabled) {
		selectionCacheEnabled = enabled;
	}
	
	/*
	 * 
	 * Method that computes the status of a domain for a selection filter
	 * 
	 */
	public final DomainStatusInfo getDomainStatus(int edim, boolean update) {
		if (null != feature)
			physics.getApp().enableDomainClassifierCache(feature);
		try {
			DomainStatusInfo ret;
			if (null == feature) {
				ret = computeDomainStatus(edim, update);
			} else {
				String filterTag;
				PhysicsFeatureList features = (PhysicsFeatureList) feature.getContainer();
				filterTag = feature.tag();
				// Keeps unshadowed results apart from shadowed ones for the same feature, e.g. tag
				// "f1" becomes the key "f1.ns".
				if (!selectionCacheEnabled)
					filterTag = new StringBuffer(filterTag).append(".ns").toString();

				try {
					// Paired with clearSelectionFilterCache in the finally block so the cache slot
					// is released even if computing fails.
					features.initializeSelectionFilterCache(filterTag);
					ret = features.getFilteredDomains(filterTag);
					// Cache miss: compute once and store under the key, so the next call for this
					// tag reuses it.
					if(null == ret) {
						ret = computeDomainStatus(edim, update);
						features.cacheFilteredDomains(filterTag, ret);
					}
					// Runs even on a cache hit, because overrides depend on other features'
					// current statuses.
					if (update && feature.isActive() && edim == getAllowedDomainEdim()) {
						markOverrides(edim, ret);
					}
				} finally {
					features.clearSelectionFilterCache(filterTag);
				}
			}
			if (update && feature != null && feature.isActive() && edim == getAllowedDomainEdim()) {
				markContributions(edim, ret);
			}

			return ret;
		} finally {
			if(feature != null)
				physics.getApp().clearDomainClassifierCache(feature);
		}
	}
	
	/**
	 * Records earlier features that this feature overrides, meaning the earlier feature's filter
	 * reports that this feature overwrites it. The earlier feature must also show SHADOWED on at
	 * least one entity that is addable there and valid in this feature's own unfiltered selection.
	 */
	private void markOverrides(int edim, DomainStatusInfo ret) {
		final DomainStatus[] status = ret.getStatus();
		int[] entities = feature.selection().unfilteredEntities(edim);
		BitSet validEntities = new BitSet();
		for (int tag : entities) {
			if (status[tag].isValid())
				validEntities.set(tag);
		}

		PhysicsFeatureList features = (PhysicsFeatureList) feature.getContainer();
		EMap<String, PhysicsFeature> featureMap = features.getFeatures();
		// Starts at the feature just before this one; for index 3 it checks indices 2, 1 and 0.
		int pos = features.index(feature.tag()) - 1;

		for (int ii = pos; ii >= 0; ii--) {
			final PhysicsFeature otherFeature = featureMap.get(ii).getValue();
			final ISelectionFilter otherFilter = otherFeature.selection().getSelectionFilter();
			if (!(otherFilter instanceof PhysicsSelectionFilter) ||
					!((PhysicsSelectionFilter) otherFilter).overridesFeature(edim, feature))
				continue;

			int[] otherEntities = otherFeature.selection().unfilteredEntities(edim);

			// update=false, so computing the earlier feature's status does not itself mark
			// overrides or contributions.
			DomainStatus[] otherFeatureStatus = otherFeature.selection().getSelectionFilter().getDomainStatus(edim, false).getStatus();
			BitSet consideredEntities = new BitSet();
			for (int tag:otherEntities) {
				if (otherFeatureStatus[tag].isAddable())
					consideredEntities.set(tag);
			}
			// Keeps only entities that both features could claim.
			consideredEntities.and(validEntities);

			for (int jj = consideredEntities.nextSetBit(0); jj >= 0; jj = consideredEntities.nextSetBit(jj+1)) {
				if (otherFeatureStatus[jj].equals(DomainStatus.SHADOWED)) {
					ret.addOverrides(otherFeature);
					break;
				}
			}
		}
	}
	
	/**
	 * Adds every other active feature whose filtered selection shares at least one entity at edim
	 * with this feature's selection.
	 */
	private void markContributions(int edim, DomainStatusInfo ret) {
		PhysicsFeatureList features = (PhysicsFeatureList) feature.getContainer();
		EMap<String, PhysicsFeature> featureMap = features.getFeatures();
		int pos = features.index(feature.tag());
		// Selection caches are switched on for the model and every feature in the list during the
		// scan and switched off in the finally block.
		feature.getModel().enableSelectionCache(true);
		for(Iterator<?> iter = features.iterator(); iter.hasNext();)
			((PhysicsFeature) iter.next()).selection().useSelectionCache(true);
		try {
			int[] entities = feature.selection().entities(edim);
			for (int i = featureMap.size()-1; i>=0; i--) {
				if(pos==i)
					continue;
				final PhysicsFeature otherFeature = featureMap.get(i).getValue();
				if(!otherFeature.isActive())
					continue; 
				int[] otherEntities = otherFeature.selection().entities(edim);
				int[] contrib = ArrayUtils.intersection(entities, otherEntities);
				if(contrib.length > 0)
					ret.addContributeWith(otherFeature);
			}
		} finally {
			feature.getModel().enableSelectionCache(false);
			for(Iterator<?> iter = features.iterator(); iter.hasNext();)
				((PhysicsFeature) iter.next()).selection().useSelectionCache(false);
		}
	}

	/**
	 * All entities start as NOTAPPLICABLE. For any dimension other than the allowed one, that
	 * result is returned unchanged.
	 */
	private DomainStatusInfo computeDomainStatus(int edim, boolean update) {
		DomainStatusInfo ret = new DomainStatusInfo(this.physics.getGeom().getNEntities()[edim], DomainStatus.NOTAPPLICABLE);
		int allowedEdim = getAllowedDomainEdim();
		if (edim!=allowedEdim)
			return ret;

		int[] ids;
		// Candidates come from the physics interface's selection, not the feature's, and are then
		// narrowed.
		ids = findMatchingDomains(physics.selection());

		ids = restrictToContainer(edim, ids);
		for(int tag:ids) {
			ret.setStatus(tag, DomainStatus.VALID);
		}

		// May remove entities lying in coordinate-system domains whose status is not valid.
		ids = applyCoordinateSystemStatus(edim, ids, ret);
		
		if(selectionCacheEnabled && (null != feature)) {
			markShadowed(edim, ids, ret, update);
		}
		return ret;
	}

	/**
	 * Classifies each entity at the allowed dimension and keeps those whose type derives from any
	 * of the feature's domain types. Array position i maps to the 1-based tag i+1, so position 0
	 * is tag 1.
	 */
	public int[] findMatchingDomains(Selection sel) {
		int edim = getAllowedDomainEdim();
		DomainTypeClassifier classifier = ((BaseApplMode) physics.getApp()).getDomainClassifier();
		DomainType[] entityDomainTypes = classifier.classifyEntities(sel, physics.getModel(), edim);
		DomainType[] allowedTypes = getDomainTypes();
		IndexSet ids = new IndexSet();
		for(int i=0; i<entityDomainTypes.length; i++) {
			for(DomainType d : allowedTypes) {
				if(classifier.derivesFrom(entityDomainTypes[i], d, edim)) {
					// One matching allowed type is enough; break avoids adding the same tag again.
					ids.add(i + 1);
					break;
				}
			}
		}
		return ids.toArray();
	}

	/**
	 * For each active PML, infinite element or scaling coordinate system, chooses a status from
	 * whether the feature's licenses can be collected and are available (or a full multiphysics
	 * license exists). That status is written to the system's entities unless they are
	 * NOTAPPLICABLE. Entities outside every such system are reset to VALID. Returned tags are
	 * limited to entities outside the systems whose status is not valid.
	 */
	protected int[] applyCoordinateSystemStatus(int edim, int[] domTagsSelection, DomainStatusInfo status) {
		if (null==feature)
			return domTagsSelection;
		ApplFeatureBase applFeature = (ApplFeatureBase) feature.getApplfeature();
		GeomSequence geom = physics.getGeom();
		Selection selectionInvalid = null;
		Selection selectionValid = null;

		boolean fullMphLicense = physics.getModel().physics().getVarData().isFullMultiphysics(); 
		for (Iterator<?> iter = physics.getModel().coordSystem().iterator(); iter
				.hasNext();) {
			PropFeature coordsys = (PropFeature) iter.next();
			final String opID = coordsys.getOperationID();
			if (!coordsys.isActive())
				continue;

			DomainStatus overconstrainedStatus = null;
			if (CoordsysID.PML.name().equals(opID)) {
				ArrayList<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
				// A false return means the feature cannot be used in PML domains at all, so a
				// license is never checked.
				if (applFeature.collectLicenses(feature, licenses)) {
					if (fullMphLicense || LicenseChecker.hasLicenses(licenses)) {
						overconstrainedStatus = DomainStatus.PMLDOMAIN;
					} else {
						overconstrainedStatus = DomainStatus.LICENSEERROR_PMLDOMAIN;
					}
				} else {
					overconstrainedStatus = DomainStatus.NOTAPPLICABLE_PMLDOMAIN;
				}
			} else if (CoordsysID.InfiniteElement.name().equals(opID)) {
				ArrayList<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
				if (applFeature.collectOptionalLicenses(feature, licenses)) {
					if (fullMphLicense || LicenseChecker.hasLicenses(licenses)) {
						overconstrainedStatus = DomainStatus.IEDOMAIN;
					} else {
						overconstrainedStatus = DomainStatus.LICENSEERROR_IEDOMAIN;
					}
				} else {
					overconstrainedStatus = DomainStatus.NOTAPPLICABLE_IEDOMAIN;
				}
			} else if (CoordsysID.Scaling.name().equals(opID)) {
				ArrayList<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
				ArrayList<LicenseInfo> sdimLicenses = new ArrayList<LicenseInfo>();
				// Scaling needs both the regular and the optional licenses to be collectable, and
				// both to be present unless the full multiphysics license applies.
				if (applFeature.collectLicenses(feature, licenses)
						&& applFeature.collectOptionalLicenses(feature, sdimLicenses)) {
					if (fullMphLicense || (LicenseChecker.hasLicenses(licenses)
							&& LicenseChecker.hasLicenses(sdimLicenses))) {
						overconstrainedStatus = DomainStatus.SCALINGDOMAIN;
					} else {
						overconstrainedStatus = DomainStatus.LICENSEERROR_SCALINGDOMAIN;
					}
				} else {
					overconstrainedStatus = DomainStatus.NOTAPPLICABLE_SCALINGDOMAIN;
				}
			}
			if (overconstrainedStatus != null) {
				for (int tag : SelectionUtils.selectionAtDimension(coordsys.selection(), edim).entities(edim)) {
					if (!status.getStatus()[tag].equals(DomainStatus.NOTAPPLICABLE))
						status.setStatus(tag, overconstrainedStatus);
				}
				// Created lazily as the whole geometry, then reduced by each system's selection.
				if(selectionValid == null) selectionValid = new SimpleSelection(this.physics.getModel(), geom.tag(), geom.getSDim()).all();
				selectionValid = selectionValid.difference(coordsys.selection());
				// Only systems with an invalid status shrink the set that limits the returned
				// tags.
				if(!overconstrainedStatus.isValid()) {
					if(selectionInvalid == null) selectionInvalid = new SimpleSelection(this.physics.getModel(), geom.tag(), geom.getSDim()).all();
					selectionInvalid = selectionInvalid.difference(coordsys.selection());
				}
			}
		}
		if(selectionInvalid != null) {
			// The physics selection applies only when this geometry has the application's maximum
			// space dimension.
			if(physics.getApp().getSDimMax() == geom.getSDim())
				selectionInvalid = selectionInvalid.intersection(physics.selection());
			selectionInvalid.inherit(true);
			domTagsSelection = ArrayUtils.intersection(domTagsSelection, selectionInvalid.entities(edim));
		}
		if(selectionValid != null) {
			if(physics.getApp().getSDimMax() == geom.getSDim()) // restrict to the physics selection at full dimension
				selectionValid = selectionValid.intersection(physics.selection());
			selectionValid.inherit(true);
			for(int tag : selectionValid.entities(edim)) {
				if(!status.getStatus()[tag].equals(DomainStatus.NOTAPPLICABLE))
					status.setStatus(tag, DomainStatus.VALID);
			}
			return domTagsSelection;
		}
		return domTagsSelection;
	}
	
	/**
	 * When the feature list belongs to something other than the physics itself, ids are
	 * intersected with that container's selection at edim. Model history is disabled while reading
	 * and re-enabled in finally.
	 */
	protected int[] restrictToContainer(int edim, int[] ids) {
		PhysicsFeatureList features = (PhysicsFeatureList) feature.getContainer();
		if (!features.getContainer().equals(physics))
			try{
				features.getModel().hist().disable();
				int[] physEntities = SelectionUtils.selectionAtDimension(((SelectionEntity) features.getContainer()).selection(), edim).entities(edim);			
				ids = ArrayUtils.intersection(physEntities, ids);
			}finally{features.getModel().hist().enable();}
		return ids;
	}

	/**
	 * Walks later features from last down to just after this one. Each that overrides this feature
	 * marks the shared ids SHADOWED, and those ids are removed so an earlier one cannot claim
	 * them. Example: ids {1,2,3}; the last feature holds {2} and leaves {1,3}; the next holds
	 * {2,3} and leaves {1}.
	 */
	private void markShadowed(int edim, int[] ids, DomainStatusInfo status, boolean update) {
		PhysicsFeatureList features = (PhysicsFeatureList) feature.getContainer();
		final BitSet overriddenEntities;
		// Taken before shadowing changes any status: own unfiltered entities still valid, used to
		// record overriddenBy.
		if (update) {
			overriddenEntities = new BitSet();
			for (int tag : feature.selection().unfilteredEntities(edim)) {
				if (status.getStatus()[tag].isValid())
					overriddenEntities.set(tag);
			}
		} else {
			overriddenEntities = null;
		}
		EMap<String, PhysicsFeature> featureMap = features.getFeatures();
		final int pos = features.index(feature.tag());
		for (int ii = featureMap.size()-1; ii>pos; ii--) {
			final PhysicsFeature otherFeature = featureMap.get(ii).getValue();
			if(overridesFeature(edim, otherFeature)){
				int[] otherEntities;
				// Evaluate the other feature's selection with its selection cache disabled
				ISelectionFilter otherFeatureFilter = otherFeature.selection().getSelectionFilter();
				if(otherFeatureFilter instanceof PhysicsSelectionFilter){
					PhysicsSelectionFilter physicsFeatureFilter = (PhysicsSelectionFilter) otherFeatureFilter;
					// The previous setting is restored in finally so the other filter keeps its
					// own behaviour after this evaluation.
					boolean prevSetting = physicsFeatureFilter.selectionCacheEnabled;
					try{
						physicsFeatureFilter.setSelectionCacheEnabled(false);
						otherEntities = otherFeature.selection().entities(edim);
					} finally {physicsFeatureFilter.setSelectionCacheEnabled(prevSetting);};					
				}else{
					otherEntities = otherFeature.selection().entities(edim);
				}
				
				for (int tag:ArrayUtils.intersection(ids, otherEntities)) {
					status.setStatus(tag, DomainStatus.SHADOWED);
					if (update && overriddenEntities.get(tag))
						status.addOverriddenBy(otherFeature);
				}
				ids = ArrayUtils.difference(ids, otherEntities);
			}
			// Stop early once every candidate has been shadowed.
			if (ids.length == 0)
				break;
		}
	}
	
	/**
	 * True when otherFeature is active at edim and some ID in this feature's overwritten-by list
	 * matches otherFeature's Overwrites tags. For a default feature below the maximum space
	 * dimension, a match with otherFeature's own OverwrittenBy tags also counts.
	 */
	protected boolean overridesFeature(int edim, PhysicsFeature otherFeature) {
		if ((!otherFeature.isActive()) || (otherFeature.getEdim() != edim))
			return false;

		boolean L = feature.isDefault() && (edim < physics.getApp().getSDimMax());

		ModelEntityTag tagArrayOwnCanBeOverwrittenByThese = OutwardNormalAssignOrZero.createModelEntityTag(ModelTags.OverwrittenBy.name(),
				otherFeature.getApplfeature().getOverwrittenBy(physics.getApp(), edim));

		ModelEntityTag tagArrayOtherFeatureCanOverwriteThese = OutwardNormalAssignOrZero.createModelEntityTag(ModelTags.Overwrites.name(),
						otherFeature.getApplfeature().getOverwrites(physics.getApp(), edim));

		String[] myCanBeOverwrittenBy = feature.getApplfeature().getOverwrittenBy(physics.getApp(), edim);
		// A missing list counts as empty, so nothing can override this feature.
		if(myCanBeOverwrittenBy == null) myCanBeOverwrittenBy = new String[0];
		for (String otherID : myCanBeOverwrittenBy) {
			if (  tagArrayOtherFeatureCanOverwriteThese.match(OutwardNormalAssignOrZero.createModelEntityTag(ModelTags.Overwrites.name(), new String[] { otherID }))
					|| (L && tagArrayOwnCanBeOverwrittenByThese.match(OutwardNormalAssignOrZero.createModelEntityTag(ModelTags.OverwrittenBy.name(), new String[] { otherID })))) {
						return true;
			}
		}
		return false;
	}

	/**
	 * Names that are not DomainType constants make valueOf throw and are skipped; a null tag list
	 * yields an empty array.
	 */
	protected DomainType[] getDomainTypes() {
		Vector<DomainType> domTypes = new Vector<DomainType>();
		String[] tags = this.feature.getmatchtag(ModelTags.DomainType.name());
		if(tags == null) tags = new String[0];
		for (String typeStr : tags)
			try {
				domTypes.add(DomainType.valueOf(typeStr));
			} catch (RuntimeException re) {
			}
		return domTypes.toArray(new DomainType[0]);
	}

	protected int getAllowedDomainEdim() {
		return getAllowedEDims()[0]; // there is exactly one
	}

	public Physics getPhysics() {
		return physics;
	}

	public PhysicsFeature getFeature() {
		return feature;
	}
}
