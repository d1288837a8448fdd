package com.obrivex.jbv1;

/**
 * Alert-level bounds.
 */
public abstract class AlertLevels {

    /**
     * Public, static and non-final, so any code can change these bounds at run time.
     */
    public static int minAlertLevel = 3;
    public static int maxAlertLevel = 5;

    // level scheme a recorded hit is counted under
    public static final int STANDARD = 0;
    public static final int ALTERNATE = 1;
}
