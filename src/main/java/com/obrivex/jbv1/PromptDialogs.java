package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public abstract class PromptDialogs {
    /**
     * Shows a dialog asking for a line of text.
     *
     * @param context    Context for the dialog.
     * @param title      Prompt title.
     * @param message    Prompt message.
     * @param okText     Text for the OK button, or null/empty for the default.
     * @param cancelText Text for the cancel button, or null/empty for the default.
     * @param timeout    Timeout after which the prompt counts as cancelled; 0 or less means none.
     * @param callback   The callback to return the result to.
     */
    static void showPrompt(Context context, String title, String message, String okText, String cancelText, long timeout, TextInputCallback callback) {
        // Returns the result only through callback, which may be null. Errors thrown by the
        // callback are logged, and the dialog still closes.
        final Dialog prompt = new AlertDialogWindow(context);
        // no title bar
        prompt.requestWindowFeature(1);
        Window window = prompt.getWindow();
        if (window != null) {
            // centered
            window.setGravity(17);
        }

        prompt.setContentView(R.layout.prompt_dialog);
        TextView titleView = (TextView)prompt.findViewById(R.id.promptTitle);
        TextView messageView = (TextView)prompt.findViewById(R.id.promptMessage);
        EditText input = (EditText)prompt.findViewById(R.id.editInput);
        Button okButton = (Button)prompt.findViewById(R.id.buttonOk);
        Button cancelButton = (Button)prompt.findViewById(R.id.buttonCancel);
        titleView.setText(title);
        messageView.setText(message);
        if (okText != null && !okText.isEmpty()) {
            okButton.setText(okText);
        }

        if (cancelText != null && !cancelText.isEmpty()) {
            cancelButton.setText(cancelText);
        }

        // OK passes the text as typed, possibly empty, then cancels the dialog.
        okButton.setOnClickListener((view -> {
            onPromptConfirm(callback, input, prompt, view);
        }));
        cancelButton.setOnClickListener((view -> {
            onPromptCancel(callback, prompt, view);
        }));
        // On timeout only onCancel is called through DialogTimeout; a timeout of 0 or less sets no
        // timer.
        if (timeout > 0L) {
            DialogTimeout dialogTimeout = new DialogTimeout(prompt, () -> {
                invokeCancel(callback);
            });
            dialogTimeout.setTimeout(timeout);
        }

        // Shown before the focus listener is set and focus is requested, so the soft-input change
        // applies to a live window.
        prompt.show();
        input.setOnFocusChangeListener((view, hasFocus) -> {
            adjustSoftInput(window, view, hasFocus);
        });
        input.requestFocus();
    }

    private static void onPromptConfirm(TextInputCallback callback, EditText input, Dialog dialog, View view) {
        // Null callback: the dialog just closes.
        if (callback != null) {
            try {
                callback.onResult(input.getText().toString());
            } catch (Exception e) {
                Log.e("Prompt", "error", e);
            }
        }

        dialog.cancel();
    }

    private static void onPromptCancel(TextInputCallback callback, Dialog dialog, View view) {
        if (callback != null) {
            try {
                callback.onCancel();
            } catch (Exception e) {
                Log.e("Prompt", "error", e);
            }
        }

        dialog.cancel();
    }

    /**
     * Same as onPromptCancel without closing the dialog; used for the timeout path.
     */
    private static void invokeCancel(TextInputCallback callback) {
        if (callback != null) {
            try {
                callback.onCancel();
            } catch (Exception e) {
                Log.e("Prompt", "error", e);
            }
        }
    }

    private static void adjustSoftInput(Window window, View view, boolean hasFocus) {
        // window may be null, as checked in showPrompt; then the keyboard mode is left unchanged.
        if (window != null) {
            try {
                // keep the keyboard visible and resize the window for it
                window.setSoftInputMode(21);
            } catch (Exception ignored) {
            }

        }
    }
}
