/*
 * Keeps the tracked alert records for one V1Screen and reconciles each incoming batch of alert
 * data with them. updateAlerts is the main entry. It trims the batch, hands over any pending alert
 * and binds incoming entries to existing records through several matching passes, keyed by the
 * entry's index. It then creates records for whatever is left unmatched, runs processAlertMatches
 * to tag paired or grouped signals, refreshes and expires records, marks unrefreshed ones
 * inactive, sorts the list and refreshes the alert bar. All of this state lives in the alerts list
 * and in fields of the owning screen, which the mute helpers and serviceAlertTimers also read and
 * change.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.util.SparseArray;

import com.esplibrary.data.AlertData;
import com.esplibrary.data.Direction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the alert records for a screen and applies the matching, tagging, muting and expiry rules
 * to them; every method works on the same alerts list.
 */
class AlertList {
    /**
     * Owning screen; its settings (limits, tolerances, timeouts, detector thresholds) are read
     * here and its flags such as priorityChanged and lastAlertCount are written back.
     */
    private V1Screen screen;
    /**
     * Raw list of AlertRecord2 objects; every loop casts its elements, and updateAlerts returns
     * this same instance rather than a copy.
     */
    ArrayList alerts;

    public AlertList(V1Screen parent) {
        screen = parent;
        alerts = new ArrayList();
    }

    /**
     * Runs three detectors over the current records: GM pairing between the 24060–24093 and
     * 24160–24193 ranges, Honda grouping in 24194–24219 and Mazda tagging in 24123–24125. Each
     * detector sets tags and raises screen.priorityChanged when it tags a priority source. It also
     * clears tags that no longer apply. updateAlerts calls it after matching and before the
     * display refresh.
     */
    void processAlertMatches(final long timestamp) {
        // run through the alerts found to detect artifact GM alerts not tied to a BSM + alert
        if (alerts.size() > 1 && screen.frontStrengthMax > 1) {
            // Pairing needs at least two records and a positive frontStrengthMax above 1;
            // otherwise no GM links are created or undone in this call.
            for (Object ob1 : alerts) {
                AlertRecord2 alertsFoundData = (AlertRecord2) ob1;
                // A record in the lower range looks for an upper-range partner.
                if (alertsFoundData.frequency >= 24060 && alertsFoundData.frequency <= 24093) {
                    if (alertsFoundData.isReportable) {
                        // Only a record weaker than frontStrengthMax with lastSeenTime of 0 can be
                        // paired; a record failing this test loses an existing lock in the else
                        // branch below.
                        if (alertsFoundData.strength < screen.frontStrengthMax && alertsFoundData.lastSeenTime == 0) {
                            // Pairing is retried only when the record has no live partner: no
                            // link, a partner that is no longer reportable, or a partner whose
                            // lastSeenTime is set.
                            if (alertsFoundData.nextRecord == null || !alertsFoundData.nextRecord.isReportable || alertsFoundData.nextRecord.lastSeenTime != 0) {
                                boolean matched = false;
                                for (Object ob2 : alerts) {
                                    AlertRecord2 newAlertsFound = (AlertRecord2) ob2;
                                    if (newAlertsFound.frequency >= 24160 && newAlertsFound.frequency <= 24193) {
                                        // With an earlier partner, a new candidate must have a
                                        // frequencyPeak within 7 of it. For example, an old
                                        // partner at 24170 accepts a candidate at 24177
                                        // (difference 7) but rejects one at 24178.
                                        if (alertsFoundData.nextRecord == null || Math.abs(alertsFoundData.nextRecord.frequencyPeak - newAlertsFound.frequencyPeak) < 8) {
                                            // On success matchAlertPair links both records through
                                            // linkGmAlerts.
                                            matched = matchAlertPair(alertsFoundData, newAlertsFound);
                                        }
                                        // The break sits inside the range check, so the scan stops
                                        // at the first upper-range candidate that linked.
                                        if (matched)
                                            break;
                                    }
                                }

                                // reset this alert if it is an artifact
                                if (!matched && alertsFoundData.isLocked && !screen.repeatSuppressed) {
                                    // Passing true also clears any other record's nextRecord
                                    // pointing here, so a stale partner does not keep pointing at
                                    // this record.
                                    resetAlert(alertsFoundData, true);
                                }
                            }
                        } else {
                            // A lower-range record that became too strong or was seen again drops
                            // its lock and its links.
                            if (alertsFoundData.isLocked)
                                resetAlert(alertsFoundData, true);
                        }
                    }
                } else if (alertsFoundData.frequency >= 24160 && alertsFoundData.frequency <= 24193) {
                    if (alertsFoundData.isReportable) {
                        // detect BSM by looking for a matching GM alert
                        if (alertsFoundData.strength < screen.frontStrengthMax && alertsFoundData.lastSeenTime == 0) {
                            if (alertsFoundData.nextRecord == null || !alertsFoundData.nextRecord.isReportable || alertsFoundData.nextRecord.lastSeenTime != 0) {
                                boolean matched = false;
                                for (Object ob2 : alerts) {
                                    AlertRecord2 newAlertsFound = (AlertRecord2) ob2;
                                    // Unlike the lower-range branch, the candidate partner here
                                    // must also have lastSeenTime of 0.
                                    if (newAlertsFound.lastSeenTime == 0 && newAlertsFound.frequency >= 24060 && newAlertsFound.frequency <= 24093) {
                                        if (alertsFoundData.nextRecord == null || Math.abs(alertsFoundData.nextRecord.frequencyPeak - newAlertsFound.frequencyPeak) < 8) {
                                            // The upper record is passed first, so matchAlertPair
                                            // checks the lower record's reportability and strength
                                            // before linking.
                                            matched = matchAlertPair(alertsFoundData, newAlertsFound);
                                        }
                                        if (matched) break;
                                    }
                                }

                                // reset this alert if it is an artifact
                                if (!matched && alertsFoundData.isLocked && !screen.repeatSuppressed) {
                                    // A locked upper record left without a partner is unlocked
                                    // unless repeat suppression is active.
                                    resetAlert(alertsFoundData, true);
                                }
                            }
                        } else {
                            if (alertsFoundData.isLocked)
                                resetAlert(alertsFoundData, true);
                        }
                    }
                }
            }
        }

        // In fixed mode a Honda tag needs at least two qualifying records at once; in normal mode
        // each record is judged on its own.
        if (screen.isFixedMode) {
            // detect Honda in fixed mode
            if (screen.hondaMaxStrength > 1) {
                // A record qualifies only if lastTime is at or after timestamp minus hondaSince.
                // With timestamp 10000 and hondaSince 3000 the offset is 7000, so lastTime 7500
                // qualifies and 6000 does not. A hondaSince of 0 removes the time window.
                long offset = timestamp - screen.hondaSince;
                int hondaCount = 0;
                // First pass counts the qualifying records, so the second pass can require a
                // group.
                for (Object ob1 : alerts) {
                    AlertRecord2 alertRecord = (AlertRecord2) ob1;
                    if (alertRecord.isReportable && alertRecord.frequency >= 24194 && alertRecord.frequency <= 24219 && alertRecord.strength < screen.hondaMaxStrength && (screen.hondaSince == 0 || alertRecord.lastTime >= offset)) {
                        ++hondaCount;
                    }
                }

                for (Object ob1 : alerts) {
                    AlertRecord2 alertRecord = (AlertRecord2) ob1;
                    if (alertRecord.isReportable) {
                        // Same test as the counting pass plus hondaCount > 1, so a single
                        // qualifying record is never tagged in fixed mode.
                        if (hondaCount > 1 && alertRecord.frequency >= 24194 && alertRecord.frequency <= 24219 && alertRecord.strength < screen.hondaMaxStrength && (screen.hondaSince == 0 || alertRecord.lastTime >= offset)) {
                            // isRecorded guards the tagging, so the snooze, icon and priority
                            // change happen once per record rather than on every batch.
                            if (!alertRecord.isRecorded) {
                                alertRecord.isSnoozed = true;
                                alertRecord.isRecorded = true;
                                alertRecord.iconName = "HONDA?";
                                if (alertRecord.previousSource.isPriority())
                                    screen.priorityChanged = true;
                            }
                        } else {
                            // A tagged record that stops qualifying is reset without clearing
                            // references, leaving GM links held by other records intact.
                            if (alertRecord.isRecorded)
                                resetAlert(alertRecord, false);
                        }
                    }
                }
            }
        } else {
            // detect Honda in normal mode
            if (screen.hondaMaxStrength > 1) {
                // Same time window as in fixed mode; here hasStrongSignal(hondaSince) can also
                // qualify a record outside it.
                long offset = timestamp - screen.hondaSince;
                for (Object ob1 : alerts) {
                    AlertRecord2 alertRecord = (AlertRecord2) ob1;
                    if (alertRecord.isReportable) {
                        if (alertRecord.frequency >= 24194 && alertRecord.frequency <= 24219 && alertRecord.strength < screen.hondaMaxStrength) {
                            if (alertRecord.hasStrongSignal(screen.hondaSince) || screen.hondaSince == 0 || alertRecord.lastTime >= offset) {
                                if (!alertRecord.isRecorded) {
                                    alertRecord.isSnoozed = true;
                                    alertRecord.isRecorded = true;
                                    alertRecord.iconName = "HONDA?";
                                    if (alertRecord.previousSource.isPriority()) {
                                        screen.priorityChanged = true;
                                    }
                                }
                            } else {
                                // Record is still in range and weak enough but outside the time
                                // window, so its Honda tag is removed.
                                if (alertRecord.isRecorded) {
                                    resetAlert(alertRecord, false);
                                }
                            }
                        } else {
                            // Record left the range or reached hondaMaxStrength, so its Honda tag
                            // is removed.
                            if (alertRecord.isRecorded) {
                                resetAlert(alertRecord, false);
                            }
                        }
                    }
                }
            }
        }

        // detect Mazda regardless of fixed or normal mode
        if (screen.mazdaFrontStrengthMax > 1 || screen.mazdaRearStrengthMax > 1) {
            // Mazda uses mazdaTimeout as its window in the same way Honda uses hondaSince; a value
            // of 0 disables the window.
            long offset = timestamp - screen.mazdaTimeout;
            for (Object ob1 : alerts) {
                AlertRecord2 alertRecord = (AlertRecord2) ob1;
                if (alertRecord.isReportable) {
                    if (alertRecord.frequency >= 24123 && alertRecord.frequency <= 24125) {
                        // && binds tighter than ||, so a Front record is tested against
                        // mazdaFrontStrengthMax and a record with any other direction against
                        // mazdaRearStrengthMax.
                        if (alertRecord.strength < screen.mazdaFrontStrengthMax && alertRecord.signalDirection == Direction.Front || alertRecord.strength < screen.mazdaRearStrengthMax && alertRecord.signalDirection != Direction.Front) {
                            if (screen.mazdaTimeout == 0 || alertRecord.lastTime >= offset) {
                                // isCustom marks the Mazda tag and stops re-tagging on later
                                // batches.
                                if (!alertRecord.isCustom) {
                                    alertRecord.isSnoozed = true;
                                    alertRecord.isCustom = true;
                                    alertRecord.iconName = "MAZDA?";
                                    if (alertRecord.previousSource.isPriority())
                                        screen.priorityChanged = true;
                                }
                            } else {
                                // Outside the window the Mazda tag is removed.
                                if (alertRecord.isCustom)
                                    resetAlert(alertRecord, false);
                            }
                        } else {
                            // Too strong for its direction's limit, so the Mazda tag is removed.
                            if (alertRecord.isCustom)
                                resetAlert(alertRecord, false);
                        }
                    } else {
                        // Frequency is outside the Mazda range, so any earlier Mazda tag is
                        // removed.
                        if (alertRecord.isCustom)
                            resetAlert(alertRecord, false);
                    }
                }
            }
        }
    }

