/*
 * Reports the outcome of an undo started by UndoCallback: success and failure from the preset
 * manager are each posted to the activity's UI thread, where a toast is shown and, on success, the
 * undo row is hidden. The error message and the activation callbacks are not used. Toast failures
 * are caught and logged instead of being thrown.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

class UndoListener implements PresetDialogUtils.PresetListener {
    final UndoCallback callback;

    UndoListener(UndoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDeactivateError(String message) {
        callback.activity.runOnUiThread(() -> showUndoFailure());
    }

    private void showUndoFailure() {
        try {
            Toast.makeText(callback.activity, "Error:  Undo not applied", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("PresetActivity", "error", e);
        }
    }

    @Override
    public void onActivateError(String message) {
        // unused
    }

    @Override
    public void onDeactivated(int totalActive) {
        callback.activity.runOnUiThread(() -> showUndoSuccess());
    }

    private void showUndoSuccess() {
        try {
            Toast.makeText(callback.activity, "Undo applied", Toast.LENGTH_SHORT).show();
            callback.activity.undoLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("PresetActivity", "error", e);
        }
    }

    @Override
    public void onActivated(int totalActive, int added) {
        // unused
    }
}
