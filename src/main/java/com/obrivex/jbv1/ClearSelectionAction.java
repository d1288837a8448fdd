/*
 * Handles the confirmation of a restore of the selected backup. On confirm it disables the five
 * action buttons, calls owner.restoreSelected and clears the list selection. On cancel it clears
 * the selection and disables only restore and delete, leaving backup, refresh and sign-in as they
 * were.
 */
package com.obrivex.jbv1;

class ClearSelectionAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    ClearSelectionAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.backupButton.setEnabled(false);
        owner.restoreButton.setEnabled(false);
        owner.deleteButton.setEnabled(false);
        owner.refreshButton.setEnabled(false);
        owner.signInButton.setEnabled(false);
        owner.restoreSelected();
        owner.backupList.clearChoices();
        owner.driveAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {
        owner.backupList.clearChoices();
        owner.driveAdapter.notifyDataSetChanged();
        owner.restoreButton.setEnabled(false);
        owner.deleteButton.setEnabled(false);
    }
}
