/*
 * Provides the screen for creating or editing one signal alert filter. The filter matches on UUID,
 * name and description, and each criterion has an enable box, a "not" box, a match-type spinner
 * and a text field; there is also a label and an override box tied to a list of items. onCreate
 * reads the "ID" extra and, when editing, loads the stored filter so initViews can fill the
 * widgets. onResume and configuration changes run LoadFiltersTask, which replaces the item list
 * and rebuilds the adapter. The save menu action validates the input, turns each match mode into %
 * markers, inserts or updates the filter, then syncs the checked items.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Shared state: filterId is 0 for a new filter or the stored id when editing, filter holds the
 * loaded row, and filters holds the item list once the background load completes.
 */
public class SignalWhitelist2Activity extends AppCompatActivity {

    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    private FilterAdapter adapter;
    /**
     * Raw list whose elements are used as FeatureSetting. It stays null until the first
     * LoadFiltersTask finishes and is then replaced as a whole on every reload.
     */
    private ArrayList filters = null;
    private Menu menu = null;
    CheckBox uuidCheck;
    CheckBox uuidNotCheck;
    Spinner uuidSpinner;
    SpinnerAdapter matchAdapter;
    EditText uuidEdit;
    CheckBox nameCheck;
    CheckBox nameNotCheck;
    Spinner nameSpinner;
    EditText nameEdit;
    CheckBox descCheck;
    CheckBox descNotCheck;
    Spinner descSpinner;
    EditText descEdit;
    EditText labelEdit;
    CheckBox overrideCheck;
    private MenuItem saveItem, deleteItem;
    AlertFilter filter = null;
    long filterId = 0;
    /**
     * Created once and handed to every new FilterAdapter, so rebuilding the adapter keeps the same
     * click handling.
     */
    private final View.OnClickListener onCheckClickListener = view -> onRowCheckClick(view);
    private final View.OnLongClickListener onCheckLongClickListener = view -> onRowLongClick(view);

