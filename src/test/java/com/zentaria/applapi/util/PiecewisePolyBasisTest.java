package com.zentaria.applapi.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** J22: piecewise polynomial bases, checked against values worked out by hand. */
class PiecewisePolyBasisTest {

    private static void assertMatrix(double[][] expected, double[][] actual) {
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], actual[i], 1e-12, "row " + i);
        }
    }

    @Test
    void linearHatFunctionsGiveValuesMassAndStiffness() {
        LagrangeBasis hats = new LagrangeBasis(new double[]{0, 1, 2}, 1);
        // the middle hat is shared by both pieces: its slot must keep the value of the piece holding x
        assertArrayEquals(new double[]{0.5, 0.5, 0}, hats.evaluate(0.5), 1e-12);
        assertArrayEquals(new double[]{0, 0.25, 0.75}, hats.evaluate(1.75), 1e-12);
        assertMatrix(new double[][]{{1 / 3.0, 1 / 6.0, 0}, {1 / 6.0, 2 / 3.0, 1 / 6.0}, {0, 1 / 6.0, 1 / 3.0}},
                     hats.scaledMassMatrix(0.5));
        assertMatrix(new double[][]{{2, -2, 0}, {-2, 4, -2}, {0, -2, 2}}, hats.invScaledMatrix(1));
        assertArrayEquals(new double[]{0, 1, 1}, hats.projectLoad(2, 3), 1e-12);
        // a point load on a node shared by two pieces goes into its slot once
        LagrangeBasis uneven = new LagrangeBasis(new double[]{0, 1, 3}, 1);
        assertArrayEquals(new double[]{0, 2, 0}, uneven.projectLoad(1, 1), 1e-12);
        assertArrayEquals(new double[]{0, 2 * Math.PI, 0}, uneven.weightedLoad(1, 1), 1e-12);
        assertArrayEquals(new double[]{0, 4 * Math.PI, 0}, uneven.radialLoad(1, 1), 1e-12);
    }

    @Test
    void nodesStartingAtMinusOneAreNumberedFromZero() {
        LagrangeBasis quadratic = new LagrangeBasis(new double[]{-1, 0, 1}, 2);
        // two quadratic pieces: nodes -1, -0.5, 0, 0.5, 1
        assertArrayEquals(new double[]{0, 0, 1, 0, 0}, quadratic.evaluate(0), 1e-12);
        assertArrayEquals(new double[]{0.375, 0.75, -0.125, 0, 0}, quadratic.evaluate(-0.75), 1e-12);
        // degree zero: one constant a piece
        assertArrayEquals(new double[]{0, 1}, new LagrangeBasis(new double[]{-1, 0, 1}, 0).evaluate(0.5), 1e-12);
    }

    @Test
    void legendrePolynomialsAndTheirMassMatrix() {
        LegendreBasis legendre = new LegendreBasis(2);
        // P0 = 1, P1 = x, P2 = (3x^2 - 1)/2
        assertArrayEquals(new double[]{1, 0.5, -0.125}, legendre.evaluate(0.5), 1e-12);
        // 2*scale*int_0^1 Pi*Pj with scale 1/2
        assertMatrix(new double[][]{{1, 0.5, 0}, {0.5, 1 / 3.0, 0.125}, {0, 0.125, 0.2}},
                     legendre.scaledMassMatrix(0.5));
    }
}
