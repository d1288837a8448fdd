/*
 * Settings preference that hosts a RangeFilterPanel slider inside its own layout. Every
 * constructor runs initSlider, which creates the panel and registers this preference as its
 * enabled source, listener and validator. On each bind the panel attaches to the row's views.
 * onSetInitialValue restores the saved range as JSON and commits it. The matches and accept
 * callbacks send values to the change listener and to storage, and disabling hides the preference.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class RangeSliderPreferenceCompat extends Preference
		implements RangeFilterPanel.EnabledSource, StringMatcher, StringFilter {

	private RangeFilterPanel slider;

	/**
	 * attrs is null when the one-argument constructor is used; the panel must exist here, before
	 * any bind or initial-value callback touches it.
	 */
	private void initSlider(AttributeSet attrs) {
		setLayoutResource(R.layout.preference_range_slider);

		slider = new RangeFilterPanel(getContext());
		slider.setEnabledSource(this);

		// this preference serves as both listener and validator of the panel
		slider.setListener(this);
		slider.setValidator(this);

		slider.readAttributes(attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Rebinds on every call because the holder's item view can be a recycled row.
		slider.bindViews(holder.itemView);
	}

	/*
	 * Updates this preference's own state from the incoming disable flag
	 * before passing the change on to the base class.
	 */
	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		// Hides the preference while its dependency disables it, not just greying it out.
		setVisible(!disableDependent);
		super.onDependencyChanged(dependency, disableDependent);
	}

	// ── StringMatcher implementation ─────────────────────────────────────────

	@Override
	public boolean matches(String pattern) {
		// Returns the change listener's verdict on the proposed value, which is true when no
		// listener is set.
		return callChangeListener(pattern);
	}

	// ── Preference callbacks ─────────────────────────────────────────────────

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// The default JSON comes from the panel's saved min/max and is used only when nothing has
		// been persisted.
		String json = JsonFloats.toJsonString(slider.getSavedMin(), slider.getSavedMax());
		String persisted = getPersistedString(json);
		slider.restoreState(persisted);
		// Commits only after restoreState, so the applied range is the restored one.
		slider.commitRange();
	}

	// ── StringFilter implementation ──────────────────────────────────────────

	@Override
	public boolean persistString(String pattern) {
		return super.persistString(pattern);
	}

	@Override
	public boolean accept(String target) {
		// Persists the value and returns persistString's result, which is false when the
		// preference isn't persistent.
		return persistString(target);
	}

	@Override
	public void setEnabled(boolean state) {
		// Visibility follows the enabled state, so disabling also hides the row.
		setVisible(state);
		super.setEnabled(state);
	}

	// Constructor
	public RangeSliderPreferenceCompat(Context context) {
		super(context);
		initSlider(null);
	}
	public RangeSliderPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSlider(attrs);
	}
	public RangeSliderPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSlider(attrs);
	}
	public RangeSliderPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initSlider(attrs);
	}

}
