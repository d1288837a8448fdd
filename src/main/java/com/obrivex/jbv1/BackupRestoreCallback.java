/*
 * Carries the ids, target file and dialog widgets of an export step. When the asynchronous
 * operation reports completion, it hands them, along with the result, to
 * BackupRestoreRestActivity.finishAlertExport. Every field is set once in the constructor and
 * passed on unchanged, so the activity gets back exactly the widgets that were current when the
 * operation started.
 */
package com.obrivex.jbv1;

import callbacks.CompletionListener;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class BackupRestoreCallback implements CompletionListener {
    public final BackupRestoreRestActivity activity;

    public final long[] ids;
    public final File file;
    public final TextView statusText;
    public final Button okButton;
    public final Button cancelButton;
    public final ProgressBar progressBar;

    public BackupRestoreCallback(final BackupRestoreRestActivity activity, final long[] ids, final File file,
                                 final TextView statusText, final Button okButton, final Button cancelButton, final ProgressBar progressBar) {
        this.activity = activity;
        this.ids = ids;
        this.file = file;
        this.statusText = statusText;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
        this.progressBar = progressBar;
    }

    @Override
    public final void onComplete(Object value) {
        // The completion value must be a DriveFile; any other non-null type makes this cast throw
        // ClassCastException.
        final DriveFile backupFile = (DriveFile)value;
        activity.finishAlertExport(ids, file, statusText, okButton, cancelButton, progressBar, backupFile);
    }
}
