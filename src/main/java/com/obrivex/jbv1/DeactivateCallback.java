/*
 * Confirmation callback that turns this preset off through the activity's preset manager once the
 * dialog is accepted; cancelling does nothing.
 */
package com.obrivex.jbv1;

class DeactivateCallback implements CancelableCallback {
    final PresetActivity activity;
    final int presetIndex;

    DeactivateCallback(PresetActivity activity, int preset) {
        this.activity = activity;
        this.presetIndex = preset;
    }

    @Override
    public void onFinished() {
        activity.presetManager.togglePreset(presetIndex, false);
    }

    @Override
    public void onCancel() {
    }
}
