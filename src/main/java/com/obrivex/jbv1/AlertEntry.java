/*
 * Stores one alert, created either with separate front and rear strengths or with a single
 * priority strength. Direction, maximum strength and percent signals are worked out on demand from
 * those three numbers. Both constructors precompute frequencyText and displayText. The remaining
 * fields hold timing, filter, map and UI state that other code sets later.
 */
package com.obrivex.jbv1;

import android.view.View;

import com.esplibrary.data.Direction;

import java.util.Locale;

/** AlertEntry class stores the data of one alert. */
public class AlertEntry {

  public AlertEntry(
    String name,
    String description,
    String location,
    int freq,
    int frontStrength,
    int rearStrength,
    boolean is_ku )
  {
    this.name = name;
    this.description = description;
    this.location = location;
    this.frequency = freq;
    this.frontStrength = frontStrength;
    this.rearStrength = rearStrength;
    this.is_ku = is_ku;
    // Locale.US keeps a dot as the decimal separator; freq 24150 gives "24.150".
    this.frequencyText = String.format(Locale.US, "%.3f", freq / 1000.0f);
    StringBuilder sb = new StringBuilder();
    if (description != null && description.length() > 0) sb.append(" " + description);
    if (location != null && location.length() > 0) sb.append(" " + location);
    // displayText stays null when both description and location are empty; description "A" with
    // location "B" gives "A B".
    if (sb.length() > 0) {
      this.displayText = sb.toString().trim();
    }
  }

  /**
   * The label from the filter details wins over location, and location wins over description.
   */
  String getDisplayName() {
    if (details != null && details.label != null && details.label.length() > 0) {
      return details.label;
    } else if (location != null && location.length() > 0) {
      return location;
    } else if (description != null && description.length() > 0) {
      return description;
    }
    return null;
  }

  /**
   * Returns -1 for rear, 1 for front and 0 for side. Side needs priority 0, both strengths
   * non-zero, and neither exceeding the other by more than JBV1App.sideStrengthMargin. With a margin of 2,
   * front 5 and rear 3 is side, while front 6 and rear 3 is front.
   */
  int compareStrength() {
    if (this.priority != 0 || this.rearStrength == 0 || this.frontStrength == 0) {
      if (this.priority == 0 && this.rearStrength != 0) {
        return -1;
      }
      return 1;
    } else if (this.rearStrength > this.frontStrength + JBV1App.sideStrengthMargin) {
      return -1;
    } else {
      if (this.frontStrength > this.rearStrength + JBV1App.sideStrengthMargin) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * A non-zero priority always wins. Otherwise, if either strength is zero, the non-zero one is
   * returned, with rear checked first. Only when both are non-zero is the larger taken, so front 4
   * with rear 7 gives 7.
   */
  int getMaxStrength() {
    if (this.priority != 0 || this.rearStrength == 0 || this.frontStrength == 0) {
      if (this.priority != 0)
        return this.priority;
      if (this.rearStrength != 0)
        return this.rearStrength;
      return this.frontStrength;
    }
    return Math.max(this.frontStrength, this.rearStrength);
  }

  int getFrequencyValue() {
    return JBV1Util.signalToPercent(getMaxStrength());
  }

  /**
   * Falls back to priority only when front and rear are both zero, so an alert with only a rear
   * strength reports a front signal of 0.
   */
  int getFrontSignal() {
    if (this.frontStrength != 0) {
      return JBV1Util.signalToPercent(this.frontStrength);
    } else if (this.rearStrength == 0) {
      return JBV1Util.signalToPercent(this.priority);
    }
    return 0;
  }

  int getRearSignal() {
    if (this.rearStrength != 0) {
      return JBV1Util.signalToPercent(this.rearStrength);
    }
    return 0;
  }

  Direction getDirection() {
    switch (compareStrength()) {
      case 0:
        return Direction.Side;
      case 1:
        return Direction.Front;
      case -1:
        return Direction.Rear;
    }
    return Direction.Front;
  }


  /**
   * Front and rear stay 0 here, so compareStrength returns 1 (front) and getFrontSignal reports
   * the priority value.
   */
  public AlertEntry(String name, String description, String location, int freq, int priority, boolean is_ku) {
    this.name = name;
    this.description = description;
    this.location = location;
    this.frequency = freq;
    this.priority = priority;
    this.is_ku = is_ku;
    this.frequencyText = String.format(Locale.US, "%.3f", freq / 1000.0f);
    StringBuilder sb = new StringBuilder();
    if (description != null && description.length() > 0) sb.append(" " + description);
    if (location != null && location.length() > 0) sb.append(" " + location);
    if (sb.length() > 0) {
      this.displayText = sb.toString().trim();
    }
  }

  /**
   * These two times start at -1, while the other time fields start at 0.
   */
  long firstSeenTime = -1;
  long lastSeenTime;
  long expiryTime = -1;
  String displayText = null;
  long hitCount = 0;
  long lastHitTime = 0;
  AlertFilter details = null;

  int priority;
  boolean is_ku;

  String name;
  String description;
  String location;
  int frequency;
  int frontStrength;
  int rearStrength;
  String frequencyText;
  boolean isSelected = false;
  boolean isHighlighted = false;
  boolean isMuted = false;

  long startTime = 0;
  AlertRow alertCallback = null;
  AlertOverlayRow alertNotifier = null;
  View.OnClickListener clickListener = null;
  View.OnLongClickListener longClickListener = null;
  long updateTime = 0;
  float scale = 0;
  double latitude = 0;
  double longitude = 0;
  // metres travelled while the signal was in view; recording the entry was saved to, -1 none
  float distance = 0;
  long recordingRef = -1;
}
