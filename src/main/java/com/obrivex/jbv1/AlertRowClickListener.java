/*
 * Opens a detail dialog for one map alert row and wires its buttons: ignore one, ignore all,
 * confirm report, discard report and dismiss. Each action either runs at once or, when
 * screen.confirmRowActions is set, goes through a MessageDialog whose confirm class repeats the
 * same work and then closes the row dialog. While the dialog is open, a
 * LocationTracker.FixListener refreshes the age text and the extras panel on each fix. The
 * dialog's dismiss listener unregisters that listener, so closing the dialog in any way also stops
 * the updates.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds the screen and alert captured when the row listener is made. onClick builds a fresh dialog
 * and a fresh fix listener on every tap, so two taps give two independent dialogs.
 */
class AlertRowClickListener implements View.OnClickListener {
    final V1Screen screen;
    final MapAlert beacon;

    AlertRowClickListener(V1Screen s, MapAlert b) {
        screen = s;
        beacon = b;
    }

    /**
     * The prompt is skipped for an alert that is already stale. With confirmRowActions on and
     * isStale true, the else branch runs: it marks the alert stale again, shows the message and
     * closes the dialog without asking.
     */
    private void ignoreAlert(V1Screen s, MapAlert e, Dialog d, View v) {
        if (screen.confirmRowActions && !e.isStale) {
            new MessageDialog(screen, "Ignore?", new IgnoreAlertConfirm(this, e, s, d));
        } else {
            e.isStale = true;
            screen.statusBar.showMessage("Alert IGNORED");
            d.dismiss();
        }
    }

    /**
     * Unlike single ignore, the prompt here depends only on confirmRowActions. In the direct path,
     * an exception part way through the loop leaves earlier alerts stale and later ones untouched,
     * and the dialog is still dismissed.
     */
    private void ignoreAllAlerts(V1Screen s, Dialog d, View v) {
        if (screen.confirmRowActions) {
            new MessageDialog(screen, "Ignore All?", new IgnoreAllAlertsConfirm(this, s, d));
        } else {
            try {
                for (MapAlert a : screen.alertClient.alerts) {
                        a.isStale = true;
                }
                screen.statusBar.showMessage("ALL alerts IGNORED");
            } catch (Exception ie) {
                Log.e("ListenerUtil", "error ignoring all alerts", ie);
                screen.statusBar.showMessage("Could not ignore all alerts");
            }
            d.dismiss();
        }
    }

    private void confirmReport(V1Screen s, MapAlert e, Dialog d, View v) {
        // Pending state is cleared before choosing between the prompt and the direct call, so it
        // is cleared even if the user later cancels the prompt.
        screen.clearPending();

        if (screen.confirmRowActions) {
            new MessageDialog(screen, "Confirm Report?", new ConfirmReportCallback(this, s, e, d));
        } else {
            try {
                // The row dialog closes only when confirmReport returns true. A false result, or
                // an exception (which is logged), leaves it open for another try.
                if (screen.confirmReport(e)) {
                    d.dismiss();
                }
            } catch (Exception ex) {
                Log.e("ListenerUtil", "error confirming report", ex);
            }
        }
    }

    private void discardReport(V1Screen s, MapAlert e, Dialog d, View v) {
        // As in confirmReport, pending state is cleared before either path runs.
        screen.clearPending();

        if (screen.confirmRowActions) {
            new MessageDialog(screen, "Discard Report?", new DiscardReportCallback(this, s, e, d));
        } else {
            try {
                // Dismissal again depends on a true result, this time from discardReport.
                if (screen.discardReport(e)) {
                    d.dismiss();
                }
            } catch (Exception ex) {
                Log.e("ListenerUtil", "error discarding report", ex);
            }
        }
    }

    private static void dismissRow(Dialog d, View v) {
        d.dismiss();
    }

    /**
     * Serves as the dialog's dismiss listener. Only the fix listener captured in onClick is
     * needed; the DialogInterface argument is ignored.
     */
    private static void removeLocationListener(LocationTracker.FixListener listener,
                                               DialogInterface dialogInterface) {
        LocationTracker.removeListener(listener);
    }

