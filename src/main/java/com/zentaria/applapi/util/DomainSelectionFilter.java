/*
 * Filters geometry entities by domain type. For a requested entity dimension it classifies every
 * entity of the model's geometry and marks those whose type derives from any configured domain
 * type as not applicable, leaving all others valid. The physics and its geometry are taken from
 * the application mode at construction and read again on each status query.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.DomainTypeClassifier;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;

/**
 * Selection filter that marks all entities whose domain type derives from
 * one of the given domain types as not applicable.
 * 
 */
public class DomainSelectionFilter extends GeometrySelectionFilter {

	Physics physics;
	DomainType[] domainTypes;

	public DomainSelectionFilter(BaseApplMode app, DomainType... domainTypes) {
		// Entity dimensions 0 through 3 are passed to the base filter.
		super(app.getModelApplMode().getGeom(),new int[] {0, 1, 2, 3});
		this.physics = app.getModelApplMode();
		this.domainTypes = domainTypes;
	}
	
	@Override
	public ISelectionFilter.DomainStatusInfo getDomainStatus(int tdim, boolean isAutomatic) {
		GeomSequence gsc = physics.getGeom();
		int stotal = gsc.getNEntities()[tdim];
		// Every one of the stotal entities starts as VALID, and the loop below only ever
		// downgrades entries.
		ISelectionFilter.DomainStatusInfo info = new ISelectionFilter.DomainStatusInfo(stotal, ISelectionFilter.DomainStatus.VALID);
		
		IApplMode applMode = physics.getApp();
		
		// The classifier is built from the mode's maximum space dimension, the geometry's own
		// space dimension and the axisymmetry flag.
		DomainTypeClassifier dtc = new DomainTypeClassifier(applMode.getSDimMax(), gsc.getSdim(),applMode.isAxisymmetric() );
		DomainType[] gtype = dtc.classifyEntities(new SimpleSelection(physics.getModel(), gsc.tag(), tdim).all(), physics.getModel(), tdim);
		
		for (int i = 0; i < gtype.length; i++) {
			for (DomainType type : domainTypes)
				if (dtc.derivesFrom(gtype[i], type, tdim)) {
					// Status entries are numbered from 1, so array position i maps to entity i+1
					// (gtype[0] sets entity 1); the break skips the remaining types once one match
					// is found.
					info.setStatus(i +1 , ISelectionFilter.DomainStatus.NOTAPPLICABLE);
					break;
				}
		}
		return info;
	}

	@Override
	public boolean noDomainFiltering() {
		// Returning false means domain filtering is always applied for this filter.
		return false;
	}

}
