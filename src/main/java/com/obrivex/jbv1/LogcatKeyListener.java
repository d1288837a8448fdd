/*
 * Checks text typed into an input dialog against a fixed key and opens the Logcat activity on an
 * exact, case-sensitive match.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class LogcatKeyListener implements TextInputCallback {
    final PrefsActivity.DownloadProgressHelper helper;

    LogcatKeyListener(final PrefsActivity.DownloadProgressHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onResult(String result) {
        // Comparing from the literal side means a null result is simply a mismatch and gets the
        // Invalid key toast.
        if ("aBBa".equals(result)) {
            try {
                Intent logcatIntent = new Intent(helper.activity, Logcat.class);
                helper.startActivity(logcatIntent);
            } catch (Exception e) {
                Log.e("PrefsActivity.PrefsFrag", "error", e);
            }
        } else {
            Toast.makeText(helper.context, "Invalid key", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancel() {
    }
}
