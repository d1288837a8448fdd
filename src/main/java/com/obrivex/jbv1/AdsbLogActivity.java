/*
 * Shows the stored ADS-B log in a RecyclerView, loading rows from JBV1App.primaryDatabase on a
 * background AsyncTask and handing them to a HitListAdapter. The options menu sets three integer
 * filters (protocol, altitude, direction), and every change calls reloadLog. reloadLog's
 * FilterLoadTask queries with the current filter values, builds a fresh adapter and rewrites the
 * filter summary. Tapping a column header sorts the current adapter and moves the arrow marker to
 * that header. The delete menu item asks for confirmation, then DeleteLogTask clears the log and
 * chains into reloadLog. onCreate must bind every view field before its closing reloadLog call,
 * because the tasks' callbacks use them.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Objects;

public class AdsbLogActivity extends AppCompatActivity {

    /**
     * Shows the active filters as comma-separated labels, or ALL, and is rewritten at the end of
     * each load.
     */
    private TextView filterSummary;
    /**
     * Changed only when metric units are chosen, to label the range column in km.
     */
    private TextView rangeHeader;

    /**
     * The six sortable column headers; their text doubles as sort state, since each click handler
     * reads its own header's text to pick the direction and resets the other five to plain labels.
     */
    private TextView dateHeader;
    private TextView countHeader;
    private TextView maxAltHeader;
    private TextView minAltHeader;
    private TextView maxRangeHeader;
    private TextView minRangeHeader;

    /**
     * Builds a two-button dialog; only OK leads to deletion, through onDeleteConfirmed and
     * deleteLog.
     */
    private void showDeleteConfirm () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("DELETE ADS-B LOG");
        builder.setMessage("Are you sure?  This cannot be undone!");
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setPositiveButton("OK",
                (DialogInterface dialog, int whichButton) -> onDeleteConfirmed(dialog, whichButton));
        builder.setNegativeButton("Cancel",
                (DialogInterface dialog, int whichButton) -> onDeleteCancelled(dialog, whichButton));

        builder.create().show();
    }

    /**
     * Starts the asynchronous delete without dismissing explicitly; AlertDialog closes itself
     * after a button press.
     */
    private void onDeleteConfirmed (DialogInterface dialog, int whichButton) {
        deleteLog();
    }

    private static void onDeleteCancelled (DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Attached to the toolbar in onCreate, so tapping the bar jumps the list back to its first
     * row.
     */
    private void scrollToTop(View view) {
        logList.scrollToPosition(0);
    }

    /**
     * Toggles the date sort: if the header already reads Date plus downArrow, the sort runs
     * descending and the label becomes Date plus upArrow; otherwise it sorts ascending and shows
     * downArrow. Example: a first tap on plain Date calls sortByName(false) and shows the down
     * arrow, the next tap calls sortByName(true) and shows the up arrow, and a third goes back to
     * false. Any exception, such as logAdapter still being null before the first load finishes, is
     * swallowed before any header text changes.
     */
    private void onDateHeaderClick (View v) {
        try {
            boolean descending = ("Date" + JBV1App.downArrow).equals(dateHeader.getText().toString());
            logAdapter.sortByName(descending);

            String s = "Date" + (descending ? JBV1App.upArrow : JBV1App.downArrow);

            dateHeader.setText(s);
            countHeader.setText("#");
            maxAltHeader.setText("Max");
            minAltHeader.setText("Min");
            maxRangeHeader.setText("Max");
            minRangeHeader.setText("Min");
        } catch (Exception ignored) {}
    }

    /**
     * Same toggle as the date header, but the arrow is placed before the # and the sort goes
     * through sortByCode.
     */
    private void onCountHeaderClick (View view) {
        try {
            boolean descending = (JBV1App.downArrow + "#").equals(countHeader.getText().toString());
            logAdapter.sortByCode(descending);

            String s = (descending ? JBV1App.upArrow : JBV1App.downArrow) + "#";

            dateHeader.setText("Date");
            countHeader.setText(s);
            maxAltHeader.setText("Max");
            minAltHeader.setText("Min");
            maxRangeHeader.setText("Max");
            minRangeHeader.setText("Min");
        } catch (Exception ignored) {}
    }

    private void onMaxAltHeaderClick (View v) {
        // sort by MAX ALT:
        try {
            // Compares only this view's text, so an arrow on the other Max header (range) has no
            // effect on the direction chosen here; the sort goes to sortByDistance.
            boolean descending = (JBV1App.downArrow + "Max").equals(maxAltHeader.getText().toString());
            logAdapter.sortByDistance(descending);

            String s = (descending ? JBV1App.upArrow : JBV1App.downArrow) + "Max";

            dateHeader.setText("Date");
            countHeader.setText("#");
            maxAltHeader.setText(s);
            minAltHeader.setText("Min");
            maxRangeHeader.setText("Max");
            minRangeHeader.setText("Min");
        } catch (Exception ignored) {}
    }

    private void onMinAltHeaderClick (View v) {
        // sort by MIN ALT:
        try {
            // Same pattern for the Min altitude header, sorting through sortByRange.
            boolean descending = (JBV1App.downArrow + "Min").equals(minAltHeader.getText().toString());
            logAdapter.sortByRange(descending);

            String s = (descending ? JBV1App.upArrow : JBV1App.downArrow) + "Min";

            dateHeader.setText("Date");
            countHeader.setText("#");
            maxAltHeader.setText("Max");
            minAltHeader.setText(s);
            maxRangeHeader.setText("Max");
            minRangeHeader.setText("Min");
        } catch (Exception ignored) {}
    }

    private void onMaxRangeHeaderClick (View v) {
        // sort by MAX DIST:
        try {
            // The Max range header sorts through sortByCount with the same arrow toggle.
            boolean descending = (JBV1App.downArrow + "Max").equals(maxRangeHeader.getText().toString());
            logAdapter.sortByCount(descending);

            String s = (descending ? JBV1App.upArrow : JBV1App.downArrow) + "Max";

            dateHeader.setText("Date");
            countHeader.setText("#");
            maxAltHeader.setText("Max");
            minAltHeader.setText("Min");
            maxRangeHeader.setText(s);
            minRangeHeader.setText("Min");
        } catch (Exception ignored) {
        }
    }

    private void onMinRangeHeaderClick (View v) {
        // sort by MIN DIST:
        try {
            // The Min range header sorts through sortByTotal; if the sort throws, the catch leaves
            // every header as it was.
            boolean descending = (JBV1App.downArrow + "Min").equals(minRangeHeader.getText().toString());
            logAdapter.sortByTotal(descending);

            String s = (descending ? JBV1App.upArrow : JBV1App.downArrow) + "Min";

            dateHeader.setText("Date");
            countHeader.setText("#");
            maxAltHeader.setText("Max");
            minAltHeader.setText("Min");
            maxRangeHeader.setText("Max");
            minRangeHeader.setText(s);
        } catch (Exception ignored) {
        }
    }

    /**
     * Null until the first FilterLoadTask finishes; each load replaces it with a new adapter built
     * from the freshly loaded list.
     */
    private HitListAdapter logAdapter = null;
    /**
     * Written by FilterLoadTask on its background thread and read in onPostExecute on the UI
     * thread after doInBackground has returned.
     */
    private ArrayList logEntries = null;
    private RecyclerView logList;
    private ProgressBar loadingBar;

    /**
     * Captured in onCreateOptionsMenu or onPrepareOptionsMenu so that setMenuItemChecked can reach
     * sibling filter items.
     */
    private Menu optionsMenu;
  
    /**
     * Filter codes passed to loadAdsbLog. Altitude: 0 none, 1 up to 5000 ft, 2 above 5000 ft.
     * Direction: 0 none, 1 front, 2 side, 3 rear. Protocol: 0 none, 1090 or 978.
     */
    int altitudeFilter = 0;
    int directionFilter = 0;
    int protocolFilter = 0;

    /**
     * Does nothing if the menu has not been created yet or the id is not in it.
     */
    private void setMenuItemChecked (int id, boolean checked) {
        if (optionsMenu != null) {
            MenuItem mi = optionsMenu.findItem(id);

            if (mi != null)
                mi.setChecked(checked);
        }
    }
  
    /**
     * Shows the progress bar, deletes the log off the UI thread, then hides the bar and starts a
     * reload so the list reflects the now empty log.
     */
    private class DeleteLogTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            JBV1App.primaryDatabase.deleteAdsbLog();
            return "Executed";
        }
      
        protected void onPostExecute(String result) {
            loadingBar.setVisibility(View.GONE);
            reloadLog();
        }
      
        protected void onProgressUpdate(Void... progress) { }
      
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }        
    }
  
    private class FilterLoadTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            // Uses the filter values as they stand when the background work runs, not when the
            // task was created.
            logEntries = JBV1App.primaryDatabase.loadAdsbLog(altitudeFilter, directionFilter, protocolFilter);

            return "Executed";
        }
      
        protected void onPostExecute(String result) {
            loadingBar.setVisibility(View.GONE);

            // A new adapter per load; the header sort labels are not touched here.
            logAdapter = new HitListAdapter(AdsbLogActivity.this, logEntries);

            logList.setAdapter(logAdapter);

            String proto = "";
            String alt = "";
            String dir = "";

            // Builds each label from its filter code; codes outside the handled values give an
            // empty label, which is left out of the summary.
            if (protocolFilter == 1090)
                proto = "1090";
            else if (protocolFilter == 978)
                proto = "978";

            if (altitudeFilter == 1)
                alt = "\u22645000 ft";
            else if (altitudeFilter == 2)
                alt = ">5000 ft";

            if (directionFilter == 1)
                dir = "Front";
            else if (directionFilter == 2)
                dir = "Side";
            else if (directionFilter == 3)
                dir = "Rear";

            // Every present label gets a leading comma and space, and the first two characters are
            // cut afterwards. Example: protocol 978, altitude 2 and direction 0 give ", 978, >5000
            // ft", trimmed to "978, >5000 ft"; with all three labels empty the text is ALL.
            String sCombined = "";

            if (proto.length() > 0)
                sCombined += ", " + proto;

            if (alt.length() > 0)
                sCombined += ", " + alt;

            if (dir.length() > 0)
                sCombined += ", " + dir;

            if (sCombined.length() == 0)
                sCombined = "ALL";
            else
                sCombined = sCombined.substring(2);

            filterSummary.setText(sCombined);
        }              
      
        protected void onProgressUpdate(Void... progress) { }
      
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }        
    }  

    /**
     * Creates a new task on each call because an AsyncTask instance can execute only once.
     */
    protected void deleteLog() {
        DeleteLogTask task = new DeleteLogTask();
        task.execute("");
    }

    protected void reloadLog() {
        FilterLoadTask task = new FilterLoadTask();
        task.execute("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window is set up edge to edge with dark system bars
        // before the content view is attached.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.adsb_log);

        // Pads the root view for the system bar insets, since content now draws under the bars.
        JBV1Util.applyInsetsDefault(findViewById(R.id.adsb_log_root));

        Toolbar toolbar = findViewById(R.id.adsblog_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Throws if the theme supplies no action bar; the home arrow it enables is handled as back
        // in onOptionsItemSelected.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(this::scrollToTop);

        loadingBar = findViewById(R.id.loadingPanel);
        filterSummary = findViewById(R.id.filterSummary);
        rangeHeader = findViewById(R.id.rangeHeader);

        dateHeader = findViewById(R.id.dateHeader);
        countHeader = findViewById(R.id.countHeader);
        maxAltHeader = findViewById(R.id.maxAltHeader);
        minAltHeader = findViewById(R.id.minAltHeader);
        maxRangeHeader = findViewById(R.id.maxRangeHeader);
        minRangeHeader = findViewById(R.id.minRangeHeader);


        // useEnglish defaults to true, so metric applies only when that preference is stored as
        // false; here it changes only the range header label.
        boolean useMetric = !JBV1App.defaultPrefs.getBoolean("useEnglish", true);

        if (useMetric)
            rangeHeader.setText("RANGE (km)");

        dateHeader.setOnClickListener(this::onDateHeaderClick);
        countHeader.setOnClickListener(this::onCountHeaderClick);
        maxAltHeader.setOnClickListener(this::onMaxAltHeaderClick);
        minAltHeader.setOnClickListener(this::onMinAltHeaderClick);
        maxRangeHeader.setOnClickListener(this::onMaxRangeHeaderClick);
        minRangeHeader.setOnClickListener(this::onMinRangeHeaderClick);

        logList = findViewById(R.id.logList);
        logList.setLayoutManager(new LinearLayoutManager(this));
        logList.addItemDecoration(new DividerDecoration(this));

        // Runs last, so every view the task callbacks touch is already bound.
        reloadLog();
    } 

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.debugsettingsmenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Keeps the menu reference if onCreateOptionsMenu did not store one.
        if (optionsMenu == null) {
            optionsMenu = menu;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
          
            case R.id.deletClicks:
                showDeleteConfirm();
                return true;
        
            // Each filter item toggles its own check. Checking it unchecks the other items of its
            // group and sets the filter code; unchecking resets the code to 0; either way the log
            // is reloaded. The protocol items leave filt_allMust alone, while the altitude and
            // direction items uncheck it.
            case R.id.filt_1090:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_978, false);
                
                    protocolFilter = 1090;
                } else {
                    protocolFilter = 0;
                }
                reloadLog();
                return true;
            
            case R.id.filt_978:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_1090, false);
                
                    protocolFilter = 978;
                } else {
                    protocolFilter = 0;
                }
                reloadLog();
                return true;
          
            case R.id.filt_le5000:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_allMust, false);
                    setMenuItemChecked(R.id.filt_gt5000, false);
                
                    altitudeFilter = 1;
                } else {
                    altitudeFilter = 0;
                }
                reloadLog();
                return true;
          
            case R.id.filt_gt5000:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_allMust, false);
                    setMenuItemChecked(R.id.filt_le5000, false);
                
                    altitudeFilter = 2;
                } else {
                    altitudeFilter = 0;
                }
                reloadLog();
                return true;
          
            case R.id.filt_front:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_allMust, false);
                    setMenuItemChecked(R.id.filt_side, false);
                    setMenuItemChecked(R.id.filt_rear, false);
                
                    directionFilter = 1;
                } else {
                    directionFilter = 0;
                }
                reloadLog();
                return true;
          
            case R.id.filt_side:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_allMust, false);
                    setMenuItemChecked(R.id.filt_front, false);
                    setMenuItemChecked(R.id.filt_rear, false);
                
                    directionFilter = 2;
                } else {
                    directionFilter = 0;
                }
                reloadLog();
                return true;
          
            case R.id.filt_rear:
                item.setChecked(!item.isChecked());
            
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.filt_allMust, false);
                    setMenuItemChecked(R.id.filt_front, false);
                    setMenuItemChecked(R.id.filt_side, false);
                
                    directionFilter = 3;
                } else {
                    directionFilter = 0;
                }
                reloadLog();
                return true;
          
            // Stays checked and clears every other filter item. It reloads only when some filter
            // was set, so tapping it with no filters active skips the query.
            case R.id.filt_allMust:
                item.setChecked(true);
            
                setMenuItemChecked(R.id.filt_1090, false);
                setMenuItemChecked(R.id.filt_978, false);
            
                setMenuItemChecked(R.id.filt_le5000, false);
                setMenuItemChecked(R.id.filt_gt5000, false);
            
                setMenuItemChecked(R.id.filt_front, false);
                setMenuItemChecked(R.id.filt_side, false);
                setMenuItemChecked(R.id.filt_rear, false);
            
                if (protocolFilter > 0 || altitudeFilter > 0 || directionFilter > 0) {
                    protocolFilter = 0;
                    altitudeFilter = 0;
                    directionFilter = 0;
              
                    reloadLog();
                }
                return true;                
        }
    
        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }      
}
