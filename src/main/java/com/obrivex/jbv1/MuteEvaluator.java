/*
 * Evaluates a set of mute rules for one alert record against settings held on a V1Screen, writing
 * each rule's outcome into its own flag and label field on the alert. updateMute drives the
 * process: it calls the K, V1, time, position and band evaluators in that order, then combines
 * their flags into isArrowShown, isOnScreen and a single bandLabel, and may close the alert, raise
 * the screen's priority flag or pass the alert to processUnmutedAlert. updateItbOtbMute sets the
 * range-based fields (isAlerting, statusText, headerText, colorIndex, isFlashing) that updateMute
 * reads, but updateMute does not call it, so those fields hold whatever its last call left. V1
 * mute state is read from DisplayCallback statics and is written to the alert under the screen's
 * muteLock.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.esplibrary.data.Direction;
import com.esplibrary.data.V19UserSettings;

/**
 * Evaluates all muting rules for an AlertRecord2 against the current state of
 * the V1Screen, and sets the alert's mute/hold/hide flags accordingly.<br>
 */
abstract class MuteEvaluator {

	/**
	 * Update the band mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 */
	static void updateBandMute(V1Screen v1Screen, AlertRecord2 alert) {

		// Check band mute settings.
		alert.isClamped = false;
		// Both outputs are reset before the switch, so turning a band mute off clears a label left
		// by an earlier pass. longName is the text updateMute shows when isClamped wins the label
		// precedence.
		alert.longName = "";
		// Only bands 0, 2 and 4 have a band mute. Any other index falls to default and stays
		// unclamped.
		switch (alert.bandIndex) {
			case 4:
				alert.isClamped = v1Screen.band4Muted;
				break;

			case 0:
				alert.isClamped = v1Screen.band0Muted;
				break;

			case 2:
				alert.isClamped = v1Screen.band2Muted;
				break;

			default:
		}
		if (alert.isClamped)
			alert.longName = "Band Mute";
	}

