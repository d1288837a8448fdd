/*
 * Keeps the working set of AlertMarker entries for the map and decides which of them concern the
 * vehicle right now. updateAlerts rebuilds the set from database queries inside a GeoBox, reusing
 * entries with the same typeCode and alertId so their per-alert state survives, and posts removal
 * of map markers for dropped entries to the main looper. getVisibleAlerts tests each entry against
 * the current position and heading, either by road matching through MapMatcher or by distance and
 * angle, and returns hits sorted newest first, then nearest. The alerts list is shared across
 * threads under lock; marker removal also takes screen.clusterLock.
 */
package com.obrivex.jbv1;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

// alerts マーカー描画/更新を担当するクライアント。
public class AlertMarkClient {
	V1Screen screen;
	public long lastUpdateTime = 0;
	public boolean suppressed = false;
	public boolean useDrivingDistance = true;
	public boolean useProximityCheck = true;

	// 地点追加表示フラグ...
	public boolean showRlc = false;
	public boolean showSc = false;
	public boolean showExcam = false;
	public boolean showExcamMit = false;
	public boolean showExcamImported = false;
	public boolean showAlpr = false;
	public int minZoom = 1;
	public int midZoom = 1;
	public int maxZoom = 1;

	// Alert有効フラグ...
	public boolean type1Enabled=true,type2Enabled=true,type3Enabled=true,alprEnabled=true,type25Enabled=true,type5Enabled=true,type6Enabled=true,type4Enabled=true,type7Enabled=true,type8Enabled=true,type10Enabled=true,type40Enabled=true;

	// Alert表示距離...
	public double
			range2 = 800,
			range23 = 800,
			range25 = 800,
			range5 = 800,
			range6 = 800,
			range4 = 800,
			range7 = 800,
			range8 = 800,
			range10 = 800;

	/**
	 * Replaced wholesale by updateAlerts and appended to in place by addAlert; getAlerts hands out
	 * this live reference, so callers that iterate it should hold lock.
	 */
	public ArrayList alerts;

	public final Object lock = new Object(); // alerts 用のロック
	public AlertMarker lastAlert = null;
	public int maxMarkers = 50;
	int roadAlertCount = 0; // getVisibleAlerts でヒットした道路上アラートの数

	// 重複除去機能
	boolean dedupeEnabled = false;
	/**
	 * Straight-line threshold in meters for dedupe, overwritten from preferences on every
	 * updateAlerts call.
	 */
	int dedupeMeters = 30;

	//コンストラクタ
	public AlertMarkClient(V1Screen screen) {
		alerts = new ArrayList();
		this.screen = screen;
	}

	// 2リストをマージし、dbResult に同種の近接地点があるものは fromServer から除く
	static ArrayList mergeNewAlerts(ArrayList dbResult, ArrayList fromServer, int dedupeMeters){
		// A null dbResult returns fromServer itself, which may also be null; a null or empty
		// fromServer returns dbResult itself rather than a copy.
		if (dbResult == null) {
			return fromServer;
		}
		if ((fromServer == null) || (fromServer.isEmpty())) {
			return dbResult;
		}

		// Server entries are compared only with dbResult, never with each other. Example with
		// dedupeMeters 30: a server type 2 at 20 m from a db type 2 is dropped, while a server
		// type 3 at the same spot is kept.
		ArrayList result = new ArrayList(dbResult);

		for (Iterator b = fromServer.iterator(); b.hasNext(); ) {
			var serverAlert = (AlertMarker)b.next();
			boolean isNeedToAdd = true;
			for (Iterator d = dbResult.iterator(); d.hasNext(); ) {
				var dbAlert = (AlertMarker) d.next();
				if (dbAlert.typeCode == serverAlert.typeCode) {
					if (AlertMarker.distanceBetweenMeters(dbAlert.position, serverAlert.position) < dedupeMeters) {
						isNeedToAdd = false;
						break;
					}
				}
			}
			if (isNeedToAdd) {
				result.add(serverAlert);
			}
		}

		return result;
	}

