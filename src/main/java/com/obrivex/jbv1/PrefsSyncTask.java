/*
 * Packs thirteen preference references and keys into a Runnable so that
 * PrefsActivity.PrefsHelper.syncPreferences can be deferred to whatever runs the task. The fields
 * are final, but the switches and the ids array are shared references. run() therefore acts on
 * their state at the moment it executes, not when the task was built.
 */
package com.obrivex.jbv1;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

public final class PrefsSyncTask implements Runnable {
   public final SwitchPreferenceCompat mainSwitch;
   public final int[] ids;
   public final SwitchPreferenceCompat soundSwitch;
   public final SwitchPreferenceCompat radarSwitch;
   public final SwitchPreferenceCompat laserSwitch;
   public final SwitchPreferenceCompat kaSwitch;
   public final SwitchPreferenceCompat gpsSwitch;
   public final String soundKey;
   public final SwitchPreferenceCompat autoMuteSwitch;
   public final String radarKey;
   public final SwitchPreferenceCompat nightSwitch;
   public final String laserKey;
   public final Preference summaryPref;


   public PrefsSyncTask(SwitchPreferenceCompat mainSwitch, int[] ids, SwitchPreferenceCompat soundSwitch, SwitchPreferenceCompat radarSwitch, SwitchPreferenceCompat laserSwitch, SwitchPreferenceCompat kaSwitch, SwitchPreferenceCompat gpsSwitch, String soundKey, SwitchPreferenceCompat autoMuteSwitch, String radarKey, SwitchPreferenceCompat nightSwitch, String laserKey, Preference summaryPref) {
      this.mainSwitch = mainSwitch;
      this.ids = ids;
      this.soundSwitch = soundSwitch;
      this.radarSwitch = radarSwitch;
      this.laserSwitch = laserSwitch;
      this.kaSwitch = kaSwitch;
      this.gpsSwitch = gpsSwitch;
      this.soundKey = soundKey;
      this.autoMuteSwitch = autoMuteSwitch;
      this.radarKey = radarKey;
      this.nightSwitch = nightSwitch;
      this.laserKey = laserKey;
      this.summaryPref = summaryPref;
   }

   @Override
   public final void run() {
      // Argument order mirrors syncPreferences. Several switch parameters share a type and the
      // three String keys sit between switches, so a reordering would still compile but sync the
      // wrong preferences.
      PrefsActivity.PrefsHelper.syncPreferences(this.mainSwitch, this.ids, this.soundSwitch, this.radarSwitch, this.laserSwitch, this.kaSwitch, this.gpsSwitch, this.soundKey, this.autoMuteSwitch, this.radarKey, this.nightSwitch, this.laserKey, this.summaryPref);
   }
}
