package com.obrivex.jbv1;

import android.view.View;

import com.esplibrary.data.SweepDefinition;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Helpers of the custom sweeps screen; mostly JBV1Util under another name. */
public abstract class Utils {

    static void applyInsetsDefault(View v) {
        JBV1Util.applyInsetsDefault(v);
    }

    static boolean isG2Name(String name) {
        return JBV1Util.isG2Name(name);
    }

    static String stripG2Suffix(String name) {
        return JBV1Util.stripG2Suffix(name);
    }

    /** The stored sweep set: 5 bytes per sweep, as CustomSweepsActivity.loadSweeps reads it. */
    static byte[] buildSweepBytes(List<SweepDefinition> sweeps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (SweepDefinition sweep : sweeps) {
            byte[] b = sweep.toBytes();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
