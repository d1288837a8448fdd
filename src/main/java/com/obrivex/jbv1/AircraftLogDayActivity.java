/*
 * Shows the alerts logged for one day in a RecyclerView and lets the user sort, filter, open,
 * delete or whitelist them. Loading runs on a worker thread that queries primaryDatabase with the
 * day title and three filter flags, then refills the shared alerts list on the UI thread, sorts it
 * by sortMode and refreshes the adapter. Column header taps change sortMode through setSortMode,
 * which re-sorts, relabels the headers and rebinds. Each record's acknowledged flag is the
 * selection mark: delete and whitelist count the marked records, ask for confirmation, do the
 * database work on a worker thread and report back on the UI thread.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

//==================================================================================
public class AircraftLogDayActivity extends AppCompatActivity {

    /**
     * Valid modes are 0 to 9. Even modes use the descending comparators and a down arrow, odd
     * modes the ascending ones and an up arrow; pairs are time (0/1), then 2/3, 4/5, 6/7 and
     * duration (8/9).
     */
    private int sortMode = 0; // 0 sorts by time, descending
    /**
     * Passed unchanged to getAircraftAlerts on every reload; each mirrors the checked state of one
     * filter menu item.
     */
    private boolean filterFirst = false, filterSecond = false, filterThird = false;
    String dateTitle = "";
    private String distanceUnit = "Miles";
    /**
     * Set in onCreate to 0.001 when metric or 0.000621371 otherwise, the kilometre and mile
     * factors for one metre.
     */
    private double distanceFactor;
    boolean metric;
    /**
     * Created once and never reassigned; loads and deletes change its contents in place, so this
     * same instance is the one handed to the adapter in onCreate.
     */
    private ArrayList<AlertRecord> alerts = new ArrayList<>();
    private MenuItem pendingMenuItem = null;
    private Menu optionsMenu = null;
    private boolean clearPending = false;


    private TextView summaryText;

    private TextView timeHeader, headerView;

    private TextView icao24Header;
    private TextView tailHeader;
    private TextView modelHeader;
    private TextView durationHeader;


    private CheckBox selectAllCheckBox;

    /**
     * Made visible before each worker-thread job and hidden again by refreshAlertList,
     * showDeleteResult or showWhitelistResult on the UI thread.
     */
    private ProgressBar loadingBar;

    /**
     * Built in onCreate but attached to alertList only when the first load finishes in
     * refreshAlertList.
     */
    private AlertAdapter adapter;
    boolean initialized = true;
    private RecyclerView alertList;

    private int lastPosition = 0;

    //------------------------------------------------------------------------------------
    protected void openAlertDetail(long createdAt, String dateTitle) {
        // The alert is identified to the detail screen by its createdAt value, and the trimmed day
        // title travels with it.
        Intent intent = new Intent(this, AircraftLogAlertActivity.class);
        intent.putExtra("DATE", dateTitle);
        intent.putExtra("ALERT_ID", createdAt);
        startActivity(intent);
    }
    //------------------------------------------------------------------------------------
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Selection mode lives on the adapter; while it is on, a row tap changes selection
            // instead of navigating.
            if(adapter.selectionMode) {
                // in selection mode a row click toggles the check box
                CheckBox cb = view.findViewById(R.id.cbAcknowledged);
                // Routing through performClick lets the check box's own click handling update the
                // selection, so row taps and box taps behave the same.
                cb.performClick();
            } else {
                // The row's tag is expected to hold its ViewHolder. getAdapterPosition can return
                // -1 while the list is changing, so the bounds check below skips such taps rather
                // than indexing out of range.
                int index = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
                if (index >= 0 && index < alerts.size()) {

                    // Gives immediate feedback on the tapped row before the detail screen opens.
                    view.setBackgroundColor(0xFF1F1F1F); // grey

                    // The adapter is told which record was opened by its createdAt, the same key
                    // passed to the detail screen.
                    adapter.setRowSelected(alerts.get(index).createdAt);
                    // **************************************************************
                    // open the alert detail activity, passing the data in the intent
                    // **************************************************************
                    openAlertDetail(alerts.get(index).createdAt, dateTitle);

                }
            }
        }
    };
    //------------------------------------------------------------------------------------
    private int countSelected() {
        // The acknowledged flag is the selection mark, so this is the number of checked rows; an
        // empty or null list gives 0. It gates the whitelist menu item and fills the counts in
        // both confirmation dialogs.
        int selectedCount = 0;
        if(alerts != null && !alerts.isEmpty()) {
            for(AlertRecord ar : alerts) {
                if (ar.acknowledged) {
                    selectedCount++;
                }
            }
        }
        return selectedCount;
    }
    //------------------------------------------------------------------------------------

    private void updateColumnHeaders() {
        // Duration is reset first because only modes 8 and 9 write it; every other case rewrites
        // the remaining four headers itself, so exactly one header carries an arrow. A mode
        // outside 0 to 9 leaves the four others as they were.
        durationHeader.setText("Duration");
        // Each case puts the arrow on one column and plain text on the rest; for example mode 5
        // gives "Tail" with the up arrow and plain "Time", "ICAO24" and "Model".
        switch (sortMode) {
            case 0: {
                String timeHeaderText = "Time" + JBV1App.downArrow;
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 1: {
                String timeHeaderText = "Time" + JBV1App.upArrow;
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 2: {
                String icao24HeaderText = "ICAO24" + JBV1App.downArrow;
                icao24Header.setText(icao24HeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 3: {
                String icao24HeaderText = "ICAO24" + JBV1App.upArrow;
                icao24Header.setText(icao24HeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 4: {
                String tailHeaderText = "Tail" + JBV1App.downArrow;
                tailHeader.setText(tailHeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 5: {
                String tailHeaderText = "Tail" + JBV1App.upArrow;
                tailHeader.setText(tailHeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 6: {
                String modelHeaderText = "Model" + JBV1App.downArrow;
                modelHeader.setText(modelHeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                break;
            }
            case 7: {
                String modelHeaderText = "Model" + JBV1App.upArrow;
                modelHeader.setText(modelHeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                break;
            }
            case 8: {
                String durationHeaderText = "Duration" + JBV1App.downArrow;
                durationHeader.setText(durationHeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
            case 9: {
                String durationHeaderText = "Duration" + JBV1App.upArrow;
                durationHeader.setText(durationHeaderText);
                String timeHeaderText = "Time";
                timeHeader.setText(timeHeaderText);
                String icao24HeaderText = "ICAO24";
                icao24Header.setText(icao24HeaderText);
                String tailHeaderText = "Tail";
                tailHeader.setText(tailHeaderText);
                String modelHeaderText = "Model";
                modelHeader.setText(modelHeaderText);
                break;
            }
        }

    }
    //------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back just closes this screen; nothing is saved or confirmed first.
        finish();
    }
    //------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Setting the same adapter again makes the RecyclerView drop and rebind all rows so they
        // are laid out for the new configuration.
        alertList.setAdapter(adapter);
    }
    //------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------
    private void scrollToTop(View view) {
        // Wired to toolbar taps in onCreate; the view argument is only there to match the click
        // listener signature.
        alertList.scrollToPosition(0);
    }
    //------------------------------------------------------------------------------------
    private void toggleTimeSort(View view) {
        // Only mode 0 flips to 1, so tapping Time while another column is sorted always starts at
        // mode 0, descending.
        if (sortMode == 0) setSortMode(1);
        else setSortMode(0);
    }
    //------------------------------------------------------------------------------------
    private void toggleIcao24Sort(View view) {
        // From any other mode the first tap gives 3 (up arrow), and a second tap gives 2 (down
        // arrow); a third returns to 3.
        if (sortMode == 3) setSortMode(2);
        else setSortMode(3);
    }
    //------------------------------------------------------------------------------------
    private void toggleTailSort(View view) {
        // Same pattern as the previous header: first tap gives 5, then 4, then 5 again.
        if (sortMode == 5) setSortMode(4);
        else setSortMode(5);
    }
    //------------------------------------------------------------------------------------
    private void toggleModelSort(View view) {
        // First tap gives 7, then 6, then 7 again.
        if (sortMode == 7) setSortMode(6);
        else setSortMode(7);
    }
    //------------------------------------------------------------------------------------
    private void toggleDurationSort(View view) {
        // Unlike the other columns after Time, the first tap gives 8 (down arrow), then 9, then 8
        // again.
        if (sortMode == 8) setSortMode(9);
        else setSortMode(8);
    }

    //------------------------------------------------------------------------------------
    private void clearSearch() {
        // Registered with the adapter as its clear-selection listener in onCreate; it empties the
        // summary line.
        clearPending = true;
        summaryText.setText("");
    }
    //------------------------------------------------------------------------------------
    private void toggleSelectAll(View view) {
        // Any select-all tap first ends row-check mode, with a toast only when it was actually on.
        clearPending = true;
        summaryText.setText("");
        if(adapter.selectionMode) {
            Toast.makeText(getApplicationContext(), "Row check DISABLED", Toast.LENGTH_LONG).show();
        }
        adapter.selectionMode = false;

        // The click has already flipped the box, so isChecked reports the state the user is asking
        // for.
        boolean newState = selectAllCheckBox.isChecked();
        // With nothing to select the flip is undone, so the box never shows checked over an empty
        // list.
        if(alerts == null || alerts.isEmpty()) {
            selectAllCheckBox.setChecked(!newState); // reverse it because we had no items
        } else {
            // Checking the box with some rows already marked clears them instead of marking all.
            // Example: three alerts with one marked, the box is tapped to checked,
            // rawSelectedCount ends at 1, all three are cleared and the box is unchecked again; a
            // second tap then marks all three.
            if (newState) {
                int rawSelectedCount = 0;
                for (AlertRecord taskRecord : alerts) {
                    if (taskRecord.acknowledged) {
                        taskRecord.acknowledged = false;
                        rawSelectedCount++;
                    }
                }
                if (rawSelectedCount > 0)
                    selectAllCheckBox.setChecked(false);
                else
                    for (AlertRecord taskRecord : alerts)
                        taskRecord.acknowledged = true;
            } else // clear all
                for (AlertRecord taskRecord : alerts)
                    taskRecord.acknowledged = false;
            // The flags are changed directly on the records, so the whole list is rebound to show
            // the new check states.
            adapter.notifyDataSetChanged();
        }
    }

    //------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Edge-to-edge setup comes before super.onCreate and setContentView, and
        // applyInsetsDefault then pads the root view for the system bars.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(Color.BLACK));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aircraft_log_day);

        View rootView = findViewById(R.id.aircraftLogDayRoot);

        JBV1Util.applyInsetsDefault(rootView);

//..................................................................................
        Toolbar toolbar = findViewById(R.id.aircraftLogDayToolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // requireNonNull makes a missing action bar fail here instead of at a later null
        // dereference.
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
        // Tapping anywhere on the toolbar scrolls the list back to the first row.
        toolbar.setOnClickListener(this::scrollToTop);
//..................................................................................

        loadingBar = findViewById(R.id.loadingPanel);

        // The preference defaults to true, so with no stored value the display is not metric, the
        // unit stays "Miles" and the mile factor is used.
        metric = !JBV1App.defaultPrefs.getBoolean("useEnglish", true);
        distanceFactor = metric ? 0.001 : 0.000621371;
        if (metric) {
            distanceUnit = "km";
        }

        Intent intent = getIntent();
        String dateKey = intent.getStringExtra("DATE");
        // Only the text before the first comma becomes the title and the database key; for example
        // "A,B" gives "A". A value without a comma is used whole, and a missing extra leaves
        // dateTitle null.
        if(dateKey != null && dateKey.contains(",")) {
            dateTitle = dateKey.split(",")[0]; // keep only the part before the comma
        } else {
            dateTitle = dateKey;
        }

        setTitle(dateTitle);
        summaryText = findViewById(R.id.log_time_alert);

        timeHeader = findViewById(R.id.log_time_text_view);
        headerView = findViewById(R.id.log_receiver_text_view);

        icao24Header = findViewById(R.id.log_band_text_view);
        tailHeader = findViewById(R.id.log_frequency_text_view);

        modelHeader = findViewById(R.id.log_profile_text_view);
        durationHeader = findViewById(R.id.log_duration_text_view);
        selectAllCheckBox = findViewById(R.id.selectHeaderCheckBox);

        timeHeader.setOnClickListener(this::toggleTimeSort);
        icao24Header.setOnClickListener(this::toggleIcao24Sort);
        tailHeader.setOnClickListener(this::toggleTailSort);
        modelHeader.setOnClickListener(this::toggleModelSort);
        durationHeader.setOnClickListener(this::toggleDurationSort);
        // The adapter receives the metric flag and the alerts list created with the field, so
        // later in-place changes to that list are what it displays.
        adapter = new AlertAdapter(this, alerts, metric);

        // The adapter is given the header check box, row click handling and the clear-selection
        // callback before any data is loaded.
        adapter.setSelectAllCheckBox(selectAllCheckBox);
        adapter.setRowClickListener(rowClickListener);
        adapter.setClearSelectionListener(this::clearSearch);
        // The header box uses toggleSelectAll, which marks or clears the acknowledged flags
        // directly on the records.
        selectAllCheckBox.setOnClickListener(this::toggleSelectAll);

        alertList = findViewById(R.id.dayLogRecyclerView);

        // No adapter is attached here; refreshAlertList attaches it after the first load, so the
        // list stays empty until data arrives.
        alertList.setLayoutManager(new LinearLayoutManager(this));
        alertList.addItemDecoration(new DividerDecoration(this));

    }
    //------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_day_log, menu);

        return true;
    }

    //------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow is handled like the back button and simply finishes.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.protect_filter) {
            // Each filter item flips its flag, shows the new state on the item and starts a fresh
            // load with the new flags.
            filterFirst = !filterFirst;
            item.setChecked(filterFirst);
            reloadAlerts();
            // For filter items the return value comes from MenuHelper rather than the fixed true
            // returned for the other handled items.
            return MenuHelper.setupCollapsibleActionView(this, item);
        } else if (id == R.id.log_filter) {
            filterSecond = !filterSecond;
            item.setChecked(filterSecond);
            reloadAlerts();
            return MenuHelper.setupCollapsibleActionView(this, item);
        } else if (id == R.id.blocked_filter) {
            filterThird = !filterThird;
            item.setChecked(filterThird);
            reloadAlerts();
            return MenuHelper.setupCollapsibleActionView(this, item);
        } else if (id == R.id.action_delete_alerts) {
            // Delete and whitelist both only open a confirmation dialog here; the database work
            // starts from the dialog's callback.
            deleteSelected();
        } else if (id == R.id.action_whitelist_alert) {
            whitelistSelected();
        } else return super.onOptionsItemSelected(item);
        return true;
    }
    //------------------------------------------------------------------------------------
    private void reloadAlerts() {
        // The bar is shown on the UI thread before the worker starts; refreshAlertList hides it
        // when the results are posted back.
        loadingBar.setVisibility(View.VISIBLE);
        // Each call starts a new thread, so loads can overlap if reloads are triggered quickly;
        // each posts its own results in turn.
        new Thread(this::loadAlerts).start();
    }
    //------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem whitelistItem = menu.findItem(R.id.action_whitelist_alert);
        // Whitelist is usable only while at least one row is marked; delete is not gated here and
        // instead shows a toast when nothing is marked.
        whitelistItem.setEnabled(countSelected() > 0);

        // Keeps the checked marks of the three filter items in step with the flags each time the
        // menu is prepared.
        menu.findItem(R.id.protect_filter).setChecked(filterFirst);
        menu.findItem(R.id.log_filter).setChecked(filterSecond);
        menu.findItem(R.id.blocked_filter).setChecked(filterThird);

        return true;
    }

    //------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart refreshes the list every time the screen becomes visible again, for
        // example after returning from an alert's detail screen.
        reloadAlerts();
    }

    //------------------------------------------------------------------------------------
    // Deletes the selected alerts in the background once the dialog is confirmed.
    static final class Confirm implements CancelableCallback {
        /**
         * A static class with an explicit activity reference, so the dialog callback reaches the
         * activity's private members and background delete.
         */
        final AircraftLogDayActivity activity;

        Confirm(AircraftLogDayActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinished() {
            // The bar is shown on the calling thread before the delete worker starts;
            // showDeleteResult hides it afterwards.
            activity.loadingBar.setVisibility(View.VISIBLE);
            new Thread(() -> activity.deleteInBackground()).start();
        }


    }

    //------------------------------------------------------------------------------------
    private void deleteSelected() {
        // The count is taken when the menu item is used, and the same number appears in the dialog
        // title.
        int selectedCount = countSelected();
        if (selectedCount > 0) {
            CancelableCallback l = new Confirm(this);

            // The dialog title includes the count, for example "DELETE SELECTED ALERTS (2)?"; the
            // callback only acts when the dialog finishes, and cancelling leaves everything
            // unchanged.
            ConfirmDialogs.showDialogWithSubtitle(
                    this, "DELETE SELECTED ALERTS (" + selectedCount + ")?",
                    "This cannot be undone.", "DELETE",
                    15L, l);

        } else {
            Toast.makeText(this, "No alerts selected", Toast.LENGTH_SHORT).show();
        }
    }
    //------------------------------------------------------------------------------------
    private static int compareTimeDesc(AlertRecord s1, AlertRecord s2) {
        // Time order here is the lexicographic order of the notes strings, reversed by comparing
        // s2 to s1; a null notes value would throw from compareTo.
        return s2.notes.compareTo(s1.notes);
    }
    //------------------------------------------------------------------------------------
    private static int compareTimeAsc(AlertRecord s1, AlertRecord s2) {
        return s1.notes.compareTo(s2.notes);
    }
    //------------------------------------------------------------------------------------
    private static int compareTailDesc(AlertRecord s1, AlertRecord s2) {
        // Compares the address strings case-sensitively, with s2 first for descending order.
        return s2.address.compareTo(s1.address);
    }
    //------------------------------------------------------------------------------------
    private static int compareTailAsc(AlertRecord s1, AlertRecord s2) {
        return s1.address.compareTo(s2.address);
    }
    //------------------------------------------------------------------------------------
    private static int compareIcao24Desc(AlertRecord s1, AlertRecord s2) {
        // Compares the serial strings ignoring case, so "ab" and "AB" rank equal.
        return s2.serial.compareToIgnoreCase(s1.serial);
    }
    //------------------------------------------------------------------------------------
    private static int compareIcao24Asc(AlertRecord s1, AlertRecord s2) {
        return s1.serial.compareToIgnoreCase(s2.serial);
    }
    //------------------------------------------------------------------------------------
    private static int compareModelDesc(AlertRecord s1, AlertRecord s2) {
        // Compares displayName ignoring case, with s2 first for descending order.
        return s2.displayName.compareToIgnoreCase(s1.displayName);
    }
    //------------------------------------------------------------------------------------
    private static int compareModelAsc(AlertRecord s1, AlertRecord s2) {
        return s1.displayName.compareToIgnoreCase(s2.displayName);
    }
    //------------------------------------------------------------------------------------
    private static int compareDurationDesc(AlertRecord s1, AlertRecord s2) {
        // Duration order is lastSeen compared as longs; for example 50 sorts before 20 in
        // descending order, and Long.compare avoids the overflow a subtraction could hit.
        return Long.compare(s2.lastSeen, s1.lastSeen);
    }
    //------------------------------------------------------------------------------------
    private static int compareDurationAsc(AlertRecord s1, AlertRecord s2) {
        return Long.compare(s1.lastSeen, s2.lastSeen);
    }
    //------------------------------------------------------------------------------------
    protected void sortAlerts() {
        // Modes 2 and 3 order by address and modes 4 and 5 by serial; a mode outside 0 to 9 leaves
        // the list order as it is.
        switch (sortMode) {
            case 0:
                alerts.sort(AircraftLogDayActivity::compareTimeDesc);
                break;
            case 1:
                alerts.sort(AircraftLogDayActivity::compareTimeAsc);
                break;
            case 2:
                alerts.sort(AircraftLogDayActivity::compareTailDesc);
                break;
            case 3:
                alerts.sort(AircraftLogDayActivity::compareTailAsc);
                break;
            case 4:
                alerts.sort(AircraftLogDayActivity::compareIcao24Desc);
                break;
            case 5:
                alerts.sort(AircraftLogDayActivity::compareIcao24Asc);
                break;
            case 6:
                alerts.sort(AircraftLogDayActivity::compareModelDesc);
                break;
            case 7:
                alerts.sort(AircraftLogDayActivity::compareModelAsc);
                break;
            case 8:
                alerts.sort(AircraftLogDayActivity::compareDurationDesc);
                break;
            case 9:
                alerts.sort(AircraftLogDayActivity::compareDurationAsc);
                break;
        }
    }

    //------------------------------------------------------------------------------------
    protected void setSortMode(int sortMode) {
        // The order matters: the list is sorted before notifyDataSetChanged so the rebind shows
        // the new order, and headers are updated from the same stored mode.
        this.sortMode = sortMode;
        sortAlerts();
        updateColumnHeaders();
        adapter.notifyDataSetChanged();
    }

    private void loadAlerts() {
        // Runs on a worker thread; the query result is copied into a new list here so the shared
        // alerts list is only changed later on the UI thread.
        ArrayList<AlertRecord> loaded = new ArrayList<>(JBV1App.primaryDatabase.getAircraftAlerts(
                dateTitle, filterFirst, filterSecond, filterThird
        ));
        // Clear, refill, sort and refresh all happen in one UI-thread task, so the adapter never
        // binds a half-filled list.
        runOnUiThread(() -> {
            // The list is refilled in place rather than replaced, keeping the instance handed to
            // the adapter.
            alerts.clear();
            alerts.addAll(loaded);
            sortAlerts();
            refreshAlertList();
        });
    }

    /**
     * Called after each load; it hides the loading bar, then either shows the list with its count
     * in the title or closes the screen.
     */
    private void refreshAlertList() {
        loadingBar.setVisibility(View.GONE);
        int count = (alerts == null) ? 0 : alerts.size();

        // With any filter on the screen stays open even with 0 rows, so the user can turn the
        // filter off. With no filters and 0 rows the day has nothing left and the screen finishes.
        if (filterFirst || filterSecond || filterThird || count > 0) {
            setTitle(dateTitle + " (" + count + ")");
            // The first successful load attaches the adapter; later loads only notify it of the
            // new contents.
            if (alertList.getAdapter() == null)
                alertList.setAdapter(adapter);
            else
                adapter.notifyDataSetChanged();
        } else {
            // Example: after the last alert of an unfiltered day is deleted elsewhere, returning
            // here reloads 0 rows, shows this toast and closes the screen.
            Toast.makeText(this, "No more alerts", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    //------------------------------------------------------------------------------------
    private static final class WhitelistConfirm implements CancelableCallback {
        final AircraftLogDayActivity activity;
        /**
         * Holds the activity so the confirmed dialog can start the background whitelist through
         * onWhitelistFinished; cancelling does nothing.
         */
        WhitelistConfirm(AircraftLogDayActivity activity) { this.activity = activity; }
        @Override public void onFinished() { activity.onWhitelistFinished(); }
        @Override public void onCancel() {}
    }

    /**
     * Mirrors deleteSelected: with marked rows it asks for confirmation, otherwise it shows a
     * toast.
     */
    private void whitelistSelected() {
        int selectedCount = countSelected();
        if(selectedCount > 0) {
            CancelableCallback l = new WhitelistConfirm(this);
            // Unlike the delete dialog this one has no subtitle; the title carries the marked
            // count, for example "WHITELIST SELECTED ALERTS (3)?".
            ConfirmDialogs.showDialogWithSubtitle(
                    this,
                    "WHITELIST SELECTED ALERTS (" + selectedCount + ")?",
                    null,
                    "WHITELIST",
                    15L,
                    l
            );

        } else {
            Toast.makeText(this, "No alerts selected", Toast.LENGTH_SHORT).show();
        }
    }
    //------------------------------------------------------------------------------------
    private void deleteInBackground() {
        // Runs on a worker thread. Rows are deleted by createdAt one at a time and the returned
        // counts are summed.
        int deletedRows = 0;
        final ArrayList<AlertRecord> removed = new ArrayList<>();
        if (alerts != null && !alerts.isEmpty()) {
            // Records are collected here and removed from the list on the UI thread. A record is
            // removed from the list even when its delete returns 0 rows.
            Iterator<AlertRecord> iterator = alerts.iterator();
            while (iterator.hasNext()) {
                AlertRecord taskRecord = iterator.next();
                if (taskRecord.acknowledged) {
                    Log.d("AircraftLogDayActivity", "alert id = " + taskRecord.createdAt + " selected for delete: deleting...");
                    // Each delete's row count is added to the total, which is what
                    // showDeleteResult later reports.
                    deletedRows += JBV1App.primaryDatabase.deleteAircraftAlert(taskRecord.createdAt);
                    Log.d("AircraftLogDayActivity", "rows deleted = " + deletedRows);
                    removed.add(taskRecord);
                }
            }
        }
        final int totalDeleted = deletedRows;
        runOnUiThread(() -> {
            // removeAll runs on the UI thread, so the list the adapter displays changes only
            // there, followed straight away by the rebind.
            alerts.removeAll(removed);
            adapter.notifyDataSetChanged();
            showDeleteResult(totalDeleted);
        });
    }

    //------------------------------------------------------------------------------------
    private void whitelistInBackground() {
        // Runs on a worker thread and sums the row counts returned by setListing for each marked
        // record; the records stay in the list and keep their marks.
        int whitelistedRows = 0;
        if (alerts != null && !alerts.isEmpty()) {
            for (AlertRecord taskRecord : alerts) {
                if (taskRecord.acknowledged) {
                    Log.d("AircraftLogDayActivity", "alert id = " + taskRecord.createdAt + " selected for whitelist: whitelisting...");
                    // Each marked record is passed whole with the value 1, and its returned count
                    // is added to the total.
                    whitelistedRows += JBV1App.primaryDatabase.setListing(taskRecord, 1);
                    Log.d("AircraftLogDayActivity", "rows whitelisted = " + whitelistedRows);
                }
            }
        }
        final int totalWhitelisted = whitelistedRows;
        // Only the total is handed back; the UI thread hides the bar and reports it.
        runOnUiThread(() -> showWhitelistResult(totalWhitelisted));
    }

    private void onWhitelistFinished() {
        // Called from the whitelist dialog's callback; the bar is shown before the worker starts
        // and hidden in showWhitelistResult.
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(this::whitelistInBackground).start();
    }

//------------------------------------------------------------------------------------
    private void showDeleteResult(int rowsDeleted) {
        loadingBar.setVisibility(View.GONE);
        // With 0 rows deleted only the bar is hidden; selection mode, the title and the toast are
        // left as they were.
        if (rowsDeleted > 0) {
            adapter.selectionMode = false; // turn off selection mode now
            adapter.notifyDataSetChanged();
            setTitle(dateTitle + " (" + alerts.size() + ")");
            // The title count comes from the list after removal, and the toast adds "s" for any
            // count but 1, for example "1 alert deleted" or "3 alerts deleted".
            Toast.makeText(this, rowsDeleted + " alert" + (rowsDeleted != 1 ? "s" : "") + " deleted", Toast.LENGTH_SHORT).show();
        }
    }
    //------------------------------------------------------------------------------------
    private void showWhitelistResult(int rowsWhitelisted) {
        loadingBar.setVisibility(View.GONE);
        // Like the delete result, selection mode is ended and the rows rebound only when at least
        // one row was changed.
        if (rowsWhitelisted > 0) {
            adapter.selectionMode = false; // turn off selection mode now
            adapter.notifyDataSetChanged();
            // The plural rule is the same as for delete, so 1 gives "1 aircraft whitelisted" and 2
            // gives "2 aircrafts whitelisted".
            Toast.makeText(this, rowsWhitelisted + " aircraft" + (rowsWhitelisted != 1 ? "s" : "") + " whitelisted",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
