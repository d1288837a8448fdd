/*
 * Puts the default OBD2 header values from ObdProtocol back into the header text preferences and
 * turns the header switch on.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.widget.Toast;

import androidx.preference.EditTextPreference;

class RestoreHeaderDefaultsCallback implements CancelableCallback {
    final PrefsActivity.DownloadProgressHelper helper;

    RestoreHeaderDefaultsCallback(final PrefsActivity.DownloadProgressHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onFinished() {
        try {
            // Indexes 1 to 9 fill keys obd2headerValue1 through obd2headerValue9; the tenth header
            // goes to the key ending in A below, so index 10 maps to obd2headerValueA.
            for (int i = 1; i < 10; ++i) {
                EditTextPreference headerPref = (EditTextPreference) this.helper.findPreference("obd2headerValue" + i);
                // Keys missing from the screen are skipped. A preference of another type throws at
                // the cast, which leaves earlier ones already changed and shows the ERROR toast.
                if (headerPref != null) headerPref.setText(ObdProtocol.getHeaderByIndex(i));
            }
            EditTextPreference headerPrefA = (EditTextPreference) this.helper.findPreference("obd2headerValueA");
            if (headerPrefA != null) headerPrefA.setText(ObdProtocol.getHeaderByIndex(10));
            MySwitchPreferenceCompat headerSwitch = (MySwitchPreferenceCompat) this.helper.findPreference("obd2header");
            if (headerSwitch != null) headerSwitch.setChecked(true);
            Toast.makeText(this.helper.context, "Header defaults restored", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("PrefsActivity.PrefsFrag", "error", e);
            Toast.makeText(this.helper.context, "ERROR", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
    }
}