	/**
	 * Update the ITB/OTB mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 */
	static void updateItbOtbMute(V1Screen v1Screen, AlertRecord2 alert) {

		// Clear alert flags.
		alert.isAlerting = false;
		// isAutoClear starts true, and only an ITB or OTB match changes it. isFlashing,
		// statusText, isVisibleOnMap and repeatCount are not reset here, so they keep earlier
		// values unless a matching range writes them.
		alert.isRecentlySeen = false;
		alert.colorIndex = 0;
		alert.headerText = "";
		alert.isAutoClear = true;

		// Exit if ITB/OTB muting is off.
		if (!v1Screen.itbOtbEnabled)
			return;

		// isScanning is true only when logicMode is 2 and unmute is not blocked. It gates every
		// flash decision below.
		boolean isScanning = !v1Screen.logicUnmuteBlocked && v1Screen.logicMode == 2;

		// Evaluate based on band.
		switch (alert.bandIndex) {

			// Band 2 ranges are tested one after another rather than as else-if, so an alert
			// inside overlapping ranges takes the values of the last match. For example, a
			// frequency inside both range 1 and range 3 ends with colorIndex 3 and range 3's
			// title.
			case 2:
				if (v1Screen.band2FilterEnabled) {
					if (alert.frequency >= v1Screen.band2Range1Min && alert.frequency <= v1Screen.band2Range1Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 1;
						alert.isVisibleOnMap = v1Screen.band2Range1Visible;
						// ITB mute needs the rule on, a strength strictly below the range
						// threshold, and a direction match. With a threshold of 3, strength 2 can
						// mute but strength 3 cannot.
						if (v1Screen.band2Range1ItbMute && alert.strength < v1Screen.band2Range1ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band2Range1ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band2Range1ItbAutoClear;
						} else {
							alert.headerText = v1Screen.band2Range1Title;
							alert.isFlashing = isScanning && alert.strength >= v1Screen.band2Range1FlashStrength;
						}
						// The repeat count is taken from the range whether or not the alert was
						// muted.
						alert.repeatCount = v1Screen.band2Range1Repeat;
					}
					if (alert.frequency >= v1Screen.band2Range2Min && alert.frequency <= v1Screen.band2Range2Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 2;
						alert.isVisibleOnMap = v1Screen.band2Range2Visible;
						if (v1Screen.band2Range2ItbMute && alert.strength < v1Screen.band2Range2ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band2Range2ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.headerText = "";
							alert.isAutoClear = v1Screen.band2Range2ItbAutoClear;
						} else {
							// This branch clears isAlerting and statusText, so a later range that
							// does not mute undoes an ITB mute set by an earlier overlapping
							// range.
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band2Range2Title;
						}
						// Flashing is computed after the mute decision, so an ITB-muted alert
						// never flashes in ranges 2 to 5.
						alert.isFlashing = !alert.isAlerting && isScanning && alert.strength >= v1Screen.band2Range2FlashStrength;
						alert.repeatCount = v1Screen.band2Range2Repeat;
					}
					if (alert.frequency >= v1Screen.band2Range3Min && alert.frequency <= v1Screen.band2Range3Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 3;
						alert.isVisibleOnMap = v1Screen.band2Range3Visible;
						if (v1Screen.band2Range3ItbMute && alert.strength < v1Screen.band2Range3ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band2Range3ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band2Range3ItbAutoClear;
							alert.headerText = "";
						} else {
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band2Range3Title;
						}
						alert.isFlashing = !alert.isAlerting && isScanning && alert.strength >= v1Screen.band2Range3FlashStrength;
						alert.repeatCount = v1Screen.band2Range3Repeat;
					}
					if (alert.frequency >= v1Screen.band2Range4Min && alert.frequency <= v1Screen.band2Range4Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 4;
						alert.isVisibleOnMap = v1Screen.band2Range4Visible;
						if (v1Screen.band2Range4ItbMute && alert.strength < v1Screen.band2Range4ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band2Range4ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band2Range4ItbAutoClear;
							alert.headerText = "";
						} else {
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band2Range4Title;
						}
						alert.isFlashing = !alert.isAlerting && isScanning && alert.strength >= v1Screen.band2Range4FlashStrength;
						alert.repeatCount = v1Screen.band2Range4Repeat;
					}
					if (alert.frequency >= v1Screen.band2Range5Min && alert.frequency <= v1Screen.band2Range5Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 5;
						alert.isVisibleOnMap = v1Screen.band2Range5Visible;
						if (v1Screen.band2Range5ItbMute && alert.strength < v1Screen.band2Range5ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band2Range5ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band2Range5ItbAutoClear;
							alert.headerText = "";
						} else {
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band2Range5Title;
						}
						alert.isFlashing = !alert.isAlerting && isScanning && alert.strength >= v1Screen.band2Range5FlashStrength;
						alert.repeatCount = v1Screen.band2Range5Repeat;
					}
				}
				break;

			// For band 1, ranges 1 to 3 form an else-if chain, so only the first of them that
			// contains the frequency applies. Ranges 1 and 2 carry no ITB rule, and band 1 sets
			// neither map visibility nor flashing.
			case 1:
				if (v1Screen.band1FilterEnabled) {
					if (alert.frequency >= v1Screen.band1Range1Min && alert.frequency <= v1Screen.band1Range1Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 1;
						alert.headerText = v1Screen.band1Range1Title;
						alert.repeatCount = v1Screen.band1Range1Repeat;
					} else if (alert.frequency >= v1Screen.band1Range2Min && alert.frequency <= v1Screen.band1Range2Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 2;
						alert.headerText = v1Screen.band1Range2Title;
						alert.repeatCount = v1Screen.band1Range2Repeat;
					} else if (alert.frequency >= v1Screen.band1Range3Min && alert.frequency <= v1Screen.band1Range3Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 3;
						if (v1Screen.band1Range3ItbMute && alert.strength < v1Screen.band1Range3ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band1Range3ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band1Range3ItbAutoClear;
						} else {
							alert.headerText = v1Screen.band1Range3Title;
						}
						alert.repeatCount = v1Screen.band1Range3Repeat;
					}
					// Ranges 4 and 5 are tested even when one of ranges 1 to 3 matched, so their
					// values replace earlier ones on overlap.
					if (alert.frequency >= v1Screen.band1Range4Min && alert.frequency <= v1Screen.band1Range4Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 4;
						if (v1Screen.band1Range4ItbMute && alert.strength < v1Screen.band1Range4ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band1Range4ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band1Range4ItbAutoClear;
							alert.headerText = "";
						} else {
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band1Range4Title;
						}
						alert.repeatCount = v1Screen.band1Range4Repeat;
					}
					if (alert.frequency >= v1Screen.band1Range5Min && alert.frequency <= v1Screen.band1Range5Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 5;
						if (v1Screen.band1Range5ItbMute && alert.strength < v1Screen.band1Range5ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band1Range5ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band1Range5ItbAutoClear;
							alert.headerText = "";
						} else {
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band1Range5Title;
						}
						alert.repeatCount = v1Screen.band1Range5Repeat;
					}
				}
				break;

			// Band 3 has one range and no ITB rule. A match only marks the alert as seen, colours
			// it and sets its title.
			case 3:
				if (v1Screen.band3FilterEnabled) {
					if (alert.frequency >= v1Screen.band3Range1Min && alert.frequency <= v1Screen.band3Range1Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 1;
						alert.headerText = v1Screen.band3Range1Title;
					}
				}
				break;

			// Band 4 follows band 2's pattern with two ranges, including map visibility and
			// flashing.
			case 4:
				if (v1Screen.band4FilterEnabled) {
					if (alert.frequency >= v1Screen.band4Range1Min && alert.frequency <= v1Screen.band4Range1Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 1;
						alert.isVisibleOnMap = v1Screen.band4Range1Visible;
						if (v1Screen.band4Range1ItbMute && alert.strength < v1Screen.band4Range1ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band4Range1ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band4Range1ItbAutoClear;
						} else {
							alert.headerText = v1Screen.band4Range1Title;
							alert.isFlashing = isScanning && alert.strength >= v1Screen.band4Range1FlashStrength;
						}
						alert.repeatCount = v1Screen.band4Range1Repeat;
					}
					if (alert.frequency >= v1Screen.band4Range2Min && alert.frequency <= v1Screen.band4Range2Max) {
						alert.isRecentlySeen = true;
						alert.colorIndex = 2;
						alert.isVisibleOnMap = v1Screen.band4Range2Visible;
						if (v1Screen.band4Range2ItbMute && alert.strength < v1Screen.band4Range2ItbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band4Range2ItbDirections)) {
							alert.isAlerting = true;
							alert.statusText = "ITB Mute";
							alert.isAutoClear = v1Screen.band4Range2ItbAutoClear;
							alert.headerText = "";
						} else {
							alert.isAlerting = false;
							alert.statusText = "";
							alert.headerText = v1Screen.band4Range2Title;
						}
						alert.isFlashing = !alert.isAlerting && isScanning && alert.strength >= v1Screen.band4Range2FlashStrength;
						alert.repeatCount = v1Screen.band4Range2Repeat;
					}
				}
				break;

			// Other indices, such as band 0, keep only the reset values.
			default:
		}

