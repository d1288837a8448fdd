/*
 * Performs a scheduled local backup of the primary database when it receives ACTION_BACKUP_LOCAL.
 * IntentService calls onHandleIntent on its own worker thread, one intent at a time.
 * copyToBackupFolder therefore runs synchronously there, with a callback that only logs. A null
 * intent or any other action does nothing.
 */
package com.obrivex.jbv1;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackupService extends IntentService {
    /**
     * The only action this service acts on; an intent's action must equal this string exactly.
     */
    public static final String ACTION_BACKUP_LOCAL = "com.obrivex.jbv1.action.BACKUP_LOCAL";

    public BackupService() {
        super("BackupService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BackupService", "onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BACKUP_LOCAL.equals(action)) {
                // While an alert screen runs, no backup is attempted; backupPostponed is set instead.
                if (!JBV1App.alertScreenRunning) {
                    Log.d("BackupService", "starting a local backup");
                    // The anonymous callback sends progress and success to the debug log and
                    // errors to the error log; nothing reaches the UI.
                    JBV1App.primaryDatabase.copyToBackupFolder(new AlertDatabase.BackupCallback() {
                        public void showProgress(String message) { Log.d("BackupService", message); }
                        public void showSuccess(String message) { Log.d("BackupService", message); }
                        public void showError(String message) { Log.e("BackupService", message); }
                    });
                    // Logged once copyToBackupFolder returns, whether its callback reported
                    // success or an error.
                    Log.d("BackupService", "completed a local backup");
                } else {
                    Log.e("BackupService", "backup rescheduled because jbv1 is running");
                    JBV1App.backupPostponed = true;
                }
            }
        }
    }
}
