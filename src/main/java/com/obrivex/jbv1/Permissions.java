package com.obrivex.jbv1;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Utility functions to check permission state and return parameters to request missing permissions
 */
public abstract class Permissions {

  /**
   * Reads the developer setting that destroys activities as soon as they are left. Any error
   * reading it counts as off.
   */
  public static boolean isAlwaysFinishActivities(Context context) {
    try {
      return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Get required permissions for location access
   */
  static final String[] locationPermissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  /**
   * Get required background location permissions access
   */
  static String[] getBackgroundLocationPermissions() {
    // From API 29 background location is its own permission. Earlier releases get the foreground
    // pair instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new String[]{
              Manifest.permission.ACCESS_BACKGROUND_LOCATION
      }; // API 29
    }
    return locationPermissions;
  }

  /**
   * Get required permissions for Bluetooth access
   */
  static String[] getBluetoothPermissions() {
    // From API 33 the list also includes NEARBY_WIFI_DEVICES. API 31 and 32 need scan and connect,
    // and older releases use the legacy Bluetooth pair.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
      return new String[]{
          Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_CONNECT
          , Manifest.permission.NEARBY_WIFI_DEVICES
      };
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
      return new String[]{
          Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_CONNECT
      };
    }
    return new String[]{
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN
    };
  }

  /**
   * Get required permissions for access to post notifications
   */
  static String[] getNotificationPermissions() {
    // Below API 33 this returns null. hasPermissions treats null as not granted, so on those
    // releases this result must not be passed to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
      return new String[]{
          Manifest.permission.POST_NOTIFICATIONS
      };
    } else {
      return null;
    }
  }

  /**
   * Get required permissions for access (not granted on install)
   */
  static final String[] phoneStatePermissions = new String[]{
          Manifest.permission.READ_PHONE_STATE
  };

  /**
   * Get required permissions for access (not granted on install)
   */
  static final String[] recordAudioPermissions = new String[]{
          Manifest.permission.RECORD_AUDIO
  };

  /**
   * Base permissions
   */
  static final String[] basePermissions = new String[]{
      // get required permissions for access (granted on install)
      Manifest.permission.MODIFY_AUDIO_SETTINGS,
      Manifest.permission.RECEIVE_BOOT_COMPLETED,
      Manifest.permission.WAKE_LOCK,
      Manifest.permission.INTERNET
  };

  /**
   * Helper function to return true if all of the passed permissions are granted
   *
   * @param c    Context
   * @param perm string array of permissions to check
   * @return true if all of the permissions have been granted, false for a null array
   */
  static boolean hasPermissions(Context c, String[] perm) {
    // A null array gives false, while an empty array gives true.
    if (perm != null) {
      for (String p : perm) {
        if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * A missing power manager is logged and counts as ignoring battery optimizations.
   */
  public static boolean isIgnoringBatteryOptimizations(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    else Log.e("Permissions", "ignoreBatteryOptim: power manager is null");
    return true;
  }

  /**
   * Returns true if the user has granted the permission for fine location
   *
   * @param c   Context
   * @return true if the user has granted permission
   */
  public static boolean hasLocationPermission(Context c, boolean traceError) {
    // Only fine location is checked, so coarse location alone counts as not granted.
    boolean locationPermission = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!locationPermission && traceError) {
      JBV1Util.logEvent("permission", "location=" + locationPermission, Build.VERSION.SDK_INT);
    }
    return locationPermission;
  }
  public static boolean hasBackgroundLocation(Context c, boolean traceError) {
    boolean locationPermission;
    // Before API 29 there is no separate background permission, so fine location stands in and
    // nothing is logged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29
      locationPermission = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
      if (!locationPermission && traceError) {
        JBV1Util.logEvent("permission", "bgLocation=" + locationPermission, Build.VERSION.SDK_INT);
      }
    }
    else locationPermission = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    return locationPermission;
  }

  /**
   * Returns true if the user has granted all base permissions.
   *
   * @param context Context
   * @return true if the user has granted permissions
   */

  public static boolean hasBasicPermissions(Context context) {
    return hasPermissions(context, basePermissions);
  }

  /**
   * Returns true if the user has granted permissions for Bluetooth scan and connect
   *
   * @param c   Context
   * @return true if the user has granted permission
   */
  public static boolean hasNearbyDevicesPermission(Context c, boolean traceError) {
    boolean isPermitted = hasPermissions(c, getBluetoothPermissions());
    if (!isPermitted && traceError) {
      JBV1Util.logEvent("permission", "nearby=" + isPermitted, Build.VERSION.SDK_INT);
    }
    return isPermitted;
  }

  /**
   * Before API 33 the app's notification switch decides instead of a runtime permission.
   */
  public static boolean hasNotificationPermission(Context c, boolean traceError) {
    boolean isPermitted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
      isPermitted = ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    else {
      NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      isPermitted = notificationManager.areNotificationsEnabled();
    }
    if (!isPermitted && traceError) {
      JBV1Util.logEvent("permission", "notifications=" + isPermitted, Build.VERSION.SDK_INT);
    }
    return isPermitted;
  }

  /**
   * Returns true if the user has granted all required permissions and always finish activities is off.
   *
   * @param context Context
   * @return true if the user has granted permissions
   */

  public static boolean hasAllPermissions(Context context) {
    // Checks run in order and stop at the first failure. An active always-finish-activities
    // setting fails the whole check.
    return
      hasPhoneStatePermission(context) &&
      hasRecordAudioPermission(context) &&
      canWriteSystemSettings(context) &&
      isIgnoringBatteryOptimizations(context)
      && !isAlwaysFinishActivities(context);
  }

  /**
   * Stops at the first failure, so with traceError set only the first missing permission is
   * logged.
   */
  public static boolean hasRequiredPermissions(Context context, boolean traceError) {
    return hasLocationPermission(context, traceError) &&
      hasBackgroundLocation(context, traceError) &&
      hasNearbyDevicesPermission(context, traceError) &&
      canDrawOverlays(context, traceError) &&
      hasNotificationPermission(context, traceError);
  }

  public static boolean canDrawOverlays(Context context, boolean traceError) {
    boolean isPermitted = Settings.canDrawOverlays(context);
    if (!isPermitted && traceError) {
      JBV1Util.logEvent("permission", "overlay=" + isPermitted, Build.VERSION.SDK_INT);
    }
    return isPermitted;
  }

  /**
   * Returns true if the user has granted the permission to READ Phone State
   *
   * @param c   Context
   * @return true if the user has granted permission
   */
  public static boolean hasPhoneStatePermission(Context c) {
    boolean read = ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    return read;
  }

  /**
   * Returns true if the user has granted the permission to write system settings.
   *
   * @param context Context
   * @return true if the user has granted permission
   */
  public static boolean canWriteSystemSettings(Context context) {
    return Settings.System.canWrite(context);
  }


  /**
   * Returns true if the user has granted the permission to Record Audio
   *
   * @param c   Context
   * @return true if the user has granted permission
   */
  public static boolean hasRecordAudioPermission(Context c) {
    boolean read = ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    return read;
  }

  /**
   * Same as hasLocationPermission, but never logs.
   */
  public static boolean hasLocationPermissionQuiet(Context c) {
    return hasLocationPermission(c, false);
  }
}
