package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsActivityTest {

    private static PrefsActivity.DownloadProgressHelper current(PrefsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PrefsActivity.DownloadProgressHelper)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void opensSubScreenAndStoresSettingUnderItsKey() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PrefsActivity.DownloadProgressHelper top = current(activity);
        assertEquals("", top.screenKey);

        // The top screen links to the tracker screen; tapping the link opens it.
        Preference link = top.findPreference("tracker_screen");
        assertNotNull(link);
        link.performClick();
        PrefsActivity.DownloadProgressHelper trackers = current(activity);
        assertEquals("tracker_screen", trackers.screenKey);

        // TrackerDetector reads "trackerAirTag" with default true.
        MySwitchPreferenceCompat airTag = trackers.findPreference("trackerAirTag");
        assertNotNull(airTag);
        assertTrue(airTag.isChecked());
        airTag.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("trackerAirTag", true));
    }
}
