/*
 * Selects domains through features: findMatchingDomains scans the active features, and for each
 * one whose application feature ID is in the given list, adds its selected entities of the allowed
 * domain dimension to one index set returned as an array. The selection passed in is not
 * consulted.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.PhysicsSelectionFilter;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.methods.StringUtil;

/**
 * Selection filter implementation for selecting the domains associated
 * with a given set of features (by their feature IDs).
 */
public class SelectionByFeatureID extends PhysicsSelectionFilter {

	String[] featureIDs;

	/**
	 * Without an explicit frame dimension, the model's maximum space dimension is used.
	 */
	public SelectionByFeatureID(Physics model, PhysicsFeature group, String[] featureIDs) {
		super(model, group, model.getApp().getSDimMax());
		this.featureIDs = featureIDs;
	}
	
	public SelectionByFeatureID(Physics model, PhysicsFeature group, String[] featureIDs, int frameDim) {
		super(model, group, frameDim);
		this.featureIDs = featureIDs;
	}

	@Override
	public int[] findMatchingDomains(Selection sel) {
		PhysicsFeatureList flist = physics.feature();
		IndexSet domainIds = new IndexSet();
		for (int i = 0 ; i < flist.getActiveList().size(); i++) {
			// The ID test is a membership check against featureIDs, and every active-list element
			// is cast to PhysicsFeature.
			if(StringUtil.contains(featureIDs, ((PhysicsFeature) flist.getActiveList().get(i)).getApplfeatureID())) {
				for (int id : ((PhysicsFeature) flist.getActiveList().get(i)).selection().entities(getAllowedDomainEdim()))
					domainIds.add(id);
			}
		}
		return domainIds.toArray();
	}

}
