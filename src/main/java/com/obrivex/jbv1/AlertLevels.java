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
}
