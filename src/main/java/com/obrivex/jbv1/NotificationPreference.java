/*
 * A list preference whose choices are the notification sound labels and values from JBV1App. A
 * long press on its row opens the preset dialog. It is hidden whenever it is disabled or its
 * dependency disables it, so its visibility follows its enabled state.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class NotificationPreference extends ListPreference {

  public NotificationPreference(Context context) {
    this(context, null);
  }

  private final View.OnLongClickListener longClickListener = v -> this.showOptions(v);

  Context context;

  public NotificationPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setEntries(JBV1App.notificationSoundLabels);
    setEntryValues(JBV1App.notificationSoundValues);
  }

  private boolean showOptions(View v) {
    PresetDialogUtils.showPresetDialog(this.getContext(), this);
    return true;
  }

  @Override
  public void onBindViewHolder(final PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    holder.itemView.setOnLongClickListener(longClickListener);
  }

  @Override
  public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    setVisible(!disableDependent);
    super.onDependencyChanged(dependency, disableDependent);
  }

  @Override
  public void setEnabled(boolean state) {
    // Visibility is set before the base class applies the enabled state, so a disabled preference
    // also disappears from the list.
    setVisible(state);
    super.setEnabled(state);
  }

  /**
   * Returns the context passed to the constructor, which showOptions hands to the preset dialog.
   */
  @Override
  public Context getContext() {
    return this.context;
  }
}
