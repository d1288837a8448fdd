/*
 * Shows a list of top alerts read from JBV1App.primaryDatabase, ranked by distance, elapsed time
 * or speed and narrowed by seven band flags. onCreate reads unit preferences and the starting sort
 * key from the intent's TITLE extra, then calls reloadAlerts. reloadAlerts runs LoadAlertsTask,
 * whose background query fills a list that showResults hands to a new SpeedLogAdapter on the UI
 * thread. Clicks on column headers re-sort that same list in place and use the header text itself
 * to remember direction. Menu items change the sort key or band flags and reload; tapping a row
 * opens AlertLogAlertActivity, and an export action sends the listed alerts' timestamps to the
 * database on a separate thread.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class AlertLogTopActivity extends AppCompatActivity
{
    /**
     * Each band flag is passed unchanged to the three database queries. bandFilter1 through
     * bandFilter7 are set from the checked state of the menu items toggleBandLaser,
     * toggleBandLaserRVF, toggleBandX, toggleBandK, toggleBandKA, toggleBandKaRVF and
     * toggleBandMRDR, in that order, and all start false.
     */
    boolean bandFilter1 = false;
    boolean bandFilter2 = false;
    boolean bandFilter3 = false;
    boolean bandFilter4 = false;
    boolean bandFilter5 = false;
    boolean bandFilter6 = false;
    boolean bandFilter7 = false;

    private RecyclerView recyclerView;

    private ProgressBar progressBar;
    /**
     * The three sort menu items are looked up in onCreateOptionsMenu and stay null until then;
     * onOptionsItemSelected swaps their icons to mark the chosen sort.
     */
    private MenuItem distanceMenuItem;
    private MenuItem etMenuItem;
    private MenuItem speedMenuItem;
    /**
     * Column headers also hold sort state: each sortBy method compares its header's text with an
     * arrow-marked label to pick the next direction, so header text must only be set in the forms
     * those methods expect.
     */
    private TextView dateHeader;
    private TextView freqHeader;
    private TextView columnAHeader;
    private TextView mssHeader;
    private TextView etHeader;
    private TextView speedHeader;
    private TextView distanceHeader;

    /**
     * Row cap handed to every getTopBy query.
     */
    private int limit = 10000;

    /**
     * Chooses which getTopBy query runs: "ET" and "Speed" pick their own queries, and any other
     * value falls through to distance. It is also forwarded as the TITLE extra when a row is
     * opened.
     */
    private String  sortKey    = "Distance";
    /**
     * Unit labels shown in the speed and distance headers. onCreate swaps them to km/h and km when
     * the useEnglish preference is false, and the speed and distance sort methods build their
     * arrow labels from them.
     */
    private String  speedUnit ="MPH";
    private String  distanceUnit ="Miles";
    /**
     * 2 for ET, 3 for Speed and 4 for distance, matching sortKey. It is passed to SpeedLogAdapter
     * and used by showResults to put the down arrow on the matching header.
     */
    private int     sortMode = 0;

    /**
     * True when useEnglish is false; handed to each new SpeedLogAdapter.
     */
    boolean metric;




    /**
     * Raw list of Alert objects that showResults replaces on each load and the header handlers
     * sort in place. It stays null until the first load finishes.
     */
    ArrayList alerts           = null;

    private SpeedLogAdapter adapter;

    /**
     * Read from the alertLogOrientationGradient preference, default true. When it is set, each
     * loaded alert gets a background from getOrientationGradient.
     */
    boolean gradientEnabled = true;

    protected void onProgress(Void... result)
    {

    }
    /**
     * Starts a fresh load with the current sortKey and band flags; loadAlerts receives the string
     * argument and does not use it. Called from onCreate and after every sort or band menu change.
     */
    protected void reloadAlerts()
    {
        (new LoadAlertsTask()).execute(new String[]{""});
    }

    /**
     * Raw AsyncTask: doInBackground runs loadAlerts off the UI thread and onPostExecute runs
     * showResults on it. The progress bar is shown in onPreExecute and hidden at the end of
     * showResults. Results travel in the task's own fields; the return value is only a marker
     * string.
     */
    private class LoadAlertsTask extends AsyncTask
    {
        private ArrayList loaded;
        private int loadedSortMode;

        @Override protected Object doInBackground(final Object[] objects)
        {
            return loadAlerts((String[]) objects);
        }

        @Override protected void onPostExecute(final Object o)
        {
            showResults((String) o);
        }

        @Override protected void onPreExecute()
        {
            AlertLogTopActivity.this.progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override protected void onProgressUpdate(final Object[] values)
        {
            AlertLogTopActivity.this.onProgress((Void[]) values);
        }

        /**
         * This runs on the background thread. It reads sortKey, the band flags and gradientEnabled
         * as they stand when the task runs, and fills loaded and loadedSortMode. showResults
         * later copies both into alerts and sortMode on the UI thread.
         */
        protected String loadAlerts(String... params)
        {
            // Picks the query and the matching sort mode from sortKey. For example, "Speed" runs
            // getTopBySpeed and sets mode 3, while "Distance" or any unknown key runs
            // getTopByDistance with mode 4.
            switch (sortKey)
            {
                case "ET":
                    loaded = JBV1App.primaryDatabase.getTopByElapsedTime(limit,bandFilter1,bandFilter2,bandFilter3,bandFilter4,bandFilter5,bandFilter6,bandFilter7);
                    loadedSortMode = 2;
                    break;
                case "Speed":
                    loaded = JBV1App.primaryDatabase.getTopBySpeed(limit,bandFilter1,bandFilter2,bandFilter3,bandFilter4,bandFilter5,bandFilter6,bandFilter7);
                    loadedSortMode = 3;
                    break;
                default:
                    loaded = JBV1App.primaryDatabase.getTopByDistance(limit,bandFilter1,bandFilter2,bandFilter3,bandFilter4,bandFilter5,bandFilter6,bandFilter7);
                    loadedSortMode = 4;
            }
            if (gradientEnabled)
            {
                // One database lookup per alert, keyed by its timestamp, done here so it stays off
                // the UI thread.
                for (final Alert alert : (ArrayList<Alert>)loaded)
                {
                    alert.background = JBV1App.primaryDatabase.getOrientationGradient(alert.timestamp);
                }
            }
            return "Executed";
        }

        /**
         * Runs on the UI thread after loading and publishes the task's results to the activity. It
         * resets every header to its plain label, then marks the active sort column with a down
         * arrow, which makes the first click on that header sort ascending. A new adapter is built
         * each time, so any earlier header re-sort or highlight is discarded.
         */
        protected void showResults(String result)
        {
            alerts = loaded;
            sortMode = loadedSortMode;
            dateHeader.setText("Date");
            freqHeader.setText("Freq");
            columnAHeader.setText("A");
            mssHeader.setText("MSS");

            // loadAlerts only ever yields modes 2, 3 or 4, so one of these branches always runs.
            switch (sortMode)
            {
                case 2:
                    etHeader.setText(JBV1App.downArrow + "ET");
                    speedHeader.setText(speedUnit);
                    distanceHeader.setText(distanceUnit);
                    break;
                case 3:
                    speedHeader.setText(JBV1App.downArrow + speedUnit);
                    etHeader.setText("ET");
                    distanceHeader.setText(distanceUnit);
                    break;
                case 4:
                    distanceHeader.setText(JBV1App.downArrow + distanceUnit);
                    etHeader.setText("ET");
                    speedHeader.setText(speedUnit);
                    break;
            }
            // The adapter receives the same list object the sort methods reorder, so
            // notifyDataSetChanged is enough to show a new order.
            adapter = new SpeedLogAdapter(AlertLogTopActivity.this, alerts, metric,sortMode);
            adapter.setOnItemClickListener(rowClickListener);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(ProgressBar.GONE);
       }
    }

    /**
     * Toggles the date order. If the header reads "Date" followed by a down arrow, the list sorts
     * ascending and the header gets an up arrow; otherwise it sorts descending and gets a down
     * arrow. So the first click after a load gives newest first, and each later click flips it.
     * Does nothing until the first load has built an adapter.
     */
    private void sortByDate(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = (("Date" + JBV1App.downArrow).equals(dateHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareDateAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareDateDesc(a1,a2));
        }

        // Date is the only column whose arrow goes after the label; the other sort methods put it
        // in front.
        String column = "Date" + (sortAscending ? JBV1App.upArrow : JBV1App.downArrow);

        dateHeader.setText(column);

        freqHeader.setText("Freq");
        columnAHeader.setText("A");
        mssHeader.setText("MSS");
        etHeader.setText("ET");
        speedHeader.setText(speedUnit);
        distanceHeader.setText(distanceUnit);

        adapter.notifyDataSetChanged();
    }
    private static int compareDateAsc(Alert a1, Alert a2) {return Long.compare(a1.timestamp, a2.timestamp);}
    private static int compareDateDesc(Alert a1, Alert a2) {return Long.compare(a2.timestamp, a1.timestamp);}

    /**
     * Same toggle as the other headers, with the arrow as a prefix: a header of down arrow plus
     * "Freq" means the next sort is ascending, and any other text means descending. After a load
     * the header reads plain "Freq", so the first click sorts highest frequency first.
     */
    private void sortByFreq(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = ((JBV1App.downArrow + "Freq").equals(freqHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareFreqAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareFreqDesc(a1,a2));
        }

        // Every other header is reset to its plain label so only one column carries an arrow.
        String column = (sortAscending ? JBV1App.upArrow : JBV1App.downArrow) + "Freq";

        dateHeader.setText("Date");
        freqHeader.setText(column);
        columnAHeader.setText("A");
        mssHeader.setText("MSS");
        etHeader.setText("ET");
        speedHeader.setText(speedUnit);
        distanceHeader.setText(distanceUnit);

        adapter.notifyDataSetChanged();
    }
    private static int compareFreqAsc(Alert a1, Alert a2) {return Long.compare(a1.frequency, a2.frequency);}
    private static int compareFreqDesc(Alert a1, Alert a2) {return Long.compare(a2.frequency, a1.frequency);}

    /**
     * Sorts by shortName using the same prefix-arrow toggle as the frequency column.
     */
    private void sortByAlert(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = ((JBV1App.downArrow + "A").equals(columnAHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareAlertAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareAlertDesc(a1,a2));
        }

        String column = (sortAscending ? JBV1App.upArrow : JBV1App.downArrow) + "A";

        dateHeader.setText("Date");
        freqHeader.setText("Freq");
        columnAHeader.setText(column);
        mssHeader.setText("MSS");
        etHeader.setText("ET");
        speedHeader.setText(speedUnit);
        distanceHeader.setText(distanceUnit);

        adapter.notifyDataSetChanged();
    }
    /**
     * Orders by String.compareTo, which is case-sensitive by character code. Alerts with a null
     * shortName sort after all named ones, and two nulls compare equal.
     */
    private static int compareAlertAsc(Alert a1, Alert a2)
    {
        if (a1.shortName == null) return (a2.shortName == null) ? 0 : 1;
        if (a2.shortName == null) return -1;
        String s1 = a1.shortName;
        String s2 = a2.shortName;
        return s1.compareTo(s2);
    }
    /**
     * Exact reverse of compareAlertAsc: names run from high to low and null names come first,
     * since a non-null a1 against a null a2 returns 1.
     */
    private static int compareAlertDesc(Alert a1, Alert a2)
    {
        if (a2.shortName == null) return (a1.shortName == null) ? 0 : 1;
        if (a1.shortName == null) return -1;
        String s2 = a1.shortName;
        String s1 = a2.shortName;
        return s1.compareTo(s2);
    }


    /**
     * Sorts by signalStrength with the prefix-arrow toggle.
     */
    private void sortByMss(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = ((JBV1App.downArrow + "MSS").equals(mssHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareMssAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareMssDesc(a1,a2));
        }

        String column = (sortAscending ? JBV1App.upArrow : JBV1App.downArrow) + "MSS";

        dateHeader.setText("Date");
        freqHeader.setText("Freq");
        columnAHeader.setText("A");
        mssHeader.setText(column);
        etHeader.setText("ET");
        speedHeader.setText(speedUnit);
        distanceHeader.setText(distanceUnit);

        adapter.notifyDataSetChanged();
    }
    private static int compareMssAsc(Alert a1, Alert a2) {return Integer.compare(a1.signalStrength, a2.signalStrength);}
    private static int compareMssDesc(Alert a1, Alert a2) {return Integer.compare(a2.signalStrength, a1.signalStrength);}

    /**
     * Sorts by the lastSeen field with the prefix-arrow toggle. After an ET load the header starts
     * as down arrow plus "ET", so the first click sorts ascending.
     */
    private void sortByEt(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = ((JBV1App.downArrow + "ET").equals(etHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareEtAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareEtDesc(a1,a2));
        }

        String column = (sortAscending ? JBV1App.upArrow : JBV1App.downArrow) + "ET";

        dateHeader.setText("Date");
        freqHeader.setText("Freq");
        columnAHeader.setText("A");
        mssHeader.setText("MSS");
        etHeader.setText(column);
        speedHeader.setText(speedUnit);
        distanceHeader.setText(distanceUnit);

        adapter.notifyDataSetChanged();
    }
    private static int compareEtAsc(Alert a1, Alert a2) {return Long.compare(a1.lastSeen, a2.lastSeen);}
    private static int compareEtDesc(Alert a1, Alert a2) {return Long.compare(a2.lastSeen, a1.lastSeen);}

    /**
     * The expected label is built from speedUnit, so the comparison still matches in metric mode,
     * for example down arrow plus "km/h".
     */
    private void sortBySpeed(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = ((JBV1App.downArrow + speedUnit).equals(speedHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareSpeedAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareSpeedDesc(a1,a2));
        }

        String column = (sortAscending ? JBV1App.upArrow : JBV1App.downArrow) + speedUnit;

        dateHeader.setText("Date");
        freqHeader.setText("Freq");
        columnAHeader.setText("A");
        mssHeader.setText("MSS");
        etHeader.setText("ET");
        speedHeader.setText(column);
        distanceHeader.setText(distanceUnit);

        adapter.notifyDataSetChanged();
    }
    private static int compareSpeedAsc(Alert a1, Alert a2) {return Double.compare(a1.distance, a2.distance);}
    private static int compareSpeedDesc(Alert a1, Alert a2) {return Double.compare(a2.distance, a1.distance);}

    /**
     * Same toggle, keyed on distanceUnit. After a distance load the header starts as down arrow
     * plus the unit, so the first click sorts ascending and the next flips back.
     */
    private void sortByDistance(View view)
    {
        if (adapter == null) return;
        boolean sortAscending = ((JBV1App.downArrow + distanceUnit).equals(distanceHeader.getText().toString()));

        if (sortAscending)
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareDistanceAsc(a1,a2));
        } else
        {
            alerts.sort((Comparator<Alert>) (Alert a1, Alert a2) -> compareDistanceDesc(a1,a2));
        }

        String column = (sortAscending ? JBV1App.upArrow : JBV1App.downArrow) + distanceUnit;

        dateHeader.setText("Date");
        freqHeader.setText("Freq");
        columnAHeader.setText("A");
        mssHeader.setText("MSS");
        etHeader.setText("ET");
        speedHeader.setText(speedUnit);
        distanceHeader.setText(column);

        adapter.notifyDataSetChanged();
    }
    private static int compareDistanceAsc(Alert a1, Alert a2) {return Long.compare(a1.duration, a2.duration);}
    private static int compareDistanceDesc(Alert a1, Alert a2) {return Long.compare(a2.duration, a1.duration);}

    /**
     * Shared listener given to every adapter. It expects each row view's tag to be its
     * RecyclerView.ViewHolder and reads that holder's current adapter position.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            int     index;

            index = ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition();

            // getAdapterPosition returns -1 while a row has no position, and the bounds check also
            // rejects any position outside the current list, so such clicks are ignored.
            if ((index >= 0) && (index < alerts.size()))
            {
                // Highlight row

                v.setBackgroundColor(0xff1f1f1f);

                adapter.markHighlighted(((Alert)alerts.get(index)).timestamp);
                // The alert's note field is passed as the date argument to openAlertDetail.
                AlertLogTopActivity.this.openAlertDetail(((Alert)alerts.get(index)).timestamp,((Alert)alerts.get(index)).note);
            }
        }
    };

    /**
     * Starts AlertLogAlertActivity with the alert's timestamp as ALERT_ID, the first five
     * characters of date as DATE, and the current sortKey as TITLE. date must be non-null and at
     * least five characters long, or the call throws.
     */
    protected void openAlertDetail(long primaryKey, String date)
    {
        Intent intent = new Intent(this, AlertLogAlertActivity.class);
        intent.putExtra("ALERT_ID", primaryKey);
        intent.putExtra("DATE", date.substring(0,5));
        intent.putExtra("TITLE",sortKey);
        AlertLogTopActivity.this.startActivity(intent);
    }

    /**
     * Back ends this activity directly; the Up button in onOptionsItemSelected routes here too.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Setting the adapter again makes the RecyclerView drop and rebind its rows under the new
     * configuration. adapter may still be null if no load has finished.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Edge-to-edge with dark system bars is enabled before super.onCreate, and
        // applyInsetsDefault is then applied to the root view.
        EdgeToEdge.enable(this, SystemBarStyle.dark(0xff000000));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_speed);

// set up toolbar

        final View root = findViewById(R.id.speedRoot);

        JBV1Util.applyInsetsDefault(root);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException at once if no support action bar was set.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(this::scrollToTop);

        progressBar      = findViewById  (R.id.progressBar);

        // Preferences are read before the headers are labelled and before the load starts, since
        // both use the unit strings, metric and gradientEnabled.
        gradientEnabled = JBV1App.defaultPrefs.getBoolean("alertLogOrientationGradient",true);
        metric = !JBV1App.defaultPrefs.getBoolean("useEnglish",true);
        if (metric)
        {
            speedUnit="km/h";
            distanceUnit="km";
        }

        try
        {
            // A missing or empty TITLE extra falls back to distance ranking.
            sortKey=getIntent().getStringExtra("TITLE");
            if(sortKey==null||"".equals(sortKey)) {sortKey="Distance";}
        }
        catch (Exception e)
        {
            sortKey="Distance";

        }
        // The initial sortMode mirrors the mapping in loadAlerts; showResults overwrites it with
        // the loaded mode when the task finishes.
        switch (sortKey)
        {
            case "ET":
                sortMode=2;
                break;
            case "Speed":
                sortMode=3;
                break;
            default:
                sortMode=4;
        }
        setTitle("Top 100");
        dateHeader  = findViewById  (R.id.dateHeader);
        freqHeader = findViewById  (R.id.freqHeader);
        columnAHeader   = findViewById  (R.id.columnAHeader);
        mssHeader  = findViewById  (R.id.mssHeader);
        etHeader  = findViewById  (R.id.etHeader);
        speedHeader   = findViewById  (R.id.speedHeader);
        distanceHeader   = findViewById  (R.id.distanceHeader);
        speedHeader.setText(speedUnit);
        distanceHeader.setText(distanceUnit);

        recyclerView     = findViewById  (R.id.speedList);
         recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this));

        // The load starts before the header listeners are attached. Clicks that arrive before it
        // finishes are ignored because adapter is still null.
        reloadAlerts();

// set column header listeners

        dateHeader      .setOnClickListener(this::sortByDate);
        freqHeader     .setOnClickListener(this::sortByFreq);
        columnAHeader       .setOnClickListener(this::sortByAlert);
        mssHeader      .setOnClickListener(this::sortByMss);
        etHeader      .setOnClickListener(this::sortByEt);
        speedHeader       .setOnClickListener(this::sortBySpeed);
        distanceHeader       .setOnClickListener(this::sortByDistance);
    }

    /**
     * Keeps references to the three sort items for onOptionsItemSelected, so the menu resource
     * must contain all three ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_alert_log_lead,menu);

        distanceMenuItem = menu.findItem(R.id.optionsDistance);
        etMenuItem       = menu.findItem(R.id.optionsTime);
        speedMenuItem    = menu.findItem(R.id.optionsSpeed);

        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int    itemId;

        itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            AlertLogTopActivity.this.onBackPressed();
        }
        else if (itemId == R.id.optionsDistance)
        {
            // Each sort choice sets its own item's highlighted icon and plain icons on the other
            // two, then reloads. For example, choosing ET sets sortKey to "ET", and showResults
            // then applies mode 2.
            sortKey = "Distance";

            distanceMenuItem.setIcon(R.drawable.iconamoon_arrow_down_2_sharp_2);
            speedMenuItem.setIcon(R.drawable.iconamoon_gauge_thin_2);
            etMenuItem.setIcon(R.drawable.iconamoon_history_thin_2);
            reloadAlerts();
        }
        else if (itemId == R.id.optionsTime)
        {
            sortKey = "ET";

            distanceMenuItem.setIcon(R.drawable.iconamoon_location_thin_2);
            speedMenuItem.setIcon(R.drawable.iconamoon_gauge_thin_2);
            etMenuItem.setIcon(R.drawable.iconamoon_history_fill);
            reloadAlerts();
        }
        else if (itemId == R.id.optionsSpeed)
        {
            sortKey = "Speed";

            distanceMenuItem.setIcon(R.drawable.iconamoon_location_thin_2);
            speedMenuItem.setIcon(R.drawable.iconamoon_gauge_fill);
            etMenuItem.setIcon(R.drawable.iconamoon_history_thin_2);
            reloadAlerts();
        }
        else if (itemId == R.id.toggleBandLaser)
        {
            // Band items are toggled by hand: the checked state is flipped and copied into the
            // band flag, then a reload runs with the new flag before MenuHelper handles the item.
            item.setChecked(!item.isChecked());
            bandFilter1=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if (itemId == R.id.toggleBandLaserRVF)
        {
            item.setChecked(!item.isChecked());
            bandFilter2=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if (itemId == R.id.toggleBandX)
        {
            item.setChecked(!item.isChecked());
            bandFilter3=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if (itemId == R.id.toggleBandK)
        {
            item.setChecked(!item.isChecked());
            bandFilter4=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if (itemId == R.id.toggleBandKA)
        {
            item.setChecked(!item.isChecked());
            bandFilter5=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if (itemId == R.id.toggleBandKaRVF)
        {
            item.setChecked(!item.isChecked());
            bandFilter6=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if (itemId == R.id.toggleBandMRDR)
        {
            item.setChecked(!item.isChecked());
            bandFilter7=item.isChecked();
            reloadAlerts();
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }
        else if(itemId==R.id.exportAll)
        {
            // Export works on the list as currently loaded and sorted.
            showExportDialog();
        }
        else
        {
            // Items not matched here go to MenuHelper, whose return value becomes this method's
            // result.
            return(MenuHelper.setupCollapsibleActionView(this, item));
        }

        return (true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return(true);
    }
/**
 * Collects the timestamp of every listed alert as its key, in current display order, and asks for
 * confirmation with the count in the title. Nothing happens when no list is loaded or the list is
 * empty.
 */
