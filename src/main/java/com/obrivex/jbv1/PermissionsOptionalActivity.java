/*
 * Guides the user through optional items: turning off the "Don't keep activities" developer
 * option, exempting the app from battery optimization, phone and record-audio permissions, and
 * permission to write system settings. onResume reads each state into a flag that latches once
 * true, updates the row icons, and, when refreshPending is set, calls showNextStep. There are no
 * requested flags: showNextStep always moves strictly forward, so both a return from GRANT and the
 * SKIP button advance the walk whether or not the item was granted. The final step turns GRANT
 * into Finish, which opens the main activity, and Cancel's onCancel and the back button also open
 * it.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.graphics.Color;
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

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.Map;

// Activity walking the user through the optional permissions JBV1 can use
public class PermissionsOptionalActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = "PermOptActivity";

    private static final String grantHint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "" : "Press the GRANT button and then select \"Allow\" when prompted.";

    android.content.Context activityContext, appContext;
    androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;

    boolean pendingFlag = false;
    boolean batteryGranted = false;
    boolean phoneGranted = false;
    boolean recordGranted = false;
    boolean systemGranted = false;
    /**
     * True when "Don't keep activities" is off. Unlike the other flags, it names a setting that
     * must be disabled rather than a permission to grant.
     */
    boolean keepOk = false;

    LinearLayout batteryRow, phoneRow, recordRow, systemRow, keepRow;
    ImageView batteryIcon, phoneIcon, recordIcon, systemIcon, keepIcon;
    TextView batteryTitle, phoneTitle, recordTitle, systemTitle, keepTitle;
    TextView stepTitle, stepBody, stepHint;
    Button cancelButton, grantButton, skipButton;

    // 1..5 = permission currently offered, 6 = all steps done
    volatile int step = 0;
    /**
     * Starts true so the first onResume picks a step. GRANT sets it before leaving, and onResume
     * clears it after calling showNextStep.
     */
    volatile boolean refreshPending = true;

    private int pendingColor = 0xFFA0A0A0;
    private int doneColor = 0xFFF5F5F5;

    private static void logPermissionResults (final Map<String, Boolean> result)  {
        for (Map.Entry<String, Boolean> e : result.entrySet())
            Log.d(TAG, "permission " + e.getKey() + " = " + Boolean.TRUE.equals(e.getValue()));
    }

    private void onCancelClicked(final View v) {
        // Whatever the grant state, onCancel opens the main activity.
        DialogUtils.showConfirm(activityContext, "Cancel?", "Are you sure?", "No", "Yes", 60L,
                new CancelableCallback() {
                    @Override
                    public void onCancel() {
                        openMain();
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * Skip calls showNextStep directly. Its strict step < N tests move it to the next unmet item
     * after the current one.
     */
    private void onSkipClicked(final View v) {
        showNextStep();
    }

    /**
     * Steps 1 and 2 open general settings screens with no package URI, so the user must find JBV1
     * there. Step 5 opens the write-settings page scoped to this app. Each case sets
     * refreshPending so the next onResume advances.
     */
    private void onGrantClicked(final View v) {
        switch (step) {
            case 1:
                refreshPending = true;
                openSettingsAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                break;
            case 2:
                refreshPending = true;
                openSettingsAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case 3:
                refreshPending = true;
                permissionLauncher.launch(PermissionUtils.phonePermissions);
                break;
            case 4:
                refreshPending = true;
                permissionLauncher.launch(PermissionUtils.recordPermissions);
                break;
            case 5:
                refreshPending = true;
                openPackageSettings(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                break;
            case 6:
                openMain();
                break;
        }
    }

    /**
     * Each branch needs step < N, so every call moves beyond the current step even when that item
     * is still unmet. Example: on step 3 with phone still denied, the phone branch fails because 3
     * < 3 is false; if record is not granted, step becomes 4, and if record and system are both
     * granted, the walk goes straight to finish.
     */
    private void showNextStep() {
        if (!keepOk && step < 1) {
            Log.d(TAG, "next step = keep");
            step = 1;
            keepTitle.setTextColor(doneColor);
            stepTitle.setText(keepTitle.getText());
            stepBody.setText("When the developer option \"Don't keep activities\" is enabled, JBV1's auto start service cannot run and JBV1 cannot run in the background.");
            stepHint.setText("Press the GRANT button.  On the developer options screen that follows, find the \"Don't keep activities\" option and disable it.  USE YOUR BACK BUTTON TO RETURN HERE.");
        } else if (!batteryGranted && step < 2) {
            Log.d(TAG, "next step = battery");
            step = 2;
            batteryTitle.setTextColor(doneColor);
            stepTitle.setText(batteryTitle.getText());
            stepBody.setText("Improves the reliability of auto start and other background operations.");
            stepHint.setText("Press the GRANT button.  On the screen that follows, find JBV1 in the \"All apps\" list and disable battery optimization for JBV1.  USE YOUR BACK BUTTON TO RETURN HERE.");
        } else if (!phoneGranted && step < 3) {
            Log.d(TAG, "next step = phone");
            step = 3;
            phoneTitle.setTextColor(doneColor);
            stepTitle.setText(phoneTitle.getText());
            stepBody.setText("Required to detect changes in call state (idle, ringing, off hook), to better suppress app audio during phone calls.  Not required if you want to hear app audio during phone calls.");
            stepHint.setText("Press the GRANT button and then select \"Allow\" when prompted.");
        } else if (!recordGranted && step < 4) {
            Log.d(TAG, "next step = record");
            step = 4;
            recordTitle.setTextColor(doneColor);
            stepTitle.setText(recordTitle.getText());
            stepBody.setText("Required for voice control and to record audio during screen recordings.");
            stepHint.setText("Press the GRANT button and then select \"Allow\" or \"While using the app\" when prompted.");
        } else if (!systemGranted && step < 5) {
            Log.d(TAG, "next step = system");
            step = 5;
            systemTitle.setTextColor(doneColor);
            stepTitle.setText(systemTitle.getText());
            stepBody.setText("Required to enable and disable your device's auto display brightness feature.");
            stepHint.setText("Press the GRANT button.  On the screen that follows, enable JBV1 to \"write/modify system settings.\"  USE YOUR BACK BUTTON TO RETURN HERE.");
        } else {
            Log.d(TAG, "next step = finish");
            step = 6;
            stepTitle.setText(null);
            stepBody.setText(null);
            // The closing hint is cleared when all optional permissions are held, and otherwise
            // notes that some were skipped or refused.
            if (PermissionUtils.hasOptionalPermissions(appContext))
                stepHint.setText(null);
            else
                stepHint.setText("Some permissions were skipped or not granted.  These may be granted later in JBV1 settings.");
            grantButton.setText("Finish");
            skipButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a package: URI so the screen opens for this app only, unlike openSettingsAction.
     */
    private void openPackageSettings(final String action) {
        Intent i = new Intent(action, Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void openSettingsAction(final String action) {
        Intent i = new Intent(action);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Back leads to the main activity instead of only closing, as Cancel does.
     */
    @Override
    public void onBackPressed() {
        openMain();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_optional);

        View v = findViewById(R.id.permissionsOptionalTopLayout);
        UiUtils.applySystemInsets(v);

        // Registered during onCreate, as androidx requires result launchers to be registered
        // before the activity is started.
        permissionLauncher = registerForActivityResult(
                        new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                        result -> logPermissionResults(result));

        activityContext = this;
        appContext = getApplicationContext();

        batteryRow = (LinearLayout) findViewById(R.id.batteryLayout);
        phoneRow = (LinearLayout) findViewById(R.id.phoneLayout);
        recordRow = (LinearLayout) findViewById(R.id.recordLayout);
        systemRow = (LinearLayout) findViewById(R.id.systemLayout);
        keepRow = (LinearLayout) findViewById(R.id.keepLayout);

        // The value saved at the last onPause keeps the row shown after a trip to developer
        // options; the live reading shows it when the option is on now. The row is hidden only if
        // the option is already off at creation.
        keepOk = !JBV1App.privatePrefs.getBoolean("dontKeep", false) && !PermissionUtils.isDontKeepActivitiesEnabled(appContext);

        // Only the keep row can be hidden here. The other four rows stay visible even when already
        // granted and show a check icon from onResume.
        if (keepOk)
            keepRow.setVisibility(View.GONE);

        keepIcon = (ImageView) findViewById(R.id.keepIcon);
        batteryIcon = (ImageView) findViewById(R.id.batteryIcon);
        phoneIcon = (ImageView) findViewById(R.id.phoneIcon);
        recordIcon = (ImageView) findViewById(R.id.recordIcon);
        systemIcon = (ImageView) findViewById(R.id.systemIcon);

        keepTitle = (TextView) findViewById(R.id.keepTitle);
        batteryTitle = (TextView) findViewById(R.id.batteryTitle);
        phoneTitle = (TextView) findViewById(R.id.phoneTitle);
        recordTitle = (TextView) findViewById(R.id.recordTitle);
        systemTitle = (TextView) findViewById(R.id.systemTitle);

        stepTitle = (TextView) findViewById(R.id.stepTitle);
        stepBody = (TextView) findViewById(R.id.stepBody);
        stepHint = (TextView) findViewById(R.id.stepHint);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        grantButton = (Button) findViewById(R.id.grantButton);
        skipButton = (Button) findViewById(R.id.skipButton);

        cancelButton.setOnClickListener(this::onCancelClicked);
        skipButton.setOnClickListener(this::onSkipClicked);
        grantButton.setOnClickListener(this::onGrantClicked);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Written on every pause, including when GRANT leaves for developer options. apply() saves
        // asynchronously, and onCreate reads this key on the next creation.
        JBV1App.privatePrefs.edit().putBoolean("dontKeep", PermissionUtils.isDontKeepActivitiesEnabled(appContext)).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Latches true as soon as the developer option is seen off, for example after the user
        // returns from developer options.
        if (!keepOk)
            keepOk = !PermissionUtils.isDontKeepActivitiesEnabled(appContext);

        if (!batteryGranted)
            batteryGranted = PermissionUtils.isIgnoringBatteryOptimizations(appContext);

        if (!phoneGranted)
            phoneGranted = PermissionUtils.hasPhonePermission(appContext);

        if (!recordGranted)
            recordGranted = PermissionUtils.hasRecordPermission(appContext);

        if (!systemGranted)
            systemGranted = PermissionUtils.canWriteSystemSettings(appContext);

        if (keepOk) {
            keepIcon.setImageResource(R.drawable.check_circle_outline_24);
            keepTitle.setTextColor(doneColor);
        } else
            keepIcon.setImageResource(R.drawable.info_outline_24);

        if (batteryGranted) {
            batteryIcon.setImageResource(R.drawable.check_circle_outline_24);
            batteryTitle.setTextColor(doneColor);
        } else
            batteryIcon.setImageResource(R.drawable.info_outline_24);

        if (phoneGranted) {
            phoneIcon.setImageResource(R.drawable.check_circle_outline_24);
            phoneTitle.setTextColor(doneColor);
        } else
            phoneIcon.setImageResource(R.drawable.info_outline_24);

        if (recordGranted) {
            recordIcon.setImageResource(R.drawable.check_circle_outline_24);
            recordTitle.setTextColor(doneColor);
        } else
            recordIcon.setImageResource(R.drawable.info_outline_24);

        if (systemGranted) {
            systemIcon.setImageResource(R.drawable.check_circle_outline_24);
            systemTitle.setTextColor(doneColor);
        } else
            systemIcon.setImageResource(R.drawable.info_outline_24);

        // Step selection runs only on the first resume and after a GRANT press. SKIP advances
        // through its own direct call.
        if (refreshPending) {
            showNextStep();
            refreshPending = false;
        }
    }

}
