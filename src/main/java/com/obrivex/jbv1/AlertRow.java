/*
 * Keeps one row of the alert table in step with one of five sources: a V1 alert record, a map
 * threat, a waypoint marker, an aircraft or a Bluetooth tracker, with rowType recording which.
 * Each constructor stores its source and the screen's table type, and given a positive time calls
 * refresh. On its first run refresh calls bindViews, which inflates the row and picks its child
 * views by position for the compact, primary or plain layout. Later calls only rewrite colors,
 * text, icons and the card background, and many last* fields cache what was last shown so
 * unchanged values skip view updates. refresh refuses to run once the screen's table type no
 * longer matches, and release drops every reference, after which the row must not be refreshed.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import lecho.lib.hellocharts.view.LineChartView;

/**
 * Class to keep track of each row in the alert table.
 */
class AlertRow {

	// class variables
	V1Screen screen;
	/**
	 * Taken from the screen's application context in every constructor and cleared by release.
	 */
	Context context;
	int tableType;
	/**
	 * Both flags are derived once from the table type at construction: isPrimary (type 1) selects
	 * the primary layout in bindViews and most of the richer refresh paths. Because they never
	 * change, refresh throws rather than redraw when the screen's table type moves on.
	 */
	boolean isPrimary, isTypeThree;
	boolean compact = false; // compact table (same elements as primary, single axis layout)
	/**
	 * Resource id last placed on the aircraft marker icon. Primary rows track trendIcon with it
	 * and other rows track directionIcon, and since isPrimary never changes for a row, the two
	 * uses never mix.
	 */
	int lastIconRes = 0;
	/**
	 * Strength last used to pick the signal bar and strength icons. Starting at 0 means a first
	 * reading of 0 counts as unchanged, so no icon is set for it on that pass.
	 */
	int lastStrength = 0;
	/**
	 * Peak level last drawn into signalIcon. It is reset to 0 when the peak no longer exceeds the
	 * current strength, so the next rise redraws the icon even if the level repeats.
	 */
	int lastSignalLevel = 0;

	// view type;
	// 1 = V1, 2 = radar, 3 = geo, 4 = aircraft, 5 = BLE tracker, 99 = group header
	int rowType;

	/**
	 * Set at the end of bindViews, including for group headers. While it is false, refresh binds
	 * before drawing.
	 */
	boolean rowBound = false;

	AlertRecord2 alert;
	/**
	 * True unless the screen runs its auto theme with a theme state other than 0 or 3. It is
	 * recomputed in both bindViews and refresh and switches the row to the dark-text-on-light-card
	 * palette.
	 */
	boolean faded = false;
	/**
	 * Inflated by bindViews and tagged with this object, so code holding the view can get back to
	 * its AlertRow. It is null before binding and after release.
	 */
	TableRow row = null;
	/**
	 * Only read in refresh: when both it and row are null the views are bound again.
	 */
	LinearLayout extraLayout = null;

	RelativeLayout contentLayout = null;
	LinearLayout headerLayout = null;
	LinearLayout textColumn = null;
	RelativeLayout iconColumn = null;
	ImageView statusIcon = null, strengthIcon = null, signalIcon = null;
	ProgressBar progressBar = null;
	TextView titleText = null;
	TextView subtitleText = null;
	TextView extraText = null;
	RelativeLayout arrowColumn = null;
	ImageView mainIcon = null, secondIcon = null;
	RelativeLayout detailColumn = null;
	LinearLayout infoRow = null;
	LinearLayout valueRow = null;
	ImageView directionIcon = null;
	TextView messageText = null;
	RawSignalGraph signalGraph = null;
	LinearLayout timeRow = null;
	TextView valueText = null;
	TextView unitText = null;
	TextView detailText = null;
	NoHeightWhenEmptyTextView descriptionText = null;
	NoHeightWhenEmptyTextView speedText = null;
	NoHeightWhenEmptyTextView wideDescText = null;
	LineChartView chartView = null;
	ImageView trendIcon = null;
	ImageView dismissIcon = null;
	ImageView silenceIcon = null;
	TextView rightText = null;
	TextView altText = null;
	ImageView badgeIcon = null;

	// icon for main icon
	int iconRes = 0;
	/**
	 * Rounded card drawable, created lazily by whichever of setCardColor or setHeaderColor runs
	 * first in card style. It is then reused, so the fill from one and the stroke from the other
	 * live on the same drawable.
	 */
	GradientDrawable cardBackground;

	// attributes
	MapAlert threat;
	AlertMarker waypoint;
	Aircraft aircraft;
	BleTracker tracker;

	// cached visual states, per-row
	boolean textBound = false;
	boolean lastFaded = false;
	int spareFlagCount = 0;
	int lastMainIconRes = 0;
	int spareFlagA = 0;
	int lastTypeface = -1;
	/**
	 * Start values that a real count is not expected to match, so the first pass in distance mode
	 * 1 writes both texts. Later passes write only values that changed.
	 */
	int lastLeftValue = -999, lastRightValue = -999;
	/**
	 * Same caching for distance mode 2, holding the source's index and count.
	 */
	int lastIndex = -1; int lastCount = -1;
	/**
	 * Caches for the default distance mode: the displayed distance and the elapsed time. The
	 * negative start values force the first write.
	 */
	double lastDistance = -1.0;
	long lastElapsed = -1L;
	/**
	 * Holds the threat typeCode last written into rightText for detailed radar rows.
	 */
	int lastCountText = -1;

	// data
	String primaryText, secondaryText;
	// alert log day row (AlertLogDayRvAdapter)
	long id;
	int frequency;
	int strength;
	boolean selected;
	long elapsedMs;
	double distanceMeters;
	String timeText, freqDeltaText;
	long lockoutId;
	int lockoutType;
	int spareValue = 0;
	ArrayList spareList1 = null, spareList2 = null;

	// constructors
	// main alert
	AlertRow(AlertRecord2 alertRecord, V1Screen ui, long time) throws Exception {
		// Type 1 rows are the only ones whose refresh looks at isReportable and switches between
		// live and history styling.
		this.rowType = 1;
		this.alert = alertRecord;
		this.screen = ui;
		context = screen.getApplicationContext();

		// based on the table type, decide which display type to use
		this.tableType = this.screen.alertTableType;
		this.isPrimary = (this.tableType == 1);
		this.isTypeThree = (this.tableType == 3);

		// bind the view right now
		if (time > 0L) {
			// Binding and drawing happen at once only for a positive time. With time 0 the caller
			// must call refresh later, which binds on its first run. Any exception from refresh,
			// including the table type check, leaves the constructor.
			try {refresh(time);}
			catch (Exception e) {throw e;}
		}
	}

	// map alert
	AlertRow(MapAlert alert, V1Screen ui, long time) throws Exception {
		// Same setup as the alert constructor. Only rowType and the stored source differ, and the
		// other source fields stay null, so each type branch in bindViews and refresh may read
		// only its own source.
		this.rowType = 2;
		this.threat = alert;
		this.screen = ui;
		context = screen.getApplicationContext();

		// based on the table type, decide which display type to use
		this.tableType = this.screen.alertTableType;
		this.isPrimary = (this.tableType == 1);
		this.isTypeThree = (this.tableType == 3);

		// bind the view right now
		if (time > 0L) {
			try {refresh(time);}
			catch (Exception e) {throw e;}
		}
	}

	// waypoint
	AlertRow(AlertMarker wp, V1Screen ui, long time) throws Exception {
		this.rowType = 3;
		this.waypoint = wp;
		this.screen = ui;
		context = screen.getApplicationContext();

		// based on the table type, decide which display type to use
		this.tableType = this.screen.alertTableType;
		this.isPrimary = (this.tableType == 1);
		this.isTypeThree = (this.tableType == 3);

		// bind the view right now
		if (time > 0L) {
			try {refresh(time);}
			catch (Exception e) {throw e;}
		}
	}

	// aircraft
	AlertRow(Aircraft ac, V1Screen ui, long time) throws Exception {
		this.rowType = 4;
		this.aircraft = ac;
		this.screen = ui;
		context = screen.getApplicationContext();

		// based on the table type, decide which display type to use
		this.tableType = this.screen.alertTableType;
		this.isPrimary = (this.tableType == 1);
		this.isTypeThree = (this.tableType == 3);

		// bind the view right now
		if (time > 0L) {
			try {refresh(time);}
			catch (Exception e) {throw e;}
		}
	}

	// bluetooth tracker
	AlertRow(BleTracker bleTracker, V1Screen ui, long time) throws Exception {
		this.rowType = 5;
		this.tracker = bleTracker;
		this.screen = ui;
		context = screen.getApplicationContext();

		// based on the table type, decide which display type to use
		this.tableType = this.screen.alertTableType;
		this.isPrimary = (this.tableType == 1);
		this.isTypeThree = (this.tableType == 3);

		// bind the view right now
		if (time > 0L) {
			try {refresh(time);}
			catch (Exception e) {throw e;}
		}
	}

	/**
	 * Release the row and parent artifacts
	 */
	void release() {
		// Drops the row, source and screen references so they can be collected. rowBound stays
		// true and screen becomes null, so refresh and the click handlers must not run on this
		// object afterwards.
		row = null;
		this.alert = null;
		this.aircraft = null;
		this.threat = null;
		this.waypoint = null;
		this.tracker = null;
		this.screen = null;
		this.context = null;
	}

