package com.obrivex.jbv1;

import android.util.Log;

class BackupToFolderAction implements CancelableCallback {
    final BackupRestoreRestActivity owner;

    BackupToFolderAction(BackupRestoreRestActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.localAdapter.notifyDataSetChanged();
        // The backup entry is looked up by a name built from the current tag text.
        owner.selectedLocalBackup = owner.localRootFolder.c(FileNameUtils.buildBackupName(owner.tagInput.getText().toString()));
        // The copy starts only when the entry exists and passes both f() and o().
        if (owner.selectedLocalBackup != null && owner.selectedLocalBackup.f() && owner.selectedLocalBackup.o()) {
            Log.d("BackupRestore", "backing up to folder " + s0.d_2.r(owner.selectedLocalBackup, owner));
            owner.runLocalCopy(owner.selectedLocalBackup);
        }
    }

    @Override
    public void onCancel() {
        // nothing to clear when cancelled
    }
}
