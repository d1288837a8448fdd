/*
 * Dialog for NotificationPreference that shows the sound entries as a single-choice list. Each tap
 * immediately stores the chosen value, notifies the change listener and plays the sound as a
 * preview. The button click then decides the final value. onPrepareDialogBuilder must run before
 * any click, because it sets the preference and both indices.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

public class NotificationPreferenceDialogFragmentCompat extends ListPreferenceDialogFragmentCompat {

  private NotificationPreference preference;
  private int selectedIndex;
  private int originalIndex;

  private NotificationPreference getNotificationPreference() {
    return (NotificationPreference) getPreference();
  }

  private int findSelectedIndex() {
    // Appending "" turns a null value into the string "null". When no entry matches, the index is
    // -1 and no item is preselected.
    return preference.findIndexOfValue(preference.getValue() + "");
  }

  private void onItemSelected(DialogInterface dialog, int which) {
    selectedIndex = which;
    try {
      Uri uri = null;
      String value = preference.getEntryValues()[selectedIndex] + "";
      preference.setValue(value);

      // The listener's return value is ignored, so the value stays stored even if the listener
      // rejects it.
      preference.callChangeListener(value);
      if (value != null && !value.isEmpty()) {
        uri = Uri.parse(value);
        if (uri == null) {
          return;
        }
      } else {
        return;
      }
      try {
        // A playback failure is swallowed, so the selection stands even if the sound cannot be
        // played.
        AudioUtil.playMediaUri(preference.getContext(), uri, 1.0f);
      } catch (Exception ignored) {
      }
    } catch (Exception ex) {
      // Any other failure, such as an index outside the entry values, clears the preference to an
      // empty string.
      preference.setValue("");
    }
  }

  /**
   * The preference key is stored under "key", where the base dialog fragment looks it up to find
   * its preference.
   */
  public static NotificationPreferenceDialogFragmentCompat newInstance(String key) {
    final NotificationPreferenceDialogFragmentCompat fragment =
        new NotificationPreferenceDialogFragmentCompat();
    final Bundle b = new Bundle(1);
    b.putString("key", key);
    fragment.setArguments(b);
    return fragment;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    preference = getNotificationPreference();
    originalIndex = findSelectedIndex();
    selectedIndex = findSelectedIndex();
    builder.setSingleChoiceItems(
        this.preference.getEntries(),
        selectedIndex,
        (dialog, which) -> onItemSelected(dialog, which));
    builder.setPositiveButton("OK", this);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      if (which == DialogInterface.BUTTON_NEGATIVE) {
        // Restores the value held when the dialog opened. If nothing was selected at that point
        // (index -1), the array access throws and the value is cleared to "".
        preference.setValue(preference.getEntryValues()[originalIndex] + "");
      } else {
        preference.setValue(preference.getEntryValues()[selectedIndex] + "");
      }
    } catch (Exception ex) {
      preference.setValue("");
    }
  }
}