	/**
	 * Inflate the layout
	 */
	void bindViews() {
		// alert state
		faded = !(screen.autoTheme && screen.themeState != 0 && screen.themeState != 3);

		// group
		if (rowType == 99) {
			// Group headers (type 99) get no inflated row; they are only marked as bound.
			rowBound = true;
			return;
		}

		// A fresh row is inflated on every bind. Every cast below depends on the fixed child order
		// of that layout, so reordering its children means updating each getChildAt index here.
		row = AlertTableUtil.inflateTableRow(screen);
		row.setTag(this);
		headerLayout = (LinearLayout) row.getChildAt(0);
		// Without card style the row loses its padding and gets a 1 dp top margin. The cast
		// assumes the inflated row already carries TableLayout parameters.
		if (! screen.cardStyle) {
			row.setPadding(0, 0, 0, 0);
			((TableLayout.LayoutParams) row.getLayoutParams()).topMargin = JBV1Util.DP_1;
		}

		// The compact layout is tested before isPrimary and applies only to V1 alerts. It binds
		// just the icon, arrow and text columns and leaves messageText, valueText, unitText,
		// signalGraph, secondIcon and extraText null, which is why refresh guards those with
		// !compact.
		if (compact && rowType == 1) {
			// get the column
			ViewGroup childLayout = (LinearLayout) row.getChildAt(1);

			// icons
			this.iconColumn = (RelativeLayout) childLayout.getChildAt(0);
			strengthIcon = (ImageView) iconColumn.getChildAt(0);
			signalIcon = (ImageView) iconColumn.getChildAt(1);

			// adjust
			if (!alert.isLaserAlert) {
				// Laser alerts keep the layout's own strength background; every other V1 alert
				// gets the strength background drawable.
				strengthIcon.setBackgroundResource(R.drawable.strength_background);
			}

			// main icon
			this.arrowColumn = (RelativeLayout) childLayout.getChildAt(1);
			mainIcon = (ImageView) arrowColumn.getChildAt(0);
			directionIcon = (ImageView) arrowColumn.getChildAt(1);

			// text column
			this.textColumn = (LinearLayout) childLayout.getChildAt(2);
			descriptionText = (NoHeightWhenEmptyTextView) textColumn.getChildAt(0);
			titleText = (TextView) textColumn.getChildAt(1);
		}
		else if(isPrimary) {
			// Primary layout: contentLayout's children 0 through 12 hold the text and icon
			// columns, arrows, detail rows, time row, description lines, chart, trend icon and the
			// radar dismiss, silence and right-hand text views.
			this.contentLayout = (RelativeLayout) row.getChildAt(1);
			this.textColumn = (LinearLayout) contentLayout.getChildAt(0);
			iconColumn = (RelativeLayout) textColumn.getChildAt(0);
			// Only V1 rows get an opaque icon column; other types use the same color with zero
			// alpha, which leaves the column transparent.
			iconColumn.setBackgroundColor((this.rowType == 1) ? 0xff1f1f1f : 0x001f1f1f);
			this.strengthIcon = (ImageView) iconColumn.getChildAt(0);
			strengthIcon.setVisibility((rowType == 1) ? View.VISIBLE : View.INVISIBLE);
			this.signalIcon = (ImageView) iconColumn.getChildAt(1);
			signalIcon.setVisibility((rowType == 1) ? View.VISIBLE : View.INVISIBLE);
			this.progressBar = (ProgressBar) iconColumn.getChildAt(2);
			// Non-V1 rows show the progress bar in place of the strength and signal icons; refresh
			// drives it from each source's distance or signal.
			progressBar.setVisibility((rowType == 1) ? View.INVISIBLE : View.VISIBLE);
			this.titleText = (TextView) textColumn.getChildAt(1);
			this.extraText = (TextView) contentLayout.getChildAt(1);
			this.extraText.setVisibility(View.INVISIBLE);
			this.arrowColumn = (RelativeLayout) contentLayout.getChildAt(2);
			mainIcon = (ImageView) arrowColumn.getChildAt(0);
			secondIcon = (ImageView) arrowColumn.getChildAt(1);
			directionIcon = (ImageView) arrowColumn.getChildAt(2);
			detailColumn = (RelativeLayout) contentLayout.getChildAt(3);
			valueRow = (LinearLayout) detailColumn.getChildAt(0);
			infoRow = (LinearLayout) detailColumn.getChildAt(1);
			messageText = (TextView) infoRow.getChildAt(0);
			signalGraph = (RawSignalGraph) infoRow.getChildAt(1);
			this.subtitleText = (TextView) valueRow.getChildAt(0);
			detailText = (TextView) valueRow.getChildAt(1);
			timeRow = (LinearLayout) contentLayout.getChildAt(4);
			valueText = (TextView) timeRow.getChildAt(0);
			unitText = (TextView) timeRow.getChildAt(1);
			// infoRow starts visible and valueRow hidden. refresh swaps them for detailed radar,
			// waypoint and tracker rows and for every primary aircraft row.
			infoRow.setVisibility(View.VISIBLE);
			valueRow.setVisibility(View.GONE);
			descriptionText = (NoHeightWhenEmptyTextView) contentLayout.getChildAt(5);
			speedText = (NoHeightWhenEmptyTextView) contentLayout.getChildAt(6);
			wideDescText = (NoHeightWhenEmptyTextView) contentLayout.getChildAt(7);
			chartView = (LineChartView) contentLayout.getChildAt(8);
			// The chart is kept only for aircraft rows with charts enabled and, when charts are
			// limited to aircraft with images, only if this aircraft has one. Short-circuiting
			// keeps aircraft from being read for other row types, where it is null.
			if (rowType != 4 || !screen.showAircraftChart ||
					(screen.chartOnlyWithImage && !aircraft.hasImage)) {
				chartView.setVisibility(View.GONE);
			}
			trendIcon = (ImageView) contentLayout.getChildAt(9);
			trendIcon.setVisibility(View.INVISIBLE);
			dismissIcon = (ImageView) contentLayout.getChildAt(10);
			silenceIcon = (ImageView) contentLayout.getChildAt(11);
			rightText = (TextView) contentLayout.getChildAt(12);
			// Dismiss and the right-hand text are only for radar rows. Radar rows instead hide the
			// subtitle and detail fields, which refresh shows again only when rows are not
			// detailed.
			if (rowType != 2) {
				dismissIcon.setVisibility(View.INVISIBLE);
				rightText.setVisibility(View.INVISIBLE);
			} else {
				subtitleText.setVisibility(View.INVISIBLE);
				detailText.setVisibility(View.INVISIBLE);
			}
			// The silence button starts hidden; refresh shows it on detailed radar rows that can
			// still be reported.
			silenceIcon.setVisibility(View.INVISIBLE);
		}
		else {
			// text fields
			this.textColumn = (LinearLayout) row.getChildAt(1);
			titleText = (TextView) textColumn.getChildAt(0);
			subtitleText = (TextView) textColumn.getChildAt(1);
			this.messageText = (TextView) row.getChildAt(2);

			// status icon (and store it for later changes)
			this.iconColumn = (RelativeLayout) row.getChildAt(3);
			this.statusIcon = (ImageView) iconColumn.getChildAt(0);
			// The status icon is dimmed for the faded palette only here at bind time; refresh does
			// not update it when the theme changes.
			statusIcon.setAlpha(faded ? 0.4f : 1.0f);
			statusIcon.setVisibility((rowType == 1) ? View.VISIBLE : View.INVISIBLE);
			this.strengthIcon = (ImageView) iconColumn.getChildAt(1);
			strengthIcon.setVisibility((rowType == 1) ? View.VISIBLE : View.INVISIBLE);
			this.signalIcon = (ImageView) iconColumn.getChildAt(2);
			signalIcon.setVisibility((rowType == 1) ? View.VISIBLE : View.INVISIBLE);
			this.signalGraph = (RawSignalGraph) iconColumn.getChildAt(3);
			if (rowType != 1) {
				signalGraph.setVisibility(View.INVISIBLE);
			}
			this.progressBar = (ProgressBar) iconColumn.getChildAt(4);
			progressBar.setVisibility((rowType == 1) ? View.INVISIBLE : View.VISIBLE);

			// arrows
			mainIcon = (ImageView) row.getChildAt(4);
			directionIcon = (ImageView) row.getChildAt(5);

			// secondary info
			this.timeRow = (LinearLayout) row.getChildAt(6);
			valueText = (TextView) timeRow.getChildAt(0);
			unitText = (TextView) timeRow.getChildAt(1);

			// sync detail
			detailText = (TextView) timeRow.getChildAt(2);
			// For V1 alerts whose previous source reports isNotWrapped() as false, the subtitle
			// and sync detail are removed from the layout.
			if (rowType == 1 && ! alert.previousSource.isNotWrapped()) {
				subtitleText.setVisibility(View.GONE);
				detailText.setVisibility(View.GONE);
			}
		}

		// set display details
		if (rowType == 1) {

			// Alternate arrow icons are found by id rather than by position. A layout without that
			// view is simply skipped by the null check.
			if (! isPrimary) {
				// replace direction arrows
				if (screen.altArrowIcons) {
					ImageView dirArrows = (ImageView) row.findViewById(R.id.ivOtherArrows);
					if (dirArrows != null) {
						dirArrows.setImageResource(R.drawable.arrows_other);
					}
				}
			}

            // The wide line shows the description, or the title if there is none. The location
            // follows after " / ", or else the title when a description was used. Description D,
            // title T and no location give "D / T". No description, title T and location L give "T
            // / L".
            if (isPrimary && compact == false && alert.previousSource.isNotWrapped()) {
				boolean hasDescription = alert.previousSource.hasDescription();
				if (wideDescText != null) {
					String descStr = null;
					if (hasDescription) {
						descStr = alert.previousSource.getDescription();
					} else {
						descStr = alert.previousSource.getTitle();
					}
					if (alert.previousSource.hasLocation()) {
						descStr += " / " + alert.previousSource.getLocation();
					} else if (hasDescription) {
						descStr += " / " + alert.previousSource.getTitle();
					}
					wideDescText.setText(descStr);
					wideDescText.setVisibility(View.VISIBLE);
				}
			}
            // Listeners are built once and stored on the source, so a rebound row reuses them.
            // Only the click listener is attached to the row here; the long-click listener is only
            // stored.
            if (alert.clickListener == null)
				alert.clickListener = ListenerUtil.alertClickListener(alert, screen);
			if (alert.longClickListener == null)
				alert.longClickListener = ListenerUtil.alertLongClickListener(alert);
			row.setOnClickListener(alert.clickListener);
		} else if (rowType == 2) {
			// The radar header color depends only on isPolice: one color for police threats and
			// another for the rest.
			setHeaderColor(threat.isPolice ? 0xff1e90ff : 0xffff8800);
			directionIcon.setVisibility(View.INVISIBLE);

			// click listeners
			if (threat.clickListener == null)
				threat.clickListener = ListenerUtil.beaconClickListener(threat, screen);
			if (threat.longClickListener == null)
				threat.longClickListener = ListenerUtil.beaconLongClickListener(threat, screen);
			if (isPrimary) {
				// Dismiss is wired on every primary radar row. Silence is wired only if reporting
				// is enabled and the reporter is available at bind time, and it is not rewired if
				// that changes later.
				dismissIcon.setOnClickListener(view -> onDismissClick(view));
				if (screen.threatReportingEnabled && screen.threatReporter != null && screen.threatReporter.isAvailable()) {
					silenceIcon.setOnClickListener(view -> onSilenceClick(view));
				}
			}
			row.setOnClickListener(threat.clickListener);
		} else if (rowType == 3) {
			setHeaderColor(0xffffffff);
			directionIcon.setVisibility(View.INVISIBLE);

			// set only text
			switch (waypoint.typeCode) {
				case 4:
					primaryText = screen.markTitle;
					secondaryText = screen.markShortTitle;
					break;
				case 7:
					primaryText = screen.cameraTitle;
					secondaryText = screen.cameraShortTitle;
					break;
				case 8:
					primaryText = screen.businessTitle;
					secondaryText = screen.businessShortTitle;
					break;
				default:
					primaryText = waypoint.getTypeLabel();
					secondaryText = waypoint.getShortTypeLabel();
			}
			// Only the short label goes into the title.
			titleText.setText(secondaryText);

			// click listeners
			if (waypoint.clickListener == null)
				waypoint.clickListener = ListenerUtil.markClickListener(waypoint, primaryText, screen);
			if (waypoint.longClickListener == null)
				waypoint.longClickListener = ListenerUtil.markLongClickListener(waypoint, screen);
			row.setOnClickListener(waypoint.clickListener);

		} else if (rowType == 4) {
			setHeaderColor(0xfff000f0);
			if (isPrimary) {
				directionIcon.setVisibility(View.INVISIBLE);
			}

			// click listeners
			if (aircraft.clickListener == null)
				aircraft.clickListener = ListenerUtil.aircraftClickListener(aircraft, screen);
			if (aircraft.longClickListener == null)
				aircraft.longClickListener = ListenerUtil.aircraftLongClickListener(aircraft, screen);
			row.setOnClickListener(aircraft.clickListener);
		} else if (rowType == 5) {
			titleText.setText("Tracker");
			setHeaderColor(0xfff00000);
			if (isPrimary) {
				directionIcon.setVisibility(View.INVISIBLE);
			}
			// priorityLevel is passed straight to setImageResource, so it must be a drawable id. 0
			// hides the main icon instead, and a set icon is drawn at three-quarter scale.
			int sigIcon = tracker.priorityLevel;
			if (sigIcon != (int) 0) {
				mainIcon.setImageResource(sigIcon);
				mainIcon.setScaleX(0.75f);
				mainIcon.setScaleY(0.75f);
			} else {
				mainIcon.setVisibility(View.INVISIBLE);
			}

			// click listeners
			if (tracker.clickListener == null)
				tracker.clickListener = ListenerUtil.trackerClickListener(tracker, screen);
			row.setOnClickListener(tracker.clickListener);
		}

		// now bound
		rowBound = true;
	}

