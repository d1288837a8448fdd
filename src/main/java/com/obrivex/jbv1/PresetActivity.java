/*
 * Manages ten numbered presets: a row of buttons picks one, an edit box renames it, and a list
 * shows its stored preferences, which can be selected, bulk-deleted or opened for editing.
 * selectPreset drives the screen: it restyles the buttons, fills the name and activate controls
 * from presetManager and calls loadPresets, whose background task reads and sorts the items and
 * then installs a fresh adapter on the UI thread. Activate, deactivate and undo go through
 * confirmation dialogs whose callbacks call back into presetManager. A manager listener re-runs
 * selectPreset whenever the active count changes.
 */
package com.obrivex.jbv1;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.draganddrop.DropHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PresetActivity extends AppCompatActivity {

    /**
     * Icon per preset slot, indexed by preset number minus one, so preset 10 uses the last entry;
     * its ten entries line up with the ten presetButtons.
     */
    static final int[] presetIconIds = {R.drawable.ic_jbv1_p1_circle, R.drawable.ic_jbv1_p2_circle, R.drawable.ic_jbv1_p3_circle,
            R.drawable.ic_jbv1_p4_circle, R.drawable.ic_jbv1_p5_circle, R.drawable.ic_jbv1_p6_circle,
            R.drawable.ic_jbv1_p7_circle, R.drawable.ic_jbv1_p8_circle, R.drawable.ic_jbv1_p9_circle,
            R.drawable.ic_jbv1_p0_circle};
    private MyEditText nameEdit;
    private ImageView presetImage;
    private Button activateButton;
    private TextWatcher nameWatcher;
    private MenuItem deleteMenuItem = null;
    private MenuItem hiddenMenuItem = null;
    private MenuItem settingsMenuItem = null;
    /**
     * One slot per preset button, filled by initViews; index i belongs to preset i + 1.
     */
    private final TextView[] presetButtons = {null, null, null, null, null, null, null, null, null, null};
    private RecyclerView presetList;
    private PresetRvAdapter adapter = null;
    /**
     * Raw list of PresetItem for the selected preset; null until the first load finishes, and
     * replaced wholesale by each PresetLoadTask.
     */
    private ArrayList presets = null;
    private CheckBox selectAllBox;
    private boolean selectionTouched = false;
    /**
     * ARGB colours for the highlighted button; the normal background below has alpha zero, so it
     * is fully transparent.
     */
    private int selectedTextColor = 0xff101010;
    private int selectedBackground = 0xfff08000;
    private int normalTextColor = 0xffE5E5E5;
    private int normalBackground = 0x00000000;
    /**
     * One-based preset number, 1 through 10; every array access uses selectedPreset - 1.
     */
    private int selectedPreset = 1;
    private ProgressBar progressBar;
    private Preset currentPreset = null;
    private PresetManager.PresetListener presetListener = null;
    /**
     * Package-visible so the confirmation callbacks can reach the manager; assigned in onCreate.
     */
    PresetManager presetManager = null;
    /**
     * Never cleared in this class, so every onResume starts a reload.
     */
    private boolean needsReload = true;
    private TextView statusText;
    private TextView titleText;
    private Button undoButton;
    /**
     * Package-visible so UndoListener can hide the undo row after a successful undo.
     */
    LinearLayout undoLayout;

    /**
     * Tallies the selected items and several per-item flags, and asks for confirmation only when
     * the sum of all these tallies is above zero; count keeps just the number of selected items
     * and is what the OK handler receives.
     */
    private void confirmDeleteSelected() {
        int count = 0;
        int getV22Selected = 0;
        int v22Count = 0;
        int allGigsCount = 0;
        int allPhotoCount = 0;
        int allRedLightCount = 0;
        int allCustomCount = 0;
        int allExpOrLtCount = 0;
        int blockBxCount = 0;
        int blockKaCount = 0;
        int blockL1Count = 0;
        int otherCount = 0;
        if (presets != null && !presets.isEmpty()) {
            for (PresetItem item : (ArrayList<PresetItem>) presets) {
                if (item.selected) {
                    ++getV22Selected;
                }
                if (item.v22) {
                    ++v22Count;
                }
                if (item.allGigsActive) {
                    ++allGigsCount;
                }
                if (item.allPhotoActive) {
                    ++allPhotoCount;
                }
                if (item.allRedLightActive) {
                    ++allRedLightCount;
                }
                if (item.allCustomActive) {
                    ++allCustomCount;
                }
                if (item.allExpOrLtActive) {
                    ++allExpOrLtCount;
                }
                if (item.blockBxActive) {
                    ++blockBxCount;
                }
                if (item.blockKaActive) {
                    ++blockKaCount;
                }
                if (item.blockL1Active) {
                    ++blockL1Count;
                }
                if (item.otherActive) {
                    ++otherCount;
                }
            }
            // getV22Selected held the selected tally until here; it is saved in count before the
            // variable is reused for the combined sum. Example: 2 selected items and 1 v22 item
            // give count 2 and a sum of 3.
            count = getV22Selected;
            getV22Selected = v22Count + count + allGigsCount + allPhotoCount + allRedLightCount + allCustomCount
                    + allExpOrLtCount + blockBxCount + blockKaCount + blockL1Count + otherCount;
        }

        if (getV22Selected > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("DELETE SELECTED");
            builder.setIcon(android.R.drawable.stat_sys_warning);
            builder.setMessage(
                    "Are you sure?  This cannot be undone.");

            // Copied to an effectively final local so the lambda can capture it.
            int finalCount = count;
            builder.setPositiveButton("OK", (di, which) -> deleteSelectedPresets(finalCount, di, which));
            builder.setNegativeButton("Cancel", (di, which) -> dismissDialog(di, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Opens PrefsActivity for one item, passing its key and pref along with a fixed preset extra.
     */
    private void openPresetPrefs(PresetItem item) {
        Intent intent = new Intent(this, PrefsActivity.class);
        intent.putExtra("key", item.key);
        intent.putExtra("pref", item.pref);
        intent.putExtra("preset", "preset");
        startActivity(intent);
    }

    /**
     * Deletes in one of two ways: when every listed item is selected, a single database call
     * removes all items of the selected preset; otherwise each selected item is deleted by group
     * and pref and dropped from the list through the iterator, which avoids a
     * ConcurrentModificationException.
     */
    private void deleteSelectedPresets(int count, DialogInterface di, int which) {
        if (count == presets.size()) {
            int rowsDeleted = JBV1App.primaryDatabase.deletePresetItems(selectedPreset);
            // The list is cleared only when the database reports rows removed, so on zero rows the
            // items stay visible.
            if (rowsDeleted > 0) {
                presets.clear();
                adapter.notifyDataSetChanged();
            }
        } else {
            Iterator it = presets.iterator();
            int deleteCount = 0;
            while (it.hasNext()) {
                PresetItem item = (PresetItem) it.next();
                if (item.selected) {
                    deleteCount += JBV1App.primaryDatabase.deletePresetOption(item.group, item.pref);
                    it.remove();
                }
            }
            adapter.notifyDataSetChanged();
        }

        di.dismiss();
        // Nothing is selected after either path, so the delete action is hidden.
        deleteMenuItem.setVisible(false);
    }

    private static void dismissDialog(DialogInterface di, int which) {
        di.dismiss();
    }

    /**
     * Inflates the layout and wires every view; it runs on create and again on each configuration
     * change, so all view fields are replaced and widget state has to be restored afterwards by
     * selectPreset.
     */
    private void initViews() {
        setContentView(R.layout.preset_activity);
        JBV1Util.applyInsetsDefault(findViewById(R.id.root_view));
        Toolbar topToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolBar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        // Tapping the toolbar jumps the list back to its first row.
        topToolBar.setOnClickListener(v -> scrollToTop(v));

        progressBar = findViewById(R.id.progressbar);
        titleText = findViewById(R.id.titleText);
        presetList = (RecyclerView) findViewById(R.id.presetListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        presetList.setLayoutManager(layoutManager);
        DividerDecoration itemDecoration = new DividerDecoration(this);
        presetList.addItemDecoration(itemDecoration);

        selectAllBox = findViewById(R.id.selectAllBox);
        selectAllBox.setOnClickListener(v -> onSelectAllClicked(v));

        presetButtons[0] = findViewById(R.id.buttonPreset1);
        presetButtons[1] = findViewById(R.id.buttonPreset2);
        presetButtons[2] = findViewById(R.id.buttonPreset3);
        presetButtons[3] = findViewById(R.id.buttonPreset4);
        presetButtons[4] = findViewById(R.id.buttonPreset5);
        presetButtons[5] = findViewById(R.id.buttonPreset6);
        presetButtons[6] = findViewById(R.id.buttonPreset7);
        presetButtons[7] = findViewById(R.id.buttonPreset8);
        presetButtons[8] = findViewById(R.id.buttonPreset9);
        presetButtons[9] = findViewById(R.id.buttonPreset10);

        // Button labels come from this list by position: slot i shows the i-th returned preset.
        List<Preset> myPresets = JBV1App.primaryDatabase.getPresets();

        // DropHelper drop targets are set up only on Android 8.0 (API 26) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // drag and drop preset buttons
            try {
                for (int i = 0; i < presetButtons.length; i++) {
                    // The tag is the zero-based slot index as text; startDrag sends it as the drag
                    // payload, and onReceiveContent reads the target's own tag.
                    presetButtons[i].setTag(String.valueOf(i));
                    DropHelper.configureView(this, presetButtons[i], new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new OnReceiveContentListener() {
                        @Override
                        public ContentInfoCompat onReceiveContent(View view, ContentInfoCompat payload) {
                            try {
                                String preset = (String) view.getTag();
                                ClipData.Item item = payload.getClip().getItemAt(0);

                                CharSequence text = item.getText();
                                String message = "preset " + text.toString() + " dragged to preset " + preset;
                                Log.d("PresetActivity", message);
                                // A drop only logs the source and target slots and shows a toast;
                                // the preset order does not change.
                                Toast.makeText(PresetActivity.this, "Drag and drop reordering is coming, eventually.", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.e("PresetActivity", "error", e);
                            }
                            // Returning null tells the content framework that the whole payload
                            // was consumed.
                            return null;
                        }
                    });
                    presetButtons[i].setOnLongClickListener(v -> startDrag(v));
                } // for
            } catch (Exception e) {
                Log.e("PresetActivity", "error", e);
            }
        }

        nameEdit = findViewById(R.id.nameEdit);
        presetImage = findViewById(R.id.presetImageView);
        activateButton = findViewById(R.id.activateButton);
        undoLayout = findViewById(R.id.undoLayout);
        if (undoLayout != null) undoLayout.setVisibility(View.GONE);
        undoButton = findViewById(R.id.undoButton);
        statusText = findViewById(R.id.statusText);

        for (int i = 0; i < presetButtons.length; i++) {
            // Fewer than ten stored presets leave the later buttons with their layout text.
            // Example: three presets relabel buttons 0 to 2 only.
            if (myPresets.size() >= (i + 1)) {
                Preset p = myPresets.get(i);
                presetButtons[i].setText(p.describe());
            }
            // Per-iteration copy so each lambda captures its own slot; button i selects preset i +
            // 1.
            int index = i;
            presetButtons[i].setOnClickListener(v -> onPresetButtonClicked(index, v));
        }
    }

    private void scrollToTop(View view) {
        presetList.scrollToPosition(0);
    }

    /**
     * Resolves the box's new state against the list: when it was just checked, any existing
     * selection is cleared and the box unchecked, and only when nothing was selected is everything
     * selected; when it was unchecked, all items are cleared.
     */
    private void onSelectAllClicked(View view) {
        selectionTouched = true;
        boolean checked = selectAllBox.isChecked();
        // With no items the box is forced back off and the delete action is left as it was.
        if (presets == null || presets.isEmpty()) {
            selectAllBox.setChecked(false);
            return; // nothing to select
        }

        if (checked) {
            int count = 0;
            // clear selected
            Iterator<PresetItem> it = presets.iterator();
            while (it.hasNext()) {
                PresetItem p = it.next();
                if (p.selected) {
                    p.selected = false;
                    ++count;
                }
            }
            // Example: with 1 of 4 items selected, checking the box clears that one and leaves 0
            // selected; checking it again then selects all 4.
            if (count > 0) {
                selectAllBox.setChecked(false);
            } else {
                // select all
                for (PresetItem p : (ArrayList<PresetItem>) presets) {
                    p.selected = true;
                }
            }
        } else {
            // clear
            for (PresetItem p : (ArrayList<PresetItem>) presets) {
                p.selected = false;
            }
        }
        adapter.notifyDataSetChanged();

        // show delete item only while something is selected
        int count = 0;
        Iterator<PresetItem> it = presets.iterator();
        while (it.hasNext()) {
            if (it.next().selected) {
                ++count;
            }
        }
        deleteMenuItem.setVisible(count > 0);
    }

    /**
     * Starts a platform drag whose clip label and single text item are both the button's slot tag;
     * returns true so the long press counts as handled even if starting the drag throws.
     */
    private static boolean startDrag(View view) {
        try {
            CharSequence tag = (CharSequence) view.getTag();
            ClipData.Item item = new ClipData.Item(tag);
            String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData clipData = new ClipData(tag, mimeTypes, item);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDragAndDrop(clipData, shadowBuilder, null, 0);
        } catch (Exception e) {
            Log.e("PresetActivity", "error", e);
        }
        return true;
    }

    /**
     * Buttons are zero-indexed but presets are one-based.
     */
    private void onPresetButtonClicked(int index, View v) {
        selectPreset(index + 1);
    }

    /**
     * Passed to the adapter in onPostExecute; a long press on a row opens that item's preferences.
     */
    private final View.OnLongClickListener presetLongClickListener = v -> onPresetItemLongClick(v);

    /**
     * Rows carry their ViewHolder as the view tag; the bounds check skips positions outside the
     * list, including the -1 returned when the adapter has no position for the holder.
     */
    private boolean onPresetItemLongClick(View view) {
        try {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            if (position >= 0 && position < presets.size()) {
                PresetItem item = (PresetItem) presets.get(position);
                if (item != null) {
                    openPresetPrefs(item);
                }
            }
        } catch (Exception e) {
            Log.e("PresetActivity", "error", e);
        }
        return true; // this long-click was handled

    }

    private final View.OnClickListener presetClickListener = v -> onPresetItemClick(v);

    /**
     * Same lookup as onPresetItemLongClick, but for a plain tap; it opens PrefsActivity for the
     * tapped item.
     */
    private void onPresetItemClick(View view) {
        try {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            if (position >= 0 && position < presets.size()) {
                PresetItem item = (PresetItem) presets.get(position);
                if (item != null) {
                    openPresetPrefs(item);
                }
            }
        } catch (Exception e) {
            Log.e("PresetActivity", "error", e);
        }
    }

    /**
     * Picks the dialog from the manager's current state: an active preset offers Deactivate, any
     * other preset offers Activate, and the callback acts only after the user confirms.
     */
    private void onActivateClicked(int preset, View view) {
        if (presetManager.isActive(preset)) {
            ConfirmDialogs.showDialogWithSubtitle(this, "Deactivate preset?", null, "Deactivate", 30L, new DeactivateCallback(this, preset));

        } else {
            ConfirmDialogs.showDialogWithSubtitle(this, "Activate preset?", null, "Activate", 30L, new ActivateCallback(this, preset));
        }
    }

    /**
     * Offers to reverse the earlier activation; on confirm, UndoCallback asks the manager to undo
     * and UndoListener reports the result.
     */
    private void onUndoClicked(int preset, View view) {
        ConfirmDialogs.showDialogWithButtons(this, "Apply preset undo?",
                "This will fully reverse all the changes made when this preset was activated earlier.",
                "Apply", null, 30L, new UndoCallback(this, preset));
    }

    private void resetButtonStyle(TextView textView) {
        textView.setTextColor(normalTextColor);
        textView.setBackgroundColor(normalBackground);
    }

    /**
     * Rebuilds the editor for the one-based preset number: it restyles the buttons, fills the name
     * and activate controls from presetManager, hides the delete action and reloads the item list.
     * It is called by button taps, configuration changes and the manager's count listener.
     */
    private void selectPreset(int preset) {
        //note:  use 1 through 10, and NOT preset number mod 10

        undoLayout.setVisibility(View.GONE);

        // Detached while the text is set below; otherwise afterTextChanged would write the shown
        // label back to the database and the button as if the user had typed it.
        nameEdit.removeTextChangedListener(nameWatcher);

        if (preset != selectedPreset) {
            selectedPreset = preset;
        }

        //erase button states
        for (int i = 0; i < presetButtons.length; i++) {
            // Every button except the selected one is reset, so at most one stays highlighted.
            if ((i + 1) != selectedPreset) {
                resetButtonStyle(presetButtons[i]);
            }
        }

        TextView button = presetButtons[selectedPreset - 1];
        highlightButton(button);

        currentPreset = presetManager.getPreset(selectedPreset);

        // modify UI
        String defaultName = "P" + selectedPreset;
        nameEdit.setHint(defaultName);

        // Example: for preset 3 whose label is P3, the field is emptied so the hint P3 shows; a
        // label such as Highway is shown as text.
        if (currentPreset != null) {
            if (currentPreset.label != null && !currentPreset.label.equals(defaultName)) {
                nameEdit.setText(currentPreset.label);
            } else {
                nameEdit.setText(null);
            }

            // An active preset can be turned off only when the manager reports it reversible; an
            // inactive one can be turned on only when it has prefs, and the undo row appears when
            // a stored earlier state exists.
            if (presetManager.isActive(preset)) {
                activateButton.setText("Deactivate");
                activateButton.setEnabled(presetManager.isReversible(preset));
            } else {
                activateButton.setText("Activate");
                activateButton.setEnabled(presetManager.hasPrefs(preset));
                boolean hasStored = presetManager.hasStoredPreset(preset);
                if (hasStored) {
                    undoLayout.setVisibility(View.VISIBLE);
                }
            }

            // The listeners capture this preset number, so they act on the preset that was shown
            // when they were set.
            activateButton.setOnClickListener(v -> onActivateClicked(preset, v));
            undoButton.setOnClickListener(v -> onUndoClicked(preset, v));
        } else {
            // With no preset record the name is cleared and both actions are disabled, with their
            // listeners removed.
            nameEdit.setText(null);
            activateButton.setText("Activate");
            activateButton.setEnabled(false);
            activateButton.setOnClickListener(null);
            undoButton.setOnClickListener(null);
        }

        presetImage.setImageResource(presetIconIds[selectedPreset - 1]);

        selectAllBox.setChecked(false);

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(false);
        }

        // The item list is reloaded asynchronously and is replaced only when the task finishes.
        loadPresets();

        // Re-attached only now, after all programmatic text changes are done.
        nameEdit.addTextChangedListener(nameWatcher);
    }

    private void highlightButton(TextView button) {
        button.setTextColor(selectedTextColor);
        button.setBackgroundColor(selectedBackground);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // initViews re-inflates the layout and drops all widget state, so selectPreset then
        // restores the highlight, name and list for the current preset.
        super.onConfigurationChanged(newConfig);
        initViews();
        selectPreset(selectedPreset);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, with dark system bars on black.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        Log.d("PresetActivity", "onCreate");

        initViews();

        // Keeps the keyboard hidden on entry even though the name field can take focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //listen for changes in the nameEdit, and save them when they occur
        nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("PresetActivity", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("PresetActivity", "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Saves each edit at once: an empty field falls back to the default label, so
                // clearing preset 4's name stores P4 and the button reads 4 - P4. The database,
                // the button and the cached Preset are all updated.
                Log.d("PresetActivity", "afterTextChanged");

                String label;
                if (s.length() > 0) {
                    label = s.toString();
                } else
                    label = "P" + selectedPreset;

                // update the button too
                String buttonLabel = selectedPreset + " - " + label;
                TextView button = presetButtons[selectedPreset - 1];
                button.setText(buttonLabel);
                JBV1App.primaryDatabase.updatePresetLabel(selectedPreset, label);
                Preset p = presetManager.getPreset(selectedPreset);
                if (p != null) {
                    p.label = label;
                }
            }
        };

        // Registers the listener that onDestroy removes again; only count changes are acted on.
        presetManager = PresetManager.getInstance(presetListener = new PresetManager.PresetListener() {
            @Override
            public void onDeactivated(Preset preset) {
                //unused
            }

            @Override
            public void onCountChanged(int active, boolean started) {
                // selectPreset touches views, so the refresh is posted to the UI thread whichever
                // thread reports the change.
                runOnUiThread(() -> refreshView());
            }

            private void refreshView() {
                selectPreset(selectedPreset);
            }

            @Override
            public void onActivated(Preset preset) {
                //unused
            }

            @Override
            public void onMessage(String message) {
                //unused
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_preset, menu);

        deleteMenuItem = menu.findItem(R.id.menu_delete);
        hiddenMenuItem = menu.findItem(R.id.menu_hidden);
        settingsMenuItem = menu.findItem(R.id.menu_settings);

        // The hidden item stays in the menu but is never shown; settings opens the per-setting
        // preset screen.
        hiddenMenuItem.setVisible(false);
        settingsMenuItem.setVisible(true);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presetManager.removeListener(presetListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_delete:
                confirmDeleteSelected();
                // Runs right after the dialog is shown, without waiting for the user's answer.
                selectAllBox.setChecked(false);
                return true;
            case R.id.menu_hidden:
                //noop - here to allow hidden items
                return true;
            case R.id.menu_settings:
                openPresetSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openPresetSettings() {
        Intent intent = new Intent(this, PresetActivityBySetting.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsReload) {
            loadPresets();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Starts a new background load for selectedPreset; the single empty string is never read by
     * the task.
     */
    protected void loadPresets() {
        PresetLoadTask t = new PresetLoadTask();
        t.execute(new String[]{""});
    }

    /**
     * Raw AsyncTask: doInBackground reads and sorts the items off the UI thread, and onPostExecute
     * applies them and the button states on the UI thread.
     */
    private class PresetLoadTask extends AsyncTask {

        /**
         * Written on the worker thread and read only in onPostExecute, after the background work
         * has completed.
         */
        private ArrayList loadedPresets = null;

        /**
         * Runs off the UI thread and loads the items that onPostExecute puts in the presets field.
         * Items are sorted by title when there are two or more.
         */
        protected String loadPresetsInBackground(String... args) {
            loadedPresets = JBV1App.primaryDatabase.getPresetPrefs(selectedPreset);
            if (loadedPresets.size() > 1) {
                // String.compareTo orders by character code, so uppercase sorts before lowercase;
                // for example Zone comes before alert.
                Collections.sort(loadedPresets, (a, b) -> {
                    return ((PresetItem) a).getTitle().compareTo(((PresetItem) b).getTitle());
                });
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(Object oResult) {
            String result = (String) oResult;
            progressBar.setVisibility(View.GONE);

            if (statusText != null) {

                // The status line covers only the selected preset; the loop below marks every
                // active preset in bold with an underline.
                if (presetManager.isActive(selectedPreset)) {
                    statusText.setText("This preset is active.");
                } else {
                    statusText.setText(null);
                }
            }
            //update 10 tiles with current status
            for (int i = 0; i < presetButtons.length; i++) {
                boolean active = presetManager.isActive(i + 1);
                presetButtons[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
                presetButtons[i].setPaintFlags(active ? Paint.UNDERLINE_TEXT_FLAG : 0);
            }

            // The list and adapter are replaced on each load, and the select-all box and the
            // listeners are wired to the new adapter.
            presets = loadedPresets;
            adapter = new PresetRvAdapter(PresetActivity.this, presets);
            adapter.setShowIcons(false);
            adapter.setSelectedCheckBox(selectAllBox);
            adapter.setCheckboxListener((position, isChecked) -> onCheckboxChanged(position, isChecked));
            adapter.setLongClickListener(presetLongClickListener);
            presetList.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading starts: it shows progress and resets the
            // selection controls, since the old items are about to be replaced.
            progressBar.setVisibility(View.VISIBLE);
            selectAllBox.setChecked(false);

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }


        protected void reportProgress(Void... voids) {
        }

        @Override
        protected void onProgressUpdate(Object... oResult) {
            Void[] voidArray = (Void[]) oResult;
            reportProgress(voidArray);
        }

        @Override
        protected Object doInBackground(Object[] oResults) {
            // execute was handed the String[] itself as its varargs array, so this cast holds;
            // loadPresetsInBackground runs here on the worker thread.
            String[] stringArray = (String[]) oResults;
            return loadPresetsInBackground(stringArray);
        }

        /**
         * Both arguments are ignored; the delete action is shown whenever the recount finds at
         * least one selected item.
         */
        private void onCheckboxChanged(int position, PresetItem b) {
            selectionTouched = true;
            int count = 0;
            Iterator<PresetItem> it = presets.iterator();
            while (it.hasNext()) {
                if (it.next().selected) {
                    ++count;
                }
            }

            boolean enable = (count > 0);
            deleteMenuItem.setVisible(enable);
        }
    }
}
