/*
 * On confirmation, refreshes localAdapter and restores owner.selectedLocalBackup through
 * owner.restoreLocalInThread. It passes the states of the database and settings checkboxes as they
 * are at that moment.
 */
package com.obrivex.jbv1;

class RestoreSelectedAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    RestoreSelectedAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.localAdapter.notifyDataSetChanged();
        owner.restoreLocalInThread(owner.selectedLocalBackup, owner.databaseCheck.isChecked(), owner.settingsCheck.isChecked());
    }

    @Override
    public void onCancel() {
        // nothing to restore when cancelled
    }
}
