// Stand-in for the host program's com.zentaria.model.internal.GeomInfo (the host is not part of this project).
package com.zentaria.model.internal;

/** The topology and vertex data of a finalized geometry. Entities are numbered from 1. */
public interface GeomInfo {
    int getSDim();

    int[] getNEntities();

    /** The entities of dimension {@code to} adjacent to entity {@code entity} of dimension {@code from}. */
    int[] getAdj(int from, int to, int entity);

    /** vertexCoord[i][k]: coordinate i of vertex k+1. */
    double[][] getVertexCoord();

    boolean[] getEntityLinear(int dim);

    double getGScale();

    double getGTol();

    double[] edgeParamRange(int edge);

    double[] edgeCurvature(int edge, double[] params);
}
