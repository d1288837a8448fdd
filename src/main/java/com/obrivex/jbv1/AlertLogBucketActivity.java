/*
 * Shows alert log entries selected by a lower and an upper edge, a day count and CO/IO filters, as
 * a sortable list. onCreate reads these settings from the launching Intent, sets the title and
 * column headers, and calls startLoadAlerts. That runs LoadAlertsTask: loadData queries the
 * database on a worker thread and stores the list in loadedItems, then showResults moves it into
 * alertItems and builds a new adapter on the main thread. Tapping a column header sorts alertItems
 * in place. The options menu toggles the filters or reopens AlertQueryDialog, and each change
 * reloads the list.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class AlertLogBucketActivity extends AppCompatActivity
{
    /**
     * filterCo and filterIo may both be on at once. filterBoth excludes them: choosing CO or IO
     * clears it, and choosing it clears both.
     */
    boolean filterCo = false;
    boolean filterIo = false;
    boolean filterBoth = false;
    MenuItem upperEdgeItem = null;
    MenuItem lowerEdgeItem = null;
    MenuItem daysItem = null;
    MenuItem countItem = null;
    AlertQueryDialog.AlertQueryListener rangeListener = null;
    private TextView dateLabel;
    private TextView freqLabel;
    private TextView etLabel;
    private TextView bandLabel;
    private TextView mssLabel;
    private TextView speedLabel;
    private TextView distanceLabel;
    /**
     * 10000 stands for all days. updateMenuTitles shows "Days: ALL" for it, and the title shows
     * "(all)" instead of a count such as "(30d)".
     */
    private int days = 10000;
    private String daysLabel = "(all)";
    /**
     * Edges are whole numbers shown divided by 1000 to three decimals. While either edge is 0,
     * startLoadAlerts refuses to query and shows a toast instead.
     */
    private int lowerEdge = 0;
    private int upperEdge = 0;
    private String rangeTitle = "";
    private String speedUnit = "MPH";
    private String distanceUnit = "Miles";
    private int sortKey = 0;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SpeedLogAdapter alertAdapter;
    private Menu optionsMenu = null;
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row view's tag holds its ViewHolder. getAdapterPosition returns -1 for a row
            // that is no longer bound, and the range check rejects it before alertItems is
            // indexed.
            int itemPosition = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
            if (itemPosition >= 0 && itemPosition < alertItems.size()) {
                view.setBackgroundColor(0xFF1F1F1F);
                alertAdapter.markHighlighted(((Alert) alertItems.get(itemPosition)).timestamp);
                openAlertDetail(((Alert) alertItems.get(itemPosition)).timestamp, ((Alert) alertItems.get(itemPosition)).note);
            }
        }
    };
    /**
     * alertItems is read and written only on the main thread. loadedItems is volatile because the
     * worker thread writes it and showResults reads it afterwards on the main thread.
     */
    ArrayList alertItems = null;
    private volatile ArrayList loadedItems = null;
    boolean useMetric;
    boolean orientationGradient = true;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The header text is the only record of sort direction. If the header currently reads
     * downArrow+"MSS", the list is sorted ascending and the header becomes upArrow+"MSS". Any
     * other text, including plain "MSS" or upArrow+"MSS", gives a descending sort and
     * downArrow+"MSS". So successive taps go descending, ascending, descending. Every other header
     * is reset so only one arrow shows.
     */
    private void sortByMss(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = (JBV1App.downArrow + "MSS").equals(mssLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareMssAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareMssDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date");
        freqLabel.setText("Freq");
        bandLabel.setText("A");
        mssLabel.setText(upDownArrow + "MSS");
        speedLabel.setText(speedUnit);
        etLabel.setText("ET");
        distanceLabel.setText(distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    private static int compareTimeAsc(Alert a, Alert b) {
        return Long.compare(a.lastSeen, b.lastSeen);
    }

    private static int compareTimeDesc(Alert a, Alert b) {
        return Long.compare(b.lastSeen, a.lastSeen);
    }

    /**
     * Toggles direction the same way as sortByMss, with the arrow placed in front of "ET".
     */
    private void sortByEt(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = (JBV1App.downArrow + "ET").equals(etLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareTimeAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareTimeDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date");
        freqLabel.setText("Freq");
        bandLabel.setText("A");
        mssLabel.setText("MSS");
        speedLabel.setText(speedUnit);
        etLabel.setText(upDownArrow + "ET");
        distanceLabel.setText(distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    private static int compareSpeedAsc(Alert a, Alert b) {
        return Double.compare(a.distance, b.distance);
    }

    private static int compareSpeedDesc(Alert a, Alert b) {
        return Double.compare(b.distance, a.distance);
    }

    /**
     * The arrow goes in front of the current speedUnit, so the comparison must use the same unit
     * string that onCreate placed in the header.
     */
    private void sortBySpeed(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = (JBV1App.downArrow + speedUnit).equals(speedLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareSpeedAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareSpeedDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date");
        freqLabel.setText("Freq");
        bandLabel.setText("A");
        mssLabel.setText("MSS");
        speedLabel.setText(upDownArrow + speedUnit);
        etLabel.setText("ET");
        distanceLabel.setText(distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    private static int compareDistanceAsc(Alert a, Alert b) {
        return Long.compare(a.duration, b.duration);
    }

    private static int compareDateDesc(Alert a, Alert b) {
        return Long.compare(b.firstSeen, a.firstSeen);
    }

    private static int compareDistanceDesc(Alert a, Alert b) {
        return Long.compare(b.duration, a.duration);
    }

    /**
     * The direction toggles the same way as the other headers, using distanceUnit as the header
     * text.
     */
    private void sortByDistance(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = (JBV1App.downArrow + distanceUnit).equals(distanceLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareDistanceAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareDistanceDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date");
        freqLabel.setText("Freq");
        bandLabel.setText("A");
        mssLabel.setText("MSS");
        speedLabel.setText(speedUnit);
        etLabel.setText("ET");
        distanceLabel.setText(upDownArrow + distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    private void sortByDate(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = ("Date" + JBV1App.downArrow).equals(dateLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareDateAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareDateDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date" + upDownArrow);
        freqLabel.setText("Freq");
        bandLabel.setText("A");
        mssLabel.setText("MSS");
        speedLabel.setText(speedUnit);
        etLabel.setText("ET");
        distanceLabel.setText(distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    private static int compareFreqAsc(Alert a, Alert b) {
        return Integer.compare(a.band, b.band);
    }

    private static int compareFreqDesc(Alert a, Alert b) {
        return Integer.compare(b.band, a.band);
    }

    /**
     * Sorts by the numeric band field, using the same arrow toggle on "Freq".
     */
    private void sortByFreq(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = (JBV1App.downArrow + "Freq").equals(freqLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareFreqAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareFreqDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date");
        freqLabel.setText(upDownArrow + "Freq");
        bandLabel.setText("A");
        mssLabel.setText("MSS");
        speedLabel.setText(speedUnit);
        etLabel.setText("ET");
        distanceLabel.setText(distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    /**
     * Ascending order puts alerts with a null shortName after all named ones. Two nulls compare
     * equal.
     */
    private static int compareBandAsc(Alert a, Alert b) {
        if (a.shortName == null) {
            return b.shortName == null ? 0 : 1;
        }
        if (b.shortName == null) {
            return -1;
        }
        return a.shortName.compareTo(b.shortName);
    }

    /**
     * This mirrors compareBandAsc with the operands swapped, so nulls come first in descending
     * order.
     */
    private static int compareBandDesc(Alert a, Alert b) {
        if (b.shortName == null) {
            return a.shortName == null ? 0 : 1;
        }
        if (a.shortName == null) {
            return -1;
        }
        return b.shortName.compareTo(a.shortName);
    }

    /**
     * The "A" header keeps this column's direction, toggled like the others.
     */
    private void sortByBand(View target) {
        if (alertItems == null || alertAdapter == null) return;
        boolean ascending = (JBV1App.downArrow + "A").equals(bandLabel.getText().toString());
        if (ascending) {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareBandAsc(a, b));
        } else {
            alertItems.sort((Comparator<Alert>) (a, b) -> compareBandDesc(a, b));
        }
        String upDownArrow = (ascending ? JBV1App.upArrow : JBV1App.downArrow);
        dateLabel.setText("Date");
        freqLabel.setText("Freq");
        bandLabel.setText(upDownArrow + "A");
        mssLabel.setText("MSS");
        speedLabel.setText(speedUnit);
        etLabel.setText("ET");
        distanceLabel.setText(distanceUnit);
        alertAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the menu items assigned in onCreateOptionsMenu, so it must not run before the menu
     * exists. For example, upperEdge 24250 shows "Upper Edge: 24.250", and 0 shows "not set".
     */
    private void updateMenuTitles() {
        if (upperEdge > 0) {
            upperEdgeItem.setTitle("Upper Edge: " + String.format(Locale.US, "%.3f", (float)upperEdge/1000));
        } else {
            upperEdgeItem.setTitle("Upper Edge: not set");
        }
        if (lowerEdge > 0) {
            lowerEdgeItem.setTitle("Lower Edge: " + String.format(Locale.US, "%.3f", (float)lowerEdge/1000));
        } else {
            lowerEdgeItem.setTitle("Lower Edge: not set");
        }
        if (days < 10000) {
            daysItem.setTitle("Days: " + days);
        } else {
            daysItem.setTitle("Days: ALL");
        }
    }

    /**
     * Attached to the toolbar, so tapping the title bar jumps back to the first row.
     */
    private void scrollToTop(View target) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs on a
     * worker. Only the background step may touch the database without blocking the UI.
     */
    private class LoadAlertsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return loadData(params);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }
    }
    protected void updateProgress(Void ...values) {
    }
    /**
     * Runs on the AsyncTask worker thread and reads the current days, edges and filter fields. It
     * returns only a status string, because the list itself travels through loadedItems.
     */
    protected String loadData(String ...data) {
        // Runs on the AsyncTask worker thread and builds a new list from the database, which
        // showResults then puts in alertItems on the main thread.
        ArrayList items = JBV1App.primaryDatabase.getBucketAlerts(days, lowerEdge, upperEdge, filterCo, filterIo, filterBoth);
        Log.d("AlertLogBucketActivity", "data size = " + items.size());
        // When the preference is on, each alert costs one extra database lookup keyed by its
        // timestamp. The result is stored on the alert for the adapter to draw.
        if (orientationGradient) {
            for (Alert a : (ArrayList<Alert>) items) {
                a.background = JBV1App.primaryDatabase.getOrientationGradient(a.timestamp);
            }
        }
        loadedItems = items;
        return "Executed";
    }
    /**
     * Replaces alertItems with the freshly loaded list. Any in-place sort applied to the previous
     * list does not carry over.
     */
    protected void showResults(String ...results) {
        alertItems = loadedItems;
        try {
            String message = JBV1Util.NUMBER_FORMAT.format(alertItems.size()) + " result" + (alertItems.size() == 1 ? "" : "s");
            // countItem stays null until onCreateOptionsMenu runs. The inner catch lets the toast
            // still appear if the load finishes first.
            try {
                countItem.setTitle(message);
            } catch (Exception e) {
                // ignore
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("AlertLogBucketActivity", "error", e);
        }
        // Each load builds a new adapter. The click listener must be attached again because it
        // belongs to the adapter, not to the RecyclerView.
        alertAdapter = new SpeedLogAdapter(this, alertItems, useMetric, 1);
        recyclerView.setAdapter(alertAdapter);
        alertAdapter.setOnItemClickListener(itemClickListener);
        progressBar.setVisibility(View.GONE);
    }
    /**
     * Both edges must be positive. For example, an Intent with LOWER_EDGE 24050 and no UPPER_EDGE
     * leaves upperEdge 0, so only the toast appears.
     */
    protected void startLoadAlerts() {
        if (upperEdge > 0 && lowerEdge > 0) {
            new LoadAlertsTask().execute("");
        } else {
            Toast.makeText(this, "Frequency edges must be set", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Only the timestamp is passed on, as ALERT_ID, to identify the alert in the detail screen.
     */
    protected void openAlertDetail(long timestamp, String name) {
        Intent i = new Intent(this, AlertLogAlertActivity.class);
        i.putExtra("ALERT_ID", timestamp);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge is enabled before super.onCreate and setContentView so the window is
        // configured before its content is laid out. applyInsetsDefault then pads the scroll view
        // for the system bars.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_log_bucket_activity);
        JBV1Util.applyInsetsDefault(findViewById(R.id.main_scrollview));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // requireNonNull throws if no action bar is present; setSupportActionBar has just supplied
        // one from the toolbar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        toolbar.setOnClickListener((v) -> scrollToTop(v));

        // Handles the query dialog. A result replaces the edges and days, rebuilds the title,
        // resets every header to the same defaults onCreate uses, refreshes the menu titles and
        // reloads. Cancel changes nothing.
        rangeListener = new AlertQueryDialog.AlertQueryListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onResult(AlertQueryDialog.AlertQuery s) {
                upperEdge = s.highEdge;
                lowerEdge = s.lowEdge;
                days = s.days;
                if (days == 10000) {
                    daysLabel = "(all)";
                } else {
                    daysLabel = "(" + days + "d)";
                }
                // For example, lowEdge 24050, highEdge 24250 and days 30 give the title "24.050 -
                // 24.250 (30d)".
                rangeTitle = String.format(Locale.US, "%.3f", (float)lowerEdge/1000) + " - " + String.format(Locale.US, "%.3f", (float)upperEdge/1000) + " " + daysLabel;
                setTitle(rangeTitle);
                // Equal edges select one frequency, so the header marks Date instead of Freq.
                // Otherwise Freq gets the up arrow.
                if (lowerEdge == upperEdge) {
                    dateLabel.setText("Date" + JBV1App.downArrow);
                    freqLabel.setText("Freq");
                } else {
                    dateLabel.setText("Date");
                    freqLabel.setText(JBV1App.upArrow + "Freq");
                }
                bandLabel.setText("A");
                mssLabel.setText("MSS");
                speedLabel.setText(speedUnit);
                etLabel.setText("ET");
                distanceLabel.setText(distanceUnit);
                updateMenuTitles();
                startLoadAlerts();
            }
        };

        progressBar = findViewById(R.id.progressBar);

        orientationGradient = JBV1App.defaultPrefs.getBoolean("alertLogOrientationGradient", true);

        // "useEnglish" defaults to true, so metric units are used only after the preference is set
        // to false. The unit strings also serve as the speed and distance header text that the
        // sort toggles compare against.
        useMetric = !JBV1App.defaultPrefs.getBoolean("useEnglish", true);
        if (useMetric) {
            speedUnit = "km/h";
            distanceUnit = "km";
        }

        // Missing extras fall back to all days and zero edges. Zero edges stop startLoadAlerts
        // from loading until the user sets the edges in the dialog. filterBoth is not read from
        // the Intent, so it starts false.
        days = getIntent().getIntExtra("DAYS", 10000);
        lowerEdge = getIntent().getIntExtra("LOWER_EDGE", 0);
        upperEdge = getIntent().getIntExtra("UPPER_EDGE", 0);
        filterCo = getIntent().getBooleanExtra("FILTER_CO", false);
        filterIo = getIntent().getBooleanExtra("FILTER_IO", false);
        if (days == 10000) {
            daysLabel = "(all)";
        } else {
            daysLabel = "(" + days + "d)";
        }
        rangeTitle = String.format(Locale.US, "%.3f", (float)lowerEdge/1000) + " - " + String.format(Locale.US, "%.3f", (float)upperEdge/1000) + " " + daysLabel;
        setTitle(rangeTitle);
        // setup column header labels
        dateLabel = findViewById(R.id.date);
        freqLabel = findViewById(R.id.freq);
        etLabel = findViewById(R.id.et);
        bandLabel = findViewById(R.id.band);
        mssLabel = findViewById(R.id.mss);
        speedLabel = findViewById(R.id.us);
        distanceLabel = findViewById(R.id.ue);
        // Only one header gets an arrow here, the same choice the dialog result makes. The
        // layout's default text stays on the others.
        if (lowerEdge == upperEdge) {
            dateLabel.setText("Date" + JBV1App.downArrow);
        } else {
            freqLabel.setText(JBV1App.upArrow + "Freq");
        }
        speedLabel.setText(speedUnit);
        distanceLabel.setText(distanceUnit);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this));
        // The load is asynchronous, so results arrive after the header listeners below are
        // attached. Until then, alertAdapter is null and every sort method returns early.
        startLoadAlerts();
        dateLabel.setOnClickListener((v) -> sortByDate(v));
        freqLabel.setOnClickListener((v) -> sortByFreq(v));
        bandLabel.setOnClickListener((v) -> sortByBand(v));
        mssLabel.setOnClickListener((v) -> sortByMss(v));
        etLabel.setOnClickListener((v) -> sortByEt(v));
        speedLabel.setOnClickListener((v) -> sortBySpeed(v));
        distanceLabel.setOnClickListener((v) -> sortByDistance(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alert_logbucket_menu, menu);
        optionsMenu = menu;
        // The menu is inflated after onCreate, so checkmarks are restored from the filter fields
        // rather than kept by the menu.
        if (filterCo) {
            menu.findItem(R.id.bucketset_co).setChecked(true);
        }
        if (filterIo) {
            menu.findItem(R.id.bucketset_io).setChecked(true);
        }
        if (filterBoth) {
            menu.findItem(R.id.bucketset_both).setChecked(true);
        }
        // These fields are used later by updateMenuTitles and showResults. They stay null until
        // this method has run.
        upperEdgeItem = menu.findItem(R.id.bucketset_upper_edge);
        lowerEdgeItem = menu.findItem(R.id.bucketset_lower_edge);
        daysItem = menu.findItem(R.id.bucketset_days);
        countItem = menu.findItem(R.id.bucketset_count);
        updateMenuTitles();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.bucketset_co) {
            // Choosing CO clears Both. The item's checked state is flipped by hand and then copied
            // into the filter before reloading.
            filterBoth = false;
            optionsMenu.findItem(R.id.bucketset_both).setChecked(filterBoth);
            item.setChecked(!item.isChecked());
            filterCo = item.isChecked();
            startLoadAlerts();
            return MenuHelper.setupCollapsibleActionView(this, item);
        } else if (itemId == R.id.bucketset_io) {
            // Handled like CO: Both is cleared and the IO item's checked state is flipped and
            // copied into filterIo.
            filterBoth = false;
            optionsMenu.findItem(R.id.bucketset_both).setChecked(filterBoth);
            item.setChecked(!item.isChecked());
            filterIo = item.isChecked();
            startLoadAlerts();
            return MenuHelper.setupCollapsibleActionView(this, item);
        } else if (itemId == R.id.bucketset_both) {
            // Both clears CO and IO, both in the fields and on their menu checkmarks, before its
            // own state is flipped.
            filterCo = false;
            filterIo = false;
            optionsMenu.findItem(R.id.bucketset_co).setChecked(filterCo);
            optionsMenu.findItem(R.id.bucketset_io).setChecked(filterIo);
            item.setChecked(!item.isChecked());
            filterBoth = item.isChecked();
            startLoadAlerts();
            return MenuHelper.setupCollapsibleActionView(this, item);
        } else if (itemId == R.id.bucketset_upper_edge) {
            // All three edge and day items open the same dialog, prefilled with the current
            // values. Changes arrive through rangeListener.onResult.
            AlertQueryDialog.showAlertQuery(this, upperEdge, lowerEdge, days, rangeListener);
        } else if (itemId == R.id.bucketset_lower_edge) {
            AlertQueryDialog.showAlertQuery(this, upperEdge, lowerEdge, days, rangeListener);
        } else if (itemId == R.id.bucketset_days) {
            AlertQueryDialog.showAlertQuery(this, upperEdge, lowerEdge, days, rangeListener);
        } else {
            return MenuHelper.setupCollapsibleActionView(this, item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Orders by firstSeen; compareDateDesc is the reverse.
     */
    private static int compareDateAsc(Alert a, Alert b) {
        return Long.compare(a.firstSeen, b.firstSeen);
    }

    /**
     * Orders by signalStrength, lowest first; compareMssDesc swaps the operands for highest first.
     */
    private static int compareMssAsc(Alert a, Alert b) {
        return Integer.compare(a.signalStrength, b.signalStrength);
    }

    private static int compareMssDesc(Alert a, Alert b) {
        return Integer.compare(b.signalStrength, a.signalStrength);
    }
}
