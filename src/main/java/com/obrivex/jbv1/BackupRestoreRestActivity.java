/*
 * Runs the backup and restore screen. The user picks Google Drive or a local document-tree folder
 * as the source, sees the backups found there, and backs them up, restores them or deletes them.
 * Drive work is a chain of asynchronous Task callbacks on DriveServiceHelper: a backup folder,
 * then a Settings subfolder, then settings files and current preferences, then a cached copy of
 * the database, with retry counters held in fields. Local backup and restore run on a new thread
 * inside BackupUtil, which reports back through backupListener. pendingTaskCount gates the back
 * button and the options menu, which also opens an alert-log export to Drive and a database
 * maintenance dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.SimpleStorageHelper;
import com.anggrayudi.storage.file.DocumentFileUtils;
import com.anggrayudi.storage.file.FileFullPath;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// Backs up and restores the database and app settings to Google Drive or a local folder.
public class BackupRestoreRestActivity extends AppCompatActivity {
    /**
     * Counts asynchronous steps that are still running. Back navigation and every options-menu
     * item are refused while it is above zero, and the export menu item is disabled. Each step
     * adds one when it starts and its callback subtracts one, except restoreSelected, which
     * assigns 1 outright.
     */
    private int pendingTaskCount = 0;
    /**
     * True while the local radio button is the source. It decides which adapter, which selection
     * field and which space display (device free space or Drive quota) the shared handlers use.
     * onDestroy saves it only together with a set root folder.
     */
    private boolean localMode = false;
    /**
     * Stays false until the first Drive listing finishes. Every later listing schedules a quota
     * refresh five seconds after it loads.
     */
    private boolean driveListed = false;
    private Drive driveService = null;
    /**
     * OAuth scope requested at sign-in. The credential is checked for it before a Drive client is
     * built.
     */
    private final String driveScope = "https://www.googleapis.com/auth/drive.file";
    private DriveServiceHelper driveHelper = null;
    /**
     * Top-level Drive folder that holds the backups. It is set by the callback of createJbv1Folder
     * and must be non-null for listing, backing up and alert export.
     */
    private DriveFile jbv1Folder = null;
    /**
     * Drive folder of the backup currently being written. onBackupClicked clears it, and
     * onBackupFailed deletes it from Drive.
     */
    private DriveFile backupFolder = null;
    /**
     * Settings subfolder inside backupFolder. The exported settings files are uploaded into it one
     * by one.
     */
    private DriveFile settingsFolder = null;
    /**
     * Drive backup the user last tapped. Tapping it again clears it, and the end of a restore or
     * failure also clears it.
     */
    DriveFile selectedDriveBackup = null;
    /**
     * Local backup folder the user last tapped. After a local backup, the finish handler inserts
     * it at the top of the list, and a failed local backup deletes it.
     */
    DocumentFile selectedLocalBackup = null;
    /**
     * Document-tree folder where local backups are listed and created. It stays null until
     * setRootFolder receives a folder with a readable name.
     */
    DocumentFile localRootFolder = null;
    /**
     * Copy of the live database in the cache directory that gets uploaded. It is made once per
     * backup so that upload retries reuse it, then deleted and set to null on success or on final
     * failure.
     */
    private File dbCacheFile = null;
    /**
     * Failure counter shared by the Drive backup steps and by the current-settings download during
     * restore. A step retries while the counter is at or below 3, and some successes reset it to
     * 0.
     */
    private int backupRetries;
    /**
     * Failure counter for settings-file uploads, settings-file downloads and listing of the
     * backup's Settings folder.
     */
    private int settingsRetryCount;
    /**
     * During restore, counts failed database downloads. After a download, 0 selects the Restored
     * message and 1 marks that the file could not be written back.
     */
    private int dbRestoreRetries;
    private int queryFailed;
    private long lastBackupTime = 0;
    /**
     * The dialog most recently opened. Progress, export, folder-picker and maintenance dialogs are
     * all stored here, so opening one replaces the reference to the one before.
     */
    private Dialog progressDialog = null;
    /**
     * These views belong to the progress dialog and are looked up again by every
     * showProgressDialog call. Backup, restore and listener callbacks write to them, so that
     * dialog must have been shown before those callbacks run.
     */
    private TextView dialogMessage;
    private ProgressBar settingsProgress;
    private ProgressBar dbProgress;
    private TextView settingsLabel;
    private TextView dbLabel;
    private TextView dialogDetail;
    private Button dialogOkButton;
    private boolean dbDownloading;
    private boolean settingsDownloading;
    private boolean settingsListing;
    private boolean dbRestoreFlag;
    private boolean currentSettingsDone;
    private boolean settingsRestoreDone;
    /**
     * Set once the database upload succeeds. A fourth settings-file failure that arrives after
     * that point abandons the whole backup.
     */
    private boolean dbBackupDone;
    private boolean restoreInProgress;
    private Menu optionsMenu = null;
    /**
     * Kept so that onMenuOpened can enable or disable the export item each time the menu opens.
     */
    private MenuItem backupMenuItem = null;
    private MenuItem maintenanceMenuItem = null;
    /**
     * Total number of settings files in the current upload or download. Together with
     * settingsFilesDone, it gives the settings progress percentage.
     */
    private int settingsFileCount;
    private int settingsFilesDone;
    /**
     * Base context used for toasts and BackupUtil calls. It does not depend on the dialogs being
     * open.
     */
    Context appContext;

    Button signInButton;
    private Button folderButton;
    Button backupButton;
    Button restoreButton;
    Button deleteButton;
    Button refreshButton;
    private TextView statusText;
    EditText tagInput;
    CheckBox databaseCheck;
    CheckBox settingsCheck;
    private RadioButton driveRadio;
    private RadioButton localRadio;
    private TextView quotaText;
    ListView backupList;
    /**
     * One adapter per source. setLocalMode swaps which one the list shows, and each keeps its
     * items while hidden.
     */
    DriveBackupAdapter driveAdapter;
    LocalBackupAdapter localAdapter;
    private GoogleSignInAccount signedInAccount;
    private GoogleAccountCredential driveCredential;
    private GoogleSignInClient signInClient;
    /**
     * Runs the storage-access folder picker and keeps its state across activity recreation.
     */
    private SimpleStorageHelper storageHelper;
    /**
     * Progress callback that BackupUtil uses during local backup and restore. It is built in
     * onCreate and rebuilt by showProgressDialog if it is null.
     */
    private BackupUtil.BackupCallback backupListener = null;
    /**
     * True after the backup button and false after the restore button. The listener uses it to
     * decide whether to insert the new local folder, delete a failed local backup, or reset the
     * database time range after a restore.
     */
    private boolean backupAction = false;
    private androidx.core.graphics.Insets accentColor = null;
    /**
     * Launches the Google sign-in intent from startSignIn and routes the result to onSignInResult.
     * It is registered as a field initializer, which runs before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> folderPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onSignInResult(result));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge mode is enabled before super.onCreate, with dark system bars drawn over an
        // opaque black background.
        int backgroundColor = 0xff000000;
        EdgeToEdge.enable(this, SystemBarStyle.dark(backgroundColor));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_glz);
        // Pads the root view by the system-bar insets, so content does not sit under the bars once
        // edge-to-edge is on.
        ViewUtils.applyInsetsDefault(findViewById(R.id.abx_view));
        Toolbar toolbar = findViewById(R.id.abx_action_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // Fails fast if the layout's toolbar did not yield an action bar, before the Up button is
        // enabled on it.
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);
        appContext = getBaseContext();
        storageHelper = new SimpleStorageHelper(this);
        // Logs the two timestamps stored in the primary database's optimization record, under
        // Drive and local backup labels.
        OptimizationRecord record = JBV1App.primaryDatabase.getOptimizationRecord();
        Log.d("BackupRestore", "Last DRIVE backup: " + record.formatDownloaded());
        Log.d("BackupRestore", "Last LOCAL backup: " + record.formatInstalled());
        // Builds the local-backup listener early. Its methods only touch the dialog views when
        // BackupUtil invokes them.
        createProgressListener();
        tagInput = findViewById(R.id.bm_edittext_tag);
        // The tag is restored from private preferences, and every edit is written back at once.
        // Drive backup folder names and alert exports both take it from this field.
        if (tagInput != null) {
            tagInput.setText(JBV1App.privatePrefs.getString("backupTag", ""));
            tagInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    JBV1App.privatePrefs.edit().putString("backupTag", s.toString()).apply();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
        databaseCheck = findViewById(R.id.bm_checkbox_db);
        settingsCheck = findViewById(R.id.bm_checkbox_settings);
        RadioGroup radioGroup1 = findViewById(R.id.bm_radiogroup_1);
        driveRadio = findViewById(R.id.bm_radio_drive);
        localRadio = findViewById(R.id.bm_radio_local);
        quotaText = findViewById(R.id.bm_textview_quota);
        signInButton = findViewById(R.id.bm_button_signin);
        folderButton = findViewById(R.id.bm_button_folder);
        backupButton = findViewById(R.id.bm_button_backup);
        restoreButton = findViewById(R.id.bm_button_restore);
        deleteButton = findViewById(R.id.bm_button_delete);
        refreshButton = findViewById(R.id.bm_button_refresh);
        statusText = findViewById(R.id.bm_textview_status);
        // Every action button starts disabled. setRootFolder, setLocalMode or the sign-in code
        // enable the ones the chosen source allows.
        backupButton.setEnabled(false);
        restoreButton.setEnabled(false);
        deleteButton.setEnabled(false);
        refreshButton.setEnabled(false);
        localRadio.setEnabled(true);
        // Switching the radio group calls setLocalMode. That method swaps the adapter, the item
        // click handler and the enabled buttons.
        radioGroup1.setOnCheckedChangeListener((radioGroup, checkedId) -> onSourceChanged(radioGroup, checkedId));
        signInButton.setOnClickListener(v -> onSignInClicked(v));
        folderButton.setOnClickListener(v -> onChooseFolderClicked(v));
        backupButton.setOnClickListener(v -> onBackupClicked(v));
        restoreButton.setOnClickListener(v -> onRestoreClicked(v));
        deleteButton.setOnClickListener(v -> onDeleteClicked(v));
        refreshButton.setOnClickListener(v -> onRefreshClicked(v));
        // Both checkbox handlers are empty. The restore code reads the boxes directly with
        // isChecked.
        databaseCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onDriveCheckChanged(buttonView, isChecked));
        settingsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onSettingsCheckChanged(buttonView, isChecked));
        backupList = findViewById(R.id.bm_list);
        driveAdapter = new DriveBackupAdapter(this);
        localAdapter = new LocalBackupAdapter(this);
        // The app-wide document tree, if one is set, becomes the local root. setRootFolder then
        // starts listing local backups in the background.
        DocumentFile defaultRoot = JBV1App.documentTree;
        setRootFolder(defaultRoot);
        localRadio.setEnabled(true);
        // Reads whether the screen was last left in local mode. A failed read keeps false, so a
        // ready Drive client is preferred.
        boolean savedLocal = false;
        try {
            savedLocal = JBV1App.privatePrefs.getBoolean("brIsLocal", false);
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
        }
        // A previously signed-in account is reused without prompting. The Drive client is built
        // only when the credential carries the Drive file scope; otherwise driveHelper stays null
        // and start-up falls back to local mode.
        signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount != null) {
            try {
                driveCredential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(driveScope));
                driveCredential.setSelectedAccount(signedInAccount.getAccount());
                Log.d("BackupRestore", "scope = " + driveCredential.getScope());
                if (driveCredential.getScope().contains(driveScope)) {
                    driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                            driveCredential)
                            .setApplicationName("JBV1").build();
                    driveHelper = new DriveServiceHelper(driveService);
                }
            } catch (Exception e) {
                Log.e("BackupRestore", "error", e);
            }
            // The button shows the account name even when no Drive client was built. In that case
            // createJbv1Folder only logs.
            String signedInText = "Signed in as " + signedInAccount.getDisplayName();
            signInButton.setText(signedInText);
            createJbv1Folder();
        }
        // The start-up source is Drive when the helper could be built and local mode was not
        // saved, otherwise local.
        if (driveHelper != null && !savedLocal) {
            driveRadio.setChecked(true);
            backupButton.setEnabled(true);
            refreshButton.setEnabled(true);
            setLocalMode(false);
        }  else {
            localRadio.setChecked(true);
            setLocalMode(true);
        }
        // Hands the saved picker state back to SimpleStorageHelper, so a folder pick that was in
        // progress can still complete.
        if (savedInstanceState != null) {
            restoreFolderPicker(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inflater) {
        // Keeps references to the inflated items, so onMenuOpened can enable export only when
        // Drive is ready and nothing is pending.
        getMenuInflater().inflate(R.menu.backup_menu, inflater);
        optionsMenu = inflater;
        backupMenuItem = inflater.findItem(R.id.mb_backup);
        maintenanceMenuItem = inflater.findItem(R.id.mb_database_access);
        maintenanceMenuItem.setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // Saves local mode only when a root folder exists. Without a folder, the next start
            // goes to Drive if a client can be built.
            JBV1App.privatePrefs.edit().putBoolean("brIsLocal", localMode && localRootFolder != null).apply();
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Export needs a Drive helper and no pending task. The item is re-evaluated on each menu
        // open.
        boolean enabled = pendingTaskCount == 0 && driveHelper != null;
        backupMenuItem.setEnabled(enabled);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While tasks are pending, every item including Up is refused, and a toast shows the
        // remaining count.
        if (pendingTaskCount == 0) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                onBackPressed();
            } else if (itemId == R.id.mb_backup) {
                showExportDialog();
            } else if (itemId == R.id.mb_database_access) {
                showDatabaseMaintenance();
            }
        } else {
            Toast.makeText(this, "Please wait, tasks remaining = " + pendingTaskCount, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Builds the alert-log export dialog. Radio buttons choose the format and whether to limit the
     * dates, two date pickers bound the range, and OK runs startAlertExport on a worker thread.
     * The dialog cannot be cancelled by touch or back; its cancel button dismisses it through
     * progressDialog.
     */
    private void showExportDialog() {
        try {
            progressDialog = new Dialog(this);
            progressDialog.setContentView(R.layout.alert_export_options);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            RadioButton rb1 = progressDialog.findViewById(R.id.ae_radio_1);
            RadioButton rb2 = progressDialog.findViewById(R.id.ae_radio_2);
            RadioButton rb3 = progressDialog.findViewById(R.id.ae_radio_3);
            RadioButton rb4 = progressDialog.findViewById(R.id.ae_radio_4);
            LinearLayout linear1 = progressDialog.findViewById(R.id.ae_linear_1);
            LinearLayout linear2 = progressDialog.findViewById(R.id.ae_linear_2);
            LinearLayout linearTop = progressDialog.findViewById(R.id.ae_linear_top);
            DatePicker p1 = linear1.findViewById(R.id.ae_picker_1);
            DatePicker p2 = linear2.findViewById(R.id.ae_picker_2);
            TextView tv1 = progressDialog.findViewById(R.id.ae_textview_1);
            ProgressBar pb1 = progressDialog.findViewById(R.id.ae_progress_1);
            // Both pickers and the progress row start hidden. The pickers appear when the second
            // radio is chosen, and the progress row appears when an export starts.
            linear1.setVisibility(View.GONE);
            linear2.setVisibility(View.GONE);
            linearTop.setVisibility(View.GONE);
            // getAlertDateRange returns the earliest and latest alert times. The maximum is pushed
            // out by one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, so the whole last day stays
            // selectable.
            long[] dateLimits = JBV1App.primaryDatabase.getAlertDateRange();
            p1.setMinDate(dateLimits[0]);
            p2.setMinDate(dateLimits[0]);
            p1.setMaxDate(dateLimits[1] + 24L * 60 * 60 * 1000);
            p2.setMaxDate(dateLimits[1] + 24L * 60 * 60 * 1000);
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            Calendar cal3 = Calendar.getInstance();
            // Both calendars start at midnight of the latest alert day. Calendar.set keeps these
            // zeroed time fields when the pickers later write a new day into them, so comparisons
            // are made day against day.
            cal1.setTimeInMillis(dateLimits[1]);
            cal2.setTimeInMillis(dateLimits[1]);
            cal1.set(Calendar.HOUR_OF_DAY, 0);
            cal1.set(Calendar.MINUTE, 0);
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);
            // today holds the start date picked on p1, and selectedDate[0] holds the end date
            // picked on p2. startAlertExport receives them in that order as the from and to
            // bounds.
            final Calendar today = cal1;
            final Calendar[] selectedDate = new Calendar[]{cal2};
            // cal3 keeps a fixed copy of that midnight. Both pickers use it as their upper clamp.
            cal3.setTimeInMillis(selectedDate[0].getTimeInMillis());
            p1.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                    (view, year, month, day) -> clampToDate(today, cal3, p1, selectedDate[0], p2, view, year, month, day));
            p2.init(selectedDate[0].get(Calendar.YEAR), selectedDate[0].get(Calendar.MONTH), selectedDate[0].get(Calendar.DAY_OF_MONTH),
                    (view, year, month, day) -> clampFromDate(selectedDate[0], cal3, p2, today, p1, view, year, month, day));
            // The first radio means all dates, and startAlertExport checks it to send 0 for both
            // bounds. The second radio reveals the pickers.
            rb1.setOnClickListener(v -> {
                hideLayouts(linear1, linear2, v);
            });
            rb2.setOnClickListener(v -> {
                showLayouts(linear1, linear2, v);
            });
            Button cancelButton = progressDialog.findViewById(R.id.ae_button_cancel);
            cancelButton.setOnClickListener(v -> {
                dismissDialog(v);
            });
            Button okButton = progressDialog.findViewById(R.id.ae_button_ok);
            // OK is usable only when Drive and the JBV1 folder are ready. startAlertExport checks
            // this again, because the state can change while the dialog is open.
            okButton.setEnabled(driveHelper != null && jbv1Folder != null);
            okButton.setOnClickListener(v -> {
                startAlertExport(rb3, okButton, cancelButton, tv1, pb1, linearTop, rb1, today, selectedDate[0], v);
            });
            progressDialog.show();
        } catch (Exception e) {
            Log.e("BackupRestore", "Error in progress dialog", e);
        }
    }

    /**
     * Change listener for the start picker. It writes the picked day into date and caps it at
     * maxDate, snapping the picker back and tightening its maximum. If the start now lies after
     * the end, the end picker is moved to the start day. Example: with maxDate 10 March, picking
     * 12 March sets date and picker to 10 March; if the end was 8 March, the end picker moves to
     * 10 March.
     */
    private static void clampToDate(Calendar date, Calendar maxDate, DatePicker picker, Calendar otherDate, DatePicker otherPicker, DatePicker view, int year, int month, int day) {
        date.set(year, month, day);
        if (date.after(maxDate)) {
            date.setTimeInMillis(maxDate.getTimeInMillis());
            picker.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
            picker.setMaxDate(maxDate.getTimeInMillis());
        }
        if (date.after(otherDate)) {
            otherPicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Mirror of clampToDate for the end picker. After the same cap at maxDate, a start date later
     * than the new end is pulled back by moving the start picker to the end day. Example: start 9
     * March and end changed to 5 March moves the start picker to 5 March.
     */
    static void clampFromDate(Calendar date, Calendar maxDate, DatePicker picker, Calendar otherDate, DatePicker otherPicker, DatePicker view, int year, int month, int day) {
        date.set(year, month, day);
        if (date.after(maxDate)) {
            date.setTimeInMillis(maxDate.getTimeInMillis());
            picker.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
            picker.setMaxDate(maxDate.getTimeInMillis());
        }
        if (otherDate.after(date)) {
            otherPicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
    }

    private static void showLayouts(LinearLayout l1, LinearLayout l2, View view) {
        l1.setVisibility(View.VISIBLE);
        l2.setVisibility(View.VISIBLE);
    }

    private static void hideLayouts(LinearLayout l1, LinearLayout l2, View view) {
        l1.setVisibility(View.GONE);
        l2.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread. itemCount is the one-element array that exportAlertLog filled with
     * the number of rows written.
     */
    private void showExportSuccess(long[] itemCount, TextView exportStatusTextView1, Button cancelButton, Button okButton, ProgressBar pb1) {
        exportStatusTextView1.setText("Rows exported: " + ViewUtils.NUMBER_FORMAT.format(itemCount[0]));
        cancelButton.setEnabled(true);
        okButton.setEnabled(true);
        pb1.setProgress(100);
        pb1.setIndeterminate(false);
    }

    /**
     * Upload success callback. It releases the pending task, deletes the temporary export file,
     * and shows the row count on the UI thread.
     */
    void finishAlertExport(long[] itemCount, File alertsFile, TextView exportStatusTextView2, Button cancelButton, Button okButton, ProgressBar pb1, DriveFile uploadedFile) {
        Log.d("BackupRestore", "Alert log rows exported = " + itemCount[0]);
        pendingTaskCount -= 1;
        if (alertsFile.exists()) {
            alertsFile.delete();
        }
        runOnUiThread(() -> {
            showExportSuccess(itemCount, exportStatusTextView2, cancelButton, okButton, pb1);
        });
    }

    /**
     * Exports alert-log rows to a temporary file on a new thread and, when rows were written,
     * uploads that file to the JBV1 Drive folder. The UI is locked and the bar spins until an
     * outcome callback restores it.
     */
    private void startAlertExport(RadioButton csvRadio, Button okButton, Button cancelButton, TextView exportStatusTextView3, ProgressBar pb1, LinearLayout linearTop, RadioButton allDatesRadio, Calendar fromCal, Calendar toCal, View view) {
        if (driveHelper == null || jbv1Folder == null) {
            Toast.makeText(appContext, "Google Drive not available", Toast.LENGTH_SHORT).show();
        } else {
            boolean isCsv = csvRadio.isChecked();
            String tag = tagInput.getText().toString();
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            exportStatusTextView3.setText("Exporting...");
            pb1.setProgress(100);
            pb1.setIndeterminate(true);
            linearTop.setVisibility(View.VISIBLE);
            // Counted as pending before the thread starts, so back navigation and the menu stay
            // blocked until one of the outcome paths below subtracts it.
            pendingTaskCount += 1;
            new Thread(() -> {
                try {
                    long[] itemCount = {0L};
                    File alertsFile;
                    // With all dates chosen, 0 is passed for both bounds. Otherwise the from and
                    // to calendars give milliseconds at midnight of the picked days. itemCount[0]
                    // receives the number of rows written.
                    if (allDatesRadio.isChecked()) {
                        alertsFile = JBV1App.primaryDatabase.exportAlertLog(isCsv, 0L, 0L, tag, itemCount, getApplicationContext());
                    } else {
                        alertsFile = JBV1App.primaryDatabase.exportAlertLog(isCsv, fromCal.getTimeInMillis(), toCal.getTimeInMillis(), tag, itemCount, getApplicationContext());
                    }
                    // Uploads only when at least one row was exported. A zero count deletes any
                    // file that was produced and reports No alerts found.
                    if (itemCount[0] > 0) {
                        if (alertsFile != null) {
                            Task<DriveFile> exportUpload = driveHelper.uploadFile(alertsFile, DriveServiceHelper.csvMimeType, jbv1Folder.getTitle());
                            exportUpload.addOnSuccessListener(uploaded -> finishAlertExport(itemCount, alertsFile, exportStatusTextView3, okButton, cancelButton, pb1, uploaded))
                                    .addOnFailureListener(e -> {
                                        onAlertExportFailed(alertsFile, exportStatusTextView3, okButton, cancelButton, pb1, e);
                                    });
                        } else {
                            Log.e("BackupRestore", "Unable to export alert log, file was null");
                            pendingTaskCount -= 1;
                            runOnUiThread(() -> {
                                showAlertExportFailed(exportStatusTextView3, okButton, cancelButton, pb1);
                            });
                        }
                    } else {
                        Log.e("BackupRestore", "Unable to export alert log, no records found");
                        pendingTaskCount -= 1;
                        if (alertsFile != null && alertsFile.exists()) {
                            alertsFile.delete();
                        }
                        runOnUiThread(() -> {
                            showNoAlerts(exportStatusTextView3, okButton, cancelButton, pb1);
                        });
                    }
                } catch (Exception e) {
                    // Any exception thrown while exporting on the worker thread releases the
                    // pending task and shows Export failed.
                    Log.e("BackupRestore", "error", e);
                    pendingTaskCount -= 1;
                    runOnUiThread(() -> {
                        showAlertExportFailed(exportStatusTextView3, okButton, cancelButton, pb1);
                    });
                }
            }).start();

        }
    }

    private void showAlertExportFailed(TextView exportStatusTextView4, Button cancelButton, Button okButton, ProgressBar pb1) {
        exportStatusTextView4.setText("Export failed");
        cancelButton.setEnabled(true);
        okButton.setEnabled(true);
        pb1.setProgress(0);
        pb1.setIndeterminate(false);
    }

    /**
     * Upload failure callback. It logs the error, releases the pending task, deletes the temporary
     * file, and resets the dialog on the UI thread.
     */
    private void onAlertExportFailed(File alertsFile, TextView exportStatusTextView4, Button cancelButton, Button okButton, ProgressBar pb1, Exception e) {
        Log.e("BackupRestore", "Unable to export alert log", e);
        pendingTaskCount -= 1;
        if (alertsFile.exists()) {
            alertsFile.delete();
        }
        runOnUiThread(() -> {
            showAlertExportFailed(exportStatusTextView4, cancelButton, okButton, pb1);
        });
    }

    private void showNoAlerts(TextView exportStatusTextView1, Button cancelButton, Button okButton, ProgressBar pb1) {
        exportStatusTextView1.setText("No alerts found");
        cancelButton.setEnabled(true);
        okButton.setEnabled(true);
        pb1.setProgress(100);
        pb1.setIndeterminate(false);
    }

    private void cancelDialog(AlertDialogWindow dialog, View view) {
        dialog.cancel();
    }

    /**
     * Cancel handler for the folder-picker dialog. It relies on progressDialog still referencing
     * that dialog.
     */
    private void cancelDialogClick(View view) {
        progressDialog.cancel();
    }

    private void dismissDialog(View view) {
        progressDialog.dismiss();
    }

    /**
     * Restores SimpleStorageHelper's saved picker state when the activity is recreated.
     */
    private void restoreFolderPicker(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            storageHelper.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while asynchronous steps are counted as pending, so callbacks do not
        // run against a finished activity.
        if (pendingTaskCount > 0) {
            Toast.makeText(this, "Please wait, tasks remaining = " + pendingTaskCount, Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }

    /**
     * Builds the maintenance dialog, which shows each database's size, last optimization and
     * encryption state. The three action buttons each ask for confirmation and hand the work to a
     * task object that reports back through the shared BackupProgressUi callback.
     */
    private void showDatabaseMaintenance() {
        AlertDialogWindow dialog = new AlertDialogWindow(this, android.R.style.Theme_Black_NoTitleBar);
        progressDialog = dialog;
        dialog.setContentViewWithInsets(R.layout.dialog_maintenance, true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        File primaryDb = getDatabasePath("JBV1.db");
        File aircraftDb = getDatabasePath("AIRCRAFT.db");
        TextView primarySizeTextView = dialog.findViewById(R.id.dm_textview_database_size);
        primarySizeTextView.setText(null);
        TextView encryptionTextView = dialog.findViewById(R.id.dm_textview_encryption);
        encryptionTextView.setText(null);
        TextView aircraftSizeTextView = dialog.findViewById(R.id.dm_textview_aircraft_database_size);
        aircraftSizeTextView.setText(null);
        TextView primaryOptTextView = dialog.findViewById(R.id.dm_textview_optimize_primary);
        TextView aircraftOptTextView = dialog.findViewById(R.id.dm_textview_optimize_aircraft);
        Button primaryOptimizeButton = dialog.findViewById(R.id.dm_button_optimize_primary);
        Button encryptButton = dialog.findViewById(R.id.dm_button_encrypt);
        Button aircraftOptimizeButton = dialog.findViewById(R.id.dm_button_optimize_aircraft);
        ProgressBar defaultProgressBar = dialog.findViewById(R.id.dm_progress_1);
        defaultProgressBar.setVisibility(View.GONE);
        TextView detailTextView = dialog.findViewById(R.id.pd_textview_phase_details);
        detailTextView.setText(null);
        Button cancelButton = dialog.findViewById(R.id.button_ok);
        cancelButton.setOnClickListener(v -> cancelDialog(dialog, v));
        // File length converted to MB by dividing by 1024 twice. For example, 5,242,880 bytes
        // shows as 5.00 MB.
        float primarySize = primaryDb.length() / 1024f / 1024;
        primarySizeTextView.setText(String.format(Locale.getDefault(), "%.2f MB", primarySize));
        float aircraftSize = aircraftDb.length() / 1024f / 1024;
        aircraftSizeTextView.setText(String.format(Locale.getDefault(), "%.2f MB", aircraftSize));
        OptimizationRecord dbOpt = JBV1App.primaryDatabase.getOptimizationRecord();
        OptimizationRecord aircraftOpt = JBV1App.aircraftDatabase.getOptimizationRecord();
        boolean isOptimizedRecently = false;
        // A database whose optimization record is not stale cannot be optimized yet. If either
        // button is disabled for this reason, the weekly-limit note is shown.
        if (!dbOpt.isStale()) {
            primaryOptimizeButton.setEnabled(false);
            isOptimizedRecently = true;
        }
        if (!aircraftOpt.isStale()) {
            aircraftOptimizeButton.setEnabled(false);
            isOptimizedRecently = true;
        }
        if (isOptimizedRecently) {
            detailTextView.setText("optimization permitted once a week");
        }
        applyOptimizeStatus(primaryOptTextView, dbOpt);
        applyOptimizeStatus(aircraftOptTextView, aircraftOpt);
        // Label and button text follow the current encryption state, so the button offers the
        // opposite action.
        if (JbvDatabaseHelper.isDatabaseEncrypted(appContext)) {
            encryptionTextView.setText("Encrypted");
            encryptButton.setText("Decrypt");
        } else {
            encryptionTextView.setText("Unencrypted");
            encryptButton.setText("Encrypt");
        }
        AlertDatabase.BackupCallback maintenanceCallback;
        // One progress callback is shared by encryption and both optimize tasks. It gets every
        // view and record it may need to update.
        maintenanceCallback = new BackupProgressUi(
                this, detailTextView, defaultProgressBar, primaryOptimizeButton,
                dbOpt, encryptButton, aircraftOptimizeButton, aircraftOpt,
                cancelButton, dialog,
                encryptionTextView, primarySizeTextView, primaryDb);
        encryptButton.setOnClickListener(v -> triggerEncryptToggle(
                defaultProgressBar, detailTextView, encryptButton,
                primaryOptimizeButton, aircraftOptimizeButton, cancelButton, dialog,
                maintenanceCallback, v));
        primaryOptimizeButton.setOnClickListener(v -> confirmOptimizeDatabase(
                defaultProgressBar, detailTextView, encryptButton, primaryOptimizeButton,
                aircraftOptimizeButton, cancelButton, dialog,
                maintenanceCallback, primaryDb, dbOpt, primaryOptTextView, v));
        aircraftOptimizeButton.setOnClickListener(v -> confirmOptimizeAircraftDatabase(
                defaultProgressBar, detailTextView, encryptButton,
                primaryOptimizeButton, aircraftOptimizeButton, cancelButton, dialog,
                maintenanceCallback, aircraftDb, aircraftOpt, aircraftOptTextView, v));
        dialog.show();
    }

    /**
     * Shows the size the database was last optimized to and, when a modified time above 0 is
     * stored, its date. A record with sizeBytes 0 leaves the text as it was.
     */
    void applyOptimizeStatus(TextView statusTextView, OptimizationRecord record) {
        try {
            if (record.sizeBytes > 0) {
                String text = "Last optimized to " + record.formatSizeMb();
                if (record.modifiedTime > 0) {
                    text += "\non " + record.formatModified();
                }
                statusTextView.setText(text);
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
        }
    }

    private void onChooseFolderClicked(View view) {
        showFolderPicker();
    }

    /**
     * Called by the radio group on every change. It reads the buttons instead of the id and maps
     * Drive to setLocalMode(false) and local to setLocalMode(true).
     */
    private void onSourceChanged(RadioGroup group, int id) {
        if (driveRadio.isChecked()) {
            Log.d("BackupRestore", "Drive");
            setLocalMode(false);
        } else if (localRadio.isChecked()) {
            Log.d("BackupRestore", "Local");
            setLocalMode(true);
        }
    }

    /**
     * Requests the Drive file scope and email on top of default sign-in, so the returned account
     * can build a Drive credential.
     */
    private GoogleSignInClient buildSignInClient() {
        return GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(driveScope))
                        .requestEmail()
                        .build());
    }

    /**
     * Works as a toggle. With an account signed in, it offers sign-out after confirmation;
     * otherwise it launches the sign-in intent through folderPickerLauncher. The client is built
     * lazily and reused.
     */
    private void startSignIn() {
        Log.i("BackupRestore", "Start sign in");
        if (signInClient == null) {
            signInClient = buildSignInClient();
        }
        if (signedInAccount != null) {
            ConfirmDialogs.showDialogWithSubtitle(this, "Sign out of Google?", null, "Sign out", 15, new CancelableCallback() {
                @Override
                public void onFinished() {
                    signOut();
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            folderPickerLauncher.launch(signInClient.getSignInIntent());
        }
    }

    /**
     * A null limit means unlimited storage. Otherwise the free space is limit minus usage, in MB,
     * rounded. Example: a limit of 16,106,127,360 and usage of 5,368,709,120 leave 10,737,418,240
     * bytes, shown as 10,240 MB.
     */
    private void onQuotaLoaded(About about) {
        try {
            long usage;
            long limit;
            About.StorageQuota quota = about.getStorageQuota();
            if (quota.getLimit() == null) {
                quotaText.setText("Unlimited");
            } else {
                limit = quota.getLimit();
                usage = quota.getUsage();
                long availMb = Math.round((limit - usage) / 1024.0f / 1024);
                quotaText.setText(String.format(Locale.getDefault(), "%,d MB available", availMb));
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "error computing quota", e);
            quotaText.setText("Quota unavailable");
        }
    }

    private void onQuotaFailed(Exception exception) {
        Log.e("BackupRestore", "failed to get about", exception);
        quotaText.setText("Quota unavailable");
    }

    /**
     * Clears leftover progress text, then asks to encrypt or decrypt depending on the current
     * state. BackupOrRestoreTask receives isEncrypted along with the buttons and the callback, and
     * acts on confirmation.
     */
    private void triggerEncryptToggle(ProgressBar progressBar, TextView detailTextView2, Button encryptButton, Button primaryOptimizeButton, Button aircraftOptimizeButton, Button cancelButton, AlertDialogWindow dialog, AlertDatabase.BackupCallback maintenanceCallback, View view) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            detailTextView2.setText(null);
        }
        boolean isEncrypted = JbvDatabaseHelper.isDatabaseEncrypted(appContext);
        String message;
        if (isEncrypted) {
            message = "This makes the primary database usable by other software/persons with access to the database on this device or wherever a backup exists.\n\nDatabase performance will be improved slightly.";
        } else {
            message = "This makes the primary database unusable by other software/persons without the correct encryption key.\n\nDatabase performance will be impacted slightly.";
        }
        String title = isEncrypted ? "Decrypt database?" : "Encrypt database?";
        String button = isEncrypted ? "Decrypt" : "Encrypt";
        ConfirmDialogs.showDialogWithSubtitle(this, title, message, button, 60, new BackupOrRestoreTask(this, encryptButton, primaryOptimizeButton, aircraftOptimizeButton, cancelButton, dialog, isEncrypted, maintenanceCallback));
    }

    /**
     * Clears leftover progress, then confirms before PrimaryDbOptimizeTask shrinks the primary
     * database. The task receives the record and status view so it can refresh them.
     */
    void confirmOptimizeDatabase(ProgressBar progressBar, TextView detailTextView, Button encryptButton, Button primaryOptimizeButton, Button aircraftOptimizeButton, Button cancelButton, AlertDialogWindow dialog, AlertDatabase.BackupCallback maintenanceCallback, File primaryDb, OptimizationRecord optimizationRecord, TextView statusTextView, View view) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            detailTextView.setText(null);
        }
        ConfirmDialogs.showDialogWithSubtitle(this, "Optimize database?", "This will shrink the size of the primary database, if possible.\n\nThis could take a minute on some devices.", "Optimize", 60, new PrimaryDbOptimizeTask(this, encryptButton, primaryOptimizeButton, aircraftOptimizeButton, cancelButton, dialog, maintenanceCallback, primaryDb, optimizationRecord, statusTextView));
    }

    /**
     * Same flow as confirmOptimizeDatabase, but for the aircraft database file and its own record
     * and status view.
     */
    private void confirmOptimizeAircraftDatabase(ProgressBar progressBar, TextView detailTextView, Button encryptButton, Button primaryOptimizeButton, Button aircraftOptimizeButton, Button cancelButton, AlertDialogWindow dialog, AlertDatabase.BackupCallback maintenanceCallback, File aircraftDb, OptimizationRecord optimizationRecord, TextView statusTextView, View view) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            detailTextView.setText(null);
        }
        ConfirmDialogs.showDialogWithSubtitle(this, "Optimize database?", "This will shrink the size of the aircraft database, if possible.\n\nThis could take a minute on some devices.", "Optimize", 60, new AircraftDbOptimizeTask(this, encryptButton, primaryOptimizeButton, aircraftOptimizeButton, cancelButton, dialog, maintenanceCallback, aircraftDb, optimizationRecord, statusTextView));
    }

    /**
     * Shows the folder-choice dialog. A saved default path hides the wd2_linear_buttons row, and
     * the pick button opens the system picker at that path.
     */
    private void showFolderPicker() {
        try {
            progressDialog = new Dialog(this, android.R.style.ThemeOverlay);
            progressDialog.setContentView(R.layout.warning_dialog_2);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            final FileFullPath defaultPath = loadDefaultPath(this);
            if (defaultPath != null) {
                LinearLayout linear1 = progressDialog.findViewById(R.id.wd2_linear_buttons);
                if (linear1 != null) {
                    linear1.setVisibility(View.GONE);
                }
            }
            Button pickButton = progressDialog.findViewById(R.id.wd2_button_ok);
            pickButton.setOnClickListener(v -> openFolderPicker(defaultPath, v));
            Button cancelButton = progressDialog.findViewById(R.id.ae_button_cancel);
            cancelButton.setOnClickListener(v -> cancelDialogClick(v));
            TextView statusTextView = progressDialog.findViewById(R.id.wd2_textview_status);
            // A picked folder that contains JBV1.db is rejected: the status text appears and the
            // dialog stays open. Any other folder closes the dialog, is saved as the picker
            // default through getFolderPath, and becomes both the app-wide document tree and the
            // local root.
            storageHelper.setOnFolderSelected((requestCode, root) -> {
                if (root.findFile("JBV1.db") != null) {
                    statusTextView.setVisibility(View.VISIBLE);
                } else {
                    statusTextView.setVisibility(View.GONE);
                    progressDialog.cancel();
                    Log.d("BackupRestore", "folder picked = " + getFolderPath(root));
                    JBV1App.documentTree = root;
                    setRootFolder(root);
                }
                return null;
            });
            progressDialog.show();
        } catch (Exception e) {
            Log.e("BackupRestore", "Error in folder picker dialog", e);
        }
    }

    /**
     * Empties the local list at once, then lists the folder on a background thread, because
     * listFiles on a document tree goes through the content resolver. The root must exist and be a
     * directory. Free space is refreshed only while local mode is showing.
     */
    private void loadLocalBackupList() {
        if (localMode) {
            backupList.clearChoices();
        }
        localAdapter.clear();
        localAdapter.notifyDataSetChanged();
        if (localRootFolder != null && localRootFolder.exists() && localRootFolder.isDirectory()) {
            new Thread(() -> loadLocalBackups()).start();
        }
        if (localMode) {
            updateFreeSpace();
        }
    }

    /**
     * Runs on a worker thread. The status line shows the query message only when local mode is
     * showing or no Google account is signed in.
     */
    private void loadLocalBackups() {
        if (localMode || signedInAccount == null) {
            postStatus("Querying local backups...");
        }
        DocumentFile[] files = localRootFolder.listFiles();
        ArrayList filtered = new ArrayList();
        if (files != null) {
            // Comparing t to s sorts newest first. For example, folders modified at 200 and 100
            // are listed in the order 200, 100.
            Arrays.sort(files, (s, t) -> Long.compare(t.lastModified(), s.lastModified()));
            for (DocumentFile file : files) {
                String name = file.getName();
                // A folder counts as a backup only if its name starts with c20 and it holds the
                // database file with a length above 10 bytes.
                if (name != null && name.startsWith("c20") && file.isDirectory()) {
                    DocumentFile docFile = file.findFile(JbvDatabaseHelper.databaseFileName());
                    if (docFile != null && docFile.exists() && docFile.length() > 10) {
                        filtered.add(file);
                    }
                }
            }
        }
        // The adapter is filled on the UI thread, since adapters back a visible ListView.
        runOnUiThread(() -> onLocalBackupsLoaded(filtered));
    }

    /**
     * Appends the found folders and updates the count text only while local mode is on screen.
     */
    private void onLocalBackupsLoaded(ArrayList<DocumentFile> local) {
        localAdapter.addAll(local);
        if (localMode) {
            updateBackupCount();
        }
    }

    /**
     * Tapping the selected backup again deselects it, disables restore and delete, and sets the
     * adapter again to refresh the list. Tapping another backup selects it and shows its date.
     */
    private void onLocalBackupClicked(AdapterView<?> parent, View view, int pos, long id) {
        DocumentFile clicked = (DocumentFile)parent.getItemAtPosition(pos);
        if (clicked != null) {
            if (clicked.equals(selectedLocalBackup)) {
                Log.d("BackupRestore", "deselected backup = " + clicked.getName());
                selectedLocalBackup = null;
                backupList.setAdapter(localAdapter);
                updateBackupCount();
                restoreButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                Log.d("BackupRestore", "selected backup = " + clicked.getName());
                selectedLocalBackup = clicked;
                showCreatedDate();
                restoreButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * Switches the controls to the chosen source. Restore and delete are disabled until a backup
     * is tapped, the list's click handler is replaced so taps reach the matching selection method,
     * and the space line shows device free space for local or account quota for Drive.
     */
    private void setLocalMode(boolean value) {
        localMode = value;
        if (value) {
            signInButton.setVisibility(View.GONE);
            folderButton.setVisibility(View.VISIBLE);
            localRadio.setChecked(true);
            backupButton.setEnabled(localRootFolder != null);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(localRootFolder != null);
            backupList.setAdapter(localAdapter);
            backupList.setOnItemClickListener((p, q, pos, id) -> onLocalBackupClicked(p, q, pos, id));
            updateBackupCount();
            updateFreeSpace();
        } else {
            folderButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            driveRadio.setEnabled(true);
            driveRadio.setChecked(true);
            backupButton.setEnabled(driveService != null);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(driveService != null);
            backupList.setAdapter(driveAdapter);
            backupList.setOnItemClickListener((p, q, pos, id) -> onDriveBackupClicked(p, q, pos, id));
            updateBackupCount();
            refreshQuota();
        }
    }

    /**
     * The status text depends on both mode and readiness. It shows a count once the local root or
     * Drive client exists, and a hint otherwise.
     */
    private void updateBackupCount() {
        if (localMode) {
            if (localRootFolder != null) {
                postStatus("Local backups = " + localAdapter.getCount());
            } else {
                postStatus("Set root folder to see available backups");
            }
        } else {
            if (driveService != null) {
                postStatus("Drive backups = " + driveAdapter.getCount());
            } else {
                postStatus("Sign in to see available backups");
            }
        }
    }

    private void refreshFreeSpace() {
        updateFreeSpace();
    }

    /**
     * Free space on the data partition, not in the chosen folder: available blocks times block
     * size, in MB, rounded. Example: 262,144 blocks of 4,096 bytes are 1,073,741,824 bytes, shown
     * as 1,024 MB.
     */
    private void updateFreeSpace() {
        File root = Environment.getDataDirectory();
        StatFs statFs = new StatFs(root.getPath());
        long availableBlocks = statFs.getAvailableBlocksLong();
        long blockSize = statFs.getBlockSizeLong();
        long totalBytes = availableBlocks * blockSize;
        long availableMB = Math.round(totalBytes / 1024.0f / 1024.0f);
        quotaText.setText(String.format(Locale.getDefault(), "%,d MB available", availableMB));
    }

    private void createProgressListener() {
        // BackupUtil calls this listener from the worker thread that runs a local backup or
        // restore. Every override only posts work to the UI thread, because the dialog views and
        // adapters may only be touched there.
        backupListener = new BackupUtil.BackupCallback() {
            // UI thread
            private void startDatabaseIndeterminate() {
                dbLabel.setTextColor(0xfff5f5f5);
                dbProgress.setIndeterminate(true);
            }

            // UI thread
            private void databaseError(String status) {
                postStatus(status);
                dialogDetail.setText(status);
                dbLabel.setTextColor(0xfff50000);
                dbProgress.setIndeterminate(false);
                dbProgress.setProgress(0, true);
            }

            // UI thread
            private void databaseComplete() {
                dbProgress.setIndeterminate(false);
                dbProgress.setProgress(100, true);
            }

            // UI thread
            private void startSettingsIndeterminate() {
                settingsLabel.setTextColor(0xfff5f5f5);
                settingsProgress.setIndeterminate(true);
            }

            // UI thread
            private void settingsError(String e) {
                dialogDetail.setText(e);
                postStatus(e);
                settingsLabel.setTextColor(0xfff50000);
                settingsProgress.setIndeterminate(false);
                settingsProgress.setProgress(0, true);
            }

            // UI thread
            private void settingsComplete() {
                settingsProgress.setIndeterminate(false);
                settingsProgress.setProgress(100, true);
            }

            // UI thread
            private void exportMidpoint() {
                settingsProgress.setIndeterminate(false);
                settingsProgress.setProgress(50, true);
            }

            // UI thread
            private void exportError(String e) {
                dialogDetail.setText(e);
                postStatus(e);
                settingsLabel.setTextColor(0xfff08000);
            }

            // UI thread
            private void settingsMidpoint() {
                settingsProgress.setIndeterminate(false);
                settingsProgress.setProgress(50, true);
            }

            // UI thread
            private void finishWithStatus(String s) {
                dialogMessage.setText(s);
                dialogOkButton.setEnabled(true);
                postStatus(s);
                backupList.clearChoices();
                if (!backupAction) {
                    JBV1App.primaryDatabase.setTimeRange(0, 0);
                }
                if (localMode) {
                    if (backupAction) {
                        localAdapter.insert(selectedLocalBackup, 0);
                    }
                    localAdapter.notifyDataSetChanged();
                    selectedLocalBackup = null;
                } else {
                    driveAdapter.notifyDataSetChanged();
                    selectedDriveBackup = null;
                }
                backupButton.setEnabled(true);
                restoreButton.setEnabled(false);
                refreshButton.setEnabled(true);
                signInButton.setEnabled(true);
                folderButton.setEnabled(true);
                if (localMode) {
                    new Handler().postDelayed(() -> refreshSpace(), 1000);
                } else {
                    refreshQuota();
                }
            }

            // Main thread
            private void refreshSpace() {
                updateFreeSpace();
            }

            @Override
            public void beginDatabaseStep() {
                runOnUiThread(() -> startDatabaseIndeterminate());
            }

            @Override
            public void endDatabaseStep() {
                runOnUiThread(() -> databaseComplete());
            }

            @Override
            public void beginSettingsStep() {
                runOnUiThread(() -> startSettingsIndeterminate());
            }

            // Settings and export share one bar. The settings step stops it at 50, and the export
            // step finishes it at 100.
            @Override
            public void endSettingsStep() {
                runOnUiThread(() -> settingsMidpoint());
            }

            @Override
            public void beginExportStep() {
                runOnUiThread(() -> exportMidpoint());
            }

            @Override
            public void endExportStep() {
                runOnUiThread(() -> settingsComplete());
            }

            // Maps a 0–100 percentage onto the upper half of the settings bar, above the 50 left
            // by the settings step. Example: 40 becomes 40/2 + 50 = 70.
            @Override
            public void setProgress(int percent) {
                runOnUiThread(() -> {
                    settingsProgress.setIndeterminate(false);
                    int progress = percent/2 + 50;
                    settingsProgress.setProgress(progress, true);
                });
            }

            @Override
            public void setStatus(String s) {
                runOnUiThread(() -> showBusy(s));
            }

            @Override
            public void finish(String status, boolean us) {
                runOnUiThread(() -> finishWithStatus(status));
            }

            @Override
            public void showFailure(String message, String statusResId) {
                if (backupAction && localMode) {
                   try {
                       selectedLocalBackup.delete();
                   } catch (Exception e) {
                       Log.e("BackupRestore", "error deleting failed local backup", e);
                   }
                }
                runOnUiThread(() -> failureResult(message, statusResId));
            }

            @Override
            public void reportDatabaseError(String errorMessage) {
                runOnUiThread(() -> databaseError(errorMessage));
            }

            @Override
            public void reportSettingsError(String errorMessage) {
                runOnUiThread(() -> settingsError(errorMessage));
            }

            @Override
            public void reportExportError(String errorMessage) {
                runOnUiThread(() -> exportError(errorMessage));
            }

            // UI thread
            private void showBusy(String status) {
                showProgressDialog(status);
                restoreButton.setEnabled(false);
                backupButton.setEnabled(false);
                deleteButton.setEnabled(false);
                refreshButton.setEnabled(false);
                signInButton.setEnabled(false);
                folderButton.setEnabled(false);
                postStatus(status);
                dialogMessage.setText(status);
                dialogOkButton.setEnabled(false);
            }

            // Main thread
            private void refreshSpaceDelayed() {
                updateFreeSpace();
            }

            // UI thread
            private void failureResult(String message, String statusResId) {
                dialogMessage.setText(message);
                dialogOkButton.setEnabled(true);
                if (statusResId != null) {
                    postStatus(statusResId);
                    dialogDetail.setText(statusResId);
                }
                backupList.clearChoices();
                if (localMode) {
                    localAdapter.notifyDataSetChanged();
                    selectedLocalBackup = null;
                } else {
                    driveAdapter.notifyDataSetChanged();
                    selectedDriveBackup = null;
                }
                backupButton.setEnabled(true);
                restoreButton.setEnabled(false);
                refreshButton.setEnabled(true);
                signInButton.setEnabled(true);
                folderButton.setEnabled(true);
                if (localMode) {
                    new Handler().postDelayed(() -> refreshSpaceDelayed(), 1000);
                } else {
                    refreshQuota();
                }
            }
        };
    }

    /**
     * Asks Drive for the About resource, which fills in the quota text asynchronously. Without a
     * helper, the quota text is blanked.
     */
    private void refreshQuota() {
        if (driveHelper != null) {
            Log.e("BackupRestore", "getting quota");
            driveHelper.getStorageQuota()
                    .addOnSuccessListener(about -> onQuotaLoaded(about))
                    .addOnFailureListener(e -> onQuotaFailed(e));
        } else {
            quotaText.setText("");
        }
    }

    private void onSignInClicked(View view) {
        startSignIn();
    }

    /**
     * Only a RESULT_OK result is processed. A cancelled sign-in leaves the account and Drive state
     * unchanged.
     */
    private void onSignInResult(ActivityResult result1) {
        Log.e("BackupRestore", "result code = " + result1.getResultCode());
        if (result1.getResultCode() == RESULT_OK) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result1.getData()));
        }
    }

    /**
     * A null folder, or one whose name cannot be read, clears the root and disables backup,
     * restore, delete and refresh. Otherwise the folder becomes the root, its name is shown on the
     * folder button, and a background listing starts.
     */
    private void setRootFolder(DocumentFile root) {
        try {
            if (root != null && root.getName() != null) {
                String rootFolderText = "root folder = " + root.getName();
                localRootFolder = root;
                folderButton.setText(rootFolderText);
                backupButton.setEnabled(true);
                restoreButton.setEnabled(false);
                deleteButton.setEnabled(false);
                refreshButton.setEnabled(true);
                loadLocalBackupList();
            } else {
                localRootFolder = null;
                backupButton.setEnabled(false);
                restoreButton.setEnabled(false);
                deleteButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
        }
    }

    /**
     * getResult throws ApiException for a failed sign-in, which is only logged. With the Drive
     * scope granted, the client is built and the screen switches to Drive. createJbv1Folder runs
     * in either case and only logs when no helper exists.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.d("BackupRestore", "Signed in as " + account.getEmail());
            signedInAccount = account;
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(driveScope));
            credential.setSelectedAccount(account.getAccount());
            if (credential.getScope().contains(driveScope)) {
                driveService = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("JBV1")
                        .build();
                driveHelper = new DriveServiceHelper(driveService);
                String signedInText = "Signed in as " + account.getDisplayName();
                signInButton.setText(signedInText);
                backupButton.setEnabled(true);
                refreshButton.setEnabled(true);
                driveRadio.setEnabled(true);
                setLocalMode(false);
            }
            createJbv1Folder();
        } catch (ApiException ae) {
            Log.w("BackupRestore", "signInResult:failed code=" + ae.getStatusCode());
        }
    }

    /**
     * A null folder from the helper is reported as not found. A real folder triggers a listing of
     * its backups.
     */
    private void onJbv1FolderReady(DriveFile folder) {
        Log.d("BackupRestore", "JBV1 folder created or existed");
        jbv1Folder = folder;
        if (folder != null) {
            listDriveBackups();
        } else {
            try {
                Toast.makeText(appContext, "JBV1 folder not found!", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e("BackupRestore", "error", e);
            }
        }
    }

    /**
     * Finds or creates the top-level JBV1 folder, passing null as its parent. Later Drive calls
     * use the result's getTitle value as their folder argument.
     */
    private void createJbv1Folder() {
        if (driveHelper != null) {
            driveHelper.createFolderIfNotExist("JBV1", null)
                    .addOnSuccessListener(folder -> onJbv1FolderReady(folder))
                    .addOnFailureListener(e -> onJbv1FolderFailed(e));
        } else {
            Log.e("BackupRestore", "mDriveServiceHelper was null");
        }
    }

    /**
     * Clears the folder and calls startSignIn. Since an account is usually still set at this
     * point, that normally offers sign-out rather than a new sign-in.
     */
    private void onJbv1FolderFailed(Exception e) {
        jbv1Folder = null;
        Log.e("BackupRestore", "JBV1 folder not found or created, need re-signin?", e);
        try {
            Toast.makeText(appContext, "JBV1 folder not found!", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("BackupRestore", "error", ex);
        }
        startSignIn();
    }

    /**
     * Lists the children of the JBV1 folder. Without a helper or folder, nothing happens and the
     * status line is left as it was.
     */
    private void listDriveBackups() {
        if (driveHelper != null && jbv1Folder != null) {
            backupList.clearChoices();
            postStatus("Querying Drive backups...");
            driveHelper.listFiles(jbv1Folder.getTitle())
                    .addOnSuccessListener(backups -> onDriveBackupsLoaded(backups))
                    .addOnFailureListener(e -> onDriveBackupsFailed(e));
        }
    }

    private void onDriveBackupsFailed(Exception e) {
        Log.e("BackupRestore", "getDriveBackups onFailure", e);
        postStatus("Unable to access Drive backups");
    }

    /**
     * Rebuilds the Drive list from the entries whose description starts with c. Other files in the
     * JBV1 folder are not listed.
     */
    private void onDriveBackupsLoaded(List<DriveFile> backups) {
        Log.d("BackupRestore", "getDriveBackups onSuccess");
        driveAdapter.clear();
        for (DriveFile file : backups) {
            if (file.getDescription().startsWith("c")) {
                driveAdapter.add(file);
            }
        }
        postStatus("Drive backups = " + driveAdapter.getCount());
        // The first listing only sets driveListed. Later listings, such as after a backup or a
        // refresh tap, schedule a quota refresh five seconds later.
        if (driveListed) {
            new Handler().postDelayed(() -> refreshDriveBackups(), 5000L);
        } else {
            driveListed = true;
        }
    }

    /**
     * Same select and deselect toggle as onLocalBackupClicked, applied to Drive items.
     */
    private void onDriveBackupClicked(AdapterView<?> parent, View view, int pos, long id) {
        DriveFile clicked = (DriveFile) parent.getItemAtPosition(pos);
        if (clicked != null) {
            if (clicked.equals(selectedDriveBackup)) {
                Log.d("BackupRestore", "deselected backup " + clicked.getDescription());
                selectedDriveBackup = null;
                backupList.setAdapter(driveAdapter);
                updateBackupCount();
                restoreButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                Log.d("BackupRestore", "selected backup " + clicked.getDescription());
                selectedDriveBackup = clicked;
                showCreatedDate();
                restoreButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * Shows the selected backup's modified time in the EEE yyyy-MM-dd HH:mm:ss pattern. Errors
     * such as a missing Drive modified time are only logged.
     */
    private void showCreatedDate() {
        try {
            if (localMode) {
                postStatus("Created " + ViewUtils.formatDateTime(selectedLocalBackup.lastModified(), "EEE yyyy-MM-dd HH:mm:ss"));
            } else {
                String d = ViewUtils.formatDateTime(selectedDriveBackup.getModifiedTime().getValue(), "EEE yyyy-MM-dd HH:mm:ss");
                postStatus("Created " + d);
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "error", e);
        }
    }

    /**
     * Drops the selection, disables restore and delete, and reloads the list of the current
     * source.
     */
    private void onRefreshClicked(View view) {
        try {
            deleteButton.setEnabled(false);
            restoreButton.setEnabled(false);
            backupList.clearChoices();
            if (localMode) {
                loadLocalBackupList();
                localAdapter.notifyDataSetChanged();
            } else {
                listDriveBackups();
                driveAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "error in refresh button click", e);
        }
    }

    /**
     * Posts to the UI thread, so worker threads and Task callbacks can update the status line.
     */
    private void postStatus(String status) {
        runOnUiThread(() -> setStatus(status));
    }

    private void setStatus(String status) {
        statusText.setText(status);
    }

    /**
     * Only re-reads the quota. It runs five seconds after each Drive listing except the first.
     */
    private void refreshDriveBackups() {
        refreshQuota();
    }

    /**
     * Marks the run as a backup and resets both checkboxes to checked, which later restores also
     * read. It then asks for confirmation against the current source. In local mode with no root
     * folder, nothing is shown.
     */
    private void onBackupClicked(View view) {
        backupAction = true;
        backupList.clearChoices();
        databaseCheck.setChecked(true);
        settingsCheck.setChecked(true);
        if (localMode) {
            if (localRootFolder != null) {
                String msg = localRootFolder.getName();
                ConfirmDialogs.showDialog(this, "Backup to local?", msg, 15,
                        new BackupToFolderAction(this));
            }
        } else {
            ConfirmDialogs.showDialog(this, "Backup to Google Drive?", null, 15,
                    new RefreshListAction(this));
        }
    }

    /**
     * Starts a fresh Drive backup by clearing the folder references, retry counters and the
     * database-done flag. The chain then runs: backup folder, Settings subfolder, settings files
     * and current preferences in parallel, and finally the database once preferences finish.
     */
    final void onBackupClicked() {
        backupFolder = null;
        settingsFolder = null;
        backupRetries = 0;
        settingsRetryCount = 0;
        dbRestoreRetries = 0;
        dbBackupDone = false;
        startDriveBackup();
    }

    /**
     * Runs BackupUtil.performBackup on a new thread, with progress arriving through
     * backupListener.
     */
    final void backupLocalInThread(DocumentFile folder) {
        new Thread(() -> copyToLocalFolder(folder)).start();
    }

    /**
     * Creates a folder named from the tag inside the JBV1 folder. Nothing happens if Drive is not
     * ready.
     */
    private void startDriveBackup() {
        if (driveHelper != null && jbv1Folder != null) {
            postStatus("Backing up...");
            String backupFolderName = BackupUtil.buildBackupName(tagInput.getText().toString());
            driveHelper.createFolder(backupFolderName, jbv1Folder.getTitle())
                    .addOnSuccessListener(folder -> onBackupFolderCreated(folder))
                    .addOnFailureListener(e -> onBackupFolderFailed(e));
        }
    }

    /**
     * Resets the shared retry counter for the next step and opens the progress dialog. Later steps
     * write to that dialog's views.
     */
    private void onBackupFolderCreated(DriveFile folder) {
        Log.d("BackupRestore", "Created backup folder " + folder.getDescription());
        backupRetries = 0;
        backupFolder = folder;
        showProgressDialog("Backing up...");
        createSettingsFolder();
    }

    /**
     * Retries while backupRetries stays at or below 3. The first failure makes it 1 and retries;
     * the fourth makes it 4 and abandons the backup, so there are at most four attempts.
     */
    private void onBackupFolderFailed(Exception e) {
        Log.e("BackupRestore", "Unable to create backup folder", e);
        backupRetries += 1;
        if (backupRetries <= 3) {
            startDriveBackup();
        } else {
            onBackupFailed();
        }
    }

    private void createSettingsFolder() {
        if (driveHelper != null && backupFolder != null) {
            driveHelper.createFolder("Settings", backupFolder.getTitle())
                    .addOnSuccessListener(folder -> onSettingsFolderCreated(folder))
                    .addOnFailureListener(e -> onSettingsFolderCreateFailed(e));
        }
    }

    /**
     * Starts the per-file uploads and the preferences upload together. Only the preferences chain
     * leads on to the database step.
     */
    private void onSettingsFolderCreated(DriveFile folder) {
        Log.d("BackupRestore", "Created backup/Settings folder");
        backupRetries = 0;
        settingsFolder = folder;
        backupSettingsFiles();
        backupSettings();
    }

    private void onSettingsFolderCreateFailed(Exception e) {
        Log.e("BackupRestore", "Unable to create backup/Settings folder", e);
        backupRetries += 1;
        if (backupRetries <= 3) {
            createSettingsFolder();
        } else {
            onBackupFailed();
        }
    }

    private void copyToLocalFolder(DocumentFile folder) {
        BackupUtil.performBackup(appContext, folder, backupListener);
    }

    /**
     * Creates a new dialog on each call and rebinds the view fields to it, so callbacks write into
     * the latest one. It can only be closed with OK, and the handlers enable OK when a run ends.
     */
    private void showProgressDialog(String message) {
        try {
            if (backupListener == null) {
                createProgressListener();
            }
            progressDialog = new Dialog(this);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            dialogMessage = progressDialog.findViewById(R.id.pd_textview_phase);
            dialogMessage.setText(message);
            settingsProgress = progressDialog.findViewById(R.id.pd_progress_2);
            dbProgress = progressDialog.findViewById(R.id.pd_progress_1);
            settingsLabel = progressDialog.findViewById(R.id.pd_status2);
            dbLabel = progressDialog.findViewById(R.id.pd_status1);
            dialogDetail = progressDialog.findViewById(R.id.pd_textview_phase_details);
            dialogOkButton = progressDialog.findViewById(R.id.button_ok);
            dialogOkButton.setOnClickListener(v -> onDialogOkClicked(v));
            progressDialog.show();
        } catch (Exception e) {
            Log.e("BackupRestore", "Error in progress dialog", e);
        }
    }

    private void onDialogOkClicked(View view) {
        progressDialog.dismiss();
    }

    private void onDriveCheckChanged(CompoundButton buttonView, boolean isChecked) {

    }

    private void onSettingsCheckChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Writes the current preferences to cache/currentSettings and uploads that file to the backup
     * folder. If the preferences cannot be written, the file is removed and the database step
     * starts directly.
     */
    private void backupSettings() {
        postStatus("Backing up current app settings...");
        if (driveHelper != null && backupFolder != null) {
            File cacheDir = getCacheDir();
            File settingsFile = new File(cacheDir, "currentSettings");
            if (BackupUtil.backupPreferencesToFile(appContext, settingsFile)) {
                driveHelper.uploadFile(settingsFile, "application/octet-stream", backupFolder.getTitle())
                        .addOnSuccessListener(newFile -> onSettingsBackedUp(settingsFile, newFile))
                        .addOnFailureListener(e -> onSettingsBackupFailed(settingsFile, e));
            } else {
                Log.d("BackupRestore", "settings not written to file and not backed up, proceeding with database backup");
                try {
                    settingsFile.delete();
                } catch (Exception e) {
                }
                backupDatabase();
            }
        }
    }

    private void onSettingsBackedUp(File settingsFile, DriveFile newFile) {
        Log.d("BackupRestore", "Settings backed up!");
        backupRetries = 0;
        // The temporary file is removed after each attempt, so a retry in backupSettings writes it
        // again.
        settingsFile.delete();
        backupDatabase();
    }

    private void onSettingsBackupFailed(File settingsFile, Exception e) {
        Log.e("BackupRestore", "Unable to backup settings", e);
        settingsFile.delete();
        backupRetries += 1;
        if (backupRetries <= 3) {
            backupSettings();
        } else {
            onBackupFailed();
        }
    }

    /**
     * Starts one upload per file in the settings directory without waiting between them, and
     * resets the settings bar to 0. An empty or unreadable directory fills the bar at once.
     */
    private void backupSettingsFiles() {
        postStatus("Backing up exported settings...");
        settingsLabel.setTextColor(0xffffffff);
        File settingsDir = JBV1App.getSettingsDir();
        try {
            File[] filesInSettings = settingsDir.listFiles();
            if (filesInSettings != null && filesInSettings.length > 0) {
                settingsFilesDone = 0;
                settingsFileCount = filesInSettings.length;
                settingsProgress.setProgress(0);
                for (File settingsFile : filesInSettings) {
                    backupSettingsFile(settingsFile);
                }
            } else {
                try {
                    settingsProgress.setProgress(100);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "Error in backupSettings", e);
        }
    }

    private void backupSettingsFile(File settingsFile) {
        if (driveHelper != null && settingsFolder != null) {
            driveHelper.uploadFile(settingsFile, "application/octet-stream", settingsFolder.getTitle())
                    .addOnSuccessListener(newFile -> onSettingsFileBackedUp(settingsFile, newFile))
                    .addOnFailureListener(e -> onSettingsFileBackupFailed(settingsFile, e));
        }
    }

    /**
     * Advances the settings bar by the share of files done. Example: 2 of 3 files gives
     * round(66.67) = 67.
     */
    private void onSettingsFileBackedUp(File settingsFile, DriveFile newFile) {
        Log.d("BackupRestore", "Settings file " + settingsFile.getName() + " backed up");
        if (settingsFileCount > 0) {
            settingsFilesDone += 1;
            int progress = Math.round(settingsFilesDone*100.0f/settingsFileCount);
            settingsProgress.setProgress(progress, true);
        }
    }

    private void onSettingsFileBackupFailed(File settingsFile, Exception e) {
        Log.e("BackupRestore", "Unable to backup settings file " + settingsFile.getName(), e);
        settingsRetryCount += 1;
        // settingsRetryCount is shared across every settings file and is not reset when a file
        // succeeds. Once more than 3 failures have piled up across all files, the whole backup is
        // abandoned once the database step has also succeeded.
        if (settingsRetryCount <= 3) {
            backupSettingsFile(settingsFile);
        } else if (settingsRetryCount == 4 && dbBackupDone) {
            backupRetries = settingsRetryCount;
            onBackupFailed();
        }
    }

    /**
     * Copies the live database to the cache directory once, between beginFileCopy and endFileCopy
     * on the primary database, then uploads the copy. Retries skip the copy and re-upload the same
     * cached file.
     */
    private void backupDatabase() {
        postStatus("Backing up database...");
        dbLabel.setTextColor(0xffffffff);
        if (driveHelper != null && backupFolder != null) {
            File databaseFile = getDatabasePath(JbvDatabaseHelper.databaseFileName());
            dbProgress.setIndeterminate(true);
            if (dbCacheFile == null) {
                dbCacheFile = new File(getCacheDir(), databaseFile.getName());
                JBV1App.primaryDatabase.beginFileCopy();
                BackupUtil.copyFile(databaseFile, dbCacheFile);
                JBV1App.primaryDatabase.endFileCopy();
            }
            driveHelper.uploadFile(dbCacheFile, DriveServiceHelper.sqliteMimeType, backupFolder.getTitle())
                    .addOnSuccessListener(newFile -> onDatabaseBackedUp(newFile))
                    .addOnFailureListener(e -> onDatabaseBackupFailed(e));
        }
    }

    /**
     * If settings-file failures had already passed 3, the database upload still counts as a failed
     * backup: the cache copy is removed and the Drive folder is deleted. Otherwise the backup time
     * is recorded and the Drive list reloaded.
     */
    private void onDatabaseBackedUp(DriveFile newFile) {
        dbBackupDone = true;
        if (settingsRetryCount > 3) {
            if (dbCacheFile.exists()) {
                dbCacheFile.delete();
            }
            dbCacheFile = null;
            onBackupFailed();
            return;
        }
        Log.d("BackupRestore", "Database backed up");
        postStatus("Backup completed");
        dialogMessage.setText("Backed up");
        dbProgress.setIndeterminate(false);
        dbProgress.setProgress(100);
        dialogOkButton.setEnabled(true);
        backupButton.setEnabled(true);
        refreshButton.setEnabled(true);
        signInButton.setEnabled(true);
        if (dbCacheFile.exists()) {
            dbCacheFile.delete();
        }
        dbCacheFile = null;
        JBV1App.primaryDatabase.setLastBackupTime(System.currentTimeMillis());
        listDriveBackups();
    }

    /**
     * The database upload gets three retries on the shared counter. After the fourth failure, the
     * cache copy is dropped, the bar is reset and the whole backup is abandoned.
     */
    private void onDatabaseBackupFailed(Exception e) {
        Log.e("BackupRestore", "Unable to backup database", e);
        backupRetries += 1;
        if (backupRetries <= 3) {
            backupDatabase();
        } else {
            if (dbCacheFile.exists()) {
                dbCacheFile.delete();
            }
            dbCacheFile = null;
            dbProgress.setIndeterminate(false);
            dbProgress.setProgress(0);
            onBackupFailed();
        }
    }

    /**
     * Deletes the partly written Drive folder; deleteDriveBackup does nothing in local mode. The
     * dialog is then closed on the UI thread, and backup, refresh and sign-in are re-enabled.
     */
    private void onBackupFailed() {
        postStatus("Backup FAILED");
        if (driveHelper != null && backupFolder != null) {
            deleteDriveBackup(backupFolder);
        }
        runOnUiThread(() -> resetAfterDialog());
    }

    // UI thread
    private void resetAfterDialog() {
        // Errors from dismissing the dialog are ignored, so the buttons below are still
        // re-enabled.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
        backupButton.setEnabled(true);
        refreshButton.setEnabled(true);
        signInButton.setEnabled(true);
    }

    /**
     * Marks the run as a restore and asks for confirmation of the selected backup in the current
     * source. With nothing selected, no dialog appears.
     */
    private void onRestoreClicked(View view) {
        backupAction = false;
        try {
            if (localMode) {
                if (selectedLocalBackup != null) {
                    ConfirmDialogs.showDialog(this, "Restore from local?", selectedLocalBackup.getName(), 15,
                            new RestoreSelectedAction(this));
                }
            } else {
                if (selectedDriveBackup != null && selectedDriveBackup.getTitle() != null) {
                    ConfirmDialogs.showDialog(this, "Restore from Google Drive?", selectedDriveBackup.getDescription(), 15,
                            new ClearSelectionAction(this));
                }
            }
        } catch (Exception e) {
            Log.e("BackupRestore", "error in restore button click", e);
        }
    }

    /**
     * Lists the selected backup folder's contents and resets every counter, so the retries of each
     * restore stage start from zero.
     */
    final void restoreSelected() {
        if (driveHelper != null && selectedDriveBackup != null) {
            postStatus("Restoring, please wait...");
            backupRetries = 0;
            settingsRetryCount = 0;
            dbRestoreRetries = 0;
            queryFailed = 0;
            restoreInProgress = false;
            pendingTaskCount = 1;
            driveHelper.listFiles(selectedDriveBackup.getTitle())
                    .addOnSuccessListener(files -> onBackupsForRestore(files))
                    .addOnFailureListener(e -> onRestoreQueryFailed(e));
        }
    }

    /**
     * Picks the database, the Settings folder and the currentSettings file by their description,
     * keeping each one only if its checkbox is ticked. Restore then runs one chain: Settings
     * folder, then current preferences, then database, with each stage starting the next stage
     * that has a file. Example: with only the database box ticked, downloadDatabase runs straight
     * away.
     */
    private void onBackupsForRestore(List<DriveFile> files) {
        showProgressDialog("Restoring...");
        DriveFile currentSettings = null;
        DriveFile settingsFolder = null;
        DriveFile databaseFile = null;
        for (DriveFile file : files) {
            switch (file.getDescription()) {
                case "JBV1.db":
                    if (databaseCheck.isChecked()) {
                        databaseFile = file;
                    }
                    break;
                case "Settings":
                    if (settingsCheck.isChecked()) {
                        settingsFolder = file;
                    }
                    break;
                case "currentSettings":
                    if (settingsCheck.isChecked()) {
                        currentSettings = file;
                    }
            }
        }
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
        if (settingsFolder != null) {
            listSettingsFolder(settingsFolder, currentSettings, databaseFile);
        } else if (currentSettings != null) {
            downloadCurrentSettings(currentSettings, databaseFile);
        } else if (databaseFile != null) {
            downloadDatabase(databaseFile);
        } else {
            backupButton.setEnabled(true);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(true);
            signInButton.setEnabled(true);
            dialogMessage.setText("No files");
            dialogOkButton.setEnabled(true);
            postStatus("Nothing to restore");
        }
        // Releases the count set by restoreSelected. Any stage started above has already added its
        // own.
        pendingTaskCount -= 1;
    }

    /**
     * Leaves the dialog and buttons untouched; the failure is only shown in the status line.
     */
    private void onRestoreQueryFailed(Exception e) {
        Log.e("BackupRestore", "Error querying files in selected backup folder", e);
        postStatus("Error reading backup");
        queryFailed = 1;
        pendingTaskCount -= 1;
    }

    /**
     * Lists the backup's Settings folder with the settings bar spinning. The restore chain
     * continues from the listing callback.
     */
    private void listSettingsFolder(DriveFile settingsFolder, DriveFile currentSettings, DriveFile databaseFile) {
        if (driveHelper != null) {
            settingsLabel.setTextColor(0xffffffff);
            settingsListing = true;
            settingsRestoreDone = false;
            pendingTaskCount += 1;
            settingsProgress.setIndeterminate(true);
            driveHelper.listFiles(settingsFolder.getTitle())
                    .addOnSuccessListener(files -> onSettingsFolderListed(currentSettings, databaseFile, files))
                    .addOnFailureListener(e -> onSettingsFolderQueryFailed(settingsFolder, currentSettings, databaseFile, e));
        }
    }

    /**
     * Starts one download per listed file into the settings directory, named by the file's
     * description, and advances the bar as the downloads are started. The chain moves on to
     * preferences or the database without waiting for those downloads to finish.
     */
    private void onSettingsFolderListed(DriveFile currentSettings, DriveFile databaseFile, List<DriveFile> files) {
        settingsRetryCount = 0;
        settingsProgress.setIndeterminate(false);
        if (files != null) {
            File cacheDir = JBV1App.getSettingsDir();
            settingsFilesDone = 0;
            settingsFileCount = files.size();
            if (settingsFileCount > 0) {
                settingsProgress.setProgress(1);
                int filesDone = 0;
                for (DriveFile file : files) {
                    restoreSettingsFile(3, new File(cacheDir, file.getDescription()), file);
                    filesDone += 1;
                    int progress = Math.round(filesDone*100.0f/settingsFileCount);
                    settingsProgress.setProgress(progress, true);
                }
            } else {
                settingsProgress.setProgress(100, true);
            }
        } else {
            settingsProgress.setProgress(100, true);
        }
        settingsRestoreDone = true;
        settingsListing = false;
        pendingTaskCount -= 1;
        if (currentSettings != null) {
            downloadCurrentSettings(currentSettings, databaseFile);
        } else if (databaseFile != null) {
            downloadDatabase(databaseFile);
        } else {
            backupButton.setEnabled(true);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(true);
            signInButton.setEnabled(true);
            dialogMessage.setText("Restored");
            dialogOkButton.setEnabled(true);
            postStatus("Restored");
        }
    }

    private void restoreSettingsFile(int retryCount, File newFile, DriveFile file) {
        if (driveHelper != null) {
            pendingTaskCount += 1;
            driveHelper.downloadFile(newFile, file.getTitle())
                    .addOnSuccessListener(file2 -> onSettingsFileRestored(file, retryCount, file2))
                    .addOnFailureListener(e -> onSettingsFileRestoreFailed(file, retryCount, newFile, e));
        }
    }

    private void onSettingsFileRestored(DriveFile sourceFile, int retryCount, Void file) {
        Log.d("BackupRestore", "Restored file " + sourceFile.getDescription());
        if (retryCount == 3) {
            settingsRetryCount = 0;
            settingsFilesDone += 1;
            int progress = Math.round(settingsFilesDone*100.0f/settingsFileCount);
            settingsProgress.setProgress(progress, true);
        }
        pendingTaskCount -= 1;
    }

    /**
     * Retries the same file while the shared settings counter stays at or below 3. After that, the
     * settings label is recoloured and that file is given up.
     */
    private void onSettingsFileRestoreFailed(DriveFile sourceFile, int retryCount, File newFile, Exception e) {
        Log.e("BackupRestore", "Failed to restore file " + sourceFile.getDescription());
        pendingTaskCount -= 1;
        if (retryCount == 3) {
            settingsRetryCount += 1;
            if (settingsRetryCount <= 3) {
                restoreSettingsFile(retryCount, newFile, sourceFile);
            } else {
                settingsLabel.setTextColor(0xffff8000);
            }
        }
    }

    /**
     * Retries the listing while the shared counter stays at or below 3. After that, the Settings
     * folder is skipped and the chain continues with preferences or the database; only when
     * neither exists does it end with Error.
     */
    private void onSettingsFolderQueryFailed(DriveFile settingsFolder, DriveFile currentSettings, DriveFile databaseFile, Exception e) {
        Log.e("BackupRestore", "Failed to query settings folder", e);
        settingsListing = false;
        pendingTaskCount -= 1;
        settingsRetryCount += 1;
        if (settingsRetryCount <= 3) {
            listSettingsFolder(settingsFolder, currentSettings, databaseFile);
            return;
        }
        if (currentSettings != null) {
            downloadCurrentSettings(currentSettings, databaseFile);
            return;
        }
        if (databaseFile != null) {
            downloadDatabase(databaseFile);
            return;
        }
        settingsLabel.setTextColor(0xffff0000);
        backupButton.setEnabled(true);
        restoreButton.setEnabled(false);
        deleteButton.setEnabled(false);
        refreshButton.setEnabled(true);
        signInButton.setEnabled(true);
        dialogMessage.setText("Error");
        dialogOkButton.setEnabled(true);
        postStatus("Settings folder could not be queried");
    }

    /**
     * Downloads the preferences file to cache/currentSettings, with the settings bar showing 1
     * while waiting.
     */
    private void downloadCurrentSettings(DriveFile currentSettings, DriveFile databaseFile) {
        if (driveHelper != null) {
            settingsLabel.setTextColor(0xffffffff);
            settingsDownloading = true;
            currentSettingsDone = false;
            File cacheDir = getCacheDir();
            File cacheFile = new File(cacheDir, "currentSettings");
            pendingTaskCount += 1;
            settingsProgress.setProgress(1);
            driveHelper.downloadFile(cacheFile, currentSettings.getTitle())
                    .addOnSuccessListener(newFile -> onCurrentSettingsDownloaded(cacheFile, databaseFile, newFile))
                    .addOnFailureListener(e -> onCurrentSettingsDownloadFailed(cacheFile, currentSettings, databaseFile, e));
        }
    }

    /**
     * Applies the downloaded preferences. If applying fails, the bar stops at 50 but the restore
     * still goes on to the database.
     */
    private void onCurrentSettingsDownloaded(File cacheFile, DriveFile databaseFile, Void newFile) {
        Log.d("BackupRestore", "Downloaded current app settings");
        settingsProgress.setProgress(50, true);
        if (BackupUtil.restorePreferencesFromFile(appContext, cacheFile)) {
            Log.d("BackupRestore", "Current app settings written to preferences");
            settingsProgress.setProgress(100, true);
        } else {
            Log.d("BackupRestore", "There was an error writing current app settings to preferences");
        }
        cacheFile.delete();
        pendingTaskCount -= 1;
        if (databaseFile != null) {
            downloadDatabase(databaseFile);
        } else {
            backupButton.setEnabled(true);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(true);
            signInButton.setEnabled(true);
            dialogMessage.setText("Restored");
            dialogOkButton.setEnabled(true);
            postStatus("Restored");
        }
    }

    /**
     * Retries on backupRetries while it stays at or below 3. After that, the run ends with Error
     * and the database is not downloaded.
     */
    private void onCurrentSettingsDownloadFailed(File cacheFile, DriveFile currentSettings, DriveFile databaseFile, Exception e) {
        Log.e("BackupRestore", "Failed to download current app settings", e);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        pendingTaskCount -= 1;
        backupRetries += 1;
        if (backupRetries <= 3) {
            downloadCurrentSettings(currentSettings, databaseFile);
        } else {
            settingsLabel.setTextColor(0xffff0000);
            backupButton.setEnabled(true);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(true);
            signInButton.setEnabled(true);
            dialogMessage.setText("Error");
            dialogOkButton.setEnabled(true);
            postStatus("App settings download failed");
        }
    }

    /**
     * Downloads into the cache directory under the file's description, which is JBV1.db because
     * onBackupsForRestore picks the database by that name.
     */
    private void downloadDatabase(DriveFile databaseFile) {
        if (driveHelper != null) {
            dbLabel.setTextColor(0xffffffff);
            dbDownloading = true;
            dbRestoreFlag = false;
            File cacheDir = getCacheDir();
            File cacheFile = new File(cacheDir, databaseFile.getDescription());
            pendingTaskCount += 1;
            dbProgress.setIndeterminate(true);
            driveHelper.downloadFile(cacheFile, databaseFile.getTitle())
                    .addOnSuccessListener(newFile -> { onDatabaseDownloaded(cacheFile, newFile); })
                    .addOnFailureListener(e -> onDatabaseDownloadFailed(cacheFile, databaseFile, e));
        }
    }

    /**
     * A false return from restoreDatabaseFile is turned into an exception, so both kinds of
     * failure take one branch. dbRestoreRetries then chooses between Restored and Database restore
     * failed.
     */
    private void onDatabaseDownloaded(File cacheFile, Void newFile) {
        Log.d("BackupRestore", "Downloaded database");
        try {
            if (!BackupUtil.restoreDatabaseFile(appContext, cacheFile)) {
                throw new IllegalStateException("database file not restored");
            }
            dbRestoreRetries = 0;
            Log.d("BackupRestore", "Database restored");
        } catch (Exception e) {
            Log.e("BackupRestore", "Failed to restore database", e);
            dbLabel.setTextColor(0xffff0000);
            dbRestoreRetries = 1;
        }
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        pendingTaskCount -= 1;
        dbProgress.setIndeterminate(false);
        dbProgress.setProgress(100);
        backupButton.setEnabled(true);
        restoreButton.setEnabled(false);
        deleteButton.setEnabled(false);
        refreshButton.setEnabled(true);
        signInButton.setEnabled(true);
        String restoreResult = dbRestoreRetries == 0 ? "Restored" : "Database restore failed";
        dialogMessage.setText(restoreResult);
        dialogOkButton.setEnabled(true);
        postStatus(restoreResult);
    }

    /**
     * Download failures are counted in dbRestoreRetries. Up to three retries follow, and after
     * that the run ends with Error and the database bar at 25.
     */
    private void onDatabaseDownloadFailed(File cacheFile, DriveFile databaseFile, Exception e) {
        Log.e("BackupRestore", "Failed to download database", e);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        pendingTaskCount -= 1;
        backupRetries += 1;
        dbRestoreRetries += 1;
        if (dbRestoreRetries <= 3) {
            downloadDatabase(databaseFile);
        } else {
            dbProgress.setIndeterminate(false);
            dbProgress.setProgress(25);
            dbLabel.setTextColor(0xffff0000);
            backupButton.setEnabled(true);
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
            refreshButton.setEnabled(true);
            signInButton.setEnabled(true);
            dialogMessage.setText("Error");
            dialogOkButton.setEnabled(true);
            postStatus("Database download failed");
        }
    }

    /**
     * Runs BackupUtil.performRestore on a new thread. The flags choose the database, the settings
     * or both, and progress returns through backupListener.
     */
    final void restoreLocalInThread(DocumentFile source, boolean isDatabase, boolean areSettings) {
        new Thread(() -> restoreLocalBackup(source, isDatabase, areSettings)).start();
    }

    private void restoreLocalBackup(DocumentFile source, boolean isDatabase, boolean areSettings) {
        BackupUtil.performRestore(appContext, source, isDatabase, areSettings, backupListener);
    }

    /**
     * Deletes only in local mode and only an existing directory. On success, the folder leaves the
     * list and free space is re-read a second later; otherwise the status reports failure.
     */
    final void deleteLocalBackup(DocumentFile folder) {
        if (localMode && folder != null && folder.exists() && folder.isDirectory()) {
            postStatus("Deleting local backup...");
            if (folder.delete()) {
                backupList.clearChoices();
                localAdapter.remove(folder);
                localAdapter.notifyDataSetChanged();
                updateBackupCount();
                new Handler().postDelayed(() -> refreshFreeSpace(), 1000);
            } else {
                postStatus("Unable to delete backup");
            }
        }
    }

    /**
     * Confirms deletion of the selected backup in the current source. With nothing selected, no
     * dialog appears.
     */
    private void onDeleteClicked(View view) {
        if (localMode) {
            if (selectedLocalBackup != null) {
                ConfirmDialogs.showDialog(this, "Delete this backup?", selectedLocalBackup.getName(), 15,
                        new DeleteSelectedAction(this));
            }
        } else {
            if (selectedDriveBackup != null && selectedDriveBackup.getTitle() != null) {
                ConfirmDialogs.showDialog(this, "Delete this backup?", selectedDriveBackup.getDescription(), 15,
                        new DeleteListedAction(this));
            }
        }
    }

    /**
     * Does nothing in local mode. On success, the item is removed from the Drive list and the
     * quota is refreshed.
     */
    final void deleteDriveBackup(DriveFile backup) {
        if (!localMode && driveHelper != null) {
            postStatus("Deleting backup...");
            driveHelper.deleteFile(backup.getTitle())
                    .addOnSuccessListener(sync -> onFolderDeleted(backup, sync))
                    .addOnFailureListener(e -> onDeleteFailed(e));
        }
    }

    private void onFolderDeleted(DriveFile backup, Void sync) {
        Log.d("BackupRestore", "Folder deleted");
        backupList.clearChoices();
        driveAdapter.remove(backup);
        driveAdapter.notifyDataSetChanged();
        updateBackupCount();
        refreshQuota();
    }

    private void onDeleteFailed(Exception e) {
        Log.e("BackupRestore", "Unable to delete folder", e);
        postStatus("Unable to delete backup");
    }

    /**
     * Builds the Drive client without the scope check that handleSignInResult makes, then finds
     * the JBV1 folder and switches to Drive.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        Log.d("BackupRestore", "Signed in as " + account.getEmail());
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(driveScope));
        credential.setSelectedAccount(account.getAccount());
        driveService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("JBV1")
                .build();
        signedInAccount = account;
        driveHelper = new DriveServiceHelper(driveService);
        String buttonText = "Signed in as " + account.getDisplayName();
        signInButton.setText(buttonText);
        backupButton.setEnabled(true);
        refreshButton.setEnabled(true);
        driveRadio.setEnabled(true);
        createJbv1Folder();
        setLocalMode(false);
    }

    /**
     * Signs the Google client out, building it first if needed. The UI is reset in the completion
     * callback.
     */
    private void signOut() {
        if (signInClient == null) {
            signInClient = buildSignInClient();
        }
        signInClient.signOut().addOnCompleteListener(this, task -> onSignedOut(task));
    }

    /**
     * Clears the Drive list, client and account, then falls back to local mode. The outcome of the
     * sign-out task is not read.
     */
    private void onSignedOut(Task<Void> task) {
        if (backupList != null) {
            backupList.clearChoices();
        }
        if (driveAdapter != null) {
            driveAdapter.clear();
        }
        localRadio.setChecked(true);
        signInButton.setText("GOOGLE SIGN IN");
        deleteButton.setEnabled(false);
        refreshButton.setEnabled(false);
        signedInAccount = null;
        driveService = null;
        driveHelper = null;
        if (!localMode) {
            setLocalMode(true);
        }
    }

    /**
     * Handles a sign-in result delivered to the legacy callback with request code 0, only when the
     * result is OK and carries data. Sign-ins started through the launcher arrive at
     * onSignInResult instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 0) {
            Log.i("BackupRestore", "Sign in request code");
            Log.i("BackupRestore", "result code = " + resultCode);
            Log.i("BackupRestore", "resultData is null = " + (resultData == null));
            if (resultCode != RESULT_OK || resultData == null) {
                return;
            }
            handleSignInIntent(resultData);
        }
    }

    /**
     * Resolves the account from the result intent. Success goes to onSignedIn, and failure is only
     * logged.
     */
    private void handleSignInIntent(Intent resultData) {
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(googleAccount -> onSignedIn(googleAccount))
                .addOnFailureListener(exception -> logSignInFailure(exception));
    }

    private static void logSignInFailure(Exception exception) {
        Log.e("BackupRestore", "Unable to sign in.", exception);
    }

    /**
     * Opens the system folder picker, starting at the saved default path when one exists.
     */
    private void openFolderPicker(FileFullPath defaults, View v) {
        storageHelper.openFolderPicker(502, defaults);
    }

    /**
     * Stores the picked folder's absolute path so the next picker opens there, and returns it so
     * the caller can log it.
     */
    private String saveDefaultPath(String defaultPath) {
        Log.d("BackupRestore", "set defaultPath = " + defaultPath);
        JBV1App.privatePrefs.edit().putString("backupRootPath", defaultPath).apply();
        return defaultPath;
    }

    /**
     * Returns null when no path has been saved.
     */
    private FileFullPath loadDefaultPath(Context context) {
        FileFullPath result = null;
        String PREF_DEFAULT_PATH = "backupRootPath";
        String defaultPath = JBV1App.privatePrefs.getString(PREF_DEFAULT_PATH, null);
        if (defaultPath == null) {
            Log.d("BackupRestore", "default path not set");
        } else {
            result = new FileFullPath(context, defaultPath);
            Log.d("BackupRestore", "default path = " + result.getAbsolutePath());
        }
        return result;
    }

    /**
     * Resolves the tree folder to an absolute path and saves it as the default path in the same
     * call.
     */
    private String getFolderPath(DocumentFile root) {
        return saveDefaultPath(DocumentFileUtils.getAbsolutePath(root, this));
    }

}
