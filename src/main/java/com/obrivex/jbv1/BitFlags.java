package com.obrivex.jbv1;

import android.content.Context;

/** Flag tests and the Sabre plug-in check; hands on to SabreClient. */
public abstract class BitFlags {

    static boolean isBitSet(int flags, int bit) {
        return SabreClient.isBitSet(flags, bit);
    }

    static boolean isSet(int flags, int bit) {
        return SabreClient.isBitSet(flags, bit);
    }

    static boolean isPluginInstalled(Context context) {
        return SabreClient.isPluginInstalled(context);
    }

    /** Sabre settings are offered only while the plug-in is installed. */
    static boolean isSabreEnabled(Context context) {
        return SabreClient.isPluginInstalled(context);
    }
}
