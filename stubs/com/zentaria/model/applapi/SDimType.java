// Stand-in for the host program's com.zentaria.model.applapi.SDimType (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.GeomSequence;

/**
 * Space dimension types. Coordinate indices refer to the full triple of coordinate names
 * (x, y, z), or (r, phi, z) for axial symmetry.
 */
public enum SDimType {
    ZEROD(0, false, "0D", new int[0], new int[]{0, 1, 2}),
    ONED(1, false, "1D", new int[]{0}, new int[]{1, 2}),
    TWOD(2, false, "2D", new int[]{0, 1}, new int[]{2}),
    THREED(3, false, "3D", new int[]{0, 1, 2}, new int[0]),
    AXI1D(1, true, "1D axisymmetric", new int[]{0}, new int[]{1, 2}),
    AXI2D(2, true, "2D axisymmetric", new int[]{0, 2}, new int[]{1}),
    ND(-1, false, "N-dimensional", new int[0], new int[0]);

    private final int nSDim;
    private final boolean axi;
    private final String descr;
    private final int[] inPlaneInd;
    private final int[] outOfPlaneInd;

    SDimType(int nSDim, boolean axi, String descr, int[] inPlaneInd, int[] outOfPlaneInd) {
        this.nSDim = nSDim;
        this.axi = axi;
        this.descr = descr;
        this.inPlaneInd = inPlaneInd;
        this.outOfPlaneInd = outOfPlaneInd;
    }

    /** The type of a geometry with the given space dimension and axial symmetry flag. */
    public static SDimType settingsToType(int sdim, boolean axisymmetric) {
        switch (sdim) {
            case 0:
                return ZEROD;
            case 1:
                return axisymmetric ? AXI1D : ONED;
            case 2:
                return axisymmetric ? AXI2D : TWOD;
            case 3:
                return THREED;
            default:
                throw new IllegalArgumentException("Unsupported space dimension " + sdim);
        }
    }

    public int getNSDim() {
        return nSDim;
    }

    public boolean isAxi() {
        return axi;
    }

    public String getDescr() {
        return descr;
    }

    public int[] getInPlaneInd() {
        return inPlaneInd.clone();
    }

    public int[] getOutOfPlaneInd() {
        return outOfPlaneInd.clone();
    }

    /** The full triple of coordinate names; the in-plane indices select the used ones. */
    public String[] getDefaultCoordNames() {
        return axi ? new String[]{"r", "phi", "z"} : new String[]{"x", "y", "z"};
    }

    /** Expands a vector of the in-plane components to all three components ("0" out of plane). */
    public String[] make3Vector(String[] values) {
        if (values.length == 3) {
            return values.clone();
        }
        String[] full = new String[]{"0", "0", "0"};
        for (int i = 0; i < inPlaneInd.length && i < values.length; i++) {
            full[inPlaneInd[i]] = values[i];
        }
        return full;
    }

    /** Picks the in-plane components of a vector of all three components. */
    public String[] makeNSDimVector(String[] values) {
        if (values.length != 3) {
            return values.clone();
        }
        String[] inPlane = new String[inPlaneInd.length];
        for (int i = 0; i < inPlaneInd.length; i++) {
            inPlane[i] = values[inPlaneInd[i]];
        }
        return inPlane;
    }

    /** Name of the time variable used on the mesh of the geometry. */
    public static String getMeshTime(GeomSequence geom) {
        return "t";
    }

    /** Index of the radial axis (r) of an axisymmetric type; -1 otherwise. */
    public int getRadialAxisInd() {
        return axi ? 0 : -1;
    }

    /** A copy of the coordinate names with the out-of-plane ones replaced by "0". */
    public String[] setZeroOutOfPlane(String[] coords) {
        String[] result = coords.clone();
        for (int i : outOfPlaneInd) {
            if (i < result.length)
                result[i] = "0";
        }
        return result;
    }

    /** Name of the public time variable. */
    public static String getPublicTime() {
        return "t";
    }
}
