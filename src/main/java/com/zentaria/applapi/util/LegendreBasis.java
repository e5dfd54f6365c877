/*
 * Builds Legendre polynomial coefficients of degrees 0 through size for the inherited integrator,
 * each with bounds 0 and 1.
 */
package com.zentaria.applapi.util;

import com.zentaria.util.methods.ArrayUtils;

public class LegendreBasis extends PiecewisePolyIntegrator {
	public LegendreBasis(int size) {
		dim = size + 1;
		this.count = dim;
		this.coeffs = new double[count][];

		// size must be at least 1, as degree 1 is stored unconditionally.
		coeffs[0] = new double[] { 1 };
		coeffs[1] = new double[] { 0, 1 };

		// Three-term recurrence for the Legendre polynomial coefficients
		for (int i = 1; i < size; i++) {
			final double[] ai = new double[] { 0, (2 * i + 1.0) / (i + 1.0) };
			final double[] bi = new double[] { -i / (i + 1.0) };
			coeffs[i + 1] = addPoly(multiplyPoly(ai, coeffs[i]), multiplyPoly(
					bi, coeffs[i - 1]));
		}

		lower = ArrayUtils.fill(count, 0.0);
		upper = ArrayUtils.fill(count, 1.0);
		indices = ArrayUtils.range(0, 1, count - 1);
	}
}
