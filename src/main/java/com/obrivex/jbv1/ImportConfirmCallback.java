/*
 * Runs the confirmed import after the current settings were saved to backup.bin. If the import
 * result text starts with Error, settings are reloaded from that file and the error is shown in
 * colour on the status preference. Otherwise imported is set, a toast shows the result and the
 * activity closes. Cancelling deletes the backup unless an import already succeeded.
 */
package com.obrivex.jbv1;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

class ImportConfirmCallback implements CancelableCallback {
    final BackupImportClickListener clickListener;
    final File backupFile;

    ImportConfirmCallback(BackupImportClickListener clickListener, File backupFile) {
        this.clickListener = clickListener;
        this.backupFile = backupFile;
    }

    @Override
    public void onFinished() {
        String resultMessage = PrefsUtil.importSettings(this.clickListener.helper, this.clickListener.sourceFile);
        // Failure is detected only by this prefix of the returned message; the backup file is kept
        // after a failed import.
        if (resultMessage.startsWith("Error")) {
            Log.e("PrefsActivity.PrefsFrag", "settings import failed, reloading from backup.bin");
            PrefsUtil.importSettingsFile(this.backupFile);
            String errorMessage = resultMessage + "\n\nSettings reloaded from backup.bin";
            // With no status preference, neither the error nor the reload notice is shown
            // anywhere.
            if (this.clickListener.statusPreference != null) {
                Spannable colored = new SpannableString(errorMessage);
                colored.setSpan(new ForegroundColorSpan(-987136), 0, errorMessage.length(), 33);
                this.clickListener.statusPreference.setSummary(colored);
                this.clickListener.statusPreference.setVisible(true);
            }
        } else {
            this.clickListener.helper.imported = true;
            Toast.makeText(this.clickListener.helper.context, resultMessage, Toast.LENGTH_LONG).show();
            try {
                this.clickListener.helper.getActivity().finish();
            } catch (Exception e) {
                Log.e("PrefsActivity.PrefsFrag", "error", e);
            }
        }
    }

    @Override
    public void onCancel() {
        try {
            if (!this.clickListener.helper.imported) {
                this.backupFile.delete();
            }
        } catch (Exception e) {
            Log.e("PrefsActivity.PrefsFrag", "error", e);
        }
    }
}
