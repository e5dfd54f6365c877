// Stand-in for the host program's com.zentaria.model.internal.GeomInfoBase (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The geometry data as plain values a caller sets: space dimension, entity counts per dimension, the entities each
 * entity bounds (down adjacency, from which all other adjacency follows), the up/down domains of each boundary,
 * vertex coordinates. No geometry kernel: all entities are linear, edges straight.
 */
public class GeomInfoBase implements GeomInfo {
    protected int sdim;
    protected int[] nEntities = new int[] {0};
    /** down.get(dim)[e-1]: the entities of dimension dim-1 bounding entity e of dimension dim. */
    protected final Map<Integer, int[][]> down = new HashMap<Integer, int[][]>();
    protected int[][] upDown = new int[2][0];
    protected double[][] vertexCoord = new double[0][0];
    protected final Map<Integer, boolean[]> linear = new HashMap<Integer, boolean[]>();
    protected final Map<Integer, Double> edgeCurvatures = new HashMap<Integer, Double>();
    protected double gtol = 1e-10;

    public int getSDim() {
        return sdim;
    }

    public void setSDim(int sdim) {
        this.sdim = sdim;
        if (nEntities.length < sdim + 1) {
            nEntities = Arrays.copyOf(nEntities, sdim + 1);
        }
    }

    public int[] getNEntities() {
        return nEntities.clone();
    }

    public void setNEntities(int[] n) {
        this.nEntities = n.clone();
    }

    /** Sets the entities of dimension dim-1 that bound each entity of dimension dim (1-based numbers). */
    public void setBoundaryEntities(int dim, int[][] bounding) {
        down.put(dim, bounding);
    }

    public int[] getAdj(int from, int to, int entity) {
        TreeSet<Integer> cur = new TreeSet<Integer>();
        cur.add(entity);
        if (from == to) {
            return new int[] {entity};
        }
        if (from > to) {
            for (int d = from; d > to; d--) {
                TreeSet<Integer> next = new TreeSet<Integer>();
                int[][] b = down.get(d);
                for (int e : cur) {
                    if (b != null && e - 1 < b.length) {
                        for (int x : b[e - 1]) {
                            next.add(x);
                        }
                    }
                }
                cur = next;
            }
        } else {
            for (int d = from; d < to; d++) {
                TreeSet<Integer> next = new TreeSet<Integer>();
                int[][] b = down.get(d + 1);
                if (b != null) {
                    for (int u = 0; u < b.length; u++) {
                        for (int x : b[u]) {
                            if (cur.contains(x)) {
                                next.add(u + 1);
                            }
                        }
                    }
                }
                cur = next;
            }
        }
        int[] r = new int[cur.size()];
        int i = 0;
        for (int x : cur) {
            r[i++] = x;
        }
        return r;
    }

    /** adj[e]: the entities of dimension {@code to} adjacent to entity e of dimension {@code from} (slot 0 empty). */
    public int[][] getAdj(int from, int to) {
        int n = from < nEntities.length ? nEntities[from] : 0;
        int[][] r = new int[n + 1][];
        r[0] = new int[0];
        for (int e = 1; e <= n; e++) {
            r[e] = getAdj(from, to, e);
        }
        return r;
    }

    /** upDown[0][b-1], upDown[1][b-1]: the domain above and below boundary b (0 = outside). */
    public int[][] getUpDown() {
        return new int[][] {upDown[0].clone(), upDown[1].clone()};
    }

    public void setUpDown(int[][] upDown) {
        this.upDown = new int[][] {upDown[0].clone(), upDown[1].clone()};
    }

    /** The up/down domains as 0-based indices (-1 = outside). */
    public int[][] getUpDownMinus1() {
        int[][] r = getUpDown();
        for (int[] row : r) {
            for (int i = 0; i < row.length; i++) {
                row[i]--;
            }
        }
        return r;
    }

    public double[][] getVertexCoord() {
        double[][] r = new double[vertexCoord.length][];
        for (int i = 0; i < r.length; i++) {
            r[i] = vertexCoord[i].clone();
        }
        return r;
    }

    /** vertexCoord[i][k]: coordinate i of vertex k+1. */
    public void setVertexCoord(double[][] vertexCoord) {
        this.vertexCoord = vertexCoord;
    }

    public boolean[] getEntityLinear(int dim) {
        boolean[] l = linear.get(dim);
        if (l != null) {
            return l.clone();
        }
        boolean[] all = new boolean[dim < nEntities.length ? nEntities[dim] : 0];
        Arrays.fill(all, true);
        return all;
    }

    /** The bounding box: min and max of each coordinate in turn. */
    public double[] getBoundingBox() {
        double[] bb = new double[2 * vertexCoord.length];
        for (int i = 0; i < vertexCoord.length; i++) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (double v : vertexCoord[i]) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            bb[2 * i] = vertexCoord[i].length > 0 ? min : 0;
            bb[2 * i + 1] = vertexCoord[i].length > 0 ? max : 0;
        }
        return bb;
    }

    /** The size of the geometry: its largest extent (1 for an empty one). */
    public double getGScale() {
        double[] bb = getBoundingBox();
        double scale = 0;
        for (int i = 0; i < bb.length; i += 2) {
            scale = Math.max(scale, bb[i + 1] - bb[i]);
        }
        return scale > 0 ? scale : 1;
    }

    public double getGTol() {
        return gtol;
    }

    /** An edge is parametrized by arc length from 0 to its length (straight: the distance of its vertices). */
    public double[] edgeParamRange(int edge) {
        int[] v = getAdj(1, 0, edge);
        double len = 0;
        if (v.length == 2) {
            for (double[] c : vertexCoord) {
                double d = c[v[1] - 1] - c[v[0] - 1];
                len += d * d;
            }
        }
        return new double[] {0, Math.sqrt(len)};
    }

    /** The curvature of an edge at the given parameters (set per edge; straight edges have none). */
    public double[] edgeCurvature(int edge, double[] params) {
        double[] r = new double[params.length];
        Arrays.fill(r, edgeCurvatures.containsKey(edge) ? edgeCurvatures.get(edge) : 0.0);
        return r;
    }
}
