/*
 * Tests that run preset, profile-override, backup, settings-import, help, test and upgrade screens
 * with the real JBV1App, whose static preferences and database setUp points at this test's
 * application. Screens are opened through the local open(), which builds, sets up and then drains
 * the main looper. Work that runs in the background is awaited with waitFor, which alternates
 * short sleeps with main-looper runs so results posted back to the main thread get delivered.
 * row() lays a RecyclerView out at a fixed size before fetching a row, and confirm() presses the
 * forward button of the latest confirm panel.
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
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Presets, profile overrides, backup and the info screens, run with the real JBV1App on data each test makes. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // this test's own preferences and database in JBV1App's static fields
        ServiceJobsTest.useAppOf(app);
    }

    /** Sleeps and runs the main looper until the condition holds (at most 10 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, so about 10 s, stopping early once the condition holds.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The last check reports the timeout as a test failure instead of returning quietly.
        assertTrue(condition.call());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume; running the looper afterwards
        // delivers work those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The row at the position, after laying out the list as the screen would. */
    private static View row(RecyclerView list, int position) {
        // A list that was never measured and laid out has no bound view holders, so the lookup
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A position that does not fit in the 1080 by 1920 area still has no holder, and itemView
        // then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Presses the confirm button of the last ConfirmDialogs panel. */
    private static void confirm() {
        // The forward button is the confirming one.
        ShadowDialog.getLatestDialog().findViewById(R.id.forwardButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void presetIsRenamedActivatedAndListedBySetting() throws Exception {
        JBV1App.defaultPrefs.edit().putBoolean("trackerAirTag", true).commit();
        // Preset 1 holds trackerAirTag as false while the live setting is true, so activating it
        // has a visible effect.
        JBV1App.primaryDatabase.insertPresetPref(0, 1, "tracker_screen", "trackerAirTag", "false");
        PresetActivity presets = open(PresetActivity.class, new Intent(app, PresetActivity.class));
        // The presets load in the background; the buttons are of no use before preset 1 has
        // settings.
        waitFor(() -> presets.presetManager.hasPrefs(1));
        presets.findViewById(R.id.buttonPreset1).performClick();
        RecyclerView list = presets.findViewById(R.id.presetListView);
        // The list fills in the background with preset 1's single setting.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        ((EditText) presets.findViewById(R.id.nameEdit)).setText("Quiet");
        // The new name shows on the preset button as number, dash and name, as soon as it is
        // typed.
        assertEquals("1 - Quiet", ((TextView) presets.findViewById(R.id.buttonPreset1)).getText().toString());
        // The name is stored at once, with no save step.
        assertEquals("Quiet", JBV1App.primaryDatabase.getPreset(1).label);

        Button activate = presets.findViewById(R.id.activateButton);
        assertTrue(activate.isEnabled());
        activate.performClick();
        confirm();
        // Once confirmed, activation writes preset 1's false value into the live setting.
        waitFor(() -> !JBV1App.defaultPrefs.getBoolean("trackerAirTag", true));
        waitFor(() -> "This preset is active.".equals(((TextView) presets.findViewById(R.id.statusText)).getText().toString()));

        // a long press on the setting opens its settings screen with the preset dialog
        row(list, 0).performLongClick();
        // The long press starts the settings screen that holds the setting.
        Intent prefs = shadowOf(presets).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), prefs.getComponent().getClassName());
        PrefsActivity settings = open(PrefsActivity.class, prefs);
        PrefsActivity.DownloadProgressHelper screen = (PrefsActivity.DownloadProgressHelper)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The setting's screen key tells PrefsActivity which settings screen to show.
        assertEquals("tracker_screen", screen.screenKey);
        // The settings screen opens its preset dialog by itself.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.preset_dialog_title_id));

        // the by-setting list shows the setting with preset 1's value
        PresetActivityBySetting bySetting = open(PresetActivityBySetting.class, new Intent(app, PresetActivityBySetting.class));
        RecyclerView settingList = bySetting.findViewById(R.id.presetrcv);
        waitFor(() -> settingList.getAdapter() != null && settingList.getAdapter().getItemCount() == 1);
        // option1Value holds preset 1's value of the setting.
        assertEquals("false", JBV1App.primaryDatabase.getPresetsBySetting().get(0).option1Value);
    }

    @Test
    public void presetListIsReloadedOnReturnFromASettingsScreen() throws Exception {
        // Both settings start true so that either can be a preset entry.
        JBV1App.defaultPrefs.edit().putBoolean("trackerAirTag", true).putBoolean("trackerTile", true).commit();
        JBV1App.primaryDatabase.insertPresetPref(0, 1, "tracker_screen", "trackerAirTag", "false");
        ActivityController<PresetActivity> controller =
                Robolectric.buildActivity(PresetActivity.class, new Intent(app, PresetActivity.class)).setup();
        RecyclerView list = controller.get().findViewById(R.id.presetListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // a settings screen's preset dialog stores a second setting in preset 1, then the user comes back
        controller.pause().stop();
        JBV1App.primaryDatabase.insertPresetPref(0, 1, "tracker_screen", "trackerTile", "false");
        controller.restart().start().resume();
        // Coming back reloads the list, so the setting added meanwhile shows as a second row.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void overrideIsListedEditedAndSaved() throws Exception {
        long now = System.currentTimeMillis();
        long id = JBV1App.primaryDatabase.saveProfileOverride(new ProfileOverride(0, "Springfield", "city",
                "Springfield, Illinois", "", "Springfield", "relation/1", "Illinois", "Sangamon",
                "None", 0, 0, 0, -2, -2, "", now, 0, 0, 0, now));
        OverrideListActivity overrides = open(OverrideListActivity.class, new Intent(app, OverrideListActivity.class));
        RecyclerView list = overrides.findViewById(R.id.OverrideListRecyclerView);
        // The overrides load in the background; the row is fetched only once they and the adapter
        // are set.
        waitFor(() -> overrides.overrides != null && list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Springfield", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        Intent edit = shadowOf(overrides).getNextStartedActivity();
        // The override is sent to the editor by its id, as a long extra.
        assertEquals(id, edit.getLongExtra("OVERRIDE_ID", 0));

        OverrideActivity override = open(OverrideActivity.class, edit);
        assertFalse(override.isFinishing());
        // The area shows as its name with its type in parentheses.
        assertEquals("Springfield (city)", ((TextView) override.findViewById(R.id.override_area)).getText().toString());
        Spinner profile = override.findViewById(R.id.override_profile);
        profile.setSelection(2);   // None, Current, then the demo profiles by name
        // The chosen profile name, read back so the check does not depend on which demo profile
        // sits at position 2.
        String profileName = (String) profile.getSelectedItem();
        ((EditText) override.findViewById(R.id.override_preset)).setText("3");
        override.findViewById(R.id.override_save).performClick();
        assertTrue(override.isFinishing());
        // The saved override keeps the profile name in category and the preset number in count.
        ProfileOverride saved = JBV1App.primaryDatabase.getOverrides().get(0);
        assertEquals(profileName, saved.category);
        assertEquals(3, saved.count);

        // the add button opens the area search, which opens without going online
        overrides.findViewById(R.id.fab).performClick();
        Intent search = shadowOf(overrides).getNextStartedActivity();
        OmsSearchActivity oms = open(OmsSearchActivity.class, search);
        assertNotNull(oms.findViewById(R.id.oms_query));
        // The search screen must stay open without going online.
        assertFalse(oms.isFinishing());
    }

    @Test
    public void localBackupIsWrittenListedAndItsSettingsRestore() throws Exception {
        // the folder names files with their type's extension, as a device's does
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("bin", "application/octet-stream");
        JBV1App.defaultPrefs.edit().putBoolean("showClock", true).commit();
        File folder = new File(app.getFilesDir(), "backups");
        assertTrue(folder.mkdirs());
        // Backups go to this local folder instead of a user-picked document tree.
        JBV1App.documentTree = DocumentFile.fromFile(folder);
        BackupRestoreRestActivity backup = open(BackupRestoreRestActivity.class, new Intent(app, BackupRestoreRestActivity.class));
        Button backupButton = backup.findViewById(R.id.bm_button_backup);
        assertTrue(backupButton.isEnabled());
        backupButton.performClick();
        confirm();
        // A backup is one entry in the folder holding a JBV1.db of more than 10 bytes.
        waitFor(() -> {
            File[] made = folder.listFiles();
            return made != null && made.length == 1 && new File(made[0], "JBV1.db").length() > 10;
        });
        waitFor(JBV1App::isPrimaryDatabaseReady);
        // The refresh button is enabled again only once the backup task has ended.
        waitFor(backup.refreshButton::isEnabled);   // the backup task has ended and listed its folder
        backup.refreshButton.performClick();
        ListView list = backup.findViewById(R.id.bm_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The status line counts the backups listed.
        assertEquals("Local backups = 1", ((TextView) backup.findViewById(R.id.bm_textview_status)).getText().toString());

        // Changed after the backup so a restore has something to undo.
        JBV1App.defaultPrefs.edit().putBoolean("showClock", false).commit();
        // Selecting the one listed backup makes it the one to restore.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        backup.databaseCheck.setChecked(false);   // the settings alone
        backup.findViewById(R.id.bm_button_restore).performClick();
        confirm();
        // The restore puts back the backed-up true value.
        waitFor(() -> JBV1App.defaultPrefs.getBoolean("showClock", false));

        // Drive: the sign-in service is not rebuilt here; choosing it must not crash
        backup.findViewById(R.id.bm_radio_drive).performClick();
        // Sign-in on the Drive choice runs without the sign-in service.
        backup.findViewById(R.id.bm_button_signin).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(backup.isFinishing());
    }

    @Test
    public void settingsBackupCutShortLeavesTheSettingsAsTheyWere() throws Exception {
        JBV1App.defaultPrefs.edit().putBoolean("showClock", true).commit();
        File settings = new File(app.getFilesDir(), "currentSettings");
        // Writes the current settings, showClock true included, to a plain file.
        assertTrue(BackupUtil.backupPreferencesToFile(app, settings));
        byte[] written = Files.readAllBytes(settings.toPath());
        // Drops the last 8 bytes so the file cannot be read in full.
        Files.write(settings.toPath(), Arrays.copyOf(written, written.length - 8));
        assertFalse(BackupUtil.restorePreferences(app, DocumentFile.fromFile(settings)));
        // Both restore paths, from a DocumentFile and from a File, must report failure on the cut
        // file.
        assertFalse(BackupUtil.restorePreferencesFromFile(app, settings));
        // A failed restore leaves the live settings as they were.
        assertTrue(JBV1App.defaultPrefs.getBoolean("showClock", false));
    }

    @Test
    public void failedSettingsImportReloadsBackupAndFreesThePresets() throws Exception {
        JBV1App.defaultPrefs.edit().putBoolean("showClock", true).commit();
        File cut = new File(app.getFilesDir(), "cutShort.bin");
        // Exports the settings, then cuts 8 bytes off so the import fails.
        assertTrue(PrefsUtil.exportSettingsFile(cut));
        byte[] written = Files.readAllBytes(cut.toPath());
        Files.write(cut.toPath(), Arrays.copyOf(written, written.length - 8));
        PrefsActivity settings = open(PrefsActivity.class, new Intent(app, PrefsActivity.class));
        PrefsActivity.DownloadProgressHelper screen = (PrefsActivity.DownloadProgressHelper)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Calling onFinished directly stands for the user confirming the import.
        new BackupImportClickListener(screen, DocumentFile.fromFile(cut), null).onFinished();   // the import was confirmed
        confirm();   // the cut-short file fails, so the settings are reloaded from backup.bin
        // The reload from backup.bin brings back the true value set before the export.
        assertTrue(JBV1App.defaultPrefs.getBoolean("showClock", false));
        // The failed import leaves the preset manager idle for later work.
        assertFalse(PresetManager.isBusy());
    }

    @Test
    public void helpAndTestScreensShowTheirContent() throws Exception {
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        // The help screen's legend text includes the first numbered item.
        assertTrue(((TextView) help.findViewById(R.id.topPanelLegendText)).getText().toString().contains("(1) Bogey counter"));

        TestActivity test = open(TestActivity.class, new Intent(app, TestActivity.class));
        // The test screen's first text view shows an ampersand.
        assertEquals("&", ((TextView) test.findViewById(R.id.leTextView1)).getText().toString());
    }

    @Test
    public void upgradeRunsAndReturnsToTheHomeScreen() throws Exception {
        UpgradeActivity upgrade = open(UpgradeActivity.class, new Intent(app, UpgradeActivity.class));
        Button button = upgrade.findViewById(R.id.btUpgrade);
        button.performClick();
        // The button stays disabled while the upgrade runs, so it cannot start twice.
        assertFalse(button.isEnabled());
        waitFor(() -> "Upgrade complete!".equals(((TextView) upgrade.findViewById(R.id.tvUpgrade)).getText().toString()));
        button.performClick();
        // Once the upgrade has completed, the same button starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
    }
}
