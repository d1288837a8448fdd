/*
 * Shows a centered dialog without a title, holding one text field and OK and Cancel buttons, and
 * passes the outcome to a QueryDialogListener. The views are used without null checks, so
 * R.layout.user_query_dialog must contain btnOk, btnCancel and etInput.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

abstract public class SignalQueryDialog {

    static void showQueryDialog(Context context, QueryDialogListener listener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = alertDialog.getWindow();
        if (window != null)  {
            window.setGravity(Gravity.CENTER);
        }
        alertDialog.setContentView(R.layout.user_query_dialog);
        Button btnOk = alertDialog.findViewById(R.id.btnOk);
        Button btnCancel = alertDialog.findViewById(R.id.btnCancel);
        final EditText etInput = alertDialog.findViewById(R.id.etInput);
        etInput.setInputType(InputType.TYPE_CLASS_TEXT);
        btnOk.setOnClickListener(v -> SignalQueryDialog.onOkClicked(listener, etInput, alertDialog, context, v));
        btnCancel.setOnClickListener(v -> SignalQueryDialog.onCancelClicked(listener, alertDialog, v));
        alertDialog.show();
    }

    /**
     * Passes the trimmed text, e.g. "  abc " becomes "abc". The dialog closes only if onInput
     * returns normally; if it throws, the dialog stays open with an error toast so the user can
     * retry.
     */
    private static void onOkClicked(QueryDialogListener listener, EditText etInput, Dialog alertDialog, Context context, View v) {
        try {
            listener.onInput(etInput.getText().toString().trim());
            alertDialog.cancel();
        } catch (Exception e) {
            Log.e("SignalQueryDialog", "error", e);
            Toast.makeText(context, "Input error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is closed even when onCancel throws.
     */
    private static void onCancelClicked(QueryDialogListener listener, Dialog alertDialog, View v) {
        try {
            listener.onCancel();
        } catch (Exception e) {
            Log.e("SignalQueryDialog", "error", e);
        }
        alertDialog.cancel();
    }

    public interface QueryDialogListener {
        void onInput(String text);
        void onCancel();
    }
}
