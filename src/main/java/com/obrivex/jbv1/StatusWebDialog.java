/*
 * Holds one full-screen web page dialog in a static field shared by all callers. showWebDialog
 * builds the dialog, loads the address into its WebView and wires the reload and close buttons, or
 * returns the existing dialog while its screen is alive. A cancel, from the close button or
 * otherwise, clears the field, so the next call builds a fresh dialog.
 */
package com.obrivex.jbv1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

public abstract class StatusWebDialog {

    @SuppressLint("StaticFieldLeak")
    static AlertDialogWindow dialog;

    /**
     * Cancel listener target; after it runs, the next showWebDialog call creates a new dialog.
     */
    private static void clearDialog(DialogInterface d) {
        dialog = null;
    }

    private static void cancelDialog(View v) {
        dialog.cancel();
    }

    private static void reloadWebView(WebView web, View v) {
        web.reload();
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity; a context with no Activity
     * beneath it counts as alive, so that dialog is reused.
     */
    private static boolean isDialogScreenDestroyed() {
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity && ((Activity) c).isDestroyed();
    }

    static Dialog showWebDialog(Context ctx, String addr) {
        // While a dialog exists on a live screen, ctx and addr are ignored and the open dialog is returned.
        if (null == dialog || isDialogScreenDestroyed()) {
        dialog = new AlertDialogWindow(ctx, android.R.style.Theme_Black_NoTitleBar);
        // Taps outside do not close it; the close button or another cancel does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(di -> clearDialog(di));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentViewWithInsets(R.layout.activity_carputer_status, true);
        final WebView statusWebVuue = dialog.findViewById(R.id.statusWebView);
        final ImageView reloadButton = dialog.findViewById(R.id.webviewReloadButton);
        final ImageView closeButton = dialog.findViewById(R.id.webviewCloseButton);
        closeButton.setOnClickListener(v -> cancelDialog(v));
            try {
                // A load error is logged and the dialog still opens.
                statusWebVuue.loadUrl(addr);
            } catch (Exception ex) {
                Log.e("CarputerStatus", "error", ex);
            }
        reloadButton.setOnClickListener(v -> reloadWebView(statusWebVuue, v));
        dialog.show();
        }
        return dialog;
    }

}
