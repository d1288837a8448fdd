/*
 * Wraps a call to PrefsActivity.PrefsHelper.updateDialog as a Runnable so it can be posted to a
 * Handler or run later. The helper, handler, status text, progress bar, button, preference and
 * dialog are captured once at construction. Each run passes them unchanged, so repeated runs all
 * refresh the same dialog and views.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class ScrubUpdateTask implements Runnable {
    public final PrefsActivity.PrefsHelper owner;
    public final Handler handler;
    public final TextView textView;
    public final ProgressBar progressBar;
    public final Button neuterButton;
    public final Preference preference;
    public final Dialog dialog;

    public ScrubUpdateTask(PrefsActivity.PrefsHelper preferences_cfgActivity, Handler handler, TextView textView, ProgressBar progressBar, Button neuterButton, Preference preference, Dialog dialog) {
        this.owner = preferences_cfgActivity;
        this.handler = handler;
        this.textView = textView;
        this.progressBar = progressBar;
        this.neuterButton = neuterButton;
        this.preference = preference;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        PrefsActivity.PrefsHelper.updateDialog(this.owner, this.handler, this.textView, this.progressBar, this.neuterButton, this.preference, this.dialog);
    }
}
