/*
 * Confirmation callback that, once the dialog is accepted, turns this preset on through the
 * activity's preset manager; cancelling does nothing.
 */
package com.obrivex.jbv1;

class ActivateCallback implements CancelableCallback {
    final PresetActivity activity;
    final int presetIndex;

    ActivateCallback(PresetActivity activity, int preset) {
        this.activity = activity;
        this.presetIndex = preset;
    }

    @Override
    public void onFinished() {
        activity.presetManager.togglePreset(presetIndex, true);
    }

    @Override
    public void onCancel() {
    }
}