    /**
     * Succeeds when the second record is reportable, weaker than frontStrengthMax, and either has
     * no partner or a partner that is no longer reportable; on success both records are linked as
     * a GM pair. Returns false without touching either record otherwise.
     */
    boolean matchAlertPair(AlertRecord2 alertFirst, AlertRecord2 alertSecond) {
        boolean matched;
        if (alertSecond.isReportable && alertSecond.strength < screen.frontStrengthMax) {
            AlertRecord2 partner = alertSecond.nextRecord;
            matched = true;
            if (partner != null) {
                // If reading the partner throws, the exception is logged and matched keeps its
                // earlier value of true.
                try {
                    matched = !partner.isReportable;
                } catch (Exception ex) {
                    Log.e("AlertList", "matchBSM", ex);
                }
            }
            if (matched) {
                linkGmAlerts(alertFirst, alertSecond);
            }
        } else {
            matched = false;
        }
        return matched;
    }

    // Mute every active alert that is not muted yet
    public void muteAll() {
        // Closed alerts are skipped; screen.muteAlert does the muting. An exception ends the loop
        // early and is only logged.
        try {
            for (Object ob1 : alerts) {
                AlertRecord2 alertRecord = (AlertRecord2) ob1;
                if (alertRecord.isReportable && !alertRecord.isClosed) {
                    screen.muteAlert(alertRecord);
                }
            }
        } catch (Exception ex) {
            Log.e("AlertList", "muteAll error");
        }
    }

    // Flag every active alert as muted on the V1
    public void muteAllSilently() {
        // Sets the muted state on the record itself (audio treated as played, fadeCount 8) without
        // calling screen.muteAlert; closed alerts are included.
        try {
            for (Object ob1 : alerts) {
                AlertRecord2 alertRecord = (AlertRecord2) ob1;
                if (alertRecord.isReportable) {
                    alertRecord.isAudioPlayed = true;
                    alertRecord.fadeCount = 8;
                }
            }
        } catch (Exception ex) {
            Log.e("AlertList", "V1muteAll error");
        }
    }

