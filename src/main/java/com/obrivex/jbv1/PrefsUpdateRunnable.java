/*
 * Packages the seven arguments of PrefsActivity.DownloadProgressHelper.updateProgress into a
 * Runnable, so the call can be handed to anything that runs Runnables, such as the Handler it
 * carries. The values are fixed at construction, and each run passes the same ones unchanged.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class PrefsUpdateRunnable implements Runnable {
    public final PrefsActivity.DownloadProgressHelper activity;
    public final Handler handler;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final Button actionButton;
    public final Dialog dialog;
    public final Preference preference;

    public PrefsUpdateRunnable(PrefsActivity.DownloadProgressHelper activity, Handler handler, TextView statusText, ProgressBar progressBar, Button actionButton, Dialog dialog, Preference preference) {
        this.activity = activity;
        this.handler = handler;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.actionButton = actionButton;
        this.dialog = dialog;
        this.preference = preference;
    }

    @Override
    public final void run() {
        PrefsActivity.DownloadProgressHelper.updateProgress(this.activity, this.handler, this.statusText, this.progressBar, this.actionButton, this.dialog, this.preference);
    }
}
