/*
 * Captures a progress dialog's views, a Handler, a Preference and the owning helper, so that one
 * progress update can run later as a Runnable. All references are final and fixed at construction.
 * run does no work itself; it hands every captured value to the static
 * PrefsActivity.DownloadProgressHelper.updateProgress.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class PrefsUpdateTask2 implements Runnable {
    // Fields
    public final PrefsActivity.DownloadProgressHelper owner;
    public final Handler handler;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final Button actionButton;
    public final Dialog progressDialog;
    public final Preference preference;

    // Constructor
    public PrefsUpdateTask2(final PrefsActivity.DownloadProgressHelper owner,
                 final Handler handler,
                 final TextView statusText,
                 final ProgressBar progressBar,
                 final Button actionButton,
                 final Dialog progressDialog,
                 final Preference preference) {
        this.owner = owner;
        this.handler = handler;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.actionButton = actionButton;
        this.progressDialog = progressDialog;
        this.preference = preference;
    }

    @Override
    public final void run() {
         // Because updateProgress is static, the owner is passed in as the first argument,
         // followed by the other captured values unchanged and in constructor order.
         PrefsActivity.DownloadProgressHelper.updateProgress(owner, handler, statusText,progressBar,actionButton,progressDialog,preference);
    }
}
