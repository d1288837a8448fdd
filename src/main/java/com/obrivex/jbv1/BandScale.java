/*
 * Maps a value onto a smooth curve through nine fixed points using a Commons Math cubic spline,
 * which is built on the first interpolate call and reused afterward.
 */
package com.obrivex.jbv1;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * BandScale - spline through fixed (x, y) points, built on first use
 */
public abstract class BandScale {
	private static final double[] xValues = { 30, 35, 40, 45, 50, 55, 60,
			64.5, 67.5 };
	private static final double[] yValues = { 0.05, 0.1, 0.165, 0.235, 0.33,
			0.437, 0.56, 0.71, 0.82 };
	private static final SplineInterpolator interpolatorFactory = new SplineInterpolator();
	private static PolynomialSplineFunction spline = null;

	static void init() {
		spline = interpolatorFactory.interpolate(xValues, yValues);
	}

	/**
	 * Inputs outside 30 to 67.5 make spline.value throw OutOfRangeException.
	 */
	static float interpolate(float x) {
		if (spline == null)
			init();
		return((float) spline.value(x));
	}
}