	// target に同種の近接地点（指定距離未満）があるものは除き、残りを target に追加する（type 25 は常に追加）
	static void addDeduped(ArrayList dbResult, ArrayList target, int dedupeMeters){
		if (dbResult.isEmpty()) {
			return;
		}
		// Each accepted entry joins target at once, so later entries are also checked against
		// earlier ones from the same list; suppressed entries are flagged isHidden.
		for (Iterator b = dbResult.iterator(); b.hasNext(); ) {
			var alert = (AlertMarker) b.next();
			boolean isNeedToAdd = true;
			if (!target.isEmpty() && alert.typeCode != 25) {
				for (Iterator d = target.iterator(); d.hasNext(); ) {
					var targetAlert = (AlertMarker) d.next();
					if (targetAlert.typeCode == alert.typeCode) {
						if (AlertMarker.distanceBetweenMeters(targetAlert.position, alert.position) < dedupeMeters) {
							isNeedToAdd = false;
							alert.isHidden = true;
							break;
						}
					}
				}
			} else {
				isNeedToAdd = true;
			}

			if (isNeedToAdd) {
				target.add(alert);
			}
		}
	}

	private static int compareAlerts(AlertMarker a, AlertMarker b) {
		// The arguments are swapped so that a larger lastSeenMillis sorts first. In
		// getVisibleAlerts every same-road hit gets the same now, so those hits tie and are
		// ordered by distance, ahead of entries kept only by the 3 second grace.
		int timeResult = Long.compare(b.lastSeenMillis, a.lastSeenMillis); // 新しい順
		return timeResult != 0 ? timeResult : Double.compare(a.distanceMeters, b.distanceMeters);
	}

	private void removeMarkers(ArrayList alists) {
		try {
			// Each removal has its own try, so one failing marker does not stop the rest.
			synchronized (screen.clusterLock) {
				var changed = 0;
				for (Iterator b = alists.iterator(); b.hasNext();) {
					var alert = (AlertMarker) b.next();

					// ClusterItem 削除
					try {
						if (alert.dataSource != null) {
							screen.clusterManager.removeItem(alert.dataSource);
							alert.dataSource = null;
							changed++;
						}
					} catch (Exception ex) {
						Log.e("MarkClient", "error removing cluster item from old alert", ex);
					}

					// Remove markers
					try {
						if (alert.marker != null) {
							alert.marker.remove();
							JBV1App.mapMarkers.remove(alert.marker);
							alert.marker = null;
						}
					} catch (Exception ex) {
						Log.e("MarkClient", "error removing marker from old alert", ex);
					}

					try {
						if (alert.secondaryMarker != null) {
							alert.secondaryMarker.remove();
							JBV1App.mapMarkers.remove(alert.secondaryMarker);
							alert.secondaryMarker = null;
						}
					} catch (Exception ex) {
						Log.e("MarkClient", "error removing marker from old alert", ex);
					}
				}

				// Cluster 再構築
				if (changed > 0) {
					// Re-clustering runs only when a cluster item was removed; plain marker
					// removals do not trigger it.
					screen.clusterManager.cluster();
				}
			}
		} catch (Exception ex) {
			Log.e("MarkClient", "removeMarkers", ex);
		}
	}

	private void scheduleRemoveMarkers(ArrayList alists) {
		if (alists == null || alists.isEmpty()) {
			return;
		}

		// Posting to the main looper keeps the marker and cluster calls on the UI thread, whatever
		// thread called updateAlerts.
		var handler = new Handler(Looper.getMainLooper());
		handler.post(() ->{
			removeMarkers(alists);
		});
	}

	public void addAlert(AlertMarker alert) {
		if (alert != null) {
			synchronized (lock) {
				alerts.add(alert);
			}
		}
	}

	public void destroy() {
		// Leaves alerts null, so a later getVisibleAlerts or addAlert would throw; this must be
		// the last call on the instance.
		alerts.clear();
		this.alerts = null;
		this.screen = null;
	}

	// 距離に応じた進行方向との許容角度（近接チェック用）
	public double proximityForDistance(double distance ) {
		// Example: 150 m allows 10° and 350 m allows 5°. getVisibleAlerts uses this only within
		// 200 m, so in practice the limits are 20° below 100 m, 10° up to 200 m, and 5° at exactly
		// 200 m.
		return (distance < 100 ? 20 : (distance < 200 ? 10 : (distance < 400 ? 5 : 2.5)));
	}
	// 距離に応じた進行方向との許容角度（走行距離を使わない判定用）
	public double alertRadiusForDistance(double distance ) {
		// Example: 300 m allows 22.5° and 1000 m allows 5°.
		return (distance < 200 ? 30.0 : (distance < 400 ? 22.5 : (distance < 800 ? 10 : 5)));
	}

	public ArrayList getAlerts() {
		synchronized (lock) {
			return alerts;
		}
	}

