/*
 * Loads one logged alert, chosen by the id in the opening intent, on a background thread and shows
 * it on the UI thread. loadAlert reads the alert, its device info and its readings from
 * JBV1App.primaryDatabase and hands them to showAlert, which stores them in alert and hits. The
 * export and delete menu actions rely on that stored state and do nothing while alert is still
 * null. Delete runs on a worker thread after confirmation and then closes the screen.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One logged alert (ALERT_ID): band and frequency, times, distance, strength, the V1 that saw it
 * and every reading with its position. The alert can be shown on the map, its track exported
 * (KML and GPX in alertLog/) or the alert deleted.
 */
public class AlertLogAlertActivity extends AppCompatActivity {
    /**
     * Id read from the ALERT_ID extra; it keys every database call here and names the exported
     * files.
     */
    long alertId;
    private Alert alert;
    /**
     * Starts empty so exportTrack has a list even before showAlert replaces it with the loaded
     * readings.
     */
    private ArrayList<AlertSample> hits = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView summaryView;
    private ListView hitList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_log_alert);
        JBV1Util.applyInsetsDefault(findViewById(R.id.container));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Alert");
            // The opening screen may say why it was opened (MESSAGE) or under which list (TITLE).
            String subtitle = getIntent().getStringExtra("MESSAGE");
            if (subtitle == null) subtitle = getIntent().getStringExtra("TITLE");
            // The DATE extra is the last fallback; if none of the three is set the subtitle is
            // null.
            if (subtitle == null) subtitle = getIntent().getStringExtra("DATE");
            getSupportActionBar().setSubtitle(subtitle);
        }
        titleView = findViewById(R.id.alert_detail_title);
        summaryView = findViewById(R.id.alert_detail_summary);
        progressBar = findViewById(R.id.progress_bar);
        hitList = findViewById(R.id.alert_detail_hits);

        // A missing extra gives 0, which the database lookup is then asked for; if nothing comes
        // back, showAlert closes the screen.
        alertId = getIntent().getLongExtra("ALERT_ID", 0);
        // Database reads run off the UI thread; the results come back through runOnUiThread in
        // loadAlert.
        new Thread(this::loadAlert).start();
    }

    private void loadAlert() {
        Alert a = JBV1App.primaryDatabase.getAlert(alertId);
        // Device info and readings are only queried when the alert exists; otherwise showAlert
        // gets null and an empty list.
        DeviceInfo device = a == null ? null : JBV1App.primaryDatabase.getDeviceInfo(alertId);
        ArrayList<AlertSample> hits = a == null ? new ArrayList<>() : JBV1App.primaryDatabase.getAlertHits(alertId, false);
        runOnUiThread(() -> showAlert(a, device, hits));
    }

    /**
     * Runs on the UI thread, so it can touch views and the fields the menu actions read.
     */
    private void showAlert(Alert a, DeviceInfo device, ArrayList<AlertSample> hits) {
        progressBar.setVisibility(View.GONE);
        alert = a;
        this.hits = hits;
        // An unknown id shows a toast and finishes before any text or list is filled.
        if (a == null) {
            Toast.makeText(this, "Alert not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        titleView.setText(JBV1Util.formatFrequency((int) a.frequency) + "  " + a.description);
        StringBuilder sb = new StringBuilder();
        sb.append("Seen ").append(JBV1Util.formatDateTime(a.firstSeen, null))
                .append(" for ").append(JBV1Util.formatDuration(a.lastSeen)).append('\n');
        sb.append("Distance ").append(JBV1Util.formatDistance(a.duration, false, true))
                .append(", max strength ").append(a.signalStrength).append('\n');
        if (a.url != null && !a.url.isEmpty()) sb.append("Classification ").append(a.url).append('\n');
        // Either a positive lockoutId or a positive type is enough to mark the alert as locked
        // out.
        if (a.lockoutId > 0 || a.type > 0) sb.append("Locked out\n");
        if (device != null) sb.append("V1 ").append(device.getSerial()).append(" ").append(device.getVersion()).append('\n');
        sb.append(hits.size()).append(" readings");
        summaryView.setText(sb.toString());

        ArrayList<String> rows = new ArrayList<>();
        for (AlertSample s : hits) {
            // Builds one row per reading, e.g. time 12:34:56, strength 5, speed 61.6 and a fix at
            // 40.123456, -74.5 give "12:34:56  <frequency>  str 5  62  40.12346, -74.50000". A
            // latitude of exactly 0 is treated as having no position.
            rows.add(String.format(Locale.US, "%s  %s  str %d  %.0f  %s",
                    JBV1Util.formatDateTime(s.timeStamp, "HH:mm:ss"), JBV1Util.formatFrequency(s.frequency),
                    s.strength, s.speed,
                    s.latitude != 0 ? String.format(Locale.US, "%.5f, %.5f", s.latitude, s.longitude) : "no fix"));
        }
        hitList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alert_log_alert, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else goes to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_alert_map) {
            Intent intent = new Intent(this, AlertLogMapActivity.class);
            intent.putExtra("ALERT_ID", alertId);
            startActivity(intent);
        } else if (id == R.id.action_delete_alert) {
            confirmDelete();
        } else if (id == R.id.action_export_track) {
            exportTrack();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Writes the loaded readings as KML and GPX to app-private storage, both named after the alert
     * id, so exporting the same alert again overwrites both files.
     */
    private void exportTrack() {
        if (alert == null) return;
        TrackExporter track = new TrackExporter();
        track.loadHits(hits);
        File dir = new File(getFilesDir(), "alertLog");
        // Creates the folder on first export; its result is not checked, so a failure only shows
        // up when the writers open.
        dir.mkdirs();
        // Both writers are closed by try-with-resources, and any exception while opening or
        // writing shows the failure toast.
        try (FileWriter kml = new FileWriter(new File(dir, "alert_" + alertId + ".kml"));
             FileWriter gpx = new FileWriter(new File(dir, "alert_" + alertId + ".gpx"))) {
            kml.write(track.toKml(getPackageName(), true));
            gpx.write(track.toGpx(true));
            Toast.makeText(this, "Track exported", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmDelete() {
        if (alert == null) return;
        // The deletion only starts from onFinished; cancelling leaves the alert untouched.
        ConfirmDialogs.showDialogWithSubtitle(this, "DELETE THIS ALERT?", "This cannot be undone.", "DELETE", 15L,
                new CancelableCallback() {
                    @Override
                    public void onFinished() {
                        progressBar.setVisibility(View.VISIBLE);
                        // The delete runs off the UI thread, and the screen closes only after it
                        // returns, because the alert it shows no longer exists.
                        new Thread(() -> {
                            JBV1App.primaryDatabase.deleteAlert(alertId);
                            runOnUiThread(() -> {
                                Toast.makeText(AlertLogAlertActivity.this, "Alert deleted", Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
