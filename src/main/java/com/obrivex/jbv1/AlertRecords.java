/*
 * Builds, refreshes and stores AlertRecord2 entries for alerts shown on a V1Screen. newAlertRecord
 * creates a record from incoming alert data, copies the screen's position and volume state into
 * it, runs mute and alert-state evaluation, may start or trigger an alert, and posts a database
 * insert to the screen's UI handler. newDirectedAlertRecord runs the same path on synthetic data
 * built by createAlertData from the laser flags. updateAlertSignal recomputes an existing record's
 * frequency, strength, trend offsets and scores from its previousSource. refreshAlertRecord then
 * decides on announcements, extends the history and posts a hide or update to the database, but
 * only once the record has a positive recordId.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;

import java.util.Locale;

abstract class AlertRecords {

    /**
     * Runs on the UI handler and stores the row id returned by the insert; refreshAlertRecord
     * posts no hide or update until this id is positive.
     */
    private static void assignAlertId(AlertRecord2 alert, V1Screen screen) {
        alert.recordId = JBV1App.primaryDatabase.insertAlertRecord(alert, DisplayCallback.serialNumber, screen.sessionId, DisplayCallback.v1VersionString, screen.priorityAlert);
    }

    /**
     * Marks the stored row hidden; refreshAlertRecord posts this when a record first auto-shows
     * its detail.
     */
    private static void hideAlert(AlertRecord2 alert) {
        JBV1App.primaryDatabase.setAlertHidden(alert.recordId, true);
    }

    private static void updateAlert(AlertRecord2 alert, V1Screen screen) {
        JBV1App.primaryDatabase.updateAlertRecord(alert, screen.priorityAlert);
    }

    /**
     * Returns the record even when evaluation throws, in which case its detailKey is "E"; the time
     * argument goes only to the constructor, and later steps use alert.lastTime.
     */
    static AlertRecord2 newAlertRecord(V1Screen screen, AlertDataWrapper alertData, long time) {
        AlertRecord2 alert = new AlertRecord2(alertData, time, screen.rearMode);

        final float v1Version = DisplayCallback.v1Version;
        // Volume and raw-code fields are captured only when DisplayCallback.v1Version is at least
        // 4.1027; with a lower version they keep whatever the constructor set.
        if (v1Version >= 4.1027f) {
            alert.ringType = DisplayCallback.volumeCur;
            if (screen.lowPriorityMute) {
                alert.signalType = (byte) 0xFE;
            } else {
                alert.signalType = DisplayCallback.volumePrev;
            }
            alert.rawCode = screen.rawCodeValue;
        }

        if (alertData.isPriority()) {
            screen.priorityAlert = alert;
            // A priority alert that arrives while muted with a resync pending counts as already
            // played, and its fadeCount starts at the current strength, unless it is Ka and the
            // mute came from autoMuted.
            if (DisplayCallback.isMuted() && DisplayCallback.resyncPending) {
                if (!alertData.isKa() || !DisplayCallback.autoMuted) {
                    alert.isAudioPlayed = true;
                    alert.fadeCount = alert.strength;
                }
            }
        }
        // isPrimary and sortIndex are stored here so that refreshAlertRecord can compare against
        // them later and post a database update when they change.
        alert.isPrimary = DisplayCallback.isDisplayOn();
        alert.sortIndex = screen.sortOrder;

        if (alert.previousSource.isK()) {
            alert.isShowingDetail = true;
        }
        // Compact rear mode scales strength by 0.75 and rounds, so 8 becomes 6 and 5 becomes
        // round(3.75) = 4; barStrength gets the same value, so the growth check in
        // updateAlertSignal starts from the scaled number.
        if (screen.isCompact && screen.rearMode) { // Scale down strength in rear mode.
            alert.barStrength = alert.strength = Math.round(0.75f * alert.strength);
        }
        // Latitude also goes into bearing and xPosition, and longitude into speed and yPosition;
        // updateAlertSignal later overwrites bearing and speed, and copies them into x/yPosition
        // only when barStrength grows.
        alert.latitude = alert.bearing = alert.xPosition = screen.screenLat;
        alert.longitude = alert.speed = alert.yPosition = screen.screenLng;
        alert.altitude = screen.screenAltitude;
        alert.accuracy = screen.screenAccuracy;

        boolean snooze = false;
        if (screen.bandFilterEnabled) {
            // isNew is true only when band filtering is on and the alert's band index 1 to 4 has
            // its enabled flag set; band 0, or any other index, always leaves it false.
            if ((alert.bandIndex == 1 && screen.band1Enabled) ||
                    (alert.bandIndex == 2 && screen.band2Enabled) ||
                    (alert.bandIndex == 3 && screen.band3Enabled) ||
                    (alert.bandIndex == 4 && screen.band4Enabled)) {
                snooze = true;
            }
        }
        alert.isNew = snooze;
        try {
            if (screen.rearFacing) {
                JBV1Util.flipDirection(alert);
            }

            // When more than one source backs the alert, the screen's expiry deadline moves to now
            // plus expireDelay, on the elapsed-realtime clock.
            if (alert.sourceCount > 1) {
                screen.nextExpireTime = JBV1Util.getElapsedRealtime() + screen.expireDelay;
            }

            MuteEvaluator.updateItbOtbMute(screen, alert);

            AlertHelpers.updateAlertState(screen, alert, alert.lastTime);

            // The history is built after the state update, so it starts from the evaluated state;
            // refreshAlertRecord calls history.addAlert with no null check.
            alert.history = new AlertHistory(alert);

            // A positive lastSeenTime takes the flashing path, which sets one hit and leaves the
            // alert unconfirmed; otherwise mute is evaluated and triggerAlert may fire.
            if (alert.lastSeenTime > 0) {
                alert.isFlashing = true;
                alert.hitCount = 1;
                alert.isConfirmed = false;
                if (alert.previousSource.isPriority()) {
                    screen.hasPriority = true;
                }
                if (!screen.suppressAlerts && screen.displayEnabled && screen.alertsActive) {
                    screen.startAlertSequence(alert);
                }
            } else {
                MuteEvaluator.updateMute(screen, alert, alert.lastTime);
                if (screen.alertingEnabled) {
                    if (alert.isRecentlySeen && alert.repeatCount > 0) {
                        // && binds tighter than ||, so this triggers when repeatCount is 1, or
                        // when it is 3 on a confirmed alert; a repeatCount of 2 never triggers
                        // here.
                        if (alert.repeatCount == 1 || alert.isConfirmed && alert.repeatCount == 3) {
                            screen.triggerAlert(alert, 0);
                        }
                    } else if (!alert.isFlashing && !alert.isRepeating) {
                        // Band 0 triggers on its enabled flag alone, while bands 1 to 4 need
                        // strength at or above their threshold; for example, strength 4 with
                        // band2Threshold 5 does not trigger.
                        if ((alert.bandIndex == 0 && screen.band0Enabled) ||
                                (alert.bandIndex == 1 && alert.strength >= screen.band1Threshold) ||
                                (alert.bandIndex == 2 && alert.strength >= screen.band2Threshold) ||
                                (alert.bandIndex == 3 && alert.strength >= screen.band3Threshold) ||
                                (alert.bandIndex == 4 && alert.strength >= screen.band4Threshold)) {
                            screen.triggerAlert(alert, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AlertUtil", "newAlertRecord", e);
            // On failure the record is tagged "E" and its history is made non-null, so later
            // refreshes can still add to it.
            alert.detailKey = "E";
            if (alert.history == null) {
                alert.history = new AlertHistory(alert);
            }
        }
        // Storage is skipped when display updates are not posted, and in compact mode unless
        // forceRedraw is set.
        if (screen.postDisplayUpdates && (!screen.isCompact || screen.forceRedraw)) {
            try {
                alert.startTime = System.currentTimeMillis();
                // The insert runs later on the handler's thread, so recordId may not be set yet
                // when this method returns.
                screen.uiHandler.post(() -> {
                    assignAlertId(alert, screen);
                });
            } catch (Exception e) {
                try {
                    Log.e("AlertUtil", "error", e);
                    // If posting throws, the insert runs directly on this thread, unless the
                    // record already has a positive id.
                    if (alert.recordId <= 0) { // Try again to force recording.
                        alert.recordId = JBV1App.primaryDatabase.insertAlertRecord(alert, DisplayCallback.serialNumber, screen.sessionId, DisplayCallback.v1VersionString, screen.priorityAlert);
                    }
                } catch (Exception f) {
                    Log.e("AlertUtil", "error", f);
                }
            }
        }

        // The two listener assignments are caught separately, so one failing does not stop the
        // other or the return.
        try {
            alert.clickListener = ListenerUtil.alertClickListener(alert, screen);
        } catch (Exception e) {
            Log.e("AlertUtil", "error", e);
        }
        try {
            alert.longClickListener = ListenerUtil.alertLongClickListener(alert);
        } catch (Exception e) {
            Log.e("AlertUtil", "error", e);
        }
        return alert;
    }

    /**
     * Builds a seven-byte payload, 14 hex characters. Only the direction, status and type bytes
     * vary with the laser's front and rear images (DisplayCallback sets laserFront and laserRear).
     * When both are set, the type byte is overridden.
     */
    static AlertDataWrapper createAlertData(V1Screen screen) {
        String dir = screen.laserFront ? "f0" : "00";
        String sta = screen.laserRear ? "f0" : "00";
        String tty = screen.laserRear ? "82" : "22";
        if (screen.laserFront && screen.laserRear) {
            tty = "42";
        }
        byte[] data = JBV1Util.hexToBytes("000000" + dir + sta + tty + "7f");
        AlertData alertData = new AlertData(data);
        AlertDataWrapper alertDataWrapper = new AlertDataWrapper(alertData);
        return alertDataWrapper;
    }

    /**
     * Goes through the full newAlertRecord path, so mute evaluation, triggering and the posted
     * insert all see the direction from the synthetic data, not the one assigned below.
     */
    static AlertRecord2 newDirectedAlertRecord(V1Screen screen, long time) {
        AlertRecord2 alert = newAlertRecord(screen, createAlertData(screen), time);
        alert.isEnabled = false;
        alert.isLongPressed = screen.laserFront;
        alert.isTouched = screen.laserRear;
        // Front plus rear gives Side. Otherwise rearFacing swaps Front and Rear.
        if (screen.laserFront && screen.laserRear) {
            alert.signalDirection = Direction.Side;
        } else if (screen.laserFront) {
            alert.signalDirection = screen.rearFacing ? Direction.Rear : Direction.Front;
        } else {
            alert.signalDirection = screen.rearFacing ? Direction.Front : Direction.Rear;
        }
        return alert;
    }

    static void updateAlertSignal(V1Screen screen, AlertRecord2 alert, long time) {
        // With priorityOnly set outside rear mode, the screen's priority alert is left unchanged;
        // otherwise a priority source makes this record the priority alert.
        if (screen.priorityOnly && !screen.rearMode) {
            // nothing
        } else if (alert.previousSource.isPriority() && alert != screen.priorityAlert) {
            screen.priorityAlert = alert;
        }

        // A record whose isReportable was cleared is muted and stamped with time on its next
        // update; isReportable is then set, so the calls after that clear isMuted.
        if (!(alert.isReportable)) {
            alert.isMuted = true;
            alert.updatedTime = time;
        } else {
            alert.isMuted = false;
        }
        alert.isReportable = true;
        alert.bearing = screen.screenLat;
        alert.speed = screen.screenLng;
        alert.altitude = screen.screenAltitude;
        alert.accuracy = screen.screenAccuracy;
        alert.frequency = JBV1Util.getAlertFrequency(alert.previousSource);
        // Frequency 0 reads as LASER; any other value is divided by 1000 and shown with three
        // decimals in the default locale, so 34700 gives 34.700, or 34,700 where the comma is the
        // decimal mark.
        alert.frequencyText = alert.frequency == 0 ? "LASER" : String.format(Locale.getDefault(), "%.3f", alert.frequency / 1000.0f);
        // frequencyFront keeps the lowest frequency seen and frequencyCurrent the highest, while
        // frequencyMin at the end simply holds the latest value.
        if (alert.frequency < alert.frequencyFront) {
            alert.frequencyFront = alert.frequency;
        }
        if (alert.frequency > alert.frequencyCurrent) {
            alert.frequencyCurrent = alert.frequency;
        }
        alert.signalDirection = alert.previousSource.getDirection();
        // A source with no direction is recorded as Invalid and its strength is read as Front; in
        // rear mode, band 0 gets a fixed strength of 6 whatever the direction.
        if (alert.signalDirection == null) {
            alert.signalDirection = Direction.Invalid;
            if (screen.rearMode) {
                if (alert.bandIndex == 0) {
                    alert.strength = 6;
                } else {
                    alert.strength = alert.previousSource.getBargraphStrength(Direction.Front);
                }
            } else {
                alert.strength = alert.previousSource.getBargraphStrength(Direction.Front);
            }
        } else {
            if (screen.rearMode) {
                if (alert.bandIndex == 0) {
                    alert.strength = 6;
                } else {
                    alert.strength = alert.previousSource.getBargraphStrength(alert.signalDirection);
                }
            } else {
                alert.strength = alert.previousSource.getBargraphStrength(alert.signalDirection);
            }
        }
        // Strength has a floor of 1 before scaling, and compact rear scaling keeps it at 1 or more
        // because round(0.75) is 1.
        if (alert.strength < 1) {
            alert.strength = 1;
        }
        if (screen.isCompact && screen.rearMode) { // Scale down strength in rear mode.
            alert.strength = Math.round(0.75f * alert.strength);
        }

        int frontStrength = alert.previousSource.getFrontSignalStrength();
        int rearStrength = alert.previousSource.getRearSignalStrength();
        // For a rear-facing unit the direction is flipped and the front and rear strengths are
        // swapped, so the offsets below follow the flipped view.
        if (screen.rearFacing) {
            JBV1Util.flipDirection(alert);
            frontStrength = alert.previousSource.getRearSignalStrength();
            rearStrength = alert.previousSource.getFrontSignalStrength();
        }
        // frontOffset counts consecutive rises as positive and consecutive falls as negative. At
        // 2, a rise gives 3, a fall resets it to -1 and no change gives 0; at -2, a further fall
        // gives -3.
        if (alert.frontOffset >= 0) {
            if (frontStrength > alert.frontSignal) {
                alert.frontOffset++;
            } else if (frontStrength < alert.frontSignal) {
                alert.frontOffset = -1;
            } else {
                alert.frontOffset = 0;
            }
        } else {
            if (frontStrength < alert.frontSignal) {
                alert.frontOffset--;
            } else if (frontStrength > alert.frontSignal) {
                alert.frontOffset = 1;
            } else {
                alert.frontOffset = 0;
            }
        }
        // Applies the same trend counter to the rear strength.
        if (alert.rearOffset >= 0) {
            if (rearStrength > alert.rearSignal) {
                alert.rearOffset++;
            } else if (rearStrength < alert.rearSignal) {
                alert.rearOffset = -1;
            } else {
                alert.rearOffset = 0;
            }
        } else {
            if (rearStrength < alert.rearSignal) {
                alert.rearOffset--;
            } else if (rearStrength > alert.rearSignal) {
                alert.rearOffset = 1;
            } else {
                alert.rearOffset = 0;
            }
        }
        alert.frontSignal = frontStrength;
        alert.rearSignal = rearStrength;

        // When strength beats the best bar so far, the current bearing and speed are kept as the
        // peak position.
        if (alert.barStrength < alert.strength) {
            alert.xPosition = alert.bearing;
            alert.yPosition = alert.speed;
            alert.barStrength = alert.strength;
        }
        alert.maxSignal = Math.max(frontStrength, rearStrength);
        if (alert.rangeMax < alert.maxSignal) {
            alert.rangeMax = alert.maxSignal;
        }
        // thresholdLow is the current score, and thresholdHigh keeps the highest score seen.
        alert.thresholdLow = SignalTables.scoreOf(alert);
        if (alert.thresholdHigh < alert.thresholdLow) {
            alert.thresholdHigh = alert.thresholdLow;
        }
        // A pending ping that has come due is cleared; one still in the future moves to time plus
        // pingInterval.
        if (alert.lastPing > 0) {
            if (alert.lastPing <= time) {
                alert.lastPing = 0;
            } else {
                alert.lastPing = time + screen.pingInterval;
            }
        }
        MuteEvaluator.updateItbOtbMute(screen, alert);

        AlertHelpers.updateAlertState(screen, alert, time);

        alert.frequencyMin = alert.frequency;
        // createdTime is set on the first update only.
        if (alert.createdTime == 0) {
            alert.createdTime = time;
        }
    }

    static void refreshAlertRecord(V1Screen screen, AlertRecord2 alert, long time) {
        // An untracked record is refreshed only when it is reportable and its previousTime equals
        // time; a tracked record only updates isSecondary and frequencyPeak.
        if (!alert.isTrackable) {
            if (!alert.isReportable) {
                return;
            }
            if (alert.previousTime != time) {
                return;
            }
        }
        if (alert.isTrackable) {
            alert.isSecondary = DisplayCallback.isMuted();
            alert.frequencyPeak = alert.history.recentAverage;
        } else {
            // The old secondary flag and volume bytes are captured here so that changes can be
            // detected at the end to decide on a database update.
            boolean secondary = alert.isSecondary;
            alert.isSecondary = DisplayCallback.isMuted();
            byte ring = alert.ringType, sig = alert.signalType;
            final float v1Version = DisplayCallback.v1Version;
            if (v1Version >= 4.1027f) {
                alert.ringType = DisplayCallback.volumeCur;
                if (screen.lowPriorityMute) {
                    alert.signalType = (byte) 0xFE;
                } else {
                    alert.signalType = DisplayCallback.volumePrev;
                }
                alert.rawCode = screen.rawCodeValue;
            }
            MuteEvaluator.updateMute(screen, alert, time);
            // Announcing needs announceOn, none of the listed alert states, a lastSeenTime of 0 or
            // less, no pending ping, and alerts that are not suppressed.
            if (screen.announceOn && !alert.isRepeating && alert.lastSeenTime <= 0 && alert.lastPing == 0 &&
                    !alert.isAudioPlayed && !alert.isMarked && !alert.isAlerting && !alert.isAcknowledged && !alert.isClosed && !alert.isExtended && !alert.isClamped && !alert.isSnoozed && !screen.suppressAlerts) {
                boolean silenced = false;
                if (!alert.isScanned) {
                    if ((alert.bandIndex == 1 && screen.band1Silenced) ||
                            (alert.bandIndex == 2 && screen.band2Silenced) ||
                            (alert.bandIndex == 3 && screen.band3Silenced) ||
                            (alert.bandIndex == 4 && screen.band4Silenced)) {
                        silenced = true;
                    }
                }
                // firstTime is overwritten with time on every refresh below, so this measures the
                // gap since the previous refresh, not the alert's age. Past 15000, or on a
                // silenced band, bands 0 and 1 always announce; bands 2 to 4 announce only when
                // their announce flag is off or lastSeenTime is negative.
                if (time - alert.firstTime > 15000 || silenced) {
                    if (alert.bandIndex == 0 || alert.bandIndex == 1 || (alert.bandIndex == 2 && (!screen.band2Announce || alert.lastSeenTime < 0)) ||
                            (alert.bandIndex == 3 && (!screen.band3Announce || alert.lastSeenTime < 0)) ||
                            (alert.bandIndex == 4 && (!screen.band4Announce || alert.lastSeenTime < 0))) {
                        screen.announceAlert(alert);
                    }
                } else if (screen.orientationAlert && !alert.isVisible && alert == screen.lastAlert && alert.frontDirection == Direction.Front && alert.signalDirection == Direction.Rear) {

                    if (screen.useRearLabel) {
                        screen.announce("To rear.", "orientation chg");
                    } else {
                        screen.announce("Behind.", "orientation chg");
                    }
                    alert.isVisible = true;
                }
            }
            // priority counts the direction changes between refreshes.
            if (!alert.currentDirection.equals(alert.signalDirection)) {
                alert.priority++;
            }
            alert.currentDirection = alert.signalDirection;

            alert.firstTime = time;
            alert.hitsPerSecond++;
            alert.multiplier++;
            alert.history.addAlert(alert);
            alert.frequencyPeak = alert.history.recentAverage;
            // Once the history distance passes distanceThreshold, the alert is silenced and
            // unpinned, and this happens only once.
            if (!alert.isSilenced && alert.history.totalDistance > screen.distanceThreshold) {
                alert.isPinned = false;
                alert.isSilenced = true;
            }

            // autoShow needs a K source whose detail is not shown yet; setting isShowingDetail
            // below stops it from firing again.
            boolean autoShow = alert.previousSource.isK() && !alert.isShowingDetail;
            boolean wasPrimary = alert.isPrimary;
            alert.isPrimary = DisplayCallback.isDisplayOn();
            int index = screen.sortOrder, previousIndex = alert.sortIndex;
            alert.sortIndex = screen.sortOrder;
            if (autoShow || (secondary != alert.isSecondary) || (ring != alert.ringType) || (sig != alert.signalType) || (wasPrimary != alert.isPrimary) || (previousIndex != index)) {
                // A record without a positive id gets no hide or update, and the change is not
                // queued for later.
                if (alert.recordId > 0) {
                    if (autoShow) {
                        alert.isShowingDetail = true;
                        alert.startTime = System.currentTimeMillis();
                        // The hide and the update are posted in that order to the same handler, so
                        // the hide runs first.
                        screen.uiHandler.post(() -> {
                            hideAlert(alert);
                        });
                    }
                    alert.startTime = System.currentTimeMillis();
                    screen.uiHandler.post(() -> {
                        updateAlert(alert, screen);
                    });
                }
            }
        }
    }
}
