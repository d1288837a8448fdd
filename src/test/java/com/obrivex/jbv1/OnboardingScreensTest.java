/*
 * Runs the first-start screens with Robolectric and checks what each one stores and which screen
 * it starts next. The tests share the JBV1App static preference fields, which setUp points at this
 * run's application. Screens are built one at a time. The next screen is read from the intents
 * each activity recorded, and nothing more is launched. waitFor bridges work that finishes off the
 * main thread.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

/** The first-start screens: licence, device type and the two permission walks, with the real JBV1App. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingScreensTest {
    /**
     * The real application object Robolectric builds for each test, which is also what JBV1App's
     * statics must refer to.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // JBV1App keeps the preferences of an earlier test's app in its static fields
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", Context.MODE_PRIVATE);
    }

    /**
     * Polls the condition up to 200 times, sleeping 50 ms and then running queued main-looper
     * tasks each time, so work on other threads gets about 10 s to finish. The final assertTrue
     * fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /**
     * Takes the next intent the activity recorded as started. It throws if there is none, so
     * callers only use it when a launch is expected.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstAcceptanceSavesTheDateFillsDefaultsAndGoesOn() throws Exception {
        // With no stored settings and no acceptance date, the licence screen behaves as on a first
        // start.
        JBV1App.defaultPrefs.edit().clear().commit();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        Button accept = eula.findViewById(R.id.accept_button);
        // Accepting stays disabled until the agreement text has been scrolled.
        assertFalse(accept.isEnabled());
        // empty settings get their defaults from every settings screen, colours as ints
        waitFor(() -> JBV1App.defaultPrefs.contains("bandColorBgK"));
        // The colour default is stored as an int, so getInt reads it. The expected value is the
        // opaque ARGB int the app writes for this key.
        assertEquals(0xFFFF9F00, JBV1App.defaultPrefs.getInt("bandColorBgK", 0));
        eula.findViewById(R.id.wvwvwv).scrollTo(0, 50);   // read to the end
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Accepting records a positive acceptance time, which the next test's view-only mode
        // depends on.
        assertTrue(JBV1App.getEulaAcceptanceDate() > 0);
        assertEquals(DeviceTypeActivity.class.getName(), nextStarted(eula));
    }

    @Test
    public void acceptedLicenceOpensViewOnly() {
        // With an acceptance already saved, the same screen opens only to show the agreement.
        JBV1App.saveEulaAcceptance();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertTrue(((TextView) eula.findViewById(R.id.agreement_date)).getText().toString().startsWith("Agreement date: "));
        assertEquals(View.GONE, eula.findViewById(R.id.decline_button).getVisibility());
        Button ok = eula.findViewById(R.id.accept_button);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertTrue(eula.isFinishing());
        // The OK button only closes the screen and starts nothing.
        assertNull(shadowOf(eula).getNextStartedActivity());
    }

    @Test
    public void deviceTypeIsStoredBeforeThePermissions() {
        DeviceTypeActivity type = Robolectric.buildActivity(DeviceTypeActivity.class).setup().get();
        Button next = type.findViewById(R.id.deviceTypeNextButton);
        // Next stays disabled until a device type is picked.
        assertFalse(next.isEnabled());
        type.findViewById(R.id.deviceTypeRadio1).performClick();
        // Picking the radio button stores the choice at once, as the string "1", before Next is
        // pressed.
        assertEquals("1", JBV1App.defaultPrefs.getString("deviceType", null));
        next.performClick();
        assertEquals(PermissionsActivity.class.getName(), nextStarted(type));
    }

    @Test
    public void permissionStepsAdvanceAsTheyAreGrantedThenFinish() {
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity permissions = controller.get();
        TextView step = permissions.findViewById(R.id.stepTitle);
        // The permission walk starts on its location step, and the step title shows that step's
        // heading text.
        assertEquals(((TextView) permissions.findViewById(R.id.locationTitle)).getText(), step.getText());

        Button grant = permissions.findViewById(R.id.grantButton);
        grant.performClick();   // the location prompt; the user allows it
        // Permissions are granted on the shadow app, as if the user had allowed the prompt, and
        // the screen only notices after pause and resume.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        assertEquals(((TextView) permissions.findViewById(R.id.backgroundTitle)).getText(), step.getText());

        // Every remaining permission and the overlay setting are granted together, so one resume
        // moves the walk past all steps to its last state.
        shadowOf(app).grantPermissions(Permissions.getBackgroundLocationPermissions());
        shadowOf(app).grantPermissions(Permissions.getBluetoothPermissions());
        shadowOf(app).grantPermissions(Permissions.getNotificationPermissions());
        ShadowSettings.setCanDrawOverlays(true);
        grant.performClick();
        controller.pause().resume();
        // On failure, the message shows the step title the screen stopped on.
        assertEquals(String.valueOf(step.getText()), "Finish", grant.getText().toString());
        grant.performClick();
        // the last screen started, after the permission prompts
        String next = null;
        // Drains every started intent and keeps the class of the last one that names a component,
        // so intents started before the final screen do not hide it.
        for (Intent i; (i = shadowOf(permissions).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) next = i.getComponent().getClassName();
        }
        assertEquals(MainActivity.class.getName(), next);

        // The same screen also offers the optional permissions from its own button.
        permissions.findViewById(R.id.optionalButton).performClick();
        assertEquals(PermissionsOptionalActivity.class.getName(), nextStarted(permissions));
    }

    @Test
    public void optionalStepsCanBeSkippedToTheHomeScreen() {
        PermissionsOptionalActivity optional = Robolectric.buildActivity(PermissionsOptionalActivity.class).setup().get();
        Button skip = optional.findViewById(R.id.skipButton);
        Button grant = optional.findViewById(R.id.grantButton);
        // Skips at most five optional steps and stops as soon as the skip button hides, so a
        // missing step cannot loop forever.
        for (int i = 0; i < 5 && skip.getVisibility() == View.VISIBLE; i++) skip.performClick();
        assertEquals(View.GONE, skip.getVisibility());
        // Once no step is left to skip, the grant button leads on to MainActivity.
        grant.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(optional));
    }
}
