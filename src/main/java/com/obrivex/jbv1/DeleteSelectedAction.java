/*
 * On confirmation, deletes owner.selectedLocalBackup through owner.deleteLocalBackup and refreshes
 * localAdapter. Restore and delete are disabled first because the selected entry is being removed.
 * Any exception is logged only, with no message to the user.
 */
package com.obrivex.jbv1;

import android.util.Log;

class DeleteSelectedAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    DeleteSelectedAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        try {
            owner.deleteButton.setEnabled(false);
            owner.restoreButton.setEnabled(false);
            owner.deleteLocalBackup(owner.selectedLocalBackup);
            owner.localAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("BackupRestore", "error in delete button click", e);
        }
    }

    @Override
    public void onCancel() {
        // nothing to clear when cancelled
    }
}
