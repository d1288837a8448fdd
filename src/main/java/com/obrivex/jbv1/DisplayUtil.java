/*
 * Shows or clears the priority alert panel of a V1Screen. showPriorityAlert posts
 * updatePriorityDisplay to the UI thread. A null alert tears the panel down: it cancels the blink,
 * resets the views, detaches the tap listeners and restores the large speedo. A non-null alert
 * fills the texts, icons, colors and listeners from the alert's fields and the activity's
 * settings. Both branches read and write shared state on the activity: priorityAlert,
 * lastPriorityAlert, displayedFrequency and blinkAnimator. Most view updates sit in their own try
 * block, so a failure on one view still lets the rest of the panel update.
 */
package com.obrivex.jbv1;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.util.Locale;

abstract class DisplayUtil {

    /**
     * Touches many views, so it is only reached through showPriorityAlert, which runs it on the UI
     * thread; the activity fields it sets are read on the next call to decide blinking and
     * clearing.
     */
    private static void updatePriorityDisplay(AlertRecord2 alert, V1Screen activity, long now) {
        // Displays or hides the priority alert.
        if (alert == null) {
            // Clearing only happens when something is shown, so repeated null calls after the
            // first do nothing.
            if (activity.priorityAlert != null) {
                // The blink is stopped before the icons are set to alpha 0 below, so a running
                // blink cannot raise their alpha again on the cleared panel.
                if (activity.blinkAnimator != null && activity.blinkAnimator.isRunning()) {
                    activity.blinkAnimator.cancel();
                }
                activity.priorityAlert = null;
                // Resetting lastPriorityAlert lets the next alert, even the same object shown
                // again, pass the identity test in the unseen check.
                activity.lastPriorityAlert = null;
                try {
                    activity.resetPriorityViews();
                } catch (Exception e) {
                    Log.e("DisplayUtil", "setPriorityAlertDisplay, clear", e);
                }
                try {
                    activity.priorityBackground.setImageAlpha(0);
                } catch (Exception e) {
                    // ignore
                }
                setIconsAlpha(activity, 0);
                // Listeners are detached so taps on the empty panel do not act on an alert that is
                // no longer shown.
                try {
                    activity.priorityStrengthIcon.setOnClickListener(null);
                    activity.priorityFreqText.setOnClickListener(null);
                    activity.priorityDirIcon.setOnClickListener(null);
                    activity.priorityStrengthIcon.setOnLongClickListener(null);
                    activity.priorityFreqText.setOnLongClickListener(null);
                    activity.priorityDirIcon.setOnLongClickListener(null);
                } catch (Exception e) {
                    // ignore
                }
                try {
                    activity.priorityDirIcon.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    // ignore
                }
                try {
                    activity.priorityBiasIcon.setVisibility(View.GONE);
                } catch (Exception e) {
                    // ignore
                }
                try {
                    activity.priorityFreqText.setText("");
                } catch (Exception e) {
                    // ignore
                }
                try {
                    activity.priorityDistText.setText("");
                } catch (Exception e) {
                    // ignore
                }
                try {
                    activity.priorityLayer.setVisibility(View.GONE);
                } catch (Exception e) {
                    // ignore
                }
                try {
                    activity.priorityInfoView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    // ignore
                }
                try {
                    // The inset comes back only if the activity has one, it is ready and the view
                    // exists; otherwise nothing is shown in its place.
                    if (activity.hasInset && activity.insetReady && activity.insetView != null) {
                        activity.insetView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // ignore
                }

                try {
                    // A displayedFrequency of -1 is what the show branch replaces with
                    // alert.frequency; it is set right after the speedo is enlarged, in the same
                    // try block.
                    activity.setLargeSpeedo(true);
                    activity.displayedFrequency = -1;
                } catch (Exception e) {
                    Log.e("DisplayUtil", "setPriorityAlertDisplay, clear, large speedo", e);
                }
                try {
                    if (activity.mainSpeedoView != null) {
                        activity.mainSpeedoView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } else { // SHOW an alert
            // Hide the speedo if it overlaps the mask
            try {
                // The speedo is hidden only when it overlaps the mask; otherwise it stays visible
                // beside the alert.
                if (JBV1Util.viewsOverlap(activity.mainSpeedoView, activity.priorityMask)) {
                    activity.mainSpeedoView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // ignore
            }

            // remove any existing row
            if (alert.clusterView != null) {
                // The alert's table row is removed because the alert now appears in the priority
                // panel instead; unlike AlertTableUtil.clearPriorityRow, this call is not wrapped
                // in a try block.
                AlertTableUtil.removeTableRow(alert.clusterView.row);
                alert.clusterView.release();
                alert.clusterView = null;
            }

            // Set the alert
            activity.priorityAlert = alert;

            if (activity.priorityOverlayView != null) {
                activity.priorityOverlayView.setVisibility(View.INVISIBLE);
            }

            // overlayShown is cleared here along with hiding priorityOverlayView just above.
            activity.overlayShown = false;

            // Computed before lastPriorityAlert is updated. It is true only when alerts are
            // pending, the alert is a different object from the one last shown, and it is neither
            // arrow-shown nor repeating. For example, the same record shown on the next update
            // gives false, so the blink does not restart.
            final boolean unseen = activity.alertsPending > 0 && alert != activity.lastPriorityAlert
                    && !alert.isArrowShown && !alert.isRepeating;

            activity.lastPriorityAlert = alert;

            try {
                activity.displayedFrequency = alert.frequency;
            } catch (Exception e) {
                // ignore
            }

            // passed is true when the alert's bandIndex matches an enabled band (0 X, 1 K, 2 Ka, 3
            // Csa, 4 Laser) and the speed check allows it. Example: bandIndex 2 with bandEnabledKa
            // on and hideOnLowSpeed off passes; with hideOnLowSpeed on, currentSpeed must also
            // exceed 40.
            boolean passed;
            if (activity.priorityMask != null) {
                int i = alert.bandIndex;
                passed = ((i == 0 && activity.bandEnabledX)
                        || (i == 1 && activity.bandEnabledK)
                        || (i == 2 && activity.bandEnabledKa)
                        || (i == 4 && activity.bandEnabledLaser)
                        || (i == 3 && activity.bandEnabledCsa))
                        && (!activity.hideOnLowSpeed || activity.currentSpeed > 40);
            } else {
                // With no mask view, every alert is treated as failing the check. That also routes
                // it to the masked styling below when masking is on and the alert is not muted.
                passed = false;
            }
            try {
                activity.priorityFreqText.setText(alert.frequencyText);
                // With boldPriorityFreq on, a positive hitCount plus lastPing sets the typeface's
                // italic style. Otherwise the typeface is recreated with normal style, which
                // undoes an earlier italic on the same view.
                if (activity.boldPriorityFreq) {
                    if (alert.hitCount + alert.lastPing > 0) {
                        activity.priorityFreqText.setTypeface(activity.priorityFreqText.getTypeface(), Typeface.ITALIC);
                    } else {
                        activity.priorityFreqText.setTypeface(Typeface.create(activity.priorityFreqText.getTypeface(), Typeface.NORMAL));
                    }
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority freq", e);
            }

            try {
                // Mode 1 shows rising and falling counts. Mode 2 shows position over count from
                // previousSource, and falls through to the default when previousSource is null.
                // Any other mode shows distance or elapsed time.
                if (activity.distanceMode == 1) {
                    activity.priorityDistText.setText(alert.history.risingCount + ", " + alert.history.fallingCount);
                } else if (activity.distanceMode == 2 && alert.previousSource != null) {
                    activity.priorityDistText.setText(alert.previousSource.getIndex() + " / " + alert.previousSource.getCount());
                } else {
                    if (activity.useMetricDistance) {
                        double meters = alert.history.totalDistance;
                        // Values above 1,000,000 are zeroed before the threshold test. At or above
                        // distanceThreshold, the value is shown with two decimals after scaling by
                        // decimalScale. Below it, the value is scaled by integerScale and rounded
                        // to a whole number.
                        if (meters > 1000000) {
                            // ignore gross outliers
                            meters = 0D;
                        }
                        if (meters >= activity.distanceThreshold) {
                            activity.priorityDistText.setText(String.format(Locale.getDefault(), "%.2f", meters * activity.decimalScale));
                        } else {
                            activity.priorityDistText.setText(String.valueOf(Math.round(meters * activity.integerScale)));
                        }
                    } else {
                        // Without metric distance this shows the time since alert.lastTime, taken
                        // from the caller's now, rather than a distance.
                        activity.priorityDistText.setText(JBV1Util.formatMinSecPadded(now - alert.lastTime));
                    }
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "priority display dist/time", e);
            }

            try {
                // The band label comes from detailKey when it is non-empty. Failing that, it uses
                // headerText, with CO and IO expanded to words. Failing both, it uses bandName.
                if (alert.detailKey.equals("")) {
                    if (alert.headerText != null && alert.headerText.length() > 0) {
                        if (alert.headerText.equals("CO")) {
                            activity.priorityBandText.setText("Constant on");
                        } else if (alert.headerText.equals("IO")) {
                            activity.priorityBandText.setText("Instant on");
                        } else {
                            activity.priorityBandText.setText(alert.headerText);
                        }
                    } else {
                        activity.priorityBandText.setText(alert.bandName);
                    }
                } else {
                    activity.priorityBandText.setText(alert.detailKey);
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority band", e);
            }

            try {
                activity.priorityMuteText.setText(alert.bandLabel);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority mute text", e);
            }
            try {
                if (activity.showStrengthMax) {
                    // The max-strength marker appears only while the recorded bar strength is
                    // above the current strength, so it vanishes once the signal is back at its
                    // peak.
                    if (alert.barStrength > alert.strength) {
                        activity.priorityStrengthMax.setImageResource(JBV1Util.getBarIconRes(alert.barStrength, activity.brightness));
                        activity.priorityStrengthMax.setVisibility(View.VISIBLE);
                    } else {
                        activity.priorityStrengthMax.setVisibility(View.INVISIBLE);
                    }
                } else {
                    activity.priorityStrengthMax.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority strength max", e);
            }

            try {
                activity.priorityStrengthIcon.setImageResource(JBV1Util.getStrengthIconRes(alert.strength, activity.brightness));
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority strength image", e);
            }

            try {
                activity.priorityDirIcon.setImageResource(activity.getPriorityDirectionRes(alert));
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority dir image", e);
            }
            try {
                boolean mute = JBV1Util.isMuted(alert);
                // This is the masked styling: the alert failed the band/speed check, masking is on
                // and the alert is not muted. JBV1App.priorityMaskBackground is used here as a background
                // resource id.
                if (!passed && activity.maskEnabled && !mute) {
                    int color = JBV1App.priorityMaskBackground;
                    activity.priorityMask.setBackgroundResource(color);
                    activity.priorityDistText.setTextColor(-1);
                    try {
                        // freqColorMode values other than 0, 1 and 2 leave the frequency text
                        // color as it was.
                        switch (activity.freqColorMode) {
                            case 0:
                                activity.priorityFreqText.setTextColor(JBV1Util.getMuteColor(alert));
                                break;
                            case 1:
                                activity.priorityFreqText.setTextColor(JBV1Util.getBandTextColor(alert.frequency));
                                break;
                            case 2:
                                activity.priorityFreqText.setTextColor(-1);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("DisplayUtil", "error setting priority freq text col", e);
                    }

                    activity.priorityDirIcon.setColorFilter(activity.getPriorityDirectionColor(alert, activity.directionColor));
                    // In mode 1 the filter is cleared so the strength icon's own colors show.
                    // Other modes tint it with a color derived from the alert and brightness.
                    if (activity.strengthColorMode == 1) {
                        activity.priorityStrengthIcon.clearColorFilter();
                    } else {
                        activity.priorityStrengthIcon.setColorFilter(JBV1Util.getAlertColor(alert, activity.strengthColorMode, activity.brightness));
                    }
                    try {
                        // Alerts without a detailKey take band text colors from the frequency.
                        // Keyed alerts use one fixed color pair when isMatched is true, and the
                        // swapped pair, black text included, when it is false.
                        if (alert.detailKey.equals("")) {
                            activity.priorityBandText.setTextColor(JBV1Util.getBandIconColor(alert.frequency));
                            activity.priorityBandText.setBackgroundColor(JBV1Util.getBandColor(alert.frequency));
                        } else {
                            if (alert.isMatched) {
                                activity.priorityBandText.setBackgroundColor(-16752400);
                                activity.priorityBandText.setTextColor(-1052689);
                            } else {
                                activity.priorityBandText.setBackgroundColor(-1052689);
                                activity.priorityBandText.setTextColor(Color.BLACK);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DisplayUtil", "error setting priority band", e);
                    }

                } else {
                    int frontColor;
                    int backColor;
                    // The alert's own colors are used when it is muted, or when it passed and
                    // either masking is on or dimInactive is off. Otherwise a fixed black and -1
                    // pair dims the panel.
                    if (mute || (passed && (activity.maskEnabled || !activity.dimInactive))) {
                        frontColor = JBV1Util.getColorIndex(alert);
                        backColor = JBV1Util.getLockoutColor(alert);
                    } else {
                        frontColor = Color.BLACK;
                        backColor = -1;
                    }

                    activity.priorityMask.setBackgroundColor(backColor);
                    activity.priorityDistText.setTextColor(frontColor);
                    activity.priorityFreqText.setTextColor(frontColor);
                    activity.priorityDirIcon.setColorFilter(frontColor);
                    activity.priorityStrengthIcon.setColorFilter(frontColor);
                    activity.priorityBandText.setBackgroundColor(backColor);
                    activity.priorityBandText.setTextColor(frontColor);
                    // The strength-max filter follows from the chosen pair: it is cleared when
                    // neither color is -1; otherwise black is used unless the front color is
                    // already black.
                    if (frontColor != -1 && backColor != -1) {
                        activity.priorityStrengthMax.clearColorFilter();
                    } else if (frontColor != Color.BLACK) {
                        activity.priorityStrengthMax.setColorFilter(Color.BLACK);
                    } else {
                        activity.priorityStrengthMax.setColorFilter(-3145214);
                    }
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority mask", e);
            }
            try {
                // The inset is hidden while an alert shows whenever insets are not allowed or are
                // forced; visibility is only written when it differs, which avoids redundant view
                // updates.
                if (!activity.insetAllowed || activity.insetForced) {
                    if (activity.hasInset && activity.insetReady) {
                        if (activity.insetView.getVisibility() != View.INVISIBLE) {
                            activity.insetView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting weather inset vis", e);
            }

            try {
                // The mask is made visible when forced, when the alert passed, or when masking is
                // off. A failing alert under masking leaves its visibility as it was.
                if (activity.priorityMask != null && (activity.maskForced || passed || !activity.maskEnabled)) {
                    if (activity.priorityMask.getVisibility() != View.VISIBLE) {
                        activity.priorityMask.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting mask vis", e);
            }

            try {
                activity.setLargeSpeedo(false);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error calling large speedo false", e);
            }

            try {
                // Masked alerts get a background image alpha of 220 and all others 127, on the 0
                // to 255 ImageView scale.
                activity.priorityBackground.setImageAlpha(!passed && activity.maskEnabled ? 220 : 127);
            } catch (Exception e) {
                // ignore
            }
            // A new unseen alert restarts the blink from its beginning. Otherwise icons are set
            // fully opaque only when no blink is running, so an ongoing blink is not cut short.
            if (unseen) {
                if (activity.blinkAnimator != null) {
                    if (activity.blinkAnimator.isRunning()) {
                        activity.blinkAnimator.cancel();
                    }
                    activity.blinkAnimator.start();
                }
            } else {
                if (activity.blinkAnimator == null || !activity.blinkAnimator.isRunning()) {
                    setIconsAlpha(activity, 255);
                }
            }

            try {
                activity.priorityDirIcon.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority dir vis", e);
            }

            try {
                // showBiasBar shows a bar icon picked from strength. Otherwise rotateBias turns
                // the icon by the rear share of the signal: front 3 and rear 1 give 45 degrees,
                // all rear gives 180. The positive-sum check keeps the division from dividing by
                // zero.
                if (activity.showBiasBar) {
                    activity.priorityBiasIcon.setVisibility(View.VISIBLE);
                    activity.priorityBiasIcon.setImageResource(JBV1Util.getSignalBarIcon(alert.strength));
                } else if (activity.rotateBias && alert.frontSignal + alert.rearSignal > 0) {
                    activity.priorityBiasIcon.setVisibility(View.VISIBLE);
                    int rear = alert.rearSignal;
                    activity.priorityBiasIcon.setRotation(rear * 180.0F / (alert.frontSignal + rear));
                } else {
                    activity.priorityBiasIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority bias vis", e);
            }

            try {
                activity.priorityInfoView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority info vis", e);
            }
            try {
                // Each listener is attached in its own try block, mirroring the detach in the
                // clear branch, so taps and long presses reach the alert's own handlers.
                activity.priorityStrengthIcon.setOnClickListener(alert.clickListener);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority strength click lsnr", e);
            }
            try {
                activity.priorityDirIcon.setOnClickListener(alert.clickListener);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority freq click lsnr", e);
            }
            try {
                activity.priorityFreqText.setOnClickListener(alert.clickListener);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority freq click lsnr", e);
            }
            try {
                activity.priorityStrengthIcon.setOnLongClickListener(alert.longClickListener);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority strength long click lsnr", e);
            }
            try {
                activity.priorityDirIcon.setOnLongClickListener(alert.longClickListener);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority dir long click lsnr", e);
            }
            try {
                activity.priorityFreqText.setOnLongClickListener(alert.longClickListener);
            } catch (Exception e) {
                Log.e("DisplayUtil", "error setting priority freq long click lsnr", e);
            }
        }
    }

    /**
     * Sets the same image alpha on all four priority icons; each view has its own try block, so a
     * failing icon does not keep the others from updating.
     */
    static void setIconsAlpha(V1Screen activity, int alpha) {
        // Apply the alpha to the priority icons
        try {
            activity.priorityDirIcon.setImageAlpha(alpha);
        } catch (Exception e) {
            // ignore
        }
        try {
            activity.priorityBiasIcon.setImageAlpha(alpha);
        } catch (Exception e) {
            // ignore
        }
        try {
            activity.priorityStrengthIcon.setImageAlpha(alpha);
        } catch (Exception e) {
            // ignore
        }
        try {
            activity.priorityStrengthMax.setImageAlpha(alpha);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The update is posted, so it may run after this returns; alert and now are captured at call
     * time, and the elapsed time shown is measured from this now.
     */
    static void showPriorityAlert(V1Screen activity, final AlertRecord2 alert, long now) {
        activity.runOnUiThread(() -> updatePriorityDisplay(alert, activity, now));
    }

}
