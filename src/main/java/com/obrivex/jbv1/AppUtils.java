package com.obrivex.jbv1;

/** Another name for part of JBV1Util, used by SpeechUtil. */
public abstract class AppUtils {

    static long getElapsedRealtime() {
        return JBV1Util.getElapsedRealtime();
    }

    static void logEvent(String tag, String event, int value) {
        JBV1Util.logEvent(tag, event, value);
    }

    static String formatDistanceDecimal(double value, boolean metric) {
        return JBV1Util.formatDistanceDecimal(value, metric);
    }
}
