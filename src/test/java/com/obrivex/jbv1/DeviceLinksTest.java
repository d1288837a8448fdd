/*
 * Exercises the Bluetooth-facing classes with no device attached: SwitchPanel's LE search,
 * Flic2ButtonManager, TrackerDetector's scan restart and AirTagDevice's ring request. Each is
 * driven through Robolectric's Bluetooth shadows or the Flic library's `Flic2StandInDevice`. Every
 * listener is a dynamic proxy made by `recorder`, which appends the name of each called method to
 * the shared `calls` list. Each test then asserts on the exact sequence of callbacks.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import androidx.preference.PreferenceManager;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2ScanCallback;
import io.flic.flic2libandroid.Flic2StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The outside devices' links, as far as they run with no device: the switch panel's search, a Flic 2 button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A listener of the given type that records the name of each call. */
    private <T> T recorder(Class<T> type) {
        // The handler returns null for every method, so the listener interfaces are expected to
        // return void or an object; a method returning a primitive would throw
        // NullPointerException when the proxy's null is unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(m.getName());
            return null;
        }));
    }

    @Test
    public void switchPanelSearchFindsThePanelByServiceAndName() {
        // Scan and connect permissions plus an enabled adapter come first, because the SwitchPanel
        // constructor is expected to have started a scan that get(0) reads right away.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SwitchPanel panel = new SwitchPanel(app, true, recorder(SwitchPanel.PanelListener.class));
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        // The search filters on these two service UUIDs, in this order.
        assertEquals(ParcelUuid.fromString("0000fd00-0000-1000-8000-00805f9b34fb"), scan.scanFilters().get(0).getServiceUuid());
        assertEquals(ParcelUuid.fromString("00001850-0000-1000-8000-00805f9b34fb"), scan.scanFilters().get(1).getServiceUuid());

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:01");
        shadowOf(other).setName("Speaker");
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:02");
        shadowOf(found).setName("Controller6 SP");
        // "Speaker" must produce no callback; only the second result, named "Controller6 SP",
        // leads to one onConnecting.
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -70, 0));
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found, null, -50, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onConnecting"), calls);
        assertTrue(scanner.getActiveScans().isEmpty());   // the search ends on the first panel
        panel.disconnect();
        // disconnect must end with onClosed as the most recent recorded call.
        assertEquals("onClosed", calls.get(calls.size() - 1));
    }

    @Test
    public void flicButtonClicksAndBatteryLevelReachTheListener() {
        String address = "80:E4:DA:70:00:01";
        Flic2StandInDevice button = new Flic2StandInDevice(address, "F2", "u-1", "BG00-A00001");
        // Making the device visible nearby comes before the scan, so the scan below can find and
        // pair it.
        button.placeNearby(true);
        Flic2Manager.getInstance().startScan(new Flic2ScanCallback() {   // pairs the button in pairing mode
            public void onDiscoveredAlreadyPairedButton(Flic2Button b) { }
            public void onDiscovered(String bdAddr) { }
            public void onConnected() { }
            public void onComplete(int result, int subCode, Flic2Button b) { }
        });

        // The manager connects to the paired address and reports onReady; press(0), press(1) and
        // press(2) then map in order to single click, double click and hold.
        Flic2ButtonManager manager = new Flic2ButtonManager(app, address, recorder(Flic2ButtonManager.ButtonListener.class));
        button.press(0);
        button.press(1);
        button.press(2);
        button.setVoltage(2.8f);
        // Disconnecting records no call of its own, which is why the list ends at
        // onBatteryUpdated.
        manager.disconnectButton();
        assertEquals(List.of("onReady", "onSingleClick", "onDoubleClick", "onHold", "onBatteryUpdated"), calls);
    }

    @Test
    public void trackerScanThatFailsIsStartedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The detector is not kept in a variable; the delayed work it posts on the main looper
        // still runs.
        new TrackerDetector(app, recorder(TrackerDetector.ScanListener.class));
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);   // the scan starts 15 s after the detector
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Failing the one registered scan must lead to a second onScanStarted, so the detector
        // starts the scan again by itself.
        scanner.getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(List.of("onScanStarted", "onScanStarted"), calls);
    }

    @Test
    public void airTagRingThatFailsClosesTheLinkAndCanBeAskedAgain() {
        // Only connect permission is needed here, because a ring request connects straight to the
        // known device without scanning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice tag = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:03");
        AirTagDevice tracker = new AirTagDevice(new ScanResult(tag, null, -60, 0));
        tracker.setListener(recorder(BleTracker.TrackerListener.class));
        tracker.requestRing(app);
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(tag).getBluetoothGatts().get(0));
        // A random UUID stands for a primary service that cannot be the sound service, so the ring
        // attempt must fail after discovery.
        gatt.addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        gatt.notifyConnection("C0:FF:EE:00:00:03");   // connects, then finds no sound service it can use
        assertTrue(gatt.isClosed());
        tracker.requestRing(app);   // a new request is taken
        // Closing the first GATT frees the tracker for a new request, so the second requestRing
        // opens a second connection.
        assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
    }
}
