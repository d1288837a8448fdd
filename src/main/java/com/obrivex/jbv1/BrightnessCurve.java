package com.obrivex.jbv1;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * Brightness curves interpolated over fixed input thresholds
 * (0, 10, 50, 200, 400, 1000, 5000, 10000, 32000), each mapping an input
 * value to a brightness fraction of at most 1.
 * <p>
 * The day curve levels are loaded from preferences; the night curve uses
 * fixed levels. Each curve is built lazily and guarded by its own lock.
 */
public abstract class BrightnessCurve {
    /**
     * Separate locks let day and night lookups run without blocking each other.
     */
    private static final Object dayLock = new Object();
    private static final Object nightLock = new Object();
    private static final SplineInterpolator curveFactory = new SplineInterpolator();

    private static final double[] brightnessThresholds = {0.0, 10.0, 50.0, 200.0, 400.0, 1000.0, 5000.0, 10000.0, 32000.0};

    // Current day curve brightness values, overwritten by loadBrightnessLevels().
    private static final double[] brightnessLevels = {
            0.1, 0.2, 0.4, 0.5, 0.55, 0.6, 0.7, 0.85, 1.0
    };

    // Night curve brightness values.
    private static final double[] nightLevels = {
            0.0, 0.075, 0.15, 0.25, 0.35, 0.5, 0.7, 0.85, 1.0
    };

    // Lazily built from brightnessLevels/nightLevels on first read.
    private static PolynomialSplineFunction dayCurve = null;
    private static PolynomialSplineFunction nightCurve = null;

    /**
     * Loads the day brightness levels from preferences and rebuilds the day curve.
     */
    static void loadBrightnessLevels() {
        // The cast makes the division floating point; plain int division would turn the default 10
        // into 0. For example, 10 becomes 0.1 and 100 becomes 1.0.
        brightnessLevels[0] = (float) JBV1App.defaultPrefs.getInt("brightness0", 10) / 100;
        brightnessLevels[1] = (float) JBV1App.defaultPrefs.getInt("brightness10", 15) / 100;
        brightnessLevels[2] = (float) JBV1App.defaultPrefs.getInt("brightness50", 20) / 100;
        brightnessLevels[3] = (float) JBV1App.defaultPrefs.getInt("brightness200", 30) / 100;
        brightnessLevels[4] = (float) JBV1App.defaultPrefs.getInt("brightness400", 40) / 100;
        brightnessLevels[5] = (float) JBV1App.defaultPrefs.getInt("brightness1000", 50) / 100;
        brightnessLevels[6] = (float) JBV1App.defaultPrefs.getInt("brightness5000", 70) / 100;
        brightnessLevels[7] = (float) JBV1App.defaultPrefs.getInt("brightness10000", 90) / 100;
        brightnessLevels[8] = (float) JBV1App.defaultPrefs.getInt("brightness32000", 100) / 100;
        // Only the swap of the built curve is guarded, so a reader under dayLock sees either the
        // old curve or the new one.
        synchronized (dayLock) {
            dayCurve = curveFactory.interpolate(brightnessThresholds, brightnessLevels);
        }
    }

    /**
     * Builds the night brightness curve from the fixed night levels.
     */
    static void loadNightCurve() {
        synchronized (nightLock) {
            nightCurve = curveFactory.interpolate(brightnessThresholds, nightLevels);
        }
    }

    /**
     * Returns the interpolated day brightness for the given input value.
     *
     * @param photoSpeed input value, clamped to at most 32000
     * @return brightness fraction, at most 1
     */
    static float getDayBrightness(float photoSpeed) {
        // Java monitors are reentrant, so the lazy load below can take dayLock again while it is
        // held here.
        synchronized (dayLock) {
            if (dayCurve == null) {
                loadBrightnessLevels();
            }
            // Inputs above the last threshold, 32000, are held at that threshold.
            double brightness = dayCurve.value(Math.min(photoSpeed, 32000F));
            // Interpolated values are capped so the result never exceeds 1, whatever levels the
            // preferences hold.
            return Math.min((float) brightness, 1.0F);
        }
    }

    /**
     * Returns the interpolated night brightness as a percentage for the
     * given input value.
     *
     * @param photoSpeed input value, clamped to at most 32000
     * @return brightness percentage, at most 100
     */
    static int getNightBrightnessPercent(float photoSpeed) {
        synchronized (nightLock) {
            if (nightCurve == null) {
                loadNightCurve();
            }
            double brightness = nightCurve.value(Math.min(photoSpeed, 32000F));
            // For example, an input of 50 gives the night level 0.15, which becomes 15.
            return Math.round(Math.min((float) brightness, 1.0F) * 100.0F);
        }
    }
}
