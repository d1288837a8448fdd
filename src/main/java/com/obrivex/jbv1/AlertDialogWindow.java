/*
 * A Dialog that forwards key-down events to its V1Screen context, so the screen's key handling
 * keeps working while the dialog is open. Callers register the confirm and cancel buttons, and
 * clickConfirm can then trigger confirm without a tap. cancel and dismiss remove the key listener
 * and drop the context before closing. setContentViewWithInsets can also pad the root layout by
 * the system bar insets on newer Android versions.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class AlertDialogWindow extends Dialog {

    /**
     * Set at construction and cleared to null by cancel or dismiss, so it must not be used after
     * the dialog closes.
     */
    private Context context;

    /**
     * Stays null until setConfirmButton is called; clickConfirm does nothing while it is null.
     */
    private Button confirmButton;
    private Button cancelButton;

    public AlertDialogWindow(Context context) {
        super(context);
        this.confirmButton = null;
        this.cancelButton = null;
        this.context = context;
        // This must run after the context is stored, because installKeyListener decides from
        // this.context whether to forward keys.
        installKeyListener();
    }

    public AlertDialogWindow(Context context, int themeResId) {
        super(context, themeResId);
        this.confirmButton = null;
        this.cancelButton = null;
        this.context = context;
        installKeyListener();
    }

    /**
     * forward key presses to the alert screen
     */
    private void installKeyListener() {
        Log.d("MyDialog", "init");

        try {
            // Only a V1Screen context gets a listener; with any other context the dialog keeps its
            // default key handling.
            if (this.context instanceof V1Screen) {
                Log.d("MyDialog", "is alert screen");
                // The screen is captured in a local variable so the listener does not depend on
                // this.context, which cancel and dismiss set to null.
                final V1Screen localScreen = (V1Screen) this.context;
                this.setOnKeyListener((dialog, keyCode, event) -> handleKey(localScreen, dialog, keyCode, event));
            } else {
                Log.d("MyDialog", "is not alert screen");
            }
        } catch (Exception e) {
            Log.e("MyDialog", "error", e);
        }
    }

    private static boolean handleKey(final V1Screen localScreen, final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Only ACTION_DOWN is forwarded. Key-up events, and keys the screen declines, return false
        // so the dialog's normal handling still applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (localScreen.handleKeyEvent(event)) {
                Log.d("MyDialog", "key event handled");
                return true;
            }
        }
        return false;
    }

    private static WindowInsetsCompat applyInsets(final View v, final WindowInsetsCompat insets) {
        try {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The cast expects margin-capable layout params; any other type throws, is logged
            // below, and leaves the margins unchanged.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Each margin equals the matching system bar inset, so the content sits clear of the
            // status and navigation bars.
            lp.topMargin = systemBars.top;
            lp.leftMargin = systemBars.left;
            lp.bottomMargin = systemBars.bottom;
            lp.rightMargin = systemBars.right;
            v.setLayoutParams(lp);
        } catch (Exception e) {
            Log.e("MyDialog", "error", e);
        }
        // consume the insets so they are not passed down to descendant views
        return WindowInsetsCompat.CONSUMED;
    }

    public void clickConfirm() {
        if (confirmButton != null) {
            try {
                confirmButton.performClick();
            } catch (Exception e) {
                Log.e("MyDialog", "error", e);
            }
        }
    }

    @Override
    public void cancel() {
        Log.d("MyDialog", "cancel");
        // Removing the listener first stops key events from reaching the screen after the dialog
        // has closed.
        this.setOnKeyListener(null);
        this.context = null;
        super.cancel();
    }

    @Override
    public void dismiss() {
        Log.d("MyDialog", "dismiss");
        this.setOnKeyListener(null);
        this.context = null;
        super.dismiss();
    }

    @Override
    public void hide() {
        Log.d("MyDialog", "hide");
        super.hide();
    }

    public void setCancelButton(Button cancelButton) {
        this.cancelButton = cancelButton;
    }

    public void setContentViewWithInsets(final int layoutResID, boolean rootMargins) {
        super.setContentView(layoutResID);
        // Insets are applied only when rootMargins is true and on API 35 or later, where apps draw
        // edge to edge; older versions keep the plain layout.
        if (rootMargins && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // The layout needs a view with id the_layout; without one, no insets listener is
                // installed.
                ViewGroup layout = findViewById(R.id.the_layout);
                if (layout != null) {
                    ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> applyInsets(v, insets));
                }
            } catch (Exception e) {
                Log.e("MyDialog", "error", e);
            }
        }
    }

    public void setConfirmButton(Button confirmButton) {
        this.confirmButton = confirmButton;
    }
}
