/*
 * Drives a two-thumb range slider and its min and max labels, keeping a saved range apart from the
 * range being edited. readAttributes should run before bindViews, which reads the bounds, step,
 * unit and saved range that readAttributes sets; bindViews then registers this object as the
 * slider's change and touch listener. A drag starts from the saved range, and onValueChange copies
 * both thumbs into the current range and labels. Lifting the finger commits: the range becomes a
 * JSON string, is checked by the optional validator, is saved, and is passed to the optional
 * listener.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.slider.RangeSlider;

import java.util.List;

import org.json.JSONException;

public class RangeFilterPanel implements RangeSlider.OnChangeListener, RangeSlider.OnSliderTouchListener {
	private final Context context;

	interface EnabledSource {
		boolean isEnabled();
	}

	private EnabledSource enabledSource;
	private String unitSuffix;
	private RangeSlider rangeSlider;
	private TextView minValueLabel;
	private TextView maxValueLabel;
	private TextView unitLabelLow;
	private TextView unitLabelHigh;
	private LinearLayout minContainer;
	private LinearLayout maxContainer;
	private boolean enabled = true;

	private StringMatcher validator;
	private StringFilter listener;
	private float savedMin = 20f;
	private float savedMax = 80f;
	private float currentMin = 20f;
	private float currentMax = 80f;
	private float minValue = 0f;
	private float maxValue = 100f;
	private float stepSize = 1f;
	private float minSeparation = 1f;
	private boolean isDragging = false;

	RangeFilterPanel(Context context) {
		this.context = context;
	}

	private boolean isSliderEnabled() {
		// A source that has been set overrides the stored flag.
		return enabledSource != null ? enabledSource.isEnabled() : enabled;
	}

	private String formatValue(float value) {
		// Rounds to a whole number before adding the suffix, e.g. 42.6 with suffix % shows 43%.
		return Math.round(value) + (unitSuffix != null ? unitSuffix : "");
	}

	private void setControlsEnabled(boolean enabled) {
		this.enabled = enabled;

		if (rangeSlider != null) {
			rangeSlider.setEnabled(enabled);
			minValueLabel.setEnabled(enabled);
			maxValueLabel.setEnabled(enabled);
			minContainer.setClickable(enabled);
			minContainer.setEnabled(enabled);
			maxContainer.setClickable(enabled);
			maxContainer.setEnabled(enabled);
			unitLabelHigh.setEnabled(enabled);
			unitLabelLow.setEnabled(enabled);
		}
	}

	// Pairs the value with the current minimum, smaller one first.
	private void applyLowerValue(float raw) {
		// E.g. with currentMin 30, raw 70 gives 30 to 70 and raw 10 gives 10 to 30.
		float newMax = currentMin;
		float newMin = raw;

		if (raw > newMax) {
			newMin = newMax;
			newMax = raw;
		}

		setRange(newMin, newMax);
	}

	private void applyUpperValue(float raw) {
		// Pairs the value with the current maximum, smaller one first.
		float newMin = raw;
		float newMax = currentMax;

		// Equal values also swap, so raw 80 against a maximum of 80 gives 80 to 80; raw 20 gives
		// 20 to 80 and raw 90 gives 80 to 90.
		if (!(raw < newMax)) {
			newMin = newMax;
			newMax = raw;
		}

		setRange(newMin, newMax);
	}

	private void setRange(float minVal, float maxVal) {
		// Clamps to the configured bounds without reordering or enforcing separation, e.g. -5 and
		// 120 become 0 and 100 with the default bounds; the labels are null-checked so this also
		// works before bindViews.
		float min = Math.max(minVal, minValue);
		float max = Math.min(maxVal, maxValue);

		currentMin = min;
		currentMax = max;

		if (minValueLabel != null) {
			minValueLabel.setText(JsonFloats.formatFloat(currentMin));
		}
		if (maxValueLabel != null) {
			maxValueLabel.setText(JsonFloats.formatFloat(currentMax));
		}
	}

	public void onStartTrackingTouch(RangeSlider slider) {
		isDragging = true;
		// start the drag from the saved range
		currentMin = savedMin;
		currentMax = savedMax;
	}

	public void onStopTrackingTouch(RangeSlider slider) {
		// Commit the range chosen while dragging
		if (isDragging) {
			commitRange();
		}
		isDragging = false;
	}

	public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
		List<Float> values = slider.getValues(); // [low, high]

		// The value argument is ignored; both thumbs are read so the range stays complete.
		if (values.size() == 2) {
			float lower = values.get(0);
			float upper = values.get(1);

			setRange(lower, upper);
		}
	}

	/** current saved maximum value of slider*/
	float getSavedMax() {
		return savedMax;
	}

	/** current saved minimum value of slider*/
	float getSavedMin() {
		return savedMin;
	}

	void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			// Attribute indexes follow the styleable array, the defaults match the field
			// initializers, and recycle runs even if a read throws.
			TypedArray a = context.obtainStyledAttributes(attrs, ResourceIdTable.styleableIds151);

			try {
				minValue = a.getFloat(5, 0f);
				maxValue = a.getFloat(2, 100f);
				stepSize = a.getFloat(3, 1f);
				minSeparation = a.getFloat(4, 1f);
				unitSuffix = a.getString(1);
				savedMin = a.getFloat(7, 20f);
				savedMax = a.getFloat(6, 80f);
			} finally {
				a.recycle();
			}
		}
	}

	void bindViews(View view) {
		rangeSlider = view.findViewById(com.obrivex.jbv1.R.id.color_opacity_slider);
		unitLabelLow = view.findViewById(com.obrivex.jbv1.R.id.LowerUnits);
		minValueLabel = view.findViewById(com.obrivex.jbv1.R.id.LowerValue);
		unitLabelHigh = view.findViewById(com.obrivex.jbv1.R.id.HigherUnits);
		maxValueLabel = view.findViewById(com.obrivex.jbv1.R.id.HigherValue);
		minContainer = view.findViewById(com.obrivex.jbv1.R.id.LowerContainer);
		maxContainer = view.findViewById(com.obrivex.jbv1.R.id.HigherContainer);

		unitLabelLow.setText(unitSuffix);
		unitLabelHigh.setText(unitSuffix);

		// With the default saved and current values of 20 and 80, the first call sets 20 to 80 and
		// the second pairs 80 with the new minimum 20, so the labels start at the saved range.
		applyUpperValue(savedMin);
		applyLowerValue(savedMax);

		if (rangeSlider != null) {
			rangeSlider.setLabelFormatter(this::formatValue);
			rangeSlider.setValueTo(maxValue);
			rangeSlider.setValueFrom(minValue);
			rangeSlider.setStepSize(stepSize);
			rangeSlider.setMinSeparationValue(minSeparation);
			rangeSlider.setTickVisible(false);
			rangeSlider.setValues(savedMin, savedMax);
			rangeSlider.addOnChangeListener(this);
			rangeSlider.addOnSliderTouchListener(this);
		}

		setControlsEnabled(isSliderEnabled());
	}

	void commitRange() {
		String json = JsonFloats.toJsonString(currentMin, currentMax);

		// A rejected range is dropped without saving or notifying; the current values stay as they
		// were dragged.
		if (validator != null && !validator.matches(json)) {
			return;
		}

		savedMin = currentMin;
		savedMax = currentMax;

		if (listener != null) {
			listener.accept(json);
		}
	}

	void setValidator(StringMatcher validator) {
		this.validator = validator;
	}

	void setListener(StringFilter listener) {
		this.listener = listener;
	}

	void restoreState(String savedValue) {
		try {
			// Only the current range and labels are updated here; the saved values and the slider
			// thumbs are left alone. The two apply calls put the pair in order, e.g. low 60 and
			// high 30 end as 30 to 60. A JSONException is printed and not rethrown.
			JsonVector values = new JsonVector(savedValue);

			currentMax = values.getHighValue();
			currentMin = values.getLowValue();

			applyLowerValue(currentMax);
			applyUpperValue(currentMin);
		}

		catch (JSONException jse) {
			jse.printStackTrace();
		}
	}

	void setEnabledSource(EnabledSource source) {
		this.enabledSource = source;
	}
}
