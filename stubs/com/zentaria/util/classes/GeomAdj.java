// Stand-in for the host program's com.zentaria.util.classes.GeomAdj (the host is not part of this project).
package com.zentaria.util.classes;

/**
 * The adjacency of the entities of a geometry: for entity dimensions from and to,
 * getAdjacency(from, to)[e] lists the (1-based) numbers of the to-entities adjacent to the
 * from-entity e (slot 0 unused, so e is the entity number).
 */
public class GeomAdj {

    private final int[][][][] adjacency;

    /** adjacency[from][to][e]: the to-entities adjacent to from-entity e. */
    public GeomAdj(int[][][][] adjacency) {
        this.adjacency = adjacency;
    }

    public int[][] getAdjacency(int from, int to) {
        return adjacency[from][to];
    }
}
