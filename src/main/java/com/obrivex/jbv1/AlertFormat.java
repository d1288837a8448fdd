package com.obrivex.jbv1;

/** Formatting and colour helpers of the cluster renderer and the day log; hands on to JBV1Util. */
public abstract class AlertFormat {

    static int dpToPx(int dp) {
        return JBV1Util.dpToPxInt(dp);
    }

    /** Elapsed-realtime clock of the map items. */
    static long now() {
        return JBV1Util.getElapsedRealtime();
    }

    /** Time since timeStamp (in the now() clock), as JBV1Util.formatElapsed styles it. */
    static String formatElapsed(long timeStamp, int style) {
        return JBV1Util.formatElapsed(now() - timeStamp, style);
    }

    static int getFrequencyTextColor(long frequency) {
        return JBV1Util.getBandIconColor(frequency);
    }

    static int getFrequencyBackgroundColor(long frequency) {
        return JBV1Util.getBandColor(frequency);
    }

    static int getStrengthIconResource(int strength, boolean laser) {
        return JBV1Util.getStrengthIconRes(strength, laser);
    }
}
