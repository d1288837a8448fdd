package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.esplibrary.client.SimulatedV1;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.packets.ESPPacket;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start: does the host's part of starting the app (Robolectric builds each activity the app starts, grants the
 * permissions the user is asked for, taps what a user taps) and prints each screen reached with its texts and
 * controls. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.DeviceWithBluetoothLe.class)
public class AppStartTest {
    /**
     * The app on a device that has Bluetooth LE, as the detector's link needs (Robolectric's has none), started in a
     * fresh process of a new install: no database is open, no settings read and no sounds copied yet (other tests in
     * this JVM leave theirs in the static fields).
     */
    public static class DeviceWithBluetoothLe extends SwitchesAndDialogsTest.NewInstall {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            primaryDatabase = null;
            aircraftDatabase = null;
            super.onCreate();
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<String> screens = new ArrayList<>();
    private ActivityController<? extends Activity> current;

    @Test
    public void startsFromTheLauncherThroughOnboardingToTheAlertScreen() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity launcher = open(new Intent(app, LauncherActivity.class));
        Activity eula = open(next(launcher));
        assertEquals(EulaActivity.class, eula.getClass());
        ((EulaWebView) eula.findViewById(R.id.wvwvwv)).scrollTo(0, 1);   // read to the end: Accept enables
        tap(eula, R.id.accept_button);
        Activity deviceType = open(next(eula));
        tap(deviceType, R.id.deviceTypeRadio0);
        tap(deviceType, R.id.deviceTypeNextButton);
        Activity permissions = open(next(deviceType));
        Activity main = open(grantAll(permissions));
        while (main.isFinishing()) main = open(next(main));   // MainActivity first waits on the launcher for the database
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(0xFFFF9F00, JBV1App.defaultPrefs.getInt("bandColorBgK", 0));   // the first start filled the screens' defaults
        assertEquals(Uri.fromFile(new File(app.getFilesDir(), "sounds/jbv1_bloop.mp3")).toString(), JBV1App.defaultPrefs.getString("alertSoundCsa", null));
        tap(main, R.id.buttonConnect);          // scans, finds the detector stand-in and connects to it
        Activity alerts = open(next(main));
        assertEquals(V1Screen.class, alerts.getClass());
        idle(5);                                // version, serial, then alert data from the detector
        // the detector sees two radar signals: Ka 34.700 GHz ahead (priority) and K 24.150 GHz ahead
        SimulatedV1.get().play("AA D8 EA 43 08 12 87 8C C2 88 22 80 C8 AB AA D8 EA 43 08 22 5E 56 B0 90 24 00 F1 AB\n");
        idle(1);
        print(alerts);
        assertEquals("34.700", ((TextView) alerts.findViewById(R.id.priorityFrequency)).getText().toString());
        SimulatedV1.get().receive(new ESPPacket(DeviceId.GENERAL_BROADCAST.getId(), DeviceId.VALENTINE_ONE.getId(),
                ESPPacket.RESP_ALERT_DATA, new byte[7]).toBytes());   // the signals end
        JBV1App.radarManager.disconnect();
        current.pause().stop().destroy();
        idle(1);
        System.out.println("SCREENS " + screens);
    }

    @Test
    public void launcherClosedBeforeItsDatabaseCheckOpensNoScreen() throws Exception {
        JBV1App.saveEulaAcceptance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (int i = 0; i < 100 && JBV1App.getDatabaseState() != 5; i++) settle();
        AlertDatabase database = JBV1App.primaryDatabase;
        JBV1App.primaryDatabase = null;   // the launcher finds the database still opening
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        JBV1App.primaryDatabase = database;
        JBV1App.privatePrefs.edit().clear().commit();   // the other start's new install has not accepted the EULA
        launcher.pause().stop().destroy();   // closed within the second before its database check
        idle(2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Builds the activity as Android would; an activity that finishes in onCreate is not resumed. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = current = Robolectric.buildActivity(type, intent).create();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        settle();
        screens.add(type.getSimpleName());
        print(c.get());
        return c.get();
    }

    private Intent next(Activity a) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            settle();
        }
        throw new AssertionError(a.getClass().getSimpleName() + " started no screen");
    }

    private Intent tap(Activity a, int id) throws Exception {
        View v = a.findViewById(id);
        System.out.println("  > tap " + (v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : a.getResources().getResourceEntryName(id)));
        assertTrue(v.isEnabled());
        v.performClick();
        settle();
        return shadowOf(app).peekNextStartedActivity();
    }

    /**
     * The host answers each GRANT as the system would: it grants the permissions asked for, turns on the overlay
     * setting the screen opens, and brings the screen back to the front.
     */
    private Intent grantAll(Activity a) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowActivity.PermissionsRequest answered = null;
        for (int step = 0; step < 8; step++) {
            tap(a, R.id.grantButton);
            Intent started = shadowOf(app).peekNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                return next(a);
            }
            shadowOf(app).getNextStartedActivity();   // a system settings screen: the user comes back from it
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            current.pause().resume();
            settle();
        }
        throw new AssertionError("the permissions screen did not finish");
    }

    private void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished at once)" : ""));
        if (!a.isFinishing()) print(a.getWindow().getDecorView(), "   ");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String kind = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ")
                    : v instanceof Button ? "[button] " : v instanceof EditText ? "[field] " : "";
            if (kind.length() > 0 || (t != null && t.length() > 0)) System.out.println(indent + kind + t);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
