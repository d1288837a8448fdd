/*
 * Implements BackupCallback for the backup and restore screen. Every report is moved onto the UI
 * thread with owner.runOnUiThread, so background tasks can call it directly. showProgress puts the
 * bar into indeterminate mode and shows the message. showSuccess posts a BackupRestoreRunnable and
 * showError posts a ProgressResetTask; each receives this object plus the same views, records,
 * dialog and backup file it holds. The static completeProgress and resetProgress forward to
 * private instance methods that differ only in leaving the bar at 100 or at 0.
 */
package com.obrivex.jbv1;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

class BackupProgressUi implements AlertDatabase.BackupCallback {
    final BackupRestoreRestActivity owner;
    final TextView statusView;
    final ProgressBar progressBar;
    final Button primaryOptimizeButton;
    /**
     * The staleness of each record decides whether its optimize button is re-enabled after an
     * operation ends.
     */
    final OptimizationRecord primaryRecord;
    final Button encryptButton;
    final Button aircraftOptimizeButton;
    final OptimizationRecord aircraftRecord;
    final Button doneButton;
    final AlertDialogWindow dialog;
    final TextView encryptionText;
    final TextView sizeText;
    /**
     * The file whose length is shown in sizeText after each operation.
     */
    final File backupFile;

    BackupProgressUi(BackupRestoreRestActivity owner, TextView statusView, ProgressBar progressBar, Button primaryOptimizeButton, OptimizationRecord primaryRecord, Button encryptButton, Button aircraftOptimizeButton, OptimizationRecord aircraftRecord, Button doneButton, AlertDialogWindow dialog, TextView encryptionText, TextView sizeText, File backupFile) {
        this.owner = owner;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.primaryOptimizeButton = primaryOptimizeButton;
        this.primaryRecord = primaryRecord;
        this.encryptButton = encryptButton;
        this.aircraftOptimizeButton = aircraftOptimizeButton;
        this.aircraftRecord = aircraftRecord;
        this.doneButton = doneButton;
        this.dialog = dialog;
        this.encryptionText = encryptionText;
        this.sizeText = sizeText;
        this.backupFile = backupFile;
    }

    /**
     * Static entry point that takes the instance explicitly, so callers outside this class can
     * reach the private resetProgressView. All arguments are passed through unchanged.
     */
    public static void resetProgress(BackupProgressUi owner, ProgressBar progressBar, TextView statusView, String message, Button primaryOptimizeButton, OptimizationRecord primaryRecord, Button encryptButton, Button aircraftOptimizeButton, OptimizationRecord aircraftRecord, Button doneButton, AlertDialogWindow dialog, TextView encryptionText, TextView sizeText, File backupFile) {
        owner.resetProgressView(progressBar, statusView, message, primaryOptimizeButton, primaryRecord, encryptButton, aircraftOptimizeButton, aircraftRecord, doneButton, dialog, encryptionText, sizeText, backupFile);
    }

    /**
     * Forwards in the same way as resetProgress, but to completeProgressView.
     */
    public static void completeProgress(BackupProgressUi owner, ProgressBar progressBar, TextView statusView, String message, Button primaryOptimizeButton, OptimizationRecord primaryRecord, Button encryptButton, Button aircraftOptimizeButton, OptimizationRecord aircraftRecord, Button doneButton, AlertDialogWindow dialog, TextView encryptionText, TextView sizeText, File backupFile) {
        owner.completeProgressView(progressBar, statusView, message, primaryOptimizeButton, primaryRecord, encryptButton, aircraftOptimizeButton, aircraftRecord, doneButton, dialog, encryptionText, sizeText, backupFile);
    }

