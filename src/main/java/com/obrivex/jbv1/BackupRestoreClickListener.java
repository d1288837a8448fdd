/*
 * Passes a click straight on to the activity. Because every argument is captured once and never
 * changes, repeated clicks repeat the same call with the same file, views and callback.
 */
package com.obrivex.jbv1;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Captures the backup screen's views, dialog state, callback and backup file. On click it forwards
 * all of them, together with the clicked view, to BackupRestoreRestActivity.confirmOptimizeDatabase.
 * Every reference is final and fixed at construction.
 */
public final class BackupRestoreClickListener implements View.OnClickListener {
    public final BackupRestoreRestActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final Button restoreButton;
    public final Button deleteButton;
    public final Button shareButton;
    public final Button cancelButton;
    public final AlertDialogWindow state;
    public final AlertDatabase.BackupCallback callback;
    public final File backupFile;
    public final OptimizationRecord storage;
    public final TextView messageText;

    /**
     * The parameter order matches confirmOptimizeDatabase, without the clicked view, which onClick
     * adds last.
     */
    public BackupRestoreClickListener(BackupRestoreRestActivity activity, ProgressBar progressBar, TextView statusText, Button restoreButton, Button deleteButton, Button shareButton, Button cancelButton, AlertDialogWindow state, AlertDatabase.BackupCallback callback, File backupFile, OptimizationRecord storage, TextView messageText) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.restoreButton = restoreButton;
        this.deleteButton = deleteButton;
        this.shareButton = shareButton;
        this.cancelButton = cancelButton;
        this.state = state;
        this.callback = callback;
        this.backupFile = backupFile;
        this.storage = storage;
        this.messageText = messageText;
    }

    @Override
    public final void onClick(View v) {
        // Nothing is reset between clicks, so whatever the activity does with these views decides
        // what a repeated tap does.
        activity.confirmOptimizeDatabase(progressBar, statusText, restoreButton, deleteButton, shareButton, cancelButton, state, callback, backupFile, storage, messageText, v);
    }
}
