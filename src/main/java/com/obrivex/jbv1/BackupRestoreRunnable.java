/*
 * Captures fourteen values at construction and, when run, passes them unchanged to the static
 * BackupProgressUi.completeProgress, so that completion step can be handed to anything that
 * accepts a Runnable. The fields are final, but the views and objects they refer to are shared
 * with the caller rather than copied. completeProgress therefore sees their state at run time, not
 * at construction.
 */
package com.obrivex.jbv1;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

// 保持した引数で BackupProgressUi.completeProgress を呼び出す Runnable。
public final class BackupRestoreRunnable implements Runnable {
    public final BackupProgressUi owner;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final String backupName;
    public final Button restoreButton;
    public final OptimizationRecord restoreAction;
    public final Button cancelButton;
    public final Button okButton;
    public final OptimizationRecord verifyAction;
    public final Button retryButton;
    public final AlertDialogWindow progressModel;
    public final TextView messageText;
    public final TextView detailText;
    public final File backupFile;

    /**
     * Arguments are stored exactly as given, with no null checks; a null reaches completeProgress
     * unchanged.
     */
    public BackupRestoreRunnable(BackupProgressUi owner,
                          ProgressBar progressBar,
                          TextView statusText,
                          String backupName,
                          Button restoreButton,
                          OptimizationRecord restoreAction,
                          Button cancelButton,
                          Button okButton,
                          OptimizationRecord verifyAction,
                          Button retryButton,
                          AlertDialogWindow progressModel,
                          TextView messageText,
                          TextView detailText,
                          File backupFile) {
        this.owner = owner;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.backupName = backupName;
        this.restoreButton = restoreButton;
        this.restoreAction = restoreAction;
        this.cancelButton = cancelButton;
        this.okButton = okButton;
        this.verifyAction = verifyAction;
        this.retryButton = retryButton;
        this.progressModel = progressModel;
        this.messageText = messageText;
        this.detailText = detailText;
        this.backupFile = backupFile;
    }

    @Override
    public final void run() {
        BackupProgressUi.completeProgress(
                owner, progressBar, statusText, backupName, restoreButton, restoreAction,
                cancelButton, okButton, verifyAction, retryButton, progressModel,
                messageText, detailText, backupFile);
    }
}
