/*
 * Opens the preference screens of PrefsActivity with Robolectric and checks navigation, storage
 * and both frequency-box dialogs. Each screen is a PrefsActivity.DownloadProgressHelper fragment,
 * found in the content container after the main looper idles. The walk test follows every
 * sub-screen link from the top screen and pops back after each one, then compares the keys it
 * reached with PrefsUtil's screen map. setUp gives each test a fresh database, because some rows
 * read it when they bind.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsActivityTest {

    @Before
    public void setUp() {
        // JBV1App.onCreate sets these; button and font rows read the settings, the start preset row the presets
        ScreenTestSupport.freshDatabase();
    }

    /**
     * Idles the main looper first, so a just-committed fragment transaction has taken effect. It
     * then returns the fragment in the content container.
     */
    private static PrefsActivity.DownloadProgressHelper current(PrefsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PrefsActivity.DownloadProgressHelper)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void opensSubScreenAndStoresSettingUnderItsKey() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PrefsActivity.DownloadProgressHelper top = current(activity);
        // The top screen has an empty screen key.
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
        // The click goes through the real preference, so the stored default-preferences value
        // flips to false.
        airTag.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("trackerAirTag", true));
    }

    @Test
    public void freqBoxDialogClosedBeforeTheSpeechEngineIsReadyDoesNotCrash() {
        // The key extra opens that sub-screen directly instead of the top screen.
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class,
                new Intent().putExtra("key", "ka_boxes_screen")).setup().get();
        current(activity).findPreference("kabox1").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag the androidx preference fragment gives its dialogs.
        DialogFragment box = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        box.getDialog().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the engine reports ready only after the dialog has closed and released it
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine is shut down once it reports ready, since its dialog is already gone.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void frameworkFreqBoxStoresASavedRangeUnderItsKeys() {
        // A plain Activity with framework (android.preference) classes, because this box
        // preference is built on those classes and not on androidx.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.preference.PreferenceManager manager = new android.preference.PreferenceManager(activity, 0);
        android.preference.PreferenceScreen screen = manager.createPreferenceScreen(activity);
        // The box gets its key through an attribute set, as inflation from XML would supply it.
        // Its three values are stored under that key plus Lower, Upper and Announce.
        FrequencyBoxPreference box = new FrequencyBoxPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "kbox2").build());
        screen.addPreference(box);
        box.performClick(screen);
        android.app.Dialog dialog = box.getDialog();
        ((EditText) dialog.findViewById(R.id.lowerEdit)).setText("24.1");
        ((EditText) dialog.findViewById(R.id.upperEdit)).setText("24.2");
        ((EditText) dialog.findViewById(R.id.announceEdit)).setText("K two");
        dialog.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The entered bounds are stored formatted to three decimals, so 24.1 becomes "24.100".
        assertEquals("24.100", prefs.getString("kbox2Lower", null));
        assertEquals("24.200", prefs.getString("kbox2Upper", null));
        assertEquals("K two", prefs.getString("kbox2Announce", null));
        // the speech engine reports ready only after the dialog has closed and released it
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void everySubScreenOpensFromTheTopScreenAndBinds() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // Holds every screen key visited, so no screen is opened twice.
        Set<String> seen = new HashSet<>();
        walk(activity, current(activity), seen);
        // every screen that PrefsUtil knows is reached by tapping links from the top screen
        assertEquals(PrefsUtil.getScreenResIds().keySet(), seen);
    }

    /**
     * Depth-first walk. It records the screen, binds each row, then opens each unseen link, checks
     * the fragment it leads to, walks it, and pops back before the next link.
     */
    private static void walk(PrefsActivity activity, PrefsActivity.DownloadProgressHelper screen, Set<String> seen) {
        seen.add(screen.screenKey);
        // every row of the screen binds to its view
        RecyclerView list = screen.getListView();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding a holder for every position makes each row's bind code run,
            // even rows outside the visible part.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
        }
        List<Preference> links = new ArrayList<>();
        collectLinks(screen.getPreferenceScreen(), links);
        for (Preference link : links) {
            // A key already seen, whether reached from another screen or listed twice, is skipped.
            // This keeps the walk finite.
            if (!seen.add(link.getKey())) {
                continue;
            }
            link.performClick();
            PrefsActivity.DownloadProgressHelper sub = current(activity);
            assertEquals(link.getKey(), sub.screenKey);
            walk(activity, sub, seen);
            // Popping the back stack at once returns to the parent screen, which the next
            // assertion checks before the next link is clicked.
            activity.getSupportFragmentManager().popBackStackImmediate();
            assertEquals(screen.screenKey, current(activity).screenKey);
        }
    }

    /**
     * A row whose key is in PrefsUtil's screen map counts as a link and is not searched further.
     * Any other group, such as a category, is searched for links nested inside it.
     */
    private static void collectLinks(PreferenceGroup group, List<Preference> links) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getKey() != null && !p.getKey().isEmpty() && PrefsUtil.getScreenResIds().containsKey(p.getKey())) {
                links.add(p);
            } else if (p instanceof PreferenceGroup) {
                collectLinks((PreferenceGroup) p, links);
            }
        }
    }
}