    @Override
    public void onClick(View v) {
        try {

            // The new dialog is recorded as screen.activeDialog. The title feature is dropped
            // before setContentView, because Android rejects requestWindowFeature once content is
            // set.
            final Dialog dialog = new Dialog(screen);
            screen.activeDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert_waze_row);

            ((TextView) dialog.findViewById(R.id.waze_row_alert_title))
                    .setText(beacon.subtitle);
            ((TextView) dialog.findViewById(R.id.waze_row_alert_name))
                    .setText(beacon.model);

            final TextView pubs = (TextView) dialog.findViewById(R.id.waze_row_alert_pubs);

            // formatAge(true) fills the age line once now; the fix listener rewrites it on every
            // later fix.
            pubs.setText(beacon.formatAge(true));

            final TextView r = pubs;
            ((Button) dialog.findViewById(R.id.dialog_alert_ignore))
                    .setOnClickListener(v1 -> ignoreAlert(screen, beacon, dialog, v1));
            ((Button) dialog.findViewById(R.id.dialog_alert_ignore_all))
                    .setOnClickListener(v12 -> ignoreAllAlerts(screen, dialog, v12));
            // The extras panel starts hidden and is shown only when a fix makes refreshAlertRow
            // return true.
            final LinearLayout extras = (LinearLayout) dialog.findViewById(R.id.waze_row_alert_extras);
            if (extras != null) {
                extras.setVisibility(View.GONE);
            }

            final RelativeLayout conform = (RelativeLayout) dialog.findViewById(R.id.waze_row_alert_confirm);
            final RelativeLayout review = (RelativeLayout) dialog.findViewById(R.id.waze_row_alert_discard);
            final TextView type = (TextView) dialog.findViewById(R.id.waze_dialog_alert_title);

            // Runs on each location fix while it is registered. The fix data itself is unused; the
            // fix only triggers a redraw from beacon. A true result from refreshAlertRow shows
            // extras and writes beacon.typeCode into the title view, while false hides extras.
            // Visibility is changed only when it differs from the wanted state. Any exception
            // unregisters this listener, so a failing row stops refreshing instead of failing
            // again on every fix.
            LocationTracker.FixListener listener = new LocationTracker.FixListener() {
                @Override
                public void onFix(LocationTracker locationTracker, Location location, int i, boolean b) {
                    try {
                        r.setText(beacon.formatAge(true));

                        if (screen.refreshAlertRow(beacon, false)) {
                            if (extras.getVisibility() != View.VISIBLE) {
                                extras.setVisibility(View.VISIBLE);
                            }
                            if (type != null) {
                                type.setText(String.valueOf(beacon.typeCode));
                            }
                        } else {
                            if (extras.getVisibility() != View.GONE) {
                                extras.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) {
                        LocationTracker.removeListener(this);
                    }
                }
            };

            // Confirm and discard handlers are attached only for alerts that are neither filtered
            // nor validated. For any other alert, both rows keep no click handler.
            if (conform != null) {
                final MapAlert alert = beacon;
                if (!alert.isFiltered && !alert.isValidated) {
                    conform.setOnClickListener(v12 -> confirmReport(screen, alert, dialog, v12));
                }
            }

            if (review != null) {
                final MapAlert alert = beacon;
                if (!(alert.isValidated || alert.isFiltered)) {
                    review.setOnClickListener(v13 -> discardReport(screen, alert, dialog, v13));
                }
            }

            ((Button) dialog.findViewById(R.id.waze_row_dismiss))
                    .setOnClickListener(v14 -> dismissRow(dialog, v14));

            // Set before show, so every way the dialog closes, including back or an outside touch,
            // unregisters the fix listener. The removal also runs when the listener was never
            // added because shouldTrackLocation returned false.
            dialog.setOnDismissListener(dialog1 -> removeLocationListener(listener, dialog1));

            // Fixes are subscribed only when the screen tracks location; otherwise the age text
            // and the extras panel keep their initial values.
            if (screen.shouldTrackLocation()) {
                LocationTracker.addListener(listener);
            }

            dialog.show();
        } catch (Exception ex) {
            // A failure while building the dialog is logged. The dialog is shown only if every
            // earlier step succeeded.
            Log.e("ListenerUtil", "waze alertrow error", ex);
        }
    }
}
