/*
 * Vacuums the aircraft database on a worker thread once the user confirms, then reports how much
 * smaller the file became. onFinished disables the backup, restore, optimize and delete buttons,
 * makes the dialog non-cancelable, shows a progress message and starts the thread.
 * optimizeAircraftDatabase compares the file length before and after
 * JBV1App.aircraftDatabase.vacuumAndRecordStats, stores the new time and size in the
 * OptimizationRecord, and reports through the BackupCallback. The callback must accept calls from
 * the worker thread, because success and error are reported from there.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

class AircraftDbOptimizeTask implements CancelableCallback {
    final BackupRestoreRestActivity owner;
    final Button backupButton;
    final Button restoreButton;
    final Button optimizeButton;
    final Button deleteButton;
    final AlertDialogWindow dialog;
    final AlertDatabase.BackupCallback callback;
    final File databaseFile;
    final OptimizationRecord record;
    final TextView sizeView;

    AircraftDbOptimizeTask(BackupRestoreRestActivity owner, Button backupButton, Button restoreButton, Button optimizeButton, Button deleteButton, AlertDialogWindow dialog, AlertDatabase.BackupCallback callback, File databaseFile, OptimizationRecord record, TextView sizeView) {
        this.owner = owner;
        this.backupButton = backupButton;
        this.restoreButton = restoreButton;
        this.optimizeButton = optimizeButton;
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

    private void optimizeAircraftDatabase(File databaseFile, OptimizationRecord record, AlertDatabase.BackupCallback callback, TextView sizeView, Button optimizeButton) {
        try {
            long oldSize = databaseFile.length();
            JBV1App.aircraftDatabase.vacuumAndRecordStats();
            long newTimestamp = System.currentTimeMillis();
            long newSize = databaseFile.length();
            record.setModifiedAndSize(newTimestamp, newSize);
            // Bytes freed, converted to MB. A file that goes from 10,485,760 to 8,388,608 bytes
            // gives 2,097,152 / 1024 / 1024 = 2.00, shown as "2.00 MB smaller". A file that grew
            // gives a negative figure.
            float savedSize = (float) (oldSize - newSize) / 1024 / 1024;
            callback.showSuccess("aircraft database optimized (" + String.format(Locale.getDefault(), "%.2f MB", savedSize) + " smaller)");
            owner.runOnUiThread(() -> refreshOptimizeButton(sizeView, record, optimizeButton));
        } catch (Exception e) {
            Log.e("BackupRestore", "optimization failed", e);
            // Reporting the failure can itself throw. That second failure is only logged, so the
            // worker thread ends without an uncaught exception.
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
            restoreButton.setEnabled(false);
            optimizeButton.setEnabled(false);
            deleteButton.setEnabled(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            callback.showProgress("optimizing aircraft database...");
            // The dialog and buttons are locked before the thread starts, so the user cannot
            // dismiss the dialog or start another operation while the vacuum runs.
            new Thread(() -> optimizeAircraftDatabase(databaseFile, record, callback, sizeView, optimizeButton)).start();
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
