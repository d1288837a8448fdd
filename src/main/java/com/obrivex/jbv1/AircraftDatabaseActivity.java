/*
 * Lets the user search the aircraft database by a text query and by whitelist or blacklist flags,
 * shows the matches in a sortable list, and changes a chosen aircraft's list status from a detail
 * dialog. A search runs startSearch on the UI thread, then loadAircraft on a worker thread, then
 * showResults back on the UI thread, which swaps in the new list and builds a fresh adapter. The
 * header TextViews hold the sort state: the arrow appended to a header tells its next click which
 * direction to use, and each sort rewrites all five headers so only that one carries an arrow.
 * aircraftList is shared by the sort handlers, row clicks and the dialog, and stays null until the
 * first search finishes.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class AircraftDatabaseActivity extends AppCompatActivity
{
    private EditText queryInput;
    private ImageButton searchButton;
    private CheckBox whitelistFilter;
    private CheckBox blacklistFilter;
    private TextView resultCount;
    private ProgressBar progressBar;

    private TextView icaoHeader;
    private TextView tailHeader;
    private TextView typeHeader;
    private TextView modelHeader;
    private TextView operatorHeader;

    private RecyclerView recyclerView;
    /**
     * Null until the first search completes, then replaced as a whole by each search on the UI
     * thread; the sort handlers reorder it in place and then notify the adapter built from it in
     * showResults.
     */
    private ArrayList<Aircraft> aircraftList = null;
    private DeviceListAdapter adapter;

    /**
     * Kept in one field so every adapter built in showResults gets the same listener.
     */
    private final View.OnClickListener rowClickListener = this::onRowClick;

    private void onRowClick(View v)
    {
        // Row views carry their ViewHolder as tag; getAdapterPosition returns -1 while a layout
        // update is pending, which the range check below filters out.
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
        int pos = holder.getAdapterPosition();

        if ((pos >= 0) && (pos < aircraftList.size()))
        {
            Aircraft aircraft = aircraftList.get(pos);
            showDetailDialog(aircraft);
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    private void scrollToTop(View v)
    {
        recyclerView.scrollToPosition(0);
    }

    /**
     * The Type column sorts on airportCode; descending order swaps the operands of the ascending
     * comparison.
     */
    private static int compareTypeDesc(Aircraft o1, Aircraft o2)
    {
        return o2.airportCode.compareTo(o1.airportCode);
    }

    private void sortByType(View v)
    {
        // asc is true unless the header currently reads "Type" plus the up arrow, so an unmarked
        // or down-arrow header sorts ascending next and an up-arrow header sorts descending;
        // repeated clicks alternate.
        boolean asc = !(new StringBuilder("Type").append(JBV1App.upArrow).toString().equals(typeHeader.getText().toString()));

        if (aircraftList != null)
        {
            if (asc)
            {
                aircraftList.sort(AircraftDatabaseActivity::compareTypeAsc);
            }
            else
            {
                aircraftList.sort(AircraftDatabaseActivity::compareTypeDesc);
            }
        }

        // Rewriting all five headers clears the arrow from whichever column was sorted before, so
        // a later click on that column starts ascending again.
        String upDown = asc ? JBV1App.upArrow : JBV1App.downArrow;
        String sType = new StringBuilder("Type").append(upDown).toString();
        icaoHeader.setText("ICAO");
        tailHeader.setText("Tail");
        typeHeader.setText(sType);
        modelHeader.setText("Model");
        operatorHeader.setText("Operator");

        // adapter is null before the first search; the header text still changes, recording the
        // chosen direction.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private static int compareModelDesc(Aircraft o1, Aircraft o2)
    {
        // Model sorting compares manufacturer and model joined by a space and trimmed, the same
        // text the detail dialog shows, so an empty manufacturer's leading space doesn't push a
        // row to the top.
        return (o2.manufacturer + " " + o2.model).trim().compareTo((o1.manufacturer + " " + o1.model).trim());
    }

    private static int compareModelAsc(Aircraft o1, Aircraft o2)
    {
        return (o1.manufacturer + " " + o1.model).trim().compareTo((o2.manufacturer + " " + o2.model).trim());
    }

    private void sortByModel(View v)
    {
        // Same toggle rule as sortByType, keyed on the Model header's text.
        boolean asc = !(new StringBuilder("Model").append(JBV1App.upArrow).toString().equals(modelHeader.getText().toString()));

        if (aircraftList != null)
        {
            if (asc)
            {
                aircraftList.sort(AircraftDatabaseActivity::compareModelAsc);
            }
            else
            {
                aircraftList.sort(AircraftDatabaseActivity::compareModelDesc);
            }
        }

        String upDown = asc ? JBV1App.upArrow : JBV1App.downArrow;
        String sModel = new StringBuilder("Model").append(upDown).toString();
        icaoHeader.setText("ICAO");
        tailHeader.setText("Tail");
        typeHeader.setText("Type");
        modelHeader.setText(sModel);
        operatorHeader.setText("Operator");

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private static int compareOperatorDesc(Aircraft o1, Aircraft o2)
    {
        return o2.airline.compareTo(o1.airline);
    }

    private static int compareOperatorAsc(Aircraft o1, Aircraft o2)
    {
        return o1.airline.compareTo(o2.airline);
    }

    private void sortByOperator(View v)
    {
        // Same toggle rule, keyed on the Operator header; the column sorts on airline.
        boolean asc = !("Operator" + JBV1App.upArrow).equals(operatorHeader.getText().toString());

        if (aircraftList != null)
        {
            if (asc)
            {
                aircraftList.sort(AircraftDatabaseActivity::compareOperatorAsc);
            }
            else
            {
                aircraftList.sort(AircraftDatabaseActivity::compareOperatorDesc);
            }
        }

        String upDown = asc ? JBV1App.upArrow : JBV1App.downArrow;
        String sOperator = "Operator" + upDown;
        icaoHeader.setText("ICAO");
        tailHeader.setText("Tail");
        typeHeader.setText("Type");
        modelHeader.setText("Model");
        operatorHeader.setText(sOperator);

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void onSearchClick(View v)
    {
        startSearch();
    }

    private static int compareIcaoDesc(Aircraft o1, Aircraft o2)
    {
        return o2.icao.compareTo(o1.icao);
    }

    private static int compareIcaoAsc(Aircraft o1, Aircraft o2)
    {
        return o1.icao.compareTo(o2.icao);
    }

    private void sortByIcao(View v)
    {
        // onCreate starts this header as "ICAO" plus the up arrow, so the first click here sorts
        // descending and the second ascending.
        boolean asc = !("ICAO" + JBV1App.upArrow).equals(icaoHeader.getText().toString());

        if (aircraftList != null)
        {
            if (asc)
            {
                aircraftList.sort(AircraftDatabaseActivity::compareIcaoAsc);
            }
            else
            {
                aircraftList.sort(AircraftDatabaseActivity::compareIcaoDesc);
            }
        }

        String upDown = asc ? JBV1App.upArrow : JBV1App.downArrow;
        String sIcao = "ICAO" + upDown;
        icaoHeader.setText(sIcao);
        tailHeader.setText("Tail");
        typeHeader.setText("Type");
        modelHeader.setText("Model");
        operatorHeader.setText("Operator");

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private static int compareTailDesc(Aircraft o1, Aircraft o2)
    {
        return o2.registration.compareTo(o1.registration);
    }

    private static int compareTailAsc(Aircraft o1, Aircraft o2)
    {
        return o1.registration.compareTo(o2.registration);
    }

    private void sortByTail(View v)
    {
        // Same toggle rule, keyed on the Tail header; the column sorts on registration.
        boolean asc = !("Tail" + JBV1App.upArrow).equals(tailHeader.getText().toString());

        if (aircraftList != null)
        {
            if (asc)
            {
                aircraftList.sort(AircraftDatabaseActivity::compareTailAsc);
            }
            else
            {
                aircraftList.sort(AircraftDatabaseActivity::compareTailDesc);
            }
        }

        String upDown = asc ? JBV1App.upArrow : JBV1App.downArrow;
        String sTail = "Tail" + upDown;
        icaoHeader.setText("ICAO");
        tailHeader.setText(sTail);
        typeHeader.setText("Type");
        modelHeader.setText("Model");
        operatorHeader.setText("Operator");

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private static int compareTypeAsc(Aircraft o1, Aircraft o2)
    {
        return o1.airportCode.compareTo(o2.airportCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Edge-to-edge mode is enabled before super.onCreate, with dark system bars on opaque
        // black.
        EdgeToEdge.enable(this, SystemBarStyle.dark(0xFF000000));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emerging);

        View rootLayout = findViewById(R.id.root);
        JBV1Util.applyInsetsDefault(rootLayout);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails at once if the toolbar did not become the action bar; the Up arrow
        // is routed to onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Tapping the toolbar jumps the list back to the first row.
        toolbar.setOnClickListener(this::scrollToTop);

        queryInput = findViewById(R.id.query);
        searchButton = findViewById(R.id.search);
        whitelistFilter = findViewById(R.id.whitelistFilter);
        blacklistFilter = findViewById(R.id.blacklistFilter);
        resultCount = findViewById(R.id.resultCount);
        progressBar = findViewById(R.id.progressBar);
        icaoHeader = findViewById(R.id.icao);
        tailHeader = findViewById(R.id.tail);
        typeHeader = findViewById(R.id.typeHeader);
        modelHeader = findViewById(R.id.model);
        operatorHeader = findViewById(R.id.operator);

        searchButton.setOnClickListener(this::onSearchClick);

        // Only the header is marked here; no list exists yet, so nothing is sorted.
        String icao = "ICAO" + JBV1App.upArrow;
        icaoHeader.setText(icao);

        icaoHeader.setOnClickListener(this::sortByIcao);
        tailHeader.setOnClickListener(this::sortByTail);
        typeHeader.setOnClickListener(this::sortByType);
        modelHeader.setOnClickListener(this::sortByModel);
        operatorHeader.setOnClickListener(this::sortByOperator);

        recyclerView = findViewById(R.id.aircraftRecycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's Up arrow closes the screen the same way as Back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void startSearch()
    {
        // A search needs at least one filter, a non-blank query or either checkbox; e.g. a query
        // of only spaces with both boxes clear shows the toast and starts nothing.
        if (!whitelistFilter.isChecked() && !blacklistFilter.isChecked() && (queryInput.getText().toString().trim().isEmpty()))
        {
            Toast.makeText(this, "A query filter is required", Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow a search until results are back and shown.
        searchButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);

        // Grab a copy of the query before searching on a background thread.
        String q = queryInput.getText().toString().trim().toLowerCase();

        (new Thread(() -> loadAircraft(q))).start();
    }



    private void showResults()
    {
        // A new adapter is built for each result set rather than refreshing the old one, since
        // aircraftList now refers to a different list.
        adapter = new DeviceListAdapter(this, aircraftList);
        adapter.setItemClickListener(rowClickListener);
        recyclerView.setAdapter(adapter);

        progressBar.setVisibility(View.GONE);

        // allow the button to be clicked
        searchButton.setEnabled(true);

        // The count uses the default locale's grouping and singular wording only for exactly one;
        // e.g. 1 gives "1 result", 12345 gives "12,345 results" in an English locale.
        String results = new StringBuilder().append(String.format(Locale.getDefault(), "%,d", aircraftList.size())).append(" ").append((aircraftList.size() != 1) ? "results" : "result").toString();

        // Tested on the deduplicated count; e.g. exactly 5,000 rows get no note, 5,001 do.
        if (aircraftList.size() > 5000)
        {
            results += " (limited to 5,000 per database)";
        }
        resultCount.setText(results);
    }

    private void loadAircraft(String q)
    {
        boolean includeWhitelists = whitelistFilter.isChecked();
        boolean includeBlacklists = blacklistFilter.isChecked();
        // The results are built in a local list. The shared reference is replaced on the UI thread.
        ArrayList<Aircraft> found = JBV1App.primaryDatabase.queryAircraft(q, includeWhitelists, includeBlacklists);

        // remove adjacent duplicates with the same ICAO
        try
        {
            // Only consecutive entries are compared, so duplicates are dropped only when
            // queryAircraft returns them next to each other; e.g. ICAOs A, A, B, A become A, B, A.
            Aircraft prev = null;
            for (Iterator<Aircraft> iter = found.iterator(); iter.hasNext();)
            {
                Aircraft a = iter.next();

                if ((prev != null) && prev.icao.equals(a.icao))
                {
                    iter.remove();
                }
                else prev = a;
            }
        }
        catch (Exception ex)
        {
            // A failure during the pass is logged and the list is shown as far as it was cleaned.
            Log.e("AircraftDatabaseActivity", "error", ex);
        }

        // aircraftList is assigned on the UI thread, where the sort handlers and row clicks also
        // run, so they never see the list while it is being cleaned.
        runOnUiThread(() -> {
            aircraftList = found;
            showResults();
        });
    }

    /**
     * The status line and button labels follow priority: 0 is blacklisted, 1 is whitelisted, and
     * any other value keeps the layout's button labels with an empty status.
     */
    protected void showDetailDialog(Aircraft aircraft)
    {
        Dialog d1 = new Dialog(this);

        d1.setContentView(R.layout.dialog_aircraft);

        TextView icaoView = d1.findViewById(R.id.icao);
        TextView tailView = d1.findViewById(R.id.tail);
        TextView modelView = d1.findViewById(R.id.model);
        TextView operatorView = d1.findViewById(R.id.operator);
        TextView statusView = d1.findViewById(R.id.status);

        icaoView.setText(aircraft.icao);
        tailView.setText(aircraft.registration);
        modelView.setText((aircraft.manufacturer + " " + aircraft.model).trim());
        operatorView.setText(aircraft.airline);

        Button blacklistButton = d1.findViewById(R.id.blacklistButton);
        Button whitelistButton = d1.findViewById(R.id.whitelistButton);
        Button closeButton = d1.findViewById(R.id.closeButton);

        if (aircraft.priority == 0)
        {
            statusView.setText("BLACKLISTED");
            blacklistButton.setText("Remove from Blacklist");
        }
        else if (aircraft.priority == 1)
        {
            statusView.setText("WHITELISTED");
            whitelistButton.setText("Remove from Whitelist");
        }
        else
        {
            statusView.setText(null);
        }

        // Toggles the blacklist: an aircraft already at 0 has its listing deleted and priority set
        // to -1; any other aircraft, including a whitelisted one, is stored with status 0. The
        // in-memory priority is changed too, so the list and a reopened dialog show the new state
        // without a new search.
        blacklistButton.setOnClickListener(l -> {
            if (aircraft.priority == 0)
            {
                JBV1App.primaryDatabase.deleteAircraftListing(aircraft.icao);
                aircraft.priority = -1;
            }
            else
            {
                JBV1App.primaryDatabase.setAircraftStatus(aircraft, 0);
                aircraft.priority = 0;
            }

            // notify the adaptor
            adapter.notifyDataSetChanged();

            // closes the dialog!
            d1.cancel();
        });

        // Mirror of the blacklist button for status 1: deletes the listing if already whitelisted,
        // otherwise stores status 1 and updates the in-memory priority.
        whitelistButton.setOnClickListener(l -> {
            if (aircraft.priority == 1)
            {
                JBV1App.primaryDatabase.deleteAircraftListing(aircraft.icao);
                aircraft.priority = -1;
            }
            else
            {
                JBV1App.primaryDatabase.setAircraftStatus(aircraft, 1);
                aircraft.priority = 1;
            }

            // notify the adaptor
            adapter.notifyDataSetChanged();

            // closes the dialog!
            d1.cancel();
        });

        // Close and both list buttons end by calling cancel, so the dialog is dismissed the same
        // way from any of them.
        View.OnClickListener closeListener = l -> d1.cancel();

        closeButton.setOnClickListener(closeListener);

        d1.show();
    }
}
