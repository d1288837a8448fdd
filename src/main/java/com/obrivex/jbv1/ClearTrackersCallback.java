/*
 * Deletes trackers through the primary database after confirmation, resets the trackers summary
 * and reports the returned count in a toast.
 */
package com.obrivex.jbv1;

import android.widget.Toast;

import androidx.preference.Preference;

class ClearTrackersCallback implements CancelableCallback {
    final PrefsActivity.DownloadProgressHelper helper;
    final Preference trackersPreference;

    ClearTrackersCallback(final PrefsActivity.DownloadProgressHelper helper, final Preference trackersPreference) {
        this.helper = helper;
        this.trackersPreference = trackersPreference;
    }

    @Override
    public void onFinished() {
        try {
            int resultCode = JBV1App.primaryDatabase.deleteTrackers(0L);
            // Only reached if deleteTrackers returned; if it throws, the summary keeps its old
            // text and an Error toast is shown.
            this.trackersPreference.setSummary("No trackers blacklisted.");
            int messageRes;
            // messageRes picks the plural: 1 gives "1 tracker deleted", while 0 or 3 give "0
            // trackers deleted" and "3 trackers deleted".
            if (resultCode != 1) {
                messageRes = 1; // true
            } else {
                messageRes = 0; // false
            }
            Toast.makeText(helper.context, resultCode + " tracker" + (messageRes != 0 ? "s" : "") + " deleted", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(helper.context, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
    }
}