    /**
     * Touches views, so it must run on the UI thread. Leaves the screen in its finished state: the
     * determinate bar at 100 with the message, the encrypt and done buttons enabled, each optimize
     * button enabled only if its record reports stale, and the dialog cancelable again by back
     * press or outside touch.
     */
    private void completeProgressView(ProgressBar progressBar, TextView statusView, String message, Button primaryOptimizeButton, OptimizationRecord primaryRecord, Button encryptButton, Button aircraftOptimizeButton, OptimizationRecord aircraftRecord, Button doneButton, AlertDialogWindow dialog, TextView encryptionText, TextView sizeText, File backupFile) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(100);
        statusView.setText(message);
        primaryOptimizeButton.setEnabled(primaryRecord.isStale());
        encryptButton.setEnabled(true);
        aircraftOptimizeButton.setEnabled(aircraftRecord.isStale());
        doneButton.setEnabled(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Encryption state is checked again on every call through JbvDatabaseHelper with
        // owner.appContext. The label and the Encrypt/Decrypt button text therefore follow the
        // database's current state.
        if (JbvDatabaseHelper.isDatabaseEncrypted(owner.appContext)) {
            encryptionText.setText("Encrypted");
            encryptButton.setText("Decrypt");
        } else {
            encryptionText.setText("Unencrypted");
            encryptButton.setText("Encrypt");
        }
        // File length in MB to two decimals, in the default locale. For example, 5,242,880 bytes
        // gives 5.00, shown as "5.00 MB". A missing file has length 0 and shows "0.00 MB".
        float backupFileSizeMb = (float) backupFile.length() / 1024 / 1024;
        sizeText.setText(String.format(Locale.getDefault(), "%.2f MB", backupFileSizeMb));
    }

    /**
     * Identical to completeProgressView, except that the bar is set to 0 instead of 100.
     */
    private void resetProgressView(ProgressBar progressBar, TextView statusView, String message, Button primaryOptimizeButton, OptimizationRecord primaryRecord, Button encryptButton, Button aircraftOptimizeButton, OptimizationRecord aircraftRecord, Button doneButton, AlertDialogWindow dialog, TextView encryptionText, TextView sizeText, File backupFile) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        statusView.setText(message);
        primaryOptimizeButton.setEnabled(primaryRecord.isStale());
        encryptButton.setEnabled(true);
        aircraftOptimizeButton.setEnabled(aircraftRecord.isStale());
        doneButton.setEnabled(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (JbvDatabaseHelper.isDatabaseEncrypted(owner.appContext)) {
            encryptionText.setText("Encrypted");
            encryptButton.setText("Decrypt");
        } else {
            encryptionText.setText("Unencrypted");
            encryptButton.setText("Encrypt");
        }
        float backupFileSizeMb = (float) backupFile.length() / 1024 / 1024;
        sizeText.setText(String.format(Locale.getDefault(), "%.2f MB", backupFileSizeMb));
    }

    /**
     * Indeterminate mode shows activity without a percentage. The bar is also made visible in case
     * it was hidden.
     */
    private static void showIndeterminate(TextView view, String x, ProgressBar progressBar) {
        view.setText(x);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress(final String x) {
        BackupRestoreRestActivity activity = owner;
        // The update is posted rather than applied directly because the optimize and backup tasks
        // report from their own worker threads.
        activity.runOnUiThread(() -> showIndeterminate(statusView, x, progressBar));
    }

    @Override
    public void showSuccess(final String x) {
        BackupRestoreRestActivity activity = owner;
        // All views and state travel with the runnable, which receives this object as its first
        // argument.
        activity.runOnUiThread(new BackupRestoreRunnable(this, progressBar, statusView, x, primaryOptimizeButton, primaryRecord, encryptButton, aircraftOptimizeButton, aircraftRecord, doneButton, dialog, encryptionText, sizeText, backupFile));
    }

    @Override
    public void showError(final String x) {
        BackupRestoreRestActivity activity = owner;
        // Mirrors showSuccess, but posts a ProgressResetTask carrying the error message.
        activity.runOnUiThread(new ProgressResetTask(this, progressBar, statusView, x, primaryOptimizeButton, primaryRecord, encryptButton, aircraftOptimizeButton, aircraftRecord, doneButton, dialog, encryptionText, sizeText, backupFile));
    }
}
