/*
 * Runnable that holds a download-progress helper, a Handler, the message, progress bar, button and
 * dialog widgets, and a preference. When run, it passes all seven unchanged to the static
 * PrefsActivity.DownloadProgressHelper.updateDownloadUi.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;

// Compiler-generated helper class used by lambdas
public final class DeferredUiUpdate implements Runnable {
    /**
     * All seven fields are final and set only by the constructor, so every run call forwards the
     * same references captured at creation.
     */
    public final PrefsActivity.DownloadProgressHelper activity;
    public final Handler handler;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final Button button;
    public final Dialog dialog;
    public final Preference preference;

    public DeferredUiUpdate(PrefsActivity.DownloadProgressHelper activity, Handler handler, TextView messageView, ProgressBar progressBar, Button button, Dialog dialog, Preference preference) {
      this.activity = activity;
      this.handler = handler;
      this.messageView = messageView;
      this.progressBar = progressBar;
      this.button = button;
      this.dialog = dialog;
      this.preference = preference;
    }

    @Override
    public final void run() {
      PrefsActivity.DownloadProgressHelper.updateDownloadUi(this.activity, this.handler, this.messageView, this.progressBar, this.button, this.dialog, this.preference);
    }
  }
