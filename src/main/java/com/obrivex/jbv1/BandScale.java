package com.obrivex.jbv1;

/**
 * BandScale - spline through fixed (x, y) points, built on first use
 */
public abstract class BandScale {
	private static final double[] xValues = { 30, 35, 40, 45, 50, 55, 60,
			64.5, 67.5 };
	private static final double[] yValues = { 0.05, 0.1, 0.165, 0.235, 0.33,
			0.437, 0.56, 0.71, 0.82 };
	private static final A3.a_2 interpolatorFactory = new A3.a_2();
	private static B3.b_2 spline = null;

	static void init() {
		spline = interpolatorFactory.a(xValues, yValues);
	}

	static float interpolate(float x) {
		if (spline == null)
			init();
		return((float) spline.a(x));
	}
}
