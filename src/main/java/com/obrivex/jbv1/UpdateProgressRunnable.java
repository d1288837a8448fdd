/*
 * Bundles a download-progress helper with its Handler, status text, progress bar, button, dialog
 * and preference, so that the whole set can be passed on as a single Runnable.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class UpdateProgressRunnable implements Runnable {
    public final PrefsActivity.DownloadProgressHelper owner;
    public final Handler handler;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final Button button;
    public final Dialog dialog;
    public final Preference preference;

    public UpdateProgressRunnable(PrefsActivity.DownloadProgressHelper owner, Handler handler, TextView statusText, ProgressBar progressBar, Button button, Dialog dialog, Preference preference) {
        this.owner = owner;
        this.handler = handler;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.button = button;
        this.dialog = dialog;
        this.preference = preference;
    }

    @Override
    public final void run() {
        // Passes every captured field to the static update method, so the helper gets the same
        // arrangement of widgets on each run.
        PrefsActivity.DownloadProgressHelper.update(this.owner, this.handler, this.statusText, this.progressBar, this.button, this.dialog, this.preference);
    }
}
