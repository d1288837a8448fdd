/*
 * Wraps a scrub confirmation call as a Runnable. The constructor captures the dialog and its
 * widgets, the context and title, a start time and two callbacks, and run hands all of them
 * unchanged to ScrubCallback.confirmScrub.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ProgressUpdater implements Runnable {

    public final ScrubCallback helper;
    public final Context context;
    public final String title;
    public final Button positiveButton;
    public final Button negativeButton;
    public final Dialog dialog;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final RadioButton lowRadio;
    public final long startTime;
    public final RadioButton highRadio;
    public final AlertDatabase.DialogCallback listener;

    public ProgressUpdater(ScrubCallback helper, Context context, String title, Button positiveButton, Button negativeButton, Dialog promptDialog, ProgressBar progressBar, TextView statusText, RadioButton lowRadio, long startTime, RadioButton highRadio, AlertDatabase.DialogCallback listener) {
        this.helper = helper;
        this.context = context;
        this.title = title;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        // The constructor's promptDialog argument is stored as dialog.
        this.dialog = promptDialog;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.lowRadio = lowRadio;
        this.startTime = startTime;
        this.highRadio = highRadio;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the same captured values, so running this object
        // twice calls confirmScrub twice with identical arguments.
        ScrubCallback.confirmScrub(helper,
                context,
                title,
                positiveButton,
                negativeButton,
                dialog,
                progressBar,
                statusText,
                lowRadio,
                startTime,
                highRadio,
                listener);
    }
}