	// 現在位置と進行方向から表示対象のアラートを抽出する（非同期的に呼ばれる）
	public ArrayList getVisibleAlerts(double latitude, double longitude, double heading) {
		ArrayList result;
		synchronized (lock) {
			result = new ArrayList();
			var mapped = new ArrayList();
			var unmapped = new ArrayList();
			long now = JBV1Util.getElapsedRealtime();
			var count = 0;

			if (!alerts.isEmpty()) {
				for (Iterator b = alerts.iterator(); b.hasNext(); ) {
					AlertMarker alert = (AlertMarker) b.next();
					try {
						if (alert.isRemoved) continue;
						if (!isTypeEnabled(alert.typeCode)) continue;

						// Type 9 skips road matching. It is included whenever it is within 32000 m
						// and goes straight into result, so dedupe never applies to it and its
						// lastSeenMillis is not refreshed.
						if (alert.typeCode == 9) {
							alert.updateFromLocation(latitude, longitude);
							if (alert.distanceMeters <= 32000) {
								alert.headingDegrees = AlertMarker.angularSeparation(heading, alert.bearingDegrees);
								result.add(alert);
							}
							continue;
						}

						alert.updateFromLocation(latitude, longitude);
						alert.headingDegrees = AlertMarker.angularSeparation(heading, alert.bearingDegrees);

						// type 25 はマッチング許容範囲を広くとる
						float proximity = alert.typeCode == 25 ? 100.0f : 25.0f;

						boolean sameRoad;
						// Only entries inside the matcher's route area get road tests; the rest
						// are reset to no hit below.
						if (MapMatcher.MatchState.isInRouteArea(alert.position)) {

							// 速度に応じて判定距離を広げる
							if (useDrivingDistance) {
								// bearingCache acts as this alert's trigger distance and is seeded
								// from getRangeForType. Below 50 m it is widened to speed times
								// itself, with a floor of 50, once the alert is that close along
								// the road. Example: bearingCache 20 at speed 10 gives 200, and
								// within 200 m it becomes 200. At 50 or more it is never changed
								// here.
								if (alert.bearingCache < 50.0) {
									if (JBV1App.currentSpeed > 3.0f) {
										var constDist = Math.max(JBV1App.currentSpeed * alert.bearingCache, 50.0);
										if (alert.distanceAlong<=constDist) alert.bearingCache = constDist;
									}
									else {
										if (alert.distanceAlong <= 50.0) {
											alert.bearingCache = 50.0;
										}
									}
								}
							}
							else {
								// The same widening for straight-line mode, applied only when the
								// alert lies within 30° of the heading and measured by
								// distanceMeters.
								if (alert.bearingCache < 50.0 && alert.headingDegrees < 30.0) {
									if (JBV1App.currentSpeed > 3.0f) {
										var constDist = Math.max(JBV1App.currentSpeed * alert.bearingCache, 50.0);
										if (alert.distanceMeters<=constDist) alert.bearingCache = constDist;
									}
									else {
										if (alert.distanceMeters <= 50.0) {
											alert.bearingCache = 50.0;
										}
									}
								}
							}

							if (useDrivingDistance) {
								// The matcher runs at most about every 900 ms per alert, with
								// createdAtMillis holding the next allowed time; between runs the
								// earlier verdict is checked again against the current
								// distanceAlong.
								if (now >= alert.createdAtMillis ) {
									var edgeIndex = MapMatcher.MatchState.matchVehicle(alert, proximity, minZoom);
									// A hit needs a result from 0 to proximity (25, or 100 for
									// type 25) and more than 1 m along the road. hitCount 2
									// records a matcher hit, and the alert counts as on the road
									// while distanceAlong is at most bearingCache + 50, for
									// example 850 m with the default 800.
									if (edgeIndex >= 0 && edgeIndex <= proximity && alert.distanceAlong > 1) {
										Log.d("MarkClient", "distanceDriving=" + alert.distanceAlong);
										Log.d("MarkClient", "sameRoad edge length = " + alert.startPoint.getLength());
										alert.lastSeenIndex = edgeIndex;
										alert.hitCount = 2;
										sameRoad = (alert.distanceAlong <= (alert.bearingCache + 50.0f));
									} else {
										// On a miss, -1 is kept as is and any other result is
										// stored as its absolute value.
										alert.lastSeenIndex = edgeIndex == -1 ? edgeIndex : Math.abs(edgeIndex);
										sameRoad = false;
									}
									// 次のマッチングは 900ms 後
									alert.createdAtMillis = now + 900;
								}
								else {
									// 前回のマッチング結果を引き継ぐ
									sameRoad = alert.hitCount == 2 && alert.distanceAlong <= (alert.bearingCache + 50.0f);
								}
								// マッチしなかった場合は距離と角度で近接判定する
								if (useProximityCheck && !sameRoad ) {
									// Fallback when matching fails: within 200 m and within the
									// angle from proximityForDistance counts as a hit, marked
									// hitCount 3.
									if (alert.distanceMeters <= 200 && alert.headingDegrees <= proximityForDistance(alert.distanceMeters)) {
										alert.hitCount = 3;
										sameRoad = true;
									}
								}
							}
							else {
								// Example: an alert 300 m away and 20° off, with bearingCache 800,
								// passes the 22.5° tier and is marked hitCount 1.
								if (alert.distanceMeters <= alert.bearingCache && alert.headingDegrees <= alertRadiusForDistance(alert.distanceMeters)) {
									alert.hitCount = 1;
									sameRoad = true;
								}
								else {
									alert.hitCount = 0;
									sameRoad = false;
								}
								alert.lastSeenIndex = -1;
							}
						}
						else {
							alert.hitCount = 0;
							alert.lastSeenIndex = -1;
							sameRoad = false;
						}

						if (alert.isRemoved) {
							alert.hitCount = 0;
							continue;
						}
						if (sameRoad) {
							// Stamping now keeps the entry in the 3 second grace window and ranks
							// it first in compareAlerts; roadAlertCount counts only hits that have
							// isMapped set.
							alert.lastSeenMillis = now;
							if (alert.isMapped) {
								count++;
							}
							// mapped is added to result before unmapped, so with dedupe on, a
							// mapped entry wins over a nearby unmapped one of the same type.
							if (alert.speedCount == 0) {
								unmapped.add(alert);
							} else {
								mapped.add(alert);
							}
						} else if ((now - alert.lastSeenMillis) < 3000) {
							// 直近 3 秒以内にヒットしたものは残す
							if (alert.speedCount == 0) {
								unmapped.add(alert);
							} else {
								mapped.add(alert);
							}
						} else {
							// Expired entries lose their hit but stay in alerts, so they can match
							// again on a later call.
							alert.hitCount = 0;
						}
					}
					catch (Exception ex) {
						Log.e("MarkClient", "error", ex);
					}
				}
			}
			if (dedupeEnabled) {
				addDeduped(mapped, result, dedupeMeters);
				addDeduped(unmapped, result, dedupeMeters);
			}
			else {
				result.addAll( mapped);
				result.addAll(unmapped);
			}
			if (result.size() > 1) {
				result.sort((Comparator<AlertMarker>) (a, b) -> compareAlerts(a, b));
			}

			roadAlertCount = count;
		}
		return result;
	}