		// Check OTB mute.
		if (!alert.isRecentlySeen) {
			// OTB mute applies only when no range matched. Each clause repeats its band's filter
			// switch, so a band with filtering off never gets an OTB mute.
			if (alert.bandIndex == 1 && v1Screen.band1FilterEnabled && v1Screen.band1OtbMute && alert.strength < v1Screen.band1OtbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band1OtbDirections)
					|| alert.bandIndex == 2 && v1Screen.band2FilterEnabled && v1Screen.band2OtbMute && alert.strength < v1Screen.band2OtbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band2OtbDirections)
					|| alert.bandIndex == 3 && v1Screen.band3FilterEnabled && v1Screen.band3OtbMute && alert.strength < v1Screen.band3OtbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band3OtbDirections)
					|| alert.bandIndex == 4 && v1Screen.band4FilterEnabled && v1Screen.band4OtbMute && alert.strength < v1Screen.band4OtbStrength && JBV1Util.isRearOrSideMatch(alert, v1Screen.band4OtbDirections)) {
				alert.isAlerting = true;
				alert.statusText = "OTB Mute";
				// The condition above requires bandIndex 1 to 4, so exactly one of these terms can
				// be true, and it selects that band's auto-clear setting.
				alert.isAutoClear =
						(alert.bandIndex == 2 && v1Screen.band2OtbAutoClear)
								|| (alert.bandIndex == 4 && v1Screen.band4OtbAutoClear)
								|| (alert.bandIndex == 1 && v1Screen.band1OtbAutoClear)
								|| (alert.bandIndex == 3 && v1Screen.band3OtbAutoClear);
			}
		}
	}

	/**
	 * Update the position-based mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 */
	static void updatePositionMute(V1Screen v1Screen, AlertRecord2 alert) {

		// Clear alert state flags.
		alert.isHandled = false;
		// Both outputs and the label are cleared so that a mute from an earlier frame lapses once
		// its conditions no longer hold.
		alert.isSynced = false;
		alert.locationText = "";

		// Check rear mute rule.
		if (alert.signalDirection == Direction.Rear && v1Screen.altMode && v1Screen.muteRearAlerts && (alert.bandIndex == 2 && v1Screen.band2RearMuteStrength == 1 || alert.bandIndex == 4 && v1Screen.band4RearMuteStrength == 1)) {
			// This rule mutes a rear band 2 or 4 alert whose rear mute strength is 1 without
			// looking at bargraph strength. It is checked first and skips the strength checks
			// below.
			alert.isHandled = true;
			alert.locationText = "Rear Mute";
		}

		if (!alert.isHandled) {

			// Get rear and side strengths from the source object.
			int rearStrength = alert.previousSource.getBargraphStrength(v1Screen.rearUsesFrontStrength ? Direction.Front : Direction.Rear);
			// rearStrength reads the front bargraph when rearUsesFrontStrength is set. Both
			// strengths come from previousSource, which this call requires to be non-null.
			int sideStrength = alert.previousSource.getBargraphStrength(Direction.Side);

			// Check rear, and side.
			if (alert.signalDirection == Direction.Rear && (
					alert.bandIndex == 0 && v1Screen.band0RearMute && (alert.lastSeenTime >= 0 || !v1Screen.band0MuteExempt)
							|| alert.bandIndex == 1 && rearStrength > 0 && rearStrength < v1Screen.band1RearMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band1MuteExempt)
							|| alert.bandIndex == 2 && rearStrength > 0 && rearStrength < v1Screen.band2RearMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band2MuteExempt)
							|| alert.bandIndex == 3 && rearStrength > 0 && rearStrength < v1Screen.band3RearMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band3MuteExempt)
							|| alert.bandIndex == 4 && rearStrength > 0 && rearStrength < v1Screen.band4RearMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band4MuteExempt))) {
				// Band 0 mutes on its flag alone. Bands 1 to 4 need a nonzero strength below the
				// threshold: a threshold of 4 mutes strengths 1 to 3 but not 0 or 4. An alert with
				// a negative lastSeenTime escapes when its band's exempt flag is set.
				alert.isHandled = true;
				alert.locationText = "Rear Mute";
			} else if (alert.signalDirection == Direction.Side && (
					alert.bandIndex == 1 && sideStrength > 0 && sideStrength < v1Screen.band1SideMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band1MuteExempt)
							|| alert.bandIndex == 2 && sideStrength > 0 && sideStrength < v1Screen.band2SideMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band2MuteExempt)
							|| alert.bandIndex == 3 && sideStrength > 0 && sideStrength < v1Screen.band3SideMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band3MuteExempt)
							|| alert.bandIndex == 4 && sideStrength > 0 && sideStrength < v1Screen.band4SideMuteStrength && (alert.lastSeenTime >= 0 || !v1Screen.band4MuteExempt))) {
				// Side mute exists only for bands 1 to 4, and it is reached only when the rear
				// rule did not fire.
				alert.isSynced = true;
				alert.locationText = "Side Mute";
			}
		}

		// Set acknowledged state.
		alert.isAcknowledged = alert.isHandled || alert.isSynced;
	}

	/**
	 * Update the K-band mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 * @param frameDate The current frame time.
	 */
	static void updateKMute(V1Screen v1Screen, AlertRecord2 alert, long frameDate) {

		// Initialize state flags.
		boolean mute = false;

		// Check K mute rule.
		if (alert.bandIndex == 2 && v1Screen.kMuteEnabled) {
			// Once firstTime lies more than 10000 before frameDate, every call clears the window
			// end and both unmute marks, so a new window opens from this frame.
			if (alert.firstTime < frameDate - 10000) {
				alert.lastAnnounced = 0;
				alert.isAnnounced = false;
				alert.isWarned = false;
			}
			// Either isAnnounced or isWarned ends K muting for the alert until the reset above
			// clears them.
			if (!alert.isAnnounced && !alert.isWarned) {
				// lastAnnounced holds the window's end and is set on the first pass. For example,
				// frameDate 50000 and kMuteWindow 3000 give an end of 53000, and frames from 53000
				// on are not K muted.
				if (alert.lastAnnounced == 0)
					alert.lastAnnounced = frameDate + v1Screen.kMuteWindow;
				if (frameDate < alert.lastAnnounced) {
					// A rear alert with muteRearAlerts on stays K muted for the whole window,
					// whatever its strength.
					if (alert.signalDirection != Direction.Rear || !v1Screen.muteRearAlerts) {
						// When lastTime equals this frame, strength 4 or more with unmute-at-start
						// lifts the mute. On other frames the bar is strength 6 or more with
						// unmute-later.
						if (frameDate == alert.lastTime) {
							if (alert.strength >= 4 && v1Screen.kMuteUnmuteAtStart)
								alert.isAnnounced = true;
							else
								mute = true;
						} else {
							if (alert.strength >= 6 && v1Screen.kMuteUnmuteLater)
								alert.isWarned = true;
							else
								mute = true;
						}
					} else
						mute = true;
				}
			}
		}

		// Set the marked state.
		if (mute)
			alert.descriptionText = "K Mute";
		else
			alert.descriptionText = "";
		// isMarked reflects only this call. In alt mode updateMute skips this method, so isMarked
		// and descriptionText keep their earlier values.
		alert.isMarked = mute;
	}

	/**
	 * Update the logic-based mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 * @param frameDate The current frame time.
	 */
	static void updateMute(V1Screen v1Screen, AlertRecord2 alert, long frameDate) {
		// Silent-ride status is read before any flags change, and it is applied only after
		// isDismissed is known.
		boolean isRepeating = v1Screen.isSilentRide(alert);
		alert.isDismissed = v1Screen.soundOff;
		// A positive lastPing counts as a mute in isArrowShown below, so clearing it lets a strong
		// enough alert unmute.
		if (alert.lastPing > 0 && alert.strength >= v1Screen.pingClearStrength)
			// Clear the ping once the alert is strong enough.
			alert.lastPing = 0;
		// User mute sets isClosed, which keeps the alert in isArrowShown. isOnScreen is recomputed
		// further down, so the value set here is replaced.
		if (v1Screen.userMute) {
			alert.isClosed = true;
			alert.isOnScreen = true;
			alert.detailText = "User Mute";
			alert.bandLabel = "User Mute";
		}

		// Apply mute rules.
		if (!v1Screen.altMode)
			updateKMute(v1Screen, alert, frameDate);
		// Each evaluator writes its own flag and label (isAudioPlayed, isExtended,
		// isAcknowledged/locationText, isClamped/longName). All of them must run before the
		// combined flags below read them.
		updateV1Mute(v1Screen, alert);
		updateTimeMute(v1Screen, alert, frameDate);
		updatePositionMute(v1Screen, alert);
		updateBandMute(v1Screen, alert);

		// Set combined mute flag.
		alert.isArrowShown = alert.isAlerting || alert.isAcknowledged || alert.isClosed || alert.isExtended
				|| alert.isClamped || alert.isSnoozed || alert.lastSeenTime > 0 || alert.isExpired
				|| alert.lastPing > 0;

		// Set on-screen mute flag; strong tracked alerts on band 2 ignore the K mute.
		if (v1Screen.altMode || alert.bandIndex != 2 || alert.strength < v1Screen.kUnmuteStrength || !v1Screen.isTrackedAlert(alert))
			alert.isOnScreen = alert.isArrowShown || alert.isMarked || alert.isAudioPlayed;
		else
			alert.isOnScreen = alert.isArrowShown || alert.isAudioPlayed;

		// Silent ride doesn't apply while the sound is off.
		if (alert.isDismissed)
			alert.isRepeating = false;
		else
			alert.isRepeating = isRepeating;
		// silenced is the single test for the label branch. It is true when sound is off, silent
		// ride applies, or any mute reached isOnScreen.
		boolean silenced = alert.isDismissed || alert.isRepeating || alert.isOnScreen;

		// Flag muted priority and band 0 alerts.
		if (alert.previousSource.isPriority() && (!v1Screen.ignorePriority || v1Screen.altMode) || alert.bandIndex == 0) {
			// This applies to priority alerts (unless priority is ignored outside alt mode) and to
			// band 0. If neither K nor V1 mute applies, the flag rises whenever the alert is
			// silenced. If one of them does, the flag rises only when a logic mute, silent ride or
			// sound off also applies, flagging muted priority is on, and it is not suppressed.
			// This code only sets the flag and never clears it.
			if (!alert.isMarked && !alert.isAudioPlayed) {
				if (silenced)
					v1Screen.priorityAlertFlag = true;
			} else if ((alert.isRepeating || alert.isArrowShown || alert.isDismissed) && v1Screen.flagMutedPriority && !v1Screen.suppressMutedPriority)
				v1Screen.priorityAlertFlag = true;
		}

		// Set mute label.
		if (!silenced) {
			alert.bandLabel = "";

			// Closing and passing on happen only on the frame where lastTime equals frameDate. An
			// alert is closed when closeUnmutedAlerts is set and either its source count exceeds 1
			// or it is not tracked.
			if (alert.lastTime == frameDate) {

				// Close alert if enabled.
				if (v1Screen.closeUnmutedAlerts && (alert.previousSource.getCount() > 1 || !v1Screen.isTrackedAlert(alert)))
					v1Screen.closeAlert(alert);

				// Pass unmuted alerts on if enabled.
				if (v1Screen.handleUnmutedAlerts &&
						(alert.bandIndex == 0
								|| alert.bandIndex == 1
								|| alert.bandIndex == 2
										&& (!v1Screen.band2ExcludeFlagged || alert.lastSeenTime < 0)
								|| alert.bandIndex == 3
										&& (!v1Screen.band3ExcludeFlagged || alert.lastSeenTime < 0)
								|| alert.bandIndex == 4
										&& (!v1Screen.band4ExcludeFlagged || alert.lastSeenTime < 0))) {
					// Strong alerts are hidden when they come from the front or rear and reach the
					// threshold. Band 1 needs 6 (4 in alt mode) and bands 2 to 4 need 7 (5 in alt
					// mode), so a band 3 strength-6 alert outside alt mode is not hidden. Band 0
					// is never hidden here.
					if (!alert.previousSource.isNotWrapped() && v1Screen.flagStrongAlerts && v1Screen.hasOption(9)) {
						int minStrength;
						if (alert.bandIndex != 0) {
							if (alert.bandIndex == 1)
								minStrength = v1Screen.altMode ? 4 : 6;
							else
								minStrength = v1Screen.altMode ? 5 : 7;
							if (alert.strength >= minStrength
									&& (alert.signalDirection == Direction.Front || alert.signalDirection == Direction.Rear))
								alert.isHidden = true;
						}
					}
					// processUnmutedAlert receives the alert whether or not it was just hidden.
					// Bands 2 to 4 reach this call only when their exclude flag is off or
					// lastSeenTime is negative.
					v1Screen.processUnmutedAlert(alert);
				}
			}
		} else {
			// The first true flag wins, in this order: user close, K, V1, band, snooze, ITB/OTB,
			// position, time, sound off, silent ride. For example, an alert that is both K muted
			// and band muted shows "K Mute".
			if (alert.isClosed)
				alert.bandLabel = alert.detailText;
			else if (alert.isMarked)
				alert.bandLabel = alert.descriptionText;
			else if (alert.isAudioPlayed)
				alert.bandLabel = "V1 Mute";
			else if (alert.isClamped)
				alert.bandLabel = alert.longName;
			else if (alert.isSnoozed)
				alert.bandLabel = alert.iconName;
			else if (alert.isAlerting)
				alert.bandLabel = alert.statusText;
			else if (alert.isAcknowledged)
				alert.bandLabel = alert.locationText;
			else if (alert.isExtended)
				alert.bandLabel = alert.shortName;
			else if (alert.isDismissed)
				alert.bandLabel = "Sound Off";
			else if (alert.isRepeating)
				alert.bandLabel = "Silent Ride";
			else
				alert.bandLabel = "";

			// Close new muted alerts if enabled.
			if (alert.lastTime == frameDate && !alert.isDismissed && !alert.isRepeating) {
				// A muted alert is closed on its current frame unless sound off or silent ride
				// applies. A negative lastSeenTime always closes it, and a positive one closes it
				// with closeFlaggedAlerts. At zero, closeV1MutedAlerts covers alerts muted only by
				// V1 or K, and closeLogicMutedAlerts covers any logic mute.
				if (alert.lastSeenTime < 0
						|| alert.lastSeenTime > 0 && v1Screen.closeFlaggedAlerts
						|| alert.lastSeenTime == 0 && v1Screen.closeV1MutedAlerts && (alert.isMarked || alert.isAudioPlayed) && !alert.isAlerting && !alert.isAcknowledged && !alert.isClamped && !alert.isSnoozed
						|| alert.lastSeenTime == 0 && v1Screen.closeLogicMutedAlerts && (alert.isAlerting || alert.isAcknowledged || alert.isClamped || alert.isSnoozed))
					v1Screen.closeAlert(alert);
			}
		}
	}

	/**
	 * Update the timed-based mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 * @param frameDate The current frame time, stored when the time mute starts.
	 */
	static void updateTimeMute(V1Screen v1Screen, AlertRecord2 alert, long frameDate) {

		// Check time-based mute settings.
		boolean muted = false;
		// A time mute of 0 turns the rule off, and 1 mutes at once. Larger values need frameDate
		// minus lastTime to reach the setting: band4TimeMute 5000 with lastTime 10000 mutes from
		// frameDate 15000. Band 0 has no strength check.
		switch (alert.bandIndex) {
			case 4:
				if (v1Screen.band4TimeMute > 0 && (v1Screen.band4TimeMute == 1 || frameDate - alert.lastTime >= v1Screen.band4TimeMute))
					if (alert.strength < v1Screen.band4TimeMuteStrength)
						if (alert.lastSeenTime >= 0 || !v1Screen.band4MuteExempt)
							muted = true;
				break;

			case 1:
				if (v1Screen.band1TimeMute > 0 && (v1Screen.band1TimeMute == 1 || frameDate - alert.lastTime >= v1Screen.band1TimeMute))
					if (alert.strength < v1Screen.band1TimeMuteStrength)
						if (alert.lastSeenTime >= 0 || !v1Screen.band1MuteExempt)
							muted = true;
				break;

			case 3:
				if (v1Screen.band3TimeMute > 0 && (v1Screen.band3TimeMute == 1 || frameDate - alert.lastTime >= v1Screen.band3TimeMute))
					if (alert.strength < v1Screen.band3TimeMuteStrength)
						if (alert.lastSeenTime >= 0 || !v1Screen.band3MuteExempt)
							muted = true;
				break;

			case 2:
				// Band 2's delay adds kMuteWindow, so a setting of 5000 with a window of 3000
				// needs a gap of 8000.
				if (v1Screen.band2TimeMute > 0 && (v1Screen.band2TimeMute == 1 || frameDate - alert.lastTime >= v1Screen.band2TimeMute + v1Screen.kMuteWindow))
					if (alert.strength < v1Screen.band2TimeMuteStrength)
						if (alert.lastSeenTime >= 0 || !v1Screen.band2MuteExempt)
							muted = true;
				break;

			case 0:
				if (v1Screen.band0TimeMute > 0 && (v1Screen.band0TimeMute == 1 || frameDate - alert.lastTime >= v1Screen.band0TimeMute))
					if (alert.lastSeenTime >= 0 || !v1Screen.band0MuteExempt)
						muted = true;
				break;

			default:
		}

		// Set or clear the time mute.
		if (muted) {
			// shortName and lastUpdateTime are written only on the change into time mute, so
			// lastUpdateTime keeps the frame where the mute began for as long as it lasts.
			if (!alert.isExtended) {
				alert.shortName = "Time Mute";
				alert.lastUpdateTime = frameDate;
				alert.isExtended = true;
			}
		} else if (alert.isExtended) {
			// Clearing likewise happens once, on the frame where the condition stops holding.
			alert.shortName = "";
			alert.lastUpdateTime = 0;
			alert.isExtended = false;
		}
	}

	/**
	 * Update the V1 mute state for an alert.<br>
	 *<br>
	 * @param v1Screen The screen that manages mute settings.
	 * @param alert The target to be updated.
	 */
	static void updateV1Mute(V1Screen v1Screen, AlertRecord2 alert) {

		// Check whether a strong alert cancels the logic mute.
		if (v1Screen.autoMute != V19UserSettings.AutoMute.Off || v1Screen.logicUnmuteBlocked
				|| v1Screen.logicMode != 2
				|| (DisplayCallback.v1Version >= 4.1028F && !DisplayCallback.autoMuted)
				|| (alert.bandIndex != 2 || alert.strength < v1Screen.kUnmuteStrength) &&
				!alert.isFlashing) {
			// Because && binds tighter than ||, the condition above sends control to the else
			// branch only when every part is false. That means auto mute is off, unmute is not
			// blocked, logicMode is 2, the version test does not apply, and the alert is either
			// band 2 at or above kUnmuteStrength or flashing.
			synchronized (v1Screen.muteLock) {

				boolean played = false;
				boolean wasPlayed = alert.isAudioPlayed;
				boolean muted = DisplayCallback.isMuted();

				// An existing V1 mute is kept only while isMuted reports true. After that it is
				// set again only through the autoMuted branch below.
				if (wasPlayed) {

					// Keep the mute only while the V1 reports it.
					if (muted) {
						// For the rear exception, band2RearMuteStrength 5 drops the mute at
						// strength 5 and keeps it at 4. A setting of 1 or less never drops it
						// here, and updatePositionMute handles the value 1 instead.
						if (!DisplayCallback.autoMuted && alert.signalDirection == Direction.Rear && v1Screen.altMode && v1Screen.muteRearAlerts) {

							// Drop the mute if a rear alert reaches its rear mute strength.
							if (!(alert.bandIndex == 2 && v1Screen.band2RearMuteStrength > 1 && v1Screen.band2RearMuteStrength <= alert.strength || alert.bandIndex == 4 && v1Screen.band4RearMuteStrength > 1
									&& v1Screen.band4RearMuteStrength <= alert.strength))
								played = true;
						} else
							played = true;
					}
				} else if (DisplayCallback.autoMuted && alert.bandIndex != 1) {

					// Newly muted: remember the strength at that moment.
					alert.fadeCount = alert.strength;
					// Band 1 alerts never gain a V1 mute through this branch.
					played = true;
				}
				// played starts false, so every path that does not set it clears isAudioPlayed.
				alert.isAudioPlayed = played;
			}
		} else {
			// Cancelling clears only the alert's flag. The log line records that the device still
			// reports a mute.
			alert.isAudioPlayed = false;
			if (DisplayCallback.isMuted())
				Log.d("MuteSetters", "logic mute canceled");
		}
	}
}
