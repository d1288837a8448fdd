package com.obrivex.jbv1;

import android.view.View;

import java.text.NumberFormat;

/** Another name for part of JBV1Util, used by the backup screen and the weather tiles. */
public abstract class ViewUtils {

    static final NumberFormat NUMBER_FORMAT = JBV1Util.NUMBER_FORMAT;

    static void applyInsetsDefault(View v) {
        JBV1Util.applyInsetsDefault(v);
    }

    static String formatDateTime(long ms, String pattern) {
        return JBV1Util.formatDateTime(ms, pattern);
    }

    static void logEvent(String tag, String event, int value) {
        JBV1Util.logEvent(tag, event, value);
    }

    static void logEventWithDetail(String tag, String event, int value, String detail) {
        JBV1Util.logEventWithDetail(tag, event, value, detail);
    }
}
