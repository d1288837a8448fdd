/*
 * Runs a confirmed backup or restore of the primary database on a worker thread; the backup flag
 * chooses which. onFinished disables the backup, restore, delete and refresh buttons and makes the
 * dialog non-cancelable before starting the thread. runBackupOrRestore passes the BackupCallback
 * to backupDatabase or restoreDatabase and turns any exception into a generic "error" message.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.widget.Button;

class BackupOrRestoreTask implements CancelableCallback {
    final BackupRestoreRestActivity owner;
    final Button backupButton;
    final Button restoreButton;
    final Button deleteButton;
    final Button refreshButton;
    final AlertDialogWindow dialog;
    final boolean backup;
    final AlertDatabase.BackupCallback callback;

    BackupOrRestoreTask(BackupRestoreRestActivity owner, Button backupButton, Button restoreButton, Button deleteButton, Button refreshButton, AlertDialogWindow dialog, boolean backup, AlertDatabase.BackupCallback callback) {
        this.owner = owner;
        this.backupButton = backupButton;
        this.restoreButton = restoreButton;
        this.deleteButton = deleteButton;
        this.refreshButton = refreshButton;
        this.dialog = dialog;
        this.backup = backup;
        this.callback = callback;
    }

    /**
     * Static and runs on the worker thread: true means backup, false means restore. If showError
     * also throws, the failure is only logged.
     */
    private static void runBackupOrRestore(final boolean backup, final AlertDatabase.BackupCallback callback) {
        try {
            if (backup)
                JBV1App.primaryDatabase.backupDatabase(callback);
            else
                JBV1App.primaryDatabase.restoreDatabase(callback);
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
            try {
                callback.showError("error");
            } catch (Exception ee) {
                Log.e("BackupRestore", "error", e);
            }
        }
    }

    @Override
    public void onFinished() {
        try {
            backupButton.setEnabled(false);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Unlike the optimize tasks, no progress message is posted before the thread starts.
            // Any status arrives through the callback that is handed to the database call.
            new Thread(() -> runBackupOrRestore(backup, callback)).start();
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
            try {
                callback.showError("error");
            } catch (Exception ee) {
                Log.e("BackupRestore", "error", e);
            }
        }
    }

    @Override
    public void onCancel() {

    }
}
