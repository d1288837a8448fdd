package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the device every 2 seconds on a scheduler thread. signals holds every reported entry keyed
 * by uuid; whitelistedSignals holds the displayed ones. Most fields are shared with the UI thread
 * without locks.
 */
public class SignalTracker {
	interface SignalListener {
		void onSignalsUpdated(ConcurrentHashMap signals, JSONObject stats);
	}

	interface RecordingListener {
		void onRecordingChanged(boolean isRecording);
	}

	private final Context context;
	private final ListUpdater device;
	private final ScheduledThreadPoolExecutor scheduler;
	private final ConcurrentHashMap signals;  // signals currently being reported by the carputer
	private final ConcurrentHashMap whitelistedSignals;  // signals to be displayed in the gui
	private long lastTimestamp = 0; // timestamp of the most recent update from the carputer
	private ArrayList sortedSignals; // currently displayed signals (sorted by strength)
	private long lastSortedAt = 0; // used to decide when to re-sort
	private SignalListener signalListener = null; // alerts the gui when signals change
	private RecordingListener recordingListener = null; // alerts the gui when recording starts and stops
	private long recordingEndTime = 0; // when to stop current recording
	private long recordingId = -1; // id of current recording
	private String recordingName = null; // name of current recording
	private boolean alertAny = false; // alert user to any signal
	private boolean useCachedWhitelist = true; // match signals with the cached whitelist filter instead of the database
	private SignalFilter whitelist; // for matching the user's whitelist rules to signals being reported
	private int missingTimestampCount = 0; // consecutive reports without a timestamp
	private JSONObject stats = null; // stats reported by the carputer
	private long settingsVersion; // used to determine whether to update the whitelist
	private boolean whitelistPending = false; // when true, update the whitelist during next poll
	private SignalFilter nextWhitelist = null; // the next whitelist filter

	public SignalTracker(Context context, ListUpdater device) {
		this.context = context;
		this.device = device;
		alertAny = JBV1App.defaultPrefs.getBoolean("signalsAlertAny", false);
		useCachedWhitelist = true;
		// pollCarputer rebuilds the whitelist whenever JBV1App.filtersChangedTime moves away from this
		// value.
		this.settingsVersion = JBV1App.filtersChangedTime;
		// whitelist stays null with alertAny. This is fine because new entries then skip the
		// lookup and prepareWhitelist never sets whitelistPending.
		if (!alertAny) {
			if (useCachedWhitelist) {
				whitelist = new SignalFilter(settingsVersion);
			}
		}
		scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
		scheduler.setMaximumPoolSize(2);
		scheduler.setRemoveOnCancelPolicy(true);
		signals = new ConcurrentHashMap();
		whitelistedSignals = new ConcurrentHashMap();
		sortedSignals = new ArrayList();
		// First poll after 100 ms, then every 2000 ms. With a single thread, a slow poll delays
		// the next one rather than overlapping it.
		scheduler.scheduleAtFixedRate(this::pollCarputer, 100, 2000, TimeUnit.MILLISECONDS);
		Log.d("Signals", "Signals!");
	}

	void destroy() {
		try {
			scheduler.remove(this::pollCarputer);
		} catch (Exception e) {
		}
		scheduler.shutdown();
		signalListener = null;
		// The listener hears about the stop only while a recording is active, before it is
		// cleared.
		if (recordingListener != null && isRecording()) { // tell listener if recording stops
			try {
				recordingListener.onRecordingChanged(false);
			} catch (Exception e) {
			}
			recordingEndTime = 0;
			recordingId = -1;
		}
		recordingListener = null;
		Log.e("Signals", "signals is destroyed");
	}

