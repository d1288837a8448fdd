/*
 * Runnable that captures a PrefsHelper and five preference objects. When run, it passes them
 * unchanged to the static PrefsHelper.updatePreferences, so that call can be queued wherever a
 * Runnable is accepted.
 */
package com.obrivex.jbv1;

import androidx.preference.Preference;

public final class PreferenceUpdateTask implements Runnable {
    public final Preference firstPreference;
    public final Preference secondPreference;
    public final MyButtonPreference buttonPreference;
    public final MyPreferenceCategory firstCategory;
    public final MyPreferenceCategory secondCategory;
    /**
     * All references are fixed at construction, so run uses the same objects that were supplied
     * when the task was created.
     */
    public final PrefsActivity.PrefsHelper activity;

    public PreferenceUpdateTask(PrefsActivity.PrefsHelper activity, Preference firstPreference, Preference secondPreference, MyButtonPreference buttonPreference, MyPreferenceCategory firstCategory, MyPreferenceCategory secondCategory) {
        this.activity = activity;
        this.firstPreference = firstPreference;
        this.secondPreference = secondPreference;
        this.buttonPreference = buttonPreference;
        this.firstCategory = firstCategory;
        this.secondCategory = secondCategory;
    }

    @Override
    public final void run() {
        PrefsActivity.PrefsHelper.updatePreferences(this.activity, this.firstPreference, this.secondPreference, this.buttonPreference, this.firstCategory, this.secondCategory);
    }
}
