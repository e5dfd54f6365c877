// Stand-in for the host program's com.zentaria.model.internal.FrameType (the host is not part of this project).
package com.zentaria.model.internal;

/** The kinds of frame of a geometry, from the mesh frame to the spatial frame. */
public enum FrameType {
    mesh("Mesh"),
    geometry("Geometry"),
    material("Material"),
    spatial("Spatial");

    private final String descr;

    FrameType(String descr) {
        this.descr = descr;
    }

    public String descr() {
        return descr;
    }

    /** The frame of this kind in the geometry. */
    public Frame getFrame(GeomSequence seq) {
        switch (this) {
        case mesh:
            return seq.getMeshFrame();
        case geometry:
            return seq.getGeometryFrame();
        case material:
            return seq.getMaterialFrame();
        default:
            return seq.getSpatialFrame();
        }
    }

    /** The most specific kind the frame has (a frame may serve as several kinds). */
    public static FrameType getFrameType(Frame frame) {
        if (frame.isSpatialFrame()) {
            return spatial;
        }
        if (frame.isMaterialFrame()) {
            return material;
        }
        if (frame.isGeometryFrame()) {
            return geometry;
        }
        return mesh;
    }
}
