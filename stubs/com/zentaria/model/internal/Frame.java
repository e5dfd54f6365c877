// Stand-in for the host program's com.zentaria.model.internal.Frame (the host is not part of this project).
package com.zentaria.model.internal;

/** A frame of a geometry: its coordinate names and the roles (mesh, geometry, material, spatial) it plays. */
public class Frame extends ModelEntity {
    protected GeomSequence geom;
    protected String[] coord;

    public Frame(Model model, String tag, GeomSequence geom) {
        super(model, tag);
        this.geom = geom;
    }

    public GeomSequence getGeom() {
        return geom;
    }

    /** The three coordinate names (x, y, z; r, phi, z when axisymmetric) unless set. */
    public String[] coord() {
        if (coord != null) {
            return coord.clone();
        }
        return geom != null && geom.isAxisymmetric() ? new String[] {"r", "phi", "z"} : new String[] {"x", "y", "z"};
    }

    public Frame coord(String[] coord) {
        this.coord = coord.clone();
        return this;
    }

    /** The coordinates spanning the geometry's space (r and z for 2D axisymmetry). */
    public String[] inPlaneCoord() {
        String[] c = coord();
        int sdim = geom != null ? geom.getSdim() : 3;
        if (geom != null && geom.isAxisymmetric()) {
            return sdim == 1 ? new String[] {c[0]} : new String[] {c[0], c[2]};
        }
        String[] r = new String[Math.min(sdim, 3)];
        System.arraycopy(c, 0, r, 0, r.length);
        return r;
    }

    public boolean isSpatialFrame() {
        return geom != null && geom.getSpatialFrame() == this;
    }

    public boolean isMaterialFrame() {
        return geom != null && geom.getMaterialFrame() == this;
    }

    public boolean isGeometryFrame() {
        return geom != null && geom.getGeometryFrame() == this;
    }

    public boolean isMeshFrame() {
        return geom != null && geom.getMeshFrame() == this;
    }

    /** The suffix of frame-dependent variable names: none for the spatial frame, "_" + tag otherwise. */
    public String varNameSuffix() {
        return isSpatialFrame() ? "" : "_" + tag;
    }
}
