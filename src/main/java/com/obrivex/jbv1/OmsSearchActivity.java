/*
 * Lets the user type a place name, queries Nominatim on a background thread and lists only the
 * results that carry a Polygon or MultiPolygon boundary. Choosing a row creates a profile override
 * in the primary database, stores the boundary's outer rings and holes as its polygons, then opens
 * OverrideActivity on the new id and closes itself. results holds the JSON objects in the same
 * order as the shown row names, so a row position indexes straight into it; both are rebuilt
 * together on the UI thread. Network and database work run on plain threads and return through
 * runOnUiThread.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches OpenStreetMap (Nominatim) for an area such as a city, county or state. Picking a
 * result stores it as a new profile override with its boundary polygons and opens it for
 * editing.
 */
public class OmsSearchActivity extends AppCompatActivity {
    /**
     * The query is appended URL-encoded; limit=10 caps the result count and polygon_geojson=1
     * requests the boundary geometry that hasArea and rings read.
     */
    static final String SEARCH_URL = "https://nominatim.openstreetmap.org/search?format=jsonv2&polygon_geojson=1&addressdetails=1&limit=10&q=";

    private EditText queryEdit;
    private ProgressBar progressBar;
    private TextView statusView;
    private ListView resultList;
    /**
     * Written only in showResults on the UI thread and read by the row click listener.
     */
    private final ArrayList<JSONObject> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oms_search);
        JBV1Util.applyInsetsDefault(findViewById(R.id.container));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Find an area");
        }
        queryEdit = findViewById(R.id.oms_query);
        progressBar = findViewById(R.id.progress_bar);
        statusView = findViewById(R.id.oms_status);
        resultList = findViewById(R.id.oms_results);
        ((Button) findViewById(R.id.oms_search_button)).setOnClickListener(v -> search());
        // The keyboard's search action runs the same search as the button; other editor actions
        // are left to the default handling.
        queryEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        // Valid because showResults builds the adapter rows and results in the same loop and
        // order.
        resultList.setOnItemClickListener((parent, view, position, id) -> pick(results.get(position)));
    }

    private void search() {
        String query = queryEdit.getText().toString().trim();
        // A blank query does nothing, leaving the current list in place.
        if (query.isEmpty()) return;
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText("Searching...");
        // Earlier searches are not cancelled; whichever thread calls showResults last decides the
        // list shown.
        new Thread(() -> {
            // found stays null on any download or parse failure, which showResults reports as a
            // failed search.
            JSONArray found = null;
            try {
                found = new JSONArray(download(SEARCH_URL + URLEncoder.encode(query, "UTF-8")));
            } catch (Exception e) {
                Log.e("OmsSearchActivity", "search failed", e);
            }
            // Copied into a variable that is never reassigned so the UI lambda can capture it.
            JSONArray areas = found;
            runOnUiThread(() -> showResults(areas));
        }).start();
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8; the connection is
     * disconnected whether reading succeeds or throws, and an HTTP error status makes
     * getInputStream throw.
     */
    static String download(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // 15 s each for connecting and for waiting on data.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        // Nominatim asks every client to name itself.
        c.setRequestProperty("User-Agent", "JBV1/" + JBV1App.appVersion);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private void showResults(JSONArray found) {
        progressBar.setVisibility(View.GONE);
        results.clear();
        ArrayList<String> names = new ArrayList<>();
        if (found != null) {
            for (int i = 0; i < found.length(); i++) {
                JSONObject r = found.optJSONObject(i);
                // Only areas with a boundary can become overrides.
                if (r == null || !hasArea(r.optJSONObject("geojson"))) continue;
                results.add(r);
                // Row text is the full display name followed by addresstype in parentheses, or by
                // type when addresstype is absent.
                names.add(r.optString("display_name") + " (" + r.optString("addresstype", r.optString("type")) + ")");
            }
        }
        // An empty but valid reply shows "0 areas found", kept apart from a failed search.
        statusView.setText(found == null ? "Search failed" : results.size() + " areas found");
        resultList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    static boolean hasArea(JSONObject geojson) {
        if (geojson == null) return false;
        String type = geojson.optString("type");
        return "Polygon".equals(type) || "MultiPolygon".equals(type);
    }

    /**
     * The rings of a GeoJSON Polygon or MultiPolygon as LatLng lists: with outer the first ring of
     * each polygon, else its holes.
     */
    static ArrayList<ArrayList<LatLng>> rings(JSONObject geojson, boolean outer) {
        // A missing coordinates array gives an empty list, not an error.
        ArrayList<ArrayList<LatLng>> rings = new ArrayList<>();
        JSONArray coordinates = geojson.optJSONArray("coordinates");
        if (coordinates == null) return rings;
        ArrayList<JSONArray> polygons = new ArrayList<>();
        // A Polygon's coordinates are one list of rings and a MultiPolygon's a list of such lists,
        // so both become a list of polygons.
        if ("Polygon".equals(geojson.optString("type"))) {
            polygons.add(coordinates);
        } else {
            for (int i = 0; i < coordinates.length(); i++) polygons.add(coordinates.optJSONArray(i));
        }
        for (JSONArray polygon : polygons) {
            // With outer only index 0 is read, none for an empty polygon; otherwise indices 1 to
            // the end. A MultiPolygon of two polygons, the first with one hole, gives two outer
            // rings and one inner ring.
            for (int r = outer ? 0 : 1; r < (outer ? Math.min(1, polygon.length()) : polygon.length()); r++) {
                JSONArray ring = polygon.optJSONArray(r);
                ArrayList<LatLng> points = new ArrayList<>();
                for (int p = 0; p < ring.length(); p++) {
                    JSONArray lonLat = ring.optJSONArray(p);
                    // GeoJSON positions are longitude first, so the order is swapped for LatLng.
                    points.add(new LatLng(lonLat.optDouble(1), lonLat.optDouble(0)));
                }
                rings.add(points);
            }
        }
        return rings;
    }

    private void pick(JSONObject area) {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // address may be absent, which leaves state and county empty.
            JSONObject address = area.optJSONObject("address");
            String name = area.optString("name", area.optString("display_name"));
            long now = System.currentTimeMillis();
            // New overrides start with every action on "no change" and the profile "None".
            ProfileOverride o = new ProfileOverride(0, name, area.optString("addresstype", area.optString("type")),
                    area.optString("display_name"), "", name, area.optString("osm_type") + "/" + area.optLong("osm_id"),
                    address == null ? "" : address.optString("state"), address == null ? "" : address.optString("county"),
                    "None", 0, 0, 0, -2, -2, "", now, 0, 0, 0, now);
            // The returned id is the new row; 0 or less is treated as failure and no polygons are
            // stored.
            long id = JBV1App.primaryDatabase.saveProfileOverride(o);
            if (id > 0) {
                JSONObject geojson = area.optJSONObject("geojson");
                // Outer rings and holes are stored under separate "Outer" and "Inner" labels for
                // the same override id.
                JBV1App.primaryDatabase.saveOverridePolygons(id, "Outer", rings(geojson, true));
                JBV1App.primaryDatabase.saveOverridePolygons(id, "Inner", rings(geojson, false));
            }
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (id > 0) {
                    // OverrideActivity looks the record up by OVERRIDE_ID; finish drops this
                    // search screen so Back from the editor does not return to it.
                    Intent intent = new Intent(this, OverrideActivity.class);
                    intent.putExtra("OVERRIDE_ID", id);
                    startActivity(intent);
                    finish();
                } else {
                    statusView.setText("Could not save the area");
                }
            });
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
