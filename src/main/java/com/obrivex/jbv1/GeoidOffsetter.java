/*
 * Corrects altitudes by subtracting a geoid offset taken from a model whose coefficients load on a
 * minimum-priority thread started by the constructor. Until loading succeeds, or after it fails or
 * release() runs, correctAltitude returns its input unchanged.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

public class GeoidOffsetter {
    volatile SphericalHarmonicGravity geoid;
    /**
     * Volatile so that writes from the loader thread are seen by threads calling correctAltitude.
     */
    volatile boolean ready;

    GeoidOffsetter(Context context) {
        ready = false;
        geoid = new SphericalHarmonicGravity();
        GeoidOffsetter dd = this;
        // load the model in a low priority background thread
        Thread t = new Thread(() -> {
            dd.loadModel(context);
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void loadModel(Context context) {
        try {
            Log.d("GeoidOffsetter", "loading...");
            geoid.loadCoefficients(context, "demo/egm180.nor");
            Log.d("GeoidOffsetter", "ready");
            ready = true;
        }
        catch (Exception ee) {
            ready = false;
            Log.e("GeoidOffsetter", "error loading egm180", ee);
        }
    }

    void release() {
        if (geoid != null) {
            geoid = null;
        }
    }

    double correctAltitude(double longitude, double latitude, double altitude) {
        double result = altitude;
        // Reading the field once into a local keeps it from turning null between the check and the
        // call if release() runs meanwhile.
        SphericalHarmonicGravity model = geoid;
        if (ready && model != null) {
            try {
                // The returned value is treated as the offset; e.g. altitude 100 with 30 returned
                // gives 70.
                double geoidSurfaceAltitude = model.gravityAt(latitude, longitude, altitude);
                // subtract the geoid offset at this point from the altitude
                result -= geoidSurfaceAltitude;
            }
            catch (Exception ex) {
                Log.e("GeoidOffsetter", "error getting offset", ex);
            }
        }
        return result;
    }
}
