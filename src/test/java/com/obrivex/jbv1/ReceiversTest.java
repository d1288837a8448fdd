/*
 * Checks that the boot/update receiver and the scan receiver turn incoming broadcasts into start
 * requests for ForegroundService, read back from Robolectric's record of started services. setUp
 * points JBV1App's two static preference stores at the test application before each test, so the
 * receivers see the settings the test writes. Each assertion pops the next recorded start, so a
 * test must read the starts in the order they were made.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;

/** The broadcast receivers that start ForegroundService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiversTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // The assertions below rely on these statics holding the same preferences that the test
        // edits through JBV1App.
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", Context.MODE_PRIVATE);
    }

    @Test
    public void bootAndUpdateStartTheServiceOnlyAfterTheEulaWithAutoStartOn() {
        JBV1App.defaultPrefs.edit().putBoolean("autoStart", true).commit();
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());   // EULA not accepted yet

        // Writing the EULA key is the only change between the refused start above and the two
        // accepted starts below.
        JBV1App.privatePrefs.edit().putLong("eulaAcceptanceDate20210109", 1610150400000L).commit();
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // getNextStartedService removes and returns the oldest recorded start, so the boot intent
        // comes out before the package-replaced one.
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), boot.getComponent().getClassName());
        assertEquals("com.obrivex.jbv1.action.boot_completed", boot.getAction());
        assertEquals("com.obrivex.jbv1.action.package_replaced", shadowOf(app).getNextStartedService().getAction());

        // Both earlier starts have already been popped, so the null below can only mean that this
        // boot broadcast started nothing.
        JBV1App.defaultPrefs.edit().putBoolean("autoStart", false).commit();
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void scanResultIsForwardedToTheServiceWithItsDevice() {
        BluetoothDevice v1 = ShadowBluetoothDevice.newInstance("00:0A:5E:00:00:02");
        ArrayList<ScanResult> results = new ArrayList<>();
        // Only the device matters to the forwarding: the scan record is null, the RSSI is -50 and
        // the timestamp is 0.
        results.add(new ScanResult(v1, null, -50, 0));
        Intent scan = new Intent("com.obrivex.jbv1.action.oreoscanresult")
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        new ScanReceiver().onReceive(app, scan);
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.obrivex.jbv1.action.scanresult", forwarded.getAction());
        assertEquals(v1.getAddress(), ((BluetoothDevice) forwarded.getParcelableExtra("DEVICE_EXTRA")).getAddress());
    }
}
