/*
 * After the user confirms a local backup, creates a new folder under owner.localRootFolder, named
 * from the tag the user typed. It then starts owner.backupLocalInThread on that folder and keeps
 * the folder in owner.selectedLocalBackup.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.anggrayudi.storage.file.DocumentFileUtils;

class BackupToFolderAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    BackupToFolderAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.localAdapter.notifyDataSetChanged();
        // The name comes from BackupUtil.buildBackupName applied to the tag field's current text.
        // The result replaces any earlier selection.
        owner.selectedLocalBackup = owner.localRootFolder.createDirectory(BackupUtil.buildBackupName(owner.tagInput.getText().toString()));
        // The copy starts only when the entry exists and passes both exists() and isDirectory().
        if (owner.selectedLocalBackup != null && owner.selectedLocalBackup.exists() && owner.selectedLocalBackup.isDirectory()) {
            Log.d("BackupRestore", "backing up to folder " + DocumentFileUtils.getAbsolutePath(owner.selectedLocalBackup, owner));
            owner.backupLocalInThread(owner.selectedLocalBackup);
        }
    }

    @Override
    public void onCancel() {
        // nothing to clear when cancelled
    }
}
