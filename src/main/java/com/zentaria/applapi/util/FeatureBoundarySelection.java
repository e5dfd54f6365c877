/*
 * Picks the domains next to the physics boundaries that are not covered by the listed features. It
 * joins the selections of every active feature whose ID is in featureIds and subtracts them from
 * the physics selection. It then follows adjacency from what is left to collect domain indices,
 * optionally toggling repeats when invert is set. Finally it keeps only those indices that the
 * base filter also returns.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.PhysicsSelectionFilter;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.methods.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeatureBoundarySelection extends PhysicsSelectionFilter {

	private String[] featureIds;
	
	private boolean invert;

	public FeatureBoundarySelection(Physics p, PhysicsFeature f, String[] featureIds, boolean invert) {
		// The filter level passed up is one below the app's maximum space dimension.
		super(p, f, p.getApp().getSDimMax() - 1);
		this.featureIds = featureIds;
		this.invert = invert;
	}

	@Override
	public int[] findMatchingDomains(Selection sel) {
		Selection physSel = physics.getSelection();
		// Starts empty and grows by union with each matching feature's selection.
		Selection homeSel = SelectionUtils.emptyCopy(physSel);
		// The double cast through a raw List retypes the elements without a checked conversion.
		for (PhysicsFeature ft : (List<PhysicsFeature>) (List) physics.feature().getActiveList()) {
			if (StringUtil.contains(featureIds,ft.getApplfeatureID())) {
				homeSel = homeSel.union(ft.selection());
			}
		}
		Selection boundaryMinusEdges = physSel.difference(homeSel);
		
		Set<Integer> domains = new HashSet<Integer>();
		// With nothing left over, domains stays empty, so the method returns an empty array.
		if (!boundaryMinusEdges.isEmpty()) {
			int[][] bndAdj = null;
			bndAdj = boundaryMinusEdges.getModel().geom(boundaryMinusEdges.geom()).getAdj(physics.getApp().getSDimMax(), physics.getApp().getSDimMax() - 1);
			Set<Integer> homeBoundaries = new HashSet<Integer>();
			for (int b : SelectionUtils.selectionAtDimension(homeSel, physics.getApp().getSDimMax() - 1).entities(physics.getApp().getSDimMax() - 1)) {
				homeBoundaries.add(b);
			}
			for (int b : boundaryMinusEdges.entities(physics.getApp().getSDimMax())) {
				for (int d : bndAdj[b]) {
					// With invert, each further visit flips membership: a domain reached from two
					// entities is added, then removed, so it drops out.
					if (invert && domains.contains(d)) {
						domains.remove(d);
					} else if (!homeBoundaries.contains(d)) {
						domains.add(d);
					}
				}
			}
		}
		// Keep only the domains that the base filter also accepts.
		IndexSet d = new IndexSet();
		// The result follows the base filter's order, filtered by domains.
		for (int dom: super.findMatchingDomains(sel)) {
			if (domains.contains(dom)) {
				d.add(dom);
			}
		}
		return d.toArray();
	}
	
}
