/*
 * A Runnable that, each time it runs, calls the static
 * PrefsActivity.DownloadProgressHelper.runProgressUpdate. It passes the helper, the Handler and
 * the dialog views it captured. The task keeps no state beyond these final references, so running
 * it again repeats the same call on the same views.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class ProgressUpdateTask implements Runnable
{
    public final PrefsActivity.DownloadProgressHelper owner;
    public final Handler handler;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final Button cancelButton;
    public final Dialog dialog;
    public final Preference preference;

    public ProgressUpdateTask(PrefsActivity.DownloadProgressHelper owner, Handler handler, TextView messageView, ProgressBar progressBar, Button cancelButton, Dialog dialog, Preference preference)
    {
        this.owner = owner;
        this.handler = handler;
        this.messageView = messageView;
        this.progressBar = progressBar;
        this.cancelButton = cancelButton;
        this.dialog = dialog;
        this.preference = preference;
    }

    @Override
    public final void run()
    {
        PrefsActivity.DownloadProgressHelper.runProgressUpdate(owner, handler, messageView, progressBar, cancelButton, dialog, preference);
    }
}
