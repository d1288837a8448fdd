/*
 * Returns a new WifiP2pConfig.Builder on every call to newBuilder.
 */
package com.obrivex.jbv1;

import android.net.wifi.p2p.WifiP2pConfig;

public abstract class WifiConfigFactory {
    public static WifiP2pConfig.Builder newBuilder() {
        return new WifiP2pConfig.Builder();
    }
}
