/*
 * Builds the tap and long-press handlers that V1Screen attaches to alert records, user marks,
 * aircraft, BLE trackers and map alerts, and builds the dialogs those taps open. The package-level
 * factory methods return lambdas. Each tap creates a fresh Dialog, records it as s.activeDialog
 * and wires its buttons. Each action button either acts at once and dismisses, or, when the
 * screen's confirm flag for that kind of item is set, opens a MessageDialog whose confirm class
 * repeats the action and closes the dialog. Aircraft chart and route data are fetched on new
 * threads and drawn back on the UI thread.
 */
package com.obrivex.jbv1;

import geo.GeoDistance;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import lecho.lib.hellocharts.view.LineChartView;

/**
 * Click-listener factories and dialog builders for V1Screen.
 */
public abstract class ListenerUtil {

	/**
	 * Builds the tracker dialog. The DialogAutoDismiss is kept in a final local so the connect
	 * button can start its timer later. Connect appears only for legacy trackers, which also get a
	 * TrackerConnectionListener bound to that button, and block appears only for trackable ones.
	 * OK marks the tracker handled before closing; close does not.
	 */
	private static void showTrackerDialog(V1Screen s, final BleTracker tracker,
								  View view) {
		try {
			Dialog dialog = new Dialog(s);
			final DialogAutoDismiss countdownTimer = new DialogAutoDismiss(dialog, 20L);
			s.activeDialog = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_alert_tracker);

			TextView title = ((TextView) dialog.findViewById(R.id.dialog_tracker_title));
			title.setText(tracker.getTypeName());

			Button connect = ((Button) dialog.findViewById(R.id.dialog_tracker_connect));
			if (tracker.isLegacy()) {
				tracker.setListener(new TrackerConnectionListener(s, connect));
				connect.setOnClickListener(v1 ->
						onTrackerConnectClicked(countdownTimer, tracker, s, v1));
			} else {
				connect.setVisibility(View.GONE);
			}

			Button block = ((Button) dialog.findViewById(R.id.dialog_tracker_block));
			if (tracker.isTrackable()) {
				block.setOnClickListener(blockView ->
						onBlacklistTrackerClicked(s, tracker, dialog, blockView));
			} else {
				block.setVisibility(View.GONE);
			}
			((Button) dialog.findViewById(R.id.dialog_tracker_ok)).setOnClickListener(v1 -> onTrackerOkClicked(tracker, dialog, v1));
			((Button) dialog.findViewById(R.id.dialog_close)).setOnClickListener(v1 -> dismissTrackerDialog(dialog, v1));
			dialog.show();

		} catch (Exception e) {
			Log.e("ListenerUtil", "error in mark alert row init", e);
		}
	}

	/**
	 * The alert-action handlers share one shape. With confirmAlertActions set, the alert dialog
	 * stays open behind a MessageDialog, and only its confirm class acts and dismisses; cancelling
	 * leaves the alert dialog as it was. With the flag off, the screen method runs and the dialog
	 * closes right away.
	 */
	private static void onLockOutClicked(V1Screen s,
										 final AlertRecord2 alertRecord, final Dialog dialog,
										 View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Lock Out?",
					new LockoutConfirm(s, alertRecord, dialog));
		} else {
			s.lockOutAlert(alertRecord);
			dialog.dismiss();
		}
	}

	private static void onSnoozeClicked(V1Screen s,
										final AlertRecord2 alertRecord, final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Snooze?",
					new SnoozeConfirm(s, alertRecord, dialog));
		} else {
			s.snoozeAlert(alertRecord);
			dialog.dismiss();
		}
	}

	private static void onWhitelistAlertClicked(V1Screen s,
												final AlertRecord2 alertRecord, final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Whitelist?",
					new WhitelistMarkConfirm(s, alertRecord, dialog));
		} else {
			s.whitelistAlert(alertRecord);
			dialog.dismiss();
		}
	}

	private static void dismissDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void onRemoveAlertClicked(V1Screen s, final AlertRecord2 alertRecord,
											 final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Remove?",
					new RemoveAlertConfirm(s, alertRecord, dialog));
		} else {
			s.removeAlert(alertRecord);
			dialog.dismiss();
		}
	}

	private static void onConstantOnMarkClicked(V1Screen s,
												final AlertRecord2 alertRecord, final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Classify as Constant On?",
					new ConstantOnMarkConfirm(s, alertRecord, dialog));
		} else {
			s.classifyConstantOn(alertRecord);
			dialog.dismiss();
		}
	}

	/**
	 * Returning true marks the long press as handled, so Android does not follow it with a click.
	 * Nothing else is done.
	 */
	private static boolean consumeLongClick(View view) {
		return true;
	}

	/**
	 * Highlights the aircraft's graphic on the main map, looked up by session token; a missing
	 * entry means no highlight. Errors are logged, and the press is still consumed.
	 */
	private static boolean onAircraftLongClick(V1Screen s, final Aircraft aircraft, View view) {
		try {
			AircraftHighlight e = s.aircraftGraphics.get(aircraft.getSessionToken());

			if (e != null) {
				e.highlight(s.googleMap);
			}
		} catch (Exception e) {
			Log.e("ListenerUtil", "error", e);
		}


		return true;
	}

	/**
	 * The pulse mode is 2 when pulse settings are enabled and 1 otherwise; the map-alert long
	 * press below uses the same rule.
	 */
	private static boolean onMarkLongClick(AlertMarker am, V1Screen s, View view) {
		try {
			am.pulseMarker(s.googleMap,
					s.pulseSettings.enabled ? 2 : 1);
		} catch (Exception e) {
			Log.e("ListenerUtil", "error", e);
		}

		return true;
	}

	private static boolean onBeaconLongClick(MapAlert b, V1Screen s, View view) {
		try {
			b.drawPulse(s.googleMap,
					s.pulseSettings.enabled ? 2 : 1);
		} catch (Exception e) {
			Log.e("ListenerUtil", "error", e);
		}

		return true;
	}

	/**
	 * Each returned listener captures its item and screen and builds a new dialog on every tap, so
	 * nothing carries over between taps.
	 */
	static View.OnClickListener aircraftClickListener(final Aircraft aircraft, final V1Screen s) {
		return v -> showAircraftDialog(s, aircraft, v);
	}

	static View.OnClickListener alertClickListener(final AlertRecord2 alertRecord, final V1Screen s) {
		return v -> showAlertDialog(alertRecord, s, v);
	}

	static View.OnClickListener markClickListener(final AlertMarker mark, final String label,
												  final V1Screen s) {
		return v -> showMarkDialog(s, label, mark, v);
	}

	static View.OnClickListener trackerClickListener(final BleTracker tracker,
													 final V1Screen s) {
		return v -> showTrackerDialog(s, tracker, v);
	}

	static View.OnClickListener beaconClickListener(final MapAlert beacon, final V1Screen s) {
		return new AlertRowClickListener(s, beacon);
	}

	static View.OnLongClickListener aircraftLongClickListener(final Aircraft aircraft, final V1Screen s) {
		return v -> onAircraftLongClick(s, aircraft, v);
	}

	/**
	 * The alert record is not used; the long press is only consumed.
	 */
	static View.OnLongClickListener alertLongClickListener(final AlertRecord2 alertRecord) {
		return v -> consumeLongClick(v);
	}

	static View.OnLongClickListener markLongClickListener(final AlertMarker am, final V1Screen s) {
		return v -> onMarkLongClick(am, s, v);
	}

	static View.OnLongClickListener beaconLongClickListener(final MapAlert bcn, final V1Screen s) {
		return v -> onBeaconLongClick(bcn, s, v);
	}

	private static void onConstantOnClicked(V1Screen s,
											final AlertRecord2 alertRecord, final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Classify as Constant On?",
					new ConstantOnConfirm(s, alertRecord, dialog));
		} else {
			s.classifyConstantOn(alertRecord);
			dialog.dismiss();
		}
	}

	private static void onInstantOnMarkClicked(V1Screen s,
											   final AlertRecord2 alertRecord, final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Classify as Instant On?",
					new InstantOnMarkConfirm(s, alertRecord, dialog));
		} else {
			s.classifyInstantOn(alertRecord);
			dialog.dismiss();
		}
	}

	private static void onInstantOnClicked(V1Screen s,
										   final AlertRecord2 alertRecord, final Dialog dialog, View view) {
		if (s.confirmAlertActions) {
			new MessageDialog(s, "Classify as Instant On?",
					new InstantOnConfirm(s, alertRecord, dialog));
		} else {
			s.classifyInstantOn(alertRecord);
			dialog.dismiss();
		}
	}

	private static void dismissAlert(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * Chooses between two dialogs. A record with lastSeenTime 0, not expired and with lastPing 0
	 * gets the new-alert dialog with block, lockout, snooze and whitelist. Any other record gets
	 * the mark dialog with remove and classify buttons. Example: lastPing 5 selects the second
	 * branch, titled Snooze.
	 */
	private static void showAlertDialog(AlertRecord2 alertRecord, V1Screen s, View view) {
		try {
			if (alertRecord.lastSeenTime == 0 && !alertRecord.isExpired && alertRecord.lastPing == 0) {
				// Pending state is cleared only for a new record, before its dialog is built.
				s.clearPending();
				try {
					Dialog dialog = new Dialog(s);
					new DialogAutoDismiss(dialog, 15L);
					s.activeDialog = dialog;
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// The compact and full layouts are wired through the same ids. The
					// classification and block rows are null-checked, so a layout may leave them
					// out.
					if (s.useCompactLayout) {
						dialog.setContentView(R.layout.dialog_alert_compact_blacklist);
					} else {
						dialog.setContentView(R.layout.dialog_alert_blacklist);
					}

					TextView freq = ((TextView) dialog.findViewById(R.id.dialog_alert_title));
					TextView line1 = ((TextView) dialog.findViewById(R.id.dialog_alert_source1));
					TextView line2 = ((TextView) dialog.findViewById(R.id.dialog_alert_source2));
					TextView line3 = ((TextView) dialog.findViewById(R.id.dialog_alert_source3));
					String uidText = alertRecord.frequencyText;

					// A non-empty header is appended in parentheses: frequencyText "F" with header
					// "H" gives "F (H)".
					if (!alertRecord.headerText.equals("")) {
						uidText = uidText + " (" + alertRecord.headerText + ")";
					}

					freq.setText(uidText);
					if (alertRecord.previousSource.hasTitle()) {
						line1.setText(alertRecord.previousSource.getTitle());
						if (alertRecord.previousSource.hasDescription()) {
							line2.setText(alertRecord.previousSource.getDescription());
							if (alertRecord.previousSource.hasLocation()) {
								line3.setText(alertRecord.previousSource.getLocation());
							} else {
								line3.setText(alertRecord.previousSource.getSubtitle());
							}
						} else if (alertRecord.previousSource.hasLocation()){
							line2.setText(alertRecord.previousSource.getLocation());
							line3.setText(alertRecord.previousSource.getSubtitle());
						}
					}


					LinearLayout classificationRow = ((LinearLayout) dialog.findViewById(R.id.dialog_alert_classification_row));

					if (classificationRow != null) {
						// Classification applies only from frequency 10000 upward: 9999 hides the
						// row, while 10000 shows the constant and instant buttons.
						if (alertRecord.frequency < 10000) {
							classificationRow.setVisibility(View.GONE);
						} else {
							Button constant = ((Button) classificationRow.findViewById(R.id.dialog_alert_constant));
							constant.setOnClickListener(v12 ->
									onConstantOnClicked(s, alertRecord, dialog, v12));
							Button instant = ((Button) classificationRow.findViewById(R.id.dialog_alert_instant));
							instant.setOnClickListener(v13 -> onInstantOnMarkClicked(s, alertRecord, dialog, v13));
						}
					}

					LinearLayout blockRow = ((LinearLayout) dialog.findViewById(R.id.dialog_alert_block_row));
					if (blockRow != null) {
						// Blocking needs a source title; without one, the whole block row is
						// hidden.
						if (alertRecord.previousSource.hasTitle()) {
							((Button) blockRow.findViewById(R.id.dialog_alert_name)).setOnClickListener(v1 -> onBlockNameClicked(s, alertRecord, dialog, v1));
							((Button) blockRow.findViewById(R.id.dialog_alert_uuid)).setOnClickListener(v14 -> onBlockUuidClicked(s, alertRecord, dialog, v14));
						}
						else {
							blockRow.setVisibility(View.GONE);
						}
					}

					((Button) dialog.findViewById(R.id.dialog_alert_lockout)).setOnClickListener(v -> onLockOutClicked(s, alertRecord, dialog, v));
					((Button) dialog.findViewById(R.id.dialog_alert_snooze)).setOnClickListener(v -> onSnoozeClicked(s, alertRecord, dialog, v));
					((Button) dialog.findViewById(R.id.dialog_alert_whitelist)).setOnClickListener(v -> onWhitelistAlertClicked(s, alertRecord, dialog, v));
					((Button) dialog.findViewById(R.id.dialog_alert_cancel)).setOnClickListener(v -> dismissDialog(dialog, v));
					dialog.show();

				} catch (Exception e) {
					Log.e("ListenerUtil", "error in new alert dialog init", e);
				}
			} else {
				// Existing lockout, snooze or whitelist entry
				try {
					Dialog dialog = new Dialog(s);
					new DialogAutoDismiss(dialog, 15L);
					s.activeDialog = dialog;
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					if (s.useCompactLayout) {
						dialog.setContentView(R.layout.dialog_alert_compact_mark);
					} else {
						dialog.setContentView(R.layout.dialog_alert_mark);
					}

					TextView title = ((TextView) dialog.findViewById(R.id.dialog_alert_title));
					// Title prefix: a lastPing above 0 gives Snooze; otherwise a negative
					// lastSeenTime gives Whitelist; anything else gives Lockout. Example: lastPing
					// 0 with lastSeenTime -1 gives "Whitelist\n" followed by the frequency text.
					String titleText = (alertRecord.lastPing > 0 ? "Snooze\n"
							: alertRecord.lastSeenTime < 0 ? "Whitelist\n" : "Lockout\n")
							+ alertRecord.frequencyText;

					if (!alertRecord.headerText.equals("")) {
						titleText = titleText + " (" + alertRecord.headerText + ")";
					}
					title.setText(titleText);

					// The auto-mute button in this layout is used for user marks, so it is hidden
					// for alert entries.
					Button autoMute = ((Button) dialog.findViewById(R.id.dialog_alert_automute));
					if (autoMute != null) {
						autoMute.setVisibility(View.GONE);
					}

					((Button) dialog.findViewById(R.id.dialog_alert_remove)).setOnClickListener(v -> onRemoveAlertClicked(s, alertRecord, dialog, v));

					Button constant = ((Button) dialog.findViewById(R.id.dialog_alert_constant));
					// A frequency of 0 hides both classify buttons. Here any non-zero frequency
					// shows them, whereas the new-record dialog needs 10000 or more.
					if (alertRecord.frequency == 0) {
						constant.setVisibility(View.GONE);
					} else {
						constant.setOnClickListener(v -> onConstantOnMarkClicked(s, alertRecord, dialog, v));
					}

					Button instant = ((Button) dialog.findViewById(R.id.dialog_alert_instant));
					if (alertRecord.frequency == 0) {
						instant.setVisibility(View.GONE);
					} else {
						instant.setOnClickListener(v -> onInstantOnClicked(s, alertRecord, dialog, v));
					}

					((Button) dialog.findViewById(R.id.dialog_alert_cancel)).setOnClickListener(v -> dismissAlert(dialog, v));
					dialog.show();

				} catch (Exception e) {
					Log.e("ListenerUtil", "error in existing alert dialog init", e);
				}
			}
		} catch (Exception e) {
			Log.e("ListenerUtil", "error", e);
		}
	}

	/**
	 * Rendering runs on the UI thread. This is the posted half of loadChartInBackground, and it
	 * only logs failures.
	 */
	private static void drawChartOnUi(LineChartView chart, Aircraft aircraft, V1Screen s) {
		try {
			ChartRenderer.render(chart, aircraft, s.chartOptions, 0.0F, true);
		} catch (Exception ie) {
			Log.e("ListenerUtil", "error in long click ui thread", ie);
		}
	}

	/**
	 * Runs on a worker thread. fetchTrail may block, so only the redraw is posted back with
	 * runOnUiThread.
	 */
	private static void loadChartInBackground(V1Screen s, Aircraft aircraft, LineChartView chart) {
		try {
			s.aircraftClient.fetchTrail(aircraft);
			s.runOnUiThread(() -> ListenerUtil.drawChartOnUi(chart, aircraft, s));
		} catch (Exception e) {
			Log.e("ListenerUtil", "error in long click thread", e);
		}
	}

	private static boolean onAircraftChartLongClick(Aircraft aircraft, V1Screen s,
													LineChartView chart, View view) {
		try {
			// While a load is already under way, no second thread is started; the chart is simply
			// redrawn from the current data.
			if (!aircraft.isLoading) {
				new Thread(() -> loadChartInBackground(s, aircraft, chart)).start();
			} else {
				ChartRenderer.render(chart, aircraft, s.chartOptions, 0.0F, true);
			}
		} catch (Exception e) {
			Log.e("ListenerUtil", "error in long click", e);
		}
		return true;
	}

	/**
	 * Aircraft actions check confirmAircraftActions. Ignore only hides the aircraft in the client
	 * and refreshes its marker; no database status is written.
	 */
	private static void onIgnoreAircraftClicked(V1Screen s, final Aircraft aircraft,
												final Dialog dialog, View v) {
		if (s.confirmAircraftActions) {
			new MessageDialog(s, "Ignore?",
					new IgnoreAircraftConfirm(s, aircraft, dialog));
		} else {
			try {
				s.aircraftClient.setAircraftHidden(aircraft, true);

				s.statusBar.showMessage("Aircraft IGNORED");

				if (aircraft.hasMarker()) {
					aircraft.refresh();
				}
			} catch (Exception e) {
				Log.e("ListenerUtil", "error dismissing aircraft", e);
			}
			dialog.dismiss();
		}
	}

	/**
	 * In the direct blacklist, status 0 is written first, then the warning, the hiding and the
	 * marker refresh follow. A failing write skips the rest, but the dialog still closes.
	 */
	private static void onBlacklistAircraftClicked(V1Screen s, final Aircraft aircraft,
												   final Dialog dialog, View v) {
		if (s.confirmAircraftActions) {
			new MessageDialog(s, "Blacklist?",
					new BlacklistAircraftConfirm(aircraft, s, dialog));
		} else {
			try {
				JBV1App.primaryDatabase.setAircraftStatus(aircraft, 0);

				s.statusBar.showWarning("Aircraft BLACKLISTED");

				s.aircraftClient.setAircraftHidden(aircraft, true);

				if (aircraft.hasMarker()) {
					aircraft.refresh();
				}
			} catch (Exception e) {
				Log.e("ListenerUtil", "error blacklisting aircraft", e);
			}
			dialog.dismiss();
		}
	}

	private static void onWhitelistAircraftClicked(final Aircraft aircraft, final V1Screen s,
												   final Dialog dialog, View v) {
		// The button toggles on watched. It either writes status 1 or removes the entry keyed
		// by icao.
		if (!aircraft.watched) {
			if (s.confirmAircraftActions) {
				new MessageDialog(s, "Whitelist?",
						new WhitelistAircraftConfirm(aircraft, s, dialog));
			} else {
				try {
					JBV1App.primaryDatabase.setAircraftStatus(aircraft, 1);
					aircraft.watched = true;
					s.statusBar.showMessage("Aircraft WHITELISTED");
				} catch (Exception e) {
					Log.e("ListenerUtil", "error whitelisting aircraft", e);
				}
				dialog.dismiss();
			}
		} else {
			if (s.confirmAircraftActions) {
				new MessageDialog(s, "Un-Whitelist?",
						new UnwhitelistAircraftConfirm(aircraft, s, dialog));
			} else {
				try {
					JBV1App.primaryDatabase.deleteAircraftListing(aircraft.icao);
					aircraft.watched = false;
					s.statusBar.showMessage("Aircraft UN-WHITELISTED");
				} catch (Exception e) {
					Log.e("ListenerUtil", "error un-whitelisting aircraft", e);
				}
				dialog.dismiss();
			}
		}
	}

	/**
	 * A geofence forces the prompt even with confirmAlertActions off. Its databaseId becomes the
	 * expiry handed to BlockNameConfirm, with the text "For geofence only". Example: geofence id 3
	 * gives a prompt with expiry 3, while no geofence with confirmations off adds a plain filter
	 * at once. A geofence whose databaseId is 0 or less does not force the prompt.
	 */
	private static void onBlockNameClicked(V1Screen s, final AlertRecord2 alertRecord,
						   final Dialog dialog, View v) {
		long expiry = 0;
		String confirmString = null;

		if (s.geofence != null) {
			expiry = s.geofence.databaseId;
			confirmString = "For geofence only";
		}

		if (s.confirmAlertActions || expiry > 0) {
			new MessageDialog(s, "Block Name?", confirmString,
					new BlockNameConfirm(expiry, alertRecord, s, dialog));
		} else {
			try {
				// Name blocks use the source description as the filter value, while UUID blocks
				// use the title.
				AlertFilter filter = AlertFilter.create("name", alertRecord.previousSource.getDescription(), true, "block");
				JBV1App.primaryDatabase.addFilter(filter);

				if (s.carputerLink != null) {
					s.carputerLink.pushUpdate();
				}
			} catch (Exception e) {
				Log.e("ListenerUtil", "error", e);
			}
			dialog.dismiss();
		}
	}

	/**
	 * Handles a long press on the map button. getTrackingUrl builds a link from the aircraft and
	 * the screen's linkMode, and the link is opened with an ACTION_VIEW intent; a null link shows
	 * a status message instead. Returning true keeps the tap handler from also opening the map.
	 */
	private static boolean openRegistrationLink(Aircraft aircraft, V1Screen s, View v) {
		String url = AircraftClient.getTrackingUrl(aircraft, s.linkMode);

		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			s.startActivity(intent);
		} else {
			s.statusBar.showMessage("No usable registration info");
		}
		return true;
	}

	/**
	 * UI-thread half of the route load. It draws the optional trail, then a flat marker rotated by
	 * heading at pos, and then fits the camera to routeBounds.
	 */
	private static void drawRouteOnMain(final PolylineOptions poly,
										GoogleMap map,
										Aircraft aircraft,
										LatLng pos,
										float heading,
										LatLngBounds routeBounds,
										MapView mapView) {
		if (poly != null) {
			map.addPolyline(poly);
		}

		MarkerOptions mo = new MarkerOptions();
		int iconRes = AircraftClient.getIconResource(aircraft, false);
		mo.icon(BitmapDescriptorFactory.fromResource(iconRes));
		mo.position(pos);

		mo.rotation(heading);
		mo.flat(true);
		map.addMarker(mo);

		try {
			// Padding in pixels grows on wide views: a measured width of 1080 gives 180, and 800
			// or less gives 75. A camera failure is logged and leaves the camera where onMapReady
			// placed it.
			int padding = (mapView.getMeasuredWidth() > 800) ? 180 : 75;
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, padding));
		} catch (Exception ie) {
			Log.e("ListenerUtil", "moveCamera error", ie);
		}
	}

	/**
	 * Runs on a worker thread. It starts from the aircraft's own info point and fetches the trail
	 * unless a load is already running. When a polyline exists, it styles the polyline, switches
	 * the centre to the trail's last point and uses 0xFFF00000 as the colour for enforcement
	 * paths. Nothing is posted when no centre point is found.
	 */
	private static void loadRouteBackground(Aircraft aircraft, V1Screen s,
											GoogleMap map, MapView mapView) {
		GeoPoint centerPoint = aircraft.newInfoViewModel();
		if (!aircraft.isLoading) {
			s.aircraftClient.fetchTrail(aircraft);
		}
		PolylineOptions poly = null;
		LatLngBounds routeBounds = null;
		if (aircraft.path != null) {
			poly = aircraft.path.getPolylineOptions(false, 0.0);
			if (poly != null) {
				poly.pattern(TrackPath.selectPalette(aircraft));
				if (aircraft.path.enforcement) {
					poly.color(0xFFF00000);
				}
				centerPoint = aircraft.path.getLastPoint();
			}
		}

		if (centerPoint != null) {
			// Camera bounds come from the stored path bounds when present. Otherwise a box is
			// built from two points 4800.0 out from the aircraft at angles 45 and 225, which lie
			// 180 apart on opposite sides of it.
			if (aircraft.path != null && aircraft.path.bounds != null) {
				routeBounds = aircraft.path.bounds;
			} else {
				LatLngBounds.Builder routeBuilder = new LatLngBounds.Builder();
				LatLng aircraftLocation = new LatLng(aircraft.latitude, aircraft.longitude);
				routeBuilder.include(GeoDistance.offset(aircraftLocation, 4800.0, 45.0));
				routeBuilder.include(GeoDistance.offset(aircraftLocation, 4800.0, 225.0));
				routeBounds = routeBuilder.build();
			}

			LatLng pos = centerPoint.getPosition();
			float heading = (float) centerPoint.speed;
			// The values are copied into finals because the lambda posted to the UI thread can
			// capture only effectively final locals.
			final PolylineOptions finalPoly = poly;
			final LatLngBounds finalBounds = routeBounds;
			s.runOnUiThread(() -> drawRouteOnMain(finalPoly, map, aircraft, pos, heading, finalBounds, mapView));
		}
	}

	/**
	 * Called once the detail map is ready while the dialog still shows. The map is stored in
	 * s.detailMap so closing can clear it. It is set to the normal type without buildings and with
	 * zoom controls, then moved without animation to the starting camera. The route load then
	 * starts on a new thread so fetchTrail does not block the UI.
	 */
	private static void onMapReady(V1Screen s, CameraPosition cp,
								   Aircraft aircraft, MapView mapView, GoogleMap map) {
		s.detailMap = map;
		s.configureMap(map);

		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setBuildingsEnabled(false);

		UiSettings settings = map.getUiSettings();

		settings.setZoomControlsEnabled(true);

		try {
			CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
			map.moveCamera(cu);

		} catch (Exception ie) {
			Log.e("ListenerUtil", "moveCamera error", ie);
		}

		new Thread(() -> loadRouteBackground(aircraft, s, map, mapView)).start();
	}

	/**
	 * The MapView is always paused and destroyed; a map stored by the callback is cleared and
	 * the reference dropped.
	 */
	private static void onMapCloseClicked(Dialog dialog, V1Screen s,
										  MapView mapView, View view) {
		dialog.dismiss();

		if (s.detailMap != null) {
			s.detailMap.clear();
		}
		mapView.onPause();
		mapView.onDestroy();
		if (s.detailMap != null) {
			s.detailMap = null;

			// A garbage collection is requested only when a stored map reference was dropped.
			System.gc();
		}
	}

	/**
	 * Turns the open aircraft dialog into a map by replacing its content, so the aircraft buttons
	 * are gone from then on. The camera starts at the aircraft's position at zoom 8. A MapView
	 * inside a dialog needs its lifecycle calls forwarded by hand, so onCreate and onResume are
	 * called here and onPause and onDestroy are called on close.
	 */
	private static void onShowMapClicked(Dialog dialog, Aircraft aircraft, V1Screen s, View view) {
		dialog.setContentView(R.layout.dialog_airmap);

		CameraPosition cp = (new CameraPosition.Builder())
				.target(new LatLng(aircraft.latitude, aircraft.longitude))
				.zoom(8.0F).build();

		GoogleMapOptions gmo = new GoogleMapOptions();
		gmo.compassEnabled(false).ambientEnabled(false).camera(cp);
		MapView mapView = (MapView) dialog.findViewById(R.id.airmap);
		mapView.onCreate(dialog.onSaveInstanceState());
		mapView.onResume();

		MapsInitializer.initialize(s);

		mapView.getMapAsync(map -> {
			// If the dialog closed before the map arrived, the map is left unconfigured and no
			// route thread starts.
			if (dialog.isShowing()) {
				onMapReady(s, cp, aircraft, mapView, map);
			}
		});

		((Button) dialog.findViewById(R.id.dialog_close)).setOnClickListener(v1 -> onMapCloseClicked(dialog, s, mapView, v1));

		// An empty registration falls back to the callsign for the title.
		String title = "".equals(aircraft.registration) ? aircraft.callsign : aircraft.registration;

		((TextView) dialog.findViewById(R.id.dialog_airmap_title)).setText(title);
	}

	private static void dismissAircraftDialog(Dialog dialog, View view) {
		dialog.dismiss();
	}

	/**
	 * Builds the aircraft dialog. Unlike the alert and mark dialogs, it creates no
	 * DialogAutoDismiss.
	 */
	private static void showAircraftDialog(V1Screen s, final Aircraft aircraft, View view) {
		try {
			Dialog dialog = new Dialog(s);
			s.activeDialog = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_aircraft_blacklist);

			TextView title = ((TextView) dialog.findViewById(R.id.dialog_aircraft_title));

			// Title: a blocked aircraft shows BLOCKED. Otherwise the title is the registration and
			// callsign joined by " - " (registration "R" and callsign "C" give "R - C"), the
			// registration alone when the callsign is empty, or getDisplayName when the
			// registration is empty.
			if (aircraft.isBlocked) {
				title.setText("BLOCKED");
			} else {
				String titleText = "";

				if (!aircraft.registration.isEmpty()) {
					titleText = aircraft.registration;

					if (!aircraft.callsign.isEmpty()) {
						titleText += " - " + aircraft.callsign;
					}
				} else {
					titleText = aircraft.getDisplayName();
				}
				title.setText(titleText);
			}

			((TextView) dialog.findViewById(R.id.dialog_aircraft_line1)).setText(aircraft.airline);
			TextView typeView = (TextView) dialog.findViewById(R.id.dialog_aircraft_line2);

			if (aircraft.airport != null) {
				typeView.setText(aircraft.getShortLabel());
			} else {
				typeView.setText(aircraft.model);
			}

			LineChartView chart = (LineChartView) dialog.findViewById(R.id.dialog_aircraft_chart);

			// The chart is drawn from whatever data is present, and a long press reloads it. If
			// this render fails, the chart is left without the long-press handler.
			try {
				ChartRenderer.render(chart, aircraft, s.chartOptions, 0.0F, true);
				chart.setOnLongClickListener(v -> onAircraftChartLongClick(aircraft, s, chart, v));
			} catch (Exception e) {
				Log.e("ListenerUtil", "error", e);
			}
			((Button) dialog.findViewById(R.id.dialog_aircraft_ignore)).setOnClickListener(v -> onIgnoreAircraftClicked(s, aircraft, dialog, v));

			Button blacklist = ((Button) dialog.findViewById(R.id.dialog_aircraft_blacklist));
			// A blocked aircraft loses both the blacklist and whitelist buttons. For other
			// aircraft, the whitelist button reads WHITELISTED while the aircraft is watched, and
			// its handler toggles between whitelisting and un-whitelisting.
			if (!aircraft.isBlocked) {
				blacklist.setOnClickListener(v -> onBlacklistAircraftClicked(s, aircraft, dialog, v));
			} else {
				blacklist.setVisibility(View.GONE);
			}

			Button whitelist = (Button) dialog.findViewById(R.id.dialog_aircraft_whitelist);

			if (!aircraft.isBlocked) {
				if (aircraft.watched) {
					whitelist.setText("WHITELISTED");
				}
				whitelist.setOnClickListener(v -> onWhitelistAircraftClicked(aircraft, s, dialog, v));
			} else {
				whitelist.setVisibility(View.GONE);
			}

			// A long press opens the registration link; a tap swaps the dialog content for the
			// map.
			Button map = ((Button) dialog.findViewById(R.id.dialog_aircraft_map));
			map.setOnLongClickListener(v -> openRegistrationLink(aircraft, s, v));
			map.setOnClickListener(v -> onShowMapClicked(dialog, aircraft, s, v));
			((Button) dialog.findViewById(R.id.dialog_aircraft_cancel)).setOnClickListener(v -> dismissAircraftDialog(dialog, v));
			dialog.show();
		} catch (Exception e) {
			Log.e("ListenerUtil", "aircraft alert click", e);
		}
	}

	/**
	 * updatedAtMillis also carries the mute state. A value of 0 means not muted, so a tap starts
	 * an auto mute with 25. Any other value is passed to cancelAutoMute and then replaced by the
	 * expiry read back from the database. Mark actions check confirmMarkActions. A start that
	 * returns 0 or less leaves the value at 0.
	 */
	private static void onAutoMuteClicked(V1Screen s,
										  final AlertMarker a, final Dialog dialog, View view) {
		if (s.confirmMarkActions) {
			if (a.updatedAtMillis == 0) {
				new MessageDialog(s, "Auto mute?",
						new AutoMuteConfirm(a, dialog));
			} else {
				new MessageDialog(s, "Remove auto mute?",
						new RemoveAutoMuteConfirm(a, dialog));
			}
		} else {
			if (a.updatedAtMillis == 0) {
				long expiry = JBV1App.primaryDatabase.startAutoMute(a, 25);
				if (expiry > 0) {
					a.updatedAtMillis = expiry;
				}
			} else {
				JBV1App.primaryDatabase.cancelAutoMute(a.updatedAtMillis);
				a.updatedAtMillis = JBV1App.primaryDatabase.getAutoMuteExpiry(a);
			}
			dialog.dismiss();
		}
	}

	private static void onBlockUuidClicked(V1Screen s, final AlertRecord2 alertRecord,
						   final Dialog dialog, View v) {
		long expiry = 0;
		String confirmString = null;

		if (s.geofence != null) {
			expiry = s.geofence.databaseId;
			confirmString = "For geofence only";
		}

		if (s.confirmAlertActions || expiry > 0) {
			new MessageDialog(s, "Block UUID?", confirmString,
					new BlockUuidConfirm(expiry, alertRecord, s, dialog));
		} else {
			try {
				AlertFilter filter = AlertFilter.create("uuid", alertRecord.previousSource.getTitle(), true, "block");
				JBV1App.primaryDatabase.addFilter(filter);

				if (s.carputerLink != null) {
					s.carputerLink.pushUpdate();
				}
			} catch (Exception e) {
				Log.e("ListenerUtil", "error", e);
			}
			dialog.dismiss();
		}

	}

	/**
	 * Cluster removal is best effort: its exceptions are swallowed, so removeUserMark, the
	 * "<label> mark REMOVED" message and the dismissal still follow.
	 */
	private static void onRemoveMarkClicked(V1Screen s,
											final AlertMarker a, final String label, final Dialog dialog, View view) {
		if (s.confirmMarkActions) {
			new MessageDialog(s, "Remove?",
					new RemoveMarkConfirm(a, s, label, dialog));
		} else {
			try {
				MapMarkerItem dataSource = a.dataSource;

				if (dataSource != null) {
					s.clusterManager.removeItem(dataSource);
					a.dataSource = null;
				}
			} catch (Exception e) {
			}
			a.removeUserMark();
			s.statusBar.showMessage(label + " mark REMOVED");
			dialog.dismiss();
		}
	}

	private static void dismissMarkDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * The mark dialog reuses the alert mark layout. The classification row is hidden and the
	 * header becomes the title. The auto-mute button, when the layout has one, is shown and reads
	 * Auto Muted while updatedAtMillis is positive.
	 */
	private static void showMarkDialog(V1Screen s, String header, final AlertMarker a, View view) {
		try {
			Dialog dialog = new Dialog(s);
			new DialogAutoDismiss(dialog, 15L);
			s.activeDialog = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (s.useCompactLayout) {
				dialog.setContentView(R.layout.dialog_alert_compact_mark);
			} else {
				dialog.setContentView(R.layout.dialog_alert_mark);
			}

			((LinearLayout) dialog.findViewById(R.id.dialog_alert_classification_row)).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.dialog_alert_title)).setText(header);
			Button autoMute = ((Button) dialog.findViewById(R.id.dialog_alert_automute));
			if (autoMute != null) {
				autoMute.setVisibility(View.VISIBLE);
				if (a.updatedAtMillis > 0) {
					autoMute.setText("Auto Muted");
				}
				autoMute.setOnClickListener(v1 ->
						onAutoMuteClicked(s, a, dialog, v1));
			}
			((Button) dialog.findViewById(R.id.dialog_alert_remove)).setOnClickListener(v -> onRemoveMarkClicked(s, a, header, dialog, v));
			((Button) dialog.findViewById(R.id.dialog_alert_cancel)).setOnClickListener(v -> dismissMarkDialog(dialog, v));
			dialog.show();
		} catch (Exception e) {
			Log.e("ListenerUtil", "error in mark alert row init", e);
		}
	}

	/**
	 * Starts the saved auto-dismiss timer, then asks a non-favourite tracker to ring; for
	 * favourite trackers, only the timer call is made.
	 */
	private static void onTrackerConnectClicked(DialogAutoDismiss countdownTimer,
												BleTracker tracker, V1Screen s, View v) {
		countdownTimer.startTimer();
		if (!tracker.isFavorite()) {
			tracker.requestRing(s.getApplicationContext());
		}
	}

	/**
	 * Blacklisting a tracker asks for confirmation every time; no confirm flag is checked.
	 */
	private static void onBlacklistTrackerClicked(V1Screen s,
												  final BleTracker tracker,
												  final Dialog dialog, View v) {
		new MessageDialog(s, "Blacklist this tracker?",
				new BlacklistTrackerConfirm(tracker, dialog));
	}

	/**
	 * OK marks the tracker handled; the separate close handler below dismisses without doing so.
	 */
	private static void onTrackerOkClicked(BleTracker tracker, Dialog dialog, View v) {
		tracker.handled = true;
		dialog.dismiss();
	}

	private static void dismissTrackerDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}
}
