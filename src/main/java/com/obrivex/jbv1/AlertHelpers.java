/*
 * Matches a detected alert to stored markers, updates the alert's flags from that match, and
 * announces or deletes groups of recorded positions through JBV1App.primaryDatabase.
 * updateAlertState is the per-alert step: it may skip matching, calls selectAlert, then either
 * records a learning hit or attaches the chosen marker and adds the alert to screen.alertList.
 * reportAlertGroup and announceAlertsWithIds average the headings of unreported snapshots and
 * announce one cluster when the points are close and unmarked; otherwise they hand off to
 * reportClusters, which splits the snapshots into runs. Shared state is the static
 * useTempCompensation flag, screen.alertList guarded by screen.alertListLock, and fields on each
 * alert.
 */
package com.obrivex.jbv1;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

// Static helpers for alert selection, clustering and announcement.
abstract class AlertHelpers {

    /**
     * When false, adjustForTemperature returns its input unchanged; being static, the setting
     * applies to every caller at once.
     */
    static boolean useTempCompensation;

    /**
     * Walks the history in order, skipping snapshots already marked enabled, and groups
     * consecutive eligible snapshots into runs; each run is announced as a cluster or, with one
     * point, as a single position with range 150.
     */
    private static void reportClusters(V1Screen screen, int msg, AlertRecord2 alert) {
        LatLngBounds.Builder report = new LatLngBounds.Builder();
        LatLngBounds.Builder cluster = new LatLngBounds.Builder();
        int cnt = 0;
        LatLng lastPos = null;
        // n is read once, so endLap is true only for the last index.
        int n = alert.history.alerts.size();
        for (int i = 0; i < n; i++) {
            boolean endLap = (i + 1 >= n);
            TargetSnapshot t = (TargetSnapshot) alert.history.alerts.get(i);
            if (t.enabled)
                continue;
            LatLng pos = new LatLng(t.left, t.top);
            // A snapshot is eligible when time is zero and it is not flagged; for msg 1 it must
            // also have firstTimestamp zero, while for msg 0 firstTimestamp is ignored.
            if (t.time == 0 && !t.flagged && (msg == 0 || t.firstTimestamp == 0)) {
                cnt++;
                report.include(pos);
                // The first point of a run goes into the cluster, unless it is the last snapshot,
                // in which case it is announced alone at once.
                if (cnt < 2) {
                    if (!endLap)
                        cluster.include(pos);
                    else {
                        if (alert.previousSource.isNotWrapped())
                            JBV1App.primaryDatabase.announceWithSource(msg, pos.latitude, pos.longitude, t.right, t.index, alert.previousSource.getTitle(), screen.mapWidth, 150, WeatherClient.getTemperatureCelsius());
                        else
                            JBV1App.primaryDatabase.announceAt(msg, pos.latitude, pos.longitude, t.right, t.index, screen.mapWidth, 150, WeatherClient.getTemperatureCelsius());
                    }
                } else {
                    // report already holds the current point, so this is the diagonal of the whole
                    // run so far. Example: A and B 100 m apart, C 400 m from them; at C the
                    // diagonal exceeds 300, so {A, B} is announced and a new run starts from C.
                    double dist = AlertMarker.builderDiagonalMeters(report);
                    if (dist <= 300)
                        cluster.include(pos);
                    // At the end of the list the cluster is announced and no reset follows.
                    if (dist > 300 || endLap) {
                        if (alert.previousSource.isNotWrapped())
                            announceClusterWithSource(msg, alert.frequencyPeak, alert.previousSource.getTitle(), cluster.build(), t.right);
                        else
                            announceCluster(screen, msg, alert.frequencyPeak, cluster.build(), t.right);
                        // The point that broke the 300 m limit becomes the first point of the new
                        // run, with cnt set to 1.
                        if (!endLap) {
                            report = new LatLngBounds.Builder();
                            cluster = new LatLngBounds.Builder();
                            cnt = 1;
                            report.include(pos);
                            cluster.include(pos);
                        }
                    }
                }
                lastPos = pos;
            } else if (cnt > 0) {
                if (cnt >= 2) {
                    if (alert.previousSource.isNotWrapped())
                        announceClusterWithSource(msg, alert.frequencyPeak, alert.previousSource.getTitle(), cluster.build(), t.right);
                    else
                        announceCluster(screen, msg, alert.frequencyPeak, cluster.build(), t.right);
                } else if (lastPos != null) {
                    if (alert.previousSource.isNotWrapped())
                        JBV1App.primaryDatabase.announceWithSource(msg, lastPos.latitude, lastPos.longitude, t.right, t.index, alert.previousSource.getTitle(), screen.mapWidth, 150, WeatherClient.getTemperatureCelsius());
                    else
                        JBV1App.primaryDatabase.announceAt(msg, lastPos.latitude, lastPos.longitude, t.right, t.index, screen.mapWidth, 150, WeatherClient.getTemperatureCelsius());
                }
                // Resetting both builders and the count means the next eligible snapshot starts a
                // fresh run.
                cnt = 0;
                lastPos = null;
                cluster = new LatLngBounds.Builder();
                report = new LatLngBounds.Builder();
            }
        }
    }

