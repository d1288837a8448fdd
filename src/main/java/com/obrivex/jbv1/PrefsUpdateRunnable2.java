/*
 * Packages the arguments of one DownloadProgressHelper.updateProgress call as a Runnable. This
 * lets the call be handed to a Handler or thread and run later with the same views, dialog and
 * preference. Each field is set once by the constructor.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class PrefsUpdateRunnable2 implements Runnable {
    public final PrefsActivity.DownloadProgressHelper owner;
    /**
     * Passed on to updateProgress; this class never posts anything to it.
     */
    public final Handler handler;
    public final TextView textView;
    public final ProgressBar progressBar;
    public final Button button;
    public final Dialog dialog;
    public final Preference preference;

    public PrefsUpdateRunnable2(PrefsActivity.DownloadProgressHelper owner, Handler handler, TextView textView, ProgressBar progressBar, Button button, Dialog dialog, Preference preference) {
        this.owner = owner;
        this.handler = handler;
        this.textView = textView;
        this.progressBar = progressBar;
        this.button = button;
        this.dialog = dialog;
        this.preference = preference;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the captured values, so posting this object again
        // repeats the update.
        PrefsActivity.DownloadProgressHelper.updateProgress(owner, handler, textView, progressBar, button, dialog, preference);
    }
}
