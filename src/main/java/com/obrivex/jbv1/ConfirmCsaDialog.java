/*
 * Builds and shows a confirm-or-cancel prompt whose image, title and confirm label depend on a
 * type string, and reports the user's choice through a CancelableCallback. Confirm calls
 * onFinished, stops any timeout and dismisses the dialog. "Not there" cancels the dialog, which
 * fires the cancel listener and onCancel. Tapping the image behaves like confirm. The dialog is
 * returned so a caller can keep it, for example to call clickConfirm.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ConfirmCsaDialog {

    /**
     * A timeout of zero or less shows the dialog with no DialogTimeout attached.
     */
    static AlertDialogWindow show(final Context context, final String type, long timeout, final CancelableCallback callback) {
        AlertDialogWindow dialog = new AlertDialogWindow(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(R.layout.confirm_cancel);

        final ImageView image = dialog.findViewById(R.id.image);
        final TextView title = dialog.findViewById(R.id.title);
        final TextView message = dialog.findViewById(R.id.text);
        final Button confirm = dialog.findViewById(R.id.confirm_report);
        final Button cancel = dialog.findViewById(R.id.not_there);

        // An unrecognised type keeps the layout's default image, title and label. A null type
        // throws a NullPointerException, because switching on a null String does that.
        switch (type) {
            case "POLICE_HIDING":
                image.setImageResource(R.drawable.alert_police);
                title.setText("POLICE Hiding");
                confirm.setText("Report");
                break;
            case "POLICE_VISIBLE":
                image.setImageResource(R.drawable.alert_police_visible);
                title.setText("POLICE Visible");
                confirm.setText("Report");
                break;
            case "CONFIRM":
                image.setImageResource(R.drawable.alert_barrel);
                // The barrel types clear the title and let the image and button label carry the
                // meaning.
                title.setText("");
                confirm.setText("Confirm");
                break;
            case "DISCARD":
                image.setImageResource(R.drawable.alert_barrel_discard);
                title.setText("");
                confirm.setText("Not There");
                break;
            case "HAZARD_ON_SHOULDER_CAR_STOPPED":
                image.setImageResource(R.drawable.hazard_on_shoulder);
                title.setText("CAR on SHOULDER");
                confirm.setText("Report");
                break;
        }

        DialogTimeout dialogTimeout = null;
        if (timeout > 0) {
            // set dialog timeout
            dialogTimeout = new DialogTimeout(dialog, null);
            // The timeout is created only for a positive value, and the confirm path cancels it.
            dialogTimeout.setTimeout(timeout);
        }

        // The lambda below needs an effectively final copy; dialogTimeout itself is reassigned, so
        // it cannot be captured.
        final DialogTimeout dto = dialogTimeout;

        confirm.setOnClickListener(view -> onConfirmClicked(callback, dto, dialog, view));

        cancel.setOnClickListener(view -> onNotThereClicked(dialog, view));

        // also let the big icon act as the confirm button
        image.setOnClickListener(view -> onImageClicked(confirm, view));

        // Any cancel, including the Not There button, reports onCancel. The confirm path calls
        // dismiss, which does not fire this listener, so confirming reports onFinished without
        // onCancel.
        dialog.setOnCancelListener(dlg -> onDialogCanceled(callback, dlg));
        // Registering confirm lets clickConfirm on the returned dialog follow the same path as a
        // tap.
        dialog.setConfirmButton(confirm);
        dialog.setCancelButton(cancel);

        dialog.show();

        return dialog;
    }

    private static void onConfirmClicked(final CancelableCallback callback, final DialogTimeout dto, final AlertDialogWindow dialog, final View view) {
        // notify caller of alert confirmation
        if (callback != null) {
            // Callback errors are only logged, so the timeout is still cancelled and the dialog
            // still closes.
            try {
                callback.onFinished();
            } catch (Exception e) {
                Log.e("ConfirmCSA", "error", e);
            }
        }

        // remove any timeout
        if (dto != null) {
            dto.cancelTimeout();
        }
        // AlertDialogWindow.dismiss also clears the key listener and the context.
        dialog.dismiss();
    }

    private static void onNotThereClicked(final AlertDialogWindow dialog, final View view) {
        // cancel is used here instead of dismiss so that the cancel listener runs and the callback
        // gets onCancel.
        dialog.cancel();
    }

    private static void onImageClicked(final Button confirm, final View view) {
        confirm.performClick();
    }

    private static void onDialogCanceled(final CancelableCallback callback, final DialogInterface dlg) {
        Log.d("ConfirmCSA", "dialog canceled");
        if (callback != null) {
            try {
                callback.onCancel();
            } catch (Exception e) {
                Log.e("ConfirmCSA", "error", e);
            }
        }
    }

}