	// called from ui thread
	ArrayList getSortedSignals() {
		// Returns null, not an empty list, when nothing is whitelisted. The list is re-sorted only
		// after a newer device timestamp; otherwise the same list is returned.
		if (!whitelistedSignals.isEmpty()) {
			if (lastSortedAt < lastTimestamp) {
				// A fresh copy keeps the sort off the live map and leaves lists handed out earlier
				// unchanged.
				sortedSignals = new ArrayList<AlertEntry>(whitelistedSignals.values());
				if (sortedSignals.size() > 1) {
					Collections.sort(sortedSignals, (o1, o2) -> compareSignals((AlertEntry) o1, (AlertEntry) o2));
				}
				lastSortedAt = lastTimestamp;
			}
			return sortedSignals;
		}
		return null;
	}

	ConcurrentHashMap getSignalMap() {
		return signals;
	}
	
	JSONObject getStats() {
		return stats;
	}

	boolean isRecording() {
		return TimeUtil.getElapsedRealtime() < recordingEndTime;
	}
	
	void setRecordingListener(RecordingListener listener) {
		this.recordingListener = listener;
	}
	
	void setSignalListener(SignalListener listener) {
		this.signalListener = listener;
	}
	
	/**
	 * The new filter is swapped in only by the next poll that carries at least one signal; until
	 * then the old filter stays in use.
	 */
	void prepareWhitelist() {
		if (!alertAny) {
			whitelistPending = true;
			if (useCachedWhitelist) {
				nextWhitelist = new SignalFilter(settingsVersion);
			}
		}
	}

	// store the current signals under the current recording
	private void saveCurrentSignals() {
		JBV1App.primaryDatabase.saveSignals(signals, recordingId);
	}

	/**
	 * Returns false when a recording already has an id or the database gives an id of 0 or less.
	 * The listener is replaced only when non-null.
	 */
	synchronized boolean startRecording(long recordingDurationMillis, String recordingName, RecordingListener listener) {
		// start signal recording
		if (recordingId <= 0) { // not already recording
			this.recordingName = recordingName;
			recordingId = JBV1App.primaryDatabase.createSignalRecording(recordingName);
			if (listener != null) {
				setRecordingListener(listener);
			}
			if (recordingId > 0) {
				Log.d("Signals", "recordSignals: recording started");
				RecordingListener currentListener = recordingListener;
				if (currentListener != null) {
					try {
						currentListener.onRecordingChanged(true);
					} catch (Exception e) {
						Log.e("Signals", "error", e);
					}
				}
				Log.d("Signals", "recordSignals: signals=" + signals.size());
				// record the current signals on a background thread
				new Thread(() -> saveCurrentSignals()).start();
				// Measured in elapsed realtime. For example, a duration of 60000 keeps isRecording
				// true for the next minute.
				recordingEndTime = TimeUtil.getElapsedRealtime() + recordingDurationMillis;
				return true;
			} else {
				Log.d("Signals", "recordSignals: recording failed");
				recordingEndTime = 0;
			}
		}
		return false;
	}

	/**
	 * Only the end time is cleared; the next poll with a signals array closes the recording and
	 * tells the listener.
	 */
	void cancelRecording() {
		recordingEndTime = 0;
	}