    // Mute all alerts coming in before the specified mute time
    public void muteAllBefore(final long muteTime) {
        // Only alerts whose lastTime is strictly before muteTime are muted; an alert updated
        // exactly at muteTime stays audible.
        try {
            for (Object ob1 : alerts) {
                AlertRecord2 alertRecord = (AlertRecord2) ob1;
                if (alertRecord.isReportable && !alertRecord.isClosed && alertRecord.lastTime < muteTime) {
                    screen.muteAlert(alertRecord);
                }
            }
        } catch (Exception ex) {
            Log.e("AlertList", "muteAllBeforeTimer error");
        }
    }

    /**
     * Reopens reportable alerts only, but clears the audio flag and fadeCount on every record,
     * inactive ones included.
     */
    public void unmuteAll() {
        try {
            for (Object ob1 : alerts) {
                AlertRecord2 alertRecord = (AlertRecord2) ob1;
                if (alertRecord.isReportable) {
                    alertRecord.isClosed = false;
                }
                alertRecord.isAudioPlayed = false;
                alertRecord.fadeCount = 0;
            }
        } catch (Exception ex) {
            Log.e("AlertList", "unmuteAll error");
        }
    }

    /**
     * Orders by Direction ordinal, highest first; fixed-mode trimming sorts with it so removal
     * walks the list in that order.
     */
    private static int compareByDirection(AlertDataWrapper v1, AlertDataWrapper v2) {
        // Sorts by descending direction ordinal
        return Integer.compare(v2.getDirection().ordinal(), v1.getDirection().ordinal());
    }

    // Reconciles the incoming alert data with the tracked alerts
    public ArrayList updateAlerts(List list, final long timeNow) {
        // Maps an incoming entry's index to the record bound to it in this call; a present key
        // means that entry is already taken, and every later pass skips taken indexes.
        SparseArray<AlertRecord2> activeAlerts = new SparseArray<>();

        // Drop nulls and excess strength 1 alerts in fixed mode, bad alerts otherwise
        if (list.size() > 0) {
            // Fixed mode caps the number of weak alerts per band, while standard mode drops bad
            // entries and whole bursts.
            if (screen.isFixedMode) {
                // Clean up list in fixed mode
                int stKa = 0;      // Ka alerts at strength 1
                int stK = 0;       // K alerts at strength 1
                int stX = 0;       // X alerts at strength 1
                // Totals per band include all strengths; the st* counters above count only
                // strength-1 entries.
                int countKa = 0;
                int countK = 0;
                int countX = 0;
                int nullCount = 0;
                // Entries that are none of Ka, K or X are counted in no band.
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (alertInfo != null) {
                        if (alertInfo.isKa()) {
                            ++countKa;
                            if (alertInfo.getBargraphStrength(alertInfo.getDirection()) == 1)
                                ++stKa;
                        } else if (alertInfo.isK()) {
                            ++countK;
                            if (alertInfo.getBargraphStrength(alertInfo.getDirection()) == 1)
                                ++stK;
                        } else if (alertInfo.isX()) {
                            ++countX;
                            if (alertInfo.getBargraphStrength(alertInfo.getDirection()) == 1)
                                ++stX;
                        }
                    } else
                        ++nullCount;
                }

                // Remove any null records found
                if (nullCount > 0) {
                    // Nulls are removed after counting, so the counters reflect only non-null
                    // entries.
                    Log.d("AlertList", "removing " + nullCount + " nulls");
                    try {
                        Iterator<Object> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next() == null) {
                                iterator.remove();
                            }
                        }
                    } catch (Exception p_ex) {
                        // ignore
                    }
                }

