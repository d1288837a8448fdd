/*
 * Holds the state of one alert: frequency, band, direction, strengths, timing and many display and
 * handling flags. Most of these are public fields that other classes read and write directly. One
 * constructor builds a record from a raw frequency and direction with fixed default strengths. The
 * other copies values from an AlertDataWrapper and stamps every time field with the update time.
 * Once built, the methods compare the record's frequencies with other AlertData, test its
 * history's strength spread, and detach it from the priority row and grid through AlertTableUtil.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.view.View;

import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;

import java.util.Locale;

public class AlertRecord2 {
    public boolean isNew, isHidden;
    public boolean isSelected = false;

    boolean isLaserAlert;
    public AlertDataWrapper alertSource, previousSource;
    /**
     * sourceIndex, sourceCount and maxCount come from the wrapper's getIndex and getCount; the
     * frequency-only constructor fixes them at 1 and 2.
     */
    public int sourceIndex, sourceCount, maxCount;
    public long recordId;
    public int frequency, frequencyAlt;
    public int frequencyFront, frequencyCurrent, frequencyPeak;
    public int frequencyMin, frequencyMax;
    public String frequencyText;
    public int bandIndex;
    public String bandName;
    public Direction signalDirection, currentDirection;
    /**
     * Both constructors replace this Invalid default with signalDirection.
     */
    public Direction displayDirection = Direction.Invalid;
    public int strength, barStrength, bargraphStrength, displayStrength;
    public int frontSignal, rearSignal, maxSignal, rangeMax;
    public int thresholdLow, thresholdHigh;
    public int frontOffset, rearOffset;
    long startTime = 0L;
    public long previousTime, lastTime, firstTime;
    public int hitsPerSecond, multiplier;
    public long createdTime, updatedTime, expiredTime;
    /**
     * Both constructors allocate a one-element array here.
     */
    public long[] timestamps;
    public boolean isMatched, isCurrent;
    public long lastPing;
    public boolean isReportable, isTrackable;
    public String detailKey;
    public String noteText;
    public double latitude, longitude, altitude, speed, bearing;
    public double averageSpeed, averageStrength;
    public boolean isOnScreen, isMarked;
    public double xPosition = 0.0, yPosition = 0.0;
    public Direction frontDirection;
    public long lastAnnounced, lastSeenTime;
    public boolean isAnnounced, isWarned, isAlerting;
    public boolean isAcknowledged, isHandled, isSynced, isClosed, isExtended, isClamped, isSnoozed;
    public boolean isRecentlySeen, isScanned;
    boolean isShowingDetail = false;
    boolean isOutOfRange = false;
    int filterIndex = 0;
    byte ringType = -1;
    byte signalType = -1;
    String rawCode = null;
    boolean isSecondary = false, isPrimary = true;
    int sortIndex = -1;
    public int hitCount = 0, countdown = 0;
    public boolean isConfirmed = false;
    public long firstSeenTime = 0L, elapsedMillis = 0L;
    public double minSpeed, maxSpeed;
    public float accuracy;
    public int alertCount = 0, sampleCount = 0;
    public boolean isMuted;
    public AlertMarker overlayView = null, overlayTarget = null;
    public boolean isAnimating = false, isDismissed = false;
    // a pending alert that is dropped instead of being added to the list
    public boolean isDiscarded = false;
    public boolean isRepeating = false, isAudioPlayed = false, isHighlighted = false;
    public int fadeCount = 0;
    public boolean isArrowShown = false;
    public long lastUpdateTime = 0L;
    public boolean isLocked = false, isRecorded = false, isCustom = false;
    public short colorIndex = 0;
    public boolean isFlashing = false, isBlinking = false, isHeld = false, isRelayed = false;
    public boolean isFavorite = false, isPending = false, isNotified = false, isDrawn = false;
    public boolean isPinned = false, isRemoved = false, isSilenced = false, isVisibleOnMap = true;
    public int repeatCount = 0;
    public boolean isAutoClear = false;
    public String extraInfo = "";
    public boolean isExpired = false;
    public boolean isTouched = false, isLongPressed = false;
    View.OnLongClickListener longClickListener = null;
    View.OnClickListener clickListener = null;
    public boolean isEnabled = true;
    public AlertRecord2 nextRecord = null;
    public float zoomLevel = 1.0F;
    public String bandLabel = "", descriptionText = "", statusText = "", locationText = "";
    public String detailText = "", shortName = "", longName = "", iconName = "", headerText = "";
    public boolean isVisible = true;
    public float scale = 1.0F, alpha = 1.0F;
    public int priority = 0;
    /**
     * Neither constructor sets history, so it must be assigned later; until then hasStrongSignal
     * returns false.
     */
    public AlertHistory history;
    AlertRow clusterView = null;
    AlertOverlayRow touchHandler = null;
    GridItem gridItem = null;

    /**
     * Builds a record from a bare frequency with no source data. alertSource ends null, and
     * previousSource copies the field before anything sets it, so it is null too. Strengths take
     * fixed values, every signal defaults to 100 and both thresholds to 50. Unlike the wrapper
     * constructor, isLaser is only stored and does not pick the strength, and firstTime stays 0.
     */
    public AlertRecord2(int frequency, Direction direction, boolean isLaser) {
        this.signalDirection = direction;
        this.isLaserAlert = isLaser;
        this.previousSource = alertSource;
        this.sourceIndex = 1;
        this.sourceCount = this.maxCount = 2;
        this.recordId = -1L;
        this.frequency = frequency;
        this.frequencyAlt = this.frequencyFront = this.frequencyCurrent = this.frequencyPeak = frequency;
        this.frequencyMin = this.frequencyMax = frequency;
        // Frequency 0 is shown as "LASER". Otherwise the value is divided by 1000 and printed with
        // three decimals in the default locale, so 24150 becomes "24.150", or "24,150" where the
        // comma is the decimal mark.
        this.frequencyText = (frequency == 0) ? "LASER"
                : String.format(Locale.getDefault(), "%.3f", (float) frequency / 1000.0F);
        this.bandIndex = JBV1Util.getBandIndex(frequency);
        this.bandName = JBV1Util.getBandName(this.bandIndex);

        // A non-zero frequency always gets strength 2, and a null direction becomes Invalid.
        // Frequency 0 gets strength 8, and a null direction becomes Front.
        if (this.frequency != 0) {
            if (direction == null) {
                this.signalDirection = Direction.Invalid;
                this.strength = 2;
            } else {
                this.strength = 2;
            }
        } else {
            if (direction == null) {
                this.signalDirection = Direction.Front;
            }
            this.strength = 8;
        }

        // Every direction and strength copy starts equal to the values just chosen.
        this.currentDirection = this.signalDirection;
        this.displayDirection = this.signalDirection;
        this.barStrength = this.strength;
        this.bargraphStrength = this.strength;
        this.displayStrength = this.strength;
        this.frontSignal = 100;
        this.rearSignal = 100;
        this.maxSignal = rangeMax = 100;
        this.thresholdLow = 50;
        this.thresholdHigh = 50;
        this.frontOffset = this.rearOffset = 0;
        this.lastTime = this.previousTime = 0L;
        this.hitsPerSecond = 1;
        this.multiplier = 1;
        this.createdTime = this.updatedTime = this.expiredTime = 0;
        this.timestamps = new long[1];
        this.isMatched = this.isCurrent = false;
        this.lastPing = 0;
        this.isReportable = true;
        this.isTrackable = true;
        this.detailKey = "";
        this.averageSpeed = this.averageStrength = 0.0;
        this.isOnScreen = false;
        this.isMarked = false;
        this.lastAnnounced = 0;
        this.isAnnounced = this.isWarned = this.isAlerting = this.isAcknowledged = this.isHandled = this.isSynced = this.isClosed = this.isExtended = this.isClamped = false;
        this.isSnoozed = this.isRecentlySeen = false;
        this.isScanned = false;
        this.alertSource = null;
    }

    /**
     * alert must be non-null, because getIndex is called on it at once. Every time field
     * (previous, last, first, created, updated) starts at updateTime, and expiredTime starts at 0.
     */
    public AlertRecord2(AlertDataWrapper alert, long updateTime, boolean isLaser) {
        this.isLaserAlert = isLaser;
        this.alertSource = alert;
        this.previousSource = alertSource;
        this.sourceIndex = alertSource.getIndex();
        this.sourceCount = this.maxCount = alertSource.getCount();
        this.recordId = -1L;
        this.frequency = this.frequencyAlt = this.frequencyFront = this.frequencyCurrent = this.frequencyPeak = this.frequencyMin = this.frequencyMax = JBV1Util.getAlertFrequency(alert);
        this.frequencyText = (this.frequency == 0) ? "LASER"
                : String.format(Locale.getDefault(), "%.3f", (float) frequency / 1000.0F);
        this.bandIndex = JBV1Util.getAlertBandIndex(alert);
        // An alert that isNotWrapped keeps its own display name; otherwise the name is looked up
        // from the band index.
        this.bandName = alert.isNotWrapped() ? alert.getDisplayName() : JBV1Util.getBandName(bandIndex);

        this.signalDirection = alert.getDirection();
        // Strength is the wrapper's bargraph value for the alert's direction. When the direction
        // is null it is read from the Front side and the record shows Invalid. Frequency 0 uses 6
        // for laser and 8 otherwise.
        if (this.frequency != 0) {
            if (signalDirection == null) {
                this.signalDirection = Direction.Invalid;
                this.strength = alert.getBargraphStrength(Direction.Front);
            } else {
                this.strength = alert.getBargraphStrength(signalDirection);
            }
        } else {
            if (signalDirection == null) {
                signalDirection = Direction.Front;
            }
            this.strength = isLaser ? 6 : 8;
        }

        // Clamps strength to at least 1, so a bargraph reading of 0 or below is stored as 1 in all
        // four strength copies below.
        if (this.strength < 1) {
            this.strength = 1;
        }

        this.currentDirection = this.signalDirection;
        this.displayDirection = this.signalDirection;
        this.barStrength = this.strength;
        this.bargraphStrength = this.strength;
        this.displayStrength = this.strength;
        this.frontSignal = alert.getFrontSignalStrength();
        this.rearSignal = alert.getRearSignalStrength();
        this.frontOffset = this.rearOffset = 0;
        // maxSignal and rangeMax take the larger side; for example, front 120 and rear 80 give
        // 120.
        this.maxSignal = rangeMax = Math.max(frontSignal, rearSignal);
        this.previousTime = updateTime;
        this.lastTime = updateTime;
        this.firstTime = updateTime;
        this.hitsPerSecond = 1;
        this.multiplier = 1;
        this.createdTime = updateTime;
        this.updatedTime = updateTime;
        this.expiredTime = 0;
        this.timestamps = new long[1];
        this.isMatched = this.isCurrent = false;
        this.lastPing = 0;
        this.isReportable = true;
        // A live record gets AlertRecords.refreshAlertRecord's full refresh on each update (mute
        // state and label, history, announcements); with true it would only follow the V1's mute.
        this.isTrackable = false;
        this.detailKey = "";
        this.averageSpeed = this.averageStrength = 0.0;
        this.isOnScreen = false;
        this.isMarked = false;
        this.lastAnnounced = 0;
        this.isAnnounced = this.isWarned = this.isAlerting = this.isAcknowledged = this.isHandled = this.isSynced = this.isClosed = this.isExtended = this.isClamped = false;
        this.isSnoozed = this.isRecentlySeen = false;
        this.isScanned = false;
        // Runs last, after every other field is set, so scoreOf sees the completed record; both
        // thresholds start at the same score.
        this.thresholdHigh = this.thresholdLow = SignalTables.scoreOf(this);
    }

    /**
     * Returns true when the history's strength spread is at least 5. The spread is measured at
     * currentTime, or at 10000 when currentTime is 0 or negative. Any exception, including the one
     * thrown for a null history, is logged and yields false.
     */
    boolean hasStrongSignal(long currentTime) {
        try {
            return currentTime > 0 ? (history.strengthSpread(currentTime) >= 5)
                    : (history.strengthSpread(10000) >= 5);
        } catch (Exception e) {
            Log.e("AlertRecord", "bsmSignature", e);
        }
        return false;
    }

    /**
     * Against a laser alert, returns this record's frequency when bandIndex is non-zero and 0
     * otherwise. Against any other alert, returns the absolute gap to the frequency JBV1Util
     * derives for it; for example, 24150 against 24140 gives 10.
     */
    public int getFrequencyDifference(AlertData other) {
        return other.isLaser() ? (bandIndex != 0 ? frequency : 0)
                : Math.abs(frequency - JBV1Util.getAlertFrequency(other));
    }

    /**
     * Applies the same rule as getFrequencyDifference but measures from frequencyAlt, which both
     * constructors set equal to frequency.
     */
    public int getSecondaryFrequencyDifference(AlertData other) {
        return other.isLaser() ? (bandIndex != 0 ? frequency : 0)
                : Math.abs(frequencyAlt - JBV1Util.getAlertFrequency(other));
    }

    /**
     * Requires the frequency to lie in 24194..24219 inclusive and a strong signal. The range check
     * comes first, so history is consulted only inside that range.
     */
    boolean isSpecialKaBand(long currentTime) {
        return frequency >= 24194 && frequency <= 24219
                && hasStrongSignal(currentTime);
    }

    /**
     * True when the record is bound to either a cluster row or a grid item.
     */
    boolean hasAttachedView() {
        return clusterView != null || gridItem != null;
    }

    /**
     * Clears this record from the priority row first, then from the priority grid item.
     */
    void updateDisplay() {
        AlertTableUtil.clearPriorityRow(this);
        AlertTableUtil.clearPriorityGridItem(this);
    }
}