    /**
     * Announces the centre of the bounds, with range chosen from the bounds diagonal: up to 200 m
     * gives 150, up to 300 gives 200, up to 480 gives 250, up to 1000 gives 500, and anything
     * larger falls back to 250. Example: a 350 m diagonal gives 250. The width argument passed is
     * 0 and the source title is included.
     */
    private static void announceClusterWithSource(int msg, int level, String sourceLabel, LatLngBounds bounds, double angle) {
        LatLng midPos = bounds.getCenter();
        double distance = AlertMarker.boundsDiagonalMeters(bounds);
        int range;
        if (distance <= 200)
            range = 150;
        else if (distance <= 300)
            range = 200;
        else if (distance <= 480)
            range = 250;
        else if (distance <= 1000)
            range = 500;
        else
            range = 250;
        JBV1App.primaryDatabase.announceWithSource(msg, midPos.latitude, midPos.longitude, angle, level, sourceLabel, 0, range, WeatherClient.getTemperatureCelsius());
    }

    /**
     * Same centre and range bands as announceClusterWithSource, but passes screen.mapWidth and no
     * source label.
     */
    private static void announceCluster(V1Screen screen, int msg, int level, LatLngBounds bounds, double angle) {
        LatLng midPos = bounds.getCenter();
        double distance = AlertMarker.boundsDiagonalMeters(bounds);
        int range;
        if (distance <= 200)
            range = 150;
        else if (distance <= 300)
            range = 200;
        else if (distance <= 480)
            range = 250;
        else if (distance <= 1000)
            range = 500;
        else
            range = 250;
        JBV1App.primaryDatabase.announceAt(msg, midPos.latitude, midPos.longitude, angle, level, screen.mapWidth, range, WeatherClient.getTemperatureCelsius());
    }

