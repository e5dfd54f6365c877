// Stand-in for the host program's com.zentaria.model.internal.GeomSequence (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.util.classes.GeomAdj;

/**
 * A geometry of the model as plain data a caller sets (no geometry kernel): space dimension, axisymmetry, entity
 * counts per dimension, adjacency, up/down domains, vertex coordinates, and the frames its coordinates live in.
 */
public class GeomSequence extends ModelEntity implements GeomInfo {
    protected final GeomInfoBase info = new GeomInfoBase();
    protected boolean axisymmetric = false;
    protected boolean deformed = false;
    protected boolean importedMesh = false;
    protected double scaleFactor = 1.0;
    protected String lengthUnit = "m";
    protected Frame meshFrame;
    protected Frame geometryFrame;
    protected Frame materialFrame;
    protected Frame spatialFrame;

    public GeomSequence(Model model, String tag, int sdim) {
        super(model, tag);
        info.setSDim(sdim);
    }

    public GeomInfo info() {
        return info;
    }

    public int getSdim() {
        return info.getSDim();
    }

    public int getSDim() {
        return info.getSDim();
    }

    public boolean isAxisymmetric() {
        return axisymmetric;
    }

    public GeomSequence setAxisymmetric(boolean axisymmetric) {
        this.axisymmetric = axisymmetric;
        return this;
    }

    public int[] getNEntities() {
        return info.getNEntities();
    }

    /** Sets the number of entities per dimension: {vertices, edges, faces, domains} up to the space dimension. */
    public GeomSequence setNEntities(int... n) {
        info.setNEntities(n);
        return this;
    }

    public int getNDomains() {
        int[] n = getNEntities();
        return getSdim() < n.length ? n[getSdim()] : 0;
    }

    public int getNVertices() {
        int[] n = getNEntities();
        return n.length > 0 ? n[0] : 0;
    }

    /** Sets the entities of dimension dim-1 bounding each entity of dimension dim (1-based numbers). */
    public GeomSequence setBoundaryEntities(int dim, int[][] bounding) {
        info.setBoundaryEntities(dim, bounding);
        return this;
    }

    public int[] getAdj(int from, int to, int entity) {
        return info.getAdj(from, to, entity);
    }

    public int[][] getAdj(int from, int to) {
        return info.getAdj(from, to);
    }

    public int[][] getUpDown() {
        return info.getUpDown();
    }

    public GeomSequence setUpDown(int[][] upDown) {
        info.setUpDown(upDown);
        return this;
    }

    public double[][] getVertexCoord() {
        return info.getVertexCoord();
    }

    public GeomSequence setVertexCoord(double[][] coords) {
        info.setVertexCoord(coords);
        return this;
    }

    public double[] getBoundingBox() {
        return info.getBoundingBox();
    }

    public boolean[] getEntityLinear(int dim) {
        return info.getEntityLinear(dim);
    }

    public double[] edgeCurvature(int edge, double[] params) {
        return info.edgeCurvature(edge, params);
    }

    public double[] edgeParamRange(int edge) {
        return info.edgeParamRange(edge);
    }

    public double getGScale() {
        return info.getGScale();
    }

    public double getGTol() {
        return info.getGTol();
    }

    /** The adjacency of all entities as a lookup object. */
    public GeomAdj getGeomAdj() {
        int sdim = getSdim();
        int[][][][] adj = new int[sdim + 1][sdim + 1][][];
        for (int from = 0; from <= sdim; from++) {
            for (int to = 0; to <= sdim; to++) {
                adj[from][to] = getAdj(from, to);
            }
        }
        return new GeomAdj(adj);
    }

    public double geomScaleFactor() {
        return scaleFactor;
    }

    public String getLengthUnit() {
        return lengthUnit;
    }

    public boolean isDeformed() {
        return deformed;
    }

    public boolean isImportedMeshType() {
        return importedMesh;
    }

    // ---- frames ----

    /** The frame of the geometry playing every role not given its own frame (made on first use). */
    protected Frame defaultFrame() {
        if (spatialFrame == null) {
            String ftag = model != null ? model.frame().uniquetag("spatial") : "spatial1";
            spatialFrame = new Frame(model, ftag, this);
            if (model != null) {
                model.frame().add(spatialFrame);
            }
        }
        return spatialFrame;
    }

    public Frame getSpatialFrame() {
        return defaultFrame();
    }

    public Frame getMaterialFrame() {
        return materialFrame != null ? materialFrame : getSpatialFrame();
    }

    public Frame getGeometryFrame() {
        return geometryFrame != null ? geometryFrame : getMaterialFrame();
    }

    public Frame getMeshFrame() {
        return meshFrame != null ? meshFrame : getGeometryFrame();
    }

    /** The attribute IDs of the frames in attribute events. */
    public static final int SPATIAL_FRAME_ATTRIBUTE = 40;
    public static final int MATERIAL_FRAME_ATTRIBUTE = 41;
    public static final int GEOMETRY_FRAME_ATTRIBUTE = 44;
    public static final int MESH_FRAME_ATTRIBUTE = 45;

    /** Gives a frame role its own frame (e.g. a material frame apart from the spatial frame). */
    public void setFrame(FrameType type, Frame frame) {
        Frame old = type.getFrame(this);
        if (model != null && frame.tag() != null && model.frame().get(frame.tag()) == null) {
            model.frame().add(frame);
        }
        switch (type) {
        case mesh:
            meshFrame = frame;
            fireAttribute(MESH_FRAME_ATTRIBUTE, old);
            break;
        case geometry:
            geometryFrame = frame;
            fireAttribute(GEOMETRY_FRAME_ATTRIBUTE, old);
            break;
        case material:
            materialFrame = frame;
            fireAttribute(MATERIAL_FRAME_ATTRIBUTE, old);
            break;
        default:
            spatialFrame = frame;
            fireAttribute(SPATIAL_FRAME_ATTRIBUTE, old);
            break;
        }
    }
}
