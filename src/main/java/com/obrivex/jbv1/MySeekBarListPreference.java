/*
 * Shows a fixed list of integer choices as a seek bar, where the seek bar position is an index
 * into the label and value arrays read from XML attributes. The constructor builds entries,
 * entryValues and the parsed intValues once. onBindViewHolder connects the SeekBar and the row's
 * key listener to the shared progress field. Drags and key presses move the SeekBar, and its
 * change listener passes the new index through applyProgress into setProgressInternal, which
 * clamps the index, persists the mapped integer and may notify. The summary is the label at the
 * current index, a long press opens the preset dialog, and SavedState keeps the index and bounds
 * when persistence is off.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MySeekBarListPreference extends Preference {
    /**
     * Index into entries and intValues, not the stored value; setProgressInternal keeps it within
     * minProgress..maxProgress.
     */
    int progress;
    int minProgress;
    /**
     * Kept in a field so every bind attaches the same listener instance.
     */
    private final View.OnLongClickListener longClickListener = view -> handleLongClick(view);
    SeekBar seekBar;
    /**
     * True while the user's finger is on the seek bar; with updateOnDrag false, changes wait until
     * the drag ends.
     */
    boolean isTracking;
    boolean updateOnDrag;
    boolean allowArrowKeys;
    /**
     * Highest selectable index, set from the number of entry values.
     */
    private int maxProgress;
    private int keyProgressIncrement;
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * Parallel to entryValues: intValues[i] is the parsed form of entryValues[i], and it is what
     * gets persisted.
     */
    private int[] intValues;
    private boolean alwaysShowValue;
    private TextView valueText = null;

    public MySeekBarListPreference(Context context) {
        this(context, null);
    }

    public MySeekBarListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969686);
    }

    public MySeekBarListPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public MySeekBarListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySeekBarListPreference, defStyleAttr, 0);
        setSummaryProvider((Preference.SummaryProvider<MySeekBarListPreference>) preference -> provideSummary(preference));

        try {
            entries = a.getTextArray(0);
            entryValues = a.getTextArray(1);
            // With no label array, the raw values double as the visible labels.
            if (entries == null)
                entries = entryValues;
        } catch (Exception e) {
            // Any failure while reading the arrays drops the values, so the one-entry placeholder
            // below is used.
            Log.e("MySeekBarListPreference", "error", e);
            entryValues = null;
        }

        // Also reached when the values attribute is simply absent, giving a single "error" label
        // mapped to 0.
        if (entryValues == null) {
            entries = new CharSequence[]{"error"};
            entryValues = new CharSequence[]{"0"};
        }
        a.recycle();

        intValues = new int[entryValues.length];
        for (int i = 0; i < entryValues.length; i++)
            intValues[i] = Integer.parseInt("" + entryValues[i]);

        a = context.obtainStyledAttributes(attrs, R.styleable.MySeekBarListPreferenceSeekBar,
                defStyleAttr, defStyleRes);

        // minProgress is set before setMaxValue because setMaxValue clamps against it; five values
        // give indexes 0..4, so max becomes 4.
        minProgress = 0;
        updateOnDrag = true;
        if (entryValues.length > 0)
            setMaxValue(entryValues.length - 1);
        else
            setMaxValue(0);
        // keyProgressIncrement starts at 0, so this call stores 1 and notifies.
        setKeyIncrement(1);
        allowArrowKeys = a.getBoolean(2, true);
        alwaysShowValue = a.getBoolean(5, false);

        a.recycle();
    }

    private CharSequence entryAt(int i) {
        return entries[i];
    }

    private int getValueAt(int i) {
        return intValues[i];
    }

    /**
     * Linear search that returns the first matching index; a value not in the list maps to index
     * 0. With intValues {10, 20, 30}, 20 gives 1 and 25 gives 0.
     */
    private int indexOfValue(int i) {
        for (int k = 0; k < intValues.length; k++)
            if (intValues[k] == i)
                return k;
        return 0;
    }

    private boolean handleLongClick(View v) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        // Returning true consumes the long press so the row does not also treat it as a click.
        return true;
    }

    private CharSequence provideSummary(Preference p) {
        // The preference argument is ignored; the label comes from the current index.
        return entryAt(progress);
    }

    /**
     * Clamps, then persists only on a real change. With maxProgress 4, a request for 7 becomes 4
     * and intValues[4] is written. An index equal to the current one persists and notifies
     * nothing.
     */
    private void setProgressInternal(int progress, boolean notify) {
        if (progress < minProgress)
            progress = minProgress;
        if (progress > maxProgress)
            progress = maxProgress;
        if (progress != this.progress) {
            this.progress = progress;
            persistInt(getValueAt(progress));
            if (notify)
                notifyChanged();
        }
    }

    public int findIndexOfValue(int value) {
        return indexOfValue(value);
    }

    public CharSequence[] getEntries() {
        // Returns the array itself, so changes made by callers show up in this preference.
        return entries;
    }

    public CharSequence getEntry(int i) {
        if (i < 0 || i >= entries.length)
            return null;
        return entries[i];
    }

    /**
     * Compares labels with equals and returns the value of the first match, or null if no label
     * matches.
     */
    public CharSequence getValueForEntry(CharSequence e) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(e))
                return entryValues[i];
        }
        return null;
    }

    public int[] getIntValues() {
        return intValues;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The key listener is attached before the null check, so key presses still reach onKey,
        // which logs and ignores them when no SeekBar is bound.
        holder.itemView.setOnKeyListener(keyListener);
        seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        valueText = (TextView) holder.findViewById(R.id.seekbar_value);
        valueText.setVisibility(View.GONE);
        if (seekBar == null) {
            Log.e("MySeekBarListPreference", "SeekBar view is null in onBindViewHolder.");
            return;
        }

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // The seek bar's range is the index range, so each position is one entry.
        seekBar.setMax(maxProgress);
        // A zero increment means none was set, so the SeekBar's own default is copied back.
        if (keyProgressIncrement != 0)
            seekBar.setKeyProgressIncrement(keyProgressIncrement);
        else
            keyProgressIncrement = seekBar.getKeyProgressIncrement();
        // Progress is set after setMax so it is not clamped to an older maximum.
        seekBar.setProgress(progress);
        seekBar.setEnabled(isEnabled());

        holder.itemView.setOnLongClickListener(longClickListener);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // fromUser skips changes made by setProgress calls in code; during a drag with
            // updateOnDrag false, nothing is applied until release.
            if (fromUser && (updateOnDrag || !isTracking)) {
                applyProgress(seekBar);
                notifyChanged();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            isTracking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            isTracking = false;
            // Applies the final position if skipped updates left it different from the stored
            // index.
            if (seekBar.getProgress() != progress)
                applyProgress(seekBar);
        }
    };

    public int getCurrentValue() {
        return getValueAt(progress);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean b) {
        setVisible(!b);
        super.onDependencyChanged(preference, b);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read as a value from the list, not an index; onSetInitialValue maps it to
        // an index.
        return a.getInt(index, 0);
    }

    public final void setMaxValue(int max) {
        // The maximum never drops below minProgress, and listeners are notified only when it
        // changes.
        int m = minProgress;
        if (max < m)
            max = m;
        if (max != maxProgress) {
            maxProgress = max;
            notifyChanged();
        }
    }

    public final void setKeyIncrement(int keyProgressIncrement) {
        // The check uses the raw argument but the stored value is its absolute value, so setting
        // -1 after 1 still stores 1 and notifies.
        if (keyProgressIncrement != this.keyProgressIncrement) {
            this.keyProgressIncrement = Math.abs(keyProgressIncrement);
            notifyChanged();
        }
    }

    public void setValue(int value) {
        // Maps a stored value to its index; a value not in the list selects index 0.
        setProgressInternal(indexOfValue(value), true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this class's SavedState is unpacked; any other state goes straight to the
        // superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Fields are restored directly without persisting, since this only brings back state from
        // before recreation.
        progress = myState.value;
        minProgress = myState.minProgress;
        maxProgress = myState.maxProgress;
        notifyChanged();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When persistence is on, the stored value rebuilds the state, so only the superclass
        // state is returned.
        if (shouldPersist()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = progress;
        myState.minProgress = minProgress;
        myState.maxProgress = maxProgress;
        return myState;
    }

    /**
     * Persist the seekBar's progress value if callChangeListener
     * returns true, otherwise set the seekBar's progress to the stored value
     */
    void applyProgress(SeekBar seekBar) {
        // Compares indexes; rejection by the change listener puts the seek bar back on the stored
        // index.
        int progress = seekBar.getProgress();
        if (progress != this.progress) {
            // The listener gets the mapped int value, the same one setProgressInternal persists.
            if (callChangeListener(getValueAt(progress)))
                setProgressInternal(progress, false);
            else
                seekBar.setProgress(this.progress);
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // With no default, the first value in the list is used. A persisted value wins over the
        // default, then setValue turns it into an index: with intValues {0, 5, 10}, a persisted 10
        // selects index 2.
        if (defaultValue == null)
            defaultValue = getValueAt(0);
        int i = (Integer) defaultValue;
        setValue(getPersistedInt(i));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also hides the row; enabling shows it again.
        setVisible(enabled);
        super.setEnabled(enabled);
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on key-down, so each press is handled once.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;

            if (!allowArrowKeys && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
                return false;

            // Center and Enter are left to the row so they act as a click instead of moving the
            // seek bar.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                return false;

            if (seekBar == null) {
                Log.e("MySeekBarListPreference", "SeekBar view is null and hence cannot be adjusted.");
                return false;
            }
            // Other keys move the seek bar, whose change listener then applies the new index.
            return seekBar.onKeyDown(keyCode, event);
        }
    };

    /**
     * The parcel order of value, minProgress and maxProgress must match between the reading
     * constructor and writeToParcel.
     */
    private static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<MySeekBarListPreference.SavedState>() {
            @Override
            public MySeekBarListPreference.SavedState createFromParcel(Parcel in) {
                return new MySeekBarListPreference.SavedState(in);
            }

            @Override
            public MySeekBarListPreference.SavedState[] newArray(int size) {
                return new MySeekBarListPreference.SavedState[size];
            }
        };
        int value;
        int minProgress;
        int maxProgress;

        SavedState(Parcel source) {
            super(source);

            value = source.readInt();
            minProgress = source.readInt();
            maxProgress = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(value);
            dest.writeInt(minProgress);
            dest.writeInt(maxProgress);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }
    }
}
