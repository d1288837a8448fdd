/*
 * Shows a centred, title-less confirmation dialog built from the alert_warning layout and reports
 * which button was pressed. One constructor hides the checkbox and calls onConfirm or onCancel.
 * The other can show the checkbox with its own text and passes its checked state to onConfirmed.
 * Each button handler calls the listener first and then cancels the dialog. Both constructors hand
 * the dialog to DialogTimeout with a timeout of 10 before showing it.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class MessageDialog {
    public MessageDialog(Context context, String message, ConfirmListener listener) {
        final Dialog dialog = new AlertDialogWindow(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.alert_warning);
        TextView txt = dialog.findViewById(R.id.nametxt);
        CheckBox check = dialog.findViewById(R.id.dialogCheck);
        Button OKbtn = dialog.findViewById(R.id.aletOKbutton);
        Button CancelButton = dialog.findViewById(R.id.alertCancelBotton);
        txt.setText(message);
        // The checkbox is hidden here, since a ConfirmListener has no way to receive its state.
        if (check != null)
            check.setVisibility(View.GONE);
        // The listener may be null; the handlers still cancel the dialog in that case.
        OKbtn.setOnClickListener(v -> onConfirm(listener, dialog, v));
        CancelButton.setOnClickListener(v -> onDismiss(listener, dialog, v));

        DialogTimeout dt = new DialogTimeout(dialog, null);
        dt.setTimeout(10);
        dialog.show();
    }

    private static void onConfirm(ConfirmListener listener, Dialog dialog, View v) {
        if (listener != null)
            listener.onConfirm();
        dialog.cancel();
    }

    private static void onDismiss(ConfirmListener listener, Dialog dialog, View v) {
        if (listener != null)
            listener.onCancel();
        dialog.cancel();
    }

    /**
     * A missing checkbox is reported as unchecked, so the listener always gets a definite boolean.
     */
    private static void onConfirmWithCheck(CheckListener listener, CheckBox check, Dialog dialog, View v) {
        if (listener != null)
            listener.onConfirmed((check != null) && check.isChecked());
        dialog.cancel();
    }

    private static void onDismissWithCheck(CheckListener listener, Dialog dialog, View v) {
        if (listener != null)
            listener.onCancel();
        dialog.cancel();
    }

    public MessageDialog(Context context, String message, String checkMessage, CheckListener listener) {
        final Dialog dialog = new AlertDialogWindow(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.alert_warning);
        TextView txt = dialog.findViewById(R.id.nametxt);
        CheckBox check = dialog.findViewById(R.id.dialogCheck);
        Button OKbtn = dialog.findViewById(R.id.aletOKbutton);
        Button CancelButton = dialog.findViewById(R.id.alertCancelBotton);
        txt.setText(message);
        // The checkbox is made visible only when there is text for it; otherwise it keeps whatever
        // visibility the layout gives it.
        if ((checkMessage != null) && (check != null)) {
            check.setText(checkMessage);
            check.setVisibility(View.VISIBLE);
        }
        OKbtn.setOnClickListener(v -> onConfirmWithCheck(listener, check, dialog, v));
        CancelButton.setOnClickListener(v -> onDismissWithCheck(listener, dialog, v));

        DialogTimeout dt = new DialogTimeout(dialog, null);
        dt.setTimeout(10);
        dialog.show();
    }

    interface CheckListener {
        void onConfirmed(boolean ischecked);
        void onCancel();
    }
    interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }
}
