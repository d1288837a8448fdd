/*
 * On confirmation, refreshes driveAdapter and then calls owner.onBackupClicked. Cancelling does
 * nothing.
 */
package com.obrivex.jbv1;

class RefreshListAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    RefreshListAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.driveAdapter.notifyDataSetChanged();
        owner.onBackupClicked();
    }

    @Override
    public void onCancel() {
        // nothing to clear when cancelled
    }
}
