package com.obrivex.jbv1;

/** Another name for JBV1Util's band colours and icons. */
public abstract class DisplayUtils {

    static int getBandColor(long frequency) {
        return JBV1Util.getBandColor(frequency);
    }

    static int getBandIconColor(long frequency) {
        return JBV1Util.getBandIconColor(frequency);
    }

    static int getStrengthIconRes(int strength, boolean laser) {
        return JBV1Util.getStrengthIconRes(strength, laser);
    }
}
