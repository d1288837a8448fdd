/*
 * Shows a small centered confirmation panel with a title, a message and two buttons, and reports
 * the user's choice to a `CancelableCallback`. The two shorter methods fill in null button labels
 * and delegate to `showDialogWithButtons`. The positive button calls `onFinished`, and the
 * negative button calls `onCancel`. When a positive number of seconds is given, a `DialogTimeout`
 * also calls `onCancel` if no button is pressed in time. Every listener call is wrapped so that
 * its exceptions are logged.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public abstract class ConfirmDialogs {

    /**
     * Both buttons keep the labels from the layout.
     */
    static void showDialog(Context context, String title, String message, long secs, CancelableCallback listener)
    {
        showDialogWithSubtitle(context,title,message,null,secs,listener);
    }
    /**
     * Only the positive button's label can be overridden here, and the negative button keeps the
     * layout's text.
     */
    static void showDialogWithSubtitle(Context context, String title, String message, String positiveString, long secs, CancelableCallback listener)
    {
       showDialogWithButtons(context,title,message,positiveString,null,secs,listener);
    }

    static void showDialogWithButtons(Context context, String title, String message, String positiveString, String negativeString, long secs, CancelableCallback listener)
    {
        final Dialog dialog = new AlertDialogWindow(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.small_panel);

        TextView dialogTitle = (TextView)dialog.findViewById(R.id.titleTextView);
        TextView dialogSubTitle = (TextView) dialog.findViewById(R.id.segmentTextView);

        Button dialogPositiveButton = (Button) dialog.findViewById(R.id.forwardButton);
        Button dialogNegativeButton = (Button) dialog.findViewById(R.id.backButton);

        // The message is shown in the layout's `segmentTextView`, not in a separate message view.
        dialogTitle.setText(title);
        dialogSubTitle.setText(message);
        // A null or empty label leaves the layout's default text on that button.
        if (positiveString != null && !positiveString.isEmpty())
        {
            dialogPositiveButton.setText(positiveString);
        }
        if (negativeString != null && !negativeString.isEmpty())
        {
            dialogNegativeButton.setText(negativeString);
        }

        dialogPositiveButton.setOnClickListener(v -> onPositiveClick(listener, dialog, v));
        dialogNegativeButton.setOnClickListener(v -> onNegativeClick(listener, dialog, v));

        // When `secs` is zero or negative, no timeout is armed and the dialog waits for a button.
        if (secs > 0)
        {
            // `onTimeout` is handed to `DialogTimeout` as the callback to run when the time runs
            // out.
            DialogTimeout dialogTimeout = new DialogTimeout(dialog,()->onTimeout(listener));
            dialogTimeout.setTimeout(secs);
            // A button closes the dialog by dismiss, which must end the wait too.
            dialog.setOnDismissListener(d -> dialogTimeout.stopTimeout());
        }

        dialog.show();
    }

    private static void onPositiveClick(CancelableCallback listener, Dialog dialog, View v) {

        // Listener exceptions are logged and swallowed, so the dialog is still closed afterwards.
        // dismiss, not cancel: a cancel would fire the timeout's cancel listener and report again.
        if (listener != null) {
            try {
                listener.onFinished();
            }
            catch (Exception ex) {
                Log.e("ConfirmSmall", "error", ex);
            }
        }

        dialog.dismiss();
    }

    /**
     * The listener gets the same `onCancel` here as on timeout, so it cannot tell a negative press
     * from an expiry.
     */
    private static void onNegativeClick(CancelableCallback listener, Dialog dialog, View v) {

        if (listener != null) {
            try {
                listener.onCancel();
            }
            catch (Exception ex) {
                Log.e("ConfirmSmall", "error", ex);
            }
        }

        dialog.dismiss();
    }

    /**
     * Reports the expiry only and does not dismiss the dialog itself.
     */
    private static void onTimeout(CancelableCallback listener)
    {
        if (listener != null) {
            try {
                listener.onCancel();
            }
            catch (Exception ex) {
                Log.e("ConfirmSmall", "error", ex);
            }
        }
    }
}
