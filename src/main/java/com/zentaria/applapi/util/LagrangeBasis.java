/*
 * Builds a piecewise Lagrange basis on the intervals between consecutive nodes. Each interval gets
 * degree+1 local polynomials, one per equally spaced local node, and each polynomial is 1 at its
 * own node and 0 at the others. Each local function is mapped to a global index, and consecutive
 * local nodes that coincide within TOLERANCE share one index, so dim ends as the number of
 * distinct nodes. For example, nodes {0,1,2} with degree 1 give count 4, local nodes 0,1,1,2,
 * indices 0,1,1,2 and dim 3.
 */
package com.zentaria.applapi.util;

public class LagrangeBasis extends PiecewisePolyIntegrator {
    final double TOLERANCE = 1e-6;

    public LagrangeBasis(double[] nodes, int degree) {
        int nint = nodes.length - 1;
        count = (degree + 1) * nint;
        double[] xi = new double[degree + 1];
        for (int i = 0; i <= degree; i++) {
            // With degree 0 the single local node sits at the interval midpoint; the division
            // would otherwise be by zero.
            xi[i] = degree == 0 ? 0.5 : i / (double) degree;
        }
        coeffs = new double[count][];
        lower = new double[count];
        upper = new double[count];
        indices = new int[count];
        dim = -1;
        double xprev = Double.NEGATIVE_INFINITY;
        int k = 0;
        for (int j = 0; j < nint; j++) {
            for (int i = 0; i <= degree; i++) {
                lower[k] = nodes[j];
                upper[k] = nodes[j + 1];
                coeffs[k] = new double[]{1};
                // The product of the linear factors for every other local node makes this
                // polynomial vanish at all nodes except node i.
                for (int l = 0; l <= degree; l++) {
                    if (l != i) {
                        double xl = lower[k] + xi[l] * (upper[k] - lower[k]);
                        coeffs[k] =
                            multiplyPoly(coeffs[k],
                                         new double[]{-xl,
                                                      1});
                    }
                }
                double xnode = lower[k] + xi[i] * (upper[k] - lower[k]);
                // c is the unnormalised value at the polynomial's own node, and dividing by it
                // makes that value exactly 1.
                double c = evalPoly(coeffs[k], xnode);
                for (int l = 0; l < coeffs[k].length; l++) {
                    coeffs[k][l] /= c;
                }
                // Starting xprev at negative infinity makes the first node always open index 0. A
                // shared endpoint between adjacent intervals then reuses the previous index.
                if (Math.abs(xnode - xprev) > TOLERANCE) {
                    dim++;
                }
                indices[k] = dim;
                xprev = xnode;
                k++;
            }
        }
        // dim has held the last index used, so one more gives the count of distinct nodes.
        dim++;
    }
}
