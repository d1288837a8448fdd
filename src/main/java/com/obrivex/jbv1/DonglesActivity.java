/*
 * Lists stored dongle devices in a table, one row per device, where the user can toggle active and
 * muted state, pick a connection delay, and long-press to delete. refreshDevices rebuilds the
 * whole table from the primary database each time. onCreate must load the delay labels, values and
 * adapter before calling it, because every row's spinner uses them. Each user change is written
 * straight to the database by the device's address, and a deletion is followed by a refresh.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class DonglesActivity extends AppCompatActivity  {

    TableLayout table;
    ArrayList devices = null;
    /**
     * delayLabels and delayValues are parallel lists: spinner position i shows label i and stores
     * value i parsed as an integer.
     */
    ArrayList delayLabels = null;
    ArrayList delayValues = null;
    ArrayAdapter delayAdapter = null;


    /**
     * Hides the delay spinner when a device is deactivated, matching the visibility refreshDevices
     * sets from device.active, then persists the new state.
     */
    private static void onActiveToggled(Spinner delaySpinner, V1Device device, CompoundButton btn, boolean isChecked) {
        delaySpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        JBV1App.primaryDatabase.setDongleActive(device.address, isChecked);
    }

    private static void onMutedToggled(V1Device device, CompoundButton btn, boolean isChecked) {
        JBV1App.primaryDatabase.setDongleMuted(device.address, isChecked);
    }

    /**
     * Deletes by address, then rebuilds the table so the row disappears before the dialog closes.
     */
    private void onDeleteConfirmed(V1Device device, Dialog confirmDialog, View view) {
        JBV1App.primaryDatabase.deleteDongle(device.address);
        refreshDevices();
        confirmDialog.dismiss();
    }

    private static void onDeleteCancelled(Dialog confirmDialog, View view) {
        confirmDialog.dismiss();
    }

    /**
     * Returns true so the long press is consumed. A fresh confirmation dialog is built on every
     * long press, and the button lambdas capture this device and its display name.
     */
    private boolean onDeviceLongClicked(String deviceName, V1Device device, View view) {
        view.performHapticFeedback(2);
        Dialog confirmDialog = new Dialog(this);
        confirmDialog.setContentView(R.layout.confirm_device_delete);
        TextView promptTv = confirmDialog.findViewById(R.id.prompt_tv);
        promptTv.setText("Delete " + deviceName + "?");
        Button confirmButton = confirmDialog.findViewById(R.id.yesButton);
        confirmButton.setOnClickListener(x -> this.onDeleteConfirmed(device, confirmDialog, x));
        Button cancelButton = confirmDialog.findViewById(R.id.noButton);
        cancelButton.setOnClickListener(x -> onDeleteCancelled(confirmDialog, x));
        confirmDialog.show();
        return true;
    }


    /**
     * Discards every row and rebuilds all of them, so listeners on the old rows go away with those
     * rows.
     */
    void refreshDevices() {
        devices = JBV1App.primaryDatabase.getDongles();
        table = findViewById(R.id.dongles_table);
        LayoutInflater inflater = getLayoutInflater();
        // lastSeen is shown in the time zone taken from the default Calendar, using a fixed
        // US-locale pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        dateFormat.setTimeZone(calendar.getTimeZone());

        final ArrayList<TableRow> deviceRows = new ArrayList<>();
        // Old rows are removed first; new rows are collected in deviceRows, header first, and
        // added together at the end.
        table.removeAllViews();

        // add header as row 0..
        TableRow headerRow = (TableRow) inflater.inflate(R.layout.rv_device_header_row, table, false);
        deviceRows.add(headerRow);

        for (Object o : devices) {
            V1Device device = (V1Device)o;
            TableRow deviceRow = (TableRow) inflater.inflate(R.layout.rv_device_row, table, false);
            TextView nameCell = deviceRow.findViewById(R.id.device_name_tv);
            TextView seenCell = deviceRow.findViewById(R.id.last_seen_tv);
            SwitchCompat aSwitch = deviceRow.findViewById(R.id.device_active_sw);
            SwitchCompat mSwitch = deviceRow.findViewById(R.id.mute_switch_sw);
            Spinner delaySpinner = deviceRow.findViewById(R.id.device_signal_spins);
            // Falls back to the address only when name is null; an empty name is shown as is. A
            // non-empty tag goes on a second line, e.g. "Unit\nCar".
            String deviceName = (device.name != null) ? device.name : device.address;
            if ((device.tag != null) && (!device.tag.isEmpty())) {
                nameCell.setText(deviceName + "\n" + device.tag);
            }
            else {
                nameCell.setText(deviceName);
            }
            seenCell.setText(dateFormat.format(device.lastSeen));
            // setChecked is called before the listener is attached, so filling in a row does not
            // write back to the database.
            aSwitch.setChecked(device.active);
            aSwitch.setOnCheckedChangeListener( (btn, isChecked) -> onActiveToggled(delaySpinner, device, btn, isChecked) );
            mSwitch.setChecked(device.muted);
            mSwitch.setOnCheckedChangeListener( (btn, isChecked) -> onMutedToggled(device, btn, isChecked) );
            delaySpinner.setAdapter(delayAdapter);
            // Picks the index whose value equals device.signal, and position 0 if none matches.
            // With values ["0","5","10"] and signal 5, index 1 is selected. A non-numeric value
            // string would throw NumberFormatException.
            int spinnerSelection = 0;
            for (int i = 0; i < delayValues.size(); i++) {
                if (device.signal == Integer.parseInt((String)delayValues.get(i))) {
                    spinnerSelection = i;
                    break;
                }
            }
            delaySpinner.setSelection(spinnerSelection);
            delaySpinner.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    // Starts from the position set by setSelection, so the spinner's first
                    // selection callback, which reports that same position, is ignored rather than
                    // written to the database.
                    private int lastPosition = delaySpinner.getSelectedItemPosition();

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        int sel = delaySpinner.getSelectedItemPosition();
                        if (sel == lastPosition) {
                            return;
                        }
                        lastPosition = sel;
                        // The position indexes delayValues, which runs parallel to the labels the
                        // adapter shows.
                        int delayValue = Integer.parseInt((String) delayValues.get(sel));
                        JBV1App.primaryDatabase.setDongleConnectionDelay(device.address, delayValue);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // does nothing
                    }
                }
            );
            delaySpinner.setPrompt("Connection delay");
            if (device.active) {
                delaySpinner.setVisibility(View.VISIBLE);
            }
            else {
                delaySpinner.setVisibility(View.GONE);
            }
            // Captures the resolved name (name or address) for the "Delete ...?" prompt.
            deviceRow.setOnLongClickListener(x -> onDeviceLongClicked(deviceName, device, x));
            deviceRows.add(deviceRow);
        }
        if (table != null) {
            for (TableRow tr : deviceRows) {
                table.addView(tr);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dongles);
        View decorView = findViewById(R.id.eulaViewRoot);
        JBV1Util.applyInsetsDefault(decorView);

        Toolbar tb = findViewById(R.id.devicesToolbar);
        setSupportActionBar(tb);
        try {
            ActionBar ab = getSupportActionBar();
            // requireNonNull throws when there is no action bar, and the catch swallows it, so the
            // screen still opens, just without an up arrow.
            Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
            // silent
        }

        // Both resource arrays must have the same length and order, since refreshDevices indexes
        // values by spinner position.
        this.delayLabels = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.connectionDelayEntries)));
        this.delayValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.connectionDelayEntryValues)));
        this.delayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_dongle_list_item, this.delayLabels);
        this.delayAdapter.setDropDownViewResource(R.layout.simple_spinner_item_tight);
        refreshDevices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow is handled like Back and simply finishes.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