	// 指定したアラートタイプの表示距離を返却
	public double getRangeForType(int type){
		double distance = 0;
		switch (type) {
			case 2:
			case 22:
			{
				distance = range2;
				break;
			}
			case 3:
			case 23:
			case 24:
			{
				distance = range23;
				break;
			}
			case 25:
			{
				distance = range25;
				break;
			}
			case 5:
			{
				distance = range5;
				break;
			}
			case 6:
			{
				distance = range6;
				break;
			}
			case 4:
			{
				distance = range4;
				break;
			}
			case 7:
			{
				distance = range7;
				break;
			}
			case 8:
			{
				distance = range8;
				break;
			}
			case 10:
			case 11:
			{
				distance = range10;
				break;
			}
			case 9:
			{
				distance = 3200.0;
				break;
			}
			default:
			{
				distance = 400.0;
				break;
			}
		}
		return distance;
	}

	// アラート種別の有効/無効を返却(TRUE=有効,FALSE=無効)
	public boolean isTypeEnabled(int type){
		boolean typeEnabled = true;
		switch (type){
			case 2:
			case 22:
				typeEnabled = type2Enabled;
				break;
			case 3:
			case 23:
			case 24:
				typeEnabled = type3Enabled;
				break;
			case 25:
				typeEnabled = type25Enabled || alprEnabled;
				break;
			case 5:
				typeEnabled = type5Enabled;
				break;
			case 6:
				typeEnabled = type6Enabled;
				break;
			case 4:
				typeEnabled = type4Enabled;
				break;
			case 7:
				typeEnabled = type7Enabled;
				break;
			case 8:
				typeEnabled = type8Enabled;
				break;
			case 10:
			case 11:
				typeEnabled = type10Enabled;
				break;
			case 40:
				typeEnabled = type40Enabled;
				break;
		}
		return typeEnabled;
	}

