/*
 * Forwards each change of a seek-bar preference to
 * PrefsActivity.PrefsHelper.handlePreferenceChange, passing the six objects captured at
 * construction together with the changed preference and its new value.
 */
package com.obrivex.jbv1;

import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

public final class VolumeChangeListener implements Preference.OnPreferenceChangeListener {
    public final SeekBarPreference seekBar;
    public final Handler handler;
    public final Runnable runnable;
    public final WindowManager.LayoutParams layoutParams;
    public final Window window;
    public final SeekBarPreference otherSeekBar;

    /**
     * Stores the references as given; none is checked for null, so the helper receives whatever
     * was passed.
     */
    public VolumeChangeListener(SeekBarPreference seekBar, Handler handler, Runnable runnable, WindowManager.LayoutParams layoutParams, Window window, SeekBarPreference otherSeekBar) {
        this.seekBar = seekBar;
        this.handler = handler;
        this.runnable = runnable;
        this.layoutParams = layoutParams;
        this.window = window;
        this.otherSeekBar = otherSeekBar;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // The helper's result is returned as is; under the preference listener contract, false
        // rejects the new value.
        return PrefsActivity.PrefsHelper.handlePreferenceChange(this.seekBar, this.handler, this.runnable, this.layoutParams, this.window, this.otherSeekBar, preference, obj);
    }
}