	// set card color
	void setCardColor(int color) {
		// In card style the color goes into the shared rounded drawable, so the stroke set by
		// setHeaderColor survives. Without card style the row background color is replaced
		// outright. Either way the row must already be bound.
		if (screen.cardStyle) {
			if (cardBackground == null) {
				cardBackground = new GradientDrawable();
				cardBackground.setColor(color);
				cardBackground.setCornerRadius(JBV1Util.DP_3);
				row.setBackground(cardBackground);
			} else {
				cardBackground.setColor(color);
			}
		} else {
			row.setBackgroundColor(color);
		}
	}

	// color card header too
	void setHeaderColor(int color) {
		// Colors the header strip and, in card style, outlines the card in the same color with a 1
		// dp stroke. If no card drawable exists yet, it is created with a translucent dark fill
		// that a later setCardColor replaces.
		headerLayout.setBackgroundColor(color);
		if (screen.cardStyle) {
			if (cardBackground == null) {
				cardBackground = new GradientDrawable();
				cardBackground.setColor(0x90000000);
				cardBackground.setCornerRadius(JBV1Util.DP_3);
				row.setBackground(cardBackground);
			}
			cardBackground.setStroke(JBV1Util.DP_1, color);
		}
	}

	// update a row and colors and text, but not layout
	void refresh(long time) throws Exception {
		// A row is tied to the table type it was built for. When the screen switches type, this
		// exception tells the caller to discard the row and build a new one.
		if (tableType != screen.alertTableType) {
			throw new Exception("alertTableType changed");
		}

		// if this isn't set up properly, we will force-recreate the row
		boolean wasBound = rowBound;
		// Also rebinds whenever neither view root exists, not only on first use.
		if (wasBound == false || (row == null && extraLayout == null)) {
			bindViews();
		}

		// set the faded state
		faded = !(screen.autoTheme && screen.themeState != 0 && screen.themeState != 3);

		// v1 type
		if (rowType == 1) {
			// V1 rows redraw fully only while the alert is reportable, or on the first refresh.
			// Otherwise only the history block below runs. Clearing textBound here makes that
			// block restyle the row once if the alert later stops being reportable.
			if (alert.isReportable || ! wasBound) {
				// set text color
				textBound = false;

				// cancel any animation
				try {
					// Cancels a pulse animation that the history block may have started, so a
					// reportable alert stops pulsing. Any error is ignored.
					Animation rowAnim = row.getAnimation();
					if (rowAnim != null) {
						rowAnim.cancel();
					}
				} catch (Exception e) {
				}

				// check for muted
				boolean muted = JBV1Util.isMuted(alert);

				// set color based on active, muted, faded
				if (!faded) {
					// Muted alerts take the lockout colors. Alerts with a last-seen time, an
					// expired flag or a nonzero ping get a clear background, with the title
					// colored for seen or expired versus ping only. Only live alerts use the
					// screen's color scheme: schemes 4 and 5 paint a gradient from strength and
					// score, and unknown schemes fall back to the lockout colors.
					if (muted) {
						titleText.setTextColor(JBV1Util.getColorIndex(alert));
						textColumn.setBackgroundColor(JBV1Util.getLockoutColor(alert));
					} else if (alert.lastSeenTime > 0L || alert.isExpired || alert.lastPing != 0L) {
						textColumn.setBackgroundColor(0x00000000);
						titleText.setTextColor((alert.lastSeenTime > 0L || alert.isExpired) ? 0xffff8800 : 0xff00ffff);
					} else {
						switch (screen.alertColorScheme) {
							case 0:
								titleText.setTextColor(JBV1Util.getBandTextColor(alert.frequency));
								textColumn.setBackgroundColor(0x00000000);
								break;
							case 1:
								titleText.setTextColor(JBV1Util.getMuteColor(alert));
								textColumn.setBackgroundColor(0x00000000);
								break;
							case 2:
								titleText.setTextColor((alert.bandIndex == 1 || alert.bandIndex == 0) ? 0xffffffff : 0xffDFDFDF);
								textColumn.setBackgroundColor(0x00000000);
								break;
							case 4:
							case 5:
								titleText.setTextColor((alert.bandIndex == 1 || alert.bandIndex == 0) ? 0xffffffff : 0xffDFDFDF);
								GradientMaker.setGradient(screen, textColumn, alert.strength, SignalTables.scoreOf(alert));
								break;
							default:
								titleText.setTextColor(JBV1Util.getColorIndex(alert));
								textColumn.setBackgroundColor(JBV1Util.getLockoutColor(alert));
								break;
						}
					}
					// Matched alerts get their own card tint, and the faded palette has a matching
					// pair of tints.
					setCardColor(alert.isMatched ? 0x440088ff : 0x90000000);
					if (!compact) {
						messageText.setTextColor(0xffff8800);
						// The value, unit and description texts follow the title's split: one
						// color for seen or expired, another when only a positive ping exists, and
						// white otherwise.
						int rChar = (alert.lastSeenTime > 0L || alert.isExpired) ? 0xffff8800 : (alert.lastPing > 0L ? 0xff00ffff : 0xffffffff);
						valueText.setTextColor(rChar);
						unitText.setTextColor(rChar);
						if (descriptionText != null)
							descriptionText.setTextColor(rChar);
						if (speedText != null) {
							speedText.setTextColor(rChar);
						}
						if (wideDescText != null)
							wideDescText.setTextColor(rChar);
						if (subtitleText != null)
							subtitleText.setTextColor(0xffffffff);
						if (detailText != null)
							detailText.setTextColor(0xffffffff);
					}
				} else {
					// faded; check for muted
					setCardColor(alert.isMatched ? 0xffE6F7FF : 0xeeFFFFFF);
					// In the faded palette non-muted alerts get dark text on a clear background,
					// while muted alerts still keep the lockout colors.
					if (!muted) {
						textColumn.setBackgroundColor(0x00000000);
						titleText.setTextColor(0xff080708);
					}
					else {
						titleText.setTextColor(JBV1Util.getColorIndex(alert));
						textColumn.setBackgroundColor(JBV1Util.getLockoutColor(alert));
					}
					if (! compact) {
						messageText.setTextColor(0xff080708);
						valueText.setTextColor(0xff080708);
						unitText.setTextColor(0xff080708);
						if (descriptionText != null)
							descriptionText.setTextColor(0xff080708);
						if (speedText != null) {
							speedText.setTextColor(0xff080708);
						}
						if (wideDescText != null)
							wideDescText.setTextColor(0xff080708);
						if (subtitleText != null)
							subtitleText.setTextColor(0xff080708);
						if (detailText != null)
							detailText.setTextColor(0xff080708);
					}
				}

				// Compact rows have only the description line beside the title, so it copies the
				// title's final color.
				if (compact) {
					if (descriptionText != null) {
						descriptionText.setTextColor(titleText.getCurrentTextColor());
					}
				}

				// set header color
				setHeaderColor((screen.headerColorMode == 0) ? JBV1Util.getMuteColor(alert) : JBV1Util.getBandColor(alert.frequency));

				// mute details
				String mute = "";
				// Compact rows always show the mute label. Other rows show the status code unless
				// detailed rows are on with no signal graph and short mute labels. If building
				// either fails, the empty string is shown.
				try {
					if (compact) {
						mute = JBV1Util.getMuteLabel(alert, screen.muteLabelStyle);
					} else {
						 mute = (!screen.detailedRows || screen.showSignalGraph || ! screen.shortMuteLabel) ?
							 JBV1Util.getStatusCode(alert, screen.muteLabelStyle) : JBV1Util.getMuteLabel(alert, screen.muteLabelStyle);
					}
				} catch (Exception e) {
					Log.e("AlertRow", "muteStr construction", e);
				}

				// show mute
				if (!compact) {
					// Text is written only when it differs, which avoids a relayout on every
					// refresh. The same compare-then-set pattern recurs throughout this method. In
					// compact rows the label goes to descriptionText because messageText is not
					// bound.
					if (!mute.contentEquals(messageText.getText()))
						messageText.setText(mute);
				}
				else {
					if (! mute.contentEquals(descriptionText.getText())) {
						descriptionText.setText(mute);
					}
				}

				// check strength
				int strength = alert.strength;
				boolean changed = false;
				// changed gates the icon swaps below, so their resources are reloaded only when
				// the strength moves.
				if (strength != lastStrength) {
					lastStrength = strength;
					changed = true;
				}

				// align
				try {
					// Signal bars take the direction icon slot on primary and compact rows and are
					// redrawn only on a strength change. Otherwise a bias arrow is turned by the
					// rear share of the total signal: front 3 and rear 1 give 1 × 180 / 4 = 45
					// degrees, and all-rear gives 180. A zero total hides the arrow instead of
					// dividing by zero.
					if (screen.showSignalBars && (isPrimary || compact)) {
						if (changed) {
							directionIcon.setImageResource(JBV1Util.getSignalBarIcon(strength));
							directionIcon.setVisibility(View.VISIBLE);
						}
					} else if (screen.showBiasArrow) {
						try {
							if (alert.frontSignal + alert.rearSignal == 0) {
								directionIcon.setVisibility(View.INVISIBLE);
							} else {
								directionIcon.setRotation(alert.rearSignal * 180.0f / (float) (alert.frontSignal + alert.rearSignal));
								directionIcon.setVisibility(View.VISIBLE);
							}
						} catch (Exception f) {directionIcon.setVisibility(View.INVISIBLE);}
					} else {
						directionIcon.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {Log.e("AlertRow", "abbias error", e);}

				// show peak strength
				if (screen.showPeakStrength) {
					// The peak icon shows only while alert.priority exceeds the current strength,
					// and its drawable depends on the layout. It is hidden through image alpha so
					// the view keeps its space, and the cache means a steady peak is not reloaded.
					if (alert.priority > alert.strength) {
						if (alert.priority != lastSignalLevel) {
							if (compact) {
								signalIcon.setImageResource(JBV1Util.getLockoutIconRes(alert.priority, alert.isLaserAlert));
							} else {
								if (isPrimary) {
									signalIcon.setImageResource(JBV1Util.getDirectionIconRes(alert.priority, alert.isLaserAlert));
								} else {
									signalIcon.setImageResource(JBV1Util.getBarIconRes(alert.priority, alert.isLaserAlert));
								}
							}
							signalIcon.setImageAlpha(255);
							lastSignalLevel = alert.priority;
						}
					} else {
						signalIcon.setImageAlpha(0);
						lastSignalLevel = 0;
					}
				} else {
					signalIcon.setImageAlpha(0);
				}

				// current strength
				try {
					if (changed) {
						// The icon is swapped only on a strength change, but the tint is reapplied
						// on every pass so color mode and alert state changes show at once. Mode 1
						// means no tint.
						strengthIcon.setImageResource(
								compact ? JBV1Util.getSpeedIconLarge(alert.strength, alert.isLaserAlert) :
										(isPrimary ? JBV1Util.getPrimaryStrengthIconRes(alert.strength, alert.isLaserAlert) :
												JBV1Util.getStrengthIconRes(alert.strength, alert.isLaserAlert)));
					}
					if (screen.strengthColorMode == 1) {
						strengthIcon.clearColorFilter();
					} else {
						strengthIcon.setColorFilter(
								JBV1Util.getAlertColor(alert, screen.strengthColorMode, screen.altArrowIcons));
					}
				} catch (Exception e) {
					Log.e("AlertRow", "ivStrength error", e);
				}
				iconColumn.setVisibility(View.VISIBLE);

				if (!compact) {
					try {
						// bargraph
						if (screen.showSignalGraph) {
							signalGraph.setAutoScale(screen.graphAutoScale);
							signalGraph.setVisibility(View.VISIBLE);
							// Before the scan is drawn, the overlay target is updated with the
							// screen's current position.
							if (alert.overlayTarget != null) {
								alert.overlayTarget.updateFromLocation(screen.latitude, screen.longitude);
							}
							signalGraph.setScan(alert, screen.graphScanWidth);
						} else {
							signalGraph.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						Log.e("AlertRow", "signal graph set", e);
					}
				}

				// main icon
				int mainRes = screen.getAlertIconRes(alert);
				// The main icon is replaced only when its resource changes. Its tint is reapplied,
				// a shrunken scale is restored to 1, and rotation is zeroed on every pass.
				if (mainRes != lastMainIconRes) {
					mainIcon.setImageResource(mainRes);
					lastMainIconRes = mainRes;
				}
				mainIcon.setColorFilter(screen.getAlertIconColor(alert, screen.iconColorMode));
				if (mainIcon.getScaleX() < 1.0f) {
					mainIcon.setScaleX(1.0f);
					mainIcon.setScaleY(1.0f);
				}
				mainIcon.setRotation(0.0f);
				// Detailed non-compact rows hide the second arrow and show the alert's header text
				// in extraText when it is non-empty, hiding extraText otherwise.
				if (screen.detailedRows && ! compact) {
					secondIcon.setVisibility(View.GONE);
					if (alert.headerText != null && ! alert.headerText.isEmpty()) {
						extraText.setText(alert.headerText);
						extraText.setVisibility(View.VISIBLE);
					} else {
						extraText.setVisibility(View.GONE);
					}
				}

				// sync frequency
				String subtitle = null;
				// The title prefers the source's subtitle. It falls back to the alert's frequency
				// text when the source is wrapped, returns null or throws.
				if (alert.previousSource.isNotWrapped()) {
					try {
						subtitle = alert.previousSource.getSubtitle();
					} catch (Exception e) {
						Log.e("AlertRow", "error", e);
					}
				}
				if (subtitle == null) {
					titleText.setText(alert.frequencyText);
				} else {
					titleText.setText(subtitle);
				}
				// rChar collects paint flags: 8 (Paint.UNDERLINE_TEXT_FLAG) for a priority source
				// and 16 (Paint.STRIKE_THRU_TEXT_FLAG) once seen, expired or pinged. An expired
				// priority alert therefore gets 24, and the mask below clears both bits before
				// applying the new ones.
				int rChar = alert.previousSource.isPriority() ? 8 : 0;
				float rOpacity = 1.0f;
				// Seen, expired or pinged alerts take expiredAlpha. Otherwise an alerting alert
				// with band index 2, 3 or 4 takes that band's recent alpha. Only if opacity is
				// still 1 does handled or synced state pick a per-band alpha. Indexes not listed
				// keep 1, so a synced alert with band index 0 stays fully opaque.
				if (alert.lastSeenTime > 0L || alert.isExpired || alert.lastPing > 0L) {
					// expired
					rChar |= 16;
					rOpacity = screen.expiredAlpha;
				}
				else {
					if (alert.isAlerting) {
						// recent
						if (alert.bandIndex == 2) {
							rOpacity = screen.kaRecentAlpha;
						} else if (alert.bandIndex == 3) {
							rOpacity = screen.kRecentAlpha;
						} else if (alert.bandIndex == 4) {
							rOpacity = screen.xRecentAlpha;
						}
					}

					if (rOpacity == 1.0f) {
						if (alert.isHandled) {
							switch (alert.bandIndex) {
								case 3:
									rOpacity = screen.kHandledAlpha;
									break;
								case 2:
									rOpacity = screen.kaHandledAlpha;
									break;
								case 4:
									rOpacity = screen.xHandledAlpha;
									break;
								case 1:
									rOpacity = screen.laserHandledAlpha;
									break;
								case 0:
									rOpacity = screen.popHandledAlpha;
									break;
							}
						} else if (alert.isSynced) {
							switch (alert.bandIndex) {
								case 3:
									rOpacity = screen.kSyncedAlpha;
									break;
								case 2:
									rOpacity = screen.kaSyncedAlpha;
									break;
								case 4:
									rOpacity = screen.xSyncedAlpha;
									break;
								case 1:
									rOpacity = screen.laserSyncedAlpha;
									break;
							}
						}
					}
				}
				row.setAlpha(rOpacity);

				// italic when hit
				if (screen.italicHits) {
					// Italic marks alerts with a positive hitCount. The style is reapplied only on
					// change and keeps the title's current typeface family.
					int typeSpec = (alert.hitCount > 0) ? Typeface.ITALIC : Typeface.NORMAL;
					if (lastTypeface != typeSpec) {
						lastTypeface = typeSpec;
						titleText.setTypeface(titleText.getTypeface(), lastTypeface);
					}
				}
				// strike through expired
				titleText.setPaintFlags((titleText.getPaintFlags() & ~(8 | 16)) | rChar);

				// signal source: strength percent of its entry
				if (isPrimary && ! compact && alert.previousSource.isNotWrapped()) {
					// speedText shows the frequency value of the source's entry, taken from
					// getFrequencyValue.
					if (speedText != null) {
						speedText.setText(String.valueOf(alert.previousSource.getEntry().getFrequencyValue()));
					}
				}

				// distance/time
				if (! compact) {
					try {
						// Mode 1 shows the history's rising and falling counts, and mode 2 the
						// source's index and count. Any other mode, or mode 2 with no source,
						// shows the distance and the time since alert.lastTime. Each value is
						// cached in a last* field so unchanged text is not rewritten.
						if (screen.distanceMode == 1) {
							// numbers
							if (lastLeftValue != alert.history.risingCount) {
								lastLeftValue = alert.history.risingCount;
								valueText.setText(String.valueOf(lastLeftValue));
							}
							if (lastRightValue != alert.history.fallingCount) {
								lastRightValue = alert.history.fallingCount;
								unitText.setText(String.valueOf(lastRightValue));
							}
						} else if (screen.distanceMode == 2 && alert.previousSource != null) {
							// index and count
							if (lastIndex != alert.previousSource.getIndex()) {
								lastIndex = alert.previousSource.getIndex();
								valueText.setText(String.valueOf(lastIndex));
							}
							if (lastCount != alert.previousSource.getCount()) {
								lastCount = alert.previousSource.getCount();
								unitText.setText(String.valueOf(lastCount));
							}
						} else {
							// distance and elapsed time
							double distValue = (alert.history.totalDistance > 1e6) ? 0d : alert.history.totalDistance;
							if (lastDistance != distValue) {
								lastDistance = distValue;
								if (lastDistance >= screen.longDistanceThreshold)
									valueText.setText(String.format(Locale.US, "%.2f", lastDistance * screen.longDistanceFactor));
								else
									valueText.setText(String.valueOf(Math.round(lastDistance * screen.shortDistanceFactor)));
							}
							long elapsed = time - alert.lastTime;
							if (lastElapsed != elapsed) {
								lastElapsed = elapsed;
								unitText.setText(JBV1Util.formatMinSecPadded(lastElapsed));
							}
							// Rows that are not detailed show only one of the two fields, chosen
							// by showDistance.
							if (!screen.detailedRows) {
								if (screen.showDistance) {
									valueText.setVisibility(View.VISIBLE);
									unitText.setVisibility(View.GONE);
								} else {
									valueText.setVisibility(View.GONE);
									unitText.setVisibility(View.VISIBLE);
								}
							}
						}
					} catch (Exception e) {
						Log.e("AlertRow", "alert time/distance", e);
					}
				}
			}

			// history alerts
			if (! alert.isReportable) {
				// Non-reportable alerts: once styled, only the card tint follows theme changes.
				// While the detail view is showing, the status text keeps updating as well.
				if (textBound && ! alert.isShowingDetail) {
					// only follow the faded state
					if (lastFaded != faded) {
						setCardColor(faded ? 0xeeffffff : 0x90000000);
						lastFaded = faded;
					}
				} else {
					// The gray styling is applied once. Band indexes 0 and 1 get a lighter gray
					// than the rest, and band index 1 also pulses when pulse animation is on and
					// it is not alerting. Setting textBound afterwards stops this from repeating
					// on later passes.
					if (! textBound) {
						lastFaded = faded;
						textColumn.setBackgroundColor(0x00000000);
						int rChar = 0xffa0a0a0;
						switch (alert.bandIndex) {
							case 0:
								rChar = 0xffc0c0c0;
								break;

							case 1:
								if (screen.pulseAnimation && !alert.isAlerting) {
									row.setAnimation(AlertTableUtil.createPulseAnimation());
								}
								rChar = 0xffc0c0c0;
								break;
						}
						setHeaderColor(rChar);
						mainIcon.setColorFilter(rChar, PorterDuff.Mode.SRC_IN);
						strengthIcon.setColorFilter(rChar, PorterDuff.Mode.SRC_IN);
						titleText.setTextColor(rChar);
						if (! compact) {
							valueText.setTextColor(rChar);
							unitText.setTextColor(rChar);
							messageText.setTextColor(rChar);
							signalGraph.setBaseColor(0x40000000, true);
						}
						if (isPrimary && ! compact) {
							if (descriptionText != null)
								descriptionText.setTextColor(rChar);
							if (speedText != null)
								speedText.setTextColor(rChar);
							if (wideDescText != null)
								wideDescText.setTextColor(rChar);
							if (alert.headerText != null && ! alert.headerText.isEmpty()) {
								if (!alert.headerText.contentEquals(extraText.getText())) {
									extraText.setText(alert.headerText);
								}
								extraText.setVisibility(View.VISIBLE);
							} else {
								extraText.setVisibility(View.GONE);
							}
						}
						textBound = true;
					}

					// show status
					if (! compact) {
						// "J" replaces the status code while the alert's detail is showing.
						String mute = alert.isShowingDetail ? "J" :
								JBV1Util.getStatusCode(alert, screen.muteLabelStyle);
						if (! mute.contentEquals(messageText.getText()))
							messageText.setText(mute);
					}
				}
			}
		} else if (rowType == 2) {
			// direction icon
			if (! faded) {
				// Radar colors are rewritten only when the title color differs from the target, so
				// the title serves as the marker of the current palette. iconRes picks the normal
				// or alternate arrow drawn for that palette.
				iconRes = screen.radarAltIcon ? R.drawable.arrow_direction_alt : R.drawable.arrow_direction;
				if (titleText.getCurrentTextColor() != 0xffffffff) {
					titleText.setTextColor(0xffffffff);
					titleText.setBackgroundColor(0x00000000);
					textColumn.setBackgroundColor(0x00000000);
					valueText.setTextColor(0xffffffff);
					unitText.setTextColor(0xffffffff);
					if (screen.detailedRows) {
						descriptionText.setTextColor(0xffffffff);
						speedText.setTextColor(0xffffffff);
					} else {
						subtitleText.setTextColor(0xffffffff);
						detailText.setTextColor(0xffffffff);
					}
				}
			} else {
				iconRes = screen.radarAltIcon ? R.drawable.arrow_direction_alt_faded : R.drawable.arrow_direction_faded;
				// In the faded palette a positive typeCode gives the title its own color, while
				// the other texts always use the dark text color.
				int rChar = (threat.typeCode > 0) ? 0xfff00000 : 0xff080708;
				if (titleText.getCurrentTextColor() != rChar) {
					titleText.setTextColor(rChar);
					valueText.setTextColor(0xff080708);
					unitText.setTextColor(0xff080708);
					if (screen.detailedRows) {
						descriptionText.setTextColor(0xff080708);
						speedText.setTextColor(0xff080708);
					} else {
						subtitleText.setTextColor(0xff080708);
						detailText.setTextColor(0xff080708);
					}
				}
			}

			// default
			double distance = (threat.hits == 4 && threat.speedValue > 0.0) ? threat.speedValue : threat.bearing;
			String typeInfo = AlertClient.getReliabilitySuffix(threat.hits);

			// take action codes
			if (screen.detailedRows) {
				// Detailed rows show typeCode on the right, cached in lastCountText so it is
				// written only on change.
				if (lastCountText != threat.typeCode) {
					lastCountText = threat.typeCode;
					rightText.setText(String.valueOf(lastCountText));
				}
				// The silence button shows and isFavorite is set only for threats not yet edited,
				// ready, validated or filtered, while reporting is available and bearing is under
				// 400. Every other case clears isFavorite, hides silence and grays out dismiss, so
				// this row rewrites isFavorite on each refresh.
				if (! threat.isEdited && ! threat.isReady && ! threat.isValidated && ! threat.isFiltered
						&& screen.threatReportingEnabled && screen.threatReporter != null && screen.threatReporter.isAvailable()) {
					if (threat.bearing < 400) {
						if (! threat.isFavorite)
							threat.isFavorite = true;
						if (silenceIcon.getVisibility() != View.VISIBLE) {
							silenceIcon.setVisibility(View.VISIBLE);
						}
						dismissIcon.clearColorFilter();
					} else {
						if (threat.isFavorite)
							threat.isFavorite = false;
						if (silenceIcon.getVisibility() == View.VISIBLE) {
							silenceIcon.setVisibility(View.INVISIBLE);
						}
						dismissIcon.setColorFilter(0xff989898);
					}
				} else {
					if (threat.isFavorite)
						threat.isFavorite = false;
					if (silenceIcon.getVisibility() == View.VISIBLE) {
						silenceIcon.setVisibility(View.INVISIBLE);
					}
					dismissIcon.setColorFilter(0xff989898);
				}

			} else {
				if (threat.isFavorite)
					threat.isFavorite = false;

				// description
				String newText = null;
				// With no model, the subtitle describes the threat instead: hiding or visible for
				// police, and a car on the shoulder otherwise.
				if (threat.model == null || threat.model.equals("")) {
					newText = threat.isPolice ?
							(threat.isSneakyPolice ? "Hiding" : "Visible") : "Car/shoulder";
				} else {
					newText = threat.model;
				}
				if (! newText.contentEquals(subtitleText.getText())) {
					subtitleText.setText(newText);
				}
				// The detail line joins typeCode, the screen's up symbol, two spaces, the threat's
				// age and the reliability suffix for its hits.
				newText = threat.typeCode + JBV1Util.getUpSymbol(screen.symbolStyle) +
						"  " + threat.formatAge(false) + typeInfo;
				if (! newText.contentEquals(detailText.getText())) {
					detailText.setText(newText);
				}
			}

			// title
			if (! threat.title.contentEquals(titleText.getText()))
				titleText.setText(threat.title);
			// Sneaky police threats get a half-transparent title.
			titleText.setAlpha(threat.isSneakyPolice ? 0.5f : 1.0f);

			if (screen.detailedRows) {
				infoRow.setVisibility(View.GONE);
				valueRow.setVisibility(View.VISIBLE);

				// severity
				if (threat.severity > 1) {
					// Severity above 1 appears in extraText; a severity of 0 or 1 hides it but
					// keeps its space.
					if (! String.valueOf(threat.severity).contentEquals(extraText.getText())) {
						extraText.setText(String.valueOf(threat.severity));
					}
					extraText.setVisibility(View.VISIBLE);
				} else {
					extraText.setVisibility(View.INVISIBLE);
				}
			} else {
				subtitleText.setVisibility(View.VISIBLE);
				detailText.setVisibility(View.VISIBLE);
				// set message empty, so it will hide
				if (! "".contentEquals(messageText.getText())) {
					messageText.setText("");
				}
			}
			// The bar fill comes from percentDifference of the picked distance against the
			// screen's radar range.
			progressBar.setProgress(JBV1Util.percentDifference(distance, screen.radarRange));

			// icon
			int actualIconRes = iconRes;
			// Police threats use the badge icon without tint when policeIcon is set, and otherwise
			// keep the arrow. The drawable is reloaded only when the resource differs from the
			// cached one.
			if (threat.isPolice) {
				if (screen.policeIcon) {
					mainIcon.clearColorFilter();
					actualIconRes = R.drawable.police_badge;
				} else {
					actualIconRes = iconRes;
				}
			}
			if (actualIconRes != lastMainIconRes) {
				mainIcon.setImageResource(actualIconRes);
				lastMainIconRes = actualIconRes;
			}
			float rotScale = screen.radarAltIcon ? 0.7f : 0.90f;
			mainIcon.setScaleX(rotScale);
			mainIcon.setScaleY(rotScale);
			// The main arrow turns by threat.speed relative to the screen heading. On primary rows
			// secondIcon shows the heading delta between threat.altitude and the screen heading.
			mainIcon.setRotation((float) threat.speed - screen.heading);
			float aFix = AngleUtil.headingDelta((float) threat.altitude, screen.heading);

			// set the arrows
			if (isPrimary) {
				secondIcon.setRotation(aFix);
				secondIcon.setVisibility(View.VISIBLE);
			}

			// distance
			String distText = (distance >= screen.longDistanceThreshold) ? String.format(Locale.US, "%.2f", screen.longDistanceFactor * distance) :
					String.valueOf(Math.round(screen.shortDistanceFactor * distance));
			if (! distText.contentEquals(valueText.getText()))
				valueText.setText(distText);

			// time vs speed
			if (screen.detailedRows) {
				String timeSegment = "--:--";
				// A travel-time estimate appears only above a speed of 2 and when threat.distance
				// is under 45; otherwise it shows "--:--". It rounds distance × 1000 /
				// currentSpeed before formatting: 0.5 and 25, for example, give 20.
				if (screen.currentSpeed > 2f && threat.distance < 45d)
					timeSegment = JBV1Util.formatMinSecPadded(Math.round(distance * 1000/screen.currentSpeed));
				if (!timeSegment.contentEquals(unitText.getText()))
					unitText.setText(timeSegment);
			}

			// secondary details
			if (screen.detailedRows) {
				String newText;
				// The description is the model, or "Road unknown", plus the reliability suffix.
				// Police threats with a note also get "; by " and the note.
				String camera = (threat.model != null && !threat.model.isEmpty()) ? threat.model : "Road unknown";
				newText = camera + typeInfo;
				if (threat.isPolice && threat.note != null)
					newText += "; by " + threat.note;
				if (!newText.contentEquals(descriptionText.getText()))
					descriptionText.setText(newText);
				newText = threat.formatAge(false);
				if (!newText.contentEquals(speedText.getText()))
					speedText.setText(newText);
			}

			// general
			int rChar = -1;
			// Recency is measured from the threat's creation time. Recent threats take the app's
			// police, reported-police or vehicle color, and older ones take the stale tint.
			if (screen.isRecent(time - threat.createdMillis)) {
				if (! faded) {
					if (threat.isPolice) {
						rChar = (threat.typeCode > 0) ? JBV1App.reportedPoliceColor : JBV1App.policeColor;
					} else {
						rChar = JBV1App.vehicleColor;
					}
				} else {
					rChar = 0xeeffffff;
				}
			} else {
				rChar = faded ? 0xff00ff00 : 0xbb00bb00;
			}
			setCardColor(rChar);
		} else if (rowType == 3) {
			// direction icon
			if (! faded) {
				iconRes = screen.geoAltIcon ? R.drawable.arrow_direction_alt : R.drawable.arrow_direction;
				titleText.setTextColor(0xffffffff);
				titleText.setBackgroundColor(0x00000000);
				textColumn.setBackgroundColor(0x00000000);
				subtitleText.setTextColor(0xffffffff);
				detailText.setTextColor(0xffffffff);
				valueText.setTextColor(0xffffffff);
				unitText.setTextColor(0xffffffff);
				if (screen.detailedRows) {
					descriptionText.setTextColor(0xffffffff);
				}
			} else {
				iconRes = screen.geoAltIcon ? R.drawable.arrow_direction_alt_faded : R.drawable.arrow_direction_faded;
				titleText.setTextColor(0xff080708);
				subtitleText.setTextColor(0xff080708);
				detailText.setTextColor(0xff080708);
				valueText.setTextColor(0xff080708);
				unitText.setTextColor(0xff080708);
				if (screen.detailedRows) {
					descriptionText.setTextColor(0xff080708);
				}
			}

			// default
			double distance = waypoint.distanceMeters;
			String info = "";
			// hitCount 2 switches to distanceAlong when it is positive and adds the "(S) " tag,
			// while 3 and 4 only add their tags. In detailed rows a type code 9 waypoint replaces
			// the tag with "to Mark".
			if (waypoint.hitCount == 2) {
				if (waypoint.distanceAlong > 0)
					distance = waypoint.distanceAlong;
				info = "(S) ";
			} else if (waypoint.hitCount == 3) {
				info = "(f) ";
			} else if (waypoint.hitCount == 4) {
				info = "(P) ";
			}

			// basic info
			if (screen.detailedRows) {
				infoRow.setVisibility(View.GONE);
				valueRow.setVisibility(View.VISIBLE);
				if (!primaryText.contentEquals(subtitleText.getText()))
					subtitleText.setText(primaryText);
				if (waypoint.typeCode == 9) {
					info = "to Mark";
				}
				if (!info.contentEquals(detailText.getText()))
					detailText.setText(info);
				String secondString = waypoint.text;
				if (secondString == null) {
					secondString = "";
				}
				// A speed limit is added unless the text already mentions one, in mph or km/h by
				// JBV1App.useEnglish. "School zone" with 25 gives "School zone, limit 25", and
				// empty text gives "Limit 25".
				if (waypoint.speedMph > 0 && ! secondString.contains("speed limit")) {
					int spd = JBV1App.useEnglish ? waypoint.speedMph : waypoint.speedKmh;
					if (!secondString.isEmpty()) {
						secondString += ", limit " + spd;
					} else {
						secondString = "Limit " + spd;
					}
				}
				descriptionText.setText(secondString);
			} else {
				subtitleText.setVisibility(View.GONE);
				detailText.setVisibility(View.GONE);
				if (! "".contentEquals(messageText.getText())) {
					messageText.setText("");
				}
			}
			// Unlike radar rows, the bar's reference value here is the waypoint's bearingCache.
			progressBar.setProgress(JBV1Util.percentDifference(distance, waypoint.bearingCache));

			// icon size
			float rotScale = screen.geoAltIcon ? 0.7f : 0.90f;

			// icon
			if (lastMainIconRes != iconRes) {
				lastMainIconRes = iconRes;
				mainIcon.setImageResource(iconRes);
			}
			mainIcon.setRotation((float) waypoint.bearingDegrees - screen.heading);
			mainIcon.setScaleX(rotScale);
			mainIcon.setScaleY(rotScale);

			// set up arrow views
			if (screen.detailedRows) {
				secondIcon.setVisibility(View.GONE);
			}

			// distance
			String distText = (distance >= screen.longDistanceThreshold) ? String.format(Locale.US, "%.2f", screen.longDistanceFactor * distance) :
					String.valueOf(Math.round(screen.shortDistanceFactor * distance));
			if (! distText.contentEquals(valueText.getText()))
				valueText.setText(distText);

			// time
			if (screen.detailedRows) {
				String timeSegment = "--:--";
				// The same travel-time formula as radar rows, but gated only by the speed
				// threshold.
				if (screen.currentSpeed > 2f)
					timeSegment = JBV1Util.formatMinSecPadded(Math.round(distance * 1000/screen.currentSpeed));
				if (!timeSegment.contentEquals(unitText.getText()))
					unitText.setText(timeSegment);
			}

			// general
			int rChar = -1;
			// Recency for waypoints is measured from lastSeenMillis.
			if (screen.isRecent(time - waypoint.lastSeenMillis)) {
				rChar = faded ? 0xeeffffff : 0x90000000;
			} else {
				rChar = faded ? 0xff00ff00 : 0xbb00bb00;
			}
			setCardColor(rChar);
		} else if (rowType == 4) {
			// direction icon
			if (!faded) {
				iconRes = screen.aircraftAltIcon ? R.drawable.arrow_direction_alt : R.drawable.arrow_direction;
				// The same palette check as radar rows. The trend icon tint is included only when
				// rows are detailed.
				if (titleText.getCurrentTextColor() != 0xffffffff) {
					titleText.setTextColor(0xffffffff);
					titleText.setBackgroundColor(0x00000000);
					textColumn.setBackgroundColor(0x00000000);
					unitText.setTextColor(0xffffffff);
					valueText.setTextColor(0xffffffff);
					subtitleText.setTextColor(0xffffffff);
					detailText.setTextColor(0xffffffff);
					if (screen.detailedRows) {
						descriptionText.setTextColor(0xffffffff);
						speedText.setTextColor(0xffffffff);
						wideDescText.setTextColor(0xffffffff);
						trendIcon.setColorFilter(0xffffffff);
					}
				}
			} else {
				iconRes = screen.aircraftAltIcon ? R.drawable.arrow_direction_alt_faded : R.drawable.arrow_direction_faded;
				if (titleText.getCurrentTextColor() != 0xff080708) {
					titleText.setTextColor(0xff080708);
					unitText.setTextColor(0xff080708);
					valueText.setTextColor(0xff080708);
					subtitleText.setTextColor(0xff080708);
					detailText.setTextColor(0xff080708);
					if (screen.detailedRows) {
						descriptionText.setTextColor(0xff080708);
						speedText.setTextColor(0xff080708);
						wideDescText.setTextColor(0xff080708);
						trendIcon.setColorFilter(0xff080708);
					}
				}
			}
			if (isPrimary) {
				// The wide line gets the airline or nothing. The description gets name plus "; "
				// plus arrival when the arrival differs from both registration and model, and the
				// aircraft's description otherwise.
				String line1 = (aircraft.airline != null && aircraft.airline.isEmpty() == false) ?
						aircraft.airline : "";
				String line2 = (aircraft.arrival != null && aircraft.arrival.isEmpty() == false &&
						!aircraft.arrival.equals(aircraft.registration) &&
						!aircraft.arrival.equals(aircraft.model)) ?
						aircraft.getName() + "; " + aircraft.arrival : aircraft.getDescription();
				if (! line2.contentEquals(descriptionText.getText())) {
					descriptionText.setText(line2);
				}
				try {
					if (! line1.contentEquals(wideDescText.getText())) {
						wideDescText.setText(line1);
					}
				} catch (Exception e) {
					Log.e("AlertRow", "error setting desc wide", e);
				}
				// The subtitle shows the time since firstSeen, measured against the refresh time.
				String firstSeenText = JBV1Util.formatMinSecPadded(time - aircraft.firstSeen);
				if (! firstSeenText.contentEquals(subtitleText.getText())) {
					subtitleText.setText(firstSeenText);
				}
				// This local string shadows the speedText field, hence this.speedText for the
				// view.
				String speedText = Math.round(aircraft.groundSpeed) + " kt";
				if (! speedText.contentEquals(this.speedText.getText())) {
					this.speedText.setText(speedText);
				}
				try {
					// For source code 'X', an rssi (maxDistance) under 99 is shown rounded, with "u"
					// appended for UAT (978 MHz). Other codes are shown only when more than one source
					// is enabled.
					if (aircraft.sourceCode == 'X') {
						String claz = (aircraft.maxDistance < 99) ?
								(Math.round(aircraft.maxDistance)) + (aircraft.isUat ? "u" : "") :
								"" + aircraft.sourceCode;
						if (! claz.contentEquals(extraText.getText())) {
							extraText.setText(claz);
						}
						extraText.setVisibility(View.VISIBLE);
					} else {
						AircraftClient tempSbx = screen.aircraftClient;
						if (tempSbx != null && tempSbx.countEnabledSources() > 1) {
							String claz = "" + aircraft.sourceCode;
							if (! claz.contentEquals(extraText.getText())) {
								extraText.setText(claz);
							}
							extraText.setVisibility(View.VISIBLE);
						} else {
							extraText.setVisibility(View.INVISIBLE);
						}
					}

				} catch (Exception e) {
					// Any failure while building the source label hides it.
					extraText.setVisibility(View.INVISIBLE);
				}
			}
			else {
				String airlineName = (aircraft.airline != null && aircraft.airline.isEmpty() == false) ?
						aircraft.airline : aircraft.getShortLabel();
				if (! airlineName.contentEquals(subtitleText.getText())) {
					subtitleText.setText(airlineName);
				}
			}

			// vertical rate
			String migrateText;
			if (isPrimary) {
				// Vertical rate is rounded and signed: 512.4 gives "+512 fpm" and -300 gives "-300
				// fpm". On the ground it shows "Ground".
				migrateText = aircraft.onGround ? "Ground" : String.format(Locale.US, "%+d", Math.round(aircraft.verticalRate)) + " fpm";
			} else {
				// Non-primary rows show the screen's aircraft distance in the detail field
				// instead.
				migrateText = String.valueOf(screen.getAircraftDistance(aircraft));
			}
			if (! migrateText.contentEquals(detailText.getText())) {
				detailText.setText(migrateText);
			}

			// title
			String titleLabel = aircraft.getDisplayName();
			if (! titleLabel.contentEquals(titleText.getText())) {
				titleText.setText(titleLabel);
			}

			// basic info
			if (isPrimary) {
				infoRow.setVisibility(View.GONE);
				valueRow.setVisibility(View.VISIBLE);
			} else {
				subtitleText.setVisibility(View.VISIBLE);
				detailText.setVisibility(View.VISIBLE);
				if (! "".contentEquals(messageText.getText())) {
					messageText.setText("");
				}
			}
			if (lastMainIconRes != iconRes) {
				lastMainIconRes = iconRes;
				mainIcon.setImageResource(iconRes);
			}
			// The aircraft's bar compares its distance with a fixed 3200 rather than a screen
			// setting.
			progressBar.setProgress(JBV1Util.percentDifference(aircraft.distance, 3200.0));

			// extras
			if (AircraftClient.isLowAndSlowCandidate(aircraft) == false) {
				mainIcon.clearColorFilter();
			} else {
				mainIcon.setColorFilter(0xffff8000);
			}
			float rotScale = screen.aircraftAltIcon ? 0.7f : 0.90f;
			mainIcon.setScaleX(rotScale);
			mainIcon.setScaleY(rotScale);
			mainIcon.setRotation((float) aircraft.bearing - screen.heading);
			// This local iconRes is the aircraft marker resource and shadows the arrow field
			// iconRes used just above. 0 means there is no marker.
			int iconRes = AircraftClient.getMarkerResource(aircraft, false);
			float roundIndicator = 0f;
			// A negative speedValue means no heading to draw, and the second arrow or the marker
			// is hidden. Otherwise its delta from the car heading turns secondIcon on primary
			// rows, or the marker drawn in directionIcon on other rows.
			if (aircraft.speedValue >= 0.0) {
				roundIndicator = AngleUtil.headingDelta((float) aircraft.speedValue, JBV1App.carHeading);
				if (isPrimary) {
					secondIcon.setRotation(roundIndicator);
					secondIcon.setVisibility(View.VISIBLE);
				} else {
					if (iconRes != 0) {
						if (iconRes != lastIconRes) {
							directionIcon.setImageResource(iconRes);
							directionIcon.setAlpha(1.0f);
							lastIconRes = iconRes;
						}
						directionIcon.setColorFilter(
								faded ? 0xff080708 : 0xffffffff);
						directionIcon.setRotation(roundIndicator);
						directionIcon.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (isPrimary) {
					secondIcon.setVisibility(View.GONE);
				} else {
					directionIcon.setVisibility(View.INVISIBLE);
				}
			}
			if (isPrimary) {
				// Primary rows show the marker in trendIcon at the same rotation. With no heading,
				// roundIndicator stays 0.
				if (iconRes != 0) {
					if (iconRes != lastIconRes) {
						trendIcon.setImageResource(iconRes);
						lastIconRes = iconRes;
					}
					trendIcon.setVisibility(View.VISIBLE);
					trendIcon.setRotation(roundIndicator);
				}
				else {
					trendIcon.setVisibility(View.INVISIBLE);
				}
			}

			// update details
			double conversionRate = 0.001d;
			if (screen.useMiles) {
				conversionRate = 0.000621371d;
			}
			double displayFeet = aircraft.distance * conversionRate;
			String altitudeStr = "";
			if (displayFeet < (double) 10) {
				altitudeStr = String.format(Locale.getDefault(), "%.2f", displayFeet);
			} else if (displayFeet < (double) 100) {
				altitudeStr = String.format(Locale.getDefault(), "%.1f", displayFeet);
			} else {
				altitudeStr = String.format(Locale.getDefault(), "%.0f", displayFeet);
			}
			if (! altitudeStr.contentEquals(valueText.getText())) {
				valueText.setText(altitudeStr);
			}
			if (isPrimary) {
				// The unit field of primary rows shows the screen's aircraft distance through the
				// shared number format.
				altitudeStr = JBV1Util.NUMBER_FORMAT.format(screen.getAircraftDistance(aircraft));
				if (! altitudeStr.contentEquals(unitText.getText())) {
					unitText.setText(altitudeStr);
				}
				try {
					// The chart is drawn only when enabled, allowed by the image rule, and given a
					// path of more than one point that is not dirty. Listeners are reattached on
					// each draw: a tap acts like a row tap and a long press loads the trail.
					if (screen.showAircraftChart && ! (screen.chartOnlyWithImage && ! aircraft.hasImage) &&
							aircraft.path != null &&
							aircraft.path.points.size()	> 1 &&
							! aircraft.path.dirty
							) {
						ChartRenderer.render(chartView, aircraft, screen.chartRange, screen.chartStyle, false);
						chartView.setVisibility(View.VISIBLE);
						chartView.setOnClickListener(view -> onRowClick(view));
						chartView.setOnLongClickListener(view -> onChartLongClick(chartView, view));
					} else {
						chartView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.e("AlertRow", "error", e);
					chartView.setVisibility(View.GONE);
				}
			}

			// general
			int rChar = -1;
			// Recency for aircraft is measured from endTime, and aircraft with an image get their
			// own card tint in both palettes.
			if (screen.isRecent(time - aircraft.endTime)) {
				if (! faded) {
					rChar = aircraft.hasImage ? 0xbbbb0000 : 0xbb660066;
				} else {
					rChar = aircraft.hasImage ? 0xffffe6ff : 0xeeffffff;
				}
			} else {
				rChar = faded ? 0xff00ff00 : 0xbb00bb00;
			}
			setCardColor(rChar);
		} else if (rowType == 5) {
			BleTracker beacon = tracker;
			if (! faded) {
				titleText.setTextColor(0xffffffff);
				titleText.setBackgroundColor(0x00000000);
				textColumn.setBackgroundColor(0x00000000);
				subtitleText.setTextColor(0xffffffff);
				detailText.setTextColor(0xffffffff);
				valueText.setTextColor(0xffffffff);
				unitText.setTextColor(0xffffffff);
				if (screen.detailedRows) {
					descriptionText.setTextColor(0xffffffff);
				}
				mainIcon.setColorFilter(0xffffffff);
			} else {
				titleText.setTextColor(0xff080708);
				subtitleText.setTextColor(0xff080708);
				detailText.setTextColor(0xff080708);
				valueText.setTextColor(0xff080708);
				unitText.setTextColor(0xff080708);
				if (screen.detailedRows) {
					descriptionText.setTextColor(0xff080708);
				}
				mainIcon.setColorFilter(0xff080708);
			}

			// basic info
			if (screen.detailedRows) {
				infoRow.setVisibility(View.GONE);
				valueRow.setVisibility(View.VISIBLE);
				// Detailed tracker rows show the last RSSI in dBm, the type name, the address and
				// the sighting count.
				String migrateText = beacon.lastRssi + " dBm";
				if (!migrateText.contentEquals(subtitleText.getText()))
					subtitleText.setText(migrateText);
				migrateText = beacon.getTypeName();
				if (!migrateText.contentEquals(detailText.getText()))
					detailText.setText(migrateText);
				migrateText = beacon.address;
				if (!migrateText.contentEquals(descriptionText.getText()))
					descriptionText.setText(migrateText);
				migrateText = String.valueOf(beacon.count);
				if (!migrateText.contentEquals(speedText.getText()))
					speedText.setText(migrateText);
			} else {
				subtitleText.setVisibility(View.GONE);
				detailText.setVisibility(View.GONE);
				if (! "".contentEquals(messageText.getText())) {
					messageText.setText("");
				}
			}
			// The tracker's bar is filled from its signal priority rather than a distance ratio.
			progressBar.setProgress(beacon.getSignalPriority());

			// arrows
			if (screen.detailedRows) {
				secondIcon.setVisibility(View.GONE);
			}

			// distance
			double distance = beacon.distance;
			String distText = (distance >= screen.longDistanceThreshold) ? String.format(Locale.US, "%.2f", distance * screen.longDistanceFactor) :
					String.valueOf(Math.round(distance * screen.shortDistanceFactor));
			if (! distText.contentEquals(valueText.getText()))
				valueText.setText(distText);

			// time since first seen
			if (screen.detailedRows) {
				String timeSegment = "--:--";
				if (beacon.firstSeen > 0L) {
					// The elapsed time uses the elapsed-realtime clock instead of the refresh
					// time. A firstSeen of 0 shows "--:--".
					timeSegment = JBV1Util.formatMinSecPadded(JBV1Util.getElapsedRealtime() - beacon.firstSeen);
				}
				if (!timeSegment.contentEquals(unitText.getText()))
					unitText.setText(timeSegment);
			}

			// general
			int rChar = -1;
			// Recency for trackers is measured from pendingTime.
			if (screen.isRecent(time - beacon.pendingTime)) {
				rChar = faded ? 0xeeffffff : 0x90000000;
			} else {
				rChar = faded ? 0xff00ff00 : 0xbb00bb00;
			}
			setCardColor(rChar);
		}
	}

	/**
	 * Button click responder
	 * @param view Button
	 */
	private void onDismissClick(View view) {
		// With reporting available the threat is dismissed through the screen's report flow.
		// Otherwise it is only flagged stale locally.
		if (screen.threatReportingEnabled && screen.threatReporter != null && screen.threatReporter.isAvailable()) {
			screen.prepareThreatReport();
			screen.dismissThreat(threat);
		} else {
			threat.isStale = true;
		}
	}

	/**
	 * Button click responder
	 * @param view Button
	 */
	private void onSilenceClick(View view) {
		// Wired only when reporting was available at bind time, so it goes straight to the report
		// flow without checking again.
		screen.prepareThreatReport();
		screen.silenceThreat(threat);
	}

	/**
	 * listener for generic row click
	 * @param v View
	 */
	private void onRowClick(View v) {
		// Forwards a chart tap to the row, so the row's stored click listener handles it.
		this.row.performClick();
	}

	/**
	 * Re-render the chart
	 * @param chartView Chart view
	 */
	private void showChartDetail(LineChartView chartView) {
		// Called on the UI thread after the trail fetch; render errors are only logged.
		try {
			ChartRenderer.render(chartView,
					aircraft, screen.chartRange, screen.chartStyle, false);
		} catch (Exception ex) {
			Log.e("AlertRow", "error in long click ui thread", ex);
		}
	}

	/**
	 * Load details, then render the chart
	 * @param chartView Chart view
	 */
	private void runChartLongClick(LineChartView chartView) {
		// Runs on the worker thread started by onChartLongClick. It fetches the trail there and
		// then posts the render back to the UI thread, since Android views may only be changed on
		// that thread.
		try {
			screen.aircraftClient.fetchTrail(aircraft);
			screen.runOnUiThread(() -> showChartDetail(chartView));
		} catch (Exception ex) {
			Log.e("AlertRow", "error in long click thread", ex);
		}
	}

	/**
	 * "long-click" handler
	 * @param chartView Chart view
	 * @param v View
	 * @return always true
	 */
	private boolean onChartLongClick(LineChartView chartView, View v) {
		// Skips starting another fetch while the aircraft is loading. Returning true consumes the
		// long press so no click follows it.
		try {
			if (! aircraft.isLoading) {
				new Thread(() -> runChartLongClick(chartView)).start();
			}
		} catch (Exception e) {
			Log.e("AlertRow", "error in long click", e);
		}
		return true;
	}

}