	// Handle signals from the carputer.
	void pollCarputer() {
		// Everything is caught because an exception escaping a scheduleAtFixedRate task cancels
		// all later polls.
		try {
			if (device == null || !device.isConnected()) {
				Log.d("Signals", "carputer reported no signals");
			} else {
				JSONObject obj = device.getSignalsJson();
				if (obj != null && obj.has("now") && !obj.isNull("now")) {
					long timeNow = obj.getLong("now");
					Log.d("Signals", "timestamp = " + timeNow);
					// A report with the same or an older "now" is ignored entirely, so a repeated
					// response does not refresh lastSeen.
					if (timeNow > lastTimestamp) {
						// After start or a reset (lastTimestamp 0), the first report only primes
						// the timestamp; its signals are not parsed.
						if (lastTimestamp > 0) { // ignore the first message
							if (obj.has("stats")) {
								try {
									stats = obj.getJSONObject("stats");
								} catch (Exception e) {
									Log.e("Signals", "error", e);
									stats = null;
								}
							} else {
								stats = null;
							}
							if (settingsVersion != JBV1App.filtersChangedTime) {
								settingsVersion = JBV1App.filtersChangedTime; // settings changed, rebuild the whitelist
								prepareWhitelist();
							}
							if (obj.has("signals")) {
								JSONArray signalArr = obj.getJSONArray("signals");
								long timestamp = TimeUtil.getElapsedRealtime(); // when the last signal ping was received
								
								// An empty array leaves whitelistPending set, so the swap waits
								// for a report that has signals.
								if (signalArr.length() > 0) {
									// Read once so every entry in this report is matched against
									// the same filter before the flag clears.
									boolean updated = whitelistPending; // has the whitelist been updated?
									if (updated && nextWhitelist != null) {
										whitelist = nextWhitelist;
										nextWhitelist = null;
									}
									for (int i = 0; i < signalArr.length(); i++) {
										JSONObject jsignal = signalArr.getJSONObject(i);
										parseSignal(jsignal, timestamp);
									}
									if (updated) { // whitelist update is done
										whitelistPending = false;
									}
								}

								// signal recording
								synchronized (this) {
								if (timestamp < recordingEndTime) {
									// keep recording until the recording end time
									if (recordingId <= 0) { // not already recording
										recordingId = JBV1App.primaryDatabase.createSignalRecording(recordingName);
										if (recordingId > 0) {
											Log.d("Signals", "recordSignals: recording started");
											RecordingListener currentListener = recordingListener;
											if (currentListener != null) {
												try {
													currentListener.onRecordingChanged(true);
												} catch (Exception e) {
													Log.e("Signals", "error", e);
												}
											}
										} else {
											Log.d("Signals", "recordSignals: recording failed");
										}
									}
									if (recordingId > 0) {
										Log.d("Signals", "recordSignals: signals=" + signals.size());
										JBV1App.primaryDatabase.saveSignals(signals, recordingId);
									} else {
										Log.d("Signals", "recordSignals: no recordingId");
										// A failed create ends the recording window instead of
										// retrying on every poll.
										recordingEndTime = 0;
									}

									// keep signals for 15 seconds after they disappear so that we can still store them in the database
									removeStale(timestamp - 15000);
								} else {
									// When not recording, entries unseen for over 5 seconds are
									// dropped. For example, at 100000 anything with lastSeen below
									// 95000 goes.
									removeStale(timestamp - 5000);
									if (recordingId > 0) {
										recordingId = -1;
										// Entries that survive must not point at the finished
										// recording.
										Iterator<AlertEntry> itor = signals.values().iterator();
										while (itor.hasNext()) {
											AlertEntry ae = itor.next();
											ae.recordingRef = -1;
										}
										RecordingListener currentListener = recordingListener;
										if (currentListener != null) {
											try {
												currentListener.onRecordingChanged(false);
											} catch (Exception e) {
												Log.e("Signals", "error", e);
											}
										}
										Log.d("Signals", "recordSignals: recording stopped");
									}
								}
								}

								// Read into a local once because the UI thread may null the field
								// at any time.
								SignalListener currentSignalListener = signalListener;
								if (currentSignalListener != null) {
									try {
										currentSignalListener.onSignalsUpdated(signals, stats);
									} catch (Exception e) {
										Log.e("Signals", "error", e);
									} catch (OutOfMemoryError ex) {
										Log.e("Signals", "error", ex);
									}
								}
							}
						}
						lastTimestamp = timeNow;
						missingTimestampCount = 0;
					}
				} else {
					if (obj == null) {
						Log.e("Signals", "object is null");
					} else {
						Log.e("Signals", "object has no timestamp");
					}
					// repeated bad carputer reports, report no signals
					if (++missingTimestampCount > 1 && !signals.isEmpty()) {
						signals.clear();
						whitelistedSignals.clear();
						SignalListener currentSignalListener = signalListener;
						if (currentSignalListener != null) {
							try {
								currentSignalListener.onSignalsUpdated(signals, stats);
							} catch (Exception e) {
								Log.e("Signals", "error", e);
							}
						}
						lastTimestamp = 0;
					}
				}
			}
			Log.d("Signals", "signals = " + signals.size());
		} catch (Exception e) {
			Log.e("Signals", "error", e);
		}
	}

