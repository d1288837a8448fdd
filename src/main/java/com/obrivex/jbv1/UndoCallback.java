/*
 * Confirmation callback that, once the dialog is accepted, asks the manager to undo this preset
 * and passes an UndoListener that reports back; cancel does nothing.
 */
package com.obrivex.jbv1;

class UndoCallback implements CancelableCallback {
    final PresetActivity activity;
    final int presetIndex;

    UndoCallback(PresetActivity activity, int preset) {
        this.activity = activity;
        this.presetIndex = preset;
    }

    @Override
    public void onFinished() {
        activity.presetManager.undoPreset(presetIndex, new UndoListener(this));
    }

    @Override
    public void onCancel() {
    }
}
