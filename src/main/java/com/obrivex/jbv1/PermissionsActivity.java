/*
 * Guides the user through five essential permissions, one at a time: precise location, background
 * location, display over other apps, nearby devices and notifications. onResume reads each grant
 * state into a flag, marks every row with a check or info icon, and, when refreshPending is set,
 * calls showNextStep. showNextStep picks the first step that is neither granted nor already
 * requested and fills in the step title, body and hint. The GRANT button dispatches on step to a
 * runtime permission request or a settings screen and sets refreshPending, so the next onResume
 * advances the walk. After the last step the button reads Finish and opens the main activity, and
 * OPTIONAL opens the optional-permissions screen.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;

import java.util.Map;

// Activity walking the user through the essential permissions JBV1 needs
public class PermissionsActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = "PermissionsActivity";

    /**
     * Chosen once, when the class loads, from the running SDK level. S and later ask for "Precise"
     * and then "While using the app", Q through R ask only for "While using the app", and older
     * levels ask for "Allow".
     */
    private static final String grantHint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "Press the GRANT button.  When prompted, first select \"Precise\" and then select \"While using the app.\"" :  Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Press the GRANT button and then select \"While using the app\" when prompted." : "Press the GRANT button and then select \"Allow\" when prompted.";
    private static final String overlayHint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Permission to display over other apps is required to create alert overlays on top of other applications while JBV1 is running in the background, and to auto start JBV1 according to your preferences." : "Permission to display over other apps is required to create alert overlays on top of other applications while JBV1 is running in the background.";
    /**
     * Below TIRAMISU, GRANT opens a settings page instead of a dialog (see
     * openNotificationSettings), so this hint tells the user to enable notifications there and
     * press back.
     */
    private static final String notificationsHint = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "Press the GRANT button.  On the screen that follows, enable \"All JBV1 notifications.\"  USE YOUR BACK BUTTON TO RETURN HERE." : "Press the GRANT button and then select \"Allow\" when prompted.";

    android.content.Context activityContext, appContext;
    androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;

    LinearLayout locationRow, backgroundRow, overlayRow, nearbyRow, notificationsRow;
    ImageView locationIcon, backgroundIcon, overlayIcon, nearbyIcon, notificationsIcon;
    TextView locationTitle, backgroundTitle, overlayTitle, nearbyTitle, notificationsTitle;
    TextView stepTitle, stepBody, stepHint;
    Button cancelButton, grantButton, optionalButton;

    /**
     * Each permission has a granted flag, which onResume latches to true, and a requested flag,
     * which onGrantClicked sets. showNextStep skips a step when either is true, so a denied
     * permission is offered only once per activity instance.
     */
    boolean locationGranted = false;
    boolean locationRequested = false;
    boolean backgroundGranted = false;
    boolean backgroundRequested = false;
    boolean overlayGranted = false;
    boolean overlayRequested = false;
    boolean nearbyGranted = false;
    boolean nearbyRequested = false;
    boolean notificationsGranted = false;
    boolean notificationsRequested = false;

    // 1..5 = permission currently offered, 6 = all steps done
    volatile int step = 0;
    /**
     * Starts true so that the first onResume picks an initial step. onGrantClicked sets it again
     * before leaving for a dialog or settings screen, and onResume clears it after calling
     * showNextStep, so unrelated pause/resume cycles leave the current step as it is.
     */
    volatile boolean refreshPending = true;

    private final int pendingColor = 0xFFA0A0A0;
    private final int doneColor = 0xFFF5F5F5;

    /**
     * The launcher callback only logs. Grant state is read again in onResume rather than taken
     * from this map, and a null value logs as false.
     */
    private static void logPermissionResults (final Map<String, Boolean> result)  {
        for (Map.Entry<String, Boolean> e : result.entrySet())
            Log.d(TAG, "permission " + e.getKey() + " = " + Boolean.TRUE.equals(e.getValue()));
    }

    private void onCancelClicked(final View v) {
        // The warning text depends on whether the minimum permissions are held. In the callback,
        // onCancel opens the main activity only when they are held and otherwise just finishes
        // this screen.
        DialogUtils.showConfirm(activityContext, "Cancel?",
                PermissionUtils.hasMinimumPermissions(appContext) ? "Are you sure?  JBV1 may not run properly without all these essential permissions." : "Are you sure?  JBV1 cannot run properly without at least precise location permission.",
                "No", "Yes", 60L,
                new CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if (PermissionUtils.hasMinimumPermissions(appContext))
                            openMain();
                        else
                            finish();
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    private void onOptionalClicked(final View v) {
        openOptional();
    }

    /**
     * Each case sets refreshPending and the matching requested flag before leaving, so on return
     * showNextStep moves past this step whether or not the user granted it. Any other value,
     * including the initial 0 before the first resume, does nothing.
     */
    private void onGrantClicked(final View v) {
        switch (step) {
            case 1:
                refreshPending = true;
                locationRequested = true;
                permissionLauncher.launch(PermissionUtils.locationPermissions);
                break;
            case 2:
                refreshPending = true;
                backgroundRequested = true;
                permissionLauncher.launch(PermissionUtils.backgroundLocationPermissions());
                break;
            case 3:
                refreshPending = true;
                overlayRequested = true;
                openSettingsAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                break;
            case 4:
                refreshPending = true;
                nearbyRequested = true;
                permissionLauncher.launch(PermissionUtils.nearbyPermissions());
                break;
            case 5:
                refreshPending = true;
                notificationsRequested = true;
                openNotificationSettings();
                break;
            case 6:
                openMain();
                break;
        }
    }

    /**
     * Branches are tried in a fixed order, and the step <= N test keeps the walk from returning to
     * an earlier step. Example: after GRANT on step 1, locationRequested is true, so the first
     * branch fails; if background is neither granted nor requested and step is 1 (1 <= 2), step
     * becomes 2. The offered row's title is drawn in doneColor, like the granted rows.
     */
    private void showNextStep() {
        if (!locationGranted && !locationRequested && step <= 1) {
            Log.d(TAG, "next step = location");
            step = 1;
            locationTitle.setTextColor(doneColor);
            stepTitle.setText(locationTitle.getText());
            stepBody.setText("Your precise location is required for alert location logging and location-based alerting and muting.");
            stepHint.setText(grantHint);
        } else if (!backgroundGranted && !backgroundRequested && step <= 2) {
            Log.d(TAG, "next step = background");
            step = 2;
            backgroundTitle.setTextColor(doneColor);
            stepTitle.setText(backgroundTitle.getText());
            stepBody.setText("Precise location \"all the time\" is required to perform location-based functions while JBV1 is running in the background.");
            stepHint.setText("Press the GRANT button and then select \"Allow all the time.\"  After making a selection, USE YOUR BACK BUTTON TO RETURN HERE, if necessary.");
        } else if (!overlayGranted && !overlayRequested && step <= 3) {
                    Log.d(TAG, "next step = overlay");
                    step = 3;
                    overlayTitle.setTextColor(doneColor);
                    stepTitle.setText(overlayTitle.getText());
                    stepBody.setText(overlayHint);
                    stepHint.setText("Press the GRANT button.  On the screen that follows, find and select the JBV1 app and then allow this permission.  USE YOUR BACK BUTTON TO RETURN HERE.");
        } else if (!nearbyGranted && !nearbyRequested && step <= 4) {
            Log.d(TAG, "next step = nearby");
            step = 4;
            nearbyTitle.setTextColor(doneColor);
            stepTitle.setText(nearbyTitle.getText());
            stepBody.setText("Permission to find nearby devices is required to scan for and connect to Bluetooth devices, and to retrieve a list of Bluetooth device pairings.");
            stepHint.setText("Press the GRANT button and then select \"Allow\" when prompted.");
        } else if (!notificationsGranted && !notificationsRequested && step <= 5) {
            Log.d(TAG, "next step = notifications");
            step = 5;
            notificationsTitle.setTextColor(doneColor);
            stepTitle.setText(notificationsTitle.getText());
            stepBody.setText("You may hide JBV1 notifications you don't want to see, but JBV1 needs to be able to create them when running in the background or waiting to auto start.");
            stepHint.setText(notificationsHint);
        } else {
            Log.d(TAG, "next step = finish");
            step = 6;
            stepTitle.setText(null);
            stepBody.setText(null);
            stepHint.setText("Some optional JBV1 features require additional permissions.  Press the OPTIONAL button to visit these now.  If you prefer, these may be granted later in JBV1 settings.");
            grantButton.setText("Finish");
            cancelButton.setVisibility(View.GONE);
            optionalButton.setVisibility(View.VISIBLE);
        }
    }

    private void openSettingsAction(final String action) {
        // The package: URI scopes the settings screen to this app.
        Intent i = new Intent(action, Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * From TIRAMISU, notifications are a runtime permission requested through the same launcher.
     * From O, the app's notification settings page opens. Older levels fall back to the app
     * details screen.
     */
    private void openNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissionLauncher.launch(PermissionUtils.notificationPermissions());
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        else
            openSettingsAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing main activity in its task, and finish
        // drops this screen, so back from the main activity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    void openOptional() {
        Intent intent = new Intent(this, PermissionsOptionalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Back only closes this screen. Unlike Cancel, it asks nothing and never opens the main
     * activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_permissions);

        View v = findViewById(R.id.permissionsTopLayout);
        UiUtils.applySystemInsets(v);

        // Registered in onCreate because androidx requires result launchers to be registered
        // before the activity is started.
        permissionLauncher = registerForActivityResult(
                        new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                        result -> logPermissionResults(result));

        activityContext = this;
        appContext = getApplicationContext();

        locationRow = (LinearLayout) findViewById(R.id.locationLayout);
        backgroundRow = (LinearLayout) findViewById(R.id.backgroundLayout);
        overlayRow = (LinearLayout) findViewById(R.id.overlayLayout);
        nearbyRow = (LinearLayout) findViewById(R.id.nearbyLayout);
        notificationsRow = (LinearLayout) findViewById(R.id.notificationsLayout);

        // Background location is a separate permission only from Q, so its row is hidden on older
        // levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            backgroundRow.setVisibility(View.GONE);

        // The nearby and notification rows are hidden when the permission is already held at
        // creation. onResume then sets their flags with the same checks, so showNextStep skips
        // them as well.
        if (PermissionUtils.hasNearbyPermission(appContext, false))
            nearbyRow.setVisibility(View.GONE);

        if (PermissionUtils.hasNotificationPermission(appContext, false))
            notificationsRow.setVisibility(View.GONE);

        locationIcon = (ImageView) findViewById(R.id.locationIcon);
        backgroundIcon = (ImageView) findViewById(R.id.backgroundIcon);
        overlayIcon = (ImageView) findViewById(R.id.overlayIcon);
        nearbyIcon = (ImageView) findViewById(R.id.nearbyIcon);
        notificationsIcon = (ImageView) findViewById(R.id.notificationsIcon);

        locationTitle = (TextView) findViewById(R.id.locationTitle);
        backgroundTitle = (TextView) findViewById(R.id.backgroundTitle);
        overlayTitle = (TextView) findViewById(R.id.overlayTitle);
        nearbyTitle = (TextView) findViewById(R.id.nearbyTitle);
        notificationsTitle = (TextView) findViewById(R.id.notificationsTitle);

        stepTitle = (TextView) findViewById(R.id.stepTitle);
        stepBody = (TextView) findViewById(R.id.stepBody);
        stepHint = (TextView) findViewById(R.id.stepHint);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        grantButton = (Button) findViewById(R.id.grantButton);
        optionalButton = (Button) findViewById(R.id.optionalButton);

        cancelButton.setOnClickListener(this::onCancelClicked);
        optionalButton.setOnClickListener(this::onOptionalClicked);
        grantButton.setOnClickListener(this::onGrantClicked);
    }

    /**
     * Runs on first display and again whenever a permission dialog or settings screen returns.
     * Each flag is re-queried only while it is false, so a grant seen once stays counted for the
     * life of this instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (!locationGranted)
            locationGranted = PermissionUtils.hasLocationPermission(appContext, false);

        if (!backgroundGranted)
            backgroundGranted = PermissionUtils.hasBackgroundLocationPermission(appContext, false);

        if (!overlayGranted)
            overlayGranted = PermissionUtils.hasOverlayPermission(appContext, false);

        if (!nearbyGranted)
            nearbyGranted = PermissionUtils.hasNearbyPermission(appContext, false);

        if (!notificationsGranted)
            notificationsGranted = PermissionUtils.hasNotificationPermission(appContext, false);

        if (locationGranted) {
            locationIcon.setImageResource(R.drawable.check_circle_outline_24);
            locationTitle.setTextColor(doneColor);
        } else
            locationIcon.setImageResource(R.drawable.info_outline_24);

        if (backgroundGranted) {
            backgroundIcon.setImageResource(R.drawable.check_circle_outline_24);
            backgroundTitle.setTextColor(doneColor);
        } else
            backgroundIcon.setImageResource(R.drawable.info_outline_24);

        if (overlayGranted) {
            overlayIcon.setImageResource(R.drawable.check_circle_outline_24);
            overlayTitle.setTextColor(doneColor);
        } else
            overlayIcon.setImageResource(R.drawable.info_outline_24);

        if (nearbyGranted) {
            nearbyIcon.setImageResource(R.drawable.check_circle_outline_24);
            nearbyTitle.setTextColor(doneColor);
        } else
            nearbyIcon.setImageResource(R.drawable.info_outline_24);

        if (notificationsGranted) {
            notificationsIcon.setImageResource(R.drawable.check_circle_outline_24);
            notificationsTitle.setTextColor(doneColor);
        } else
            notificationsIcon.setImageResource(R.drawable.info_outline_24);

        // Without this gate, every resume would re-run step selection. It runs only on the first
        // resume and after a GRANT press.
        if (refreshPending) {
            showNextStep();
            refreshPending = false;
        }
    }

}
