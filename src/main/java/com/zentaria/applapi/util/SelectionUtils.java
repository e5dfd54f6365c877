/*
 * Collects static helpers that reshape, compare and build Selection objects. Most helpers start
 * from copy(), then clear() and drop the selection filter so that only explicitly set entities
 * remain. Dimension handling goes through selectionDim, which returns -1 for null, global and
 * whole-geometry selections. boundaryDirection and projectedDirection derive a signed direction
 * from vertex coordinates and adjacency tables, and can split boundary entities into two groups
 * along the way. meanCurvatureRadius samples edge curvatures, and selectionOf walks the container
 * chain of a model entity.
 */
package com.zentaria.applapi.util;

import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.GeomInfo;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.util.SelectionModelUtil;
import com.zentaria.util.classes.DoubleStatAccumulator;
import com.zentaria.util.classes.ExprTerms;
import com.zentaria.util.classes.GeomAdj;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

public class SelectionUtils {
    
    /**
     * Null input gives null. Otherwise the result holds the source's highest-dimension entities.
     * When dim is lower, a second copy with inherit switched on supplies the entities at dim, and
     * those replace the first set. A dim at or above the highest dimension leaves the
     * highest-dimension entities in place.
     */
    public static Selection selectionAtDimension(Selection selection, int dim) {
        if (selection == null) {
            return null;
        }
        Selection copy = (Selection) selection.copy();
        copy.clear();
        copy.setSelectionFilter(null);
        int maxDim = ArrayUtils.maxInt(selection.dimension());
        copy.geom(selection.geom(), maxDim).set(selection.entities(maxDim));
        if (dim < maxDim) {
            Selection adj = (Selection) copy.copy();
            adj.inherit(true);
            int[] entities = adj.entities(dim);
            copy.geom(adj.geom(), dim).set(entities);
        }
        return copy;
    }
    
    /**
     * Builds the union of the entities at dimension dim that are adjacent to each selected entity.
     * With no geometry the result is an empty copy, and a global selection yields all entities of
     * dim.
     */
    public static Selection adjacentSelection(Selection selection, int dim) {
        Selection space = emptyCopy(selection);
        String geom = selection.geom();
        if (geom == null) {
            return space;
        }
        if (selection.isGlobal()) {
            return space.geom(geom, dim).all();
        }
        space.geom(geom, dim);
        GeomSequence gmod = selection.getModel().geom(selection.geom());
        // The index set is sized by the entity count of the target dimension in the selection's
        // geometry.
        IndexSet adj = new IndexSet(gmod.getNEntities()[dim]);
        int selectionDim = selectionDim(selection);
        for (int p : selection.entities(selectionDim)) {
            adj.addAll(gmod.getAdj(selectionDim, dim, p));
        }
        if (selectionDim == dim) {
            //remove mates of selected entities if selection dimension == adjacent dimension
            for (int i : selection.entities(selectionDim)) {
                if (adj.contains(i)) {
                    adj.remove(adj.mate(i));
                }
            }
        }
        space.set(adj.toArray());
        return space;

    }
    
    public static int selectionDim(Selection p) {
        // The highest listed dimension is used, so a selection with dimensions {1, 2} gives 2.
        return p==null || p.isGlobal() || p.isGeom() ? -1 : ArrayUtils.maxInt(p.dimension());
    }
    
    public static int geomSDim(Selection p) {
        if (p.getModel() == null) {
            throw new RuntimeException("Internal_error:_found_a_selection_without_a_model_reference.");
        }
        // Global selections report -1 without looking up the geometry.
        return p.isGlobal() ? -1 : p.getModel().geom(p.geom()).getSDim();
    }
    
