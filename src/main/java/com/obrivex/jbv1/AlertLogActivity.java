/*
 * Lists the days that have alerts, read from JBV1App.primaryDatabase, in a RecyclerView. Header
 * taps re-sort the list by date or by a per-band count, and menu items filter, export to CSV,
 * delete lockouts or open related screens. Database work runs on plain threads, and results return
 * through runOnUiThread or the main-thread handler to update the list, the summary menu items and
 * the shared dialog field. On create, if no V1 is connected, a stats maintenance pass with timed
 * toasts runs first and then starts the load; otherwise the load starts at once. Each load reads
 * the four filter flags when it runs, so changing a flag and calling reloadAlerts refreshes the
 * list.
 */
package com.obrivex.jbv1;

import android.os.Handler;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * shows list of alert dates
 */
public class AlertLogActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so everything posted here, the
     * maintenance toasts and finishMaintenance, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the most recently created dialog. The export and delete completion callbacks update
     * whatever this refers to when they run, which is the progress dialog assigned just before
     * their background thread started.
     */
    AlertDialog dialog;
    /**
     * True exports by alert (hit counts) and false exports by hit (hit details). It is set by the
     * export choice list and read when that dialog's OK is pressed.
     */
    boolean exportByAlert = false;
    /**
     * The four filter flags are passed to getAlertDays in the order CO, IO, WL, JO. The menu
     * handlers keep junk-only (filterJo) exclusive of the other three.
     */
    boolean filterCo = false;
    boolean filterIo = false;
    boolean filterWl = false;
    boolean filterJo = false;
    private android.widget.ProgressBar progressBar;
    private androidx.recyclerview.widget.RecyclerView alertList;
    /**
     * Null until the first load finishes. Each load replaces it with a new adapter over the new
     * list.
     */
    private AlertListAdapter3 alertAdapter = null;
    /**
     * Raw list of AlertEntry2 that each load replaces. The loader treats the last entry as the
     * oldest day, and the click handler uses the list for bounds checks and dates.
     */
    private ArrayList alertDays = null;
    private android.widget.TextView dateHeader;
    private android.widget.TextView countHeader;
    private android.widget.TextView lHeader;
    private android.widget.TextView kaHeader;
    private android.widget.TextView kHeader;
    private android.widget.TextView kuHeader;
    private android.widget.TextView xHeader;

    /**
     * Read from defaultPrefs in onCreate. When false, onPrepareOptionsMenu moves the matching item
     * into the overflow menu.
     */
    private boolean showTopAsIcon = true;
    private boolean showHistogramAsIcon = true;

    // handle to menu items for updating after alerts loaded
    private android.view.Menu optionsMenu = null;
    /**
     * Captured in onPrepareOptionsMenu. Until then they are null, and updateSummaryTitles only
     * logs the resulting exception.
     */
    private android.view.MenuItem alertsItem = null;
    private android.view.MenuItem alertDaysItem = null;
    private android.view.MenuItem oldestItem = null;

    // cache of click listener
    private final android.view.View.OnClickListener dayClickListener = this::onAlertDayClicked;

    /**
     * OK on the export-choice dialog. It closes the dialog and starts the export with whatever
     * exportByAlert holds at this moment.
     */
    private void confirmAlertExport(android.content.DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();
        // export alerts;
        exportAlertsWithProgress(exportByAlert);
    }

    private static void dismissExportChoiceDialog(android.content.DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * OK on the CSA export prompt, which has no choices. It closes the prompt and starts the
     * export behind a progress dialog.
     */
    private void confirmCsaExport(android.content.DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();
        // export to file
        exportCsaLogWithProgress();
    }

    private static void dismissCsaExportDialog(android.content.DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // nothing to do
    }

    private static void dismissAlertExportProgress(android.content.DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Runs on the thread created in exportAlertsWithProgress, not on the UI thread.
     */
    private void runAlertLogExport(boolean byAlert) {
        // perform the export on this background thread
        exportAlertLog(byAlert);
    }

    /**
     * Called on the UI thread after exportCsaLog finishes. It re-enables OK, which was disabled
     * during the export, so the progress dialog can now be closed.
     */
    private void onCsaExportDone(long count) {
        // update progress dialog
        dialog.setMessage(count + " records exported.");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    private static void dismissCsaExportProgress(android.content.DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Same completion step as the CSA export, reached from exportAlertLog for the alert export.
     */
    private void onAlertExportDone(long count) {
        // update progress dialog
        dialog.setMessage(count + " records exported.");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    // called when an item in the list is clicked
    // we need to open that dayEntry
    private void onAlertDayClicked(android.view.View view) {
        // The row view's tag is expected to be its ViewHolder. getAdapterPosition gives -1 when
        // the holder is not bound, and the range check below rejects that as well as any index
        // beyond the current list.
        int itemPos = ((androidx.recyclerview.widget.RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
        if (itemPos >= 0 && itemPos < alertDays.size()) {
            // Tints the tapped row and tells the adapter which date to highlight, then opens the
            // day screen for that date.
            view.setBackgroundColor(0xFF1F1F1F);
            alertAdapter.setHighlighted(((AlertEntry2) alertDays.get(itemPos)).date);
            openDayActivity(((AlertEntry2) alertDays.get(itemPos)).date);
        }
    }

    // scroll the list back to the top when the toolbar is tapped
    private void scrollToTop(android.view.View view) {
        // Tapping anywhere on the toolbar jumps the list back to its first row.
        alertList.scrollToPosition(0);
    }

    // show the maintenance toasts
    private void showMaintenanceToasts(android.widget.Toast firstToast, android.widget.Toast secondToast, Runnable secondToastRunnable) {
        // Each toast step is wrapped on its own so that a failure in one does not stop the next.
        // This step swaps the first toast for the second, then schedules the second toast to show
        // again 5 seconds later.
        try {
            firstToast.cancel();
        } catch (Exception ignore) {
        }

        try {
            secondToast.show();
        } catch (Exception ignore) {
        }

        try {
            handler.postDelayed(secondToastRunnable, 5000);
        } catch (Exception ignore) {
        }
    }

    // show the maintenance toast
    private void showMaintenanceToast(android.widget.Toast firstToast, Runnable firstToastRunnable) {
        // Shows the first toast and schedules the given runnable 5 seconds later. With the wiring
        // in onCreate, that runnable is the one that swaps in the second toast.
        try {
            firstToast.show();
        } catch (Exception ignore) {
        }

        try {
            handler.postDelayed(firstToastRunnable, 5000);
        } catch (Exception ignore) {
        }
    }

    // finish up maintenance
    private void finishMaintenance(Runnable firstToastRunnable, Runnable secondToastRunnable, Runnable handlerRunnable, android.widget.Toast firstToast, android.widget.Toast secondToast) {

        // cancel any callbacks that are still pending
        handler.removeCallbacks(firstToastRunnable);
        // Each of the three runnables is removed, so no toast step still queued from the chain
        // fires after maintenance is over.
        handler.removeCallbacks(secondToastRunnable);
        handler.removeCallbacks(handlerRunnable);

        // make sure toasts are no longer shown
        try {
            // Hides any toast still on screen before the list loads.
            firstToast.cancel();
        } catch (Exception ignore) {
        }

        try {
            secondToast.cancel();
        } catch (Exception ignore) {
        }

        // alert stats update is done
        // load the alerts from the database
        // refresh the screen
        reloadAlerts();
    }

    // perform the actual maintenance in the background
    private void performMaintenance(Runnable firstToastRunnable, Runnable secondToastRunnable, Runnable handlerRunnable, android.widget.Toast firstToast, android.widget.Toast secondToast) {


        // start the toasts after one second
        handler.postDelayed(firstToastRunnable, 1000);

        // now the actual maintenance
        // update alert stats since the last update
        long lastStatsUpdate = JBV1App.primaryDatabase.getLongSetting("UPDATE_ZERO_STATS_TIME", 0L);
        // This time is read before the stats update starts, and it is the value later stored as
        // UPDATE_ZERO_STATS_TIME. The setting above defaults to 0 when it was never written, so
        // the first run passes 0 to updateAlertStats.
        long now = System.currentTimeMillis();
        // Runs on the maintenance thread. A failure here is only logged, and the update time below
        // is still stored.
        try {
            Log.d("AlertLogActivity", "alert stats updating...");
            Log.d("AlertLogActivity", "alert stats updated = " + JBV1App.primaryDatabase.updateAlertStats(lastStatsUpdate));
        } catch (Exception ex) {
            Log.e("AlertLogActivity", "error updating alert stats", ex);
        }

        // update the time for the most recent update
        try {
            // Written whether or not the update succeeded, so the next maintenance pass starts
            // from this time.
            JBV1App.primaryDatabase.putLongSetting("UPDATE_ZERO_STATS_TIME", now);
        } catch (Exception ex) {
            Log.e("AlertLogActivity", "error", ex);
        }

        // finish up on the UI thread
        handler.post(() -> finishMaintenance(secondToastRunnable, handlerRunnable, firstToastRunnable, firstToast, secondToast));
    }

    private void toggleDateSort(android.view.View view) {
        try {
            // toggle the date header text
            boolean isAscending = false;
            // The next direction is read back from the header's own text. If it shows "Date" plus
            // the down arrow, the sort becomes ascending; plain "Date" or the up arrow gives
            // descending. For example, the first tap sorts descending, the second ascending and
            // the third descending again.
            String title = "Date" + JBV1App.downArrow;
            if (title.equals(dateHeader.getText().toString())) {
                isAscending = true;
            }
            // The date column sorts through the adapter's sortByName.
            alertAdapter.sortByName(isAscending);
            title = "Date";
            if (isAscending) {
                title += JBV1App.upArrow;
            } else {
                title += JBV1App.downArrow;
            }
            dateHeader.setText(title);

            // make sure we clear this one
            countHeader.setText("#");
            // The other headers are reset to plain labels so that only the active column shows an
            // arrow. Switching back to an earlier column therefore starts again at descending.
            lHeader.setText("L");
            kaHeader.setText("Ka");
            kHeader.setText("K");
            kuHeader.setText("Ku");
            xHeader.setText("X");
        } catch (Exception ignore) {
        }
    }

    private void toggleCountSort(android.view.View view) {
        try {
            // toggle the total count header text
            boolean isAscending = false;
            // Count-style headers put the arrow before the label, for example down arrow plus "#",
            // while the date header puts it after.
            String title = JBV1App.downArrow + "#";
            if (title.equals(countHeader.getText().toString())) {
                isAscending = true;
            }
            alertAdapter.sortByTotalCount(isAscending);
            title = "#";
            if (isAscending) {
                title = JBV1App.upArrow + title;
            } else {
                title = JBV1App.downArrow + title;
            }
            // Clears the arrow from every other header, as in the date toggle.
            dateHeader.setText("Date");
            countHeader.setText(title);
            lHeader.setText("L");
            kaHeader.setText("Ka");
            kHeader.setText("K");
            kuHeader.setText("Ku");
            xHeader.setText("X");
        } catch (Exception ignore) {
        }
    }

    private void toggleLSort(android.view.View view) {
        try {
            // toggle the laser count header text
            boolean isAscending = false;
            // Same direction rule as the count header, applied to the L column through
            // sortByLaserBandCount.
            String title = JBV1App.downArrow + "L";
            if (title.equals(lHeader.getText().toString())) {
                isAscending = true;
            }
            alertAdapter.sortByLaserBandCount(isAscending);
            title = "L";
            if (isAscending) {
                title = JBV1App.upArrow + title;
            } else {
                title = JBV1App.downArrow + title;
            }
            dateHeader.setText("Date");
            countHeader.setText("#");
            lHeader.setText(title);
            kaHeader.setText("Ka");
            kHeader.setText("K");
            kuHeader.setText("Ku");
            xHeader.setText("X");
        } catch (Exception ignore) {
        }
    }

    private void toggleKaSort(android.view.View view) {
        try {
            // toggle the ka count header text
            boolean isAscending = false;
            // Same direction rule, applied to the Ka column through sortByKaBandCount.
            String title = JBV1App.downArrow + "Ka";
            if (title.equals(kaHeader.getText().toString())) {
                isAscending = true;
            }
            alertAdapter.sortByKaBandCount(isAscending);
            title = "Ka";
            if (isAscending) {
                title = JBV1App.upArrow + title;
            } else {
                title = JBV1App.downArrow + title;
            }
            dateHeader.setText("Date");
            countHeader.setText("#");
            lHeader.setText("L");
            kaHeader.setText(title);
            kHeader.setText("K");
            kuHeader.setText("Ku");
            xHeader.setText("X");
        } catch (Exception ignore) {
        }
    }

    private void toggleKSort(android.view.View view) {
        try {
            // toggle the k count header text
            boolean isAscending = false;
            // Same direction rule, applied to the K column through sortByKBandCount.
            String title = JBV1App.downArrow + "K";
            if (title.equals(kHeader.getText().toString())) {
                isAscending = true;
            }
            alertAdapter.sortByKBandCount(isAscending);
            title = "K";
            if (isAscending) {
                title = JBV1App.upArrow + title;
            } else {
                title = JBV1App.downArrow + title;
            }
            dateHeader.setText("Date");
            countHeader.setText("#");
            lHeader.setText("L");
            kaHeader.setText("Ka");
            kHeader.setText(title);
            kuHeader.setText("Ku");
            xHeader.setText("X");
        } catch (Exception ignore) {
        }
    }

    private void toggleKuSort(android.view.View view) {
        try {
            // toggle the ku count header text
            boolean isAscending = false;
            // Same direction rule, applied to the Ku column through sortByKuBandCount.
            String title = JBV1App.downArrow + "Ku";
            if (title.equals(kuHeader.getText().toString())) {
                isAscending = true;
            }
            alertAdapter.sortByKuBandCount(isAscending);
            title = "Ku";
            if (isAscending) {
                title = JBV1App.upArrow + title;
            } else {
                title = JBV1App.downArrow + title;
            }
            dateHeader.setText("Date");
            countHeader.setText("#");
            lHeader.setText("L");
            kaHeader.setText("Ka");
            kHeader.setText("K");
            kuHeader.setText(title);
            xHeader.setText("X");
        } catch (Exception ignore) {
        }
    }

    private void toggleXSort(android.view.View view) {
        try {
            // toggle the x count header text
            boolean isAscending = false;
            // Same direction rule, applied to the X column through sortByXBandCount.
            String title = JBV1App.downArrow + "X";
            if (title.equals(xHeader.getText().toString())) {
                isAscending = true;
            }
            alertAdapter.sortByXBandCount(isAscending);
            title = "X";
            if (isAscending) {
                title = JBV1App.upArrow + title;
            } else {
                title = JBV1App.downArrow + title;
            }
            dateHeader.setText("Date");
            countHeader.setText("#");
            lHeader.setText("L");
            kaHeader.setText("Ka");
            kHeader.setText("K");
            kuHeader.setText("Ku");
            xHeader.setText(title);
        } catch (Exception ignore) {
        }
    }

    private static void cancelAndShowToast(android.widget.Toast secondToast) {
        try {
            // Cancelling and then showing the same toast again puts it back on screen for another
            // display period.
            secondToast.cancel();
        } catch (Exception ignore) {
        }
        try {
            secondToast.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * show progress bar
     */
    private void showProgress() {
        // Called through runOnUiThread from the loader thread, since views may only be changed on
        // the UI thread.
        progressBar.setVisibility(android.view.View.VISIBLE);
    }

    private void updateSummaryTitles(String alertsTitle, String alertDaysTitle, String oldestTitle) {

        // Runs on the UI thread. If the menu has not been prepared yet, the items are null; the
        // exception is caught and logged and the summary stays hidden, because the items are made
        // visible only here.
        try {
            alertsItem.setTitle(alertsTitle);
            alertDaysItem.setTitle(alertDaysTitle);
            oldestItem.setTitle(oldestTitle);
            alertsItem.setVisible(true);
            alertDaysItem.setVisible(true);
            oldestItem.setVisible(true);
        } catch (Exception ex) {
            Log.e("AlertLogActivity", "error", ex);
        }
    }

    /**
     * hide progress bar and show alerts list
     */
    private void showAlertList() {
        // set up the list adapter
        alertAdapter = new AlertListAdapter3(AlertLogActivity.this, alertDays);

        // handle click event for the alert days
        alertAdapter.setOnItemClickListener(dayClickListener);
        // Replaces any previous adapter, so a reload rebuilds the rows from the new list in the
        // order the database returned.
        alertList.setAdapter(alertAdapter);
        // Hides the bar turned on by showProgress or by the maintenance path in onCreate.
        progressBar.setVisibility(android.view.View.GONE);
    }

    /**
     * load all the alerts from the database
     */
    private synchronized void loadAlerts() {

        // turn on the progress bar
        runOnUiThread(this::showProgress);

        // get all the alerts for display
        alertDays = JBV1App.primaryDatabase.getAlertDays(filterCo, filterIo, filterWl, filterJo);

        // get some summary info
        if (alertDays != null && !alertDays.isEmpty()) {
            // Runs only for a non-empty list, so with no alert days the summary menu items keep
            // their previous titles and visibility.
            try {
                int alertCount = 0;

                // oldest alert is in last record
                String oldestDate = ((AlertEntry2) alertDays.get(alertDays.size() - 1)).date;

                // total alert count is sum of all the alerts for each day
                for (Object o : alertDays) {
                    // Adds up the per-day counts. For example, days with 12, 30 and 5 alerts give
                    // an alertCount of 47.
                    alertCount += ((AlertEntry2) o).count;
                }

                // updating the title of menu item has to happen on UI thread
                final String alertsTitle = String.format(java.util.Locale.getDefault(), "Alerts = %,d", alertCount);
                // Formats with grouping in the default locale. For example, 1234 days become
                // "Alert Days = 1,234" under a comma-grouping locale.
                final String alertDaysTitle = String.format(java.util.Locale.getDefault(), "Alert Days = %,d", alertDays.size());
                final String oldestTitle = String.format(java.util.Locale.getDefault(), "Oldest = %s", oldestDate);

                // The titles are final locals so the lambda can capture them for the UI thread.
                runOnUiThread(() -> updateSummaryTitles(alertsTitle, alertDaysTitle, oldestTitle));
            } catch (Exception ex) {
                Log.e("AlertLogActivity", "error", ex);
            }
        }

        // show the alert list
        runOnUiThread(this::showAlertList);
    }

    private void confirmDeleteLockouts(final int lockoutType) {

        // Counted on the UI thread before the dialog is built. The message, and whether a Cancel
        // button appears, reflect the count at this moment.
        final long lockoutCount = JBV1App.primaryDatabase.countLockouts(lockoutType);
        // A lockoutType of 1 is labelled auto and any other value manual. The same title is reused
        // by the progress dialog.
        final String title = "DELETE " + (lockoutType == 1 ? "AUTO" : "MANUAL") + " LOCKOUTS";

        AlertDialog.Builder alert = new AlertDialog.Builder(AlertLogActivity.this);
        alert.setTitle(title);
        alert.setIcon(android.R.drawable.stat_sys_warning);
        if (lockoutCount == 0) {
            alert.setMessage("There are no " + (lockoutType == 1 ? "auto" : "manual") + " lockouts to delete.");
        } else {
            // For example, one auto lockout gives "You have 1 auto lockout.  Are you sure you want
            // to delete it?"; three give "lockouts" and "them".
            alert.setMessage("You have " + String.valueOf(lockoutCount) + (lockoutType == 1 ? " auto" : " manual") + " lockout" + (lockoutCount == 1 ? "" : "s") + ".  Are you sure you want to delete " + (lockoutCount == 1 ? "it" : "them") + "?  This cannot be undone!");
        }
        // With zero lockouts, OK is the only button, and onDeleteConfirmed then just closes the
        // dialog.
        alert.setPositiveButton("OK", (dialog, whichButton) -> onDeleteConfirmed(lockoutCount, lockoutType, title, dialog, whichButton));

        if (lockoutCount > 0) {
            // only prompt for cancel if we have lockouts to delete
            alert.setNegativeButton("Cancel", AlertLogActivity::dismissDeleteDialog);
        }

        dialog = alert.create();

        dialog.show();
    }

    private void deleteLockoutsWithProgress(int lockoutType, String title) {

        AlertDialog.Builder alert = new AlertDialog.Builder(AlertLogActivity.this);

        alert.setTitle(title);
        alert.setMessage("Deleting, please wait...");
        alert.setIcon(android.R.drawable.stat_sys_warning);
        // Not cancelable while the delete runs; onLockoutsDeleted makes it cancelable again.
        alert.setCancelable(false);

        alert.setPositiveButton("OK", AlertLogActivity::dismissDeleteProgress);

        // show the dialog
        dialog = alert.create();
        // getButton is called after show() because the dialog's buttons exist only once it has
        // been shown.
        dialog.show();

        // disable OK button until delete is complete
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // delete the lockouts on a background thread
        Thread deleteLockoutThread = new Thread(() -> deleteLockouts(lockoutType));

        // The delete thread reports back through runOnUiThread to onLockoutsDeleted.
        deleteLockoutThread.start();
    }

    private void showAlertExportDialog() {
        // Index 0 means by alert and index 1 means by hit, matching the cases in
        // onExportChoiceSelected.
        CharSequence[] items = new CharSequence[]{"By alert (hit counts)", "By hit (hit details)"};
        AlertDialog.Builder alert = new AlertDialog.Builder(AlertLogActivity.this);
        alert.setTitle("EXPORT ALERTS TO CSV");

        // default is by alert
        exportByAlert = true;
        // Item 0 is preselected, but the listener fires only when the user taps an item. That is
        // why exportByAlert is set to true just above.
        alert.setSingleChoiceItems(items, 0, this::onExportChoiceSelected);
        alert.setPositiveButton("OK", this::confirmAlertExport);
        alert.setNegativeButton("Cancel", AlertLogActivity::dismissExportChoiceDialog);
        dialog = alert.create();
        dialog.show();
    }

    private void showCsaExportDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(AlertLogActivity.this);

        alert.setTitle("EXPORT CSA LOG TO CSV");
        alert.setPositiveButton("OK", this::confirmCsaExport);
        alert.setNegativeButton("Cancel", AlertLogActivity::dismissCsaExportDialog);
        dialog = alert.create();
        dialog.show();
    }

    private void exportAlertsWithProgress(boolean byAlert) {

        AlertDialog.Builder alert = new AlertDialog.Builder(AlertLogActivity.this);

        alert.setTitle("EXPORT ALERTS TO CSV");
        alert.setMessage("Exporting, please wait...");
        alert.setCancelable(false);

        alert.setPositiveButton("OK", AlertLogActivity::dismissAlertExportProgress);

        // show the dialog
        dialog = alert.create();
        // Buttons are available only after show(), so OK is disabled on the next step.
        dialog.show();

        // disable OK button until export is complete
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // perform the export on a background thread
        Thread exportAlertsThread = new Thread(() -> runAlertLogExport(byAlert));

        exportAlertsThread.start();
    }

    private void exportCsaLog() {
        // export the csa log as a csv file
        long exportCount = JBV1App.primaryDatabase.exportCsaLog();
        // Runs on the export thread, after exportCsaLog has returned its record count.
        Log.d("JBV1", "exportCsaLog count = " + exportCount);

        // The dialog is updated on the UI thread through onCsaExportDone.
        runOnUiThread(() -> onCsaExportDone(exportCount));
    }

    private void exportCsaLogWithProgress() {

        AlertDialog.Builder alert = new AlertDialog.Builder(AlertLogActivity.this);

        alert.setTitle("EXPORT CSA LOG TO CSV");
        alert.setMessage("Exporting, please wait...");
        alert.setCancelable(false);

        alert.setPositiveButton("OK", AlertLogActivity::dismissCsaExportProgress);

        // show the dialog
        dialog = alert.create();
        dialog.show();

        // disable OK button until export is complete
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // perform the export on a background thread
        Thread exportCsaThread = new Thread(this::exportCsaLog);

        exportCsaThread.start();
    }

    private void exportAlertLog(boolean byAlert) {
        // export the current log as a csv file
        long exportCount = JBV1App.primaryDatabase.exportAlertLog(byAlert, AlertLogActivity.this);
        // The activity is passed as the second argument to exportAlertLog; the returned count is
        // reported in the dialog.
        Log.d("JBV1", "exportAlertLog count = " + exportCount);

        // Hands the count to the UI thread, where onAlertExportDone re-enables OK.
        runOnUiThread(() -> onAlertExportDone(exportCount));
    }

    private void onDeleteConfirmed(long lockoutCount, int lockoutType, String title, android.content.DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();
        // Handles the zero-count case, where OK only closes the dialog and no delete thread
        // starts.
        if (lockoutCount > 0) {
            deleteLockoutsWithProgress(lockoutType, title);
        }
    }

    private static void dismissDeleteDialog(android.content.DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void dismissDeleteProgress(android.content.DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void onLockoutsDeleted(int lockoutCount) {
        // update progress dialog
        dialog.setMessage(lockoutCount + " lockouts deleted.");
        // The progress dialog was created non-cancelable; now that the delete is done, back press
        // can close it too.
        dialog.setCancelable(true);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    private void deleteLockouts(int lockoutType) {

        // delete the specified lockouts from database
        final int count = JBV1App.primaryDatabase.deleteLockouts(lockoutType);

        // update progress dialog
        runOnUiThread(() -> onLockoutsDeleted(count));
    }

    // track the export choice
    private void onExportChoiceSelected(android.content.DialogInterface dialogInterface, int i) {
        // Any index other than 0 or 1 leaves exportByAlert unchanged.
        switch (i) {
            case 0:
                exportByAlert = true;
                break;
            case 1:
                exportByAlert = false;
                break;
        }
    }

    /**
     * action to open map activity
     */
    public void openMapActivity() {

        android.content.Intent alertMapIntent = new android.content.Intent(AlertLogActivity.this, AlertLogMapActivity.class);

        // control the filtering for the map
        alertMapIntent.putExtra("FILTER_CO", filterCo);
        // The map screen receives the CO, IO and WL flags as extras.
        alertMapIntent.putExtra("FILTER_IO", filterIo);
        alertMapIntent.putExtra("FILTER_WL", filterWl);

        startActivity(alertMapIntent);
    }

    protected void reloadAlerts() {
        // Each call starts a fresh loader thread. Loads run one at a time, so the last one to run
        // reads the current filters and sets the adapter.
        Thread alertLoaderThread = new Thread(this::loadAlerts);
        // Loads run one at a time because loadAlerts is synchronized.
        alertLoaderThread.start();
    }

    /**
     * open activity for alerts on a specific day
     *
     * @param date the date to display
     */
    protected void openDayActivity(String date) {

        android.content.Intent dayIntent = new android.content.Intent(AlertLogActivity.this, AlertLogDayActivity.class);
        // DATE is the AlertEntry2 date string of the tapped row.
        dayIntent.putExtra("DATE", date);

        // pass the filtering on to the day
        dayIntent.putExtra("FILTER_CO", filterCo);
        dayIntent.putExtra("FILTER_IO", filterIo);
        dayIntent.putExtra("FILTER_WL", filterWl);
        // The four flags passed here are the same set that loadAlerts passes to getAlertDays.
        dayIntent.putExtra("FILTER_JO", filterJo);

        startActivity(dayIntent);
    }

    @Override
    public void onBackPressed() {

        // Closes the activity directly. The toolbar's up arrow also reaches here through the home
        // case in onOptionsItemSelected.
        finish();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-attaching the current adapter makes the list rebind its rows after the change. If
        // loading has not finished, alertAdapter is still null and the list stays empty until
        // showAlertList sets it.
        alertList.setAdapter(alertAdapter);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // Edge-to-edge drawing is enabled before super.onCreate, with dark system bars on opaque
        // black.
        EdgeToEdge.enable(this, SystemBarStyle.dark(0xFF000000));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alertloglayout);
        InsetsHelper.applyInsets(findViewById(R.id.main));

        // establish custom toolbar as app bar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.alertLogToolbar);
        setSupportActionBar(toolbar);

        // add back navigation arrow
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull throws if there is no support action bar; setSupportActionBar just above
        // provides one.
        java.util.Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        // set callback for when toolbar is clicked so we can scroll to top
        toolbar.setOnClickListener(this::scrollToTop);

        // find the progress bar
        progressBar = findViewById(R.id.progress_bar);

        // control whether menu items show up as icons or on overflow
        showTopAsIcon = JBV1App.defaultPrefs.getBoolean("topAsIcon", true);
        showHistogramAsIcon = JBV1App.defaultPrefs.getBoolean("histogramAsIcon", true);

        // find the headers
        dateHeader = findViewById(R.id.dateHeader);
        countHeader = findViewById(R.id.countHeader);
        lHeader = findViewById(R.id.LHeader);
        kaHeader = findViewById(R.id.KaHeader);
        kHeader = findViewById(R.id.KHeader);
        kuHeader = findViewById(R.id.KuHeader);
        xHeader = findViewById(R.id.XHeader);

        // set onclick handlers for date headers for sorting
        dateHeader.setOnClickListener(this::toggleDateSort);
        countHeader.setOnClickListener(this::toggleCountSort);
        lHeader.setOnClickListener(this::toggleLSort);
        kaHeader.setOnClickListener(this::toggleKaSort);
        kHeader.setOnClickListener(this::toggleKSort);
        kuHeader.setOnClickListener(this::toggleKuSort);
        xHeader.setOnClickListener(this::toggleXSort);

        // list of all the alerts
        alertList = findViewById(R.id.recycler_alertloglist);
        alertList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));

        //.. and dividers between the items
        alertList.addItemDecoration(new DividerDecoration(this));

        // maintenance when v1 is not connected
        if (!JBV1App.v1Connected) {
            // show progress to let users know
            progressBar.setVisibility(android.view.View.VISIBLE);

            // Both toasts use the application context and are shared by the runnables below.
            final android.widget.Toast firstToast = android.widget.Toast.makeText(getApplicationContext(), "Performing maintenance...", android.widget.Toast.LENGTH_LONG);
            final android.widget.Toast secondToast = android.widget.Toast.makeText(getApplicationContext(), "Please wait...", android.widget.Toast.LENGTH_LONG);
            Runnable secondToastRunnable = () -> cancelAndShowToast(secondToast);
            Runnable firstToastRunnable = () -> showMaintenanceToasts(firstToast, secondToast, secondToastRunnable);
            Runnable handlerRunnable = () -> showMaintenanceToast(firstToast, firstToastRunnable);

            // The thread gets handlerRunnable as its first runnable. So at 1 s it shows
            // "Performing maintenance...", at 6 s it swaps to "Please wait...", and at 11 s it
            // shows "Please wait..." again. Any step not yet run when the update ends is removed
            // by finishMaintenance, which then loads the list.
            new Thread(() -> performMaintenance(handlerRunnable, secondToastRunnable, firstToastRunnable, firstToast, secondToast)).start();
        } else {
            // With a V1 connected, maintenance is skipped and the list loads straight away.
            reloadAlerts();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.menu_alert_log, menu);
        // have a local reference to the menu
        optionsMenu = menu;

        // The saved menu lets the filter cases update other items' check marks.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Cases that end in break fall through to the final return true. The bucket, filter and
        // default cases return MenuHelper's result instead.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuhistogram:
                openHistogramActivity();
                break;
            case R.id.menumap:
                openMapActivity();
                break;
            case R.id.menuaircraft:
                openAircraftLog();
                break;
            case R.id.menutop:
                openTopActivity();
                break;
            case R.id.menuscrub:

                // The list reloads only when the scrub finishes; cancelling leaves it as it is.
                ScrubDialog.showScrubDialog(AlertLogActivity.this, new CancelableCallback() {
                    @Override
                    public void onFinished() {
                        reloadAlerts();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.menuautolockouts:
                confirmDeleteLockouts(1);
                break;
            case R.id.menumanuallockouts:
                confirmDeleteLockouts(0);
                break;
            case R.id.menuexportcsa:
                showCsaExportDialog();
                break;
            case R.id.menuexportalerts:
                showAlertExportDialog();
                break;
            case R.id.menubucket:

                AlertQueryDialog.showDefaultAlertQuery(AlertLogActivity.this, new AlertQueryDialog.AlertQueryListener() {
                    @Override
                    public void onResult(AlertQueryDialog.AlertQuery result) {
                        // Opens the bucket screen only when days and both edges are all positive;
                        // any other result is ignored.
                        if (result.highEdge > 0 && result.lowEdge > 0 && result.days > 0) {
                            try {
                                android.content.Intent i = new android.content.Intent(AlertLogActivity.this, AlertLogBucketActivity.class);
                                i.putExtra("DAYS", result.days);
                                i.putExtra("LOWER_EDGE", result.lowEdge);
                                i.putExtra("UPPER_EDGE", result.highEdge);

                                startActivity(i);
                            } catch (Exception ex) {
                                Log.e("AlertLogActivity", "error", ex);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // nothing to do
                    }
                });

                return MenuHelper.setupCollapsibleActionView(this, item);
            case R.id.menufilter_widebandonly:
                // Choosing wideband, constant or influence clears junk-only and its check mark,
                // keeping junk-only exclusive.
                filterJo = false;
                optionsMenu.findItem(R.id.menufilter_junkonly).setChecked(filterJo);
                // Flips the check mark and then copies the new state into the flag, so each tap
                // toggles the filter before the reload reads it.
                item.setChecked(!item.isChecked());
                filterWl = item.isChecked();
                // rerun the query with the new filter
                reloadAlerts();

                return MenuHelper.setupCollapsibleActionView(this, item);
            case R.id.menufilter_constantonly:
                filterJo = false;
                optionsMenu.findItem(R.id.menufilter_junkonly).setChecked(filterJo);
                item.setChecked(!item.isChecked());
                filterCo = item.isChecked();

                reloadAlerts();

                return MenuHelper.setupCollapsibleActionView(this, item);
            case R.id.menufilter_influenceonly:
                filterJo = false;
                optionsMenu.findItem(R.id.menufilter_junkonly).setChecked(filterJo);
                item.setChecked(!item.isChecked());
                filterIo = item.isChecked();

                reloadAlerts();

                return MenuHelper.setupCollapsibleActionView(this, item);

            // the junk filter turns off the other filters
            case R.id.menufilter_junkonly:
                // Junk-only clears the other three flags and their check marks before toggling
                // itself.
                filterWl = false;
                filterCo = false;
                filterIo = false;
                optionsMenu.findItem(R.id.menufilter_widebandonly).setChecked(filterWl);
                optionsMenu.findItem(R.id.menufilter_constantonly).setChecked(filterCo);
                optionsMenu.findItem(R.id.menufilter_influenceonly).setChecked(filterIo);

                item.setChecked(!item.isChecked());
                filterJo = item.isChecked();

                reloadAlerts();

                return MenuHelper.setupCollapsibleActionView(this, item);
            default:

                return MenuHelper.setupCollapsibleActionView(this, item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {

        if (!showTopAsIcon) {
            // A value of 0 is SHOW_AS_ACTION_NEVER, which moves the item into the overflow menu.
            menu.findItem(R.id.menutop).setShowAsAction(0);
        }
        if (!showHistogramAsIcon) {
            menu.findItem(R.id.menuhistogram).setShowAsAction(0);
        }

        // get a local reference to these menu items for updating after alerts loaded
        alertsItem = menu.findItem(R.id.menu_summary_alerts);
        // Refreshed each time the menu is prepared. These references stay null until the first
        // preparation.
        alertDaysItem = menu.findItem(R.id.menu_summary_days);
        oldestItem = menu.findItem(R.id.menu_summary_oldest);

        return true;
    }

    /**
     * open activity for alert histogram
     */
    protected void openHistogramActivity() {

        android.content.Intent i = new android.content.Intent(AlertLogActivity.this, AlertLogHistogramActivity.class);
        // Starts the histogram screen with no extras, so the current filter flags are not passed
        // to it.
        startActivity(i);
    }

    /**
     * open activity for aircraft log
     */
    protected void openAircraftLog() {
        // Starts the aircraft log screen with no extras.
        startActivity(new android.content.Intent(AlertLogActivity.this, AircraftLogActivity.class));
    }

    /**
     * open activity for most active frequencies
     */
    protected void openTopActivity() {

        android.content.Intent topIntent = new android.content.Intent(AlertLogActivity.this, AlertLogTopActivity.class);
        // Starts the most-active-frequencies screen with no extras.
        startActivity(topIntent);
    }
}
