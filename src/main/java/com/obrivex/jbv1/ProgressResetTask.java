/*
 * Wraps one call to BackupProgressUi.resetProgress as a Runnable. The constructor captures the
 * progress bar, text views, buttons, the two OptimizationRecord entries, the settings window and
 * the file. run passes them all back in the same order. The task has no logic of its own; it lets
 * whatever executes the Runnable decide when the reset happens.
 */
package com.obrivex.jbv1;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class ProgressResetTask implements Runnable {
    public final BackupProgressUi owner;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final String fileName;
    public final Button startButton;
    public final OptimizationRecord backupEntry;
    public final Button cancelButton;
    public final Button restoreButton;
    public final OptimizationRecord restoreEntry;
    public final Button deleteButton;
    public final AlertDialogWindow settings;
    public final TextView titleView;
    public final TextView detailView;
    public final File file;

    /**
     * Parameters are positional, and several share a type: five Buttons, three TextViews and two
     * OptimizationRecords. Swapping, for example, backupEntry and restoreEntry still compiles but
     * resets the wrong entry.
     */
    public ProgressResetTask(BackupProgressUi owner, ProgressBar progressBar, TextView statusView,
                  String fileName, Button startButton, OptimizationRecord backupEntry,
                  Button cancelButton, Button restoreButton, OptimizationRecord restoreEntry,
                  Button deleteButton, AlertDialogWindow settings, TextView titleView, TextView detailView,
                  File file) {
        this.owner = owner;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.fileName = fileName;
        this.startButton = startButton;
        this.backupEntry = backupEntry;
        this.cancelButton = cancelButton;
        this.restoreButton = restoreButton;
        this.restoreEntry = restoreEntry;
        this.deleteButton = deleteButton;
        this.settings = settings;
        this.titleView = titleView;
        this.detailView = detailView;
        this.file = file;
    }

    @Override
    public final void run() {
        // Every field is final, so run always passes the exact references given to the
        // constructor, however late it runs.
        BackupProgressUi.resetProgress(owner, progressBar, statusView, fileName, startButton, backupEntry, cancelButton, restoreButton, restoreEntry, deleteButton, settings, titleView, detailView, file);
    }
}
