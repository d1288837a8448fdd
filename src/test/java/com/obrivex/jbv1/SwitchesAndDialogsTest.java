/*
 * Tests that drive settings rows, confirmation panels and dialogs through the views a user
 * touches, then check the stored preferences, the activities started or the screen's state.
 * settingsRow opens PrefsActivity at a screen key and returns the laid-out row of one preference.
 * touch sends a down and up pair and runs the main looper, and find searches a view tree for a
 * TextView by its text or hint. NewInstall clears JBV1App's static fields before its onCreate, so
 * the one test that uses it sees a first launch. The other tests build a fresh database in setUp.
 */
package com.obrivex.jbv1;

import static com.obrivex.jbv1.ScreenTestSupport.menuItem;
import static com.obrivex.jbv1.ScreenTestSupport.open;
import static com.obrivex.jbv1.ScreenTestSupport.row;
import static com.obrivex.jbv1.ScreenTestSupport.settle;
import static com.obrivex.jbv1.ScreenTestSupport.texts;
import static com.obrivex.jbv1.ScreenTestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.esplibrary.data.Direction;

import io.flic.flic2libandroid.Flic2StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;

import java.io.File;
import java.time.Duration;

/** Settings switch and list rows, confirm panels and dialog layouts, each tried from the screen a user opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwitchesAndDialogsTest {
    /**
     * The Robolectric application, used for permissions, the files directory and new intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AlertDatabase db;

    @Before
    public void setUp() {
        db = ScreenTestSupport.freshDatabase();
    }

    /** The settings screen with this key, and the bound row of the preference with this key. */
    static View settingsRow(String screenKey, String key) {
        // The "key" extra picks which settings screen PrefsActivity shows.
        PrefsActivity activity = open(PrefsActivity.class, new Intent().putExtra("key", screenKey));
        // The settings fragment sits in android.R.id.content, and its list is a RecyclerView.
        PrefsActivity.DownloadProgressHelper screen = (PrefsActivity.DownloadProgressHelper)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = screen.getListView();
        // The preference adapter maps the preference key to its adapter position, and row()
        // returns the view bound there.
        return row(list, ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key));
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the start time t, and the up comes 80 ms later, well under the
        // long-press timeout, so the pair reads as a tap at (2, 2) inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 2, 2, 0));
        // Runs the work the tap posted, such as the click and any preference write, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String textOrHint) {
        // Matches the text or the hint; String.valueOf turns a null hint into "null" instead of
        // throwing.
        if (view instanceof TextView && (textOrHint.equals(String.valueOf(((TextView) view).getText()))
                || textOrHint.equals(String.valueOf(((TextView) view).getHint())))) return view;
        // Depth-first in child order: the first match wins, and null comes back when no view
        // matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), textOrHint);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(Dialog dialog, String textOrHint) {
        // Searches the dialog's whole window, buttons and panel text included.
        return find(dialog.getWindow().getDecorView(), textOrHint);
    }

    @Test
    public void switchRowTogglesByTouchAndItsReaderSeesIt() {
        assertFalse(JBV1Util.isAutoStartEnabled());
        touch(settingsRow("general_screen", "autoStart").findViewById(R.id.switchWidget));
        // The touch on the switch widget must reach the stored setting that JBV1Util reads.
        assertTrue(JBV1Util.isAutoStartEnabled());
    }

    /** The app on a new install, in a fresh process: no settings read and no sounds copied yet (other tests leave theirs in the static fields). */
    public static class NewInstall extends JBV1App {
        @Override
        public void onCreate() {
            // Nulled before super.onCreate, so onCreate reads the settings and copies the sounds
            // as on a first launch.
            defaultPrefs = null;
            soundsDir = bloopFile = bloopBloopFile = sirenBuzzerFile = sirenShortFile = sirenWhoopFile = uhOhFile = uiFxFile = null;
            super.onCreate();
        }
    }

    @Test
    @Config(application = NewInstall.class)
    public void newInstallsSoundsAreListedWithCsaOnBloopAndAnotherChoiceIsStored() {
        // The defaults and the sound copies are written in the background after this screen opens.
        open(EulaActivity.class, null);   // a new user's first screen fills the defaults, then copies the sounds
        // Polls up to 20 settles until the reminder sound setting appears.
        for (int i = 0; i < 20 && JBV1App.defaultPrefs.getString("alertSoundCsaReminder", null) == null; i++) settle();
        File sounds = new File(app.getFilesDir(), "sounds");
        // The default points at the copied jbv1_bloop.mp3 in files/sounds, written as a file Uri.
        assertEquals(Uri.fromFile(new File(sounds, "jbv1_bloop.mp3")).toString(), JBV1App.defaultPrefs.getString("alertSoundCsaReminder", null));
        settingsRow("audio_notifications_screen", "alertSoundCsa").performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder listed = new StringBuilder();
        // Joins the list entries as bracketed names so one string compare checks both their order
        // and their count.
        for (int i = 0; i < dialog.getListView().getCount(); i++) listed.append('[').append(dialog.getListView().getItemAtPosition(i)).append(']');
        assertEquals("[None][icq_uh_oh][jbv1_bloop][jbv1_bloop_bloop][jbv1_siren_buzzer][jbv1_siren_short][jbv1_siren_whoop][ui_fx1]",
                listed.toString());
        // Position 2 is jbv1_bloop, with None at 0 and icq_uh_oh at 1.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        // Position 6 is jbv1_siren_whoop; the click selects it in the list without closing the
        // dialog.
        dialog.getListView().performItemClick(null, 6, 6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The choice is stored only after the positive button, as the file Uri of the copied
        // sound.
        assertEquals(Uri.fromFile(new File(sounds, "jbv1_siren_whoop.mp3")).toString(), JBV1App.defaultPrefs.getString("alertSoundCsa", null));
    }

    @Test
    public void permissionsCancelNoReturnsToTheWalkAndYesOpensMainOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionsActivity walk = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        walk.findViewById(R.id.cancelButton).performClick();
        // Cancel asks for confirmation; No must leave the walk where it is.
        find(ShadowDialog.getLatestDialog(), "No").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // past the panel's timeout
        assertFalse(walk.isFinishing());
        // Even after the timeout no screen was started and the walk is still open.
        assertNull(shadowOf(walk).getNextStartedActivity());

        walk.findViewById(R.id.cancelButton).performClick();
        // Yes on a second cancel is the path that leaves the walk.
        find(ShadowDialog.getLatestDialog(), "Yes").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(MainActivity.class.getName(), shadowOf(walk).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes each start, so the null proves MainActivity was started
        // once.
        assertNull(shadowOf(walk).getNextStartedActivity());
    }

    @Test
    public void keyPressedInALiveScreenDialogReachesTheScreen() {
        ActivityController<V1Screen> controller = Robolectric.buildActivity(V1Screen.class,
                new Intent(app, V1Screen.class).putExtra("MODE", 1)).setup();
        new MessageDialog(controller.get(), "Ignore?", null);
        // The key goes to the dialog's window, not to the screen.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The screen's mute flag shows the dialog handed the play/pause key on to it.
        assertTrue(controller.get().muteRequested);
        // Ends the screen's lifecycle so nothing it started runs on into later tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void bucketQueryTypedPerTheHintsOpensTheBucket() {
        AlertLogActivity log = open(AlertLogActivity.class, null);
        log.onOptionsItemSelected(menuItem(log, R.id.menubucket));
        Dialog query = ShadowDialog.getLatestDialog();
        ((EditText) find(query, "Low")).setText("24100");
        ((EditText) find(query, "High")).setText("24200");
        query.findViewById(R.id.ok).performClick();
        Intent bucket = shadowOf(log).getNextStartedActivity();
        assertEquals(AlertLogBucketActivity.class.getName(), bucket.getComponent().getClassName());
        // The typed numbers are sent as int edges of the bucket to open.
        assertEquals(24100, bucket.getIntExtra("LOWER_EDGE", 0));
        assertEquals(24200, bucket.getIntExtra("UPPER_EDGE", 0));
    }

    @Test
    public void dayFilterNamedKaListsTheKaAlerts() {
        for (int frequency : new int[]{0, 24150, 34700}) {
            // Frequencies 0, 24150 and 34700; only the 0 alert gets true as its third argument.
            AlertRecord2 alert = new AlertRecord2(frequency, Direction.Front, frequency == 0);
            db.insertAlertRecord(alert, "V1-123", null, "V4.1032", null);
            db.logAlert(alert, null);
        }
        AlertLogDayActivity day = open(AlertLogDayActivity.class, new Intent().putExtra("DATE", today()));
        // RoboMenu lets the day screen build its options menu outside a real action bar.
        Menu menu = new RoboMenu(day);
        day.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title even when it is not a String.
            if ("Ka".contentEquals(menu.getItem(i).getTitle())) day.onOptionsItemSelected(menu.getItem(i));
        }
        settle();
        RecyclerView list = day.findViewById(R.id.alert_log_day_table_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // Only the 34700 alert is Ka, and its frequency shows as 34.700.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("[34.700]"));
    }

    @Test
    public void exportDialogPicksRangeAndFormatApart() {
        JBV1App.privatePrefs = app.getSharedPreferences("jbv1PrivatePrefFile", 0);
        BackupRestoreRestActivity backup = open(BackupRestoreRestActivity.class, null);
        backup.onOptionsItemSelected(menuItem(backup, R.id.mb_backup));
        Dialog export = ShadowDialog.getLatestDialog();
        RadioButton range = export.findViewById(R.id.ae_radio_2);
        RadioButton text = export.findViewById(R.id.ae_radio_4);
        range.performClick();
        // Range and format are picked one after the other, so they must live in separate groups.
        text.performClick();
        // Checking the format must not uncheck the range, and the reverse.
        assertTrue(range.isChecked() && text.isChecked());
        assertFalse(((RadioButton) export.findViewById(R.id.ae_radio_1)).isChecked());
        assertFalse(((RadioButton) export.findViewById(R.id.ae_radio_3)).isChecked());
        // Choosing a range shows the first picker.
        assertTrue(export.findViewById(R.id.ae_picker_1).isShown());
    }

    @Test
    public void flicPairingOkStaysOffUntilAButtonIsFound() {
        View address = settingsRow("buttons_flic2_screen", "btFlic2Button1Address");
        address.performClick();
        Dialog scan = ShadowDialog.getLatestDialog();
        // With no button nearby, the scan panel says so.
        assertEquals("No buttons were found.", ((TextView) scan.findViewById(R.id.error)).getText().toString());
        // OK stays disabled while nothing has been found.
        assertFalse(scan.findViewById(R.id.ok_button).isEnabled());
        scan.findViewById(R.id.cancel_button).performClick();

        Flic2StandInDevice button = new Flic2StandInDevice("80:E4:DA:70:00:21", "F2", "u-21", "BG00-A00021");
        // Puts a button within reach of the next scan.
        button.placeNearby(true);
        address.performClick();
        scan = ShadowDialog.getLatestDialog();
        // With a button found, OK stores its address for button 1.
        scan.findViewById(R.id.ok_button).performClick();
        // Takes the button away once the OK is pressed, so later scans find nothing.
        button.takeAway();
        settle();
        // The address comes from the found button, not from anything typed.
        assertEquals("80:E4:DA:70:00:21", JBV1App.defaultPrefs.getString("btFlic2Button1Address", ""));
    }

    @Test
    public void mediaButtonSaveStaysOffUntilAKeyIsDetected() {
        settingsRow("buttons_media_screen", "btButton1Device").performClick();
        Dialog detect = ShadowDialog.getLatestDialog();
        Button save = detect.findViewById(R.id.ok);
        // Save stays disabled until a key has been detected.
        assertFalse(save.isEnabled());
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        // The key event carries a named input device, as a key from a headset would.
        shadowOf(press).setDevice(ShadowInputDevice.makeInputDeviceNamed("Headset"));
        detect.dispatchKeyEvent(press);
        assertTrue(save.isEnabled());
        save.performClick();
        // The detected key code is stored as text under the button's preference.
        assertEquals(String.valueOf(KeyEvent.KEYCODE_MEDIA_NEXT), JBV1App.defaultPrefs.getString("btButton1KeyCode", ""));
    }
}