    /**
     * Only an existing filter (filterId > 0) is deleted, after the user confirms. For a new,
     * unsaved filter there is nothing stored, so the screen just closes.
     */
    private void confirmDelete() {
        if(filterId > 0) {
            ConfirmDialogs.showDialogWithButtons(SignalWhitelist2Activity.this, "Delete signal filter?",
                    null, "DELETE", "Cancel", 15, new CancelableCallback() {
                        @Override
                        public void onFinished() {
                            // Closes the screen once the row is gone, so nothing is left pointing
                            // at the deleted id.
                            JBV1App.primaryDatabase.deleteSignalFilter(filterId);
                            finish();
                        }
                        @Override
                        public void onCancel() {
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * OverrideActivity receives the value under "OVERRIDE_ID". The long-click path passes an
     * item's timestamp here.
     */
    private void openOverride(long id) {
        Intent intent = new Intent(this, OverrideActivity.class);
        intent.putExtra("OVERRIDE_ID", id);
        startActivity(intent);
    }

    /**
     * UUID and description criteria exclude each other, so checking UUID disables the description
     * box. With UUID set to "equals", the name criterion is also unchecked and disabled, which
     * matches the rule saveFilter enforces. Unchecking UUID re-enables both.
     */
    private void onUuidToggled(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            uuidNotCheck.setEnabled(true);
            uuidSpinner.setEnabled(true);
            uuidEdit.setEnabled(true);
            descCheck.setEnabled(false);
            final String spinItem = (String)uuidSpinner.getSelectedItem();
            if("equals".equals(spinItem)) {
                nameCheck.setChecked(false);
                nameCheck.setEnabled(false);
            }
        } else {
            uuidNotCheck.setEnabled(false);
            uuidSpinner.setEnabled(false);
            uuidEdit.setEnabled(false);
            descCheck.setEnabled(true);
            nameCheck.setEnabled(true);
        }
    }

    private void onNameToggled(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            nameNotCheck.setEnabled(true);
            nameSpinner.setEnabled(true);
            nameEdit.setEnabled(true);
        } else {
            nameNotCheck.setEnabled(false);
            nameSpinner.setEnabled(false);
            nameEdit.setEnabled(false);
        }
    }

    /**
     * Mirror of the UUID toggle: a checked description disables the UUID box, and unchecking it
     * frees the UUID box again.
     */
    private void onDescToggled(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            descNotCheck.setEnabled(true);
            descSpinner.setEnabled(true);
            descEdit.setEnabled(true);
            uuidCheck.setEnabled(false);
        } else {
            descNotCheck.setEnabled(false);
            descSpinner.setEnabled(false);
            descEdit.setEnabled(false);
            uuidCheck.setEnabled(true);
        }
    }

    /**
     * The row view carries its ViewHolder as the tag. A click anywhere on the row is forwarded to
     * the row's checkbox. The bounds check skips holders whose position is no longer valid, such
     * as NO_POSITION (-1).
     */
    private void onRowCheckClick(View v) {
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)v.getTag();
        int pos = holder.getAdapterPosition();
        if(pos >= 0 && pos < filters.size()) {
            CheckBox cb = v.findViewById(R.id.check);
            if(cb != null) {
                cb.performClick();
            }
        }
    }

    /**
     * Reads the tag as an int position and opens the override screen for that item's timestamp.
     * Any failure, for example a tag that is not an Integer or a position past the end, is logged
     * and returns false, so the long click is not consumed.
     */
    private boolean onRowLongClick(View v) {
        try {
            int pos = (int) v.getTag();
            long id = ((FeatureSetting) filters.get(pos)).timestamp;
            openOverride(id);
            return true;
        } catch(Exception ex) {
            Log.e("SignalWhitelist2Activity", "error", ex);
            return false;
        }
    }

    /**
     * Tapping the toolbar jumps the list back to the first item.
     */
    private void scrollToTopFromConfig(View view) {
        recyclerView.scrollToPosition(0);
    }

    private void scrollToTop(View view) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * A fresh adapter is built for each load because filters is replaced by a new list rather than
     * changed in place.
     */
    private void setupAdapter() {
        adapter = new FilterAdapter(this, filters);
        adapter.setOnItemClickListener(onCheckClickListener);
        adapter.setOnItemLongClickListener(onCheckLongClickListener);
        recyclerView.setAdapter(adapter);
    }

    // return true if data saved, false if validation or saving to database failed and
    // app needs to stay open waiting for user action
    private boolean saveFilter() {

        final boolean matchUuid = uuidCheck.isChecked();
        final boolean matchName = nameCheck.isChecked();
        final boolean matchDesc = descCheck.isChecked();

        // A "not" box only counts when its criterion is enabled, so a stale checked "not" box on a
        // disabled row is ignored.
        final boolean uuidNegated = matchUuid && uuidNotCheck.isChecked();
        final boolean nameNegated = matchName && nameNotCheck.isChecked();
        final boolean descNegated = matchDesc && descNotCheck.isChecked();

        // The override flag is stored only if at least one item is checked. Otherwise the box is
        // cleared on screen and false is saved. If filters is still null because items have not
        // loaded, the loop throws, the error is logged and enabled stays false.
        boolean enabled = false;
        try {
            if(overrideCheck.isChecked()) {
                // make sure something is selected to override
                for (FeatureSetting item : (ArrayList<FeatureSetting>) filters) {
                    if(item.saved) {
                        enabled = true;
                        break;
                    }
                }
                if(!enabled) overrideCheck.setChecked(false);
            }
        } catch(Exception ex) {
            Log.e("SignalWhitelist2Activity", "error", ex);
        }

        // User-typed % signs are removed so that only the chosen match mode places wildcards.
        // Criteria that are not checked are stored as null.
        String uuid = matchUuid ? uuidEdit.getText().toString().trim().replace("%", "") : null;
        String name = matchName ? nameEdit.getText().toString().trim().replace("%", "") : null;
        String desc = matchDesc ? descEdit.getText().toString().trim().replace("%", "") : null;

        String uuidSpin = matchUuid ? uuidSpinner.getSelectedItem().toString() : null;
        String nameSpin = matchName ? nameSpinner.getSelectedItem().toString() : null;
        String descSpin = matchDesc ? descSpinner.getSelectedItem().toString() : null;

        String userLabel = labelEdit.getText().toString().trim();

        // UUID is checked first and description only through else-if, matching the UI rule that
        // the two are never both active.
        if(matchUuid) {
            if(uuid.isEmpty()) {
                final String s = "UUID value is required";
                Log.e("SignalWhitelist2Activity", s);
                Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                return false; // don't finish
            }
            // Example: "AB12" becomes "AB12%" for starts with, "%AB12" for ends with and "%AB12%"
            // for contains, and stays "AB12" for equals.
            switch(uuidSpin) {
                case "equals":
                    break;
                case "starts with":
                    uuid += "%";
                    break;
                case "ends with":
                    uuid = "%" + uuid;
                    break;
                case "contains":
                    uuid = "%" + uuid + "%";
                    break;
            }
            Log.d("SignalWhitelist2Activity",
                    "filter: uuid " + (uuidNegated ? "not " : "") + uuidSpin + " " + uuid);
        } else if(matchDesc) {
            if(desc.isEmpty()) {
                final String s = "Descr value is required";
                Log.e("SignalWhitelist2Activity", s);
                Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                return false; // don't finish
            }
            switch(descSpin) {
                case "equals":
                    break;
                case "starts with":
                    desc += "%";
                    break;
                case "ends with":
                    desc = "%" + desc;
                    break;
                case "contains":
                    desc = "%" + desc + "%";
                    break;
            }
            Log.d("SignalWhitelist2Activity",
                    "filter: desc " + (descNegated ? "not " : "") + descSpin + " " + desc);
        }

        // Name is handled on its own because it can be combined with either UUID or description.
        if(matchName) {
            if(matchUuid) {
                // no name filter allowed when uuid == equals
                final String spin = uuidSpinner.getSelectedItem().toString();
                if(spin.equals("equals")) {
                    final String s = "Name filter not allowed with uuid equals";
                    Log.e("SignalWhitelist2Activity", s);
                    Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                    return false; // don't finish
                }
            }
            // An empty name is accepted only with "equals". Any other mode with an empty value is
            // rejected before wildcards are added.
            if(name.isEmpty()) {
                if(!nameSpin.equals("equals")) {
                    final String s = "Empty string match requires equals";
                    Log.e("SignalWhitelist2Activity", s);
                    Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                    return false; // don't finish
                }
            }
            switch(nameSpin) {
                case "equals":
                    break;
                case "starts with":
                    name += "%";
                    break;
                case "ends with":
                    name = "%" + name;
                    break;
                case "contains":
                    name = "%" + name + "%";
                    break;
            }
            Log.d("SignalWhitelist2Activity","filter: name " + (nameNegated ? "not " : "") + nameSpin + " " + (name.isEmpty() ? "<empty string>" : name));
        }

        Log.d("SignalWhitelist2Activity", "label = " + userLabel);

        // A filterId of 0 means a new filter, so a row is inserted. Otherwise the existing row is
        // updated.
        if(filterId == 0) {
            // new
            AlertFilter filter = new AlertFilter(matchUuid, uuid, uuidNegated,
                    matchName, name, nameNegated, matchDesc, desc, descNegated, userLabel, enabled);
            // Rejects an exact duplicate before inserting, so the same filter is not stored twice.
            if(JBV1App.primaryDatabase.signalFilterExists(filter)) {
                final String s = "This filter already exists";
                Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                return false; // don't finish
            }
            // A non-positive id is treated as a failed insert, and the screen stays open.
            long id = JBV1App.primaryDatabase.insertSignalFilter(filter);
            if(id <= 0) {
                final String s = "Insert failed";
                Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                return false; // don't finish
            }
            // Items can only be linked after the insert has produced the new filter id. The screen
            // then closes.
            saveFilterItems(id);
            finish(); // all good, close activity
        } else {
            // edit
            int num = JBV1App.primaryDatabase.updateSignalFilter(filterId, matchUuid, uuid, uuidNegated,
                    matchName, name, nameNegated, matchDesc, desc, descNegated, userLabel, enabled);
            if (num < 1) {
                final String s = "Update failed";
                Toast.makeText(SignalWhitelist2Activity.this, s, Toast.LENGTH_LONG).show();
                return false; // don't finish
            }
            saveFilterItems(filterId);
            finish();
        }

        return true;
    }

    /**
     * Syncs item checkboxes with the database for filter aid. A checked item without a stored id
     * (id <= 0) is inserted, keyed by its timestamp, and an unchecked item with a stored id is
     * deleted. Items whose stored state already matches are left alone. Nothing happens when aid
     * <= 0, and the result is always true.
     */
    private boolean saveFilterItems(long aid) {
        if(aid > 0) {
            for (FeatureSetting item : (ArrayList<FeatureSetting>) filters) {
                if (item.saved) {
                    if (item.id <= 0) {
                        JBV1App.primaryDatabase.insertFilterItem(aid, item.timestamp);
                    }
                } else {
                    if (item.id > 0) {
                        JBV1App.primaryDatabase.deleteFilterItem(item.id, item.timestamp);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks up every widget and wires up the listeners, then, when editing, copies the stored
     * filter into the widgets. The listeners are attached before the data is applied, so the
     * setChecked calls below fire the toggle handlers and set the enabled states.
     */
    private void initViews() {
        progressBar = findViewById(R.id.progressBar);

        uuidCheck = findViewById(R.id.uuid_check);
        uuidNotCheck = findViewById(R.id.uuid_not_check);
        uuidSpinner = findViewById(R.id.uuid_spinner);
        // One adapter built from the match-type array is shared by all three spinners.
        matchAdapter = ArrayAdapter.createFromResource(this,
                R.array.match_type_array, R.layout.simple_spinner_item);
        uuidSpinner.setAdapter(matchAdapter);
        uuidEdit  = findViewById(R.id.uuid_edit);

        nameCheck = findViewById(R.id.name_check);
        nameNotCheck = findViewById(R.id.name_not_check);
        nameSpinner = findViewById(R.id.name_spinner);
        nameSpinner.setAdapter(matchAdapter);
        nameEdit  = findViewById(R.id.name_edit);

        descCheck = findViewById(R.id.desc_check);
        descNotCheck = findViewById(R.id.desc_not_check);
        descSpinner = findViewById(R.id.desc_spinner);
        descSpinner.setAdapter(matchAdapter);
        descEdit  = findViewById(R.id.desc_edit);

        labelEdit = findViewById(R.id.label_edit);
        overrideCheck = findViewById(R.id.override_check);

        recyclerView = findViewById(R.id.signal_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        DividerDecoration decoration = new DividerDecoration(this);
        recyclerView.addItemDecoration(decoration);

        uuidCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onUuidToggled(buttonView, isChecked));

        // Re-evaluates the name box whenever the UUID match type changes. UUID checked with
        // "equals" unchecks and disables name, and any other combination re-enables it.
        uuidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                final String spinItem = (String)uuidSpinner.getSelectedItem();
                boolean enabled = true;
                if(uuidCheck.isChecked() && "equals".equals(spinItem)) {
                    enabled = false;
                }
                if(!enabled) nameCheck.setChecked(false);
                nameCheck.setEnabled(enabled);
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });

        nameCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onNameToggled(buttonView, isChecked));
        descCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onDescToggled(buttonView, isChecked));

        if(filter != null) {
            // load filter data

            final String uuidMode = filter.uuidMode();
            final String nameMode = filter.nameMode();
            final String descMode = filter.descMode();

            // The enabled states are also set directly because setChecked with an unchanged value
            // fires no change listener. An unchecked criterion would otherwise keep its default
            // enabled widgets.
            uuidCheck.setChecked(filter.matchUuid);
            uuidNotCheck.setEnabled(filter.matchUuid);
            uuidSpinner.setEnabled(filter.matchUuid);
            uuidEdit.setEnabled(filter.matchUuid);

            if(filter.matchUuid) {
                uuidNotCheck.setChecked(filter.uuidNegated);
                descCheck.setEnabled(false);
                // These indexes assume the spinner array is ordered equals, contains, starts with,
                // ends with. Any unknown mode falls back to index 0.
                if(uuidMode != null) {
                    switch (uuidMode) {
                        case "ends with":
                            uuidSpinner.setSelection(3);
                            break;
                        case "starts with":
                            uuidSpinner.setSelection(2);
                            break;
                        case "contains":
                            uuidSpinner.setSelection(1);
                            break;
                        default:
                            uuidSpinner.setSelection(0);
                            break;
                    }
                }
                final String uuidStr = filter.uuid;
                // Stored % markers are stripped for display, because the mode is shown by the
                // spinner and saveFilter adds them back.
                if(uuidStr != null) uuidEdit.setText(filter.uuid.replace("%", ""));
            }

            nameCheck.setChecked(filter.matchName);
            nameNotCheck.setEnabled(filter.matchName);
            nameSpinner.setEnabled(filter.matchName);
            nameEdit.setEnabled(filter.matchName);

            if(filter.matchName) {
                nameNotCheck.setChecked(filter.nameNegated);
                if(nameMode != null) {
                    switch (nameMode) {
                        case "ends with":
                            nameSpinner.setSelection(3);
                            break;
                        case "starts with":
                            nameSpinner.setSelection(2);
                            break;
                        case "contains":
                            nameSpinner.setSelection(1);
                            break;
                        default:
                            nameSpinner.setSelection(0);
                            break;
                    }
                }
                final String nameStr = filter.name;
                // The % markers are stripped here for the same reason as for the UUID value.
                if(nameStr != null) nameEdit.setText(filter.name.replace("%", ""));
            }

            descCheck.setChecked(filter.matchDesc);
            descNotCheck.setEnabled(filter.matchDesc);
            descSpinner.setEnabled(filter.matchDesc);
            descEdit.setEnabled(filter.matchDesc);

            if(filter.matchDesc) {
                descNotCheck.setChecked(filter.descNegated);
                uuidCheck.setEnabled(false);
                if(descMode != null) {
                    switch (descMode) {
                        case "ends with":
                            descSpinner.setSelection(3);
                            break;
                        case "starts with":
                            descSpinner.setSelection(2);
                            break;
                        case "contains":
                            descSpinner.setSelection(1);
                            break;
                        default:
                            descSpinner.setSelection(0);
                            break;
                    }
                }
                final String descStr = filter.desc;
                // The % markers are stripped here for the same reason as for the UUID value.
                if(descStr != null) descEdit.setText(filter.desc.replace("%", ""));
            }

            labelEdit.setText(filter.label);
            // Restores the override flag as stored. It is not rechecked against items here because
            // those load separately.
            overrideCheck.setChecked(filter.enabled);
        }
    }

    /**
     * Each call starts a new background task. It is called from onResume and after configuration
     * changes.
     */
    protected void loadFilters() {
        new LoadFiltersTask().execute("");
    }

    // loads filter items in the background while the progress bar is shown
    private class LoadFiltersTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the result between the background thread and the UI thread until onPostExecute
         * hands it over.
         */
        private ArrayList loaded = null;

        /**
         * Fetches the items for filterId. For a new filter the id passed is 0.
         */
        protected String doInBackground(String... s) {
            // The list is loaded on the background thread; filters is replaced together with the
            // adapter in onPostExecute, on the UI thread.
            loaded = JBV1App.primaryDatabase.getFilterItems(filterId);
            return "Executed";
        }

        @Override
        protected void onProgressUpdate(Void... r) {
        }

        protected void onPostExecute(final String r) {
            onFiltersLoaded(r);
        }

        /**
         * Runs on the UI thread before the query, so the spinner shows while loading.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Swaps in the new list, rebuilds the adapter and hides the progress bar, all on the UI
         * thread.
         */
        protected void onFiltersLoaded(String s) {
            filters = loaded;
            setupAdapter();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Back leaves without saving. Only the save menu action writes to the database.
     */
    @Override
    public void onBackPressed() { finish(); }

    /**
     * Re-inflates the layout and re-runs the setup, since the old views are discarded. The widgets
     * are refilled from the stored filter field and items are reloaded from the database, so edits
     * not yet saved in the old views are not carried over.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.signal_whitelist2_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(view -> scrollToTopFromConfig(view));

        initViews();
        loadFilters();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge display with dark system bars is enabled before super.onCreate and
        // setContentView.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signal_whitelist2_activity);

        JBV1Util.applyWindowInsets(findViewById(R.id.signal_whitelist2_frame_layout));

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(view -> scrollToTop(view));

        // A missing "ID" extra defaults to 0, which puts the screen into new-filter mode.
        filterId = getIntent().getLongExtra("ID", 0);
        if(filterId > 0) {
            setTitle("Edit signal alert filter");
            filter = JBV1App.primaryDatabase.getSignalFilter(filterId);
        } else {
            setTitle("New signal alert filter");
        }

        // Items are not loaded here, because onResume runs next and calls loadFilters.
        initViews();
    }

    /**
     * The save and delete items are kept so onOptionsItemSelected can compare ids against them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.signal_whitelist2_menu, m);
        menu = m;
        saveItem = menu.findItem(R.id.action_done);
        deleteItem = menu.findItem(R.id.action_delete);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Delete is enabled only when an existing filter was loaded.
        if(deleteItem != null) deleteItem.setEnabled(filter != null);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * The result of saveFilter is ignored because on success it closes the screen itself, and on
     * failure it has already shown a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        } else if (id == saveItem.getItemId()) {
            saveFilter();
        } else if(id == deleteItem.getItemId()) {
            confirmDelete();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reloads the items on every resume, including after returning from the override screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFilters();
    }
}
