/*
 * Confirmed-import callback used when the settings backup could not be written, so the import runs
 * with nothing to restore from.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.widget.Toast;

class BackupFailedImportCallback implements CancelableCallback {
    final BackupImportClickListener clickListener;

    BackupFailedImportCallback(BackupImportClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFinished() {
        String resultMessage = PrefsUtil.importSettings(this.clickListener.helper, this.clickListener.sourceFile);
        // The result text is shown whether it reports success or an error, and the activity is
        // closed in both cases.
        Toast.makeText(this.clickListener.helper.context, resultMessage, Toast.LENGTH_LONG).show();
        try {
            this.clickListener.helper.getActivity().finish();
        } catch (Exception e) {
            Log.e("PrefsActivity.PrefsFrag", "error", e);
        }
    }

    @Override
    public void onCancel() {
    }
}
