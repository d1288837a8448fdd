/*
 * Runnable that holds a PrefsHelper, a Handler, status and progress widgets, a button, a dialog
 * and a preference. On run it forwards all of them, in constructor order, to the static
 * PrefsHelper.updateProgress.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class ProgressUpdateTask2 implements Runnable {
    public final PrefsActivity.PrefsHelper activity;
    public final Handler handler;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final Button actionButton;
    public final Dialog dialog;
    public final Preference preference;

    public ProgressUpdateTask2(PrefsActivity.PrefsHelper activity, Handler handler, TextView statusView, ProgressBar progressBar, Button actionButton, Dialog dialog, Preference preference) {
        this.activity = activity;
        this.handler = handler;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.actionButton = actionButton;
        this.dialog = dialog;
        this.preference = preference;
    }

    /**
     * Each run makes one call with the same captured references, so running it again repeats that
     * call with identical arguments.
     */
    @Override
    public final void run() {
        PrefsActivity.PrefsHelper.updateProgress(this.activity, this.handler, this.statusView, this.progressBar, this.actionButton, this.dialog, this.preference);
    }
}
