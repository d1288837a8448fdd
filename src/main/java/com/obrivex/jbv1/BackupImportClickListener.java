/*
 * Starts a settings import by first exporting the current settings to backup.bin in the helper's
 * private folder, then asking the user to confirm. A successful backup leads to
 * ImportConfirmCallback, which can restore from that file. A failed backup leads to
 * BackupFailedImportCallback, which imports with no fallback. Both callbacks read helper,
 * sourceFile and statusPreference back from this object.
 */
package com.obrivex.jbv1;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;

import java.io.File;

class BackupImportClickListener implements CancelableCallback {
    final PrefsActivity.DownloadProgressHelper helper;
    final DocumentFile sourceFile;
    final Preference statusPreference;

    BackupImportClickListener(final PrefsActivity.DownloadProgressHelper helper, final DocumentFile sourceFile, final Preference statusPreference) {
        this.helper = helper;
        this.sourceFile = sourceFile;
        this.statusPreference = statusPreference;
    }

    @Override
    public void onFinished() {
        // If the private folder is null or missing, nothing happens: no backup, no dialog and no
        // message.
        if (this.helper.privateDir != null && this.helper.privateDir.exists()) {
            File backupFile = new File(this.helper.privateDir, "backup.bin");
            if (!PrefsUtil.exportSettingsFile(backupFile)) {
                try {
                    if (backupFile.exists()) {
                        backupFile.delete();
                    }
                } catch (Exception e) {
                    Log.e("PrefsActivity.PrefsFrag", "error", e);
                }
                String line1 = "Backup of current settings failed.  Continue with import?";
                String line2 = "If an error occurs during import, you may lose all your settings.";
                ConfirmDialogs.showDialogWithSubtitle(this.helper.context, line1, line2, "IMPORT", 30L, new BackupFailedImportCallback(this));
            } else {
                // Reset before the dialog so that cancelling it deletes the fresh backup;
                // ImportConfirmCallback sets it to true only after a successful import.
                this.helper.imported = false;
                String line1 = "Confirm import from " + this.sourceFile.getName() + ".";
                String line2 = "Your current settings were backed up to backup.bin in the private app folder.";
                ConfirmDialogs.showDialogWithSubtitle(this.helper.context, line1, line2, "IMPORT", 30L, new ImportConfirmCallback(this, backupFile));
            }
        }
    }

    @Override
    public void onCancel() {
    }
}
