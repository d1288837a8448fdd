/*
 * Setup screen that asks the user to pick one of three device types before moving on. Each radio
 * click writes its choice as the string "0", "1" or "2" under the "deviceType" key in the shared
 * default preferences and unlocks Next. Next then opens PermissionsActivity and closes this
 * screen, while cancel just closes it without storing anything further.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

public class DeviceTypeActivity extends AppCompatActivity {

    private RadioButton typeRadio0;
    private RadioButton typeRadio1;
    private RadioButton typeRadio2;
    private Button cancelButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge mode with a dark system-bar style is enabled before super.onCreate and
        // setContentView; the root view then gets inset padding from JBV1Util.
        EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type);
        View rootView = findViewById(R.id.eulaViewRoot);
        JBV1Util.applyInsetsDefault(rootView);

        typeRadio0 = findViewById(R.id.deviceTypeRadio0);
        typeRadio1 = findViewById(R.id.deviceTypeRadio1);
        typeRadio2 = findViewById(R.id.deviceTypeRadio2);

        cancelButton = findViewById(R.id.noButton);
        nextButton = findViewById(R.id.deviceTypeNextButton);

        cancelButton.setOnClickListener(this::onCancelClicked);

        // Next stays disabled until a type is chosen, so PermissionsActivity can only be reached
        // after one of the three radio handlers has stored a "deviceType" value.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this::onNextClicked);

        typeRadio0.setOnClickListener(this::onTypeZeroSelected);
        typeRadio1.setOnClickListener(this::onTypeOneSelected);
        typeRadio2.setOnClickListener(this::onTypeTwoSelected);
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onNextClicked(View view) {
        Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
        // CLEAR_TOP with NEW_TASK drops any activities above an existing PermissionsActivity in
        // its task, and finish() removes this screen so Back does not return here.
        permissionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(permissionsIntent);
        finish();
    }

    private void onTypeZeroSelected(View view) {
        // apply() writes asynchronously, and the type is stored as a string rather than an int, so
        // readers must parse it.
        JBV1App.defaultPrefs.edit().putString("deviceType", "0").apply();
        nextButton.setEnabled(true);
        nextButton.setTextColor(Color.GREEN);
    }

    private void onTypeOneSelected(View view) {
        JBV1App.defaultPrefs.edit().putString("deviceType", "1").apply();
        nextButton.setEnabled(true);
        nextButton.setTextColor(Color.GREEN);
    }

    private void onTypeTwoSelected(View view) {
        JBV1App.defaultPrefs.edit().putString("deviceType", "2").apply();
        nextButton.setEnabled(true);
        nextButton.setTextColor(Color.GREEN);
    }
}