    public static boolean equalSelections(Selection p1, Selection p2) {
        // If either selection is global, they are equal only when both are.
        if (
                (p1.isGlobal() ^ p2.isGlobal()) ||
                p1.isGlobal() && p2.isGlobal()) {
            return p1.isGlobal() && p2.isGlobal();
        }
        // A missing geometry is handled the same way: equal only when both lack one.
        if (
                p1.geom() == null ^ p2.geom() == null ||
                p1.geom() == null && p2.geom() == null) {
            return p1.geom() == null && p2.geom() == null;
        }
        if (!p1.geom().equals(p2.geom())) {
            return false;
        }
        // Two whole-geometry selections on the same geometry are equal, while a whole-geometry
        // selection never equals one with entities.
        if (p1.isGeom() && p2.isGeom()) {
            return true;
        }
        if (p1.isGeom() ^ p2.isGeom()) {
            return false;
        }
        // Both dimension lists are walked because either selection may list a dimension that the
        // other lacks. Arrays.equals compares element order as well as content.
        for (int i : p1.dimension()) {
            if (!Arrays.equals(p1.entities(i), p2.entities(i))) {
                return false;
            }
            if (!Arrays.equals(p1.interiorEntities(i), p2.interiorEntities(i))) {
                return false;
            }
        }
        for (int i : p2.dimension()) {
            if (!Arrays.equals(p1.entities(i), p2.entities(i))) {
                return false;
            }
            if (!Arrays.equals(p1.interiorEntities(i), p2.interiorEntities(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Copies the contents of 'from' into 'to'.
     */
    public static void copySelection(Selection from, Selection to) {
        SelectionModelUtil.copySelection(from, to);
    }

    /**
     * The copy keeps the geometry and model but holds no entities, at p's selection dimension,
     * which is -1 for global or whole-geometry selections.
     */
    public static Selection emptyCopy(Selection p) {
        Selection s = (Selection) p.copy();
        s.clear();
        s.setSelectionFilter(null);
        s.geom(p.geom(), selectionDim(p)).set(new int[]{});
        return s;
    }
    
    public static Selection allEntitiesCopy(Selection p) {
        // Null and global inputs are returned as the same object, not a copy.
        if (p==null || p.isGlobal()) {
            return p;
        }
        Selection s = (Selection) p.copy();
        s.clear();
        s.setSelectionFilter(null);
        if (p.isGlobal()) {
            s.global();
        } else {
            int selectionDim = selectionDim(p);
            // Every entity of the geometry at p's selection dimension is selected, with inherit
            // switched on.
            s.geom(p.geom(), selectionDim).all();
            s.inherit(true);
        }
        return s;
    }

    public static Selection globalSelection(Model model) {
        try {
            // Model history is disabled while the selection is created, and the finally block
            // enables it again even if creation throws.
            model.hist().disable();
            Selection s = ModelFactory.eINSTANCE.createSelection();
            s.setModelRef(model);
            s.global();
            return s;
        } finally {
            model.hist().enable();
        }
    }
    
    public static Selection intersectWithPhysics(Selection space, Physics fmod, String... levels) {
        // Builds a selection of the physics interface's own entities at its dimension and one
        // below, with the given levels. It then takes the filter of space, so the intersection is
        // done under the same filter.
        Selection fspace = emptyCopy(fmod.selection());
        int fmodsd = selectionDim(fmod.selection());
        fspace.geom(fmod.geom(), fmodsd, fmodsd-1, levels).set(fmod.selection().entities(fmodsd));
        fspace.setSelectionFilter(space.getSelectionFilter());
        return space.intersection(fspace);
    }
    
    /**
     * Finds a direction for the boundary entities in box, using vertex coordinates and the
     * adjacency to the next higher dimension. When tracking is set, the entities are also split
     * between dir0 and dir1. In 1D the first entity goes to dir0 only while dir0 is still empty,
     * and the rest go to dir1. In higher dimensions a direction is built from the cross product of
     * a reference direction with vertex offsets. Entities that have a vertex with a component
     * beyond tol along that direction go to dir1. Returns null when no direction passes the tol
     * test.
     */
    public static ExprTerms boundaryDirection(GeomSequence gmod, Selection box, Selection dir0, Selection dir1, boolean[] baseDirs, boolean tracking, double tol) {
        //gemetry lookup objects and coordinates
        final GeomAdj adj = gmod.getGeomAdj();
        ExprTerms lookupXyz = new ExprTerms(gmod.getVertexCoord());
        ExprTerms baseDir = new ExprTerms(new double[]{0,0,0});
            
        // The space type comes from the length of the first vertex coordinate entry and the
        // axisymmetry flag.
        SDimType tp = SDimType.settingsToType(lookupXyz.values()[0], gmod.isAxisymmetric());
        ExprTerms baseVertex = null;
        ExprTerms dirVertex = null;
        ExprTerms ret=null;
        //selected entity dimension
        int bdim = selectionDim(box);
        //adjacent higher dimension
        int adim = bdim+1;
        int[] selection = box.entities(bdim);
        if (tracking) {
            // The output selections are switched to box's geometry at dimension bdim before any
            // entity is added to them.
            dir0.geom(box.geom(), bdim);
            dir1.geom(box.geom(), bdim);
        }
        if (tp.getNSDim()==1) {
            //1D space
            IndexSet b1 = new IndexSet(selection.length);
            ExprTerms pdir = new ExprTerms(new double[]{1,0,0});
            for (int i : selection) {
                if (dir0.entities(bdim).length==0) {
                    dir0.add(new int[]{i});
                } else {
                    b1.add(i);
                }
                if (ret==null) {
                    // Only the first selected entity determines the returned direction.
                    ret = projectedDirection(adj, lookupXyz, pdir, i, adim, baseDirs);
                }
            }
            dir1.add(b1.toArray());
            return ret;
        } else {
            //set out-of-plane coordinates to zero
            for (int i : tp.getOutOfPlaneInd()) {
                // setComponent returns a new value, so the result is reassigned. baseDir collects
                // a 1 in each out-of-plane component.
                lookupXyz = lookupXyz.setComponent(i, 0);
                baseDir.axpy(1.0, new int[]{i});
            }
            //for adim==2 the out-of-plane base direction is the reference direction
            ExprTerms pdirIfZero = adim==2 ? baseDir : null;
            BitSet parsed = new BitSet(gmod.getNVertices());
            for (int i=0;i<selection.length;++i) {
                // Adjacency tables hold 1-based vertex indices, hence the -1 on coordinate
                // lookups. The parsed set stores the raw 1-based index.
                int[] vtx = adj.getAdjacency(adim-1, 0)[selection[i]];
                if (baseVertex==null) {
                    baseVertex = lookupXyz.vertex(vtx[0]-1);
                    parsed.set(vtx[0]);
                }
                // For other dimensions the reference direction is the unit vector from the base
                // vertex to the second vertex of the first entity.
                if (pdirIfZero==null) {
                    pdirIfZero = lookupXyz.vertex(vtx[1]-1).minus(baseVertex).normalize();
                    parsed.set(vtx[1]);
                }
                boolean dirIndex0 = true;
                for (int j=0;j<vtx.length;++j) {
                    if (parsed.get(vtx[j])) {
                        continue;
                    }
                    ExprTerms pdir1 = lookupXyz.vertex(vtx[j]-1).minus(baseVertex).normalize();
                    if (dirVertex==null) {
                        ExprTerms pdircp = pdirIfZero.cross(pdir1);
                        ExprTerms pdircpPerp = pdircp.perpendicular();
                        // A cross product whose perpendicular has first component at or below tol
                        // is rejected. The vertex is still marked parsed, so the next vertex is
                        // tried.
                        if (pdircpPerp.component(new int[]{0}) > tol) {
                            dirVertex = projectedDirection(adj, lookupXyz, pdircp.projectOnto(pdircpPerp), selection[i], adim, baseDirs);
                            if (!tracking) {
                                // Without tracking the first accepted direction is returned at
                                // once and no grouping is done.
                                return dirVertex;
                            }
                        } else {
                            dirVertex = null;
                        }
                        parsed.set(vtx[j]);
                    } else {
                        // Once a direction exists, a vertex whose projection onto it exceeds tol
                        // moves the entity to dir1, while an aligned vertex is just marked parsed.
                        if (Math.abs(dirVertex.project(pdir1).component(new int[]{0})) > tol) {
                            dirIndex0 = false;
                        } else {
                            parsed.set(vtx[j]);
                        }
                    }
                }
                if (tracking) {
                    if (dirIndex0) {
                        dir0.add(new int[]{selection[i]});
                    } else {
                        dir1.add(new int[]{selection[i]});
                    }
                }
            }
            if (dirVertex==null) {
                return null;
            }
            ret = dirVertex;
        }
        return ret;
    }

    /**
     * Picks the sign of direction relative to the average vertex position of one adjacent
     * higher-dimension entity. That adjacent entity is the first one, unless baseDirs marks it
     * false and a second one exists. The base point is the vertex itself when adim is 1, and
     * otherwise the entity's first vertex. The direction is kept when the projection of the
     * base-to-average offset has a negative first component, and it is negated otherwise.
     */
    private static ExprTerms projectedDirection(GeomAdj adj, ExprTerms lookupXyz, ExprTerms direction, int i, int adim, boolean[] baseDirs) {
        //base vertex for projection
        ExprTerms baseVertex = adim==1 ? 
            lookupXyz.vertex(new int[]{i}[0]-1) :
            lookupXyz.vertex(adj.getAdjacency(adim-1, 0)[i][0]-1);
        //only project in admissible direction
        int[] avtx = adj.getAdjacency(adim-1, adim)[i];
        int avtxsel = avtx[0];
        if (avtx.length > 1) {
            if (!baseDirs[avtxsel-1]) {
                avtxsel = avtx[1];
            }
		}
		//find an average of the edges/face vertices
        ExprTerms vavg = new ExprTerms(new double[]{0,0,0});
        int[] vtx = adj.getAdjacency(adim, 0)[avtxsel];
        for (int j =0;j<vtx.length;++j) {
            vavg = vavg.plus(lookupXyz.vertex(vtx[j]-1));
        }
        ExprTerms vrel = vavg.scale(1.0/vtx.length).minus(baseVertex);
        ExprTerms ret = direction.project(vrel);
        if (ret.component(new int[]{0}) < 0) {
            ret=direction;
        } else {
            ret = direction.negate();
        }
		return ret;
	}

    /**
     * Samples each edge at a quarter, a half and three quarters of its parameter range, so a range
     * [0, 4] gives points 1, 2 and 3. The points are always stored in smEdgePts, while curvatures
     * are gathered only when insertEdgePts is true. Without curvatures the result is NaN.
     */
    public static double meanCurvatureRadius(int[] smEdges, HashMap<Integer, double[]> smEdgePts, GeomInfo gm, boolean insertEdgePts) {
        //collect curvatures of the edges
        DoubleStatAccumulator avg = new DoubleStatAccumulator(3*smEdges.length);
        //go through all edges
        for (int i=0;i<smEdges.length;++i) {
            double[] prange = gm.edgeParamRange(smEdges[i]);
            //lookup points
            double[] pts = new double[3];
            pts[0] = prange[0]+(prange[1]-prange[0])/4;
            pts[1] = prange[0]+(prange[1]-prange[0])/2;
            pts[2] = prange[0]+(prange[1]-prange[0])*3/4;
            //edge curvatures
            if (insertEdgePts) {
                avg.add(gm.edgeCurvature(smEdges[i], pts));
            }
            smEdgePts.put(smEdges[i], pts);
        }
        if (avg.size()==0) {
            return Double.NaN;
        }
        double rmin = ArrayUtils.minDouble(avg.values());
        double rmax = ArrayUtils.maxDouble(avg.values());
        // A relative spread above 1% means no single radius, so the result is NaN. Otherwise the
        // values average into a radius, so curvatures 0.5 and 0.5 give 2.0/(1.0) = 2.0, while 0.5
        // and 0.506 give a spread of 0.012 and NaN.
        if (Math.abs(rmin-rmax)/rmin>0.01) {
            return Double.NaN;
        }
        return 2.0/(rmin+rmax);
    }

    /**
     * Walks up the container chain and returns the first SelectionEntity's selection, skipping
     * PropFeatures that have no selection. If none is found, a new SimpleSelection on the entity's
     * model is returned.
     */
    public static Selection selectionOf(ModelEntity entity) {
        PrimitiveModelEntity work = entity;
        while (work!=null) {
            if (work instanceof SelectionEntity && !(work instanceof PropFeature && !((PropFeature)work).hasSelection())) {
                return ((SelectionEntity)work).selection();
            }
            work = ((ModelEntity) work).getContainer();
        }
        return new SimpleSelection(entity.getModel());
    }

}
