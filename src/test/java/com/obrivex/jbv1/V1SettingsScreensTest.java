/*
 * Runs the settings screens end to end against a freshly deleted JBV1.db and the simulated V1.
 * Profiles are read from the detector, stored, listed, edited, saved under a new name, written
 * back and deleted; a sweep set is built in the editor, listed, reopened and sent to the detector;
 * a known device is listed, muted and deleted. Screens are built with Robolectric's setup and
 * clicked directly, and lists are read as TableLayouts whose first child is a header. Detector
 * requests complete only while the main looper idles, so each is followed by idle before its
 * callback result is read.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.client.SimulatedV1;
import com.esplibrary.data.SweepDefinition;
import com.esplibrary.data.V19UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** V1 settings profiles, custom sweeps and known devices, on a fresh database and the stand-in V1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class V1SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        JBV1App.radarManager = V1Manager.getInstance();
    }

    @After
    public void tearDown() {
        JBV1App.radarManager.disconnect();
        idle(100);
        JBV1App.primaryDatabase.closeDatabase();
    }

    /**
     * Moves the main looper's clock forward by ms, running all work that falls due, including
     * detector replies.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Enables the adapter and connects over LE straight to the simulated V1's address; connect2
     * must return true and the link must be up after 500 ms.
     */
    private void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(JBV1App.radarManager.connect2(app, ShadowBluetoothDevice.newInstance(SimulatedV1.ADDRESS), ConnectionType.LE));
        idle(500);
        assertTrue(JBV1App.radarManager.isConnected());
    }

    /**
     * The controller is dropped, so screens opened here are never paused or destroyed by these
     * tests.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    /**
     * Finds the data row whose textId view reads exactly text, starting at 1 to skip the header;
     * it returns null when there is none, which the tests use to prove a row was deleted.
     */
    private static View row(TableLayout table, int textId, String text) {
        for (int i = 1; i < table.getChildCount(); i++) {
            if (text.equals(((TextView) table.getChildAt(i).findViewById(textId)).getText().toString())) {
                return table.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void profileReadFromTheV1IsListedEditedSavedAndWrittenBack() {
        connect();
        // the detector's settings: K band off (byte 2, bit 0)
        byte[] onV1 = {-1, -1, (byte) 0xFE, -1, -1, -1};
        // The write and the read are queued back to back, and the read's result is only taken
        // after the 300 ms idle.
        JBV1App.radarManager.requestWriteUserBytes(onV1, err -> assertNull(err));
        Object[] read = new Object[1];
        JBV1App.radarManager.requestUserBytes((data, err) -> read[0] = data);
        idle(300);
        byte[] userBytes = ((V19UserSettings) read[0]).getUserBytes();
        assertArrayEquals(onV1, userBytes);
        // The stored packet is one lead byte, then the six user bytes at indices 1 to 6, then the
        // text Current from index 7, as the checks after saving read it back.
        JBV1App.primaryDatabase.putProfile("Road.G2", JBV1Util.buildPacket((byte) 1, userBytes, "Current"));

        V1SettingsListActivity list = open(V1SettingsListActivity.class, new Intent(app, V1SettingsListActivity.class));
        TableLayout table = list.findViewById(R.id.settings_list);
        assertEquals(4, table.getChildCount());   // header, the two demo profiles and this one
        // Clicking the row opens the editor with the profile's full name, suffix included, in the
        // FILE extra.
        row(table, R.id.label, "Road.G2").performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals("Road.G2", edit.getStringExtra("FILE"));

        V1SettingsActivity settings = open(V1SettingsActivity.class, edit);
        EditText name = settings.findViewById(R.id.edit_name);
        CheckBox kBand = settings.findViewById(R.id.check_ka);
        // The editor shows the name without its .G2 suffix.
        assertEquals("Road", name.getText().toString());
        assertFalse(kBand.isChecked());
        name.setText("Highway");
        kBand.performClick();
        // Saving under the new name stores Highway.G2 and leaves Road.G2 in place, which is why
        // the list later grows to five rows.
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());

        byte[] saved = JBV1App.primaryDatabase.getProfile("Highway.G2");
        assertEquals(1, saved[0]);
        // Stored byte 3 is user byte 2 because the lead byte shifts every index by one; it was
        // 0xFE with bit 0 clear, and the click set that bit.
        assertTrue(JBV1Util.testBit(saved[3], 0));
        assertEquals("Current", new String(saved, 7, saved.length - 7));
        // the saved profile goes back to the V1
        byte[] profileBytes = java.util.Arrays.copyOfRange(saved, 1, 7);
        JBV1App.radarManager.requestWriteUserBytes(profileBytes, err -> assertNull(err));
        JBV1App.radarManager.requestUserBytes((data, err) -> read[0] = data);
        idle(300);
        assertArrayEquals(profileBytes, ((V19UserSettings) read[0]).getUserBytes());

        // the list shows both; a long press deletes one
        list.onResume();
        idle(100);
        // Header, the two demo profiles, Road.G2 and Highway.G2.
        assertEquals(5, table.getChildCount());
        row(table, R.id.label, "Road.G2").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idle(100);
        assertEquals(4, table.getChildCount());
        assertNull(row(table, R.id.label, "Road.G2"));
        // A deleted profile reads back as an empty array, not null.
        assertEquals(0, JBV1App.primaryDatabase.getProfile("Road.G2").length);

        // a Gen1 profile opens in the V1 layout
        V1SettingsActivity euro = open(V1SettingsActivity.class, new Intent(app, V1SettingsActivity.class).putExtra("FILE", "Euro"));
        assertEquals("Euro", ((EditText) euro.findViewById(R.id.edit_name)).getText().toString());
        assertNotNull(euro.findViewById(R.id.spinner_frequency));
    }

    @Test
    public void someMutedInAdvancedModeIsSavedAsSomeAfterBasicModeWasShown() {
        // All six user bytes are -1, that is 0xFF.
        JBV1App.primaryDatabase.putProfile("Road.G2", JBV1Util.buildPacket((byte) 1, new byte[]{-1, -1, -1, -1, -1, -1}, "Current"));
        V1SettingsActivity settings = open(V1SettingsActivity.class, new Intent(app, V1SettingsActivity.class).putExtra("FILE", "Road.G2"));
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.radio_all_muted_basic)).isChecked());
        settings.findViewById(R.id.mode_advanced_radio).performClick();
        settings.findViewById(R.id.radio_some_muted_advanced).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());
        // The saved lead byte is 2, where the save in the first test kept 1.
        assertEquals(2, JBV1App.primaryDatabase.getProfile("Road.G2")[0]);
    }

    @Test
    public void sweepSetIsSavedListedReopenedAndWrittenToTheV1() {
        // With no FILE extra the editor starts a new set.
        CustomSweepsActivity sweeps = open(CustomSweepsActivity.class, new Intent(app, CustomSweepsActivity.class));
        ((EditText) sweeps.findViewById(R.id.tvGroupName)).setText("Hwy");
        // pick "34.7" from the sweep list for the first sweep, type K for the second
        sweeps.findViewById(R.id.btnSweeps1Name).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView choices = picker.findViewById(R.id.lvSweeps);
        // Position 5 is the sixth entry; after OK it fills sweep 1 with 34.650 to 34.750, which
        // are checked here and again after reopening.
        choices.performItemClick(null, 5, 5);
        picker.findViewById(R.id.btnOK).performClick();
        assertEquals("34.650", ((EditText) sweeps.findViewById(R.id.et1LowerEdge)).getText().toString());
        ((EditText) sweeps.findViewById(R.id.et2LowerEdge)).setText("24.050");
        ((EditText) sweeps.findViewById(R.id.et2UpperEdge)).setText("24.250");
        sweeps.findViewById(R.id.btnSave).performClick();
        assertTrue(sweeps.isFinishing());

        CustomSweepsListActivity list = open(CustomSweepsListActivity.class, new Intent(app, CustomSweepsListActivity.class));
        TableLayout table = list.findViewById(R.id.sweep_table);
        assertEquals(4, table.getChildCount());   // header, the two demo sets and this one
        // The saved set is listed with .G2 added to the typed name Hwy.
        row(table, R.id.text1, "Hwy.G2").performClick();
        Intent reopen = shadowOf(list).getNextStartedActivity();
        CustomSweepsActivity again = open(CustomSweepsActivity.class, reopen);
        assertEquals("Hwy", ((EditText) again.findViewById(R.id.tvGroupName)).getText().toString());
        assertEquals("34.750", ((EditText) again.findViewById(R.id.et1UpperEdge)).getText().toString());
        assertEquals("24.050", ((EditText) again.findViewById(R.id.et2LowerEdge)).getText().toString());

        // the stored set is written to the stand-in V1 and read back from it
        byte[] stored = JBV1App.primaryDatabase.readSweepSet("Hwy.G2");
        List<SweepDefinition> set = new ArrayList<>();
        // The stored bytes are cut into 5-byte sweep records, and the i + 5 bound drops any
        // trailing partial record.
        for (int i = 0; i + 5 <= stored.length; i += 5) {
            SweepDefinition s = new SweepDefinition();
            s.buildFromBytes(stored, i);
            set.add(s);
        }
        // Six records come back even though only two sweeps were filled in.
        assertEquals(6, set.size());
        connect();
        Object[] result = new Object[2];
        JBV1App.radarManager.requestWriteSweepDefinitions(set, (data, err) -> result[0] = err == null ? data : err);
        JBV1App.radarManager.requestAllSweepDefinitions((data, err) -> result[1] = data);
        idle(500);
        // The write callback stores its data when err is null, so 0 here means the write
        // succeeded.
        assertEquals(0, result[0]);
        List<SweepDefinition> onV1 = (List<SweepDefinition>) result[1];
        assertEquals(6, onV1.size());
        assertEquals(34650, onV1.get(0).getLowerEdge());
        assertEquals(34750, onV1.get(0).getUpperEdge());
        // The typed 24.050 GHz comes back in MHz as 24050.
        assertEquals(24050, onV1.get(1).getLowerEdge());
        assertEquals(24250, onV1.get(1).getUpperEdge());
    }

    @Test
    public void sweepSetOpenedAndSavedWhereTheDecimalIsACommaKeepsItsEdges() {
        SweepDefinition ka = new SweepDefinition();
        ka.setLowerEdge(34650);
        ka.setUpperEdge(34750);
        JBV1App.primaryDatabase.writeSweepSet("Hwy", Utils.buildSweepBytes(List.of(ka)));
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so 34650 MHz appears as 34,650; the old
        // locale is restored in finally so the other tests keep it.
        Locale.setDefault(Locale.GERMANY);
        try {
            CustomSweepsActivity sweeps = open(CustomSweepsActivity.class, new Intent(app, CustomSweepsActivity.class).putExtra("FILE", "Hwy"));
            // The set is saved with no edits, so its edges go from the database to the screen and
            // back under the comma locale.
            sweeps.findViewById(R.id.btnSave).performClick();
            assertTrue(sweeps.isFinishing());
        } finally {
            Locale.setDefault(locale);
        }
        // The set has one sweep, so its record starts at offset 0.
        SweepDefinition saved = new SweepDefinition();
        saved.buildFromBytes(JBV1App.primaryDatabase.readSweepSet("Hwy"), 0);
        assertEquals(34650, saved.getLowerEdge());
        assertEquals(34750, saved.getUpperEdge());
    }

    @Test
    public void knownDeviceIsListedMutedAndDeleted() {
        // The record's name ends in car, and its 3000 shows in the spinner as 3 seconds.
        JBV1App.primaryDatabase.insertV1(new V1Device("V1G2", SimulatedV1.ADDRESS, "V1G2-LE", true, false,
                System.currentTimeMillis(), "car", 3000));
        DonglesActivity dongles = open(DonglesActivity.class, new Intent(app, DonglesActivity.class));
        TableLayout table = dongles.findViewById(R.id.dongles_table);
        // Header plus the single known device.
        assertEquals(2, table.getChildCount());
        assertTrue(((TextView) table.getChildAt(1).findViewById(R.id.device_name_tv)).getText().toString().endsWith("car"));
        assertEquals("3 seconds", ((Spinner) table.getChildAt(1).findViewById(R.id.device_signal_spins)).getSelectedItem());
        ((SwitchCompat) table.getChildAt(1).findViewById(R.id.mute_switch_sw)).performClick();
        // Flipping the switch writes muted to the stored record straight away.
        assertTrue(JBV1App.primaryDatabase.getV1Record(SimulatedV1.ADDRESS).muted);

        table.getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
        // The row is removed at once, without a reload, and the record is gone from the database.
        assertEquals(1, table.getChildCount());
        assertNull(JBV1App.primaryDatabase.getV1Record(SimulatedV1.ADDRESS));
    }
}
