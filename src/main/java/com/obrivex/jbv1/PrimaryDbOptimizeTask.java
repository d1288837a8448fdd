/*
 * Optimizes the primary database on a worker thread once the user confirms, then reports how much
 * smaller the file became. onFinished disables the backup, optimize, restore and delete buttons,
 * makes the dialog non-cancelable, shows a progress message and starts the thread.
 * optimizePrimaryDatabase compares the file length before and after
 * JBV1App.primaryDatabase.optimizeDatabase, records the new time and size in the
 * OptimizationRecord, and reports success or failure through the BackupCallback.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

class PrimaryDbOptimizeTask implements CancelableCallback {
    final BackupRestoreRestActivity owner;
    final Button backupButton;
    final Button optimizeButton;
    final Button restoreButton;
    final Button deleteButton;
    final AlertDialogWindow dialog;
    final AlertDatabase.BackupCallback callback;
    final File databaseFile;
    final OptimizationRecord record;
    final TextView sizeView;

    PrimaryDbOptimizeTask(BackupRestoreRestActivity owner, Button backupButton, Button optimizeButton, Button restoreButton, Button deleteButton, AlertDialogWindow dialog, AlertDatabase.BackupCallback callback, File databaseFile, OptimizationRecord record, TextView sizeView) {
        this.owner = owner;
        this.backupButton = backupButton;
        this.optimizeButton = optimizeButton;
        this.restoreButton = restoreButton;
        this.deleteButton = deleteButton;
        this.dialog = dialog;
        this.callback = callback;
        this.databaseFile = databaseFile;
        this.record = record;
        this.sizeView = sizeView;
    }

    /**
     * Runs on the UI thread. It is posted after showSuccess from the same worker thread, so it
     * executes after that post and leaves the optimize button disabled.
     */
    private void refreshOptimizeButton(TextView sizeView, OptimizationRecord record, Button optimizeButton) {
        owner.applyOptimizeStatus(sizeView, record);
        optimizeButton.setEnabled(false);
    }

    private void optimizePrimaryDatabase(File databaseFile, OptimizationRecord record, AlertDatabase.BackupCallback callback, TextView sizeView, Button optimizeButton) {
        try {
            long oldSize = databaseFile.length();
            JBV1App.primaryDatabase.optimizeDatabase();
            long newTimestamp = System.currentTimeMillis();
            long newSize = databaseFile.length();
            record.setModifiedAndSize(newTimestamp, newSize);
            // Bytes saved, in MB. A file of 52,428,800 bytes before and 47,185,920 after gives
            // 5,242,880 / 1024 / 1024 = 5.00, reported as "5.00 MB smaller". Growth shows as a
            // negative value.
            float savedSize = (float) (oldSize - newSize) / 1024 / 1024;
            callback.showSuccess("primary database optimized (" + String.format(Locale.getDefault(), "%.2f MB", savedSize) + " smaller)");
            owner.runOnUiThread(() -> refreshOptimizeButton(sizeView, record, optimizeButton));
        } catch (Exception e) {
            Log.e("BackupRestore", "optimization failed", e);
            // showError can throw too. That failure is logged so the worker thread does not end
            // with an uncaught exception.
            try {
                callback.showError("optimization failed");
            } catch (Exception ee) {
                Log.e("BackupRestore", "optimization failed", e);
            }
        }
    }

    @Override
    public void onFinished() {
        try {
            backupButton.setEnabled(false);
            optimizeButton.setEnabled(false);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            callback.showProgress("optimizing primary database...");
            // Buttons and dialog are locked before the thread starts, so the operation cannot be
            // dismissed or overlapped from this screen.
            new Thread(() -> optimizePrimaryDatabase(databaseFile, record, callback, sizeView, optimizeButton)).start();
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
            try {
                callback.showError("optimization failed");
            } catch (Exception ee) {
                Log.e("BackupRestore", "optimization failed", e);
            }
        }
    }

    @Override
    public void onCancel() {

    }
}
