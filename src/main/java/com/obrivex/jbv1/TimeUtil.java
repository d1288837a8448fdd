package com.obrivex.jbv1;

/** Another name for JBV1Util's clock, used by SignalTracker. */
public abstract class TimeUtil {

    static long getElapsedRealtime() {
        return JBV1Util.getElapsedRealtime();
    }
}