	private void removeStale(long keepAfterTimestamp) {
		Iterator<AlertEntry> itor = signals.values().iterator();
		while (itor.hasNext()) {
			AlertEntry ae = itor.next();
			if (ae.lastSeenTime < keepAfterTimestamp) {
				signals.remove(ae.name);
				whitelistedSignals.remove(ae.name);
			}
		}
	}
	
	/**
	 * Entries without a uuid are skipped. rssi 0 marks front/rear mode, and -99 means no strength
	 * was given. rssi_r is read only when rssi_f is present.
	 */
	private void parseSignal(JSONObject jsignal, long timestamp) {
		try {
			// uuid name desc freq rssi_f rssi_r rssi
			String uuid = null;
			if (jsignal.has("uuid")) {
				uuid = jsignal.getString("uuid");
			}
			if (uuid == null || uuid.isEmpty()) {
				Log.d("Signals", "no uuid");
				return;
			}

			String name = jsignal.has("name") ? jsignal.getString("name") : null;
			String desc = jsignal.has("desc") ? jsignal.getString("desc") : null;
			int freq = jsignal.has("freq") ? jsignal.getInt("freq") : -1;
			int rssiFront = 0;
			int rssiRear = 0;
			int rssi = -99; // default to unknown
			if (jsignal.has("rssi_f")) {
				rssiFront = jsignal.getInt("rssi_f");
				if (rssiFront != 0) {
					// A nonzero reading is offset by JBV1App.frontRssiOffset (rear uses rearRssiOffset). A
					// result of exactly 0 becomes -1 so it is never taken as "no reading"; for
					// example, 5 minus an offset of 5 gives -1.
					rssiFront -= JBV1App.frontRssiOffset;
					if (rssiFront == 0) {
						rssiFront = -1;
					}
				}
				if (jsignal.has("rssi_r")) {
					rssiRear = jsignal.getInt("rssi_r");
					if (rssiRear != 0) {
						rssiRear -= JBV1App.rearRssiOffset;
						if (rssiRear == 0) {
							rssiRear = -1;
						}
					}
				}
				rssi = 0; // use front and rear independently
			} else if (jsignal.has("rssi")) {
				JSONObject robj = jsignal.optJSONObject("rssi");
				if (robj != null) {
					if (robj.has("front")) {
						rssiFront = robj.getInt("front");
						if (rssiFront != 0) {
							rssiFront -= JBV1App.frontRssiOffset;
							if (rssiFront == 0) {
								rssiFront = -1;
							}
						}
					}
					if (robj.has("rear")) {
						rssiRear = robj.getInt("rear");
						if (rssiRear != 0) {
							rssiRear -= JBV1App.rearRssiOffset;
							if (rssiRear == 0) {
								rssiRear = -1;
							}
						}
					}
					rssi = 0; // use front and rear independently
				} else {
					rssi = jsignal.getInt("rssi");
					if (rssi != 0) {
						rssi -= JBV1App.frontRssiOffset;
						if (rssi == 0) {
							rssi = -1;
						}
					}
				}
			}

			// Existing entries keep their name, desc and freq; only strengths and lastSeen change.
			AlertEntry alertEntry = (AlertEntry) signals.get(uuid);
			if (alertEntry != null) {
				// update existing entry
				alertEntry.priority = rssi;
				alertEntry.frontStrength = rssiFront;
				alertEntry.rearStrength = rssiRear;
				alertEntry.lastSeenTime = timestamp;

				// compute distance traveled while the signal has been in view
				if (alertEntry.latitude != 0) {
					double latitude = JBV1App.currentLatitude;
					double longitude = JBV1App.currentLongitude;
					alertEntry.distance += (float) AlertMarker.haversineMeters(alertEntry.latitude, alertEntry.longitude, latitude, longitude);
					alertEntry.latitude = latitude;
					alertEntry.longitude = longitude;
				}

				// Existing entries are looked up again only while a whitelist change is pending.
				if (whitelistPending) {
					long whStart = TimeUtil.getElapsedRealtime();
					if (useCachedWhitelist) {
						alertEntry.details = whitelist.findMatchingRule(alertEntry);
					} else {
						alertEntry.details = JBV1App.primaryDatabase.findWhitelistRule(alertEntry);
					}
					Log.d("Signals", "whitelist2 lookup time = " + (TimeUtil.getElapsedRealtime() - whStart) + " ms");
					if (alertEntry.details != null) {
						Log.d("Signals", "signal is whitelisted");
						whitelistedSignals.putIfAbsent(alertEntry.name, alertEntry);
					} else {
						whitelistedSignals.remove(alertEntry.name);
					}
				}
			} else {
				AlertEntry newEntry;
				if (rssi == 0) { // front and rear strengths
					newEntry = new AlertEntry(uuid, name, desc, freq, rssiFront, rssiRear, false);
				} else {
					newEntry = new AlertEntry(uuid, name, desc, freq, rssi, false);
				}
				newEntry.lastSeenTime = timestamp;
				newEntry.firstSeenTime = timestamp;
				newEntry.latitude = JBV1App.currentLatitude;
				newEntry.longitude = JBV1App.currentLongitude;

				signals.putIfAbsent(uuid, newEntry);

				// With alertAny, every new signal is shown with null details.
				if (!alertAny) { // do whitelist lookup to determine list to be displayed in gui
					long whStart = TimeUtil.getElapsedRealtime();
					if (useCachedWhitelist) {
						newEntry.details = whitelist.findMatchingRule(newEntry);
					} else {
						newEntry.details = JBV1App.primaryDatabase.findWhitelistRule(newEntry);
					}
					Log.d("Signals", "whitelist2 lookup time = " + (TimeUtil.getElapsedRealtime() - whStart) + " ms");
					if (newEntry.details != null) {
						Log.d("Signals", "signal is whitelisted");
						whitelistedSignals.putIfAbsent(uuid, newEntry);
					}
				} else { // alert any
					newEntry.details = null;
					whitelistedSignals.putIfAbsent(uuid, newEntry);
				}
			}

		} catch (Exception e) {
			Log.e("Signals", "error", e);
		} catch (OutOfMemoryError ex) {
			Log.e("Signals", "error", ex);
		}
	}

	private static int compareSignals(AlertEntry o1, AlertEntry o2) {
		// signals with a single strength sort descending by it; signals with front and rear
		// strengths sort by their stronger side, descending
		if (o1.priority == 0) {
			// When one side is 0 the other side is used. For example, front -40 and rear -60 gives
			// -40, which sorts ahead of -60. The mode is chosen from o1 alone.
			int o1f = (o1.frontStrength != 0 && o1.rearStrength != 0) ?
					Math.max(o1.frontStrength, o1.rearStrength) :
					(o1.frontStrength != 0) ? o1.frontStrength
							: o1.rearStrength;
			int o2f = (o2.frontStrength != 0 && o2.rearStrength != 0) ?
					Math.max(o2.frontStrength, o2.rearStrength) :
					(o2.frontStrength != 0) ? o2.frontStrength
							: o2.rearStrength;
			return Integer.compare(o2f, o1f);
		} else {
			return Integer.compare(o2.priority, o1.priority);
		}
	}
}
