/*
 * Gives the onboarding screens their permission arrays and checks under the names those screens
 * use. Every member returns the matching Permissions field or call result unchanged. The class
 * keeps no state and adds no logic, so any change to what a check means belongs in Permissions.
 */
package com.obrivex.jbv1;

import android.content.Context;

/**
 * The permission checks of the onboarding screens under the names they call; each hands on to
 * Permissions.
 */
public abstract class PermissionUtils {

    /**
     * These share the array references with Permissions rather than copying them, so a write into
     * one of these arrays is a write into Permissions' array.
     */
    static final String[] locationPermissions = Permissions.locationPermissions;
    static final String[] phonePermissions = Permissions.phoneStatePermissions;
    static final String[] recordPermissions = Permissions.recordAudioPermissions;

    /**
     * Unlike the three fields above, which are captured once when the class loads, this array is
     * fetched from Permissions on every call.
     */
    static String[] backgroundLocationPermissions() {
        return Permissions.getBackgroundLocationPermissions();
    }

    static String[] nearbyPermissions() {
        return Permissions.getBluetoothPermissions();
    }

    static String[] notificationPermissions() {
        return Permissions.getNotificationPermissions();
    }

    /** Precise location, the least the app runs with. */
    static boolean hasMinimumPermissions(Context context) {
        return Permissions.hasLocationPermissionQuiet(context);
    }

    /** Phone, microphone, system settings, battery and "don't keep activities" off. */
    static boolean hasOptionalPermissions(Context context) {
        return Permissions.hasAllPermissions(context);
    }

    static boolean isDontKeepActivitiesEnabled(Context context) {
        return Permissions.isAlwaysFinishActivities(context);
    }

    /**
     * traceError is passed through as given; what it changes is decided in Permissions.
     */
    static boolean hasLocationPermission(Context context, boolean traceError) {
        return Permissions.hasLocationPermission(context, traceError);
    }

    static boolean hasBackgroundLocationPermission(Context context, boolean traceError) {
        return Permissions.hasBackgroundLocation(context, traceError);
    }

    static boolean hasNearbyPermission(Context context, boolean traceError) {
        return Permissions.hasNearbyDevicesPermission(context, traceError);
    }

    static boolean hasNotificationPermission(Context context, boolean traceError) {
        return Permissions.hasNotificationPermission(context, traceError);
    }

    static boolean hasOverlayPermission(Context context, boolean traceError) {
        return Permissions.canDrawOverlays(context, traceError);
    }

    static boolean hasPhonePermission(Context context) {
        return Permissions.hasPhoneStatePermission(context);
    }

    static boolean hasRecordPermission(Context context) {
        return Permissions.hasRecordAudioPermission(context);
    }

    static boolean canWriteSystemSettings(Context context) {
        return Permissions.canWriteSystemSettings(context);
    }

    static boolean isIgnoringBatteryOptimizations(Context context) {
        return Permissions.isIgnoringBatteryOptimizations(context);
    }
}
