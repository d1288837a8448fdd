/*
 * Lets callers treat two kinds of alert the same way: it either wraps a live AlertData from the
 * ESP library or presents an AlertEntry as AlertData. Every overridden getter branches on
 * isWrapping. In wrapped mode it delegates to the wrapped object. In entry mode it builds the
 * values from the entry: band Ku, not priority, never empty, and percent signals converted through
 * scaleSignal. Index and count are held here rather than read through, so setIndex and setCount
 * can override them. The entry-only getters (title, subtitle, location, description) return null
 * in wrapped mode.
 */
package com.obrivex.jbv1;

import com.esplibrary.data.AlertBand;
import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;

/**
 * Adapter class that either wraps a real AlertData or presents an AlertEntry as AlertData.
 */
public class AlertDataWrapper extends AlertData {

  public AlertDataWrapper(AlertData data) {
    wrapped = data;
    entry = null;
    // Index and count are copied once, so later changes to the wrapped object's index or count are
    // not seen here unless setIndex or setCount is called.
    index = data.getIndex();
    count = data.getCount();
    isWrapping = true;
  }

  private final AlertEntry entry;
  private final AlertData wrapped;
  private int index, count;
  private final boolean isWrapping;
  /**
   * Read once at construction, so a later change to JBV1App.altSignalScale does not alter this
   * wrapper's scale.
   */
  private final boolean useAltScale = JBV1App.altSignalScale;

  public AlertDataWrapper(AlertEntry e) {
    entry = e;
    wrapped = null;
    isWrapping = false;
    // An entry is presented as alert 1 of 1 until setIndex or setCount changes it.
    index = 1;
    count = 1;
  }

  public AlertEntry getEntry() {
    return this.entry;
  }

  public String getDisplayName() {
    return entry != null ? entry.getDisplayName() : null;
  }

  public String getLocation() {
    return entry != null ? entry.location : null;
  }

  @Override
  public void copy(AlertData data) {
    // In entry mode copy does nothing, so the entry's data cannot be overwritten through this
    // method.
    if (isWrapping) {
      wrapped.copy(data);
    }
  }

  public String getSubtitle() {
    return (entry != null && entry.details != null && entry.details.label != null && !entry.details.label.isEmpty()) ? entry.details.label : null;
  }

  public String getDescription() {
    return entry != null ? entry.description : null;
  }

  public String getTitle() {
    return entry != null ? entry.name : null;
  }

    @Override
  public AlertBand getBand() {
    return isWrapping ? wrapped.getBand() : AlertBand.Ku;
  }

  @Override
  public int getBargraphStrength(Direction dir) {
    return isWrapping ? wrapped.getBargraphStrength(dir) : super.getBargraphStrength(dir);
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public Direction getDirection() {
    return isWrapping ? wrapped.getDirection() : entry.getDirection();
  }

  @Override
  public int getFrequency() {
    return isWrapping ? wrapped.getFrequency() : entry.frequency;
  }

  /**
   * Maps a 0–100 percent onto a piecewise-linear display scale, with breakpoints 16, 33, 50, 66
   * and 83 on the alternate scale and 12, 25, 37, 50, 62, 75 and 87 on the standard one. For
   * example, standard 80 gives 184 + round(5 * 0.8) = 188, and standard 10 gives 120. Alternate 60
   * gives 154 + round(10 * 0.5) = 159.
   */
  private int scaleSignal(int max) {
    if (useAltScale) {
      if (max >= 83) {
        max = 174 + Math.round((max - 83) * 0.5f);
      } else if (max >= 66) {
        max = 164 + Math.round((max - 66) * 0.5f);
      } else if (max >= 50) {
        max = 154 + Math.round((max - 50) * 0.5f);
      } else if (max >= 33) {
        max = 144 + Math.round((max - 33) * 0.5f);
      } else if (max >= 16) {
        max = 136 + Math.round((max - 16) * 0.4f);
      } else {
        max = 9 * max;
      }
    } else {
      if (max >= 87) {
        max = 194 + 3 * (max - 87);
      } else if (max >= 75) {
        max = 184 + Math.round((max - 75) * 0.8f);
      } else if (max >= 62) {
        max = 174 + Math.round((max - 62) * 0.7f);
      } else if (max >= 50) {
        max = 164 + Math.round((max - 50) * 0.8f);
      } else if (max >= 37) {
        max = 154 + Math.round((max - 37) * 0.7f);
      } else if (max >= 25) {
        max = 144 + Math.round((max - 25) * 0.8f);
      } else if (max >= 12) {
        max = 136 + Math.round((max - 12) * 0.7f);
      } else {
        max = 12 * max;
      }
    }
    return max;
  }

  @Override
  public int getFrontSignalStrength() {
    // Capping at 100 bounds the top segment: 100 maps to 194 + 3 * 13 = 233 on the standard scale
    // and to 174 + round(8.5) = 183 on the alternate scale.
    return isWrapping ? wrapped.getFrontSignalStrength() : scaleSignal(Math.min(entry.getFrontSignal(), 100));
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public int getRearSignalStrength() {
    return isWrapping ? wrapped.getRearSignalStrength() : scaleSignal(Math.min(entry.getRearSignal(), 100));
  }

  @Override
  public int getSignalStrengthForDirection(Direction d) {
    return isWrapping ? wrapped.getSignalStrengthForDirection(d) : super.getSignalStrengthForDirection(d);
  }

  public boolean hasLocation() {
    return entry != null && entry.location != null && !entry.location.isEmpty();
  }

  /** The title is the signal's uuid. */
  public boolean hasTitle() {
    return entry != null && entry.name != null && !entry.name.isEmpty();
  }

  public boolean hasSubtitle() {
    return entry != null && entry.details != null && entry.details.label != null && !entry.details.label.isEmpty();
  }

  @Override
  public boolean isEmpty() {
    if (isWrapping) {
      return wrapped.isEmpty();
    }
    return false; // an entry is never reported as empty
  }

  @Override
  public boolean isK() {
    return isWrapping ? wrapped.isK() : false;
  }

  @Override
  public boolean isKa() {
    return isWrapping ? wrapped.isKa() : false;
  }

  @Override
  public boolean isKu() {
    return isWrapping ? wrapped.isKu() : true;
  }

  @Override
  public boolean isLaser() {
    return isWrapping ? wrapped.isLaser() : false;
  }

  @Override
  public boolean isPriority() {
    return isWrapping ? wrapped.isPriority() : false;
  }

  @Override
  public boolean isX() {
    return isWrapping ? wrapped.isX() : false;
  }

  public boolean hasDescription() {
    return entry != null && entry.description != null && !entry.description.isEmpty();
  }

  public boolean isJunk() {
    return isWrapping ? wrapped.isJunkAlert() : false;
  }

  public boolean isNotWrapped() {
    return !isWrapping;
  }

  public void setCount (int count) {
    this.count = count;
  }

  public void setIndex (int index) {
    this.index = index;
  }

  @Override
  public void reset() {
    if (isWrapping) {
      wrapped.reset();
    }
  }

  @Override
  public String toString() {
    // In entry mode the scaled front and rear strengths print as at least two hex digits, and the
    // direction prints only as its first letter.
    return isWrapping ? wrapped.toString() :
        "Pri: " + isPriority() +
            " Freq= " + getFrequency() +
            " F= " + String.format("%02X", getFrontSignalStrength()) +
            " R= " + String.format("%02X", getRearSignalStrength()) +
            " Band: " + getBand().toString() + " Dir: " + getDirection().toString().charAt(0);
  }

}