    /**
     * Resets four flags, then picks a marker. In rankMode 0 a single findMarker lookup decides. In
     * other modes the candidates from getMarkers are tried in order: a whitelist marker (typeCode
     * -1) first, then typeCode 0 or mature typeCode 1 markers ranked against other alerts, and
     * finally immature typeCode 1 markers, which only store their id in timestamps[0] and leave
     * the result null.
     */
    static AlertMarker selectAlert(V1Screen screen, AlertRecord2 alert) {
        alert.isRelayed = false;
        alert.isHeld = false;
        alert.isPending = false;
        alert.isFavorite = false;
        AlertMarker selectedOverlay = null;
        // Wall-clock time at which the screen started, which is compared against lastSeenMillis to
        // decide recentEntry.
        long timestamp = screen.startMillis;
        if (screen.rankMode == 0) {
            selectedOverlay = JBV1App.primaryDatabase.findMarker(alert.bearing, alert.speed, alert.frequencyPeak, alert.isNew, alert.isAlerting, alert.timestamps);
            // The repeat check runs only for a non-whitelist match and a positive repeatLimit;
            // when getHistogram(alert, 6, 15) reports exceeds for the alert's strength with
            // repeatLimit + 1, the alert is held and no marker is returned.
            if (selectedOverlay != null && selectedOverlay.typeCode != -1 && screen.repeatLimit > 0) {
                CountHistogram hist = JBV1App.primaryDatabase.getHistogram(alert, 6, 15);
                if (hist != null && hist.exceeds(alert.strength, screen.repeatLimit + 1)) {
                    alert.isHeld = true;
                    alert.timestamps[0] = 0;
                    alert.isMatched = false;
                    selectedOverlay = null;
                }
            }
        } else {
            ArrayList<AlertMarker> list = JBV1App.primaryDatabase.getMarkers(alert);
            // With no candidates the alert is flagged isFavorite and the result stays null.
            if (list == null || list.isEmpty())
                alert.isFavorite = true;
            else {
                // Only the first whitelist marker is taken and marked seen; later ones fail the
                // null test.
                for (AlertMarker marker : list) {
                    if (selectedOverlay == null && marker.typeCode == -1) {
                        JBV1App.primaryDatabase.markSeen(marker.alertId, System.currentTimeMillis());
                        selectedOverlay = marker;
                    }
                }
                if (selectedOverlay == null) {
                    // histChecked keeps the histogram lookup to at most one per call, however many
                    // candidates qualify.
                    boolean histChecked = false;
                    for (AlertMarker marker : list) {
                        int cameraFreq;
                        // Temperature adjustment applies only when previousSource.isNotWrapped()
                        // is false; otherwise the stored sourceCode is compared as is.
                        if (alert.previousSource.isNotWrapped())
                            cameraFreq = marker.sourceCode;
                        else
                            cameraFreq = adjustForTemperature(marker.sourceCode, marker.temperature, WeatherClient.getTemperatureCelsius());
                        int diff = Math.abs(cameraFreq - alert.frequencyPeak);
                        // recentEntry adds one to the marker's age. Example: hitCount 2,
                        // recentEntry true and recentLimit 3 give age 3, enough for a typeCode 1
                        // marker.
                        boolean recentEntry = marker.lastSeenMillis <= timestamp;
                        int age = marker.hitCount + (recentEntry ? 1 : 0);

                        // typeCode 0 markers always qualify; typeCode 1 markers only once age
                        // reaches screen.recentLimit.
                        if (marker.typeCode == 0
                                || (marker.typeCode == 1 && age >= screen.recentLimit)) {
                            if (screen.repeatLimit > 0 && !histChecked) {
                                histChecked = true;
                                CountHistogram hist = JBV1App.primaryDatabase.getHistogram(alert, 6, 15);
                                if (hist != null && hist.exceeds(alert.strength, screen.repeatLimit + 1)) {
                                    alert.isHeld = true;
                                    alert.timestamps[0] = 0;
                                    alert.isMatched = false;
                                    selectedOverlay = null;
                                    // Breaking here with isHeld set also skips the fallback loop
                                    // below, so a held alert gets neither a marker nor a
                                    // timestamps[0] id.
                                    break;
                                }
                            }
                            boolean blocked = false;
                            if (screen.alertList != null) {
                                // The lock is held for the whole scan because rival alerts in the
                                // list may be detached from inside it.
                                synchronized (screen.alertListLock) {
                                    for (AlertRecord2 other : screen.alertList) {
                                        if (alert == other || !other.isReportable)
                                            continue;
                                        // A rival is another reportable alert with the same
                                        // previousTime whose lastSeenTime equals this marker's id,
                                        // which is how updateAlertState records an attached
                                        // marker.
                                        if (other.previousTime == alert.previousTime
                                                && other.lastSeenTime == marker.alertId) {
                                            int otherDiff = Math.abs(cameraFreq - other.frequencyPeak);
                                            // rankMode 3 compares how far each strength's
                                            // percentAbove lies from 50 and stops at the first
                                            // rival either way. Example: myPct 5, theirPct 20,
                                            // diff 4, otherDiff 2: 15 > 10 and -2 > -3, so this
                                            // alert wins. With no histogram both values are 0, so
                                            // this alert is blocked.
                                            if (screen.rankMode == 3) {
                                                double myPct = 0;
                                                double theirPct = 0;
                                                CountHistogram hist = JBV1App.primaryDatabase.getHistogramFor(marker.alertId, alert.longitude, 5);
                                                if (hist != null)
                                                    myPct = Math.abs(hist.percentAbove(alert.strength) - 50.0);
                                                if (hist != null)
                                                    theirPct = Math.abs(hist.percentAbove(other.strength) - 50.0);
                                                if ((theirPct - myPct > 10 && otherDiff - diff > -3)
                                                        || (diff < otherDiff && myPct < theirPct)) {
                                                    // The losing rival is detached by clearing its
                                                    // overlayView and lastSeenTime.
                                                    other.overlayView = null;
                                                    other.lastSeenTime = 0;
                                                } else
                                                    blocked = true;
                                                break;
                                            } else if (screen.rankMode == 1) {
                                                // rankMode 1 prefers the smaller frequency gap, with
                                                // ties going to the lower strength; a win keeps
                                                // scanning for further rivals, a loss stops the
                                                // scan.
                                                if (diff < otherDiff || (diff == otherDiff && alert.strength < other.strength)) {
                                                    other.overlayView = null;
                                                    other.lastSeenTime = 0;
                                                } else {
                                                    blocked = true;
                                                    break;
                                                }
                                            } else if (screen.rankMode == 2) {
                                                // rankMode 2 prefers the lower strength, with ties
                                                // going to the smaller frequency gap.
                                                if (alert.strength < other.strength ||
                                                        (alert.strength == other.strength && diff < otherDiff)) {
                                                    other.overlayView = null;
                                                    other.lastSeenTime = 0;
                                                } else {
                                                    blocked = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // An unblocked candidate is accepted; markSeen is called only for a
                            // recent entry.
                            if (!blocked) {
                                if (recentEntry)
                                    JBV1App.primaryDatabase.markSeen(marker.alertId, System.currentTimeMillis());
                                alert.isPending = false;
                                selectedOverlay = marker;
                                break;
                            }
                            // A blocked candidate leaves the alert pending and the loop tries the
                            // next one; a later acceptance clears the flag again.
                            alert.isPending = true;
                        }
                    }
                    // Fallback for immature typeCode 1 markers; here the temperature adjustment is
                    // applied regardless of previousSource.
                    if (selectedOverlay == null && !alert.isHeld) {
                        for (AlertMarker marker : list) {
                            int cameraFreq = adjustForTemperature(marker.sourceCode, marker.temperature, WeatherClient.getTemperatureCelsius());
                            int diff = Math.abs(cameraFreq - alert.frequencyPeak);
                            boolean recentEntry = marker.lastSeenMillis <= timestamp;
                            int age = marker.hitCount + (recentEntry ? 1 : 0);

                            if (marker.typeCode != 1 || age >= screen.recentLimit)
                                continue;
                            boolean blocked = false;
                            if (screen.alertList != null) {
                                synchronized (screen.alertListLock) {
                                    for (AlertRecord2 other : screen.alertList) {
                                        if (alert == other || !other.isReportable)
                                            continue;
                                        // Rivals here are alerts holding this marker's id in
                                        // timestamps[0]; a winner clears the rival's entry rather
                                        // than its overlay.
                                        if (other.previousTime == alert.previousTime
                                                && other.timestamps[0] == marker.alertId) {
                                            int otherDiff = Math.abs(cameraFreq - other.frequencyPeak);
                                            if (diff < otherDiff || (diff == otherDiff && alert.strength < other.strength)) {
                                                other.timestamps[0] = 0;
                                            } else {
                                                blocked = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!blocked) {
                                if (recentEntry)
                                    JBV1App.primaryDatabase.markSeen(marker.alertId, System.currentTimeMillis());
                                // Only the id is stored; selectedOverlay stays null, and
                                // updateAlertState treats a nonzero timestamps[0] as an immature
                                // match.
                                alert.timestamps[0] = marker.alertId;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The label is set when held and cleared only if it is this exact value, so other
        // detailKey values survive.
        if (alert.isHeld)
            alert.detailKey = "LPT SA";
        else if ("LPT SA".equals(alert.detailKey))
            alert.detailKey = "";
        return selectedOverlay;
    }

    // -273 marks an unknown temperature; then the value is returned unchanged.
    static int adjustForTemperature(int value, int refTemp, int currentTemp) {
        // Example with compensation on: value 10000, refTemp 30, currentTemp 20 give a factor of 1
        // + 10 × 0.00003 = 1.0003 and a result of 10003.
        if (!useTempCompensation || refTemp == -273 || currentTemp == -273)
            return value;
        return Math.round(value * (1.0f + (refTemp - currentTemp) * 0.00003f));
    }

    /**
     * Announces the alert's unreported snapshots with message 1, as one cluster or split into
     * runs, then marks every snapshot enabled so later calls skip them.
     */
    static void reportAlertGroup(V1Screen screen, AlertRecord2 alert) {
        LatLngBounds.Builder arrowPoints = new LatLngBounds.Builder();
        ArrayList<Long> idIndex = new ArrayList<>();
        int png = 0;
        int hits = 0;
        LatLng latLng = null;
        double total = 0;
        double totalCos = 0;
        try {
            for (TargetSnapshot t : (ArrayList<TargetSnapshot>) alert.history.alerts) {
                if (t.enabled)
                    continue;
                latLng = new LatLng(t.left, t.top);
                arrowPoints.include(latLng);
                // Headings are summed as unit vectors so that averaging works across north and
                // south. Example: 350 and 10 average to 0.
                double a = Math.toRadians(t.right);
                total += Math.sin(a);
                totalCos += Math.cos(a);
                hits++;
                // png counts snapshots with a nonzero time or firstTimestamp; any such snapshot
                // forces the per-run path.
                if (t.time != 0)
                    png++;
                if (t.firstTimestamp != 0)
                    png++;
            }
        } catch (Exception e) {
        }
        // With several points, one cluster is announced only when png is 0 and the bounds diagonal
        // is at most 480 m. With a single point, the angle and level come from alert.longitude and
        // alert.frequency, not from the snapshot.
        if (hits > 1) {
            LatLngBounds builder = arrowPoints.build();
            // atan2 returns -180 to 180, so negative means are shifted into 0 to 360; for example
            // -10 becomes 350.
            double an = Math.toDegrees(Math.atan2(total, totalCos));
            if (an < 0)
                an += 360;
            double mp = AlertMarker.distanceBetweenMeters(builder.northeast, builder.southwest);
            if (png == 0 && mp <= 480) {
                if (alert.previousSource.isNotWrapped())
                    announceClusterWithSource(1, alert.frequencyPeak, alert.previousSource.getTitle(), builder, an);
                else
                    announceCluster(screen, 1, alert.frequencyPeak, builder, an);
            } else
                reportClusters(screen, 1, alert);
        } else if (latLng != null) {
            if (alert.previousSource.isNotWrapped())
                JBV1App.primaryDatabase.announceWithSource(1, latLng.latitude, latLng.longitude, alert.longitude, alert.frequency, alert.previousSource.getTitle(), 0, 150, WeatherClient.getTemperatureCelsius());
            else
                JBV1App.primaryDatabase.announceAt(1, latLng.latitude, latLng.longitude, alert.longitude, alert.frequency, screen.mapWidth, 150, WeatherClient.getTemperatureCelsius());
        }
        // Every snapshot is marked, including those already enabled, so the loops above skip them
        // on the next call and nothing is announced twice.
        for (TargetSnapshot t : (ArrayList<TargetSnapshot>) alert.history.alerts)
            t.enabled = true;
    }

    /**
     * Returns true only when the screen speed exceeds 11, strengthFloor is below 9, the alert has
     * a positive lastSeenTime and an overlay, the separation between screen.heading and the
     * computed bearing to the marker is at least 100, strength is at least strengthFloor, and
     * sampleCount exceeds 4 or frontOffset exceeds 2. It sets or clears the "LPT DA" label to
     * match.
     */
    private static boolean isDistanceAlarm(V1Screen screen, AlertRecord2 target) {
        if (!(screen.currentSpeed > 11))
            return false;
        if (target == null || target.lastSeenTime <= 0 || screen.strengthFloor >= 9)
            return false;
        if (target.overlayView == null)
            return false;
        AlertMarker m = target.overlayView;
        double rel = AlertMarker.bearing(target.bearing, target.speed, m.latitude, m.longitude);
        double angle = AlertMarker.angularSeparation(screen.heading, rel);
        boolean ret = angle >= 100 && target.strength >= screen.strengthFloor
                && (target.sampleCount > 4 || target.frontOffset > 2);
        if (ret)
            target.detailKey = "LPT DA";
        else if ("LPT DA".equals(target.detailKey))
            target.detailKey = "";
        return ret;
    }

    /**
     * Per-update entry for one alert: may skip matching entirely, otherwise runs selectAlert and
     * updates learning, whitelist, removal and list-membership state from the result.
     */
    static void updateAlertState(V1Screen screen, AlertRecord2 alert, long timestamp) {
        if (alert == null)
            return;
        alert.isNotified = !screen.muteState;
        alert.isDrawn = !screen.holdEnabled || alert.isNotified;
        // With scanning off or paused, or a non-empty headerText, the alert is detached and no
        // matching happens.
        if (!screen.autoScan || !alert.headerText.equals("") || screen.scanPaused) {
            alert.lastSeenTime = 0;
            alert.isRelayed = false;
            return;
        }
        // Matching is skipped when nearDistance is below 25, the alert was matched before, and
        // either it is still inside its marker's radius or it is unattached and has moved less
        // than 25 m since the position saved below.
        if (screen.nearDistance < 25 && alert.firstSeenTime > 0L
                && (isNearLastAlert(alert) || (alert.lastSeenTime == 0
                && AlertMarker.haversineMeters(alert.minSpeed, alert.maxSpeed, alert.bearing, alert.speed) < 25.0)))
            return;
        AlertMarker overlay = selectAlert(screen, alert);
        alert.overlayView = overlay;
        alert.firstSeenTime = timestamp;
        // minSpeed and maxSpeed keep the position of this match for the movement test above.
        alert.minSpeed = alert.bearing;
        alert.maxSpeed = alert.speed;
        if (overlay == null) {
            alert.lastSeenTime = 0;
            alert.isRelayed = false;
            // A zero timestamps[0] means no immature marker was chosen, so a hit is recorded and
            // its count becomes hitCount.
            if (alert.timestamps[0] == 0) {
                long now = System.currentTimeMillis();
                int l = JBV1App.primaryDatabase.recordHit(alert, screen.useAlternateLevels ? AlertLevels.ALTERNATE : AlertLevels.STANDARD, now);
                alert.hitCount = l;
                // A removed alert is silenced once, which clears pinning and matching and also
                // fails the filter below.
                if (!alert.isSilenced && alert.isRemoved) {
                    alert.isSilenced = true;
                    alert.isPinned = false;
                    alert.isMatched = false;
                }
                // Each category flag passes only when the screen allows it, and some also pass
                // when isVisibleOnMap is set.
                boolean passedFilter = alert.isNew && !alert.isSilenced
                        && alert.barStrength <= screen.maxBarStrength && !alert.isHeld
                        && (!alert.isRecentlySeen || alert.isVisibleOnMap)
                        && (!alert.isAlerting || screen.allowPrimaryBand || alert.isVisibleOnMap)
                        && (!alert.isLocked || screen.allowSecondaryBand)
                        && (!alert.isRecorded || screen.allowHeat)
                        && (!alert.isCustom || screen.allowCustom)
                        && (!alert.isRepeating || screen.allowLaser);
                if (l > 0 && passedFilter) {
                    // A passing alert for which isSpecialKaBand(10000) holds is silenced instead
                    // of learned.
                    if (alert.isSpecialKaBand(10000)) {
                        alert.isMatched = false;
                        alert.isPinned = false;
                        alert.isSilenced = true;
                        if ("Learning".equals(alert.detailKey))
                            alert.detailKey = "";
                    } else {
                        // Learning is applied unless disabled without an override.
                        if (!screen.learningDisabled || screen.learningOverride) {
                            alert.isPinned = true;
                            alert.isMatched = true;
                            alert.detailKey = "Learning";
                        }
                    }
                } else {
                    alert.isMatched = false;
                    if ("Learning".equals(alert.detailKey))
                        alert.detailKey = "";
                }
                // For new alerts only, isConfirmed follows whether holdCount is positive.
                if (alert.isNew) {
                    alert.isConfirmed = screen.holdCount > 0;
                }
            } else {
                // An immature marker id is held, so hitCount restarts at 1 and learning is shown
                // unless the alert was removed.
                alert.hitCount = 1;
                alert.isConfirmed = false;
                if (!alert.isRemoved) {
                    alert.isMatched = true;
                    alert.detailKey = "Learning";
                }
            }
        } else {
            // Attaching a marker clears any immature id and learning state.
            alert.timestamps[0] = 0;
            alert.isMatched = false;
            alert.hitCount = 1;
            alert.isConfirmed = false;
            // For a removed alert the matched marker is deleted from the database and the alert
            // detached.
            if (alert.isRemoved) {
                JBV1App.primaryDatabase.removeAlert(overlay.alertId);
                alert.overlayView = null;
                alert.lastSeenTime = 0;
                alert.isRelayed = false;
            } else {
                alert.overlayTarget = overlay;
                // lastSeenTime holds the marker id, the value selectAlert compares rivals against;
                // whitelist matches store it negated and take the WHITELIST label, while others
                // may be zeroed by isDistanceAlarm.
                long now = alert.lastSeenTime = overlay.alertId;
                if (overlay.typeCode == -1) {
                    alert.lastSeenTime = -now;
                    alert.detailKey = "WHITELIST";
                } else {
                    alert.detailKey = "";
                    alert.isRelayed = isDistanceAlarm(screen, alert);
                    if (alert.isRelayed)
                        alert.lastSeenTime = 0;
                }
                // Only attached alerts join screen.alertList, and isEnabled keeps an alert from
                // being added twice.
                if (alert.lastSeenTime != 0 && !alert.isEnabled) {
                    synchronized (screen.alertListLock) {
                        screen.alertList.add(alert);
                    }
                    alert.isEnabled = true;
                }
            }
        }
    }

    /**
     * Like reportAlertGroup but with message 0; only time counts toward png, and distinct
     * firstTimestamp values are collected so those database entries can be removed after
     * announcing.
     */
    static void announceAlertsWithIds(V1Screen screen, AlertRecord2 alert) {
        LatLngBounds.Builder arrowPoints = new LatLngBounds.Builder();
        ArrayList<Long> idIndex = new ArrayList<>();
        int png = 0;
        int hits = 0;
        LatLng latLng = null;
        double total = 0;
        double totalCos = 0;
        for (TargetSnapshot t : (ArrayList<TargetSnapshot>) alert.history.alerts) {
            if (t.enabled)
                continue;
            latLng = new LatLng(t.left, t.top);
            arrowPoints.include(latLng);
            double a = Math.toRadians(t.right);
            total += Math.sin(a);
            totalCos += Math.cos(a);
            hits++;
            if (t.time != 0)
                png++;
            if (t.firstTimestamp != 0) {
                boolean found = false;
                // Linear scan keeps idIndex free of duplicates, so each id is removed once.
                for (long id : idIndex) {
                    if (t.firstTimestamp == id) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    idIndex.add(t.firstTimestamp);
            }
        }
        if (hits > 1) {
            LatLngBounds builder = arrowPoints.build();
            double an = Math.toDegrees(Math.atan2(total, totalCos));
            if (an < 0)
                an += 360;
            double mp = AlertMarker.distanceBetweenMeters(builder.northeast, builder.southwest);
            if (png == 0 && mp <= 480) {
                if (alert.previousSource.isNotWrapped())
                    announceClusterWithSource(0, alert.frequencyPeak, alert.previousSource.getTitle(), builder, an);
                else
                    announceCluster(screen, 0, alert.frequencyPeak, builder, an);
            } else
                reportClusters(screen, 0, alert);
        } else if (latLng != null) {
            if (alert.previousSource.isNotWrapped())
                JBV1App.primaryDatabase.announceWithSource(0, latLng.latitude, latLng.longitude, alert.longitude, alert.frequency, alert.previousSource.getTitle(), 0, 150, WeatherClient.getTemperatureCelsius());
            else
                JBV1App.primaryDatabase.announceAt(0, latLng.latitude, latLng.longitude, alert.longitude, alert.frequency, screen.mapWidth, 150, WeatherClient.getTemperatureCelsius());
        }
        for (TargetSnapshot t : (ArrayList<TargetSnapshot>) alert.history.alerts)
            t.enabled = true;
        // Each removal is attempted separately, so a failure on one id does not stop the rest.
        for (long id : idIndex) {
            try {
                JBV1App.primaryDatabase.removeAlert(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects distinct nonzero time and firstTimestamp values from every snapshot, including
     * enabled ones, and removes each from the database; sharing one list means a value present in
     * both fields is removed once.
     */
    static void whitelistAlerts(AlertRecord2 alert) {
        ArrayList<Long> idIndex = new ArrayList<>();
        for (TargetSnapshot t : (ArrayList<TargetSnapshot>) alert.history.alerts) {
            if (t.time != 0) {
                boolean found = false;
                for (long id : idIndex) {
                    if (t.time == id) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    idIndex.add(t.time);
            }
            if (t.firstTimestamp != 0) {
                boolean found = false;
                for (long id : idIndex) {
                    if (t.firstTimestamp == id) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    idIndex.add(t.firstTimestamp);
            }
        }
        for (long id : idIndex) {
            try {
                JBV1App.primaryDatabase.removeAlert(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when an overlay is attached and the alert's position lies within that overlay's
     * radius.
     */
    static boolean isNearLastAlert(AlertRecord2 alert) {
        if (alert.overlayView != null)
            return AlertMarker.haversineMeters(alert.overlayView.latitude, alert.overlayView.longitude, alert.bearing, alert.speed) <= alert.overlayView.radius;
        return false;
    }
}
