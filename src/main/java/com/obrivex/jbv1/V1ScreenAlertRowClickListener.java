/*
 * Forwards a click on one alert row to the static V1Screen.onAlertRowClick, passing the row's
 * three text views, two colours, three layouts and its DialogAutoDismiss, all fixed when the
 * listener is built. The listener holds no other state and does no work itself, so all click
 * handling lives in V1Screen. Because the public fields are final, a row whose views are replaced
 * needs a new listener.
 */
package com.obrivex.jbv1;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds everything one alert row needs so a single click can be forwarded to
 * V1Screen.onAlertRowClick.
 */
public final class V1ScreenAlertRowClickListener implements View.OnClickListener {
    public final TextView primaryText;
    public final int primaryColor;
    public final TextView secondaryText;
    public final int secondaryColor;
    public final TextView tertiaryText;
    public final LinearLayout rowLayout;
    public final LinearLayout detailLayout;
    public final LinearLayout extraLayout;
    public final DialogAutoDismiss alert;

    /**
     * Stores each argument as given with no null check, so a null only shows up when the row is
     * clicked.
     */
    public V1ScreenAlertRowClickListener(TextView primaryText, int primaryColor, TextView secondaryText, int secondaryColor, TextView tertiaryText, LinearLayout rowLayout, LinearLayout detailLayout, LinearLayout extraLayout, DialogAutoDismiss alert) {
        this.primaryText = primaryText;
        this.primaryColor = primaryColor;
        this.secondaryText = secondaryText;
        this.secondaryColor = secondaryColor;
        this.tertiaryText = tertiaryText;
        this.rowLayout = rowLayout;
        this.detailLayout = detailLayout;
        this.extraLayout = extraLayout;
        this.alert = alert;
    }

    @Override
    public final void onClick(View view) {
        // Passes the captured views, colours and timer unchanged, then the clicked view last.
        V1Screen.onAlertRowClick(this.primaryText, this.primaryColor, this.secondaryText, this.secondaryColor, this.tertiaryText, this.rowLayout, this.detailLayout, this.extraLayout, this.alert, view);
    }
}
