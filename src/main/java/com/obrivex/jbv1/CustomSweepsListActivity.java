/*
 * Shows the stored custom sweeps as a table of names and end times. A floating button creates a
 * sweep, a tap opens one, and a long press deletes one after confirmation. loadSweeps rebuilds the
 * table, and a static handler runs it 5 ms after each resume and after each delete, so the list is
 * current when the user returns from the editor. The rows are built first and then swapped in all
 * at once on the UI thread through showRows. Opening a sweep starts CustomSweepsActivity with the
 * sweep's name in the FILE extra, or with null for a new sweep.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class CustomSweepsListActivity extends AppCompatActivity {

    /**
     * Null until onCreate finds it; showRows checks for null before using it.
     */
    private TableLayout sweepTable;

    /**
     * Static, so it is shared by every instance of this activity; refreshes are posted through it
     * instead of calling loadSweeps directly.
     */
    private final static Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadSweeps();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge drawing with dark bars on black is enabled before super.onCreate, and the
        // root layout then gets the default insets.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_sweep_list_activity);
        JBV1Util.applyInsetsDefault(findViewById(R.id.list_parent_layout));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            ActionBar actionBar = getSupportActionBar();
            // requireNonNull turns a missing action bar into an exception, which the empty catch
            // swallows; the screen then simply has no up arrow.
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {

        }
        FloatingActionButton fab = findViewById(R.id.sweep_fab);
        fab.setOnClickListener(v -> onNewSweepClicked(v));
        sweepTable = findViewById(R.id.sweep_table);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sweeps_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Settings replaces this screen: the activity finishes right after starting the
            // settings list.
            startActivity(new Intent(this, V1SettingsListActivity.class));
            finish();
            return true;
        }
        if (id == android.R.id.home) {
            // The up arrow behaves like back, which only finishes this activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onNewSweepClicked(View v) {
        // Passes null as the FILE extra to start a new sweep.
        openSweep(null);
    }

    protected void loadSweeps() {
        LayoutInflater inflater = getLayoutInflater();
        // Times are formatted with a US locale pattern in the device's current default time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        ArrayList<TableRow> rows = new ArrayList<>();
        // Header row
        {
            // The header row keeps the layout's own text and only greys both columns.
            TableRow tableRow = (TableRow) inflater.inflate(R.layout.table_row2, null);
            TextView c1 = tableRow.findViewById(R.id.text1);
            TextView c2 = tableRow.findViewById(R.id.text2);
            c1.setTextColor(0xffaaaaaa);
            c2.setTextColor(0xffaaaaaa);
            rows.add(tableRow);
        }
        try {
            // Any exception from the database or from inflation lands in the catch, which shows a
            // toast and leaves the table as it was.
            ArrayList<TimedPayload> profileEntries = JBV1App.primaryDatabase.getCustomSweeps();
            if (profileEntries.size() == 0) {
                {
                    TableRow tableRow = (TableRow) inflater.inflate(R.layout.table_row2, null);
                    TextView c1 = tableRow.findViewById(R.id.text1);
                    TextView c2 = tableRow.findViewById(R.id.text2);
                    c1.setText("No Sweeps");
                    c2.setText("");
                    rows.add(tableRow);
                }
            } else {
                for (TimedPayload profileEntry : profileEntries) {
                    boolean isG2 = JBV1Util.isG2Name(profileEntry.label);
                    // The name is captured separately for each row, so each row's listeners open
                    // or delete their own sweep.
                    String name = profileEntry.label;
                    TableRow tableRow = (TableRow) inflater.inflate(R.layout.table_row2, null);
                    tableRow.setOnClickListener(v -> onSweepClicked(name, v));
                    tableRow.setOnLongClickListener(v -> onSweepLongClicked(name, v));
                    TextView c1 = tableRow.findViewById(R.id.text1);
                    TextView c2 = tableRow.findViewById(R.id.text2);
                    // Names that JBV1Util.isG2Name accepts are shown in green; all others are
                    // near-white.
                    if (isG2) {
                        c1.setTextColor(0xff00ff00);
                    } else {
                        c1.setTextColor(0xfff0f0f0);
                    }
                    c1.setText(name);
                    c2.setText(dateFormat.format(profileEntry.end));
                    rows.add(tableRow);
                }
            }
            // The table is changed only here, on the UI thread, after every row is ready, so it is
            // never shown half-filled.
            runOnUiThread(() -> showRows(rows));
        } catch (Exception e) {
            Toast.makeText(this, "Error reading sweeps", Toast.LENGTH_SHORT).show();
        }
    }

    private void showRows(ArrayList<TableRow> rows) {
        if (sweepTable == null) return;
        // Clearing first means repeated refreshes replace the rows instead of adding to them.
        sweepTable.removeAllViews();
        for (TableRow row : rows) {
            sweepTable.addView(row);
        }
    }

    protected void openSweep(String sweep) {
        Intent i = new Intent(this, CustomSweepsActivity.class);
        i.putExtra("FILE", sweep);
        startActivity(i);
    }

    private void onSweepClicked(String name, View v) {
        openSweep(name);
    }

    private boolean onSweepLongClicked(String name, View v) {
        v.performHapticFeedback(2);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.delete_sweep_dialog);
        TextView line1 = dialog.findViewById(R.id.deleteText1);
        line1.setText("Delete " + name + "?");
        Button button = dialog.findViewById(R.id.yesButton);
        button.setOnClickListener(v1 -> onDeleteConfirmed(name, dialog, v1));
        button = dialog.findViewById(R.id.noButton);
        button.setOnClickListener(v1 -> CustomSweepsListActivity.dismissDialog(dialog, v1));
        dialog.show();
        // Returns true, so the long press is reported as consumed.
        return true;
    }

    private void onDeleteConfirmed(String name, Dialog dialog, View v1) {
        JBV1App.primaryDatabase.deleteSweepSet(name);
        // The refresh is scheduled 5 ms after the delete so the deleted row disappears; the dialog
        // closes without waiting for it.
        handler.postDelayed(refreshTask, 5L);
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View v1) {
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including a return from the editor, reloads the list 5 ms later through
        // the shared handler.
        handler.postDelayed(refreshTask, 5L);
    }
}
