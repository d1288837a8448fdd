/*
 * Shows a list of days that have PAWS alerts, loaded from the primary database on a worker thread
 * each time the activity starts, and opens a per-day screen when a row is tapped. loadEntries
 * reads on a background thread and hands the result to the UI thread, where entries is refilled
 * and the adapter is attached or refreshed. entries is created once and only cleared and refilled,
 * so the reference handed to the adapter in onCreate stays the one the click handler indexes.
 * Header TextViews hold the sort state as arrows, and the options menu offers a confirmed delete
 * of all alerts.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Objects;

public class AircraftLogActivity extends AppCompatActivity
{
    private AlertLogAdapter adapter = null;
    /**
     * Created once and passed to the adapter in onCreate; code below mutates it in place and never
     * reassigns it.
     */
    private ArrayList<AlertEntry2> entries = new ArrayList<>();
    private RecyclerView recyclerView;
    private final View.OnClickListener rowClickListener = this::onEntryClick;

    private ProgressBar progressBar;
    private TextView dateHeader;
    private TextView countHeader;
    private TextView wlHeader;
    private TextView suspectHeader;
    private TextView threatHeader;

    @Override
    public void onBackPressed()
    {
        finish();
    }

    private void scrollToTop(View v)
    {
        recyclerView.scrollToPosition(0);
    }


    private void toggleDateSort(View v)
    {
        try
        {
            // asc is true only when the header currently shows the down arrow, so an unmarked or
            // up-arrow header sorts descending next; e.g. the first click on plain "Date" sorts
            // descending and the second ascending. Any exception from the adapter's sort is
            // swallowed, leaving the headers unchanged.
            boolean asc = (("Date" + JBV1App.downArrow).equals(dateHeader.getText().toString()));
            adapter.sortByName(asc);

            String sortChar = asc ? JBV1App.upArrow : JBV1App.downArrow;
            String s = "Date" + sortChar;
            dateHeader.setText(s);
            countHeader.setText("#");
            wlHeader.setText("WL");
            suspectHeader.setText("Susp");
            threatHeader.setText("Thrt");
        }
        catch (Exception ex)
        {
            // nothing yet
        }
    }

    private void toggleCountSort(View v)
    {
        try
        {
            // The count header and the three after it put the arrow before the label, e.g. down
            // arrow then "#", so the comparison string is built in that order.
            boolean asc = ((JBV1App.downArrow + "#").equals(countHeader.getText().toString()));
            adapter.sortByB(asc);

            String sortChar = asc ? JBV1App.upArrow : JBV1App.downArrow;
            String s = sortChar + "#";
            dateHeader.setText("Date");
            countHeader.setText(s);
            wlHeader.setText("WL");
            suspectHeader.setText("Susp");
            threatHeader.setText("Thrt");
        }
        catch (Exception ex)
        {
            // nothing yet
        }
    }

    private void toggleWlSort(View v)
    {
        try
        {
            // Same toggle rule as the count header, keyed on "WL" with a leading arrow.
            boolean asc = ((JBV1App.downArrow + "WL").equals(wlHeader.getText().toString()));
            adapter.sortByC(asc);

            String sortChar = asc ? JBV1App.upArrow : JBV1App.downArrow;
            String s = sortChar + "WL";
            dateHeader.setText("Date");
            countHeader.setText("#");
            wlHeader.setText(s);
            suspectHeader.setText("Susp");
            threatHeader.setText("Thrt");
        }
        catch (Exception ex)
        {
            // nothing yet
        }
    }

    private void toggleSuspectSort(View v)
    {
        try
        {
            // Same toggle rule, keyed on "Susp" with a leading arrow.
            boolean asc = ((JBV1App.downArrow + "Susp").equals(suspectHeader.getText().toString()));
            adapter.sortByD(asc);

            String sortChar = asc ? JBV1App.upArrow : JBV1App.downArrow;
            String s = sortChar + "Susp";
            dateHeader.setText("Date");
            countHeader.setText("#");
            wlHeader.setText("WL");
            suspectHeader.setText(s);
            threatHeader.setText("Thrt");
        }
        catch (Exception ex)
        {
            // nothing yet
        }
    }

    private void toggleThreatSort(View v)
    {
        try
        {
            // Same toggle rule, keyed on "Thrt" with a leading arrow.
            boolean asc = ((JBV1App.downArrow + "Thrt").equals(threatHeader.getText().toString()));
            adapter.sortByE(asc);

            String sortChar = asc ? JBV1App.upArrow : JBV1App.downArrow;
            String s = sortChar + "Thrt";
            dateHeader.setText("Date");
            countHeader.setText("#");
            wlHeader.setText("WL");
            suspectHeader.setText("Susp");
            threatHeader.setText(s);
        }
        catch (Exception ex)
        {
            // nothing yet
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Edge-to-edge mode is enabled before super.onCreate, with dark system bars on opaque
        // black.
        EdgeToEdge.enable(this, SystemBarStyle.dark(0xFF000000));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emerging_log);

        View rootLayout = findViewById(R.id.root);
        JBV1Util.applyInsetsDefault(rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setOnClickListener(this::scrollToTop);

        progressBar = findViewById(R.id.progressBar);
        dateHeader = findViewById(R.id.dateHeader);
        countHeader = findViewById(R.id.countHeader);
        wlHeader = findViewById(R.id.wlHeader);
        suspectHeader = findViewById(R.id.suspectHeader);
        threatHeader = findViewById(R.id.threatHeader);

        dateHeader.setOnClickListener(this::toggleDateSort);
        countHeader.setOnClickListener(this::toggleCountSort);
        wlHeader.setOnClickListener(this::toggleWlSort);
        suspectHeader.setOnClickListener(this::toggleSuspectSort);
        threatHeader.setOnClickListener(this::toggleThreatSort);

        recyclerView = findViewById(R.id.devices);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerDecoration(this));

        // The adapter is built here but attached to the RecyclerView only in showEntries, once the
        // first load has filled entries.
        adapter = new AlertLogAdapter(this, entries);
        adapter.setClickListener(rowClickListener);
    }

    private void showEntries()
    {
        progressBar.setVisibility(View.GONE);

        // The first load attaches the adapter; later loads, one per onStart, only notify it of the
        // refilled list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs off the UI thread. The list is cleared and refilled on the UI thread just before the
     * refresh, so the refresh sees the full day list.
     */
    private void loadEntries()
    {
        // getPawsAlertDays runs here on the worker thread; its result goes into a separate list so
        // entries is touched only on the UI thread.
        final ArrayList<AlertEntry2> loaded = new ArrayList<>(JBV1App.primaryDatabase.getPawsAlertDays());

        runOnUiThread(() ->
        {
            entries.clear();
            entries.addAll(loaded);
            showEntries();
        });
    }

    protected void startLoading()
    {
        progressBar.setVisibility(View.VISIBLE);

        (new Thread(this::loadEntries)).start();
    }

    private void onEntryClick(View v)
    {
        // Row views carry their ViewHolder as tag; a position of -1 while a layout update is
        // pending is rejected by the range check.
        int pos = ((RecyclerView.ViewHolder)(v.getTag())).getAdapterPosition();

        // to prevent index out of bounds
        if ((pos >= 0) && (pos < entries.size()))
        {
            // The tapped row's background is set directly, and the adapter is told the date to
            // highlight before the day screen opens with that date.
            v.setBackgroundColor(0xFF1F1F1F);
            adapter.highlightItem(entries.get(pos).date);
            openDayLog(entries.get(pos).date);
        }
    }

    private void confirmClearAll()
    {
        // The deletion starts only from onFinished; onCancel does nothing, so backing out leaves
        // the list and database untouched.
        ConfirmDialogs.showDialogWithSubtitle(this,
                "DELETE ALL PAWS ALERTS?", "Are you sure?  This cannot be undone.", "DELETE", 15L,
                new CancelableCallback()
                {
                    private void onDeleted()
                    {
                        progressBar.setVisibility(View.GONE);
                        entries.clear();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(AircraftLogActivity.this, "PAWS alerts deleted", Toast.LENGTH_SHORT).show();
                    }

                    private void deleteAll()
                    {
                        // The database delete runs on a worker thread; entries and the adapter are
                        // cleared afterwards on the UI thread in onDeleted.
                        JBV1App.primaryDatabase.deleteAllPawsAlerts();
                        runOnUiThread(this::onDeleted);
                    }

                    @Override
                    public void onFinished()
                    {
                        progressBar.setVisibility(View.VISIBLE);
                        (new Thread(this::deleteAll)).start();
                    }

                    @Override
                    public void onCancel()
                    {
                        // no specific behavior at the moment
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.emerging_log, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem deleteAll = menu.findItem(R.id.deleteAll);
        // Delete All is enabled only while at least one day is listed.
        deleteAll.setEnabled(entries != null && !entries.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.deleteAll)
        {
            confirmClearAll();
        }
        else
        {
            // Ids not handled above go to the superclass; the handled ones return true.
            return super.onOptionsItemSelected(item);
        }
        // Capture the event
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Loading on every onStart refreshes the list each time the screen comes back into view,
        // e.g. after returning from a day's log.
        startLoading();
    }

    protected void openDayLog(String date)
    {
        Intent i = new Intent(this, AircraftLogDayActivity.class);
        i.putExtra("DATE", date);
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Setting the same adapter again after a configuration change makes the RecyclerView drop
        // and rebind its row views.
        recyclerView.setAdapter(adapter);
    }
}
