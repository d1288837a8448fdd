/*
 * Names five Wi-Fi access point states, from disabling to failed.
 */
package com.obrivex.jbv1;

public enum WifiApState {
	WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING,
	WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
}
