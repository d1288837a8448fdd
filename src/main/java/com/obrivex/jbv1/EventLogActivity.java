/*
 * Shows the app's event log as a list, filtered by eight category flags. onCreate sets up the
 * toolbar, header views and list, may replace the default flags from intent extras, and then
 * starts a LogLoadTask. Each filter toggle in the options menu also starts one. The task shows a
 * progress bar and a status line naming the active filters, and queries the primary database with
 * the flags off the UI thread into the shared items field. Back on the UI thread it builds a new
 * LogEntryAdapter from those items. Tapping the toolbar scrolls to the top, and tapping the date
 * header reverses the time sort.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Objects;

public class EventLogActivity extends AppCompatActivity {

    private Menu _menu;
    private String deviceInfo;
    private String versionName;

    /**
     * Default filter set is auto start, memory and V1 on, the rest off. onCreate may override it
     * from intent extras, and the menu toggles each flag.
     */
    private boolean filterAudio = false;
    private boolean filterAutoStart = true;
    private boolean filterMemory = true;
    private boolean filterV1 = true;
    private boolean filterService = false;
    private boolean filterSpeech = false;
    private boolean filterOther = false;
    private boolean filterObd = false;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LogEntryAdapter adapter = null;
    /**
     * Written by LogLoadTask.doInBackground on a worker thread and read by onPostExecute on the UI
     * thread.
     */
    private ArrayList items = null;

    private TextView dateView;
    private TextView statusView;

    private void scrollToTop(final View view) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Reads the current arrow on the date header to pick the new sort direction. A down arrow
     * sorts with true and switches to an up arrow; anything else sorts with false and switches to
     * a down arrow. The catch also covers a tap before the first load finishes, while adapter is
     * still null.
     */
    private void toggleDateFormat(final View view) {
        try {
            String displayDate = dateView.getText().toString();
            boolean isWeekdays = ("Date" + JBV1App.downArrow).equals(displayDate);
            adapter.sortByTime(isWeekdays);
            displayDate = "Date" + (isWeekdays ? JBV1App.upArrow : JBV1App.downArrow);
            dateView.setText(displayDate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call starts a new load, so toggling several filters quickly queues several loads, and
     * each one replaces the adapter when it ends.
     */
    protected void reloadLog() {
        new LogLoadTask().execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled with black dark-style system bars before super.onCreate, and the
        // root layout then gets the default inset padding.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_log);

        // Apply nav bar insets
        View rootLayout = findViewById(R.id.rootLayout);
        JBV1Util.applyInsetsDefault(rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setOnClickListener(v -> scrollToTop(v));

        // deviceInfo joins manufacturer, model and "A" plus the OS release. versionName stays null
        // if the package lookup fails.
        deviceInfo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " A" + android.os.Build.VERSION.RELEASE;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = "v" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("EventLogActivity", "error", e);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dateView = (TextView) findViewById(R.id.dateView);
        statusView = (TextView) findViewById(R.id.statusText);

        dateView.setOnClickListener(v -> toggleDateFormat(v));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this));

        // Launch extras narrow the log to one view and are checked in the order OBD, SPK, AUD, so
        // the first true one wins. OBD shows only OBD entries, SPK only speech, and AUD audio plus
        // speech; with none set, the field defaults stay.
        Intent data = getIntent();
        if (data.getBooleanExtra("OBD", false)) {
            filterAudio = false;
            filterAutoStart = false;
            filterMemory = false;
            filterObd = true;
            filterOther = false;
            filterService = false;
            filterSpeech = false;
            filterV1 = false;
        } else if (data.getBooleanExtra("SPK", false)) {
            filterAudio = false;
            filterAutoStart = false;
            filterMemory = false;
            filterObd = false;
            filterOther = false;
            filterService = false;
            filterSpeech = true;
            filterV1 = false;
        } else if (data.getBooleanExtra("AUD", false)) {
            filterAudio = true;
            filterAutoStart = false;
            filterMemory = false;
            filterObd = false;
            filterOther = false;
            filterService = false;
            filterSpeech = true;
            filterV1 = false;
        }

        reloadLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        _menu = menu;
        getMenuInflater().inflate(R.menu.event_log_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Each filter item flips its own check mark, copies it into the matching flag and reloads.
        // These ifs do not return, so every non-home item ends at the MenuHelper call below.
        if (item.getItemId() == R.id.menu_filter_audio) {
            item.setChecked(!item.isChecked());
            filterAudio = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_autostart) {
            item.setChecked(!item.isChecked());
            filterAutoStart = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_memory) {
            item.setChecked(!item.isChecked());
            filterMemory = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_obd) {
            item.setChecked(!item.isChecked());
            filterObd = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_service) {
            item.setChecked(!item.isChecked());
            filterService = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_speech) {
            item.setChecked(!item.isChecked());
            filterSpeech = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_v1) {
            item.setChecked(!item.isChecked());
            filterV1 = item.isChecked();
            reloadLog();
        }
        if (item.getItemId() == R.id.menu_filter_other) {
            item.setChecked(!item.isChecked());
            filterOther = item.isChecked();
            reloadLog();
        }

        return MenuHelper.setupCollapsibleActionView(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps this menu if onCreateOptionsMenu has not already stored one.
        if (_menu == null) {
            _menu = menu;
        }

        MenuItem menuFilterAudio = menu.findItem(R.id.menu_filter_audio);
        MenuItem menuFilterAutoStart = menu.findItem(R.id.menu_filter_autostart);
        MenuItem menuFilterMemory = menu.findItem(R.id.menu_filter_memory);
        MenuItem menuFilterObd = menu.findItem(R.id.menu_filter_obd);
        MenuItem menuFilterService = menu.findItem(R.id.menu_filter_service);
        MenuItem menuFilterSpeech = menu.findItem(R.id.menu_filter_speech);
        MenuItem menuFilterV1 = menu.findItem(R.id.menu_filter_v1);
        MenuItem menuFilterOther = menu.findItem(R.id.menu_filter_other);

        // Pushes the current flags into the check marks, so filters chosen by launch extras show
        // correctly. The null checks skip any item the inflated menu lacks.
        if (menuFilterAudio != null)
            menuFilterAudio.setChecked(filterAudio);

        if (menuFilterAutoStart != null)
            menuFilterAutoStart.setChecked(filterAutoStart);

        if (menuFilterMemory != null)
            menuFilterMemory.setChecked(filterMemory);

        if (menuFilterObd != null)
            menuFilterObd.setChecked(filterObd);

        if (menuFilterService != null)
            menuFilterService.setChecked(filterService);

        if (menuFilterSpeech != null)
            menuFilterSpeech.setChecked(filterSpeech);

        if (menuFilterV1 != null)
            menuFilterV1.setChecked(filterV1);

        if (menuFilterOther != null)
            menuFilterOther.setChecked(filterOther);

        return true;
    }

    /**
     * Loads the filtered log in AsyncTask order: onPreExecute on the UI thread, doInBackground on
     * a worker thread, then onPostExecute back on the UI thread.
     */
    private class LogLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            if (filterAudio) sb.append(" + audio");
            if (filterAutoStart) sb.append(" + auto start");
            if (filterMemory) sb.append(" + memory");
            if (filterObd) sb.append(" + obd");
            if (filterSpeech) sb.append(" + speech");
            if (filterService) sb.append(" + service");
            if (filterV1) sb.append(" + v1");
            if (filterOther) sb.append(" + other");
            // Each active filter adds " + name", and substring(3) drops the leading " + ", so
            // memory and V1 alone give "memory + v1". Every entry is longer than three characters,
            // so the else branch runs only when no filter is on and shows just the device text.
            if (sb.length() > 3) statusView.setText(versionName + " " + deviceInfo + "\n" + sb.toString().substring(3));
            else statusView.setText(deviceInfo);
        }

        @Override
        protected String doInBackground(String... params) {
            // The flags are passed positionally as audio, auto start, memory, V1, service, other,
            // OBD, speech, which differs from their declaration order.
            items = JBV1App.primaryDatabase.getEventLog(
                    filterAudio, filterAutoStart, filterMemory, filterV1, filterService, filterOther, filterObd, filterSpeech);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Builds a fresh adapter for each load rather than updating the old one, so the list
            // restarts from the new items.
            adapter = new LogEntryAdapter(EventLogActivity.this, items);
            recyclerView.setAdapter(adapter);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
