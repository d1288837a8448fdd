/*
 * A Runnable that holds a fixed set of download-progress views, the dialog, the preference and a
 * Handler. Each run forwards all of them to
 * PrefsActivity.DownloadProgressHelper.updateDownloadProgress. Since every field is final, the
 * same instance can be posted again and again, and each run targets the same views.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

public final class PrefsUpdateTask implements Runnable {
    public final PrefsActivity.DownloadProgressHelper owner;
    public final Handler handler;
    public final TextView text;
    public final ProgressBar progress;
    public final Button button;
    public final Dialog dialog;
    public final Preference preference;

    public PrefsUpdateTask(PrefsActivity.DownloadProgressHelper owner, Handler handler, TextView text, ProgressBar progress, Button button, Dialog dialog, Preference preference) {
        this.owner = owner;
        this.handler = handler;
        this.text = text;
        this.progress = progress;
        this.button = button;
        this.dialog = dialog;
        this.preference = preference;
    }

    @Override
    public final void run() {
        // Only forwards the call; all the progress logic is in the static helper.
        PrefsActivity.DownloadProgressHelper.updateDownloadProgress(owner, handler, text, progress, button, dialog, preference);
    }
}