private void showExportDialog()
{
    ArrayList<Long>primaryKeys=new ArrayList<Long>();
    if(alerts!=null&&!alerts.isEmpty())
    {
        for(Alert a:(ArrayList<Alert>)alerts)
        {
            primaryKeys.add(a.timestamp);
        }
        // A final reference so the OK lambda can capture the key list.
        final List pk2=primaryKeys;
        final AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("EXPORT ("+primaryKeys.size()+")");
        builder.setPositiveButton("OK", (dialog,which)->onExportConfirmed(pk2,dialog,which));
        builder.setNegativeButton("Cancel", (dialog,which)->dismissDialog(dialog,which));
        builder.create().show();
    }
}
    private static void dismissDialog(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
    }
    /**
     * Export runs on a new plain thread so the database work stays off the UI thread. The toast is
     * shown at once, without waiting for that thread.
     */
    private void onExportConfirmed(final List primaryKeys,final DialogInterface dialog,final int which)
    {
        new Thread(()->exportList(primaryKeys)).start();
        Toast.makeText(this,"Exported",Toast.LENGTH_SHORT).show();

        dialog.dismiss();
    }
    /**
     * Runs on the export thread and passes the keys, false and this activity to exportAlerts.
     */
    private void exportList(List primaryKeys)
    {
        JBV1App.primaryDatabase.exportAlerts(primaryKeys,false,this);
    }
    /**
     * Attached to toolbar clicks in onCreate.
     */
    private void scrollToTop(View view)
    {
        recyclerView.scrollToPosition(0);
    }
}
