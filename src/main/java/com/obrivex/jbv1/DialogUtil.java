package com.obrivex.jbv1;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;

/** Window setup shared by the small dialogs: centred, as ConfirmDialogs does it. */
public abstract class DialogUtil {

    static void prepare(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.CENTER);
    }
}
