/*
 * Shows a small numeric dialog for a low edge, a high edge and a day count, prefilled from the
 * caller's values, and reports a validated AlertQuery through AlertQueryListener. Save parses and
 * checks the fields. On any failure it shows a toast and leaves the dialog open, and only a valid
 * query reaches onResult before the dialog closes. Cancel always calls onCancel and then closes
 * the dialog.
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

public abstract class AlertQueryDialog {

    static void showAlertQuery(Context ctx, int highEdge, int lowEdge, int days, AlertQueryListener callback) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();

        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        dialog.setContentView(R.layout.alert_query_dialog);
        Button saveButton = (Button) dialog.findViewById(R.id.ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        EditText lowEdgeEdit = (EditText) dialog.findViewById(R.id.text_LowEdge);
        EditText highEdgeEdit = (EditText) dialog.findViewById(R.id.text_HighEdge);
        EditText daysEdit = (EditText) dialog.findViewById(R.id.text_Days);

        lowEdgeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        highEdgeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        daysEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Zero is shown as a blank field, so an unset value reads as empty rather than 0.
        if (lowEdge == 0)
            lowEdgeEdit.setText("");
        else
            lowEdgeEdit.setText(String.valueOf(lowEdge));

        if (highEdge == 0)
            highEdgeEdit.setText("");
        else
            highEdgeEdit.setText(String.valueOf(highEdge));

        // A blank days field becomes 10000 on save, so reopening the dialog with that value shows
        // the field blank again.
        if (days == 0 || days == 10000)
            daysEdit.setText("");
        else
            daysEdit.setText(String.valueOf(days));

        saveButton.setOnClickListener(v -> AlertQueryDialog.onSaveClicked(lowEdgeEdit, highEdgeEdit, daysEdit, ctx, callback, dialog, v));
        cancelButton.setOnClickListener(v -> AlertQueryDialog.onCancelClicked(callback, dialog, v));
        dialog.show();
    }

    static void showDefaultAlertQuery(Context ctx, AlertQueryListener callback) {
        // All zeros leave every field blank.
        showAlertQuery(ctx, 0, 0, 0, callback);
    }

    // validates the input and passes the query to the callback
    private static void onSaveClicked(EditText lowEdge, EditText highEdge, EditText days, Context ctx, AlertQueryListener callback, Dialog dialog, View v1) {
        // A blank lowEdge becomes 0 and fails the first check. A blank highEdge copies lowEdge,
        // and a blank days becomes 10000.
        String s = "";

        AlertQuery query = new AlertQuery();

        try {
            s = lowEdge.getText().toString().trim();
            if (s == null || s.length() <= 0) {
                query.lowEdge = 0;
            } else {
                // Dots are removed before parsing, not read as decimals, e.g. "24.125" becomes
                // 24125 and "24.1" becomes 241.
                if (s.contains(".")) {
                    query.lowEdge = Integer.parseInt(s.replace(".", ""));
                } else {
                    query.lowEdge = Integer.parseInt(s);
                }
            }

            s = highEdge.getText().toString().trim();
            if (s == null || s.length() <= 0) {
                // Example: a low edge of 100 with a blank high edge gives highEdge 100, which
                // passes the range check.
                query.highEdge = query.lowEdge;
            } else {
                if (s.contains(".")) {
                    query.highEdge = Integer.parseInt(s.replace(".", ""));
                } else {
                    query.highEdge = Integer.parseInt(s);
                }
            }

            s = days.getText().toString().trim();
            if (s == null || s.length() <= 0) {
                query.days = 10000;
            } else {
                query.days = Integer.parseInt(s);
            }

            // The checks run in this order and stop at the first failure, so only one message
            // shows; e.g. low 200 and high 100 reports the upper-edge message even when days is 0.
            if (query.lowEdge <= 0) {
                Toast.makeText(ctx, "Lower edge must be greater than zero", Toast.LENGTH_LONG).show();
            } else if (query.highEdge < query.lowEdge) {
                Toast.makeText(ctx, "Upper edge must be greater than or equal to lower edge", Toast.LENGTH_LONG).show();
            } else if (query.days <= 0) {
                Toast.makeText(ctx, "Days must be greater than zero or blank", Toast.LENGTH_LONG).show();
            } else {
                callback.onResult(query);
                dialog.cancel();
            }
        } catch (Exception ex) {
            Log.e("AlertQueryDialog", "error", ex);
            Toast.makeText(ctx, "Input error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An exception from the callback is logged rather than thrown, so the dialog still closes.
     */
    private static void onCancelClicked(AlertQueryListener callback, Dialog dialog, View v) {
        try {
            callback.onCancel();
        } catch (Exception ex) {
            Log.e("AlertQueryDialog", "error", ex);
        }

        dialog.cancel();
    }

    public interface AlertQueryListener {
        void onResult(AlertQuery query);
        void onCancel();
    }

    public static class AlertQuery {
        int highEdge = 0;
        int lowEdge = 0;
        /**
         * onSaveClicked always overwrites days, so this default of 30 holds only for queries
         * created without it.
         */
        int days = 30;
    }
}
