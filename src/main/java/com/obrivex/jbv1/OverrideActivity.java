/*
 * Loads one stored profile override by the id in the launching intent, shows its settings in a
 * checkbox, four spinners and three text fields, and writes them back into the same object on
 * save. Spinner positions are stored directly as the override's integer codes, so the entry order
 * of ON_OFF and PAWS defines what each code means; the profile spinner stores the chosen name
 * instead. show maps stored values onto the widgets and save maps them back, with -2 meaning no
 * change for the two silent ride numbers. Delete asks for confirmation before removing the row and
 * closing.
 */
package com.obrivex.jbv1;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Edits one profile override (OVERRIDE_ID): what happens inside its area. The fields mean what
 * the override list shows: category = V1 profile, count = preset, colorCode = auto mode,
 * priority = auto volume, strokeWidth = silent ride speed, fillAlpha = silent ride over the
 * limit, level = PAWS, extraInfo "Disabled" = switched off.
 */
public class OverrideActivity extends AppCompatActivity {
    /**
     * The index in these arrays is the stored code, so reordering entries changes the meaning of
     * overrides already saved.
     */
    static final String[] ON_OFF = {"No change", "On", "Off"};
    static final String[] PAWS = {"No change", "On", "Off", "On +H", "On -H"};

    long overrideId;
    ProfileOverride override;
    private TextView areaView;
    private CheckBox enabledBox;
    private Spinner profileSpinner, autoModeSpinner, autoVolumeSpinner, pawsSpinner;
    private EditText presetEdit, silentSpeedEdit, silentLimitEdit;
    private final ArrayList<String> profileNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_override);
        JBV1Util.applyInsetsDefault(findViewById(R.id.container));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Profile override");
        }
        areaView = findViewById(R.id.override_area);
        enabledBox = findViewById(R.id.override_enabled);
        profileSpinner = findViewById(R.id.override_profile);
        presetEdit = findViewById(R.id.override_preset);
        autoModeSpinner = findViewById(R.id.override_auto_mode);
        autoVolumeSpinner = findViewById(R.id.override_auto_volume);
        silentSpeedEdit = findViewById(R.id.override_silent_speed);
        silentLimitEdit = findViewById(R.id.override_silent_limit);
        pawsSpinner = findViewById(R.id.override_paws);
        ((Button) findViewById(R.id.override_save)).setOnClickListener(v -> save());
        ((Button) findViewById(R.id.override_delete)).setOnClickListener(v -> confirmDelete());

        // Names are sorted case-insensitively, then "Current" and "None" are inserted in front,
        // leaving "None" at 0 and "Current" at 1.
        for (TimedPayload profile : JBV1App.primaryDatabase.getProfiles()) {
            profileNames.add(profile.label);
        }
        Collections.sort(profileNames, String::compareToIgnoreCase);
        profileNames.add(0, "Current");
        profileNames.add(0, "None");
        profileSpinner.setAdapter(spinnerAdapter(profileNames.toArray(new String[0])));
        autoModeSpinner.setAdapter(spinnerAdapter(ON_OFF));
        autoVolumeSpinner.setAdapter(spinnerAdapter(ON_OFF));
        pawsSpinner.setAdapter(spinnerAdapter(PAWS));

        // getOverrides is scanned for the first databaseId equal to this id, 0 when the extra is
        // missing.
        overrideId = getIntent().getLongExtra("OVERRIDE_ID", 0);
        for (ProfileOverride o : JBV1App.primaryDatabase.getOverrides()) {
            if (o.databaseId == overrideId) {
                override = o;
                break;
            }
        }
        // Without a match the screen closes at once; the return keeps show from running on a null
        // override.
        if (override == null) {
            Toast.makeText(this, "Override not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        show(override);
    }

    private ArrayAdapter<String> spinnerAdapter(String[] entries) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void show(ProfileOverride o) {
        // The type is added in parentheses only when it is not empty.
        areaView.setText(o.name + (o.type != null && !o.type.isEmpty() ? " (" + o.type + ")" : ""));
        // Any extraInfo other than exactly "Disabled" shows as enabled.
        enabledBox.setChecked(!"Disabled".equals(o.extraInfo));
        int profile = profileNames.indexOf(o.category);
        // A name not in the list falls back to position 0, "None", which saving then stores.
        profileSpinner.setSelection(Math.max(profile, 0));
        // A preset of 0 or less shows as blank.
        presetEdit.setText(o.count > 0 ? String.valueOf(o.count) : "");
        // An out-of-range code shows as position 0, "No change".
        autoModeSpinner.setSelection(clamp(o.colorCode, ON_OFF.length));
        autoVolumeSpinner.setSelection(clamp(o.priority, ON_OFF.length));
        // -2 shows as blank; any other value, -1 included, shows as its number.
        silentSpeedEdit.setText(o.strokeWidth == -2 ? "" : String.valueOf(o.strokeWidth));
        silentLimitEdit.setText(o.fillAlpha == -2 ? "" : String.valueOf(o.fillAlpha));
        pawsSpinner.setSelection(clamp(o.level, PAWS.length));
    }

    /**
     * Keeps a spinner position in range: clamp(2, 3) gives 2, clamp(5, 3) and clamp(-2, 3) give 0.
     */
    private static int clamp(int value, int size) {
        return value >= 0 && value < size ? value : 0;
    }

    /** Blank or unreadable text gives the "no change" value. */
    static int parseOr(String text, int noChange) {
        try {
            // "  45 " gives 45; blank text or "abc" give noChange.
            return text == null || text.trim().isEmpty() ? noChange : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return noChange;
        }
    }

    private void save() {
        ProfileOverride o = override;
        o.extraInfo = enabledBox.isChecked() ? "" : "Disabled";
        o.category = (String) profileSpinner.getSelectedItem();
        // A blank or negative preset becomes 0, which show displays as blank.
        o.count = Math.max(parseOr(presetEdit.getText().toString(), 0), 0);
        o.colorCode = autoModeSpinner.getSelectedItemPosition();
        o.priority = autoVolumeSpinner.getSelectedItemPosition();
        // Values below -2 are raised to -2, so blank text and, for example, -5 both mean no
        // change, while -1 and 0 are kept as typed.
        o.strokeWidth = Math.max(parseOr(silentSpeedEdit.getText().toString(), -2), -2);
        o.fillAlpha = Math.max(parseOr(silentLimitEdit.getText().toString(), -2), -2);
        o.level = pawsSpinner.getSelectedItemPosition();
        o.updatedTime = System.currentTimeMillis();
        // Saved on the UI thread; the screen closes without checking the result.
        JBV1App.primaryDatabase.saveProfileOverride(o);
        Toast.makeText(this, "Override saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void confirmDelete() {
        // The override is removed only from onFinished; cancelling leaves it untouched and the
        // screen open.
        ConfirmDialogs.showDialogWithSubtitle(this, "DELETE THIS OVERRIDE?", override.name, "DELETE", 15L,
                new CancelableCallback() {
                    @Override
                    public void onFinished() {
                        JBV1App.primaryDatabase.deleteOverride(overrideId);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes without saving, discarding unsaved edits.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
