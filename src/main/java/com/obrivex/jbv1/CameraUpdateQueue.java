/*
 * Plays queued camera moves one at a time. start takes over the map's camera-idle callback and
 * issues the first move, and each idle event issues the next, delayed by its requested delay minus
 * a measured correction. When the queue is empty or paused, runNext hands the callback back to the
 * original listener, calls it once and marks the queue done. The no-argument Handler binds to the
 * constructing thread's looper, so the queue should be created and driven on the main thread.
 */
package com.obrivex.jbv1;

import android.os.Handler;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class CameraUpdateQueue implements GoogleMap.OnCameraIdleListener {
	private final List pending = new ArrayList();
	private final Handler handler = new Handler();
	private final GoogleMap map;
	private final GoogleMap.OnCameraIdleListener idleListener;
	private boolean paused = false;
	private boolean done = false;
	private long startTime = 0l;
	private long elapsedTime = 0l;
	private int queuedCount = 0;
	private int completedCount = 0;
	private int idleCount = 0;
	private long totalDuration = 0l;
	private long lastMoveTime = 0l;
	private long averageDuration = 0l;
	private long settleTime = 0l;

	// === PRIVATE NESTED CLASS ===

	private static class CameraMoveRequest {
		private final CameraUpdate update;
		private final boolean animate;
		private final long delay;

		public CameraMoveRequest(CameraUpdate update, boolean animate, long delay) {
			this.update = update;
			this.animate = animate;
			this.delay = delay;
		}
	}

	// === PRIVATE INSTANCE METHODS ===

	private void runNext() {
		long now = JBV1Util.getElapsedRealtime();

		// Finishing restores idleListener and calls it once; after a pause, any moves still
		// pending are dropped as well.
		if (paused || pending.isEmpty()) {
			elapsedTime = now - startTime;
			map.setOnCameraIdleListener(idleListener);
			idleListener.onCameraIdle();
			done = true;

			if (paused) {
				clear();
			}
		} else {
			CameraMoveRequest request = (CameraMoveRequest) pending.remove(0);
			completedCount++;
			lastMoveTime = now;

			// A late idle event shortens the next wait. Example: delay 500 with settleTime 120
			// waits 380 ms; settleTime 700 gives 0, and the move is posted at once.
			long expected = Math.max(0l, request.delay - settleTime);

			if (expected == 0l) {
				handler.post(() -> {
					moveNow(request);
				});
			} else {
				handler.postDelayed( () -> {
					moveDelayed(request);
				}, expected);
			}
		}
	}

	private void moveNow(CameraMoveRequest request) {
		if (request.animate) {
			map.animateCamera(request.update);
		} else {
			map.moveCamera(request.update);
		}
	}

	private void moveDelayed(CameraMoveRequest request) {
		if (request.animate) {
			map.animateCamera(request.update);
		} else {
			map.moveCamera(request.update);
		}
	}

	// === OTHER INSTANCE METHODS ===

	public void enqueue(CameraUpdate update, boolean animate, long delay) {
		if (update != null) {
			if (pending.size() > 0) {
				// The first request's delay is not counted, so averageDuration in start is the
				// mean gap between moves. For example, delays 0, 400 and 600 give a total of 1000
				// and an average of 500.
				totalDuration += delay;
			}
			pending.add(new CameraMoveRequest(update, animate, delay));
		}
	}

	public void pause() {
		// Removes any move already posted; the queue finishes on the next idle event, which sees
		// paused.
		paused = true;
		handler.removeCallbacksAndMessages(null);
	}

	public void clear() {
		pending.clear();
	}

	public void start() {
		done = false;
		paused = false;
		map.setOnCameraIdleListener(this);
		startTime = JBV1Util.getElapsedRealtime();
		queuedCount = pending.size();
		if (queuedCount > 1) {
			averageDuration = totalDuration / (queuedCount - 1);
		} else {
			averageDuration = totalDuration;
		}
		runNext();
	}

	public boolean isRunning() {
		// Also true before start is first called, since done starts false.
		return !done;
	}

	// === CONSTRUCTOR ===

	public CameraUpdateQueue(GoogleMap map, GoogleMap.OnCameraIdleListener idleListener) {
		this.map = map;
		this.idleListener = idleListener;
	}

	// === INTERFACE METHODS ===

	@Override
	public void onCameraIdle() {
		// Every idle event is also forwarded to idleListener.
		idleCount++;
		idleListener.onCameraIdle();
		long now = JBV1Util.getElapsedRealtime();
		// From the second idle on, settleTime is how much longer the last move took than the
		// average. Example: a move at 1000, idle at 1800 and an average of 500 give 300.
		if (idleCount > 1) {
			settleTime = (now - lastMoveTime) - averageDuration;
		}
		runNext();
	}
}