                // Filter out excess alert limit
                int totalLimit = screen.kaLimit + screen.kLimit + screen.xLimit;
                // Trimming is considered only when at least one band limit is set.
                if (totalLimit > 0) {
                    // A band is trimmed only when its limit is above 4 and its strength-1 count
                    // reaches the limit. With kaLimit 6 and 7 weak Ka alerts removeKa is true;
                    // with kaLimit 4 it is never true.
                    boolean removeKa = screen.kaLimit > 4 && stKa >= screen.kaLimit;
                    boolean removeK = screen.kLimit > 4 && stK >= screen.kLimit;
                    boolean removeX = screen.xLimit > 4 && stX >= screen.xLimit;
                    if (removeKa || removeK || removeX) {
                        // Sorting changes the caller's list in place.
                        list.sort((Comparator<AlertDataWrapper>) (v1, v2) -> compareByDirection(v1, v2));
                        Iterator<AlertDataWrapper> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            AlertDataWrapper alertRecord = iterator.next();
                            // Priority entries and entries stronger than 1 are never trimmed.
                            if (alertRecord.isPriority())
                                continue;
                            if (alertRecord.getBargraphStrength(alertRecord.getDirection()) != 1)
                                continue;
                            if (alertRecord.isKa() && removeKa) {
                                // Removal goes on while the band total stays above zero after
                                // decrementing, so at least one entry of the band survives. With 7
                                // Ka entries, all weak, the first 6 are removed and the last is
                                // kept. With 8 entries of which one is strong, all 7 weak ones go.
                                if (--countKa > 0)
                                    iterator.remove();
                            } else if (alertRecord.isK() && removeK) {
                                if (--countK > 0)
                                    iterator.remove();
                            } else if (alertRecord.isX() && removeX) {
                                if (--countX > 0)
                                    iterator.remove();
                            }
                        }
                    }
                }
            } else {
                // Clean up list in standard mode
                boolean isBurstMode = false;
                // Burst detection applies only within burstWindowMs of screen.burstStartTime.
                if (screen.burstWindowMs > 0 && timeNow - screen.burstStartTime < screen.burstWindowMs) {
                    int ka16 = 0;
                    int ka24 = 0;
                    for (Object ob1 : list) {
                        AlertData alertData;
                        // Entries that fail the cast or the frequency lookup are ignored for the
                        // burst counts.
                        try {
                            alertData = (AlertData) ob1;
                            if (alertData != null) {
                                int freq = JBV1Util.getAlertFrequency(alertData);
                                if (freq > 11_000 && freq < 15_000)
                                    ++ka16;
                                else if (freq > 30_000)
                                    ++ka24;
                            }
                        } catch (Exception p_ex) {
                            //ignore
                        }
                    }
                    // More than 4 entries in the first counted range or more than 9 above 30000
                    // mark a burst.
                    isBurstMode = ka16 > 4 || ka24 > 9;
                }

                // During a burst every entry is removed, leaving an empty batch; otherwise only
                // nulls and entries above 37000 are dropped.
                Iterator<AlertData> iterator = list.iterator();
                while (iterator.hasNext()) {
                    AlertData alertDataTmp = iterator.next();
                    if (alertDataTmp == null || isBurstMode || JBV1Util.getAlertFrequency(alertDataTmp) > 37_000) {
                        Log.d("AlertList", "removing bad alert");
                        iterator.remove();
                    }
                }
            }
        }

        // Count after cleanup; its difference from the previous call's count (saved at the end of
        // this method) chooses the matching strategy below.
        final int alertCount = list.size();
        final int alertCountDiff = alertCount - screen.lastAlertCount;
        // Priority flags start clear for every batch; the detectors and the final steps set them
        // again.
        screen.priorityChanged = false;
        screen.priorityRepeatCount = 0;

        // The pending alert is handed over only outside fixed mode.
        if (!screen.isFixedMode) {
            // Hand over the pending alert, if any
            synchronized (screen.alertMonitor) {
                if (screen.pendingAlert != null) {
                    // In record-update mode the pending record is refreshed in place and stays
                    // pending; it is neither added to alerts nor cleared here.
                    if (screen.useRecordUpdate) {
                        screen.pendingAlert.previousTime = timeNow;
                        AlertRecords.updateAlertSignal(screen, screen.pendingAlert, timeNow);
                        AlertRecords.refreshAlertRecord(screen, screen.pendingAlert, timeNow);
                    } else {
                        // Otherwise it joins the list as an inactive record stamped with this
                        // batch's time, unless discarded, and the pending slot is emptied.
                        screen.pendingAlert.firstTime = timeNow;
                        screen.pendingAlert.isReportable = false;
                        if (!screen.pendingAlert.isDiscarded)
                            alerts.add(screen.pendingAlert);
                        screen.pendingAlert = null;
                    }
                }
            }
        }

        // if this is not the first alert on the list, then get previous alert indexes and reconcile
        if (alerts.isEmpty()) {
            // With no tracked records every incoming entry becomes a new record and no matching is
            // attempted.
            if (alertCount > 0) {
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    AlertRecord2 newAlert = AlertRecords.newAlertRecord(screen, alertInfo, timeNow);
                    alerts.add(newAlert);
                }
            }
        } else {
            // first set all the full set alert indexes
            if (alertCount > 0) {
                // Exact pass: a wrapped entry claims the reportable record with the same
                // sourceIndex and the same frequency.
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        for (Object ob2 : alerts) {
                            AlertRecord2 newAlert = (AlertRecord2) ob2;
                            // Records whose previous source is not wrapped are matched only by
                            // title further down.
                            if (newAlert.previousSource.isNotWrapped() || !newAlert.isReportable || newAlert.sourceIndex != index || newAlert.frequency != JBV1Util.getAlertFrequency(alertInfo)) {
                                continue;
                            }

                            newAlert.previousSource = alertInfo;
                            // Binding a record always sets previousSource, sourceCount and
                            // previousTime to this batch. previousTime equal to timeNow marks the
                            // record as taken for the later passes.
                            newAlert.sourceCount = alertCount;
                            newAlert.previousTime = timeNow;
                            activeAlerts.put(index, newAlert);
                            break;
                        }
                    }
                }
            }

            // Equal list sizes: tolerance match at the same index first, then a neighbour search,
            // then reuse of inactive records.
            if (alertCountDiff == 0) {              // start of routine to match id's on equal length lists
                // Align this set of alerts to the previous set
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        if (activeAlerts.indexOfKey(index) < 0) {
                            for (Object ob2 : alerts) {
                                AlertRecord2 newAlert = (AlertRecord2) ob2;
                                if (newAlert.previousSource.isNotWrapped()) {
                                    continue;
                                }
                                // match an active alert at the same index within the frequency tolerances
                                if (!newAlert.isReportable || newAlert.previousTime >= timeNow || newAlert.sourceIndex != index) {
                                    continue;
                                }
                                int freqTolerance;
                                int secondaryTolerance;

                                // fixed tolerances when both frequencies are in the isInBand24 range
                                if (JBV1Util.isInBand24(JBV1Util.getAlertFrequency(alertInfo)) && JBV1Util.isInBand24(newAlert.frequency)) {
                                    secondaryTolerance = 25;
                                    freqTolerance = 20;
                                } else {
                                    freqTolerance = screen.isFixedMode ? 1 : screen.freqTolerance;
                                    secondaryTolerance = screen.isFixedMode ? 1 : screen.secondaryTolerance;
                                }

                                // Both the primary and the secondary difference must be within
                                // tolerance.
                                if (newAlert.getFrequencyDifference(alertInfo) > freqTolerance
                                        || newAlert.getSecondaryFrequencyDifference(alertInfo) > secondaryTolerance) {
                                    continue;
                                }

                                newAlert.previousSource = alertInfo;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                                break;
                            }
                        }
                    }
                }

                // Find any holes in the full sequence by searching the neighbouring
                // positions for an unmatched alert of the same frequency
                for (Object ob1 : alerts) {
                    AlertRecord2 oldAlert = (AlertRecord2) ob1;
                    if (oldAlert.previousSource.isNotWrapped() || !oldAlert.isReportable || oldAlert.previousTime >= timeNow) {
                        continue;
                    }
                    // Indexes are 1-based positions in the batch: index k is read from list.get(k
                    // - 1).
                    int indexNew = oldAlert.sourceIndex + 1;
                    int indexOld = oldAlert.sourceIndex - 1;
                    // Clamps the lower start so the first lookup stays inside the batch.
                    if (indexOld > alertCount)
                        indexOld = alertCount;
                    boolean active = true;
                    int altIndex = 0;

                    // At each step the lower neighbour is tried before the upper one. With
                    // sourceIndex 3 and 5 entries it checks 2, then 4, then 1, then 5, and stops
                    // when neither side is in range.
                    while (altIndex == 0 && active) {
                        // if both indexes are in range then scan for existing index
                        if (indexOld > 0 && indexOld <= alertCount && activeAlerts.indexOfKey(indexOld) < 0 && JBV1Util.getAlertFrequency((AlertData) list.get(indexOld - 1)) == oldAlert.frequency)
                            altIndex = indexOld;
                        else if (indexNew <= alertCount && activeAlerts.indexOfKey(indexNew) < 0 && JBV1Util.getAlertFrequency((AlertData) list.get(indexNew - 1)) == oldAlert.frequency)
                            altIndex = indexNew;

                        if (altIndex > 0) {
                            // found an alternate match to the existing hole
                            AlertDataWrapper alertInfo = (AlertDataWrapper) list.get(altIndex - 1);
                            // The record moves to the entry's own index and is stored under it.
                            oldAlert.sourceIndex = alertInfo.getIndex();
                            oldAlert.previousSource = alertInfo;
                            oldAlert.sourceCount = alertCount;
                            oldAlert.previousTime = timeNow;
                            activeAlerts.put(oldAlert.sourceIndex, oldAlert);
                        } else {
                            --indexOld;
                            ++indexNew;
                            active = indexOld > 0 && indexOld <= alertCount || indexNew <= alertCount;
                        }
                    }
                }

                // Reuse inactive alerts with the same frequency
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        if (activeAlerts.indexOfKey(index) < 0) {
                            for (Object ob2 : alerts) {
                                AlertRecord2 newAlert = (AlertRecord2) ob2;
                                // Only non-reportable records qualify here, unlike the passes
                                // above.
                                if (newAlert.previousSource.isNotWrapped() || newAlert.isReportable || newAlert.previousTime >= timeNow || newAlert.frequency != JBV1Util.getAlertFrequency(alertInfo)) {
                                    continue;
                                }

                                newAlert.previousSource = alertInfo;
                                newAlert.sourceIndex = index;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                                break;
                            }
                        }
                    }
                }
            } else if (alertCountDiff > 0) {
                // Next sequence the alerts for a list that has increased in size
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        if (activeAlerts.indexOfKey(index) < 0) {
                            for (Object ob2 : alerts) {
                                AlertRecord2 newAlert = (AlertRecord2) ob2;
                                // Same inactive-record reuse test as in the equal-size case.
                                if (newAlert.previousSource.isNotWrapped() || newAlert.isReportable || newAlert.previousTime >= timeNow || newAlert.frequency != JBV1Util.getAlertFrequency(alertInfo)) {
                                    continue;
                                }
                                newAlert.previousSource = alertInfo;
                                newAlert.sourceIndex = index;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                                break;
                            }
                        }
                    }
                }

                // Start matching up the full alerts
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        if (activeAlerts.indexOfKey(index) < 0) {
                            for (Object ob2 : alerts) {
                                AlertRecord2 newAlert = (AlertRecord2) ob2;
                                // Tolerance match at the same index, with the same band24 and
                                // fixed-mode rules as the equal-size case.
                                if (newAlert.previousSource.isNotWrapped() || !newAlert.isReportable || newAlert.previousTime >= timeNow || newAlert.sourceIndex != index) {
                                    continue;
                                }

                                int freqTolerance;
                                int secondaryTolerance;

                                // Same tolerance choice as in the equal-size case.
                                if (JBV1Util.isInBand24(JBV1Util.getAlertFrequency(alertInfo)) && JBV1Util.isInBand24(newAlert.frequency)) {
                                    freqTolerance = 20;
                                    secondaryTolerance = 25;
                                } else {
                                    freqTolerance = screen.isFixedMode ? 1 : screen.freqTolerance;
                                    secondaryTolerance = screen.isFixedMode ? 1 : screen.secondaryTolerance;
                                }

                                if (newAlert.getFrequencyDifference(alertInfo) > freqTolerance || newAlert.getSecondaryFrequencyDifference(alertInfo) > secondaryTolerance) {
                                    continue;
                                }
                                newAlert.previousSource = alertInfo;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                                break;
                            }
                        }
                    }
                }

                // Neighbour search for active records still unclaimed after the two passes above.
                for (Object ob1 : alerts) {
                    AlertRecord2 oldAlert = (AlertRecord2) ob1;
                    if (oldAlert.previousSource.isNotWrapped() || !oldAlert.isReportable || oldAlert.previousTime >= timeNow) {
                        continue;
                    }
                    int indexNew = oldAlert.sourceIndex + 1;
                    int indexOld = oldAlert.sourceIndex - 1;
                    if (indexOld > alertCount)
                        indexOld = alertCount;
                    boolean active = true;
                    int index = 0;

                    // Lower neighbour first, widening one step each round, as in the equal-size
                    // case.
                    while (index == 0 && active) {
                        // if both indexes are in range then scan for existing index
                        if (indexOld > 0 && indexOld <= alertCount && activeAlerts.indexOfKey(indexOld) < 0 && JBV1Util.getAlertFrequency((AlertData) list.get(indexOld - 1)) == oldAlert.frequency)
                            index = indexOld;
                        else if (indexNew <= alertCount && activeAlerts.indexOfKey(indexNew) < 0 && JBV1Util.getAlertFrequency((AlertData) list.get(indexNew - 1)) == oldAlert.frequency)
                            index = indexNew;

                        if (index > 0) {
                            AlertDataWrapper alertInfo = (AlertDataWrapper) list.get(index - 1);
                            oldAlert.previousSource = alertInfo;
                            oldAlert.sourceIndex = alertInfo.getIndex();
                            oldAlert.sourceCount = alertCount;
                            oldAlert.previousTime = timeNow;
                            activeAlerts.put(oldAlert.sourceIndex, oldAlert);
                        } else {
                            --indexOld;
                            ++indexNew;
                            active = indexOld > 0 && indexOld <= alertCount || indexNew <= alertCount;
                        }
                    }
                }
            } else {
                // Shrunk list: the neighbour search runs first, then the tolerance match, then
                // reuse of inactive records.
                for (Object ob1 : alerts) {
                    AlertRecord2 oldAlert = (AlertRecord2) ob1;
                    if (oldAlert.previousSource.isNotWrapped() || !oldAlert.isReportable || oldAlert.previousTime >= timeNow) {
                        continue;
                    }
                    int indexNew = oldAlert.sourceIndex + 1;
                    int indexOld = oldAlert.sourceIndex - 1;
                    if (indexOld > alertCount)
                        indexOld = alertCount;
                    boolean active = true;
                    int index = 0;

                    // Same outward search as above, lower side first.
                    while (index == 0 && active) {
                        // if both indexes are in range then scan for existing index
                        if (indexOld > 0 && indexOld <= alertCount && activeAlerts.indexOfKey(indexOld) < 0 && JBV1Util.getAlertFrequency((AlertData) list.get(indexOld - 1)) == oldAlert.frequency)
                            index = indexOld;
                        else if (indexNew <= alertCount && activeAlerts.indexOfKey(indexNew) < 0 && JBV1Util.getAlertFrequency((AlertData) list.get(indexNew - 1)) == oldAlert.frequency)
                            index = indexNew;

                        if (index > 0) {
                            AlertDataWrapper alertInfo = (AlertDataWrapper) list.get(index - 1);
                            oldAlert.previousSource = alertInfo;
                            oldAlert.sourceIndex = alertInfo.getIndex();
                            oldAlert.sourceCount = alertCount;
                            oldAlert.previousTime = timeNow;
                            activeAlerts.put(oldAlert.sourceIndex, oldAlert);
                        } else {
                            --indexOld;
                            ++indexNew;
                            active = indexOld > 0 && indexOld <= alertCount || indexNew <= alertCount;
                        }
                    }
                }

                // Match active alerts at the same index within the frequency tolerances
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        if (activeAlerts.indexOfKey(index) < 0) {
                            for (Object ob2 : alerts) {
                                AlertRecord2 newAlert = (AlertRecord2) ob2;
                                if (newAlert.previousSource.isNotWrapped() || !newAlert.isReportable || newAlert.previousTime >= timeNow || newAlert.sourceIndex != index) {
                                    continue;
                                }

                                // This pass always uses the screen's freqTolerance and
                                // secondaryTolerance, without the band24 or fixed-mode values used
                                // by the other tolerance passes.
                                if (newAlert.getFrequencyDifference(alertInfo) > screen.freqTolerance || newAlert.getSecondaryFrequencyDifference(alertInfo) > screen.secondaryTolerance) {
                                    continue;
                                }
                                newAlert.previousSource = alertInfo;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                                break;
                            }
                        }
                    }
                }

                // Next sequence the alerts for a list that has decreased in size
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped()) {
                        int index = alertInfo.getIndex();
                        if (activeAlerts.indexOfKey(index) < 0) {
                            for (Object ob2 : alerts) {
                                AlertRecord2 newAlert = (AlertRecord2) ob2;
                                // Inactive records with exactly the entry's frequency are reused
                                // last in the shrunk case.
                                if (newAlert.previousSource.isNotWrapped() || newAlert.isReportable || newAlert.previousTime >= timeNow || newAlert.frequency != JBV1Util.getAlertFrequency(alertInfo)) {
                                    continue;
                                }
                                newAlert.previousSource = alertInfo;
                                newAlert.sourceIndex = index;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                                break;
                            }
                        }
                    }
                }
            }

            // Next match up refreshing alerts using frequency
            for (Object ob1 : list) {
                AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                if (!alertInfo.isNotWrapped()) {
                    int index = alertInfo.getIndex();
                    if (activeAlerts.indexOfKey(index) < 0) {
                        // Starts one above the tolerance so only differences up to the tolerance
                        // are accepted. With tolerance 5, records differing by 4 and 2 give the
                        // one at 2.
                        int difference = (screen.isFixedMode ? 1 : screen.freqTolerance) + 1;
                        AlertRecord2 newAlert = null;
                        for (Object ob2 : alerts) {
                            AlertRecord2 tmpAlert = (AlertRecord2) ob2;
                            if (tmpAlert.previousSource.isNotWrapped() || tmpAlert.previousTime >= timeNow) {
                                continue;
                            }
                            int freqDiff = tmpAlert.getFrequencyDifference(alertInfo);
                            if (freqDiff < difference) {
                                difference = freqDiff;
                                newAlert = tmpAlert;
                            }
                        }

                        // The chosen record is dropped if another free entry is strictly closer to
                        // it, leaving it for that entry when its own turn comes.
                        if (newAlert != null) {
                            // drop the candidate if another unmatched alert is closer to it
                            for (Object ob2 : list) {
                                AlertDataWrapper tmpAlert = (AlertDataWrapper) ob2;
                                if (tmpAlert.isNotWrapped())
                                    continue;
                                int tmpIndex = tmpAlert.getIndex();
                                if (tmpIndex == index || activeAlerts.indexOfKey(tmpIndex) >= 0) {
                                    continue;
                                }
                                if (newAlert.getFrequencyDifference(tmpAlert) < difference) {
                                    newAlert = null;
                                    break;
                                }
                            }
                            if (newAlert != null) {
                                newAlert.previousSource = alertInfo;
                                newAlert.sourceIndex = index;
                                newAlert.sourceCount = alertCount;
                                newAlert.previousTime = timeNow;
                                activeAlerts.put(index, newAlert);
                            }
                        }
                    }
                }
            }

            // Entries that are not wrapped are matched by title to records whose previous source
            // is also not wrapped; the first equal title wins.
            if (alertCount > 0) {
                // Match the remaining alerts by title
                for (Object ob1 : list) {
                    AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                    if (!alertInfo.isNotWrapped())
                        continue;
                    int index = alertInfo.getIndex();
                    for (Object ob2 : alerts) {
                        AlertRecord2 oldAlert = (AlertRecord2) ob2;
                        if (oldAlert.previousSource.isNotWrapped() && oldAlert.previousSource.getTitle().equals(alertInfo.getTitle())) {
                            oldAlert.previousSource = alertInfo;
                            oldAlert.sourceCount = alertCount;
                            oldAlert.previousTime = timeNow;
                            activeAlerts.put(index, oldAlert);
                            break;
                        }
                    }
                }
            }

            // Every entry ends with a record: a bound record whose source still reports this index
            // gets its signal updated; any other case creates a new record and stores it under the
            // index.
            for (Object ob1 : list) {
                AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                int targetIndex = alertInfo.getIndex();

                AlertRecord2 activeAlert = activeAlerts.get(targetIndex);
                if (activeAlert != null) {
                    if (activeAlert.previousSource.getIndex() == targetIndex) {
                        AlertRecords.updateAlertSignal(screen, activeAlert, timeNow);
                    } else {
                        // Existing alert has become a different alert
                        AlertRecord2 newAlert = AlertRecords.newAlertRecord(screen, alertInfo, timeNow);
                        alerts.add(newAlert);
                        activeAlerts.put(targetIndex, newAlert);
                    }
                } else {
                    // New alert found
                    AlertRecord2 newAlert = AlertRecords.newAlertRecord(screen, alertInfo, timeNow);
                    alerts.add(newAlert);
                    activeAlerts.put(targetIndex, newAlert);
                }
            }
        }

        // process the alert match detectors if there are any alerts
        if (!alerts.isEmpty()) {
            // Detectors run before the display refresh so new tags show in the same batch.
            processAlertMatches(timeNow);

            updateAlertDisplay(timeNow);

            // Expire alerts whose timeout has passed and remove their record and display
            Iterator<AlertRecord2> iterator = alerts.iterator();
            while (iterator.hasNext()) {
                AlertRecord2 alertRecord = iterator.next();
                // Records created in this batch are not checked for expiry.
                if (alertRecord.firstTime < timeNow) {
                    // After 3000 ms from firstTime the flags are serviced as in
                    // serviceAlertTimers.
                    if (timeNow - alertRecord.firstTime >= 3_000L) {
                        // Flags are serviced in the same order as serviceAlertTimers: removed,
                        // then expired, then pinned, with at most one action per record.
                        if (alertRecord.isRemoved) {
                            AlertHelpers.whitelistAlerts(alertRecord);
                            alertRecord.isRemoved = false;
                            alertRecord.isExpired = false;
                            alertRecord.isPinned = false;
                        } else if (alertRecord.isExpired) {
                            AlertHelpers.announceAlertsWithIds(screen, alertRecord);
                            alertRecord.isExpired = false;
                            alertRecord.isPinned = false;
                        } else if (alertRecord.isPinned) {
                            AlertHelpers.reportAlertGroup(screen, alertRecord);
                            alertRecord.isPinned = false;
                        }
                    }

                    // A record expires once its age exceeds the screen's timeout for it and any
                    // lastPing has passed.
                    if (timeNow - alertRecord.firstTime > screen.getAlertTimeout(alertRecord) && alertRecord.lastPing <= timeNow) {
                        // extended alerts stay until their band's extended timeout has passed
                        switch (alertRecord.bandIndex) {
                            case 0:
                                break;

                            case 1:
                                if (alertRecord.isExtended && screen.timeoutType1 != 0 && alertRecord.firstTime >= timeNow - screen.timeoutType1)
                                    continue;
                                break;

                            case 2:
                                if (!alertRecord.isSnoozed && alertRecord.isExtended && screen.timeoutType2 != 0 && alertRecord.firstTime >= timeNow - screen.timeoutType2)
                                    continue;
                                break;

                            case 3:
                                if (alertRecord.isExtended && screen.timeoutType3 != 0 && alertRecord.firstTime >= timeNow - screen.timeoutType3)
                                    continue;
                                break;

                            case 4:
                                if (alertRecord.isExtended && screen.timeoutType4 != 0 && alertRecord.firstTime >= timeNow - screen.timeoutType4)
                                    continue;
                                break;

                            default:
                                continue;
                        }

                        // Remove database record after alert expires and screen display as well
                        JBV1App.primaryDatabase.deleteAlert(alertRecord.recordId);
                        // Other records' nextRecord links to this record are cleared so none keeps
                        // pointing at it after removal.
                        for (Object ob1 : alerts) {
                            AlertRecord2 alertsFound = (AlertRecord2) ob1;
                            if (alertsFound.nextRecord == alertRecord)
                                alertsFound.nextRecord = null;
                        }

                        iterator.remove();
                        // The display rows are cleared on the UI thread; the lambda captures the
                        // record being removed.
                        screen.runOnUiThread(() -> dismissAlert(alertRecord));
                    }
                }
            }
        }

        // Mark alerts that were not refreshed as inactive
        if (!alerts.isEmpty()) {
            // Values are read once so every record going inactive in this batch gets the same
            // snapshot.
            final double bearing = screen.latitude;
            final double speed = screen.longitude;
            final float accuracy = screen.accuracyValue;
            final float altitude = screen.altitudeValue;
            // Counts only wrapped entries; this becomes sourceCount for records going inactive.
            int currentAlertCount = 0;
            for (Object ob1 : list) {
                AlertDataWrapper alertInfo = (AlertDataWrapper) ob1;
                if (!alertInfo.isNotWrapped())
                    ++currentAlertCount;
            }

            for (Object ob1 : alerts) {
                AlertRecord2 alertsFound = (AlertRecord2) ob1;

                // A record not refreshed in this batch and not created in it is stamped with
                // timeNow, so it is processed once per batch.
                if (alertsFound.firstTime < timeNow &&
                        alertsFound.previousTime < timeNow) {
                    alertsFound.previousTime = timeNow;
                    // Only the change from reportable to inactive logs the alert and may post it.
                    if (alertsFound.isReportable) {
                        Log.d("AlertList", "inactive alert:  alert count = " +
                                currentAlertCount + ", data size = " + list.size());

                        alertsFound.isReportable = false;
                        alertsFound.sourceCount = currentAlertCount;
                        alertsFound.bearing = bearing;      // position when the alert went inactive
                        alertsFound.speed = speed;
                        alertsFound.accuracy = accuracy;
                        alertsFound.altitude = altitude;

                        // The log entry is written on the UI handler whatever the sound setting
                        // (postAlert's own logAlert then finds it logged). postAlert runs only
                        // when alert sounds are on and the screen is in the foreground or
                        // hasForegroundAlerts is set.
                        screen.uiHandler.post(() -> JBV1App.primaryDatabase.logAlert(alertsFound, screen.alertLogTarget));
                        if (screen.alertSoundsEnabled && (!screen.isInBackground || screen.hasForegroundAlerts)) {
                            alertsFound.startTime = System.currentTimeMillis();
                            screen.uiHandler.post(() -> postAlert(alertsFound));
                        }

                        // Creation time and filter index are cleared when the alert goes inactive.
                        alertsFound.createdTime = 0;
                        alertsFound.filterIndex = 0;
                    }
                }

                // An elapsed ping is cleared; a pending ping on a still-reportable record is
                // pushed to snoozeDuration from now, while a record that just went inactive keeps
                // its ping time.
                if (alertsFound.lastPing > 0) {
                    if (alertsFound.lastPing <= timeNow)
                        alertsFound.lastPing = 0;
                    else if (alertsFound.isReportable)
                        alertsFound.lastPing = screen.snoozeDuration + timeNow;
                }
            }
        }

        // sort the alerts list
        if (alerts.size() > 1) {
            // usePriorityCompare adds the priority and reading-rank keys to the ordering.
            if (screen.usePriorityCompare) {
                alerts.sort((Object o1, Object o2) -> compareAlertsByPriority((AlertRecord2) o1, (AlertRecord2) o2));
            } else {
                alerts.sort((Object o1, Object o2) -> compareAlertsSimple((AlertRecord2) o1, (AlertRecord2) o2));
            }
        }

        // Saved for the next call's alertCountDiff.
        screen.lastAlertCount = alertCount;

        // Refresh the alert bar without priority for the first active band 1 alert that is not on screen or repeating
        if (screen.checkRepeats && !alerts.isEmpty()) {
            for (Object ob1 : alerts) {
                AlertRecord2 alertsFound = (AlertRecord2) ob1;
                if (alertsFound.bandIndex == 1 && alertsFound.isReportable && !alertsFound.isOnScreen && !alertsFound.isRepeating) {
                    // The break means at most one refresh and a count of 1 per batch. Clearing
                    // priorityChanged stops the block below from refreshing a second time.
                    ++screen.priorityRepeatCount;
                    screen.priorityChanged = false;
                    screen.refreshAlertBar(false);
                    break;
                }
            }
        }

        //  modify GUI if there is a priority change
        if (screen.priorityChanged) {
            // record the priority time and refresh the alert bar to show the change
            screen.lastPriorityTime = timeNow;
            screen.refreshAlertBar(true);
        }

        return alerts;
    }

    /**
     * Refreshes every record, reportable or not, with the same timestamp.
     */
    public void updateAlertDisplay(final long timestamp) {
        for (Object ob1 : alerts) {
            AlertRecord2 alertsFound = (AlertRecord2) ob1;
            AlertRecords.refreshAlertRecord(screen, alertsFound, timestamp);
        }
    }

    /**
     * Runs on the UI thread after the record has left the alerts list.
     */
    private void dismissAlert(final AlertRecord2 alertRow) {
        AlertTableUtil.clearPriorityRow(alertRow);
        AlertTableUtil.removePriorityRow(alertRow);
        screen.alertGrid.removeFromHolder(alertRow);
    }

    /**
     * Logs the record on the UI handler and then clears its repeating and audio-played flags so it
     * can sound again.
     */
    private void postAlert(AlertRecord2 alertRecord) {
        JBV1App.primaryDatabase.logAlert(alertRecord, screen.alertLogTarget);
        alertRecord.isRepeating = alertRecord.isAudioPlayed = false;
    }

    /**
     * Sort order: reportable records first, then wrapped sources before non-wrapped ones. Among
     * reportable records the order is: not seen again, no ping and not expired first; priority or
     * zero frequency first; off-screen first; lower band index first; Front or Rear first; then
     * stronger, higher reading rank and higher bar strength first. Inactive records sort newest
     * first.
     */
    private static int compareAlertsByPriority(AlertRecord2 a1, AlertRecord2 a2) {
        int priorityCompare = Integer.compare(!a1.isReportable ? 1 : 0, !a2.isReportable ? 1 : 0);
        if (priorityCompare == 0) {
            priorityCompare = Boolean.compare(a1.previousSource.isNotWrapped(), a2.previousSource.isNotWrapped());
            if (priorityCompare == 0) {
                // Both records have the same reportability here, since the first key already
                // separated them.
                if (a1.isReportable) {
                    priorityCompare = Integer.compare(a1.lastSeenTime > 0 || a1.lastPing != 0 || a1.isExpired ? 1 : 0, a2.lastSeenTime > 0 || a2.lastPing != 0 || a2.isExpired ? 1 : 0);
                    if (priorityCompare == 0) {
                        priorityCompare = Integer.compare(a1.previousSource.isPriority() || a1.frequency == 0 ? 0 : 1, a2.previousSource.isPriority() || a2.frequency == 0 ? 0 : 1);
                        if (priorityCompare == 0) {
                            priorityCompare = Integer.compare(a1.isOnScreen ? 1 : 0, a2.isOnScreen ? 1 : 0);
                            if (priorityCompare == 0) {
                                priorityCompare = Integer.compare(a1.bandIndex, a2.bandIndex);
                                if (priorityCompare == 0) {
                                    priorityCompare = Integer.compare(a1.signalDirection == Direction.Front || a1.signalDirection == Direction.Rear ? 0 : 1, a2.signalDirection == Direction.Front || a2.signalDirection == Direction.Rear ? 0 : 1);
                                    if (priorityCompare == 0) {
                                        priorityCompare = Integer.compare(a2.strength, a1.strength);
                                        if (priorityCompare == 0) {
                                            priorityCompare = Integer.compare(SignalTables.rankOfReading(a2), SignalTables.rankOfReading(a1));
                                            if (priorityCompare == 0) {
                                                priorityCompare = Integer.compare(a2.barStrength, a1.barStrength);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    priorityCompare = Long.compare(a2.firstTime, a1.firstTime);
                }
            }
        }
        return priorityCompare;
    }

    /**
     * Same order as compareAlertsByPriority without the priority and reading-rank keys.
     */
    private static int compareAlertsSimple(AlertRecord2 a1, AlertRecord2 a2) {
        int priorityCompare = Integer.compare(!a1.isReportable ? 1 : 0, !a2.isReportable ? 1 : 0);
        if (priorityCompare == 0) {
            priorityCompare = Boolean.compare(a1.previousSource.isNotWrapped(), a2.previousSource.isNotWrapped());
            if (priorityCompare == 0) {
                if (a1.isReportable) {
                    priorityCompare = Integer.compare(a1.lastSeenTime > 0 || a1.lastPing != 0 || a1.isExpired ? 1 : 0, a2.lastSeenTime > 0 || a2.lastPing != 0 || a2.isExpired ? 1 : 0);
                    if (priorityCompare == 0) {
                        priorityCompare = Integer.compare(a1.isOnScreen ? 1 : 0, a2.isOnScreen ? 1 : 0);
                        if (priorityCompare == 0) {
                            priorityCompare = Integer.compare(a1.bandIndex, a2.bandIndex);
                            if (priorityCompare == 0) {
                                priorityCompare = Integer.compare(a1.signalDirection == Direction.Front || a1.signalDirection == Direction.Rear ? 0 : 1, a2.signalDirection == Direction.Front || a2.signalDirection == Direction.Rear ? 0 : 1);
                                if (priorityCompare == 0) {
                                    priorityCompare = Integer.compare(a2.strength, a1.strength);
                                    if (priorityCompare == 0) {
                                        priorityCompare = Integer.compare(a2.barStrength, a1.barStrength);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    priorityCompare = Long.compare(a2.firstTime, a1.firstTime);
                }
            }
        }
        return priorityCompare;
    }

    // Clears the detection flags of an alert
    void resetAlert(AlertRecord2 baseAlert, boolean killAlert) {
        baseAlert.isSnoozed = false;
        baseAlert.isLocked = false;
        baseAlert.isRecorded = false;
        baseAlert.isCustom = false;
        baseAlert.iconName = "";
        baseAlert.nextRecord = null;

        // also drop the links other alerts hold to this one
        if (killAlert)
            clearReferences(baseAlert);
    }

    /**
     * Scans all records and unlinks any whose nextRecord is this one; errors are only logged.
     */
    void clearReferences(AlertRecord2 reference) {
        // remove all references to a record
        try {
            for (Object ob1 : alerts) {
                AlertRecord2 alertsFound = (AlertRecord2) ob1;
                if (alertsFound.nextRecord == reference)
                    alertsFound.nextRecord = null;
            }
        } catch (Exception ex) {
            Log.e("AlertList", "clearRefs error");
        }
    }

    // Links two alerts to each other as a GM pair
    void linkGmAlerts(AlertRecord2 leadAlert, AlertRecord2 matchAlert) {
        leadAlert.isSnoozed = true;
        leadAlert.isLocked = true;
        leadAlert.iconName = "GM?";
        leadAlert.nextRecord = matchAlert;

        matchAlert.isSnoozed = true;
        matchAlert.isLocked = true;
        matchAlert.iconName = "GM?";
        matchAlert.nextRecord = leadAlert;

        // A priority source on either side raises priorityChanged, so updateAlerts refreshes the
        // alert bar at its end.
        if (leadAlert.previousSource.isPriority() || matchAlert.previousSource.isPriority()) {
            screen.priorityChanged = true;
        }
    }

    /**
     * Services the removed, expired and pinned flags for every record without the 3000 ms age
     * check that updateAlerts applies; removed wins over expired, and expired over pinned.
     */
    public void serviceAlertTimers() {
        for (Object ob1 : alerts) {
            AlertRecord2 alert = (AlertRecord2) ob1;
            if (alert.isRemoved) {
                AlertHelpers.whitelistAlerts(alert);
                alert.isRemoved = false;
                alert.isExpired = false;
                alert.isPinned = false;
            } else if (alert.isExpired) {
                AlertHelpers.announceAlertsWithIds(screen, alert);
                alert.isExpired = false;
                alert.isPinned = false;
            } else if (alert.isPinned) {
                AlertHelpers.reportAlertGroup(screen, alert);
                alert.isPinned = false;
            }
        }
    }
}
