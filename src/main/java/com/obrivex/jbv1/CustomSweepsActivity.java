/*
 * Lets the user edit a set of six sweep ranges and save it to the primary database. onCreate binds
 * the views, reads an existing set through loadSweeps when the intent carries a FILE extra, and
 * attaches listeners. Each edge field is normalized by validateEdgeField when focus leaves it, and
 * each name button opens showSweepPicker to fill its pair from a preset list. Save runs
 * saveSweeps, which parses all twelve fields and stops at the first invalid pair. Otherwise it
 * stores six SweepDefinition records, choosing a .G2 suffix from the edge values, and closes the
 * screen. The preset adapter is shared by the picker and findSweepName, and the picker hands its
 * choice to its OK button through the selectedSweep field.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.esplibrary.data.SweepDefinition;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class CustomSweepsActivity extends AppCompatActivity {
    private final String TAG = "CustomSweeps";
    /**
     * Band limits as integers in thousandths of the value shown in the edge fields, so the text
     * 33.398 corresponds to 33398. isInvalidSweep and validateEdgeField accept a value only inside
     * one of these two inclusive ranges.
     */
    private final int BAND1_MIN = 33398;
    private final int BAND1_MAX = 36002;
    private final int BAND2_MIN = 23908;
    private final int BAND2_MAX = 24252;
    /**
     * The same limits divided by 1000, for testing text the user typed in display form; for
     * example, 33398 becomes 33.398.
     */
    private final double BAND1_MIN_MHZ = (double) BAND1_MIN / 1000;
    private final double BAND1_MAX_MHZ = (double) BAND1_MAX / 1000;
    private final double BAND2_MIN_MHZ = (double) BAND2_MIN / 1000;
    private final double BAND2_MAX_MHZ = (double) BAND2_MAX / 1000;
    private LinearLayout llMain;
    private EditText etName;
    private Button btnSave;
    private EditText et1LowerEdge;
    private EditText et1UpperEdge;
    private Button btnSweeps1Name;
    private EditText et2LowerEdge;
    private EditText et2UpperEdge;
    private Button btnSweeps2Name;
    private EditText et3LowerEdge;
    private EditText et3UpperEdge;
    private Button btnSweeps3Name;
    private EditText et4LowerEdge;
    private EditText et4UpperEdge;
    private Button btnSweeps4Name;
    private EditText et5LowerEdge;
    private EditText et5UpperEdge;
    private Button btnSweeps5Name;
    private EditText et6LowerEdge;
    private EditText et6UpperEdge;
    private Button btnSweeps6Name;
    /**
     * Preset sweep entries from R.array.array_sweeps. findSweepName and the picker both parse each
     * item as a name, a colon, then "lower-upper" text, optionally followed by a parenthesised
     * part.
     */
    private ArrayAdapter sweepAdapter;
    private TextView tvMessage;
    TextView titleView;
    /**
     * Name of the set being edited, taken from the FILE extra, or empty for a new set. saveSweeps
     * compares it with the saved name to decide whether an Unknown entry is deleted.
     */
    private String fileName;
    /**
     * Text of the list item last tapped in the picker. It is cleared each time the picker opens,
     * so pressing OK without tapping an item changes nothing.
     */
    private String selectedSweep = "";

    /**
     * Stacks the two panels vertically in portrait and side by side otherwise. Android calls this
     * only when the activity handles orientation changes itself; onCreate applies the same rule at
     * startup.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            llMain.setOrientation(LinearLayout.VERTICAL);
        } else {
            llMain.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, with black system bars. The insets are
        // then applied to the parent view so the content stays clear of those bars.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_sweeps);
        Utils.applyInsetsDefault(findViewById(R.id.vertical_parent));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        titleView = findViewById(R.id.toolbar_title);

        // Built once and reused by every picker dialog and every name lookup, so all six slots see
        // the same preset list.
        sweepAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.array_sweeps, R.layout.spinner_item_sweep);

        tvMessage = findViewById(R.id.tvMessage);
        llMain = findViewById(R.id.llMain);

        // Sets the initial layout direction, because onConfigurationChanged fires only on later
        // changes.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            llMain.setOrientation(LinearLayout.VERTICAL);
        } else {
            llMain.setOrientation(LinearLayout.HORIZONTAL);
        }

        etName = findViewById(R.id.tvGroupName);
        btnSave = findViewById(R.id.btnSave);

        et1LowerEdge = findViewById(R.id.et1LowerEdge);
        et1UpperEdge = findViewById(R.id.et1UpperEdge);
        btnSweeps1Name = findViewById(R.id.btnSweeps1Name);

        et2LowerEdge = findViewById(R.id.et2LowerEdge);
        et2UpperEdge = findViewById(R.id.et2UpperEdge);
        btnSweeps2Name = findViewById(R.id.btnSweeps2Name);

        et3LowerEdge = findViewById(R.id.et3LowerEdge);
        et3UpperEdge = findViewById(R.id.et3UpperEdge);
        btnSweeps3Name = findViewById(R.id.btnSweeps3Name);

        et4LowerEdge = findViewById(R.id.et4LowerEdge);
        et4UpperEdge = findViewById(R.id.et4UpperEdge);
        btnSweeps4Name = findViewById(R.id.btnSweeps4Name);

        et5LowerEdge = findViewById(R.id.et5LowerEdge);
        et5UpperEdge = findViewById(R.id.et5UpperEdge);
        btnSweeps5Name = findViewById(R.id.btnSweeps5Name);

        et6LowerEdge = findViewById(R.id.et6LowerEdge);
        et6UpperEdge = findViewById(R.id.et6UpperEdge);
        btnSweeps6Name = findViewById(R.id.btnSweeps6Name);

        // Every edge field gets the same focus handler. Entering the field clears a lone "0";
        // leaving it rewrites the text as three decimals or as "0".
        et1LowerEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et1UpperEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et2LowerEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et2UpperEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et3LowerEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et3UpperEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et4LowerEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et4UpperEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et5LowerEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et5UpperEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et6LowerEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        et6UpperEdge.setOnFocusChangeListener((v, hasFocus) -> {
            EditText et = ((EditText) v);
            validateEdgeField(et, hasFocus);
        });

        // Each name button opens the picker bound to its own pair of edge fields, and the picker
        // fills that pair and the button label on OK.
        btnSweeps1Name.setOnClickListener(v -> {
            Button btn = (Button) v;
            showSweepPicker(et1LowerEdge, et1UpperEdge, btn);
        });
        btnSweeps2Name.setOnClickListener(v -> {
            Button btn = (Button) v;
            showSweepPicker(et2LowerEdge, et2UpperEdge, btn);
        });
        btnSweeps3Name.setOnClickListener(v -> {
            Button btn = (Button) v;
            showSweepPicker(et3LowerEdge, et3UpperEdge, btn);
        });
        btnSweeps4Name.setOnClickListener(v -> {
            Button btn = (Button) v;
            showSweepPicker(et4LowerEdge, et4UpperEdge, btn);
        });
        btnSweeps5Name.setOnClickListener(v -> {
            Button btn = (Button) v;
            showSweepPicker(et5LowerEdge, et5UpperEdge, btn);
        });
        btnSweeps6Name.setOnClickListener(v -> {
            Button btn = (Button) v;
            showSweepPicker(et6LowerEdge, et6UpperEdge, btn);
        });

        btnSave.setOnClickListener(v -> saveSweeps());

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Save is enabled only when the trimmed name is non-empty and contains no slash or
            // backslash; that text becomes the name passed to writeSweepSet.
            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString().trim();
                btnSave.setEnabled(!temp.equals("") && !temp.contains("/") && !temp.contains("\\"));
            }
        });

        // Without extras, or with a missing FILE value, fileName ends up null or empty and the
        // screen starts a new set.
        if (getIntent().getExtras() != null) {
            fileName = getIntent().getStringExtra("FILE");
        } else {
            fileName = "";
        }

        if (fileName != null && fileName.length() != 0) {
            // The set is read as raw bytes and decoded by loadSweeps. The title and name field
            // show the name without its G2 suffix, and saveSweeps adds the suffix back when the
            // edges call for it.
            byte[] bytes = JBV1App.primaryDatabase.readSweepSet(fileName);

            setTitle(Utils.stripG2Suffix(fileName));
            etName.setText(Utils.stripG2Suffix(fileName));

            loadSweeps(bytes);
        } else {
            setTitle("New Custom Sweep Set");
            fileName = "";
            resetSweeps();
            // The name field is still empty here and no text change has fired yet, so Save starts
            // disabled until a name is typed.
            btnSave.setEnabled(false);
        }

        // Keeps the keyboard hidden when the screen opens, even though an edit field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * On focus gain, a lone "0" is cleared so typing starts fresh. On focus loss, empty text
     * becomes "0". Text inside either display range is reformatted to three decimals, so 24.1
     * becomes "24.100". Otherwise the number is truncated to an int and tested against the integer
     * ranges, so 24100 also becomes "24.100". Anything else, such as 50 or unparseable text caught
     * below, becomes "0".
     */
    private void validateEdgeField(EditText et, boolean hasFocus) {
        try {
            if (hasFocus) {
                String temp = et.getText().toString();

                if (temp.equals("0"))
                    et.setText("");
            } else {
                String temp = et.getText().toString().trim();

                if (temp.equals("")) {
                    et.setText("0");
                    Log.d(TAG, "0");
                } else if (!temp.equals("0")) {
                    double f = Double.parseDouble(temp);

                    if ((f >= BAND1_MIN_MHZ && f <= BAND1_MAX_MHZ) || (f >= BAND2_MIN_MHZ && f <= BAND2_MAX_MHZ)) {
                        et.setText(String.format(Locale.US, "%.3f", f));
                        Log.d(TAG, "1");
                    } else {
                        // The cast truncates rather than rounds: 33398.9 becomes 33398 and is
                        // shown as "33.398".
                        int i = (int) f;

                        if ((i >= BAND1_MIN && i <= BAND1_MAX) || i >= BAND2_MIN && i <= BAND2_MAX) {
                            et.setText(String.format(Locale.US, "%.3f", (float) i / 1000));
                            Log.d(TAG, "2");
                        } else {
                            et.setText("0");
                            Log.d(TAG, "3");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            et.setText("0");
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * Divides both edges by 1000 and compares them for exact float equality with the numbers
     * parsed from each preset item. For example, 33398 gives 33.398f, which equals
     * Float.parseFloat("33.398"). It returns "Seg" when nothing matches or when an item fails to
     * parse; a parse failure also shows its message as a toast.
     */
    private String findSweepName(int lowerEdge, int upperEdge) {
        float lowerEdgeF = (float) lowerEdge / 1000;
        float upperEdgeF = (float) upperEdge / 1000;

        try {
            for (int i = 0; i < sweepAdapter.getCount(); i++) {
                String temp = sweepAdapter.getItem(i).toString();

                String[] parts = temp.split(":");
                String name = parts[0].trim();

                String temp2 = parts[1].split("\\(")[0].trim();
                String[] sweep = temp2.split("-");

                // A preset whose lower value is "0" is labelled Seg, both here and in the picker.
                if (sweep[0].equals("0"))
                    name = "Seg";

                float lowerLimit = Float.parseFloat(sweep[0]);
                float upperLimit = Float.parseFloat(sweep[1]);

                if (lowerLimit == lowerEdgeF && upperLimit == upperEdgeF)
                    return name;
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return "Seg";
    }

    /**
     * Decodes the stored bytes as consecutive 5-byte records, each read by
     * SweepDefinition.buildFromBytes. The length must be a multiple of 5, or the inner copy reads
     * past the end of the array and throws.
     */
    private void loadSweeps (byte[] bytes)
    {
        ArrayList<SweepDefinition> sweeps = new ArrayList<>();

        for(int i = 0; i < bytes.length; i += 5) {
            byte[] buffer = new byte[5];

            for (int j = 0; j < buffer.length; j++)
                buffer[j] = bytes[i + j];

            SweepDefinition sweep = new SweepDefinition();
            sweep.buildFromBytes(buffer, 0);

            sweeps.add(sweep);
        }

        // Only list positions 0 to 5 reach a case, so extra records are ignored. With fewer
        // records, the later slots keep whatever the layout gives them.
        for (int i = 0; i < sweeps.size(); i++) {
            SweepDefinition sweep = sweeps.get(i);

            String name = findSweepName(sweep.getLowerEdge(), sweep.getUpperEdge());

            switch(i) {
                case 0:
                    try {
                        // A zero edge is shown as "0"; any other edge is shown in thousandths, so
                        // 33398 becomes "33.398".
                        et1LowerEdge.setText(sweep.getLowerEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getLowerEdge() / 1000));
                    } catch (Exception ex) {
                        et1LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps1l", ex);
                    }

                    try {
                        et1UpperEdge.setText(sweep.getUpperEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getUpperEdge() / 1000));
                    } catch (Exception ex) {
                        et1LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps1u", ex);
                    }

                    btnSweeps1Name.setText(name);
                    break;
                case 1:
                    try {
                        et2LowerEdge.setText(sweep.getLowerEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getLowerEdge() / 1000));
                    } catch (Exception ex) {
                        et2LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps2l", ex);
                    }

                    try {
                        et2UpperEdge.setText(sweep.getUpperEdge() == 0 ? "0" : String.format(Locale.US, "%.3f",(float)sweep.getUpperEdge() / 1000));
                    } catch (Exception ex) {
                        et2LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps2u", ex);
                    }

                    btnSweeps2Name.setText(name);
                    break;
                case 2:
                    try {
                        et3LowerEdge.setText(sweep.getLowerEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getLowerEdge() / 1000));
                    } catch (Exception ex) {
                        et3LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps3l", ex);
                    }

                    try {
                        et3UpperEdge.setText(sweep.getUpperEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getUpperEdge() / 1000));
                    } catch (Exception ex) {
                        et3LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps3u", ex);
                    }

                    btnSweeps3Name.setText(name);
                    break;
                case 3:
                    try {
                        et4LowerEdge.setText(sweep.getLowerEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getLowerEdge() / 1000));
                    } catch (Exception ex) {
                        et4LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps4l", ex);
                    }

                    try {
                        et4UpperEdge.setText(sweep.getUpperEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getUpperEdge() / 1000));
                    } catch (Exception ex) {
                        et4LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps4u", ex);
                    }

                    btnSweeps4Name.setText(name);
                    break;
                case 4:
                    try {
                        et5LowerEdge.setText(sweep.getLowerEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getLowerEdge() / 1000));
                    } catch (Exception ex) {
                        et5LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps5l", ex);
                    }

                    try {
                        et5UpperEdge.setText(sweep.getUpperEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getUpperEdge() / 1000));
                    } catch (Exception ex) {
                        et5LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps5u", ex);
                    }

                    btnSweeps5Name.setText(name);
                    break;
                case 5:
                    try {
                        et6LowerEdge.setText(sweep.getLowerEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getLowerEdge() / 1000));
                    } catch (Exception ex) {
                        et6LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps6l", ex);
                    }

                    try {
                        et6UpperEdge.setText(sweep.getUpperEdge() == 0 ? "0" : String.format(Locale.US, "%.3f", (float)sweep.getUpperEdge() / 1000));
                    } catch (Exception ex) {
                        et6LowerEdge.setText("0");
                        Log.e(TAG, "initSweeps6u", ex);
                    }

                    btnSweeps6Name.setText(name);
                    break;
            }
        }
    }

    private void resetSweeps () {
    }

    /**
     * Rounds both values to thousandths. A pair of zeros is valid and marks an unused slot. Any
     * other pair is invalid if lower exceeds upper or if the pair does not fit inside a single
     * range. For example, 33.5 to 34.0 passes, while 24.0 to 34.0 fails because 34000 exceeds
     * BAND2_MAX and 24000 is below BAND1_MIN. A 0 paired with a nonzero edge also fails.
     */
    private boolean isInvalidSweep (double lo, double hi) {
        int loiMax = (int) Math.round(lo * 1_000);
        int hiiMax = (int) Math.round(hi * 1_000);

        return !(loiMax == 0 && hiiMax == 0) && (loiMax > hiiMax || (loiMax <  BAND1_MIN || hiiMax > BAND1_MAX) && (loiMax < BAND2_MIN || hiiMax > BAND2_MAX));
    }

    /**
     * Each of the six mark methods reports its slot, resets that slot's name button to Seg, and
     * moves focus to its lower edge. The screen stays open so the user can correct the slot.
     */
    private void markSweep1Invalid () {
        tvMessage.setText("Sweep 1 is invalid.");
        btnSweeps1Name.setText("Seg");
        et1LowerEdge.requestFocus();
    }

    private void markSweep2Invalid () {
        tvMessage.setText("Sweep 2 is invalid.");
        btnSweeps2Name.setText("Seg");
        et2LowerEdge.requestFocus();
    }

    private void markSweep3Invalid () {
        tvMessage.setText("Sweep 3 is invalid.");
        btnSweeps3Name.setText("Seg");
        et3LowerEdge.requestFocus();
    }

    private void markSweep4Invalid () {
        tvMessage.setText("Sweep 4 is invalid.");
        btnSweeps4Name.setText("Seg");
        et4LowerEdge.requestFocus();
    }

    private void markSweep5Invalid () {
        tvMessage.setText("Sweep 5 is invalid.");
        btnSweeps5Name.setText("Seg");
        et5LowerEdge.requestFocus();
    }

    private void markSweep6Invalid () {
        tvMessage.setText("Sweep 6 is invalid.");
        btnSweeps6Name.setText("Seg");
        et6LowerEdge.requestFocus();
    }

    /**
     * Reads all twelve fields and treats empty text as "0", then checks the slots in order 1 to 6.
     * The first invalid pair returns before anything is written. Valid slots become
     * SweepDefinition records with index equal to their list position, edges rounded to
     * thousandths ("33.398" becomes 33398), and commit set to false.
     */
    private void saveSweeps() {
        ArrayList<SweepDefinition> sweeps = new ArrayList<>();
        String temp1l = et1LowerEdge.getText().toString();
        String temp1u = et1UpperEdge.getText().toString();
        String temp2l = et2LowerEdge.getText().toString();
        String temp2u = et2UpperEdge.getText().toString();
        String temp3l = et3LowerEdge.getText().toString();
        String temp3u = et3UpperEdge.getText().toString();
        String temp4l = et4LowerEdge.getText().toString();
        String temp4u = et4UpperEdge.getText().toString();
        String temp5l = et5LowerEdge.getText().toString();
        String temp5u = et5UpperEdge.getText().toString();
        String temp6l = et6LowerEdge.getText().toString();
        String temp6u = et6UpperEdge.getText().toString();

        if (temp1l.isEmpty())
            temp1l = "0";

        if (temp1u.isEmpty())
            temp1u = "0";

        if (temp2l.isEmpty())
            temp2l = "0";

        if (temp2u.isEmpty())
            temp2u = "0";

        if (temp3l.isEmpty())
            temp3l = "0";

        if (temp3u.isEmpty())
            temp3u = "0";

        if (temp4l.isEmpty())
            temp4l = "0";

        if (temp4u.isEmpty())
            temp4u = "0";

        if (temp5l.isEmpty())
            temp5l = "0";

        if (temp5u.isEmpty())
            temp5u = "0";

        if (temp6l.isEmpty())
            temp6l = "0";

        if (temp6u.isEmpty())
            temp6u = "0";

        double d1l = 0;
        double d1u = 0;
        double d2l = 0;
        double d2u = 0;
        double d3l = 0;
        double d3u = 0;
        double d4l = 0;
        double d4u = 0;
        double d5l = 0;
        double d5u = 0;
        double d6l = 0;
        double d6u = 0;

        // Unparseable text leaves the value at 0, so that edge reads as unused. If its partner is
        // nonzero, the pair then fails isInvalidSweep.
        try {
            d1l = Double.parseDouble(temp1l);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d1u = Double.parseDouble(temp1u);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d2l = Double.parseDouble(temp2l);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d2u = Double.parseDouble(temp2u);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d3l = Double.parseDouble(temp3l);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d3u = Double.parseDouble(temp3u);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d4l = Double.parseDouble(temp4l);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d4u = Double.parseDouble(temp4u);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d5l = Double.parseDouble(temp5l);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d5u = Double.parseDouble(temp5u);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d6l = Double.parseDouble(temp6l);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        try {
            d6u = Double.parseDouble(temp6u);
        } catch (NumberFormatException ex) {
            // Quash...
        }

        if (isInvalidSweep(d1l, d1u)) {
            // This runs from the Save click, which is already on the UI thread, so runOnUiThread
            // runs the mark at once. The return discards the slots already built.
            this.runOnUiThread(this::markSweep1Invalid);
            return;
        }

        SweepDefinition sweep1 = new SweepDefinition();
        sweep1.setIndex(sweeps.size());
        sweep1.setLowerEdge((int) Math.round(d1l * 1_000));
        sweep1.setUpperEdge((int) Math.round(d1u * 1_000));
        sweep1.setCommit(false);
        sweeps.add(sweep1);

        if (isInvalidSweep(d2l, d2u)) {
            this.runOnUiThread(this::markSweep2Invalid);
            return;
        }

        SweepDefinition sweep2 = new SweepDefinition();
        sweep2.setIndex(sweeps.size());
        sweep2.setLowerEdge((int) Math.round(d2l * 1_000));
        sweep2.setUpperEdge((int) Math.round(d2u * 1_000));
        sweep2.setCommit(false);
        sweeps.add(sweep2);

        if (isInvalidSweep(d3l, d3u)) {
            this.runOnUiThread(this::markSweep3Invalid);
            return;
        }

        SweepDefinition sweep3 = new SweepDefinition();
        sweep3.setIndex(sweeps.size());
        sweep3.setLowerEdge((int) Math.round(d3l * 1_000));
        sweep3.setUpperEdge((int) Math.round(d3u * 1_000));
        sweep3.setCommit(false);
        sweeps.add(sweep3);


        if (isInvalidSweep(d4l, d4u)) {
            this.runOnUiThread(this::markSweep4Invalid);
            return;
        }

        SweepDefinition sweep4 = new SweepDefinition();
        sweep4.setIndex(sweeps.size());
        sweep4.setLowerEdge((int) Math.round(d4l * 1_000));
        sweep4.setUpperEdge((int) Math.round(d4u * 1_000));
        sweep4.setCommit(false);
        sweeps.add(sweep4);


        if (isInvalidSweep(d5l, d5u)) {
            this.runOnUiThread(this::markSweep5Invalid);
            return;
        }

        SweepDefinition sweep5 = new SweepDefinition();
        sweep5.setIndex(sweeps.size());
        sweep5.setLowerEdge((int) Math.round(d5l * 1_000));
        sweep5.setUpperEdge((int) Math.round(d5u * 1_000));
        sweep5.setCommit(false);
        sweeps.add(sweep5);

        if (isInvalidSweep(d6l, d6u)) {
            this.runOnUiThread(this::markSweep6Invalid);
            return;
        }

        SweepDefinition sweep6 = new SweepDefinition();
        sweep6.setIndex(sweeps.size());
        sweep6.setLowerEdge((int) Math.round(d6l * 1_000));
        sweep6.setUpperEdge((int) Math.round(d6u * 1_000));
        sweep6.setCommit(false);
        sweeps.add(sweep6);

        // If something was defined, save the file
        if (sweeps.size() > 0) {
            // Set when any lower edge lies strictly between 20,000 and 25,000. That span covers
            // the whole second range and none of the first, so one slot in the second range is
            // enough.
            boolean power = false;

            for(SweepDefinition sweep : sweeps) {
                if (sweep.getLowerEdge() > 20_000 && sweep.getLowerEdge() < 25_000) {
                    power = true;
                    break;
                }
            }

            // The typed name is adjusted so its suffix matches the flag. For example, "MySet"
            // becomes "MySet.G2" when the flag is set, and a name judged G2 by Utils.isG2Name
            // loses its suffix when the flag is clear.
            String filename = etName.getText().toString();

            if (Utils.isG2Name(filename)) {
                if (!power)
                    filename = Utils.stripG2Suffix(filename);
            } else if (power) {
                filename = filename + ".G2";
            }

            try {
                // The six records are serialized by Utils.buildSweepBytes and stored under the
                // adjusted name, replacing any set already stored with that name.
                JBV1App.primaryDatabase.writeSweepSet(filename, Utils.buildSweepBytes(sweeps));

                if (power) {
                    // Deletes the old entry only when the set being edited was named Unknown.G2
                    // (flag set) or Unknown (flag clear) and the new name differs, so that set is
                    // renamed rather than copied. Renaming any other set leaves the old entry in
                    // place.
                    if ("Unknown.G2".equals(fileName) && !"Unknown.G2".equals(filename))
                        JBV1App.primaryDatabase.deleteSweepSet(fileName);
                } else {
                    if ("Unknown".equals(fileName) && !"Unknown".equals(filename))
                        JBV1App.primaryDatabase.deleteSweepSet(fileName);
                }

                // The new set name becomes lastSweepSetName only while the radar manager reports
                // itself active.
                if (JBV1App.radarManager.isActive()) {
                    JBV1App.lastSweepSetName = filename;
                }
            } catch (Exception ex) {
                // A failed write or delete is only logged, and the screen still closes below.
                Log.e(TAG, "error", ex);
            }
        }

        // Reached whether or not the write succeeded; only an invalid slot keeps the screen open.
        finish();
    }

    /**
     * Shows a dialog listing the shared presets; a tap records the item text in selectedSweep. OK
     * splits that text on the colon and the dash and writes the lower and upper text unchanged
     * into the bound fields. It then labels the button with the preset name, or Seg when the lower
     * value is "0". Text set this way is not passed through validateEdgeField until focus leaves
     * those fields, but saveSweeps parses it either way.
     */
    private void showSweepPicker(TextView loEdit, TextView hiEdit, Button btnSweeps) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_sweeps);

        ListView lvSweeps = dialog.findViewById(R.id.lvSweeps);
        Button btnOK = dialog.findViewById(R.id.btnOK);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        selectedSweep = "";

        lvSweeps.setAdapter(sweepAdapter);

        lvSweeps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedSweep = parent.getItemAtPosition(position).toString();
            }
        });


        btnCancel.setOnClickListener((View.OnClickListener) v -> dialog.dismiss());

        btnOK.setOnClickListener((View.OnClickListener) v -> {
            if (!selectedSweep.equals("")) {
                Button btn1 = (Button) v;
                // Both buttons are disabled before dismissing, so a second tap during the
                // dismissal does nothing.
                btn1.setEnabled(false);
                btnCancel.setEnabled(false);

                String[] parts = selectedSweep.split(":");

                String name;

                String temp = parts[1].split("\\(")[0].trim();
                String[] sweep = temp.split("-");

                if (sweep[0].equals("0"))
                    name = "Seg";
                else
                    name = parts[0].trim();

                loEdit.setText(sweep[0]);
                hiEdit.setText(sweep[1]);
                btnSweeps.setText(name);
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Both Back and the toolbar Up arrow close the screen without saving, so unsaved edits are
     * dropped.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up arrow is routed to onBackPressed, so it behaves exactly like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
