/*
 * On confirmation, deletes owner.selectedDriveBackup through owner.deleteDriveBackup and refreshes
 * driveAdapter. Restore and delete are disabled first, since the selection is going away. Any
 * exception is logged, not shown.
 */
package com.obrivex.jbv1;

import android.util.Log;

class DeleteListedAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    DeleteListedAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        try {
            owner.deleteButton.setEnabled(false);
            owner.restoreButton.setEnabled(false);
            owner.deleteDriveBackup(owner.selectedDriveBackup);
            owner.driveAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("BackupRestore", "error in delete button click", e);
        }
    }

    @Override
    public void onCancel() {
        // nothing to clear when cancelled
    }
}
