/*
 * Reloads the profile list from primaryDatabase each time the screen resumes and after each
 * delete. onResume posts the runnable made in onCreate to a static Handler with a 5 ms delay.
 * loadProfiles then inflates a header row plus one row per profile, or a "No Profiles" row, into a
 * list, and swaps the whole list into the table on the UI thread. Row clicks pass the profile
 * label to V1SettingsActivity through the FILE extra, and the add button passes null.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Lists the saved V1 settings profiles: tap a row to open it, long-press to
 * delete it, use the add button to create a new one.
 */
public class V1SettingsListActivity extends AppCompatActivity {

    /**
     * Set at the end of onCreate; loadProfiles replaces all of its rows on each reload.
     */
    private TableLayout tbl;

    private Runnable runnable;
    /**
     * Static, so all instances share it. The no-argument constructor ties it to the looper of the
     * thread that initialises the class, and loadProfiles runs there.
     */
    static private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, with dark system bars on black.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);

        runnable = () -> loadProfiles();

        setContentView(R.layout.activity_v1_settings_list);
        JBV1Util.applyInsetsDefault(findViewById(R.id.v1_settings_list_layout));
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        // Fails at once if the toolbar did not become the support action bar.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.v1_settings_fab);
        fab.setOnClickListener(this::onAddClick);

        tbl = findViewById(R.id.settings_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else if (i == R.id.custom_sweeps) {
            startActivity(new Intent(this, CustomSweepsListActivity.class));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onAddClick(View view) {
        openProfile(null);
    }

    protected void openProfile(String profile) {
        final Intent intent = new Intent(this, V1SettingsActivity.class);
        intent.putExtra("FILE", profile);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up profiles that were added or changed in
        // V1SettingsActivity once the user comes back.
        handler.postDelayed(runnable, 5);
    }

    protected void loadProfiles() {
        final LayoutInflater inflater = getLayoutInflater();
        // Dates are formatted in the device's current time zone with a fixed US-locale pattern.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(Calendar.getInstance().getTimeZone());
        final ArrayList<TableRow> list = new ArrayList<>();
        // The first row keeps its layout text and is only greyed. It is added before the database
        // is read, so it heads every reload.
        TableRow row = (TableRow) inflater.inflate(R.layout.rowv1settings, null);
        TextView tv1 = row.findViewById(R.id.label);
        TextView tv2 = row.findViewById(R.id.date);
        tv1.setTextColor(0xFF808080);
        tv2.setTextColor(0xFF808080);
        list.add(row);
        try {
            ArrayList<TimedPayload> profiles = JBV1App.primaryDatabase.getProfiles();
            // With no profiles, a single "No Profiles" row without click listeners follows the
            // header.
            if (profiles.size() == 0) {
                row = (TableRow) inflater.inflate(R.layout.rowv1settings, null);
                tv1 = row.findViewById(R.id.label);
                tv2 = row.findViewById(R.id.date);
                tv1.setText("No Profiles");
                tv2.setText("");
                list.add(row);
            } else {
                for (final TimedPayload p : profiles) {
                    // Labels that JBV1Util.isG2Name accepts are shown in green, and the rest in
                    // near-white.
                    final boolean colorUpdate = JBV1Util.isG2Name(p.label);
                    // The label is captured per row, so each listener opens or deletes its own
                    // profile.
                    final String name = p.label;
                    row = (TableRow) inflater.inflate(R.layout.rowv1settings, null);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProfile(name);
                        }
                    });
                    row.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View view) {
                            view.performHapticFeedback(2);
                            Dialog dlg = new Dialog(V1SettingsListActivity.this);
                            dlg.setContentView(R.layout.layoutyesnoquestion);
                            TextView txt = dlg.findViewById(R.id.question);
                            txt.setText("Delete " + name + "?");
                            Button btn = dlg.findViewById(R.id.ok_button);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // After deleting, the same runnable is posted again, which
                                    // rebuilds the table from the database instead of removing the
                                    // row.
                                    JBV1App.primaryDatabase.deleteProfile(name);
                                    handler.postDelayed(runnable, 5);
                                    dlg.dismiss();
                                }
                            });
                            btn = dlg.findViewById(R.id.cancel_button);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dlg.dismiss();
                                }
                            });
                            dlg.show();
                            return true;
                        }
                    });
                    tv1 = row.findViewById(R.id.label);
                    tv2 = row.findViewById(R.id.date);
                    if (colorUpdate) {
                        tv1.setTextColor(Color.GREEN);
                    } else {
                        tv1.setTextColor(0xFFF0F0F0);
                    }
                    tv1.setText(name);
                    tv2.setText(format.format(p.end));
                    list.add(row);
                }
            }
            // Rows are built first and then swapped in together, so the table is cleared and
            // refilled in one UI step; a null table skips the swap.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (tbl != null) {
                        tbl.removeAllViews();
                        for (final TableRow r : list) {
                            tbl.addView(r);
                        }
                    }
                }
            });

        } catch (Exception ex) {
            // Any exception while reading or building rows shows this toast and leaves the table
            // as it was, since the swap is only posted after the loop.
            Toast.makeText(this, "Error reading profiles", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back, and the home arrow that calls this, just finish the activity.
        finish();
    }
}
