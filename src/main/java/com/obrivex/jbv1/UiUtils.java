package com.obrivex.jbv1;

import android.view.View;

/** Insets helper of the permission screens; hands on to JBV1Util. */
public abstract class UiUtils {

    static void applySystemInsets(View v) {
        JBV1Util.applyInsetsDefault(v);
    }
}
