package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.applapi.variables.VariableDB.ApiVar;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.util.classes.ExprTerms;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class AutoScaleCoords {

	/**
	 * Compute the characteristic length used in the Cartesian scaling element for the given geometry.
	 * This is the diagonal of the geometry multiplied by the geometry scale factor.
	 * 
	 * @param geom The geometry.
	 * @return The characteristic length.
	 */
	public static SymbolicTensor characteristicLength(GeomSequence geom) {
		// The length is evaluated once to a number and stored as a literal expression, so later
		// geometry changes are not tracked by the expression.
		double val = boundingDiagonal(geom) * geom.geomScaleFactor();
		SymbolicTensor expr = new SymbolicTensor(String.valueOf(val));
		// Return the expression
		return expr;
	}

	/**
	 * Compute the diagonal of the bounding box of the geometry object
	 * 
	 * @param geom The geometry sequence.
	 * @return The diagonal.
	 */
	public static double boundingDiagonal(GeomSequence geom) {
		double bb[] = geom.getBoundingBox();
		double diag = 0;
		// The bounding box holds min,max pairs per axis. For example, bb = {0, 3, 0, 4} gives
		// sqrt(9 + 16) = 5.
		for (int i = 0; i < bb.length; i += 2)
			diag += (bb[i + 1] - bb[i]) * (bb[i + 1] - bb[i]);
		diag = Math.sqrt(diag);
		// Return the result
		return diag;
	}

	/*******************************************************************************************
	 * Compute coordinate and scaling expressions for different shapes.
	 */

	public static SymbolicTensor cylinderCoordExpr(SymbolicTensor cl, SymbolicTensor sc, SymbolicTensor coordExpr,
			SymbolicTensor sel, SymbolicTensor bdrySel, SymbolicTensor o) {
		SymbolicTensor one = new SymbolicTensor("1");
		// nlam = 1 - cl/(sc + cl). For example, cl = 1 and sc = 3 give nlam = 0.75.
		SymbolicTensor nlam = one.subtract(cl.divideByScalar(sc.add(cl)));
		SymbolicTensor xTn = coordExpr.subtract(o).dot(sel);
		SymbolicTensor t = cl.multiply(bdrySel).divideByScalar(bdrySel.subtract(xTn.multiply(nlam)));
		return t.subtract(cl).subtract(xTn).multiply(sel);
	}

	public static SymbolicTensor polynomialCoordExpr(SymbolicTensor cl, SymbolicTensor sc, SymbolicTensor coordExpr,
			SymbolicTensor sel, SymbolicTensor bdrySel, SymbolicTensor o, SymbolicTensor basisVectorI,
			boolean useTypicalWavelength) {
		// A square (tensor) coordinate expression is contracted with the boundary direction on
		// both sides, so the division at the wavelength branch gets a scalar.
		if (coordExpr.isSquare())
			coordExpr = bdrySel.transpose().dot(coordExpr).dot(bdrySel);
		SymbolicTensor one = new SymbolicTensor("1");
		SymbolicTensor i = new SymbolicTensor("i");
		SymbolicTensor xTn = sel.subtract(basisVectorI).dot(bdrySel);
		SymbolicTensor frac = xTn.divideByScalar(o);
		SymbolicTensor x;
		if (!useTypicalWavelength)
			x = frac.raisedTo(sc).multiply(one.subtract(i)).multiply(cl);
		else
			x = frac.raisedTo(sc).scaleBy("2*pi").divideByScalar(coordExpr).multiply(one.subtract(i)).multiply(cl);
		return x.subtract(xTn).multiply(bdrySel);
	}

	public static SymbolicTensor logCoordExpr(SymbolicTensor cl, SymbolicTensor sc, SymbolicTensor coordExpr,
			SymbolicTensor sel, SymbolicTensor bdrySel, SymbolicTensor o, SymbolicTensor basisVectorI) {
		SymbolicTensor one = new SymbolicTensor("1");
		SymbolicTensor i = new SymbolicTensor("i");
		SymbolicTensor xTn = sel.subtract(basisVectorI).dot(bdrySel);
		SymbolicTensor frac = xTn.divideByScalar(o);
		SymbolicTensor l1 = new SymbolicTensor("2*pi").divideByScalar(coordExpr);
		// cl1 = 1 - log10(l1) when l1 < 1, else 1. For example, l1 = 0.1 gives exponent 2, so the
		// exponent is never below 1.
		SymbolicTensor cl1 = VariableUtils.applyFunction("if", l1.applyBinary("<", one),
				one.subtract(l1.applyFunction("log10")), one);
		// cl2 uses the same rule shifted by a decade. For example, l1 = 1 gives 1 - log10(0.1) =
		// 2, and l1 >= 10 gives 1.
		SymbolicTensor cl2 = VariableUtils.applyFunction("if", l1.applyBinary("<", new SymbolicTensor("10")),
				one.subtract(l1.divideTerm("10").applyFunction("log10")), one);
		SymbolicTensor a = one.subtract(frac.raisedTo(cl2)).applyFunction("log2");
		SymbolicTensor x = cl.scaleBy("0.25").multiply(sc).multiply(frac.raisedTo(cl1).add(a.multiply(i)));
		return x.subtract(xTn).multiply(bdrySel);
	}

	public static SymbolicTensor ellipticCoordExpr(SymbolicTensor cl, SymbolicTensor sc, SymbolicTensor coordExpr,
			SymbolicTensor sel, SymbolicTensor bdrySel, SymbolicTensor o, SymbolicTensor basisVectorI) {
		SymbolicTensor one = new SymbolicTensor("1");
		SymbolicTensor i = new SymbolicTensor("i");
		SymbolicTensor xTn = sel.subtract(basisVectorI).dot(bdrySel);
		SymbolicTensor frac = xTn.divideByScalar(o);
		SymbolicTensor a = one.subtract(frac.powerOf("2")).applyFunction("sqrt");
		// 3/12 reduces to a constant factor of 0.25 on (1 - a).
		SymbolicTensor b = new SymbolicTensor("3").divideTerm("12").multiply(one.subtract(a));
		SymbolicTensor c = i.scaleBy("0.3").divideByScalar(coordExpr).multiply(frac).divideByScalar(a);
		SymbolicTensor x = cl.multiply(sc).multiply(b.subtract(c));
		return x.subtract(xTn).multiply(bdrySel);
	}

	public static SymbolicTensor rationalCoordExpr(SymbolicTensor cl, SymbolicTensor sc, SymbolicTensor coordExpr,
			SymbolicTensor sel, SymbolicTensor bdrySel, SymbolicTensor o, SymbolicTensor basisVectorI) {
		SymbolicTensor one = new SymbolicTensor("1");
		SymbolicTensor i = new SymbolicTensor("i");
		SymbolicTensor xTn = sel.subtract(basisVectorI).dot(bdrySel);
		SymbolicTensor frac = xTn.divideByScalar(o);
		// a = 1 / (1 + (4/3)/coordExpr). For example, coordExpr = 4/3 gives a = 0.5.
		SymbolicTensor a = one.divideByScalar(one.add(coordExpr.inverse().scaleBy("4/3")));
		SymbolicTensor b = a.divideByScalar(one.subtract(a.multiply(frac))).subtract(i.multiply(one.divideByScalar(one.subtract(frac))));
		SymbolicTensor x = cl.multiply(sc).divideByScalar(coordExpr.scaleBy("3")).multiply(frac).multiply(b);
		return x.subtract(xTn).multiply(bdrySel);
	}

	public static SymbolicTensor infiniteElementCoordExpr(SymbolicTensor cl, SymbolicTensor sc, SymbolicTensor sel,
			SymbolicTensor bdrySel, SymbolicTensor o, SymbolicTensor basisVectorI) {
		SymbolicTensor xTn = sel.subtract(basisVectorI).dot(bdrySel);
		SymbolicTensor frac = xTn.divideByScalar(o);
		// rational mapping of the layer onto [cl, cl+sc]: linear in the inverse distance from the pole
		SymbolicTensor x = cl.multiply(sc).multiply(frac).divideByScalar(cl.add(sc).subtract(sc.multiply(frac)));
		return x.subtract(xTn).multiply(bdrySel);
	}

	/*******************************************************************************************
	 * Structure to hold coordinate and scaling results.
	 */
	public static class ScaleResult {
		/** Coordinate expression. */
		public SymbolicTensor coordExpr;
		/** Scaling expression. */
		public SymbolicTensor scaleExpr;
		/** Origin expression. */
		public SymbolicTensor originExpr;
		/** Selection. */
		public Selection region;
		/** Whether a region was found. */
		public boolean found = false;
	}

	/*******************************************************************************************
	 * Find a region that can be scaled based on the given boundary direction.
	 * 
	 * @param ftrValid The feature.
	 * @param gap The boundaries of the region.
	 * @param oppose The candidate opposite boundaries.
	 * @param endPointDir The direction of the boundaries.
	 * @param refPoint The vertex coordinates.
	 * @param axisPair Axis flags.
	 * @param anchor Boundaries that the region must not touch, or null.
	 * @param domainBasis Domain basis.
	 * @return ScaleResult containing coordinate expression, scaling expression, origin
	 *         expression, region selection, and whether a region was found.
	 */

	private static ScaleResult findScalableRegion(SelectionEntity ftrValid, Selection gap, Selection oppose,
			ExprTerms endPointDir, ExprTerms refPoint, boolean[] axisPair, Selection anchor, AbstractDim domainBasis) {
		// The region is the set of feature domains that touch the gap boundaries. Its boundaries
		// are then tested against the anchor and the candidate opposite boundaries.
		int meshDimension = ArrayUtils.maxValue(ftrValid.selection().dimension());
		GeomSequence geom = ftrValid.selection().getGeomSequence();
		ScaleResult result = new ScaleResult();
		result.region = SelectionUtils.adjacentSelection(gap, meshDimension).intersection(ftrValid.selection());
		Selection gapBoundary = SelectionUtils.adjacentSelection(result.region, meshDimension - 1);
		// With an anchor, any region whose boundary meets it is rejected. The second pass uses
		// this to keep merged regions off the non-corner exterior.
		boolean touchesBoundary = anchor != null && !gapBoundary.intersection(anchor).isEmpty();
		Selection region_edges = gapBoundary.intersection(oppose);
		if (!touchesBoundary && !result.region.isEmpty() && !region_edges.isEmpty()) {
			Selection gapEntitiesAlt = SelectionUtils.emptyCopy(region_edges);
			ExprTerms endPointDirAlt = SelectionUtils.boundaryDirection(geom, region_edges, gapEntitiesAlt, region_edges,
					axisPair, true, 1e-4);
			ExprTerms endPointDirAltParallelism = endPointDirAlt.dot(endPointDir);
			/* check that the main and the other curves are parallel */
			double isParalell = endPointDirAltParallelism.get(new int[] { 0 });
			// Both the same and the opposite direction pass, since the absolute dot product must
			// be at least 0.9999 (within about 0.8 degrees).
			if (Math.abs(isParalell) >= 1. - 1e-4) {
				// the selection is parallel to the main selection in the cartesian region
				oppose.remove(gapEntitiesAlt.entities(meshDimension - 1));

				Selection oppositeEdges = SelectionUtils.selectionAtDimension(gap, 0);
				Selection oppositePoints = SelectionUtils.selectionAtDimension(gapEntitiesAlt, 0);
				// Entity numbers are 1-based, while rows of refPoint are 0-based. The first vertex
				// of the opposite boundary serves as the reference point.
				int idx = oppositePoints.entities(0)[0] - 1;
				ExprTerms mainScaleRefPoint = refPoint.row(idx);

				// Find the shortest vector from the opposite reference point to a point of the gap
				ExprTerms sScaleAlt = null, direction_alt = null;
				// Keeps the smallest distance as the scale and its unit vector as the scaling
				// direction.
				for (int i : oppositeEdges.entities(0)) {
					ExprTerms p0 = refPoint.row(i - 1);
					ExprTerms pc = p0.minus(mainScaleRefPoint);
					if (sScaleAlt == null
							|| sScaleAlt.get(new int[] { 0 }) > pc.norm().get(new int[] { 0 })) {
						sScaleAlt = pc.norm();
						direction_alt = pc.normalize();
					}
				}

				// Check the parallelism to the main scaling
				ExprTerms endPointDirSep_alt = direction_alt.dot(endPointDir);
				double isAltParallel = endPointDirSep_alt.get(new int[] { 0 });
				// The second test rejects opposite boundaries that are parallel but offset
				// sideways, so that the separation runs along the scaling direction. When this
				// fails, found stays false but region is still set, and callers keep that region
				// for the merge pass.
				if (Math.abs(isAltParallel) >= 1. - 1e-4) {
					SymbolicTensor coordExpr_alt, scale_expr_alt, origin;

					// Build coordexpr...
					coordExpr_alt = new SymbolicTensor(new AbstractDim[] { domainBasis }, direction_alt);

					// Compute scaling..
					scale_expr_alt = new SymbolicTensor(new AbstractDim[] { domainBasis }, sScaleAlt);

					origin = new SymbolicTensor(new AbstractDim[] { domainBasis }, mainScaleRefPoint);

					result.coordExpr = coordExpr_alt;
					result.scaleExpr = scale_expr_alt;
					result.originExpr = origin;
					result.found = true;
				}
			}
		}
		return result;
	}

	/*******
	 * Define the characteristic geometry length variable unless it is already defined.
	 *
	 * @param feature The feature.
	 * @param allVars The variables for the physics interface.
	 */
	public static void defineGeomScaleVariable(SelectionEntity feature, CoordsysVariables allVars) {
		// Get the geometry sequence
		GeomSequence geom = feature.selection().getGeomSequence();
		ScopedNameBuilder scope = new ScopedNameBuilder(feature.shortScopeDot());
		SymbolicTensor dgeomcl = new SymbolicTensor(scope, ApiVar.dGeomChar.name());
		// The variable is added only when the scope does not define it yet, so an existing
		// definition is left untouched.
		VariableManager vm = (VariableManager) feature.getModel().physics().getVarData();
		// Add the default variable if needed
		if (vm.getScalarVariable(dgeomcl.getName()) == null) {
			vm.addVariable(dgeomcl, characteristicLength(geom), new SimpleSelection(feature.getModel(), geom.tag()),
					VariableInfo.expression(feature).description(ApiVar.dGeomChar.descr()).group("Geometry_and_mesh")
							.id(ApiVar.dGeomChar.id()).unit(ApiVar.dGeomChar.spec().getUnit(geom)));
		}
	}

	/******************************************************************
	 * Apply the scaling according to the scaling type.
	 * 
	 * @param feature The feature.
	 * @param allVars The variables.
	 * @param sFtr The study feature.
	 */

	public static void applyScaling(PropFeature feature, CoordsysVariables allVars, StudyFeature sFtr) {
		// Get the feature scaling type
		String scalingTypeStr = feature.getString(ApiRes.ScalingType.name());
		// valueOf throws IllegalArgumentException for a string that is not an ApiRes constant.
		// Other constants fall through to default and add nothing.
		ApiRes scalingType = ApiRes.valueOf(scalingTypeStr);
		// Compute the scaling expressions...
		switch (scalingType) {
		case Cartesian:
			scaleCartesianRegions((SelectionEntity) feature, allVars, sFtr);
			break;
		case Spherical:
			scaleSphericalOrCylindrical((SelectionEntity) feature, allVars, sFtr);
			break;
		case Cylindrical:
			// Cylindrical dispatches on the space dimension instead of going straight to curvature
			// scaling.
			scaleByGeometryType((SelectionEntity) feature, allVars, sFtr);
			break;
		default:
			break;
		}
	}

	/*******************************************************************************************
	 * Scale the regions of the selection that lie between parallel boundaries in the scaling direction.
	 * 
	 * @param feature The feature.
	 * @param allVars The variables for the coordinate system.
	 * @param sFtr The study feature.
	 */
	public static void scaleCartesianRegions(SelectionEntity feature, CoordsysVariables allVars, StudyFeature sFtr) {
		// Create a coordinate-variable
		SymbolicTensor sp = VariableUtils.newCoordVariable(allVars.getBasis(feature), false);
		SymbolicTensor s = null;
		if (!feature.selection().isEmpty()) {
			int meshDimension = ArrayUtils.maxValue(feature.selection().dimension());
			GeomSequence geom = feature.selection().getGeomSequence();
			Selection meshSel = allVars.getSelection(feature, sFtr);
			/* boundaries in the domain selection, part internal, part on the exterior */
			Selection boundaries = SelectionUtils.emptyCopy(meshSel);
			// These are the exterior boundaries of the dilated mesh selection. Intersecting them
			// with the feature's own exterior leaves the corner boundaries.
			boundaries.geom(boundaries.geom(), meshDimension, meshDimension - 1, new String[] { "exterior" })
					.set(meshSel.entities(meshDimension)); // Boundaries of the dilated selection
			Selection ext = SelectionUtils.emptyCopy(feature.selection());
			ext.geom(ext.geom(), meshDimension, meshDimension - 1, new String[] { "exterior" })
					.set(feature.selection().entities(meshDimension)); // Boundaries of this selection that are on the exterior
			Selection int0 = SelectionUtils.selectionAtDimension(feature.selection(), meshDimension - 1).difference(ext);

			Selection extSel = ext.intersection(boundaries); // Corner selection bounded by the dilated selection
			Selection extSel0 = ext.difference(extSel); // Rest of the selection on the exterior
			// Both sets are needed: corner boundaries give the scaling directions, and the
			// remaining exterior gives the opposite boundaries.
			if (extSel.isEmpty() || extSel0.isEmpty()) {
				FlException e = new MultiphysicsException("Automatic_scaled_region_empty_ext_int_selections");
				e.addParameterPair("Feature", feature.name() + " (" + feature.tag() + ")");
				throw e;
			}
			boolean[] axisPair = allVars.getAxisFlags(feature);
			// gapEntities and endPointDirs are filled in step, so index j of one pairs with index
			// j of the other.
			Vector gapEntities = new Vector();
			Vector endPointDirs = new Vector();
			int orients[] = extSel.entities(meshDimension - 1);
			Selection range = SelectionUtils.emptyCopy(extSel).set(orients);
			int i = 0;
			// The counter bounds the loop at one pass per corner boundary.
			while (!range.isEmpty() && i++ < orients.length) {
				Selection gapEntity = SelectionUtils.emptyCopy(extSel);
				ExprTerms endPointDir = SelectionUtils.boundaryDirection(geom, range, gapEntity, range, axisPair, true, 1e-4);
				gapEntities.add(gapEntity);
				endPointDirs.add(endPointDir);
			}
			double geomScaleFactor = geom.geomScaleFactor();
			// Vertex coordinates are scaled to the same length scale as the characteristic length.
			// Out-of-plane components are zeroed so that distances are measured in the plane.
			ExprTerms pr = new ExprTerms(geom.getVertexCoord()).scale(geomScaleFactor);
			int oppPlaneDims[] = SDimType.settingsToType(geom.getSDim(), geom.isAxisymmetric()).getOutOfPlaneInd();
			for (int oopd : oppPlaneDims)
				pr = pr.withComponent(oopd, 0.);

			int count = 0;
			// A LinkedHashMap keeps keys in the order of j, so the merge pass visits directions in
			// discovery order.
			HashMap<Integer, Selection> consider = new LinkedHashMap<Integer, Selection>();
			for (int j = 0; j < endPointDirs.size(); j++) {
				ScaleResult scaledRegion = findScalableRegion(feature, (Selection) gapEntities.get(j), extSel0,
						(ExprTerms) endPointDirs.get(j), pr, axisPair, null, allVars.getBasis(feature));
				if (scaledRegion.found) {
					SymbolicTensor expr = allVars.computeVariable(feature, sFtr, sp, scaledRegion.coordExpr,
							scaledRegion.scaleExpr, scaledRegion.originExpr, scaledRegion.region);
					allVars.addVariable(ApiVar.coord, expr, scaledRegion.region, feature,
							VariableInfo.expression(feature).add(true).doPlot(false));
					// s sums the scale of every region found. avgDelta is later s/count; for
					// example, scales 2 and 4 give 3.
					s = s == null ? scaledRegion.scaleExpr : s.add(scaledRegion.scaleExpr);
					count++;
				} else
					consider.put(j, scaledRegion.region);
			}

			/*
			 * combine the regions without surface scaling, two regions may share the same
			 * likely scaling direction, still check that the patches are parallel
			 */
			Selection ext0WithoutCorners = ext.difference(extSel);
			for (int ii = 0; ii < endPointDirs.size() && consider.size() > 0; ii++) {
				if (!consider.containsKey(ii))
					continue;
				// The keys are copied to an array before the inner loop runs over them.
				for (Integer ji : consider.keySet().toArray(new Integer[0])) {
					// Only pairs of unmatched regions that overlap are tried.
					if (ii == ji || consider.get(ii).intersection(consider.get(ji)).isEmpty())
						continue;
					// In this pass internal boundaries act as the opposite boundaries. The
					// direction of ii is tried first, then that of ji.
					ScaleResult scaledRegion2 = findScalableRegion(feature, (Selection) gapEntities.get(ii), int0,
							(ExprTerms) endPointDirs.get(ii), pr, axisPair, ext0WithoutCorners, allVars.getBasis(feature));
					if (!scaledRegion2.found)
						scaledRegion2 = findScalableRegion(feature, (Selection) gapEntities.get(ji), int0,
								(ExprTerms) endPointDirs.get(ji), pr, axisPair, ext0WithoutCorners,
								allVars.getBasis(feature));
					if (scaledRegion2.found) {
						SymbolicTensor expr = allVars.computeVariable(feature, sFtr, sp, scaledRegion2.coordExpr,
								scaledRegion2.scaleExpr, scaledRegion2.originExpr, scaledRegion2.region);
						allVars.addVariable(ApiVar.coord, expr, scaledRegion2.region, feature,
								VariableInfo.expression(feature).add(true).doPlot(false));
						s = s == null ? scaledRegion2.scaleExpr : s.add(scaledRegion2.scaleExpr);
						count++;
					}
				}
			}
			// A non-empty selection with no scalable region aborts with an error.
			if (s == null) {
				FlException e = new MultiphysicsException("Could_not_find_any_cartesian_regions");
				e.addParameterPair("Feature", feature.name() + " (" + feature.tag() + ")");
				throw e;
			}
			allVars.addVariable(ApiVar.coord, sp, feature.selection(), feature,
					VariableInfo.expression(feature).add(true).doPlot(false));
			allVars.addVariable(ApiVar.avgDelta, s.divideTerm(String.valueOf(count)), feature.selection(), feature,
					VariableInfo.expression(feature));
		}
		// This is reached only for an empty selection. avgDelta is then defined on an empty copy
		// of the selection.
		if (s == null) {
			VariableInfo vi = VariableInfo.xmesh(feature);
			final Selection selLocal = SelectionUtils.emptyCopy(feature.selection());
			allVars.addVariable(ApiVar.avgDelta, allVars.getVariableFor(ApiVar.avgDelta, feature), selLocal, feature,
					vi);
		}
	}

	/*******************************************************************************************
	 * Scale the specified selection according to the average curvature of the boundaries (which should be a spherical or
	 * cylindrical shape) found in the selection.
	 * 
	 * @param feature The feature.
	 * @param allVars The variables for the coordinate system.
	 * @param sFtr The study feature.
	 */

	public static void scaleSphericalOrCylindrical(SelectionEntity feature, CoordsysVariables allVars, StudyFeature sFtr) {
		// An empty selection adds no variables at all.
		if (feature.selection().isEmpty())
			return;
		int meshDimension = ArrayUtils.maxValue(feature.selection().dimension());
		GeomSequence geom = feature.selection().getGeomSequence();
		Selection meshSel = allVars.getSelection(feature, sFtr);
		/* boundaries in the domain selection, part internal, part on the exterior */
		Selection boundaries = SelectionUtils.emptyCopy(meshSel);
		boundaries.geom(boundaries.geom(), meshDimension, meshDimension - 1, new String[] { "exterior" })
				.set(meshSel.entities(meshDimension)); // Boundaries of the dilated selection
		Selection ext = SelectionUtils.emptyCopy(feature.selection());
		ext.geom(ext.geom(), meshDimension, meshDimension - 1, new String[] { "exterior" })
				.set(feature.selection().entities(meshDimension)); // Boundaries of this selection that are on the exterior

		Selection extSel = ext.intersection(boundaries); // Corner selection, bounded by the dilated selection
		Selection extSel0 = ext.difference(extSel); // Rest of the selection on the exterior
		if (extSel.isEmpty() || extSel0.isEmpty()) {
			FlException e = new MultiphysicsException("Automatic_scaled_region_empty_ext_int_selections");
			e.addParameterPair("Feature", feature.name() + " (" + feature.tag() + ")");
			throw e;
		}
		SymbolicTensor sp = VariableUtils.newCoordVariable(allVars.getBasis(feature), false);
		SymbolicTensor origin = allVars.getOrigin(feature);
		SymbolicTensor[] scales = null;
		// Imported meshes use the mean distances of vertices from the origin. Other meshes use
		// edge curvature radii.
		if (geom.isImportedMeshType()) {
			scales = scaleFactorsImported(sp, origin, null, extSel0, extSel, geom);
		} else {
			scales = scaleFactorsFromEdges(extSel0, extSel, geom);
		}
		// Check if a scale was found
		if (scales == null) {
			FlException e = new MultiphysicsException("Could_not_find_any_spherical_or_cylindrical_regions");
			e.addParameterPair("Feature", feature.name() + " (" + feature.tag() + ")");
			throw e;
		}
		// Create the scaling expression
		SymbolicTensor s = new SymbolicTensor(scales[1].subtract(scales[0]).getComponent(new int[] { 0 }).toString());
		SymbolicTensor frm = sp.subtract(origin).divideByScalar(sp.subtract(origin).norm());
		// The origin passed on lies at the inner radius along the radial unit vector frm.
		SymbolicTensor expr = allVars.computeVariable(feature, sFtr, sp, frm, s, scales[0].multiply(frm).add(origin),
				feature.selection());
		// The scaled coordinate adds the computed offset to the plain coordinate here, unlike the
		// Cartesian path, which registers both with add(true).
		expr = sp.add(expr);
		// Add the scaled coordinate variable
		allVars.addVariable(ApiVar.coord, expr, feature.selection(), feature, VariableInfo.expression(feature));
		// Add the delta
		allVars.addVariable(ApiVar.avgDelta, s, feature.selection(), feature, VariableInfo.expression(feature));
	}

	/*******************************************************************************************
	 * Scale the specified selection according to the space dimension.
	 * <ul>
	 * <li>Axisymmetric - Cartesian scaling
	 * <li>Other geometries that are not 3D - spherical or cylindrical scaling
	 * <li>3D - curved and Cartesian regions combined
	 * </ul>
	 * 
	 * @param feature The feature.
	 * @param allVars The variables for the coordinate system.
	 * @param sFtr The study feature.
	 */
	public static void scaleByGeometryType(SelectionEntity feature, CoordsysVariables allVars, StudyFeature sFtr) {
		GeomSequence geom = feature.selection().getGeomSequence();
		SDimType st = SDimType.settingsToType(geom.getSDim(), geom.isAxisymmetric());
		if (st.isAxi())
			scaleCartesianRegions(feature, allVars, sFtr);
		else if (!st.equals(SDimType.THREED))
			scaleSphericalOrCylindrical(feature, allVars, sFtr);
		else
			scaleThreeDRegions(feature, allVars, sFtr);
	}

	/*******************************************************************************************
	 * 3D geometry automatic scaling. Scale the boundaries as if spherical/cylindrical based on the curvature of these boundaries, and use
	 * Cartesian scaling on remaining parts.
	 * 
	 * @param ftrValid The feature.
	 * @param allVars The variables for the coordinate system.
	 * @param sFtr The study feature.
	 */
	private static void scaleThreeDRegions(SelectionEntity ftrValid, CoordsysVariables allVars, StudyFeature sFtr) {
		if (ftrValid.selection().isEmpty())
			return;
		int meshDimension = ArrayUtils.maxValue(ftrValid.selection().dimension());
		GeomSequence geom = ftrValid.selection().getGeomSequence();
		Selection meshSel = allVars.getSelection(ftrValid, sFtr);
		/* boundaries in the domain selection, part internal, part on the exterior */
		Selection boundaries = SelectionUtils.emptyCopy(meshSel);
		boundaries.geom(boundaries.geom(), meshDimension, meshDimension - 1, new String[] { "exterior" })
				.set(meshSel.entities(meshDimension)); // Boundaries of the dilated selection
		Selection ext = SelectionUtils.emptyCopy(ftrValid.selection());
		ext.geom(ext.geom(), meshDimension, meshDimension - 1, new String[] { "exterior" })
				.set(ftrValid.selection().entities(meshDimension)); // Boundaries of this selection that are on the exterior
		Selection int0 = SelectionUtils.selectionAtDimension(ftrValid.selection(), meshDimension - 1).difference(ext);

		Selection extSel = ext.intersection(boundaries); // Corner selection bounded by the dilated selection
		Selection extSel0 = ext.difference(extSel); // Rest of the selection on the exterior
		if (extSel.isEmpty() || extSel0.isEmpty()) {
			FlException e = new MultiphysicsException("Automatic_scaled_region_empty_ext_int_selections");
			e.addParameterPair("Feature", ftrValid.name() + " (" + ftrValid.tag() + ")");
			throw e;
		}
		boolean[] axisPair = allVars.getAxisFlags(ftrValid);
		Vector gapEntities = new Vector();
		Vector endPointDirs = new Vector();
		Selection range = SelectionUtils.emptyCopy(extSel).set(extSel.entities(meshDimension - 1));
		Selection ext0nonLin = SelectionUtils.emptyCopy(extSel);
		// Curved (non-linear) boundaries go to ext0nonLin for the radial corner region. They are
		// removed from range so that direction search uses flat boundaries only. Boundary numbers
		// are i + 1.
		boolean[] linfless_entity = geom.getEntityLinear(meshDimension - 1);
		for (int i = 0; i < linfless_entity.length; i++) {
			if (!linfless_entity[i]) {
				ext0nonLin.add(new int[] { i + 1 });
				range.remove(new int[] { i + 1 });
			}
		}
		ext0nonLin = ext0nonLin.intersection(extSel);
		int i = 0;
		// The pre-increment caps the search at 9 directions.
		while (!range.isEmpty() && ++i < 10) {
			Selection gapEntity = SelectionUtils.emptyCopy(extSel);
			ExprTerms endPointDir = SelectionUtils.boundaryDirection(geom, range, gapEntity, range, axisPair, true, 1e-4);
			gapEntities.add(gapEntity);
			endPointDirs.add(endPointDir);
		}
		SymbolicTensor coordVec = VariableUtils.newCoordVariable(allVars.getBasis(ftrValid), false);

		double geomScaleFactor = geom.geomScaleFactor();
		ExprTerms pr = new ExprTerms(geom.getVertexCoord()).scale(geomScaleFactor);
		int oppPlaneDims[] = SDimType.settingsToType(geom.getSDim(), geom.isAxisymmetric()).getOutOfPlaneInd();
		for (int oopd : oppPlaneDims)
			pr = pr.withComponent(oopd, 0.);

		SymbolicTensor s = null;
		int count = 0;
		HashMap<Integer, Selection> consider = new LinkedHashMap<Integer, Selection>();
		// j = -1 runs the curved corner region first. It also removes the boundaries next to that
		// region from extSel0 before the Cartesian passes use it.
		for (int j = -1; j < endPointDirs.size(); j++) {
			ScaleResult scaledRegion;
			if (j < 0)
				scaledRegion = findCornerRegion(ftrValid, allVars, extSel0, ext0nonLin, coordVec, pr);
			else
				scaledRegion = findScalableRegion(ftrValid, (Selection) gapEntities.get(j), extSel0, (ExprTerms) endPointDirs.get(j), pr,
						axisPair, null, allVars.getBasis(ftrValid));
			if (scaledRegion.found) {
				SymbolicTensor expr = allVars.computeVariable(ftrValid, sFtr, coordVec, scaledRegion.coordExpr,
						scaledRegion.scaleExpr, scaledRegion.originExpr, scaledRegion.region);
				allVars.addVariable(ApiVar.coord, expr, scaledRegion.region, ftrValid, VariableInfo.expression(ftrValid).add(true));

				s = s == null ? scaledRegion.scaleExpr : s.add(scaledRegion.scaleExpr);
				count++;
			} else
				consider.put(j, scaledRegion.region);
		}

		/*
		 * combine the regions without surface scaling, two regions may share the same likely scaling direction, still check that the patches are parallel
		 */
		Selection ext0WithoutCorners = ext.difference(extSel);
		for (int ii = 0; ii < endPointDirs.size() && consider.size() > 0; ii++) {
			if (!consider.containsKey(Integer.valueOf(ii)))
				continue;
			for (Integer ji : consider.keySet().toArray(new Integer[0])) {
				if (ii == ji || consider.get(Integer.valueOf(ii)).intersection(consider.get(ji)).isEmpty())
					continue;
				ScaleResult scaledRegion2 = findScalableRegion(ftrValid, (Selection) gapEntities.get(ii), int0, (ExprTerms) endPointDirs.get(ii),
						pr, axisPair, ext0WithoutCorners, allVars.getBasis(ftrValid));
				if (!scaledRegion2.found)
					scaledRegion2 = findScalableRegion(ftrValid, (Selection) gapEntities.get(ji), int0, (ExprTerms) endPointDirs.get(ji.intValue()),
							pr, axisPair, ext0WithoutCorners, allVars.getBasis(ftrValid));
				if (scaledRegion2.found) {
					SymbolicTensor expr = allVars.computeVariable(ftrValid, sFtr, coordVec, scaledRegion2.coordExpr,
							scaledRegion2.scaleExpr, scaledRegion2.originExpr, scaledRegion2.region);
					allVars.addVariable(ApiVar.coord, expr, scaledRegion2.region, ftrValid, VariableInfo.expression(ftrValid).add(true));

					s = s == null ? scaledRegion2.scaleExpr : s.add(scaledRegion2.scaleExpr);
					count++;
				}
			}
		}
		// Unlike scaleCartesianRegions, finding nothing here adds no variables and throws no
		// error.
		if (s != null) {
			allVars.addVariable(ApiVar.coord, coordVec, ftrValid.selection(), ftrValid,
					VariableInfo.expression(ftrValid).add(true));
			allVars.addVariable(ApiVar.avgDelta, s.divideTerm(String.valueOf(count)), ftrValid.selection(), ftrValid,
					VariableInfo.expression(ftrValid));
		}
	}

	/*******************************************************************************************
	 * Find the region adjacent to the curved boundaries and scale it radially.
	 * 
	 * @param ftrValid The feature.
	 * @param allVars The variables.
	 * @param extSel The exterior boundaries.
	 * @param oppose The curved boundaries.
	 * @param coordVec The coordinate vector.
	 * @param pr The vertex coordinates.
	 * @return ScaleResult containing coordinate expression, scaling expression, origin expression, region selection, and whether found.
	 */

	private static ScaleResult findCornerRegion(SelectionEntity ftrValid, CoordsysVariables allVars, Selection extSel,
			Selection oppose, SymbolicTensor coordVec, ExprTerms pr) {
		int meshDimension = ArrayUtils.maxValue(ftrValid.selection().dimension());
		ScaleResult result = new ScaleResult();
		result.region = SelectionUtils.adjacentSelection(oppose, meshDimension).intersection(ftrValid.selection());
		SymbolicTensor origin = allVars.getOrigin(ftrValid);
		SymbolicTensor frm = allVars.getAxisDirection(ftrValid);
		Selection extEntities = SelectionUtils.adjacentSelection(result.region, meshDimension - 1).intersection(extSel);
		// The exterior boundaries next to the curved region are removed from the caller's
		// selection.
		extSel.remove(extEntities.entities(meshDimension - 1));
		SymbolicTensor[] scales = null;
		GeomSequence geom = ftrValid.selection().getGeomSequence();
		if (geom.isImportedMeshType()) {
			scales = scaleFactorsImported(coordVec, origin, frm, extEntities, oppose, geom);
		} else {
			scales = scaleFactorsFromEdges(extEntities, oppose, geom);
		}
		// Check if a scale was found
		if (scales == null) {
			FlException e = new MultiphysicsException("Could_not_find_any_spherical_or_cylindrical_regions");
			e.addParameterPair("Feature", ftrValid.name() + " (" + ftrValid.tag() + ")");
			throw e;
		}

		result.scaleExpr = new SymbolicTensor(scales[1].subtract(scales[0]).getComponent(new int[] { 0 }).toString());
		// The direction is the part of (x - origin) perpendicular to the axis frm, normalized,
		// which makes it radial about the axis.
		result.coordExpr = coordVec.subtract(origin)
				.subtract(coordVec.subtract(origin).dot(frm).multiply(frm))
				.normalize()
				.freezeAll();
		// The origin lies at the inner radius along that radial direction.
		result.originExpr = scales[0].multiply(result.coordExpr).add(origin).freezeAll();
		result.found = true;
		return result;
	}

	/*******************************************************************************************
	 * Scale factors from curvature for mesh types that can be built from the geometry.
	 * 
	 * @param bdrySel The boundary selection.
	 * @param cornerBdrySel The corner boundary selection.
	 * @param geom The geometry.
	 * @return The scale factors.
	 */
	private static SymbolicTensor[] scaleFactorsFromEdges(Selection bdrySel, Selection cornerBdrySel, GeomSequence geom) {
		HashMap<Integer, double[]> edgeParams = new HashMap<Integer, double[]>();
		Selection extEdges = SelectionUtils.selectionAtDimension(bdrySel, 1);
		Selection hiEdgesSelection = extEdges;
		// Edges of bdrySel are collected first, then corner edges not already present. edgeParams
		// is keyed by edge, so each edge appears once.
		SelectionUtils.meanCurvatureRadius(hiEdgesSelection.entities(1), edgeParams, geom.info(), false);
		extEdges = SelectionUtils.selectionAtDimension(cornerBdrySel, 1).difference(hiEdgesSelection);
		SelectionUtils.meanCurvatureRadius(extEdges.entities(1), edgeParams, geom.info(), false);
		double intersectAngleTol = 1e-4;
		double curvatureTol = 1e-4;
		double[] rEdge = new double[edgeParams.size()];
		boolean[] linfless_entity = geom.getEntityLinear(1);
		int i = 0;
		// Edges flatter than 1e-4 divided by the scaled diagonal are skipped, as are linear edges.
		// For example, a diagonal of 10 ignores radii above 1e5.
		double avgR = boundingDiagonal(geom) * geom.geomScaleFactor();
		double maxCurvature = 1. / avgR;
		double cl = maxCurvature * intersectAngleTol;
		for (Map.Entry<Integer, double[]> en : edgeParams.entrySet()) {
			double[] curves = geom.edgeCurvature(en.getKey(), en.getValue());
			double curvavg = ArrayUtils.sum(curves) / (double) curves.length;
			if (!linfless_entity[en.getKey() - 1] && !(curvavg < cl))
				rEdge[i++] = 1. / curvavg;
		}
		// Slots left unfilled stay 0 and sort to the front, so the descending scan meets the real
		// radii first.
		Arrays.sort(rEdge);
		double firstRavg = 0., secondRavg = 0.;
		int firstCount = 0, secondCount = 0;
		// Scanning from the largest radius, the second group gathers radii within a relative 1e-4
		// of its running mean, and the next distinct radius starts the first group. A third
		// distinct radius stops the scan. For example, {1, 2, 2, 3, 3} gives a first group of 2
		// and a second group of 3.
		for (int j = rEdge.length - 1; j >= 0; j--) {
			double l = secondCount == 0 ? rEdge[j] : secondRavg / (double) secondCount;
			if (Math.abs(rEdge[j] - l) / l < curvatureTol) {
				secondRavg += rEdge[j];
				secondCount++;
			} else {
				double l2 = firstCount == 0 ? rEdge[j] : firstRavg / (double) firstCount;
				if (Math.abs(rEdge[j] - l2) / l2 < curvatureTol) {
					firstRavg += rEdge[j];
					firstCount++;
				} else
					break;
			}
		}
		// Two distinct radius groups are required; otherwise null is returned and callers raise an
		// error.
		if (firstCount > 0 && secondCount > 0) {
			String unit = geom.getLengthUnit();
			SymbolicTensor s0 = new SymbolicTensor(String.valueOf(firstRavg / (double) firstCount))
					.scaleBy("1[" + unit + "]");
			SymbolicTensor s1 = new SymbolicTensor(String.valueOf(secondRavg / (double) secondCount))
					.scaleBy("1[" + unit + "]");
			return new SymbolicTensor[] { s0, s1 };
		}
		return null;
	}

	/*******************************************************************************************
	 * Scale factors for imported meshes, computed as the average distances of the boundary points from the origin.
	 * 
	 * @param coordVec The coordinate vector.
	 * @param origin The origin.
	 * @param frm The axis direction, or null.
	 * @param oppose The inner boundary selection.
	 * @param extSel The outer boundary selection.
	 * @param geom The geometry.
	 * @return The scale factors.
	 */
	private static SymbolicTensor[] scaleFactorsImported(SymbolicTensor coordVec, SymbolicTensor origin, SymbolicTensor frm, Selection oppose, Selection extSel,
			GeomSequence geom) {
		ExprTerms pr = new ExprTerms(geom.getVertexCoord());
		int oppPlaneDims[] = SDimType.settingsToType(geom.getSdim(), geom.isAxisymmetric()).getOutOfPlaneInd();
		for (int oopd : oppPlaneDims)
			pr = pr.withComponent(oopd, 0.);
		Selection selPts = SelectionUtils.selectionAtDimension(oppose, 0);
		// Outer points exclude vertices shared with oppose, so each vertex counts toward one
		// radius only.
		SymbolicTensor l0 = sumScaledDistances(pr, SelectionUtils.selectionAtDimension(extSel, 0).difference(selPts), coordVec, origin, frm);
		if (l0 == null)
			return null;
		String unit = geom.getLengthUnit();
		SymbolicTensor s0 = l0.scaleBy("1[" + unit + "]");
		SymbolicTensor l1 = sumScaledDistances(pr, selPts, coordVec, origin, frm);
		if (l1 == null)
			return null;
		SymbolicTensor s1 = l1.scaleBy("1[" + unit + "]");
		// The order matches scaleFactorsFromEdges: the oppose radius first, the other second.
		return new SymbolicTensor[] { s1, s0 };
	}

	/********
	 * Compute the average distance from the origin to the points.
	 * 
	 * @param pr The vertex coordinates.
	 * @param selPts The selection points.
	 * @param coordVec The coordinate vector.
	 * @param origin The origin.
	 * @param frm The axis direction, or null.
	 * @return The average distance, or null if there are no points.
	 */
	private static SymbolicTensor sumScaledDistances(ExprTerms pr, Selection selPts, SymbolicTensor coordVec, SymbolicTensor origin, SymbolicTensor frm) {
		int count = 0;
		SymbolicTensor total = new SymbolicTensor("0");
		for (int j : selPts.entities(0)) {
			SymbolicTensor dr = new SymbolicTensor(coordVec.getFrames(), pr.row(j - 1)).subtract(origin);
			// With an axis, |dr x frm| is the distance from the axis line through the origin when
			// frm has unit length.
			if (frm != null)
				dr = dr.cross(frm);
			SymbolicTensor r = dr.norm();
			total = total.add(r);
			count++;
		}
		// No points gives null, which makes scaleFactorsImported return null.
		if (count > 0)
			return total.divideTerm(Integer.toString(count));
		return null;
	}

}
