/*
 * Sets preferences through the Preferences screens' rows and dialogs, then checks the part of the
 * app that reads each one. These are the OBD panel on V1Screen, the start preset applied once a
 * simulated V1 connects, and the geocoding key check with the spoken where-am-I answer. setUp
 * readies the database, EULA, Bluetooth and location permission. tearDown closes V1Screen,
 * disconnects the radar, stops the StandInHost, restores the TLS defaults saved when the test
 * object was built, and closes the database.
 */
package com.obrivex.jbv1;

import static com.obrivex.jbv1.ScreenTestSupport.settle;
import static com.obrivex.jbv1.ScreenTestSupport.texts;
import static com.obrivex.jbv1.SwitchesAndDialogsTest.settingsRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.client.SimulatedV1;
import com.obrivex.jbv1.hoststandin.GeocodingStandIn;
import com.obrivex.jbv1.hoststandin.StandInHost;
import com.obrivex.jbv1.obdstandin.Elm327StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Settings that other parts read: each set from its Preferences screen, then seen where the app uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInHost host = new StandInHost();
    /**
     * Read when the test object is built, before any trustStandIn call, so tearDown can put the
     * original factory back.
     */
    private final SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private ActivityController<V1Screen> controller;

    @Before
    public void setUp() {
        ScreenTestSupport.readyToConnect();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Only a test that opened V1Screen has a controller to wind down.
        if (controller != null) controller.pause().stop().destroy();
        JBV1App.radarManager.disconnect();
        // Gives 100 ms of looper time to run what the disconnect posted, before the host stops and
        // the database closes.
        idle(100);
        host.stop();
        ScreenTestSupport.forgetStandIn(savedFactory);
        JBV1App.primaryDatabase.closeDatabase();
        JBV1App.privatePrefs = null;
    }

    private V1Screen openLiveScreen(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(V1Screen.class, intent.setClass(app, V1Screen.class)).setup();
        return controller.get();
    }

    /** The list dialog that tapping the setting's row opens. */
    private static AlertDialog listOf(String screenKey, String key) {
        settingsRow(screenKey, key).performClick();
        settle();
        // The cast fails if the row opened something other than an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while background threads work until done holds, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        // Each round is 50 ms of real sleep and 100 ms of looper time. This assertion fails the
        // test if done never held.
        assertTrue(done.getAsBoolean());
    }

    private static BluetoothDevice paired(String address, String name) {
        // getRemoteDevice only makes the device object; the device counts as paired once it is
        // passed to setBondedDevices.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void obdAdapterPickerListsThePairedDevicesAndTheChosenOneFeedsTheObdPanel() throws Exception {
        BluetoothDevice adapter = paired("00:1D:A5:00:00:01", "OBDII");
        // A LinkedHashSet keeps OBDII before Headset, the order the picker text below expects.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(adapter, paired("00:1D:A5:00:00:02", "Headset")));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        Elm327StandIn car = new Elm327StandIn();   // answers on the chosen adapter's link only
        car.setSpeed(80);
        BluetoothSocket socket = adapter.createRfcommSocketToServiceRecord(ObdMonitor.SPP_UUID);
        // What the app writes on the socket reaches the car, and the car's answers come back
        // through the input feeder.
        car.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        AlertDialog picker = listOf("obd2_screen", "obd2Device");
        // Disabled comes first, then each bonded device as its name followed by the last two bytes
        // of its address. For example, OBDII, whose address ends in 00:01, shows as OBDII 0001.
        assertEquals("[Disabled][OBDII 0001][Headset 0002]", texts(picker.getListView()));
        // Position 1 is OBDII, since Disabled holds position 0.
        picker.getListView().performItemClick(null, 1, 1);
        settle();

        TextView stats = openLiveScreen(new Intent().putExtra("MODE", 1)).findViewById(R.id.obdStatsText);
        // Expects the panel to read 50 mph from the speed of 80 set on the car.
        await(() -> stats.getText().toString().startsWith("50 mph"));
    }

    @Test
    public void startPresetChosenUnderPresetsIsAppliedWhenTheDetectorIsReady() {
        JBV1App.defaultPrefs.edit().putBoolean("showClock", false).apply();
        JBV1App.primaryDatabase.insertPresetPref(0, 3, "display_screen", "showClock", "true");
        AlertDialog presets = listOf("presets_screen", "presetToLoadDefault");
        assertTrue(texts(presets.getListView()).startsWith("[None][P1][P2][P3]"));
        // Position 3 is P3, since None sits at position 0.
        presets.getListView().performItemClick(null, 3, 3);
        settle();

        JBV1App.radarManager.connect2(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SimulatedV1.ADDRESS), ConnectionType.LE);
        idle(100);
        V1Screen screen = openLiveScreen(new Intent());
        idle(5000);       // ready, version, serial, alert data, then the start preset

        // showClock was set to false above, so true on both the screen and the prefs shows the
        // preset was applied.
        assertTrue(screen.showClock);
        assertTrue(JBV1App.defaultPrefs.getBoolean("showClock", false));
    }

    @Test
    public void geoapifyKeyThatAnswersIsRecordedAndWhereAmISaysTheAddressItFinds() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        GeocodingStandIn geocoder = new GeocodingStandIn("key-1").add(40.0, -75.0, "Main Street", "Springfield", "Bucks", "PA", "US")
                .add(41.0, -75.0, "Oak Road", "Hilltown", "Wayne", "PA", "US");
        host.serve("api.geoapify.com", exchange -> {
            geocoder.handle(exchange);
            // The count goes up only after handle returns, so await sees a lookup only once its
            // response has been written.
            lookups.incrementAndGet();
        }).start(443);
        ScreenTestSupport.trustStandIn(host.certificate());
        JBV1App.defaultPrefs.edit().putBoolean("geoapifyEnabled", true).putBoolean("geocoderEnabled", true).commit();

        // key-0 runs first, while nothing has been recorded, so its empty expectation does not
        // depend on whether a failing key clears an earlier success.
        for (String key : new String[]{"key-0", "key-1"}) {
            int before = lookups.get();
            settingsRow("geocode_provider_screen", "geoapifyKey").performClick();
            settle();
            AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) entry.findViewById(android.R.id.edit)).setText(key);
            entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> lookups.get() > before);
            settle();
            // Only key-1, the key the geocoder was built with, is recorded in geoapifyKeySuccess.
            assertEquals(key.equals("key-1") ? "key-1" : "", JBV1App.defaultPrefs.getString("geoapifyKeySuccess", ""));
        }

        V1Screen screen = openLiveScreen(new Intent().putExtra("MODE", 1));
        await(() -> {
            // Sends a fresh fix on each round until the screen has an address. The fix lies 0.001
            // degrees north of the Main Street place and a full degree south of the Oak Road one.
            ScreenTestSupport.simulateFix(40.001, -75.0, 10f, 0f, 0);
            return screen.lastAddress != null;
        });
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("where am I")));
        SpeechUtil.handleSpeechResults(screen, said);
        // The spoken line names Main Street in Springfield, the nearer of the two places to the
        // fix.
        assertEquals("You are  on Main Street in Springfield, PA, US", shadowOf(screen.textToSpeech).getLastSpokenText());
    }
}
