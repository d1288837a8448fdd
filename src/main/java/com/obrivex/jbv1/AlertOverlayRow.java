/*
 * Shows one row of the alert overlay table for one source item: a radar alert, a map alert, a
 * sweep marker, an aircraft or a BLE tracker, plus a banner row when rowType is 0. Each
 * constructor records the item and its rowType, copies the screen's overlayType, and renders at
 * once when now is positive. UpdateDisplay inflates and binds views through ReBind on first use,
 * then refreshes text, colours, icons and progress on every call. The views bound depend on
 * fullLayout, so the row is only valid while the screen keeps the overlay type it was built with.
 * ReleaseReferences ends the row's use.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

class AlertOverlayRow {
    /**
     * Source for rowType 1; each constructor fills exactly one of the item fields, and only the
     * one matching rowType is read.
     */
    AlertRecord2 alert;
    AlertMarker sweepItem;
    BleTracker device;
    ImageView extraIcon = null;
    /**
     * True when overlayType is 1; it selects between the full and the compact view sets in ReBind
     * and UpdateDisplay.
     */
    boolean fullLayout;
    MapAlert gpsItem;
    /**
     * Sweep labels, resolved once in ReBind for rowType 3 and not refreshed by UpdateDisplay.
     */
    String typeLabel;
    String shortTypeLabel;
    TextView r1c1 = null;
    boolean sweepLayout;
    Aircraft item;
    String cachedText = null;
    TableRow row = null;
    LinearLayout layoutMain = null;
    RelativeLayout addLayout = null;
    TextView r1c2 = null;
    ImageView r2c0 = null;
    ImageView r1c0 = null;
    ImageView dirIcon = null;
    ProgressBar mpb = null;
    TextView costText = null;
    ImageView ackButton = null;
    ImageView dismissButton = null;
    NoHeightWhenEmptyTextView airline = null;
    TextView textBanner = null;
    TextView hidden = null;
    /**
     * Set only at the very end of ReBind, so a bind that throws part way leaves it false and the
     * next UpdateDisplay binds again.
     */
    boolean rdy = false;
    int iconRes = 0;
    V1Screen screen;
    /**
     * Overlay type captured at construction; UpdateDisplay refuses to run once the screen's value
     * differs.
     */
    int overlayType;
    int rowType;
    boolean dim;
    /**
     * True for a reportable alert that has never been seen and has no ping; together with a
     * priority source it underlines the alert text.
     */
    boolean hi;
    String statusText = "";

    /**
     * Routes the acknowledgement through the screen's Sabre actions when Sabre is enabled and the
     * client is available; otherwise it only sets the local acknowledged flag. The early return
     * means the local flag is not set on the Sabre path.
     */
    private void onAckClick(View view) {
        V1Screen v1Screen = this.screen;
        if (v1Screen.sabreEnabled) {
            SabreClient sabreClient = v1Screen.sabreClient;
            if (sabreClient != null && sabreClient.isAvailable()) {
                this.screen.prepareSabreAction();
                this.screen.acknowledgeSabreAlert(this.gpsItem);
                return;
            }
        }
        this.gpsItem.acknowledged = true;
    }

    private void onDismissClick(View view) {
        // Prepares the Sabre action before dismissing, in the same order as the acknowledge path.
        this.screen.prepareSabreAction();
        this.screen.dismissSabreAlert(this.gpsItem);
    }

    /**
     * Drops the row view, every source item and the screen. UpdateDisplay reads the screen before
     * anything else, so it must not be called after this; the other view fields keep their
     * references.
     */
    void ReleaseReferences() {
        this.row = null;
        this.alert = null;
        this.item = null;
        this.gpsItem = null;
        this.sweepItem = null;
        this.device = null;
        this.screen = null;
    }

    /**
     * Inflates the layout for rowType, looks up the views that layout holds, and applies the
     * settings that do not change between updates. Views that a layout lacks stay null, which is
     * why the setup below checks them before use.
     */
    void ReBind() {
        V1Screen v1Screen = this.screen;
        // Night mode dims the row; UpdateDisplay then applies invertDim to this value.
        this.dim = !v1Screen.dayMode;
        int i = this.rowType;
        // rowType 1 and 2 each get their own layout, 0 gets the banner layout, and 3, 4 and 5
        // share the mark row layout.
        if (i != 0) {
            if (i == 1) {
                this.row = AlertTableUtil.inflateOverlayRow(v1Screen);
            } else if (i == 2) {
                this.row = AlertTableUtil.inflateMarkOverlayRow(v1Screen);
            } else {
                this.row = AlertTableUtil.inflateOverlayMarkRow(v1Screen);
            }
        } else {
            this.row = AlertTableUtil.inflateBannerRow(v1Screen);
        }
        if (this.rowType == 0) {
            this.textBanner = (TextView) this.row.findViewById(R.id.textBanner);
        } else {
            LinearLayout linearLayout = (LinearLayout) this.row.findViewById(R.id.tableRow2);
            this.layoutMain = linearLayout;
            this.r1c1 = (TextView) linearLayout.findViewById(R.id.textViewR1c1);
            // Full layout keeps its controls in addLayout. Map alert rows (type 2) get cost,
            // acknowledge and dismiss controls instead of the icon and status column, so r1c0,
            // extraIcon and r1c2 stay null for them.
            if (this.fullLayout) {
                RelativeLayout relativeLayout = (RelativeLayout) this.layoutMain.findViewById(R.id.addLayout);
                this.addLayout = relativeLayout;
                if (this.rowType != 2) {
                    this.r1c0 = (ImageView) relativeLayout.findViewById(R.id.imageViewR1c0);
                    this.extraIcon = (ImageView) this.row.findViewById(R.id.imageViewR2c4);
                    this.r1c2 = (TextView) this.row.findViewById(R.id.textViewR1c2);
                } else {
                    this.costText = (TextView) this.row.findViewById(R.id.textViewCost);
                    this.ackButton = (ImageView) this.row.findViewById(R.id.imageViewAck);
                    this.dismissButton = (ImageView) this.row.findViewById(R.id.imageViewDismiss);
                }
                this.mpb = (ProgressBar) this.addLayout.findViewById(R.id.progressBar);
                this.dirIcon = (ImageView) this.row.findViewById(R.id.imageViewR2c0);
                this.airline = (NoHeightWhenEmptyTextView) this.row.findViewById(R.id.airlineText);
            } else {
                this.r1c2 = (TextView) this.row.findViewById(R.id.textViewR1c2);
                this.r2c0 = (ImageView) this.row.findViewById(R.id.imageViewLaser);
                this.r1c0 = (ImageView) this.row.findViewById(R.id.imageViewR1c0);
                this.mpb = (ProgressBar) this.row.findViewById(R.id.progressBar);
                this.dirIcon = (ImageView) this.row.findViewById(R.id.imageViewR2c0);
            }
        }
        if (this.rowType == 1) {
            ProgressBar progressBar = this.mpb;
            if (progressBar != null) {
                // 4 is View.INVISIBLE, so the radar row hides its progress bar but still takes up
                // its space.
                progressBar.setVisibility(4);
            }
            if (!this.fullLayout && this.screen.showLaserIcon) {
                ImageView laserIcon = this.r2c0;
                if (laserIcon != null) {
                    laserIcon.setImageResource(R.drawable.arrows_other);
                }
            }
        } else if (this.rowType == 2) {
            RelativeLayout relativeLayout2 = this.addLayout;
            if (relativeLayout2 != null) {
                relativeLayout2.setBackgroundColor(2039583);
            }
            ImageView imageView = this.r1c0;
            if (imageView != null) {
                imageView.setVisibility(4);
            }
            if (this.fullLayout) {
                ImageView imageView2 = this.extraIcon;
                if (imageView2 != null) {
                    imageView2.setVisibility(4);
                }
            }
            if (this.fullLayout) {
                // Acknowledge always works in the full map alert layout; its handler falls back to
                // a local flag when Sabre is off.
                this.ackButton.setOnClickListener(view -> onAckClick(view));
                if (this.screen.sabreEnabled) {
                    SabreClient sabreClient = this.screen.sabreClient;
                    // dismiss is only offered when the client can report it
                    if (sabreClient != null && sabreClient.isAvailable()) {
                        this.dismissButton.setOnClickListener(view -> onDismissClick(view));
                    }
                }
            }
        } else if (this.rowType == 3) {
            RelativeLayout relativeLayout3 = this.addLayout;
            if (relativeLayout3 != null) {
                relativeLayout3.setBackgroundColor(2039583);
            }
            ImageView imageView3 = this.r1c0;
            if (imageView3 != null) {
                imageView3.setVisibility(4);
            }
            if (this.fullLayout) {
                ImageView imageView4 = this.extraIcon;
                if (imageView4 != null) {
                    imageView4.setVisibility(4);
                }
            }
            // Type codes 4, 7 and 8 take their labels from the screen, and any other code asks the
            // marker. The short label is written once here, so a label change needs a new bind.
            if (this.sweepItem.typeCode == 4) {
                this.typeLabel = this.screen.sweepType4Label;
                this.shortTypeLabel = this.screen.sweepType4ShortLabel;
            } else if (this.sweepItem.typeCode == 7) {
                this.typeLabel = this.screen.sweepType7Label;
                this.shortTypeLabel = this.screen.sweepType7ShortLabel;
            } else if (this.sweepItem.typeCode == 8) {
                this.typeLabel = this.screen.sweepType8Label;
                this.shortTypeLabel = this.screen.sweepType8ShortLabel;
            } else {
                this.typeLabel = this.sweepItem.getTypeLabel();
                this.shortTypeLabel = this.sweepItem.getShortTypeLabel();
            }
            this.r1c1.setText(this.shortTypeLabel);
        } else if (this.rowType == 4) {
            RelativeLayout relativeLayout4 = this.addLayout;
            if (relativeLayout4 != null) {
                relativeLayout4.setBackgroundColor(2039583);
            }
            ImageView imageView5 = this.r1c0;
            if (imageView5 != null) {
                imageView5.setVisibility(4);
            }
            if (this.fullLayout) {
                ImageView imageView6 = this.extraIcon;
                if (imageView6 != null) {
                    imageView6.setVisibility(4);
                }
            }
        } else if (this.rowType == 5) {
            RelativeLayout relativeLayout5 = this.addLayout;
            if (relativeLayout5 != null) {
                relativeLayout5.setBackgroundColor(2039583);
            }
            ImageView imageView7 = this.r1c0;
            if (imageView7 != null) {
                imageView7.setVisibility(4);
            }
            if (this.fullLayout) {
                ImageView imageView8 = this.extraIcon;
                if (imageView8 != null) {
                    imageView8.setVisibility(4);
                }
            }
            // The tracker label and the RSSI are set only at bind time; UpdateDisplay for type 5
            // refreshes colours and progress but not this text.
            this.r1c1.setText("Tracker");
            this.r1c2.setText(String.valueOf(this.device.lastRssi));
            if (this.fullLayout) {
                AppCompatTextView textView = this.airline;
                // The name is written only when it differs from the text already shown.
                if (textView != null && !this.device.displayName.contentEquals(textView.getText())) {
                    this.airline.setText(this.device.displayName);
                }
            }
        }
        this.rdy = true;
    }

    /**
     * Radar alert row (type 1). The overlayType check in UpdateDisplay cannot fail here because
     * the value was just copied, so any exception comes from binding or drawing.
     */
    AlertOverlayRow(AlertRecord2 alert2, V1Screen v2Screen, long now) throws Exception {
        this.rowType = 1;
        this.alert = alert2;
        this.screen = v2Screen;
        int i = v2Screen.overlayType;
        this.overlayType = i;
        this.fullLayout = i == 1;
        this.sweepLayout = i == 3;
        if (now > 0) {
            UpdateDisplay(now);
        }
    }

    /**
     * Aircraft row (type 4); renders immediately only when now is positive.
     */
    AlertOverlayRow(Aircraft item, V1Screen v2Screen, long now) throws Exception {
        this.rowType = 4;
        this.item = item;
        this.screen = v2Screen;
        int i = v2Screen.overlayType;
        this.overlayType = i;
        this.fullLayout = i == 1;
        this.sweepLayout = i == 3;
        if (now > 0) {
            UpdateDisplay(now);
        }
    }

    /**
     * Map alert row (type 2); renders immediately only when now is positive.
     */
    AlertOverlayRow(MapAlert mapAlert, V1Screen v2Screen, long now) throws Exception {
        this.rowType = 2;
        this.gpsItem = mapAlert;
        this.screen = v2Screen;
        int i = v2Screen.overlayType;
        this.overlayType = i;
        this.fullLayout = i == 1;
        this.sweepLayout = i == 3;
        if (now > 0) {
            UpdateDisplay(now);
        }
    }

    /**
     * Sweep marker row (type 3); renders immediately only when now is positive.
     */
    AlertOverlayRow(AlertMarker vf, V1Screen v2Screen, long now) throws Exception {
        this.rowType = 3;
        this.sweepItem = vf;
        this.screen = v2Screen;
        int i = v2Screen.overlayType;
        this.overlayType = i;
        this.fullLayout = i == 1;
        this.sweepLayout = i == 3;
        if (now > 0) {
            UpdateDisplay(now);
        }
    }

    /**
     * BLE tracker row (type 5); renders immediately only when now is positive.
     */
    AlertOverlayRow(BleTracker bleTracker, V1Screen v2Screen, long now) throws Exception {
        this.rowType = 5;
        this.device = bleTracker;
        this.screen = v2Screen;
        int i = v2Screen.overlayType;
        this.overlayType = i;
        this.fullLayout = i == 1;
        this.sweepLayout = i == 3;
        if (now > 0) {
            UpdateDisplay(now);
        }
    }

    /**
     * Refreshes the row from its source item and the screen settings. It binds first when the row
     * is not ready or has no view. It throws when the screen's overlay type changed, because the
     * bound views belong to the old layout and the caller has to build a new row.
     */
    void UpdateDisplay(long now) throws Exception {
        if (this.overlayType != this.screen.overlayType) {
            throw new Exception("overlayType changed");
        }
        if (!this.rdy || this.row == null) {
            ReBind();
        } else {
            this.dim = !this.screen.dayMode;
        }
        // invertDim flips dim after either path. For example, dayMode true gives dim false, and
        // invertDim then makes it true.
        if (this.screen.invertDim) {
            this.dim = !this.dim;
        }
        // Every use of color2 below sits inside a dim branch, so only its dim value ever reaches a
        // view.
        int color2;
        if (!this.dim) {
            color2 = 0;
        } else {
            color2 = -16250872;
        }
        if (this.rowType == 0) {
            // The banner copies its text from hidden; a failure is logged and does not stop the
            // update.
            try {
                this.textBanner.setText(this.hidden.getText());
            } catch (Exception ex) {
                Log.e("AlertOverlayRow", "overlay banner error", ex);
            }
        } else if (this.rowType == 1) {
            this.hi = this.alert.isReportable && this.alert.lastSeenTime <= 0 && this.alert.lastPing == 0;
            this.statusText = JBV1Util.getStatusCode(this.alert, this.screen.statusCodeMode);
            // In full layout a non-empty status gets two leading spaces and one trailing space, so
            // "X" becomes "  X "; an empty status stays empty.
            if (this.fullLayout && !"".equals(this.statusText)) {
                this.statusText = "  " + this.statusText + " ";
            }
            this.r1c2.setText(this.statusText);
            String tv;
            // The previous source's description takes the place of the frequency text, and an
            // error while reading it falls back to the frequency.
            if (!this.alert.previousSource.hasDescription()) {
                tv = null;
            } else {
                try {
                    tv = this.alert.previousSource.getDescription();
                } catch (Exception ex) {
                    Log.e("AlertOverlayRow", "error", ex);
                    tv = null;
                }
            }
            if (tv == null) {
                this.r1c1.setText(this.alert.frequencyText);
            } else {
                this.r1c1.setText(tv);
            }
            boolean on32 = JBV1Util.isMuted(this.alert);
            // When dimmed, a muted alert keeps its index colour and lockout background, and every
            // other alert clears the background.
            if (this.dim) {
                if (!on32) {
                    this.layoutMain.setBackgroundColor(0);
                    this.r1c1.setTextColor(color2);
                } else {
                    this.r1c1.setTextColor(JBV1Util.getColorIndex(this.alert));
                    this.layoutMain.setBackgroundColor(JBV1Util.getLockoutColor(this.alert));
                }
                this.r1c2.setTextColor(color2);
            } else {
                this.r1c2.setTextColor(-30720);
                if (!on32) {
                    // A seen or expired alert gets a cleared background and fixed text colour, and
                    // only live alerts are coloured by bandColorMode.
                    if (this.alert.lastSeenTime > 0 || this.alert.isExpired) {
                        this.layoutMain.setBackgroundColor(0);
                        this.r1c1.setTextColor(-30720);
                    } else {
                        // Mode 0 colours by frequency, 1 by mute colour, 2 by band index (0 or 1
                        // versus the rest), and 4 or 5 add a strength and score gradient
                        // background. Mode 3 and unknown modes use the index colour with the
                        // lockout background.
                        int i = this.screen.bandColorMode;
                        if (i != 0) {
                            if (i != 1) {
                                if (i == 2) {
                                    this.r1c1.setTextColor((this.alert.bandIndex == 1 || this.alert.bandIndex == 0) ? -1 : -2105377);
                                } else if (i != 4 && i != 5) {
                                    this.r1c1.setTextColor(JBV1Util.getColorIndex(this.alert));
                                    this.layoutMain.setBackgroundColor(JBV1Util.getLockoutColor(this.alert));
                                } else {
                                    this.r1c1.setTextColor((this.alert.bandIndex == 1 || this.alert.bandIndex == 0) ? -1 : -2105377);
                                    AlertRecord2 alertRecord23 = this.alert;
                                    GradientMaker.setGradient(this.screen, this.layoutMain, alertRecord23.strength, SignalTables.scoreOf(alertRecord23));
                                }
                            }
                            else {
                                this.r1c1.setTextColor(JBV1Util.getMuteColor(this.alert));
                            }
                        } else {
                            this.r1c1.setTextColor(JBV1Util.getBandTextColor(this.alert.frequency));
                        }
                    }
                }
                else {
                    this.r1c1.setTextColor(JBV1Util.getColorIndex(this.alert));
                    this.layoutMain.setBackgroundColor(JBV1Util.getLockoutColor(this.alert));
                }
            }
            if (this.fullLayout) {
                // Full layout shows the lockout icon; the compact layout shows the strength icon,
                // with the laser arrow only for laser alerts.
                this.r1c0.setImageResource(JBV1Util.getLockoutIconRes(this.alert.strength, this.alert.isLaserAlert));
            } else {
                this.r1c0.setImageResource(JBV1Util.getStrengthIconRes(this.alert.strength, this.alert.isLaserAlert));
                if (this.alert.isLaserAlert) {
                    this.r2c0.setImageResource(R.drawable.arrows_other);
                }
                if (this.dim) {
                    this.r2c0.setAlpha(0.4f);
                } else {
                    this.r2c0.setAlpha(1.0f);
                }
            }
            int strengthColorMode = this.screen.strengthColorMode;
            // Strength colour mode 1 leaves r1c0's colour filter as it already is.
            if (strengthColorMode != 1) {
                this.r1c0.setColorFilter(JBV1Util.getAlertColor(this.alert, strengthColorMode, this.alert.isLaserAlert));
            }
            this.dirIcon.setImageResource(this.screen.getDirectionIconRes(this.alert));
            V1Screen v1Screen = this.screen;
            this.dirIcon.setColorFilter(v1Screen.getDirectionColor(this.alert, v1Screen.directionColor));
            // extraIcon is bound only in full layout. The signal bar icon wins over the front and
            // rear ratio, and any error hides the icon (8 is View.GONE).
            if (this.extraIcon != null) {
                if (this.screen.showSignalBarIcon) {
                    try {
                        this.extraIcon.setImageResource(JBV1Util.getSignalBarIcon(this.alert.strength));
                        this.extraIcon.setVisibility(0);
                    } catch (Exception e) {
                        this.extraIcon.setVisibility(8);
                    }
                } else if (this.screen.showFrontRearRatio) {
                    try {
                        AlertRecord2 fillCache = this.alert;
                        int rear = fillCache.rearSignal;
                        // A zero total would divide by zero, so the icon is hidden. Otherwise
                        // front 3 and rear 1 give 1*180/4 = 45 degrees.
                        if (fillCache.frontSignal + rear == 0) {
                            this.extraIcon.setVisibility(8);
                        } else {
                            // 0 degrees for all front signal, 180 for all rear
                            this.extraIcon.setRotation(rear * 180.0f / (fillCache.frontSignal + rear));
                            this.extraIcon.setVisibility(0);
                        }
                    } catch (Exception e2) {
                        this.extraIcon.setVisibility(8);
                    }
                }
            }
            // 8 underlines the text, 16 strikes it through
            int paintFlags;
            if (this.hi && this.alert.previousSource.isPriority()) {
                paintFlags = 8;
            } else {
                paintFlags = 0;
            }
            // Seen, expired or pinged alerts are struck through and drawn at the screen's stale
            // alpha, and all other alerts return to full opacity.
            if (this.alert.lastSeenTime > 0 || this.alert.isExpired || this.alert.lastPing > 0) {
                paintFlags |= 16;
                this.row.setAlpha(this.screen.staleAlertAlpha);
            } else {
                this.row.setAlpha(1.0f);
            }
            if (this.alert.hitCount > 0 && this.screen.italicHitAlerts) {
                // 2 is Typeface.ITALIC.
                this.r1c1.setTypeface(null, 2);
            }
            // This replaces the underline and strike bits, so an underline or strike from an earlier update
            // does not carry over.
            this.r1c1.setPaintFlags((this.r1c1.getPaintFlags() & ~(8 | 16)) | paintFlags);
        } else if (this.rowType == 2) {
            // The direction arrow switches to its faded variants when dimmed, and gpsAltIcon picks
            // the alternate drawing.
            if (!this.dim) {
                this.iconRes = this.screen.gpsAltIcon ? R.drawable.arrow_direction_gps_alt : R.drawable.arrow_direction;
            }
            else {
                this.iconRes = this.screen.gpsAltIcon ? R.drawable.arrow_direction_alt_faded : R.drawable.arrow_direction_faded;
            }
            if (this.fullLayout) {
                this.r1c1.setText(this.gpsItem.title);
                // The bearing is shown with two decimals in the large unit at or above the
                // threshold, and rounded in the small unit below it. For example, with a threshold
                // of 1000 and a factor of 0.001, a bearing of 1500 shows "1.50".
                String s2 = this.gpsItem.bearing >= this.screen.largeUnitThreshold ? String.format(Locale.getDefault(), "%.2f", this.gpsItem.bearing * this.screen.largeUnitFactor) : String.valueOf(Math.round(this.gpsItem.bearing * this.screen.smallUnitFactor));
                StringBuilder text = new StringBuilder().append("(").append(this.gpsItem.formatAge(false)).append(") ").append(s2).append(" - ");
                String model = this.gpsItem.model;
                // A null or empty model is shown as "Road unknown", giving for example "(age) 1.50
                // - Road unknown".
                this.airline.setText(text.append(model != null && !"".equals(model) ? this.gpsItem.model : "Road unknown").toString());
            } else {
                if (this.gpsItem.isPolice || this.gpsItem.showCopyright) {
                    if (this.gpsItem.model != null) {
                        if (!"".equals(this.gpsItem.model)) {
                            String c;
                            if (this.gpsItem.showCopyright) {
                                c = "©";
                            } else {
                                c = "";
                            }
                            this.r1c1.setText(new StringBuilder().append(c).append(this.gpsItem.model).toString());
                        } else {
                            this.r1c1.setText(this.gpsItem.title);
                        }
                    } else {
                        this.r1c1.setText(this.gpsItem.title);
                    }
                }
                else {
                    this.r1c1.setText(this.gpsItem.title);
                }
            }
            // Police alerts flagged sneaky are drawn at 75% opacity.
            this.r1c1.setAlpha(this.gpsItem.isPolice && this.gpsItem.isSneakyPolice ? 0.75f : 1.0f);
            if (!this.dim) {
                this.r1c1.setTextColor(-1);
                if (this.fullLayout) {
                    this.airline.setTextColor(-1);
                }
                else {
                    this.r1c2.setTextColor(-1);
                }
            }
            else {
                if (this.gpsItem.isPolice) {
                    // When dimmed, police alerts are coloured by whether typeCode is positive, and
                    // all others use the dim colour.
                    this.r1c1.setTextColor(this.gpsItem.typeCode > 0 ? -1048576 : -16250872);
                }
                else {
                    this.r1c1.setTextColor(color2);
                }
                if (this.fullLayout) {
                    this.airline.setTextColor(color2);
                }
                else {
                    this.r1c2.setTextColor(color2);
                }
            }
            // Progress compares the bearing value with the screen's GPS alert range.
            this.mpb.setProgress(JBV1Util.percentDifference(this.gpsItem.bearing, this.screen.gpsAlertRange));
            if (this.fullLayout) {
                this.costText.setText(String.valueOf(this.gpsItem.typeCode));
                // Dismiss is offered only when the alert is unvalidated and unfiltered, Sabre is
                // enabled and available, and the bearing is under 400. isFavorite is written to
                // match, so the item itself records whether dismiss is shown.
                if (this.gpsItem.isValidated || this.gpsItem.isFiltered || !this.screen.sabreEnabled || this.screen.sabreClient == null || !this.screen.sabreClient.isAvailable() || this.gpsItem.bearing >= 400.0) {
                    if (this.gpsItem.isFavorite) {
                        this.gpsItem.isFavorite = false;
                    }
                    if (this.dismissButton.getVisibility() == 0) {
                        this.dismissButton.setVisibility(4);
                    }
                    this.ackButton.setColorFilter(-6776680);
                }
                else {
                    if (!this.gpsItem.isFavorite) {
                        this.gpsItem.isFavorite = true;
                    }
                    if (this.dismissButton.getVisibility() != 0) {
                        this.dismissButton.setVisibility(0);
                    }
                    // The dismiss handler is set again on each update, so it is present even when
                    // Sabre became available after binding.
                    this.dismissButton.setOnClickListener(view -> onDismissClick(view));
                    this.ackButton.clearColorFilter();
                }
            }
            else {
                this.r1c2.setText(this.gpsItem.formatAge(false));
                // The compact layout never offers dismiss, so the flag is cleared here.
                if (this.gpsItem.isFavorite) {
                    this.gpsItem.isFavorite = false;
                }
            }
            if (this.gpsItem.isPolice) {
                // With policeDiamondIcon set, police alerts show the badge without a tint;
                // otherwise they share the arrow logic.
                if (this.screen.policeDiamondIcon) {
                    this.dirIcon.setImageResource(R.drawable.police_badge);
                    this.dirIcon.clearColorFilter();
                }
                else {
                    this.dirIcon.setImageResource(this.iconRes);
                    if (!this.dim && this.iconRes == R.drawable.arrow_direction_gps_alt) {
                        this.dirIcon.setColorFilter(-1);
                    }
                    else {
                        this.dirIcon.clearColorFilter();
                    }
                }
            } else {
                this.dirIcon.setImageResource(this.iconRes);
                if (this.iconRes != R.drawable.arrow_direction_gps_alt) {
                    this.dirIcon.clearColorFilter();
                }
                else if (!this.dim) {
                    this.dirIcon.setColorFilter(-1);
                }
                else {
                    this.dirIcon.setColorFilter(JBV1App.alertColorBase);
                }
            }
            // Alternate icons are drawn at 70% scale and the others at 90%.
            float iconScale = this.screen.gpsAltIcon ? 0.7f : 0.9f;
            this.dirIcon.setScaleX(iconScale);
            this.dirIcon.setScaleY(iconScale);
            // The icon is rotated by the item's speed value minus the screen heading.
            this.dirIcon.setRotation(((float) this.gpsItem.speed) - this.screen.heading);
            // Dimmed rows get a transparent background, and police backgrounds depend on whether
            // typeCode is positive.
            if (this.dim) {
                this.row.setBackgroundColor(0);
            }
            else if (this.gpsItem.isPolice) {
                this.row.setBackgroundColor(this.gpsItem.typeCode > 0 ? -1996554240 : JBV1App.colorCustomB);
            }
            else {
                this.row.setBackgroundColor(JBV1App.colorCustomA);
            }
        } else if (this.rowType == 3) {
            if (!this.dim) {
                iconRes = this.screen.sweepAltIcon ? R.drawable.arrow_direction_alt : R.drawable.arrow_direction;
            } else {
                iconRes = this.screen.sweepAltIcon ? R.drawable.arrow_direction_alt_faded : R.drawable.arrow_direction_faded;
            }
            if (this.dim) {
                this.r1c1.setTextColor(color2);
                this.r1c2.setTextColor(color2);
            }
            double distance = this.sweepItem.distanceMeters;
            // Distances over one million metres are shown as 0, so 2,000,000 shows "0"; the
            // progress bar still uses the raw distance.
            if (distance > 1.0E6d) {
                distance = 0d;
            }
            if (distance >= this.screen.largeUnitThreshold) {
                this.r1c2.setText(String.format(Locale.getDefault(), "%.2f", distance * this.screen.largeUnitFactor));
            } else {
                this.r1c2.setText(String.valueOf(Math.round(distance * this.screen.smallUnitFactor)));
            }
            this.mpb.setProgress(JBV1Util.percentDifference(this.sweepItem.distanceMeters, this.sweepItem.bearingCache));
            float sweepScale = this.screen.sweepAltIcon ? 0.7f : 0.9f;
            this.dirIcon.setImageResource(iconRes);
            this.dirIcon.setScaleX(sweepScale);
            this.dirIcon.setScaleY(sweepScale);
            // The arrow points at the marker's bearing relative to the screen heading.
            this.dirIcon.setRotation(((float) this.sweepItem.bearingDegrees) - this.screen.heading);
        } else if (this.rowType == 4) {
            if (!this.dim) {
                iconRes = this.screen.aircraftAltIcon ? R.drawable.arrow_direction_aircraft_alt : R.drawable.arrow_direction;
            } else {
                iconRes = this.screen.aircraftAltIcon ? R.drawable.arrow_direction_alt_faded : R.drawable.arrow_direction_faded;
            }
            this.r1c1.setText(this.item.getDisplayName());
            this.r1c1.setAlpha(1.0f);
            if (!this.dim) {
                this.r1c1.setTextColor(-1);
                this.r1c2.setTextColor(-28928);
                if (this.fullLayout) {
                    this.airline.setTextColor(-1);
                }
            }
            else {
                // When dimmed, aircraft with an image keep a highlight colour and the others use
                // the dim colour.
                if (this.item.hasImage) {
                    this.r1c1.setTextColor(-1048576);
                }
                else {
                    this.r1c1.setTextColor(color2);
                }
                this.r1c2.setTextColor(color2);
                if (this.fullLayout) {
                    this.airline.setTextColor(color2);
                }
            }
            this.r1c2.setText(String.valueOf(this.screen.getAircraftDistance(this.item)));
            // Progress is measured against a fixed range of 16000 for aircraft.
            this.mpb.setProgress(JBV1Util.percentDifference(this.item.distance, 16000.0d));
            float iconScale = this.screen.aircraftAltIcon ? 0.7f : 0.9f;
            this.dirIcon.setImageResource(iconRes);
            this.dirIcon.setScaleX(iconScale);
            this.dirIcon.setScaleY(iconScale);
            this.dirIcon.setRotation(((float) this.item.bearing) - this.screen.heading);
            if (this.fullLayout) {
                // Only the lower bound is wrapped: speedValue 10 with heading 350 gives -340,
                // which becomes 20.
                float extraRotation = ((float) this.item.speedValue) - this.screen.heading;
                if (extraRotation < -180.0f) {
                    extraRotation += 360.0f;
                }
                this.extraIcon.setImageResource(R.drawable.arrow_heading);
                this.extraIcon.setRotation(extraRotation);
                this.extraIcon.setVisibility(0);
                if (this.airline != null) {
                    // The arrival is prefixed with "; " unless it is empty or equal to
                    // registration.
                    this.airline.setText(("".equals(this.item.arrival) || this.item.arrival.equals(this.item.registration)) ? this.item.airline : this.item.arrival + "; " + this.item.airline);
                }
            }
            if (this.dim) {
                this.row.setBackgroundColor(0);
            }
            else {
                // The background colour depends on whether the aircraft has an image.
                this.row.setBackgroundColor(this.item.hasImage ? -1145372672 : -1150943130);
            }
        } else if (this.rowType == 5) {
            if (!this.dim) {
                iconRes = R.drawable.arrow_direction;
            } else {
                iconRes = R.drawable.arrow_direction_faded;
            }
            if (this.dim) {
                this.r1c1.setTextColor(color2);
                this.r1c2.setTextColor(color2);
                if (this.fullLayout) {
                    this.airline.setTextColor(color2);
                }
            }
            // Tracker progress shows the device's signal priority, and the direction arrow is
            // hidden on every update.
            this.mpb.setProgress(this.device.getSignalPriority());
            this.dirIcon.setVisibility(4);
        }
    }
}