	/**
	 * Reads preferences, gathers database marks for the box, reuses matching existing entries,
	 * then swaps the list and schedules marker removal for entries that dropped out.
	 */
	public void updateAlerts(double heading, GeoBox box) {
		Log.d("MarkClient","updating");
		var newAlerts = new ArrayList();
		showRlc = JBV1App.defaultPrefs.getBoolean("markPoiRlc",false);
		showSc = JBV1App.defaultPrefs.getBoolean("markPoiSc",false);
		showExcam = JBV1App.defaultPrefs.getBoolean("markExcam",false);
		showExcamMit = JBV1App.defaultPrefs.getBoolean("markExcamMit",false);
		showExcamImported = JBV1App.defaultPrefs.getBoolean("markExcamImported",false);
		showAlpr = JBV1App.defaultPrefs.getBoolean("markAlpr",false);

		dedupeEnabled = JBV1App.defaultPrefs.getBoolean("markDeDupe", true);
		dedupeMeters = JBV1App.defaultPrefs.getInt("markDeDupeMeters", 30);

		alprEnabled = JBV1App.defaultPrefs.getBoolean("markEnabledAlpr", false);

		ArrayList rlc = showRlc || showSc ? JBV1App.primaryDatabase.getPoiMarks(box) : null ;
		ArrayList excams = showExcam ? JBV1App.primaryDatabase.getExcamMarks(box) : null;
		ArrayList mits = showExcamMit ? JBV1App.primaryDatabase.getExcamUsMarks(box) : null;
		ArrayList impos = showExcamImported ? JBV1App.primaryDatabase.getExcamCustomMarks(box) : null;
		// ALPR marks need both showAlpr and alprEnabled; each other optional category needs only
		// its own preference.
		ArrayList alprs = showAlpr && alprEnabled ? JBV1App.primaryDatabase.getAlprMarks(box) : null;
		ArrayList pois = JBV1App.primaryDatabase.getMarks(box);
		if (mits!= null) pois.addAll(mits);
		if (excams!= null) pois.addAll(excams);
		if (impos!= null) pois.addAll(impos);
		if (rlc!= null) pois.addAll(rlc);
		if (alprs!= null) pois.addAll(alprs);

		lastUpdateTime = JBV1Util.getElapsedRealtime();

		if (!(pois == null ||pois.isEmpty())) {
			for (Iterator b = pois.iterator(); b.hasNext(); ) {
				var nextAlert = (AlertMarker) b.next();
				if (isTypeEnabled(nextAlert.typeCode)) {
					var foundAlert = false;
					// 既存のアラートがあればそれを使う
					synchronized (lock) {
					if (!(alerts == null|| alerts.isEmpty())) {
						for (Iterator ntrator = alerts.iterator(); ntrator.hasNext(); ) {
							var d = (AlertMarker) ntrator.next();
							if (nextAlert.typeCode == d.typeCode && nextAlert.alertId == d.alertId) {
								foundAlert = true;
								nextAlert = d;
								break;
							}
						}
					}
					}

					// Reused entries keep their bearingCache, detail, markers and hit state; only
					// new entries are seeded.
					if (!foundAlert) {
						nextAlert.bearingCache = getRangeForType(nextAlert.typeCode);
						nextAlert.detail = JBV1App.primaryDatabase.loadAlertDetails(nextAlert);
					}

					// Distance and bearing here are relative to the box center; getVisibleAlerts
					// recomputes them from the vehicle position.
					nextAlert.updateFromLocation(box.center.latitude,box.center.longitude);

					nextAlert.headingDegrees = AlertMarker.angularSeparation(heading,nextAlert.bearingDegrees);
					nextAlert.expiresMillis = lastUpdateTime;
					if (nextAlert.isRemoved) {
						Log.d("MarkClient","alert removed");
					}
					else {
						newAlerts.add(nextAlert);
					}
				}
			}
		}

		synchronized (lock) {
			// 新しい一覧にないアラートのマーカーを削除する
			if (!(alerts == null ||alerts.isEmpty())) {
				var gone = new ArrayList();
				// Reused entries are the same objects as in newAlerts, so their markers carry over
				// and only unmatched entries are collected for removal.
				for (Iterator b = alerts.iterator(); b.hasNext(); ) {
					var d = (AlertMarker) b.next();
					var matched = false;
					for (Object item : newAlerts) {
						var alert_testcase = (AlertMarker) item;
						if (d.typeCode == alert_testcase.typeCode && d.alertId == alert_testcase.alertId ) {
							matched = true;
							break;
						}
					}
					if (matched) continue;
					gone.add(d);
				}

				if (!gone.isEmpty()) {
					scheduleRemoveMarkers(gone);
				}
			}
			// getVisibleAlerts iterates under the same lock, so it sees either the old list or the
			// new one, never a mix.
			alerts= newAlerts;
		}
	}
}
