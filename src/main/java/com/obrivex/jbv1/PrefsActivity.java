/*
 * Hosts the settings screens in one activity. onCreate first loads the notification sounds and the
 * paired Bluetooth devices into JBV1App, then places a DownloadProgressHelper fragment built from
 * the intent extras. That fragment inflates one screen and binds the preferences that act rather
 * than store: button sets, the switch panel, the brightness preview, data set downloads, the start
 * preset, geocoder key tests and import/export pickers. It answers clicks and opens nested screens
 * through openScreen on the back stack. Background jobs report through volatile status fields,
 * which static update methods repaint through showProgress, posting another runnable 500 ms later
 * while it returns true.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Settings screens. Each screen is one R.xml file, chosen by its key through PrefsUtil; a
 * preference whose key names another screen opens that screen. Extras: "key" (screen key, or a
 * preference key whose screen opens), "pref" (preference to scroll to) and "preset" (then the
 * preset dialog for that preference opens).
 */
public class PrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which may restore a settings screen.
        JBV1App.loadNotificationSounds(this);
        // The Bluetooth device pickers list the paired devices.
        Set<BluetoothDevice> paired = JBV1Util.getBondedDevices();
        // A null set stays null rather than becoming an empty list; otherwise the set is copied
        // into a list.
        JBV1App.pairedDevices = paired == null ? null : new ArrayList<>(paired);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start: after a restore the fragment manager brings back the saved
        // fragment, and replacing it here would discard that restored screen.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // "preset" is a presence test: any non-null value, even an empty one, turns the preset
            // dialog on.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, DownloadProgressHelper.newInstance(intent.getStringExtra("key"),
                            intent.getStringExtra("pref"), intent.getStringExtra("preset") != null))
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back, so it pops a nested screen off the back stack before it leaves the
        // activity.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Opens the screen with the given key on top of the current one.
     */
    void openScreen(String key) {
        // Adding the transaction to the back stack under the screen key is what lets Back return
        // to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, DownloadProgressHelper.newInstance(key, null, false))
                .addToBackStack(key)
                .commit();
    }

    /**
     * Rebuilds the current screen from the stored values, for example after a reset.
     */
    void reloadScreen(String key) {
        // No back stack entry, so the rebuilt screen takes the old one's place.
        // commitAllowingStateLoss lets this run from a callback that arrives after the activity
        // saved its state.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, DownloadProgressHelper.newInstance(key, null, false))
                .commitAllowingStateLoss();
    }

    /**
     * Shows a background job's state on its progress dialog. Returns true while the job runs and
     * the dialog is still open, so the caller polls again.
     */
    static boolean showProgress(String status, int progress, int max, boolean done, TextView text,
                                ProgressBar bar, Button button, Dialog dialog, Preference preference) {
        if (text != null && status != null) {
            text.setText(status);
        }
        if (bar != null) {
            // With no known max the bar spins until the job is done. For example, max 0 with done
            // false gives an indeterminate bar, while max 0 with done true sets both max and
            // progress to 1, a full bar.
            bar.setIndeterminate(max <= 0 && !done);
            bar.setMax(Math.max(max, 1));
            bar.setProgress(done ? Math.max(max, 1) : progress);
        }
        if (done) {
            if (button != null) {
                button.setText("CLOSE");
            }
            if (preference != null && status != null) {
                preference.setSummary(status);
            }
            return false;
        }
        // A missing dialog counts as still showing, so a job without a dialog keeps being polled
        // until it is done.
        return dialog == null || dialog.isShowing();
    }

    /**
     * The settings fragment. It shows one screen, wires the preferences that act rather than
     * store, and holds the state of a running download for the progress runnables.
     */
    public static class DownloadProgressHelper extends PreferenceFragmentCompat {
        Context context;
        PrefsActivity activity;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Stays null when JBV1App.getSettingsDir throws in onCreatePreferences.
         */
        File privateDir;
        boolean imported = false;
        /**
         * Empty until the arguments give a key. onPreferenceTreeClick compares against it so the
         * current screen is never opened over itself, and onResetDone reloads it.
         */
        String screenKey = "";
        PrefsHelper prefsHelper;
        /**
         * The connection attempt in progress. connectSwitchPanel sets it, and the 30 second
         * timeout or onDestroy clears it; while it is set, further connect clicks are ignored.
         */
        SwitchPanel switchPanel;

        // Download state, read by the progress runnables.
        volatile String downloadStatus;
        volatile int downloadProgress;
        volatile int downloadMax;
        volatile boolean downloadDone;

        /**
         * Registered as field initialisers, that is, while the fragment is constructed, because
         * registerForActivityResult must be called before the fragment is created.
         */
        private final ActivityResultLauncher<Uri> exportSettingsLauncher =
                registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), this::onExportSettingsFolder);
        private final ActivityResultLauncher<String[]> importSettingsLauncher =
                registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onImportSettingsFile);
        private final ActivityResultLauncher<Uri> exportMarksLauncher =
                registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), this::onExportMarksFolder);
        private final ActivityResultLauncher<String[]> importMarksLauncher =
                registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onImportMarksFile);

        /**
         * An absent key becomes the empty string, which onCreatePreferences then resolves like any
         * key that names no screen.
         */
        static DownloadProgressHelper newInstance(String key, String pref, boolean preset) {
            DownloadProgressHelper fragment = new DownloadProgressHelper();
            Bundle args = new Bundle();
            args.putString("key", key == null ? "" : key);
            args.putString("pref", pref);
            args.putBoolean("preset", preset);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            context = requireContext();
            activity = (PrefsActivity) requireActivity();
            prefsHelper = new PrefsHelper(this);
            // A failure is only logged; the screen still loads, with privateDir left null.
            try {
                privateDir = JBV1App.getSettingsDir();
            } catch (Exception e) {
                Log.e("PrefsActivity.PrefsFrag", "no settings dir", e);
            }
            Bundle args = getArguments();
            if (args != null && args.getString("key") != null) {
                screenKey = args.getString("key");
            }
            // The preset screens pass a preference key (PresetItem.key): open the screen that holds it.
            if (!PrefsUtil.getScreenResIds().containsKey(screenKey)) {
                // For example, a key that belongs to a preference rather than a screen: its
                // entry's category becomes the screen key. With no entry, or an entry without a
                // category, the empty key is used.
                TextEntry entry = PrefsUtil.findPreferenceEntry(context, screenKey);
                screenKey = entry != null && entry.category != null ? entry.category : "";
            }
            // rootKey is not used; the whole XML file is inflated.
            setPreferencesFromResource(PrefsUtil.getScreenResIdSafe(screenKey), null);
            if (getPreferenceScreen().getTitle() != null) {
                activity.setTitle(getPreferenceScreen().getTitle());
            }
            // Binding must follow inflation, because the bind steps look their preferences up with
            // findPreference; the steps shown here do nothing for keys absent from this screen.
            bindScreen();
            String pref = args != null ? args.getString("pref") : null;
            if (pref != null) {
                scrollToPreference(pref);
                Preference target = findPreference(pref);
                if (target != null && args.getBoolean("preset")) {
                    // Posted, so the dialog opens after onCreatePreferences has returned and the
                    // screen exists. It opens only when the target preference was found and
                    // "preset" was requested.
                    handler.post(() -> PresetDialogUtils.showPresetDialog(context, target));
                }
            }
        }

        @Override
        public void onDestroy() {
            // Drops every pending post, including the 30 second search timeout and the brightness
            // restore, so none of them runs against a destroyed fragment. The open panel
            // connection is then closed.
            handler.removeCallbacksAndMessages(null);
            if (switchPanel != null) {
                switchPanel.disconnect();
                switchPanel = null;
            }
            super.onDestroy();
        }

        private void bindScreen() {
            // Button sets 1 to 3, each bound by both helpers.
            for (int i = 1; i <= 3; i++) {
                ButtonDetector.setupButtonPreferences(context, this, i);
                FlicButtonHelper.bindButtonPrefs(context, this, i);
            }
            bindSwitchPanel();
            bindBrightness();
            bindButton("switchConnect", this::connectSwitchPanel);
            bindDownloads();
            bindStartPreset();
            bindKeyTest("geoapifyKey", GeoapifyClient::reverseGeocode);
            bindKeyTest("geocodifyKey", Geocodify::reverseGeocode);
            // The Maps lookup takes a plain result callback, so done::onResult adapts it to the
            // KeyTest shape.
            bindKeyTest("mapsKey", (latitude, longitude, done) -> GeocodingApi.reverseGeocode(latitude, longitude, done::onResult));
        }

        /** The start preset, which the live screen applies once the V1 is ready: none, or one of the presets. */
        private void bindStartPreset() {
            // Index 0 is always "None" with the value "", so both arrays hold one more item than
            // there are presets. For example, two presets with ids 4 and 9 give the values "", "4"
            // and "9".
            ListPreference start = findPreference("presetToLoadDefault");
            if (start == null) return;
            List<Preset> presets = JBV1App.primaryDatabase.getPresets();
            CharSequence[] labels = new CharSequence[presets.size() + 1];
            CharSequence[] values = new CharSequence[presets.size() + 1];
            labels[0] = "None";
            values[0] = "";
            for (int i = 0; i < presets.size(); i++) {
                labels[i + 1] = presets.get(i).label;
                values[i + 1] = String.valueOf(presets.get(i).id);
            }
            start.setEntries(labels);
            start.setEntryValues(values);
        }

        /**
         * One reverse lookup at a latitude and longitude, reported through done. This lets all
         * three providers be bound the same way.
         */
        interface KeyTest {
            void run(double latitude, double longitude, GeoapifyClient.GeocodeCallback done);
        }

        /**
         * A web geocoder's key, once entered, is tried with one reverse lookup at the last fix; it is
         * recorded under key + "Success" (the provider is then ready) when an address comes back.
         */
        private void bindKeyTest(String key, KeyTest test) {
            Preference pref = findPreference(key);
            if (pref == null) return;
            // Always returns true, so the new key is stored and the test never vetoes it. The
            // lookup runs on a new thread, which keeps the network call off the main thread.
            pref.setOnPreferenceChangeListener((p, value) -> {
                // posted: the new key is stored by then, and the lookup reads it
                handler.post(() -> new Thread(() -> test.run(JBV1App.currentLatitude, JBV1App.currentLongitude, address -> {
                    // Only a non-null address records success, stored as the entered key's text. A
                    // failed lookup leaves any earlier Success value in place.
                    if (address != null) JBV1App.defaultPrefs.edit().putString(key + "Success", String.valueOf(value)).apply();
                })).start());
                return true;
            });
        }

        private void bindButton(String key, Runnable action) {
            Preference pref = findPreference(key);
            // instanceof also rejects null, so a screen without this key is left untouched.
            if (pref instanceof MyButtonPreference) {
                ((MyButtonPreference) pref).setClickAction(action);
            }
        }

        private void bindSwitchPanel() {
            Preference device = findPreference("switchDevice");
            Preference buttons = findPreference("switchNumButtons");
            Preference connect = findPreference("switchConnect");
            Preference disconnected = findPreference("switchDisconnectedCategory");
            Preference connected = findPreference("switchConnectedCategory");
            // The refresh is posted only when all five rows exist with the expected types;
            // PreferenceUpdateTask receives them already cast.
            if (device != null && buttons != null && connect instanceof MyButtonPreference
                    && disconnected instanceof MyPreferenceCategory && connected instanceof MyPreferenceCategory) {
                handler.post(new PreferenceUpdateTask(prefsHelper, device, buttons, (MyButtonPreference) connect,
                        (MyPreferenceCategory) disconnected, (MyPreferenceCategory) connected));
            }
        }

        private void connectSwitchPanel() {
            MyButtonPreference connect = findPreference("switchConnect");
            Preference device = findPreference("switchDevice");
            Preference buttons = findPreference("switchNumButtons");
            MyPreferenceCategory disconnected = findPreference("switchDisconnectedCategory");
            MyPreferenceCategory connected = findPreference("switchConnectedCategory");
            // The switchPanel check turns a second click during a search into a no-op.
            if (connect == null || device == null || buttons == null || disconnected == null || connected == null
                    || switchPanel != null) {
                return;
            }
            connect.setSummary("Searching...");
            try {
                // If the constructor throws, the summary reads Error and switchPanel stays null,
                // so the user can try again.
                SwitchPanel panel = new SwitchPanel(context, false,
                        new DeviceConnectListener(this, connect, device, buttons, disconnected, connected));
                switchPanel = panel;
                // Without an answer in 30 seconds the search ends; onReady cancels this.
                handler.postDelayed(() -> {
                    panel.disconnect();
                    switchPanel = null;
                    connect.setSummary("Not found");
                }, 30000);
            } catch (Exception e) {
                Log.e("PrefsActivity.PrefsFrag", "error", e);
                connect.setSummary("Error");
            }
        }

        private static final String[] BRIGHTNESS_KEYS = {"brightness0", "brightness10", "brightness50", "brightness200",
                "brightness400", "brightness1000", "brightness5000", "brightness10000", "brightness32000"};

        /**
         * While a brightness level is changed, the screen shows it for a few seconds.
         */
        private void bindBrightness() {
            // lp is the window's attribute object, shared by every listener and by restore.
            // restore hands brightness back to the system setting through
            // BRIGHTNESS_OVERRIDE_NONE.
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Runnable restore = () -> {
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(lp);
            };
            for (String key : BRIGHTNESS_KEYS) {
                Preference pref = findPreference(key);
                if (pref instanceof SeekBarPreference) {
                    SeekBarPreference seekBar = (SeekBarPreference) pref;
                    // Each seek bar gets its own listener, but all of them share the same restore
                    // runnable, window and attributes.
                    seekBar.setOnPreferenceChangeListener(new VolumeChangeListener(seekBar, handler, restore, lp, window, null));
                }
            }
        }

        /**
         * Each download row, keyed by its DatabaseUpdater.databaseFileNames entry, shows whether its
         * data set is installed and whether the server has a newer one.
         */
        private void bindDownloads() {
            // Row keys are the data set file names, and a row's index is the source number passed
            // to DatabaseUpdater; rows missing from this screen are skipped.
            for (int i = 0; i < DatabaseUpdater.databaseFileNames.length; i++) {
                Preference row = findPreference(DatabaseUpdater.databaseFileNames[i]);
                if (row == null) continue;
                // Set on every bind, including the rebind after a download, until an
                // onSourceResult answer replaces it.
                row.setSummary("Not installed");
                DatabaseUpdater.checkDatabase(i, new DatabaseUpdater.UpdateListener() {
                    @Override
                    public void onSourceResult(int sourceIndex, boolean updateAvailable) {
                        row.setSummary(updateAvailable ? "Update available" : "Current");
                    }

                    @Override
                    public void onAllResult(boolean anyUpdateAvailable) {
                    }
                });
            }
        }

        /**
         * Downloads and installs one data set, with its progress and result in a dialog whose button
         * cancels while it runs and closes it at the end.
         */
        private void download(int source) {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.progress_dialog);
            dialog.setTitle(DatabaseUpdater.sourceNames[source]);
            // Back and outside touches do not close the dialog, so its button is the only way out.
            dialog.setCancelable(false);
            TextView text = dialog.findViewById(R.id.pd_textview_phase);
            ProgressBar bar = dialog.findViewById(R.id.pd_progress_1);
            Button button = dialog.findViewById(R.id.button_ok);
            dialog.findViewById(R.id.pd_progress_2).setVisibility(View.GONE);
            // The button sets this flag through setRunning(true) while the job runs; the flag is
            // handed to DatabaseUpdater.download.
            StateFlag cancel = new StateFlag();
            // Reset before the dialog shows, so the first tap cancels rather than closes.
            downloadDone = false;
            button.setText("CANCEL");
            button.setOnClickListener(v -> {
                if (downloadDone) dialog.dismiss();
                else cancel.setRunning(true);
            });
            dialog.show();
            File dir = context.getCacheDir();
            // The download runs on its own thread; its result comes back through the handler, so
            // the fields and views are touched only on the main thread.
            new Thread(() -> {
                String result = DatabaseUpdater.download(source, dir, handler, bar, text, button, cancel);
                handler.post(() -> {
                    downloadStatus = result;
                    downloadDone = true;
                    // done true fills the bar and relabels the button CLOSE, and since
                    // downloadDone is now true the next tap dismisses the dialog.
                    showProgress(result, 0, 0, true, text, bar, button, dialog, null);
                    button.setEnabled(true);
                    // Rebinding refreshes every row's summary, so the set just installed shows its
                    // new state.
                    bindDownloads();
                });
            }).start();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            // A key that names a screen opens that screen, except the current screen's own key and
            // the empty key.
            if (key != null && !key.equals(screenKey) && PrefsUtil.getScreenResIds().containsKey(key) && !key.isEmpty()) {
                activity.openScreen(key);
                return true;
            }
            // indexOf accepts a null key and then gives -1 unless a file name is null, so null
            // keys fall through to the default handling.
            int source = Arrays.asList(DatabaseUpdater.databaseFileNames).indexOf(key);
            if (source >= 0) {
                download(source);
                return true;
            }
            if (key != null) {
                switch (key) {
                    case "settingsExport":
                        // A null start location lets the picker open wherever the system chooses.
                        exportSettingsLauncher.launch(null);
                        return true;
                    case "settingsImport":
                        importSettingsLauncher.launch(new String[]{"*/*"});
                        return true;
                    case "settingsReset":
                        ConfirmDialogs.showDialogWithSubtitle(context, "Reset all settings to their defaults?",
                                "This cannot be undone.", "RESET", 30L, new CancelableCallback() {
                                    @Override
                                    public void onFinished() {
                                        // The reset's callback may arrive off the UI thread, so
                                        // the toast and reload are moved onto it.
                                        PrefsUtil.resetPreferences(success -> activity.runOnUiThread(() -> onResetDone(success)));
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        return true;
                    case "markExport":
                        exportMarksLauncher.launch(null);
                        return true;
                    case "trackerBlacklistClear":
                        ConfirmDialogs.showDialog(context, "Clear the tracker blacklist?", "All blacklisted trackers will be removed.", 30L,
                                new ClearTrackersCallback(this, preference));
                        return true;
                    case "obd2headerRestore":
                        ConfirmDialogs.showDialog(context, "Restore the default OBD-II headers?", "Headers 1 to 9 and A get their defaults.", 30L,
                                new RestoreHeaderDefaultsCallback(this));
                        return true;
                    case "switchReset":
                        ConfirmDialogs.showDialog(context, "Forget the switch panel?", "Its address and button count will be cleared.", 30L,
                                new ResetDeviceCallback(this, findPreference("switchDevice"), findPreference("switchNumButtons"),
                                        findPreference("switchConnect"), findPreference("switchDisconnectedCategory"),
                                        findPreference("switchConnectedCategory")));
                        return true;
                    case "logcat":
                        PromptDialogs.showPrompt(context, "Logcat", "Enter the key", "OK", "CANCEL", 60L,
                                new LogcatKeyListener(this));
                        return true;
                    default:
                        break;
                }
            }
            // Unhandled keys get the library's default handling, such as a preference's own intent
            // or fragment.
            return super.onPreferenceTreeClick(preference);
        }

        private void onResetDone(boolean success) {
            Toast.makeText(context, success ? "Settings reset" : "Error", Toast.LENGTH_SHORT).show();
            // Reloading rebuilds the screen so every row shows the reset values.
            activity.reloadScreen(screenKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // The custom preference types get their own dialog fragments. setTargetFragment links
            // each one back to this fragment, which is how a preference dialog fragment finds its
            // preference.
            DialogFragment dialog = null;
            if (preference instanceof FreqBoxPreference) {
                dialog = FreqBoxPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof NotificationPreference) {
                dialog = NotificationPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof ListPreferenceSticky) {
                dialog = ListPreferenceStickyDialogFragmentCompat.newInstance(preference.getKey());
            } else if (preference instanceof MarkImportX) {
                // MarkImportX opens no dialog; it starts the file picker instead and returns.
                importMarksLauncher.launch(new String[]{"*/*"});
                return;
            }
            if (dialog != null) {
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        private void onExportSettingsFolder(Uri uri) {
            if (uri != null) {
                String result = PrefsUtil.exportSettings(this, DocumentFile.fromTreeUri(context, uri));
                // A non-null message from exportSettings is shown as a long toast; a null message
                // shows nothing.
                if (result != null) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
            }
        }

        private void onImportSettingsFile(Uri uri) {
            // A cancelled picker gives null, and nothing happens.
            if (uri == null) {
                return;
            }
            DocumentFile file = DocumentFile.fromSingleUri(context, uri);
            // The file is checked before asking, so a wrong file gets a toast and no confirm
            // dialog.
            if (file == null || !PrefsUtil.validateSettingsFile(context, file)) {
                Toast.makeText(context, "Not a settings export", Toast.LENGTH_LONG).show();
                return;
            }
            ConfirmDialogs.showDialogWithSubtitle(context, "Import settings from " + file.getName() + "?",
                    "All current settings will be replaced.", "IMPORT", 30L,
                    new BackupImportClickListener(this, file, findPreference("settingsImportStatus")));
        }

        private void onExportMarksFolder(Uri uri) {
            if (uri != null) {
                PrefsUtil.exportMarks(this, DocumentFile.fromTreeUri(context, uri));
            }
        }

        private void onImportMarksFile(Uri uri) {
            if (uri != null) {
                PrefsUtil.importMarks(context, DocumentFile.fromSingleUri(context, uri));
            }
        }

        static void updateProgress(DownloadProgressHelper helper, Handler handler, TextView text, ProgressBar bar,
                                   Button button, Dialog dialog, Preference preference) {
            // The five update methods differ only in the runnable they post. Each one repaints the
            // dialog from the download fields and, while showProgress returns true, schedules that
            // runnable 500 ms later.
            if (helper.showDownload(text, bar, button, dialog, preference)) {
                handler.postDelayed(new PrefsUpdateRunnable(helper, handler, text, bar, button, dialog, preference), 500);
            }
        }

        static void runProgressUpdate(DownloadProgressHelper helper, Handler handler, TextView text, ProgressBar bar,
                                      Button button, Dialog dialog, Preference preference) {
            if (helper.showDownload(text, bar, button, dialog, preference)) {
                handler.postDelayed(new ProgressUpdateTask(helper, handler, text, bar, button, dialog, preference), 500);
            }
        }

        static void update(DownloadProgressHelper helper, Handler handler, TextView text, ProgressBar bar,
                           Button button, Dialog dialog, Preference preference) {
            if (helper.showDownload(text, bar, button, dialog, preference)) {
                handler.postDelayed(new UpdateProgressRunnable(helper, handler, text, bar, button, dialog, preference), 500);
            }
        }

        static void updateDownloadProgress(DownloadProgressHelper helper, Handler handler, TextView text, ProgressBar bar,
                                           Button button, Dialog dialog, Preference preference) {
            if (helper.showDownload(text, bar, button, dialog, preference)) {
                handler.postDelayed(new PrefsUpdateTask(helper, handler, text, bar, button, dialog, preference), 500);
            }
        }

        static void updateDownloadUi(DownloadProgressHelper helper, Handler handler, TextView text, ProgressBar bar,
                                     Button button, Dialog dialog, Preference preference) {
            if (helper.showDownload(text, bar, button, dialog, preference)) {
                handler.postDelayed(new DeferredUiUpdate(helper, handler, text, bar, button, dialog, preference), 500);
            }
        }

        private boolean showDownload(TextView text, ProgressBar bar, Button button, Dialog dialog, Preference preference) {
            return showProgress(downloadStatus, downloadProgress, downloadMax, downloadDone, text, bar, button, dialog, preference);
        }
    }

    /**
     * Helper of the settings fragment for the switch panel rows, the brightness preview, and the
     * progress of a job it runs (status, progress and max are set by that job).
     */
    static class PrefsHelper {
        final DownloadProgressHelper fragment;
        volatile String status;
        volatile int progress;
        volatile int max;
        volatile boolean done;

        PrefsHelper(DownloadProgressHelper fragment) {
            this.fragment = fragment;
        }

        /**
         * Shows the stored switch panel: its address and button count, and the category that fits.
         */
        static void updatePreferences(PrefsHelper helper, Preference device, Preference buttons,
                                      MyButtonPreference connect, MyPreferenceCategory disconnected,
                                      MyPreferenceCategory connected) {
            SharedPreferences prefs = helper.fragment.getPreferenceManager().getSharedPreferences();
            String address = prefs.getString("switchDevice", "Not set");
            // An address counts as known only when it has 17 characters and contains a colon, for
            // example "AA:BB:CC:DD:EE:FF". The default "Not set" has 7 characters, so it is never
            // known.
            boolean known = address.length() == 17 && address.contains(":");
            device.setSummary(known ? address : "Not set");
            buttons.setSummary(prefs.getString("switchNumButtons", "Not detected"));
            // Clears any "Searching...", "Not found" or "Error" that connectSwitchPanel left
            // behind.
            connect.setSummary(null);
            // Exactly one of the two categories is visible.
            disconnected.setVisible(!known);
            connected.setVisible(known);
        }

        static void updateProgress(PrefsHelper helper, Handler handler, TextView text, ProgressBar bar,
                                   Button button, Dialog dialog, Preference preference) {
            // The same polling as the fragment's update methods, but reading this helper's own job
            // fields.
            if (showProgress(helper.status, helper.progress, helper.max, helper.done, text, bar, button, dialog, preference)) {
                handler.postDelayed(new ProgressUpdateTask2(helper, handler, text, bar, button, dialog, preference), 500);
            }
        }

        static void updateDialog(PrefsHelper helper, Handler handler, TextView text, ProgressBar bar,
                                 Button button, Preference preference, Dialog dialog) {
            if (showProgress(helper.status, helper.progress, helper.max, helper.done, text, bar, button, dialog, preference)) {
                handler.postDelayed(new ScrubUpdateTask(helper, handler, text, bar, button, preference, dialog), 500);
            }
        }

        /**
         * Sets each switch from its stored value, e.g. after a preset changed them.
         */
        static void syncPreferences(SwitchPreferenceCompat main, int[] ids, SwitchPreferenceCompat sound,
                                    SwitchPreferenceCompat radar, SwitchPreferenceCompat laser,
                                    SwitchPreferenceCompat ka, SwitchPreferenceCompat gps, String soundKey,
                                    SwitchPreferenceCompat autoMute, String radarKey, SwitchPreferenceCompat night,
                                    String laserKey, Preference summary) {
            for (SwitchPreferenceCompat s : new SwitchPreferenceCompat[]{main, sound, radar, laser, ka, gps, autoMute, night}) {
                // Null switches and switches without a key are skipped. When nothing is stored, a
                // switch keeps its current checked state.
                if (s != null && s.getKey() != null) {
                    s.setChecked(JBV1App.defaultPrefs.getBoolean(s.getKey(), s.isChecked()));
                }
            }
        }

        /**
         * Previews a brightness level (percent) on this window; restore runs a few seconds later.
         */
        static boolean handlePreferenceChange(SeekBarPreference seekBar, Handler handler, Runnable restore,
                                              WindowManager.LayoutParams lp, Window window, SeekBarPreference other,
                                              Preference preference, Object newValue) {
            // Non-integer values are ignored but still accepted. The percent is clamped to 1 to
            // 100 and scaled, so 50 gives 0.5, 0 gives 0.01 and 250 gives 1.0.
            if (newValue instanceof Integer) {
                lp.screenBrightness = Math.max(1, Math.min(100, (Integer) newValue)) / 100f;
                window.setAttributes(lp);
                // Removing and reposting restore moves it to 3 seconds after the latest change, so
                // the preview stays on while the bar is dragged.
                handler.removeCallbacks(restore);
                handler.postDelayed(restore, 3000);
            }
            return true;
        }
    }
}
