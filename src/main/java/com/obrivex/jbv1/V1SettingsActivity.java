/*
 * Edits one stored radar-detector profile in either a V1 or a G2 layout, chosen by the isG2 flag
 * that onCreate derives from the intent extras or a stored preference. When an existing profile is
 * opened, onCreate splits its stored record into a mode byte, six user bytes and a label, decodes
 * them into a V1Profile, and showProfile pushes the values into the widgets. On save,
 * buildSettings and buildUserBytes run that mapping in reverse, getModeIndex supplies the mode
 * byte, and saveProfile writes the packet under the edited name. initViews must run after isG2 is
 * set and before any other method reads a widget field, because the fields belonging to the other
 * layout stay null. Switching between V1 and G2 finishes the activity and relaunches it with the
 * current name.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

public class V1SettingsActivity extends AppCompatActivity {
    /**
     * Chooses the layout and which widget set is bound. It is set in onCreate before initViews and
     * changes only just before the activity restarts itself in switchToV1 or switchToG2.
     */
    boolean isG2 = false;
    private EditText nameEdit;
    private Button saveButton;
    private RadioButton v1Radio;
    private RadioButton g2Radio;
    private TextView headerText;
    private LinearLayout basicModeLayout;
    private RadioGroup modeGroup;
    private LinearLayout advancedModeLayout;
    private LinearLayout extraAdvancedLayout;
    private RadioGroup advancedGroup;
    private RadioButton modeDefaultRadio;
    private RadioButton modeAdvancedRadio;
    private RadioButton basicAllRadio;
    private RadioButton basicSomeRadio;
    private RadioButton basicMinimalRadio;
    private RadioButton advAllRadio;
    private RadioButton advSomeRadio;
    private LinearLayout extraOptionsLayout;
    private Spinner profileSpinner;
    private CheckBox autoPowerCheck;
    private CheckBox mainBandCheck;
    private CheckBox muteCheck;
    private CheckBox customCheck;
    private CheckBox defaultCheck;
    private RadioButton profileOffRadio;
    private RadioButton profileOnRadio;

    // Views of the G2 layout only
    private CheckBox powerCheck;
    private CheckBox bandSweepCheck;
    private CheckBox cityModeCheck;
    private CheckBox highwayCheck;
    private CheckBox kBandCheck;
    private CheckBox xBandCheck;
    private RadioButton dimDefaultRadio;
    private RadioButton dimOneRadio;
    private RadioButton dimTwoRadio;
    private RadioButton soundDefaultRadio;
    private RadioButton soundStrictRadio;
    private RadioButton soundLooseRadio;
    private CheckBox ladderCheck;
    private CheckBox showFilterCheck;
    private CheckBox mutePoliceCheck;
    private CheckBox hiddenCheck;

    // Views of the V1 layout only
    private RadioButton v4OffRadio;
    private RadioButton v4OnRadio;
    private CheckBox bogeyCheck;
    private CheckBox lockoutCheck;
    private LinearLayout lockoutOptionsLayout;
    private CheckBox kuBandCheck;
    private RadioButton modeOffRadio;
    private RadioButton modeOnRadio;
    private CheckBox advancedCheck;
    private Spinner frequencySpinner;
    private CheckBox frequencyCheck;
    private CheckBox laserAlertCheck;
    private CheckBox kaBandCheck;

    /**
     * This is the database key the screen opened with, or "" for a new profile. saveProfile
     * compares it with the "Unknown" placeholders to decide whether to delete the old entry.
     */
    private String originalName;

    /**
     * Set only when the intent has no "FILE" extra. It then takes the "NAME" extra left by a V1/G2
     * switch and is used to prefill the name field.
     */
    private String initialName = "";

    /**
     * Backs profileSpinner as a raw list. Index 0 is always "Current", followed by the stored
     * labels of the same kind (G2 or not). showProfile finds the saved selection in it with
     * equals.
     */
    ArrayList profileNames = new ArrayList();

    /**
     * Encodes the widget state from buildSettings. For G2 it then overwrites bits in bytes 1 and 2
     * that are set directly rather than through V1Profile setters. Any null encoding or exception
     * returns null, and saveProfile treats null as a failed save without writing anything.
     * encode() is called twice, and the bits are written into the array returned by the second
     * call.
     */
    private byte[] buildUserBytes() {
        try {
            V1Profile settings = buildSettings();
            if (settings.encode() == null) {
                Log.d("V1SettingsActivity", "bytes are null");
                return null;
            } else {
                byte[] bytes = settings.encode();
                if (isG2) {
                    JBV1Util.setBit(bytes, 1, 1, powerCheck.isChecked());
                    JBV1Util.setBit(bytes, 1, 2, bandSweepCheck.isChecked());
                    // These bits are stored inverted, so a set bit means the box is unchecked.
                    // showProfile reads them back with the same inversion, so both sides must
                    // change together.
                    JBV1Util.setBit(bytes, 1, 3, !showFilterCheck.isChecked());
                    JBV1Util.setBit(bytes, 1, 4, !highwayCheck.isChecked());
                    JBV1Util.setBit(bytes, 1, 5, cityModeCheck.isChecked());

                    // Bits 6 and 7 of byte 1 encode three sound states, with both bits set meaning
                    // default. showProfile decodes (byte1 & 255) >> 6 so that 1 selects loose, 2
                    // selects strict and any other value selects default.
                    if (soundStrictRadio.isChecked()) {
                        JBV1Util.setBit(bytes, 1, 6, false);
                        JBV1Util.setBit(bytes, 1, 7, true);
                    } else if (soundLooseRadio.isChecked()) {
                        JBV1Util.setBit(bytes, 1, 6, true);
                        JBV1Util.setBit(bytes, 1, 7, false);
                    } else {
                        JBV1Util.setBit(bytes, 1, 6, true);
                        JBV1Util.setBit(bytes, 1, 7, true);
                    }

                    // Byte 2, bits 3 and 4
                    if (dimTwoRadio.isChecked()) {
                        JBV1Util.setBit(bytes, 2, 3, true);
                        JBV1Util.setBit(bytes, 2, 4, false);
                    } else if (dimOneRadio.isChecked()) {
                        JBV1Util.setBit(bytes, 2, 3, false);
                        JBV1Util.setBit(bytes, 2, 4, true);
                    } else {
                        JBV1Util.setBit(bytes, 2, 3, true);
                        JBV1Util.setBit(bytes, 2, 4, true);
                    }

                    JBV1Util.setBit(bytes, 2, 0, kBandCheck.isChecked());
                    JBV1Util.setBit(bytes, 2, 1, xBandCheck.isChecked());
                    JBV1Util.setBit(bytes, 2, 2, !ladderCheck.isChecked());
                }
                return bytes;
            }
        } catch (Exception e) {
            Log.e("V1SettingsActivity", "buildUserBytes", e);
            return null;
        }
    }

    /**
     * Starts from V1Profile.createDefault() and copies the widgets into the setters. The same
     * widget feeds a different setter in each layout. For example, customCheck becomes the
     * inverted bargraph flag on G2 but the front display flag on V1. Any change here needs the
     * matching change in showProfile.
     */
    private V1Profile buildSettings() {
        V1Profile settings = V1Profile.createDefault();
        if (isG2) {
            settings.setResponsiveMode(profileOnRadio.isChecked());
            settings.setDimDisplay(hiddenCheck.isChecked());
            settings.setKaBand(mainBandCheck.isChecked());
            settings.setSilentMode(mutePoliceCheck.isChecked());
            settings.setCityMode(muteCheck.isChecked());
            settings.setLaserBand(autoPowerCheck.isChecked());
            settings.setBargraphMode(!customCheck.isChecked());
            // On G2 the advanced radio means the volume-type flag is off. showProfile checks
            // modeAdvancedRadio when isVolumeKnob() is false, which keeps the round trip
            // consistent.
            settings.setVolumeType(!modeAdvancedRadio.isChecked());
            settings.setAutoMute(defaultCheck.isChecked());
        } else {
            settings.setVoiceMute(modeAdvancedRadio.isChecked());
            settings.setResponsiveMode(v4OnRadio.isChecked());
            // Auto brightness is saved as on only in advanced mode. When reading back, showProfile
            // ORs it into defaultCheck for V1, so basic mode can still show the box checked
            // through auto-mute.
            settings.setBrightnessAuto(modeAdvancedRadio.isChecked() && defaultCheck.isChecked());
            settings.setDimDisplay(advancedCheck.isChecked());
            settings.setBluetoothOn(lockoutCheck.isChecked());
            settings.setKaBand(mainBandCheck.isChecked());
            settings.setSilentMode(bogeyCheck.isChecked());
            settings.setCityMode(muteCheck.isChecked());
            settings.setLedBrightness(frequencyCheck.isChecked());
            // Stores the spinner's displayed text. showProfile turns that string back into a
            // spinner position through its string switch.
            settings.setMuteDelay(frequencySpinner.getSelectedItem().toString());
            settings.setVoiceAlerts(laserAlertCheck.isChecked());
            settings.setRearAlert(kaBandCheck.isChecked());
            settings.setFrontDisplay(customCheck.isChecked());
            settings.setLaserBand(autoPowerCheck.isChecked());
            settings.setBargraphMode(!profileOnRadio.isChecked());
            settings.setAutoDetect(kuBandCheck.isChecked());
            settings.setVolumeType(modeOnRadio.isChecked());
            settings.setAutoMute(defaultCheck.isChecked());
        }
        return settings;
    }

    /**
     * Produces the mode byte, which is 1, 2 or 3. In advanced mode "some" gives 2 and anything
     * else gives 1. In basic mode, all gives 1, some gives 2 and minimal gives 3, and 1 is also
     * the result when no basic radio is checked. For example, basic with minimal selected returns
     * 3.
     */
    private int getModeIndex() {
        int mode = 1;
        if (modeAdvancedRadio.isChecked()) {
            if (advSomeRadio.isChecked()) {
                mode = 2;
            }
        } else if (!basicAllRadio.isChecked()) {
            if (basicSomeRadio.isChecked()) {
                mode = 2;
            } else if (basicMinimalRadio.isChecked()) {
                mode = 3;
            }
        }
        return mode;
    }

    /**
     * Returns the spinner's text, which is "Current" unless another stored label was chosen.
     * saveProfile packs it after the user bytes.
     */
    private String getSelectedName() {
        return profileSpinner.getSelectedItem().toString();
    }

    /**
     * Fills the widgets from a decoded profile, the reverse of buildSettings and buildUserBytes.
     * The G2-only bits are read from parsedProfile.encode() rather than from the stored bytes.
     * intMode picks the radio inside the basic or advanced group, and a selectedProfile not found
     * in profileNames leaves the spinner on index 0.
     */
    private void showProfile(V1Profile parsedProfile, int intMode, String selectedProfile) {
        byte[] userBytes = parsedProfile.encode();
        // The name is shown without the G2 suffix. saveProfile appends ".G2" again when saving in
        // the G2 layout.
        nameEdit.setText(JBV1Util.stripG2Suffix(originalName));
        autoPowerCheck.setChecked(parsedProfile.isLaserBandOn());
        mainBandCheck.setChecked(parsedProfile.isKaBandOn());
        muteCheck.setChecked(parsedProfile.isCityModeOn());
        // Java gives && higher precedence than ||. The box is therefore checked when auto-mute is
        // on, or when auto brightness is on in the V1 layout.
        defaultCheck.setChecked(parsedProfile.isAutoMuteOn() || !this.isG2 && parsedProfile.isBrightnessAutoOn());
        int profileIndex = 0;
        if (this.isG2) {
            if (!parsedProfile.isVolumeKnob()) {
                modeAdvancedRadio.setChecked(true);
            } else {
                modeDefaultRadio.setChecked(true);
            }

            customCheck.setChecked(!parsedProfile.isBargraphLever());
            if (parsedProfile.isResponsiveMode()) {
                profileOnRadio.setChecked(true);
            } else {
                profileOffRadio.setChecked(true);
            }

            mutePoliceCheck.setChecked(parsedProfile.isSilentModeOn());
            hiddenCheck.setChecked(parsedProfile.isDimDisplayOn());

            // The G2-only widgets are set here one by one because V1Profile has no getters for
            // these bits.
            powerCheck.setChecked(JBV1Util.testBit(userBytes[1], 1));
            bandSweepCheck.setChecked(JBV1Util.testBit(userBytes[1], 2));
            boolean moreFilters = !JBV1Util.testBit(userBytes[1], 3);
            showFilterCheck.setChecked(moreFilters);
            // The extra options are only ever revealed here, never hidden. The layout's initial
            // visibility, or a later click on showFilterCheck, decides the other case.
            if (moreFilters) {
                extraOptionsLayout.setVisibility(View.VISIBLE);
                extraOptionsLayout.setEnabled(true);
            }
            highwayCheck.setChecked(!JBV1Util.testBit(userBytes[1], 4));
            cityModeCheck.setChecked(JBV1Util.testBit(userBytes[1], 5));

            // The & 255 stops sign extension. Byte 0xC0 is -64, and shifting it right by 6 without
            // the mask gives -1, but with the mask it gives 192 >> 6 = 3, which selects the
            // default radio.
            byte soundState = (byte)((userBytes[1] & 255) >> 6);
            switch(soundState) {
                case 1:
                    soundLooseRadio.setChecked(true);
                    break;
                case 2:
                    soundStrictRadio.setChecked(true);
                    break;
                default:
                    soundDefaultRadio.setChecked(true);
            }

            kBandCheck.setChecked(JBV1Util.testBit(userBytes[2], 0));
            xBandCheck.setChecked(JBV1Util.testBit(userBytes[2], 1));
            ladderCheck.setChecked(!JBV1Util.testBit(userBytes[2], 2));

            // Byte 2, bits 3 and 4
            byte billboard = (byte)((userBytes[2] & 24) >> 3);
            switch(billboard) {
                case 1:
                    dimTwoRadio.setChecked(true);
                    break;
                case 2:
                    dimOneRadio.setChecked(true);
                    break;
                default:
                    dimDefaultRadio.setChecked(true);
            }

            // A profile whose volume-knob flag is off opens in advanced mode. Band and mute are
            // locked, and intMode 1 or 2 selects all or some, with muteCheck following as in
            // checkMuteOn and checkMuteOff. Any other intMode leaves the advanced group unchanged.
            if (!parsedProfile.isVolumeKnob()) {
                basicModeLayout.setVisibility(View.GONE);
                advancedModeLayout.setVisibility(View.VISIBLE);
                mainBandCheck.setEnabled(false);
                muteCheck.setEnabled(false);
                customCheck.setEnabled(true);
                // intMode 1 or 2 selects the advanced radio; any other value checks neither
                // advanced radio here.
                switch(intMode) {
                    case 1:
                        advAllRadio.setChecked(true);
                        muteCheck.setChecked(true);
                        break;
                    case 2:
                        advSomeRadio.setChecked(true);
                        muteCheck.setChecked(false);
                }
            } else {
                advancedModeLayout.setVisibility(View.GONE);
                basicModeLayout.setVisibility(View.VISIBLE);
                customCheck.setEnabled(false);
                // Basic mode maps intMode 1, 2 and 3 to all, some and minimal. Any other value
                // leaves the basic group unchanged.
                switch(intMode) {
                    case 1:
                        basicAllRadio.setChecked(true);
                        break;
                    case 2:
                        basicSomeRadio.setChecked(true);
                        break;
                    case 3:
                        basicMinimalRadio.setChecked(true);
                }
            }
        } else {
            // On V1 the advanced radio follows the voice-mute flag, the same field buildSettings
            // writes from modeAdvancedRadio.
            if (parsedProfile.isVoiceMuteOn()) {
                modeAdvancedRadio.setChecked(true);
            } else {
                modeDefaultRadio.setChecked(true);
            }

            if (parsedProfile.isResponsiveMode()) {
                v4OnRadio.setChecked(true);
            } else {
                v4OffRadio.setChecked(true);
            }

            customCheck.setChecked(parsedProfile.isFrontDisplayOn());
            bogeyCheck.setChecked(parsedProfile.isSilentModeOn());
            lockoutCheck.setChecked(parsedProfile.isBluetoothOn());
            kuBandCheck.setChecked(parsedProfile.isAutoDetectOn());
            // The inversion matches setBargraphMode(!profileOnRadio.isChecked()) in buildSettings.
            if (!parsedProfile.isBargraphLever()) {
                profileOnRadio.setChecked(true);
            } else {
                profileOffRadio.setChecked(true);
            }

            if (parsedProfile.isVolumeKnob()) {
                modeOnRadio.setChecked(true);
            } else {
                modeOffRadio.setChecked(true);
            }

            advancedCheck.setChecked(parsedProfile.isDimDisplayOn());
            // This is Java's compiled form of a switch on strings: each case compares the hash
            // first, then calls equals. "4", "5", "7", "10", "15", "20" and "30" map to spinner
            // positions 1 through 7. "3" and any other value end at position 0. For example, "10"
            // gives delayCase 3 and then delayIndex 4.
            String delay = parsedProfile.getMuteDelay();
            byte delayCase = -1;
            switch(delay.hashCode()) {
                case 51:
                    if (delay.equals("3")) {
                        delayCase = 7;
                    }
                    break;
                case 52:
                    if (delay.equals("4")) {
                        delayCase = 0;
                    }
                    break;
                case 53:
                    if (delay.equals("5")) {
                        delayCase = 1;
                    }
                    break;
                case 1567:
                    if (delay.equals("10")) {
                        delayCase = 3;
                    }
                    break;
                case 1572:
                    if (delay.equals("15")) {
                        delayCase = 4;
                    }
                    break;
                case 1598:
                    if (delay.equals("20")) {
                        delayCase = 5;
                    }
                    break;
                case 1629:
                    if (delay.equals("30")) {
                        delayCase = 6;
                    }
                    break;
                case 55:
                    if (delay.equals("7")) {
                        delayCase = 2;
                    }
            }

            int delayIndex = 0;
            switch(delayCase) {
                case 0:
                    delayIndex = 1;
                    break;
                case 1:
                    delayIndex = 2;
                    break;
                case 2:
                    delayIndex = 3;
                    break;
                case 3:
                    delayIndex = 4;
                    break;
                case 4:
                    delayIndex = 5;
                    break;
                case 5:
                    delayIndex = 6;
                    break;
                case 6:
                    delayIndex = 7;
            }

            // The position refers to the order of the R.array.mute_delay entries loaded in
            // initViews.
            frequencySpinner.setSelection(delayIndex);
            frequencyCheck.setChecked(parsedProfile.isLedBrightnessOn());
            laserAlertCheck.setChecked(parsedProfile.isVoiceAlertsOn());
            kaBandCheck.setChecked(parsedProfile.isRearAlertOn());
            // The dim flag both checks advancedCheck and enables its three dependent widgets, the
            // same state onFrequencyToggled sets when the box is clicked.
            boolean advDim = parsedProfile.isDimDisplayOn();
            frequencySpinner.setEnabled(advDim);
            frequencyCheck.setEnabled(advDim);
            laserAlertCheck.setEnabled(advDim);
            // V1 advanced mode shows the extra options and hides the extra advanced block. Basic
            // mode hides the extra options and disables them, and leaves extraAdvancedLayout as
            // the layout declares it.
            if (parsedProfile.isVoiceMuteOn()) {
                basicModeLayout.setVisibility(View.GONE);
                advancedModeLayout.setVisibility(View.VISIBLE);
                extraOptionsLayout.setVisibility(View.VISIBLE);
                extraOptionsLayout.setEnabled(true);
                extraAdvancedLayout.setVisibility(View.GONE);
                mainBandCheck.setEnabled(false);
                muteCheck.setEnabled(false);
                customCheck.setEnabled(true);
                switch(intMode) {
                    case 1:
                        advAllRadio.setChecked(true);
                        muteCheck.setChecked(true);
                        break;
                    case 2:
                        advSomeRadio.setChecked(true);
                        muteCheck.setChecked(false);
                }
            } else {
                advancedModeLayout.setVisibility(View.GONE);
                basicModeLayout.setVisibility(View.VISIBLE);
                extraOptionsLayout.setVisibility(View.GONE);
                customCheck.setEnabled(false);
                extraOptionsLayout.setVisibility(View.GONE);
                extraOptionsLayout.setEnabled(false);
                switch(intMode) {
                    case 1:
                        basicAllRadio.setChecked(true);
                        break;
                    case 2:
                        basicSomeRadio.setChecked(true);
                        break;
                    case 3:
                        basicMinimalRadio.setChecked(true);
                }
            }

            // The lockout options are visible only while the Bluetooth flag is off, matching
            // onLockoutToggled, which hides them when lockoutCheck is checked.
            int visibility = !parsedProfile.isBluetoothOn() ? View.VISIBLE : View.GONE;
            lockoutOptionsLayout.setVisibility(visibility);
        }

        // Finds the first equal entry. If there is no match, profileIndex stays 0, which is
        // "Current".
        for (int i = 0; i < profileNames.size(); i++) {
            if (profileNames.get(i).equals(selectedProfile)) {
                profileIndex = i;
                break;
            }
        }
        profileSpinner.setSelection(profileIndex);
    }

    /**
     * The reserved-name check runs on the trimmed text and is case-sensitive. The activity closes
     * only when saveProfile succeeds. A failed save leaves the screen open with no message.
     */
    private void onSaveClicked(View v) {
        String name = nameEdit.getText().toString().trim();

        if ("Default".equals(name) || "Current".equals(name)) {
            Toast.makeText(this, name + " is reserved.  Choose another name.", Toast.LENGTH_SHORT).show();
        } else {
            byte[] bytes = buildUserBytes();
            int modeIndex = getModeIndex();
            String selectedProfile = getSelectedName();
            if (saveProfile(bytes, modeIndex, selectedProfile)) {
                finish();
            }
        }
    }

    /**
     * Reuses the launching intent and sets IS_G2 and NAME, with the G2 suffix removed from NAME.
     * The relaunched onCreate reads those extras only if the intent has no "FILE" extra. The
     * zero-duration transitions around finish and startActivity make the swap appear in place.
     */
    private void switchToV1(View v) {
        if (isG2) {
            isG2 = false;

            String currentName = nameEdit.getText().toString();
            Intent intent = getIntent();
            intent.putExtra("IS_G2", isG2);
            intent.putExtra("NAME", JBV1Util.stripG2Suffix(currentName));

            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Mirrors switchToV1. The name is passed unchanged, because saveProfile adds the ".G2" suffix
     * itself.
     */
    private void switchToG2(View v) {
        if (!isG2) {
            isG2 = true;

            String currentName = nameEdit.getText().toString();
            Intent intent = getIntent();
            intent.putExtra("IS_G2", isG2);
            intent.putExtra("NAME", currentName);

            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs on a click of modeDefaultRadio. customCheck is cleared and disabled so that
     * buildSettings writes it as off. A RadioGroup reports -1 when nothing is checked, and in that
     * case "all" becomes the default.
     */
    private void showBasicMode(View v) {
        advancedModeLayout.setVisibility(View.GONE);
        basicModeLayout.setVisibility(View.VISIBLE);
        if (!isG2) {
            extraAdvancedLayout.setVisibility(View.VISIBLE);
            extraOptionsLayout.setVisibility(View.GONE);
        }
        mainBandCheck.setEnabled(true);
        muteCheck.setEnabled(true);
        customCheck.setChecked(false);
        customCheck.setEnabled(false);
        if (modeGroup.getCheckedRadioButtonId() == -1) {
            basicAllRadio.setChecked(true);
        }
    }

    /**
     * Runs on a click of modeAdvancedRadio. The main band is forced on and locked, and muteCheck
     * keeps its value but is locked. The radios react only to clicks, so the setChecked calls in
     * showProfile do not trigger these handlers, which is why showProfile sets the layouts itself.
     */
    private void showAdvancedMode(View v) {
        basicModeLayout.setVisibility(View.GONE);
        if (!isG2) {
            extraAdvancedLayout.setVisibility(View.GONE);
        }

        advancedModeLayout.setVisibility(View.VISIBLE);
        if (!isG2) {
            extraOptionsLayout.setVisibility(View.VISIBLE);
        }

        mainBandCheck.setChecked(true);
        mainBandCheck.setEnabled(false);
        muteCheck.setEnabled(false);
        customCheck.setEnabled(true);
        if (advancedGroup.getCheckedRadioButtonId() == -1) {
            advAllRadio.setChecked(true);
        }
    }
    /**
     * Keeps muteCheck tied to the advanced "all" and "some" radios, the same pairing showProfile
     * applies when loading.
     */
    private void checkMuteOn(View v) {
        muteCheck.setChecked(true);
    }

    private void checkMuteOff(View v) {
        muteCheck.setChecked(false);
    }

    /**
     * Bound only in the G2 layout. It shows or hides the extra options to match the filter box.
     */
    private void onShowFilterToggled(View v) {
        CheckBox checkBox = (CheckBox)v;
        if (checkBox.isChecked()) {
            extraOptionsLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            extraOptionsLayout.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Bound only in the V1 layout. A checked box hides the lockout options.
     */
    private void onLockoutToggled(View v) {
        CheckBox checkBox = (CheckBox)v;
        boolean isChecked = checkBox.isChecked();
        lockoutOptionsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    /**
     * Bound to advancedCheck in the V1 layout. The box enables or disables the spinner and the two
     * dependent boxes together.
     */
    private void onFrequencyToggled(View v) {
        CheckBox checkBox = (CheckBox)v;
        boolean isChecked = checkBox.isChecked();
        frequencySpinner.setEnabled(isChecked);
        frequencyCheck.setEnabled(isChecked);
        laserAlertCheck.setEnabled(isChecked);
    }

    /**
     * The key is the name without its G2 suffix, plus ".G2" in the G2 layout, so "X" becomes
     * "X.G2". Renaming a "Unknown" or "Unknown.G2" placeholder deletes the placeholder. Renaming
     * any other profile keeps the old entry and adds a new one. Any exception returns false, and a
     * write already made is not undone.
     */
    private boolean saveProfile(byte[] bytes, int modeInt, String selectedName) {
        if (bytes == null) {
            return false;
        } else {
            String profileName = JBV1Util.stripG2Suffix(nameEdit.getText().toString()) + (isG2 ? ".G2" : "");
            // The mode value from getModeIndex is 1 to 3, so the cast cannot change it.
            byte modeByte = (byte)modeInt;

            try {
                byte[] rawProfile = JBV1Util.buildPacket(modeByte, bytes, selectedName);
                JBV1App.primaryDatabase.putProfile(profileName, rawProfile);

                if (isG2) {
                    if ("Unknown.G2".equals(originalName) && !"Unknown.G2".equals(profileName)) {
                        JBV1App.primaryDatabase.deleteProfile(originalName);
                    }
                } else if ("Unknown".equals(originalName) && !"Unknown".equals(profileName)) {
                    JBV1App.primaryDatabase.deleteProfile(originalName);
                }

                // The saved name is recorded as the last profile only while the radar link is
                // connected.
                if (JBV1App.radarManager.isConnected()) {
                    JBV1App.lastProfileName = profileName;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Inflates the layout chosen by isG2, binds the widgets common to both layouts, then binds the
     * ones specific to the chosen layout and attaches click handlers. Finally it builds the
     * profile spinner list.
     */
    private void initViews() {
        if (isG2) {
            setContentView(R.layout.g2_activity_v1settings);
        } else {
            setContentView(R.layout.v1_activity_v1settings);
        }

        JBV1Util.applyInsetsDefault(findViewById(R.id.main));

        setSupportActionBar(findViewById(R.id.toolbar));
        // requireNonNull throws if the toolbar did not install an action bar, so a layout without
        // R.id.toolbar fails here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        nameEdit = findViewById(R.id.edit_name);
        saveButton = findViewById(R.id.btn_save);

        // Prefill the name carried over from a V1/G2 switch
        if (initialName != null && !initialName.isEmpty()) {
            nameEdit.setText(initialName);
            saveButton.setEnabled(true);
        }

        v1Radio = findViewById(R.id.radio_v1);
        g2Radio = findViewById(R.id.radio_g2);
        headerText = findViewById(R.id.header_mode);
        basicModeLayout = findViewById(R.id.container_basic_mode);
        modeGroup = findViewById(R.id.radio_group_mode);
        advancedModeLayout = findViewById(R.id.container_advanced_mode);
        advancedGroup = findViewById(R.id.radio_group_advanced);
        modeDefaultRadio = findViewById(R.id.mode_default_radio);
        modeAdvancedRadio = findViewById(R.id.mode_advanced_radio);
        basicAllRadio = findViewById(R.id.radio_all_muted_basic);
        basicSomeRadio = findViewById(R.id.radio_some_muted_basic);
        basicMinimalRadio = findViewById(R.id.radio_minimal_basic);
        advAllRadio = findViewById(R.id.radio_all_muted_advanced);
        advSomeRadio = findViewById(R.id.radio_some_muted_advanced);
        extraOptionsLayout = findViewById(R.id.container_extra_options);
        profileSpinner = findViewById(R.id.spinner_profile);
        autoPowerCheck = findViewById(R.id.check_autopower);
        mainBandCheck = findViewById(R.id.check_main_band);
        muteCheck = findViewById(R.id.check_when_mutted);
        customCheck = findViewById(R.id.radio_custom);
        defaultCheck = findViewById(R.id.check_default);
        profileOffRadio = findViewById(R.id.radio_off);
        profileOnRadio = findViewById(R.id.radio_on);

        // Listeners
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString().trim();
                saveButton.setEnabled(!txt.isEmpty() && !txt.contains("/") && !txt.contains("\\"));
            }
        });

        // These are click listeners, not check-change listeners. Programmatic setChecked calls in
        // showProfile and elsewhere do not invoke them.
        saveButton.setOnClickListener(this::onSaveClicked);

        v1Radio.setOnClickListener(this::switchToV1);
        g2Radio.setOnClickListener(this::switchToG2);

        modeDefaultRadio.setOnClickListener(this::showBasicMode);
        modeAdvancedRadio.setOnClickListener(this::showAdvancedMode);

        advAllRadio.setOnClickListener(this::checkMuteOn);
        advSomeRadio.setOnClickListener(this::checkMuteOff);

        if (isG2) {
            // The colors are ARGB, so the G2 layout's name text is green and the V1 layout's is
            // near white.
            nameEdit.setTextColor(0xFF00F000);

            dimDefaultRadio = findViewById(R.id.radio_200mhz);
            dimOneRadio = findViewById(R.id.radio_100mhz);
            dimTwoRadio = findViewById(R.id.radio_hyper);

            showFilterCheck = findViewById(R.id.check_filters);

            soundDefaultRadio = findViewById(R.id.sound_default);
            soundStrictRadio = findViewById(R.id.sound_strict);
            soundLooseRadio = findViewById(R.id.sound_loose);

            bandSweepCheck = findViewById(R.id.check_bsm);
            cityModeCheck = findViewById(R.id.check_muting_prefs);
            highwayCheck = findViewById(R.id.check_priority);
            kBandCheck = findViewById(R.id.check_ka);
            xBandCheck = findViewById(R.id.check_laser);
            ladderCheck = findViewById(R.id.check_signal_strength);

            powerCheck = findViewById(R.id.check_power);
            bandSweepCheck = findViewById(R.id.check_bsm);
            mutePoliceCheck = findViewById(R.id.check_police);
            hiddenCheck = findViewById(R.id.check_extended);

            showFilterCheck.setOnClickListener(this::onShowFilterToggled);
        } else {
            nameEdit.setTextColor(0xFFF0F0F0);
            v4OffRadio = findViewById(R.id.radio_v4_off);
            v4OnRadio = findViewById(R.id.radio_v4_on);
            extraAdvancedLayout = findViewById(R.id.container_extra_options_advanced);
            bogeyCheck = findViewById(R.id.check_bogey);
            lockoutCheck = findViewById(R.id.check_lockout);
            lockoutOptionsLayout = findViewById(R.id.container_lockout_options);
            kuBandCheck = findViewById(R.id.check_ku);
            modeOffRadio = findViewById(R.id.radio_mode_off);
            modeOnRadio = findViewById(R.id.radio_mode_on);
            advancedCheck = findViewById(R.id.check_advanced);
            frequencySpinner = findViewById(R.id.spinner_frequency);
            frequencyCheck = findViewById(R.id.check_frequency);
            laserAlertCheck = findViewById(R.id.check_laser_alert);
            kaBandCheck = findViewById(R.id.check_ka_alert);
            lockoutCheck.setOnClickListener(this::onLockoutToggled);
            advancedCheck.setOnClickListener(this::onFrequencyToggled);
            // The spinner items come from the R.array.mute_delay resource. Position 0 is
            // preselected until showProfile sets the stored delay.
            ArrayAdapter<CharSequence> frequencyAdapter = ArrayAdapter.createFromResource(
                    this, R.array.mute_delay, android.R.layout.simple_spinner_item);
            frequencyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            frequencySpinner.setAdapter(frequencyAdapter);
            frequencySpinner.setSelection(0);
        }

        // The list is rebuilt on each initViews call. Entries are filtered with isG2Name so each
        // layout lists only profiles of its own kind, after the fixed "Current" entry.
        profileNames = new ArrayList();
        profileNames.add("Current");

        for (TimedPayload entry : (ArrayList<TimedPayload>) JBV1App.primaryDatabase.getProfiles()) {
            if (isG2) {
                if (JBV1Util.isG2Name(entry.label)) {
                    profileNames.add(entry.label);
                }
            } else if (!JBV1Util.isG2Name(entry.label)) {
                profileNames.add(entry.label);
            }
        }


        ArrayAdapter<String> profileAdapter = new ArrayAdapter(this, R.layout.spinner_item_monospace, profileNames);
        profileAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_monospace);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setSelection(0);
    }

    /**
     * Leaves without saving, so any unsaved edits are discarded.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    // Main flow for opening Settings from Intent
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge mode with dark system bars is enabled before super.onCreate.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);

        Intent startingIntent = getIntent();
        // A "FILE" extra names an existing profile, and its suffix decides the layout. Without it,
        // an IS_G2 extra decides. Otherwise the layout defaults to G2 when the stored "v1Info"
        // preference contains "V4.".
        if (startingIntent.getExtras() != null) {
            originalName = startingIntent.getStringExtra("FILE");
            if (originalName != null) {
                // Determine mode based on filename suffix (.G2)
                isG2 = JBV1Util.isG2Name(originalName);
            } else {
                originalName = "";

                // Check if the Intent explicitly passed an IS_G2 flag, otherwise fallback to V1 info
                if (startingIntent.hasExtra("IS_G2")) {
                    isG2 = startingIntent.getBooleanExtra("IS_G2", (JBV1App.defaultPrefs.getString("v1Info", "").contains("V4.")));
                } else {
                    isG2 = (JBV1App.defaultPrefs.getString("v1Info", "").contains("V4."));
                }

                if (startingIntent.hasExtra("NAME")) {
                    initialName = startingIntent.getStringExtra("NAME");
                } else {
                    initialName = "";
                }
            }
        } else {
            originalName = "";
            isG2 = (JBV1App.defaultPrefs.getString("v1Info", "").contains("V4."));
        }

        initViews();

        // A new profile gets a generic title, and Save starts enabled only if a carried-over name
        // was prefilled.
        if (originalName.isEmpty()) {
            setTitle("New V1 Profile");
            saveButton.setEnabled(!nameEdit.getText().toString().isEmpty());
        } else {
            if (JBV1Util.isG2Name(originalName)) {
                setTitle(JBV1Util.stripG2Suffix(originalName));
            } else {
                setTitle(originalName);
            }

            saveButton.setEnabled(true);

            // For an existing profile only the radio for its own kind stays enabled, so the device
            // type cannot be switched.
            v1Radio.setEnabled(!isG2);
            g2Radio.setEnabled(isG2);

            // Stored profile: mode byte, 6 user bytes, then the selected profile label
            byte[] rawProfile = JBV1App.primaryDatabase.getProfile(originalName);
            int rawLen = rawProfile.length;
            // An empty stored record is treated as "nothing stored", not as an error.
            boolean isCurrentProfile = rawLen > 0;

            byte rawMode = 1;
            byte[] userBytes = new byte[6];
            String label = "Current";

            try {
                if (!isCurrentProfile) {
                    // Nothing stored: start from the defaults
                    V1Profile currentProf = V1Profile.createDefault();
                    // The default profile shown for an empty record has the Bluetooth flag set. In
                    // the V1 layout that hides the lockout options.
                    currentProf.setBluetoothOn(true);
                    userBytes = currentProf.encode();
                } else {
                    // The record is laid out as the mode byte, six user bytes, then a UTF-8 label.
                    // For a 10-byte record, labelLen is 3 and the label is bytes 7 to 9. A record
                    // shorter than 7 bytes makes arraycopy throw before copying. The exception is
                    // caught and logged, leaving six zero bytes and the label "Current".
                    rawMode = rawProfile[0];
                    System.arraycopy(rawProfile, 1, userBytes, 0, 6);

                    int labelLen = rawLen - 7;
                    byte[] labelBytes = new byte[labelLen];
                    if (labelLen >= 0) {
                        System.arraycopy(rawProfile, 7, labelBytes, 0, labelLen);
                    }
                    label = new String(labelBytes, StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                Log.e("V1SettingsActivity", "profileParse", e);
            }

            V1Profile parsedProfile = new V1Profile();
            // Decoding a fresh instance means every field comes from userBytes rather than from
            // the defaults.
            parsedProfile.decode(userBytes);

            showProfile(parsedProfile, rawMode, label);
        }

        // The soft keyboard stays hidden when the screen opens, even though the name field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as Back, so it also leaves without saving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass call.
        super.onResume();
    }

    @Override
    public void onStart() {
        // Adds nothing beyond the superclass call.
        super.onStart();
    }
}
