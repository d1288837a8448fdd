package com.obrivex.jbv1;

import android.view.View;

/** Insets helper of the alert log; hands on to JBV1Util. */
public abstract class InsetsHelper {

    static void applyInsets(View v) {
        JBV1Util.applyInsetsDefault(v);
    }
}
