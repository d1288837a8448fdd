/*
 * Shows the stored profile override areas in a RecyclerView under eight tappable column headers.
 * Tapping a header sorts by that column and toggles direction, and a triangle in the header text
 * marks the active column. The chosen sort is also kept in sortState so it can be reapplied after
 * each reload. Every onResume reloads the list on an AsyncTask, reapplies the sort, and installs a
 * fresh adapter while keeping the scroll position. A spinner stores the default profile setting,
 * the FAB opens a search screen to add an entry, and a row tap opens that entry's editor. The
 * options menu toggles the "autoProfile" preference.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class OverrideListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    // sorted column (1..8), negative for the reverse order
    int sortState = 1;

    /**
     * Header text doubles as sort state. Only the active column carries a triangle, and each click
     * handler compares the current text with "label + up triangle" to decide the next direction.
     */
    TextView areaLabel;
    TextView profileLabel;
    TextView preLabel;
    TextView amLabel;
    TextView avLabel;
    TextView srsLabel;
    TextView srpLabel;
    TextView pawsLabel;

    Spinner profileSpinner;

    /**
     * Stays null until the first load finishes. A header tap before that throws inside the
     * handler's try block: the list is null, so sorting fails and nothing changes.
     */
    private GeofenceListAdapter adapter = null;

    private ProgressBar progressBar;

    /**
     * Replaced wholesale on each load. Row click positions index into this list, so it must be the
     * same list the current adapter displays.
     */
    ArrayList<ProfileOverride> overrides = null;

    /**
     * Each comparator field delegates to a static method. Sort keys: Area uses name, Profile uses
     * category, Pre uses count, AM uses colorCode, AV uses priority, SRS uses strokeWidth, SRP
     * uses fillAlpha, and PAWS uses level.
     */
    private final Comparator<ProfileOverride> areaAscending = (a, b) -> compareAreaAsc(a, b);

    private final Comparator<ProfileOverride> areaDescending = (a, b) -> compareAreaDesc(a, b);

    private final Comparator<ProfileOverride> profileAscending = (a, b) -> compareProfileAsc(a, b);

    private final Comparator<ProfileOverride> profileDescending = (a, b) -> compareProfileDesc(a, b);

    private final Comparator<ProfileOverride> preAscending = (a, b) -> comparePreAsc(a, b);

    private final Comparator<ProfileOverride> preDescending = (a, b) -> comparePreDesc(a, b);

    /**
     * For AM, AV and PAWS, the "ascending" tap state pairs with the descending comparator. The
     * first tap therefore puts the highest value on top while the header still shows the up
     * triangle.
     */
    private final Comparator<ProfileOverride> amDescending = (a, b) -> compareAmDesc(a, b);

    private final Comparator<ProfileOverride> amAscending = (a, b) -> compareAmAsc(a, b);

    private final Comparator<ProfileOverride> avDescending = (a, b) -> compareAvDesc(a, b);

    private final Comparator<ProfileOverride> avAscending = (a, b) -> compareAvAsc(a, b);

    private final Comparator<ProfileOverride> srsAscending = (a, b) -> compareSrsAsc(a, b);

    private final Comparator<ProfileOverride> srsDescending = (a, b) -> compareSrsDesc(a, b);

    private final Comparator<ProfileOverride> srpAscending = (a, b) -> compareSrpAsc(a, b);

    private final Comparator<ProfileOverride> srpDescending = (a, b) -> compareSrpDesc(a, b);

    private final Comparator<ProfileOverride> pawsDescending = (a, b) -> comparePawsDesc(a, b);

    private final Comparator<ProfileOverride> pawsAscending = (a, b) -> comparePawsAsc(a, b);

    private static int compareAreaAsc(ProfileOverride a, ProfileOverride b) {
        // Case-insensitive, so "alpha" and "Alpha" compare equal and keep their relative order,
        // since Collections.sort is stable.
        return a.name.compareToIgnoreCase(b.name);
    }

    private static int compareAreaDesc(ProfileOverride a, ProfileOverride b) {
        return b.name.compareToIgnoreCase(a.name);
    }

    /**
     * Empty categories always sort after non-empty ones, and the rest compare case-insensitively.
     * For example, "", "b", "A" sorts to "A", "b", "".
     */
    private static int compareProfileAsc(ProfileOverride a, ProfileOverride b) {
        int a_size = a.category.length();
        int b_size = b.category.length();
        if (a_size == 0 && b_size != 0) {
            return 1;
        }
        if (b_size == 0 && a_size != 0) {
            return -1;
        }
        return a.category.compareToIgnoreCase(b.category);
    }

    /**
     * Mirror of the ascending rule: empty categories come first, then reverse alphabetical order.
     * For example, "", "b", "A" sorts to "", "b", "A".
     */
    private static int compareProfileDesc(ProfileOverride a, ProfileOverride b) {
        int a_size = a.category.length();
        int b_size = b.category.length();
        if (a_size == 0 && b_size != 0) {
            return -1;
        }
        if (b_size == 0 && a_size != 0) {
            return 1;
        }
        return b.category.compareToIgnoreCase(a.category);
    }

    private static int comparePreAsc(ProfileOverride a, ProfileOverride b) {
        // Integer.compare avoids the overflow that subtracting two large ints of opposite sign
        // could cause.
        return Integer.compare(a.count, b.count);
    }

    private static int comparePreDesc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(b.count, a.count);
    }

    private static int compareAmDesc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(b.colorCode, a.colorCode);
    }

    private static int compareAmAsc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(a.colorCode, b.colorCode);
    }

    private static int compareAvDesc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(b.priority, a.priority);
    }

    private static int compareAvAsc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(a.priority, b.priority);
    }

    private static int compareSrsAsc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(a.strokeWidth, b.strokeWidth);
    }

    private static int compareSrsDesc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(b.strokeWidth, a.strokeWidth);
    }

    private static int compareSrpAsc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(a.fillAlpha, b.fillAlpha);
    }

    private static int compareSrpDesc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(b.fillAlpha, a.fillAlpha);
    }

    private static int comparePawsDesc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(b.level, a.level);
    }

    private static int comparePawsAsc(ProfileOverride a, ProfileOverride b) {
        return Integer.compare(a.level, b.level);
    }

    /**
     * One listener is shared by every row. onRowClick finds the row through the view's tag rather
     * than a captured position.
     */
    private View.OnClickListener rowClickListener = view -> onRowClick(view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before the content view is set. The insets helper below then
        // pads the root layout so content clears the system bars.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_override_list);

        JBV1Util.applyInsetsDefault(this.findViewById(R.id.OverrideListLayout));

        Toolbar toolbar = this.findViewById(R.id.OverrideListToolbar);
        this.setSupportActionBar(toolbar);
        // setSupportActionBar was just called, so the action bar exists here, and requireNonNull
        // only guards that assumption.
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Tapping anywhere on the toolbar jumps the list back to the top.
        toolbar.setOnClickListener(view -> onScrollTopClick(view));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> onAddClick(view));

        profileSpinner = this.findViewById(R.id.fenceProfileSpinner);
        ArrayList<String> profileNames = new ArrayList<>();
        ArrayList<TimedPayload> profileList = JBV1App.primaryDatabase.getProfiles();
        for (TimedPayload entry : profileList) {
            profileNames.add(entry.label);
        }
        if (profileNames.size() > 1) {
            // Names are sorted first and "None" is inserted afterwards, so it always stays at
            // index 0. For example, ["b", "A"] becomes ["None", "A", "b"].
            Collections.sort(profileNames, (a, b) -> a.compareToIgnoreCase(b));
        }
        profileNames.add(0, "None");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, profileNames);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
        profileSpinner.setAdapter(arrayAdapter);
        // If the saved name is no longer among the profiles, the loop finds no match and the
        // selection stays at 0, which is "None".
        String defaultProfile = JBV1App.primaryDatabase.getSetting("override_default_profile", "None");
        int namePos = 0;
        for (int j = 0; j < profileNames.size(); ++j) {
            if (profileNames.get(j).equals(defaultProfile)) {
                namePos = j;
                break;
            }
        }
        profileSpinner.setSelection(namePos);
        // Each selection, including "None", is written straight to the setting as its label text,
        // so the spinner's label is the stored value.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                String item = profileSpinner.getSelectedItem().toString();
                JBV1App.primaryDatabase.putSetting("override_default_profile", item);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        profileSpinner.setPrompt("Default V1 Profile");

        progressBar = this.findViewById(R.id.OverrideListProgress);

        areaLabel = findViewById(R.id.areaLabel);
        profileLabel = findViewById(R.id.profileLabel);
        preLabel = findViewById(R.id.preLabel);
        amLabel = findViewById(R.id.amLabel);
        avLabel = findViewById(R.id.avLabel);
        srsLabel = findViewById(R.id.srsLabel);
        srpLabel = findViewById(R.id.srpLabel);
        pawsLabel = findViewById(R.id.pawsLabel);

        // The initial header matches the default sortState of 1, Area ascending. A first tap on
        // Area therefore switches to descending.
        areaLabel.setText("Area" + JBV1App.upTriangleText);
        areaLabel.setOnClickListener(view -> onAreaClick(view));
        profileLabel.setOnClickListener(view -> onProfileClick(view));
        amLabel.setOnClickListener(view -> onAmClick(view));
        avLabel.setOnClickListener(view -> onAvClick(view));
        srsLabel.setOnClickListener(view -> onSrsClick(view));
        srpLabel.setOnClickListener(view -> onSrpClick(view));
        pawsLabel.setOnClickListener(view -> onPawsClick(view));
        preLabel.setOnClickListener(view -> onPreClick(view));

        recyclerView = (RecyclerView) findViewById(R.id.OverrideListRecyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this));
    }

    protected void loadOverrides() {
        // The "" argument is passed through but ignored by the load.
        new LoadOverridesTask().execute("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets the list reflect database changes made in the activities
        // this screen starts.
        this.loadOverrides();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * The view's tag is expected to hold the row's ViewHolder. The bounds check drops taps whose
     * adapter position is NO_POSITION (-1) or past the end of the current list.
     */
    private void onRowClick(View v) {
        RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
        int position = viewHolder.getAdapterPosition();
        if (position >= 0 && position < overrides.size()) {
            openOverride(overrides.get(position).databaseId);
        }
    }
    /**
     * Toggle rule: sort descending only when the header already reads "Area" plus the up triangle;
     * otherwise sort ascending. From "Area▲" a tap gives descending (sortState -1, "Area▼"), and
     * the next tap, seeing "Area▼", returns to ascending.
     */
    private void onAreaClick(View v) {
        try {
            String currentLabel = "Area" + JBV1App.upTriangleText;
            String clickedLabel = areaLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, areaAscending);
                sortState = 1;
            } else {
                Collections.sort(this.overrides, areaDescending);
                sortState = -1;
            }
            String label = "Area";
            if (ascending) {
                label = label + JBV1App.upTriangleText;
            } else {
                label = label + JBV1App.downTriangleText;
            }
            areaLabel.setText(label);
            // Every other header is reset to its bare name, so only one column shows a triangle
            // and the next toggle check starts clean.
            profileLabel.setText("Profile");
            preLabel.setText("Pre");
            amLabel.setText("AM");
            avLabel.setText("AV");
            srsLabel.setText("SRS");
            srpLabel.setText("SRP");
            pawsLabel.setText("PAWS");
            // Sorting may move every row, so the whole data set is invalidated and the view
            // returns to the first row.
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }
    private void onProfileClick(View v) {
        try {
            String currentLabel = "Profile" + JBV1App.upTriangleText;
            String clickedLabel = profileLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, profileAscending);
                sortState = 2;
            } else {
                Collections.sort(this.overrides, profileDescending);
                sortState = -2;
            }
            String label = "Profile";
            if (ascending) {
                label = label + JBV1App.upTriangleText;
            } else {
                label = label + JBV1App.downTriangleText;
            }
            areaLabel.setText("Area");
            profileLabel.setText(label);
            preLabel.setText("Pre");
            amLabel.setText("AM");
            avLabel.setText("AV");
            srsLabel.setText("SRS");
            srpLabel.setText("SRP");
            pawsLabel.setText("PAWS");
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * Pre puts its triangle before the name, unlike Area and Profile, so the comparison string
     * must use the same order. It maps to sortState ±8.
     */
    private void onPreClick(View v) {
        try {
            String currentLabel = JBV1App.upTriangleText + "Pre";
            String clickedLabel = preLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, preAscending);
                sortState = 8;
            } else {
                Collections.sort(this.overrides, preDescending);
                sortState = -8;
            }
            String label = "Pre";
            if (ascending) {
                label = JBV1App.upTriangleText + label;
            } else {
                label = JBV1App.downTriangleText + label;
            }
            areaLabel.setText("Area");
            profileLabel.setText("Profile");
            preLabel.setText(label);
            amLabel.setText("AM");
            avLabel.setText("AV");
            srsLabel.setText("SRS");
            srpLabel.setText("SRP");
            pawsLabel.setText("PAWS");
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * The up state uses amDescending (highest colorCode first) and stores 3. applySortAndShow maps
     * 3 back to amDescending, so a reload keeps what the user saw.
     */
    private void onAmClick(View v) {
        try {
            String currentLabel = JBV1App.upTriangleText + "AM";
            String clickedLabel = amLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, amDescending);
                sortState = 3;
            } else {
                Collections.sort(this.overrides, amAscending);
                sortState = -3;
            }
            String label = "AM";
            if (ascending) {
                label = JBV1App.upTriangleText + label;
            } else {
                label = JBV1App.downTriangleText + label;
            }
            areaLabel.setText("Area");
            profileLabel.setText("Profile");
            preLabel.setText("Pre");
            amLabel.setText(label);
            avLabel.setText("AV");
            srsLabel.setText("SRS");
            srpLabel.setText("SRP");
            pawsLabel.setText("PAWS");
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * Same inverted pairing as AM: the up state sorts highest priority first and stores 4.
     */
    private void onAvClick(View v) {
        try {
            String currentLabel = JBV1App.upTriangleText + "AV";
            String clickedLabel = avLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, avDescending);
                sortState = 4;
            } else {
                Collections.sort(this.overrides, avAscending);
                sortState = -4;
            }
            String label = "AV";
            if (ascending) {
                label = JBV1App.upTriangleText + label;
            } else {
                label = JBV1App.downTriangleText + label;
            }
            areaLabel.setText("Area");
            profileLabel.setText("Profile");
            preLabel.setText("Pre");
            amLabel.setText("AM");
            avLabel.setText(label);
            srsLabel.setText("SRS");
            srpLabel.setText("SRP");
            pawsLabel.setText("PAWS");
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * SRS pairs the up triangle with ascending strokeWidth, stored as ±5.
     */
    private void onSrsClick(View v) {
        try {
            String currentLabel = JBV1App.upTriangleText + "SRS";
            String clickedLabel = srsLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, srsAscending);
                sortState = 5;
            } else {
                Collections.sort(this.overrides, srsDescending);
                sortState = -5;
            }
            String label = "SRS";
            if (ascending) {
                label = JBV1App.upTriangleText + label;
            } else {
                label = JBV1App.downTriangleText + label;
            }
            areaLabel.setText("Area");
            profileLabel.setText("Profile");
            preLabel.setText("Pre");
            amLabel.setText("AM");
            avLabel.setText("AV");
            srsLabel.setText(label);
            srpLabel.setText("SRP");
            pawsLabel.setText("PAWS");
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * SRP pairs the up triangle with ascending fillAlpha, stored as ±6.
     */
    private void onSrpClick(View v) {
        try {
            String currentLabel = JBV1App.upTriangleText + "SRP";
            String clickedLabel = srpLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, srpAscending);
                sortState = 6;
            } else {
                Collections.sort(this.overrides, srpDescending);
                sortState = -6;
            }
            String label = "SRP";
            if (ascending) {
                label = JBV1App.upTriangleText + label;
            } else {
                label = JBV1App.downTriangleText + label;
            }
            areaLabel.setText("Area");
            profileLabel.setText("Profile");
            preLabel.setText("Pre");
            amLabel.setText("AM");
            avLabel.setText("AV");
            srsLabel.setText("SRS");
            srpLabel.setText(label);
            pawsLabel.setText("PAWS");
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * Same inverted pairing as AM: the up state sorts highest level first and stores 7.
     */
    private void onPawsClick(View v) {
        try {
            String currentLabel = JBV1App.upTriangleText + "PAWS";
            String clickedLabel = pawsLabel.getText().toString();
            boolean ascending = !(currentLabel.equals(clickedLabel));
            if (ascending) {
                Collections.sort(this.overrides, pawsDescending);
                sortState = 7;
            } else {
                Collections.sort(this.overrides, pawsAscending);
                sortState = -7;
            }
            String label = "PAWS";
            if (ascending) {
                label = JBV1App.upTriangleText + label;
            } else {
                label = JBV1App.downTriangleText + label;
            }
            areaLabel.setText("Area");
            profileLabel.setText("Profile");
            preLabel.setText("Pre");
            amLabel.setText("AM");
            avLabel.setText("AV");
            srsLabel.setText("SRS");
            srpLabel.setText("SRP");
            pawsLabel.setText(label);
            this.adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
        }
    }

    private void onAddClick(View v) {
        // An id of 0 means "new" and routes to the search screen rather than the editor.
        openOverride(0);
    }

    private void onScrollTopClick(View v) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * A non-zero id opens the editor with the id passed as the "OVERRIDE_ID" long extra. A value
     * of 0 is reserved for adding a new entry.
     */
    protected void openOverride(long databaseId) {
        Intent intent;
        if (databaseId == 0) {
            intent = new Intent(this, OmsSearchActivity.class);
        } else {
            intent = new Intent(this, OverrideActivity.class);
            intent.putExtra("OVERRIDE_ID", databaseId);
        }
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_override_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item's title shows the current "autoProfile" state as ON or OFF rather than a fixed
        // name.
        MenuItem item = menu.findItem(R.id.action_auto_profile);
        if (item != null) {
            boolean autoProfile = JBV1App.defaultPrefs.getBoolean("autoProfile", false);
            String title = "OFF";
            if (autoProfile) {
                title = "ON";
            }
            item.setTitle(title);
            item.setTitleCondensed(title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Flips the stored preference, updates the title at once so it matches without
        // re-preparing the menu, and confirms the new state in a toast.
        if (id == R.id.action_auto_profile) {
            boolean autoProfile = JBV1App.defaultPrefs.getBoolean("autoProfile", false);

            autoProfile = !autoProfile;
            JBV1App.defaultPrefs.edit().putBoolean("autoProfile", autoProfile).apply();

            String notice = "OFF";
            if (autoProfile) {
                notice = "ON";
            }
            item.setTitle(notice);
            item.setTitleCondensed(notice);
            Toast toast = Toast.makeText(this, "Profile Overrides are now " + notice, Toast.LENGTH_LONG);
            toast.show();
            return true;
        }
        else if (id == android.R.id.home) {
            // The Up arrow behaves like Back, which just finishes this activity.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The database read runs on a worker thread via doInBackground. The list swap, sort and
     * adapter install run on the UI thread via onPostExecute, with the progress bar shown in
     * between.
     */
    private class LoadOverridesTask extends AsyncTask<String, Void, String> {

        private ArrayList<ProfileOverride> loaded = null;

        /**
         * Runs on the worker thread. The returned "Executed" string is passed on but not used by
         * applySortAndShow.
         */
        protected String loadInBackground(String... args) {
            // Loads into a separate list; applySortAndShow replaces the list reference on the UI
            // thread together with the adapter, rather than filling the old list.
            loaded = JBV1App.primaryDatabase.getOverrides();
            return "Executed";
        }

        protected void applySortAndShow(String result) {
            // Scroll state is captured before the adapter is replaced, because setting a new
            // adapter would otherwise lose the user's position. It is restored once the new
            // adapter is set.
            Parcelable state = null;
            try {
                state = recyclerView.getLayoutManager().onSaveInstanceState();
            } catch (Exception e) { }
            overrides = loaded;
            // Must mirror the header handlers' pairings, including the inverted AM, AV and PAWS
            // cases. Any other value falls back to Area ascending.
            switch (sortState) {
                case 1: Collections.sort(overrides, areaAscending); break;
                case -1: Collections.sort(overrides, areaDescending); break;
                case 2: Collections.sort(overrides, profileAscending); break;
                case -2: Collections.sort(overrides, profileDescending); break;
                case 3: Collections.sort(overrides, amDescending); break;
                case -3: Collections.sort(overrides, amAscending); break;
                case 4: Collections.sort(overrides, avDescending); break;
                case -4: Collections.sort(overrides, avAscending); break;
                case 5: Collections.sort(overrides, srsAscending); break;
                case -5: Collections.sort(overrides, srsDescending); break;
                case 6: Collections.sort(overrides, srpAscending); break;
                case -6: Collections.sort(overrides, srpDescending); break;
                case 7: Collections.sort(overrides, pawsDescending); break;
                case -7: Collections.sort(overrides, pawsAscending); break;
                case 8: Collections.sort(overrides, preAscending); break;
                case -8: Collections.sort(overrides, preDescending); break;
                default: Collections.sort(overrides, areaAscending); break;
            }
            // A new adapter is built on each load instead of notifying the old one, since the list
            // object itself has changed.
            adapter = new GeofenceListAdapter(OverrideListActivity.this, overrides);
            recyclerView.setAdapter(adapter);

            adapter.setClickListener(rowClickListener);

            if (state != null)
                recyclerView.getLayoutManager().onRestoreInstanceState(state);

            // The progress bar is hidden only after the new adapter is in place.
            progressBar.setVisibility(View.GONE);
        }

        protected void reportProgress(Void... progress) {
        }

        @Override
        protected String doInBackground(String... params) {
            return this.loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.applySortAndShow(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void[] values) {
            this.reportProgress(values);
        }
    }
}
