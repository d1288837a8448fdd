/*
 * Coordinates a single shared set of ten presets, turning them on, off or swapping them in the
 * background and telling registered listeners what changed. Request methods check and mark a
 * Preset's flags under activationLock, then queue the real work on a one-thread scheduler, so
 * tasks run one at a time in order. While a task runs, the static busy flag is set and the
 * preference listener is removed, so the task's own preference writes do not trigger a refresh.
 * Completion callbacks clear the flags, restore listening and call refreshStates, which compares
 * against the stored presets and notifies listeners. Removing the last listener destroys the
 * instance.
 */
package com.obrivex.jbv1;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the activation and deactivation of presets.
 */
public class PresetManager {

	/**
	 * Callbacks are sent to a snapshot of the listener list, and an exception from one listener is
	 * logged without skipping the others.
	 */
	interface PresetListener {
		void onMessage(String actionDisplay);
		void onActivated(Preset preset);
		void onCountChanged(int iconResId, boolean animate);
		void onDeactivated(Preset preset);
	}

	private static final String TAG = "PresetManager";
	private static final Object lock = new Object();
	/**
	 * Static, so it spans instances; while it is true, onPrefChanged ignores every preference
	 * change.
	 */
	private static volatile boolean presetsBusy;
	private static PresetManager instance;

	/**
	 * Returns the live instance with the listener added and a quiet refresh queued, or builds a
	 * new one once the old one is destroyed. The class lock is taken first, then the instance
	 * monitor, which is the same monitor addListener uses.
	 */
	static synchronized PresetManager getInstance(PresetListener listener) {
		if (instance != null) {
			synchronized (instance) {
				if (!instance.destroyed) {
					instance.addListener(listener);
					instance.runAsync(PresetManager::refreshQuiet);
					return instance;
				}
			}
		}
		instance = new PresetManager(listener);
		return instance;
	}

	static boolean isBusy() {
		synchronized (lock) {
			return presetsBusy;
		}
	}

	static void setBusy(boolean val) {
		synchronized (lock) {
			presetsBusy = val;
		}
	}

	/**
	 * Makes the check-then-mark of a preset's pending flags atomic, so two quick requests for the
	 * same preset cannot both queue work.
	 */
	private final Object activationLock = new Object();
	private final Object spareLock = new Object();

	private boolean listenerRegistered = false;
	private volatile boolean destroyed = false;
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	private final ScheduledThreadPoolExecutor scheduler;
	/**
	 * Raw list; addListener skips duplicates by identity.
	 */
	private final ArrayList listeners = new ArrayList<>();

	private int activeCount = 0;
	private int flaggedCount = 0;
	private int unflaggedCount = 0;
	private boolean multiActive = false;
	private Preset[] presets = null;

	/**
	 * The single-thread pool runs tasks in submission order, so initialize finishes before any
	 * task queued after construction.
	 */
	private PresetManager(PresetListener listener) {
		addListener(listener);
		scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
		scheduler.setMaximumPoolSize(1);
		scheduler.setRemoveOnCancelPolicy(true);
		prefListener = this::onPrefChanged;
		runAsync(this::initialize);
	}

	private void initialize() {
		Log.d(TAG, "initializing");
		presets = PresetDialogUtils.getPresetArray();
		for (Preset preset : presets) {
			// For example, three presets with bytesDone above zero, one of them enabled, give
			// activeCount 3, flaggedCount 1, unflaggedCount 2 and multiActive true.
			if (preset.bytesDone > 0) {
				activeCount++;
				if (preset.enabled) {
					flaggedCount++;
				}
			}
		}
		unflaggedCount = activeCount - flaggedCount;
		multiActive = activeCount > 1;
		setPrefListening(true);
		notifyCountChanged(getIconResource(), false);
		Log.d(TAG, "initialized");
	}

	private static void refreshQuiet() {
		instance.refreshStates(false);
	}

	/**
	 * Ids 1 to 10 map to array indexes 0 to 9. An id outside that range returns false, and so does
	 * any exception, such as presets still being null before initialize has run.
	 */
	boolean isActive(int id) {
		if (id >= 1 && id <= 10) {
			try {
				return isPresetActive(presets[id - 1]);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "is active?", id, ex.getMessage());
			}
		}
		return false;
	}

	boolean isPresetActive(Preset preset) {
		// A preset counts as active while its activation is still pending (cancelled is set), not
		// only once bytesDone is above zero.
		return preset.bytesDone > 0 || preset.cancelled;
	}

	boolean isAutoLoaded(int id, String profileName) {
		if (id >= 1 && id <= 10) {
			try {
				return isAutoLoadedBy(presets[id - 1], profileName);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "is auto loaded?", id, ex.getMessage());
			}
		}
		return false;
	}

	boolean isAutoLoadedBy(Preset preset, String profileName) {
		// startPresetChange stores the profile name in errorMessage and sets paused, so only a
		// preset activated for this exact profile matches.
		return isPresetActive(preset) && preset.paused && profileName.equals(preset.errorMessage);
	}

	boolean isReversible(int id) {
		if (id >= 1 && id <= 10) {
			try {
				return hasStoredData(presets[id - 1]);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "is reversible?", id, ex.getMessage());
			}
		}
		return false;
	}

	boolean hasStoredData(Preset preset) {
		// True when the database has earlier preference values saved for this preset.
		return !JBV1App.primaryDatabase.getPreviousPrefs(preset.id).isEmpty();
	}

	synchronized void addListener(PresetListener listener) {
		for (Object obj : listeners) {
			if (obj == listener) {
				return;
			}
		}
		listeners.add(listener);
	}

	/**
	 * Removing the last listener destroys the manager, so the next getInstance call builds a new
	 * one.
	 */
	synchronized void removeListener(PresetListener listener) {
		for (Object obj : listeners) {
			if (obj == listener) {
				listeners.remove(listener);
				break;
			}
		}
		if (listeners.isEmpty()) {
			destroy();
		}
	}

	/**
	 * Each preset marked paused is reversed in its own queued task, in auto mode, so no message or
	 * refresh follows.
	 */
	void reverseAutoPresets() {
		Log.d(TAG, "reversing auto loaded presets");
		if (presets != null) {
			for (Preset preset : presets) {
				if (preset.paused) {
					Log.d(TAG, "preset " + preset.id + " was auto loaded");
					runAsync(() -> reverseAutoPreset(preset));
				}
			}
		}
	}

	private void reverseAutoPreset(Preset preset) {
		reversePresetAndNotify(preset, true);
	}

	boolean togglePreset(int id, boolean enable) {
		if (id >= 1 && id <= 10 && presets != null) {
			try {
				return startPresetChange(presets[id - 1], enable, null);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", enable ? "activating" : "deactivating", id, ex.getMessage());
			}
		}
		return false;
	}

	boolean togglePresetWithProfile(int id, boolean enable, String profileName) {
		if (id >= 1 && id <= 10) {
			try {
				return startPresetChange(presets[id - 1], enable, profileName);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", enable ? "activating" : "deactivating", id, ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns true only when a task was queued. Enabling needs no pending activation and bytesDone
	 * of 0. Disabling needs no pending reversal and bytesDone above 0. For example, two quick
	 * enable calls before the task runs: the second sees cancelled already set and returns false.
	 */
	boolean startPresetChange(Preset preset, boolean enable, String profileName) {
		synchronized (activationLock) {
			if (enable) {
				if (!preset.cancelled && preset.bytesDone == 0) {
					Log.d(TAG, "preset " + preset.id + " activating: profileName=" + profileName);
					preset.cancelled = true;
					preset.paused = profileName != null;
					preset.errorMessage = profileName;
					runAsync(() -> activatePreset(preset));
					return true;
				}
				else {
					Log.d(TAG, "preset " + preset.id + " already activating or active");
				}
			}
			else {
				if (!preset.finished && preset.bytesDone > 0) {
					Log.d(TAG, "preset " + preset.id + " reversing");
					preset.finished = true;
					runAsync(() -> reversePreset(preset));
					// The auto-load markers are cleared under the lock, so a manual reversal no
					// longer counts as profile-loaded.
					preset.paused = false;
					preset.errorMessage = null;
					return true;
				}
				else {
					Log.d(TAG, "preset " + preset.id + " already reversing or inactive");
				}
			}
			return false;
		}
	}

	boolean switchPresets(int idOld, int idNew, String profileName) {
		if (idOld >= 1 && idOld <= 10 && idNew >= 1 && idNew <= 10 && idOld != idNew) {
			try {
				return startSwitch(presets[idOld - 1], presets[idNew - 1], profileName);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "switching", idNew, ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * Both halves must hold, the old preset active and not reversing and the new one inactive and
	 * not activating, or no flags change and false is returned.
	 */
	boolean startSwitch(Preset presetOld, Preset presetNew, String profileName) {
		if (presetOld.id != presetNew.id) {
			synchronized (activationLock) {
				if (!presetOld.finished && presetOld.bytesDone > 0) {
					if (!presetNew.cancelled && presetNew.bytesDone == 0) {
						presetOld.finished = true;
						presetOld.paused = false;
						presetOld.errorMessage = null;
						presetNew.cancelled = true;
						presetNew.paused = profileName != null;
						presetNew.errorMessage = profileName;
						runAsync(() -> switchPreset(presetOld, presetNew));
						return true;
					}
					else {
						Log.d(TAG, "preset " + presetNew.id + " already activating or active");
					}
				}
				else {
					Log.d(TAG, "preset " + presetNew.id + " already reversing or inactive");
				}
			}
		}
		return false;
	}

	void requestUpdate() {
		Log.d(TAG, "updatePresets()");
		runAsync(this::updateFromStore);
	}

	private void updateFromStore() {
		refreshStates(true);
	}

	/**
	 * Idempotent. listenerRegistered keeps a second register or unregister call from reaching
	 * SharedPreferences.
	 */
	private void setPrefListening(boolean enable) {
		if (enable) {
			if (!listenerRegistered) {
				JBV1App.defaultPrefs.registerOnSharedPreferenceChangeListener(prefListener);
				listenerRegistered = true;
			}
		}
		else if (listenerRegistered) {
			JBV1App.defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
			listenerRegistered = false;
		}
	}

	private void onPrefChanged(SharedPreferences prefs, String key) {
		try {
			if (!isBusy()) {
				// Only keys the database reports as preset preferences lead to a queued refresh.
				if (JBV1App.primaryDatabase.isPresetPref(key)) {
					Log.d(TAG, "onSharedPreferenceChangeListener: key=" + key);
					requestUpdate();
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "error", ex);
		}
	}

	/**
	 * Snapshot taken under the monitor, so a callback may add or remove listeners while
	 * notifications are being sent.
	 */
	private synchronized ArrayList listenersCopy() {
		return new ArrayList<>(listeners);
	}

	private void notifyMessage(String actionDisplay) {
		for (Object obj : listenersCopy()) {
			try {
				PresetListener listener = (PresetListener) obj;
				listener.onMessage(actionDisplay);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
			}
		}
	}

	private void notifyActivated(Preset preset) {
		for (Object obj : listenersCopy()) {
			try {
				PresetListener listener = (PresetListener) obj;
				listener.onActivated(preset);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
			}
		}
	}

	private void notifyDeactivated(Preset preset) {
		for (Object obj : listenersCopy()) {
			try {
				PresetListener listener = (PresetListener) obj;
				listener.onDeactivated(preset);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
			}
		}
	}

	private void notifyCountChanged(int iconResId, boolean refresh) {
		for (Object obj : listenersCopy()) {
			try {
				PresetListener listener = (PresetListener) obj;
				listener.onCountChanged(iconResId, refresh);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
			}
		}
	}

	private void runAsync(Runnable runnable) {
		scheduler.execute(runnable);
	}

	private void reversePreset(Preset preset) {
		reversePresetAndNotify(preset, false);
	}

	/**
	 * In auto mode, completion clears finished and busy but leaves preference listening off and
	 * sends no refresh or message.
	 */
	private void reversePresetAndNotify(Preset preset, boolean auto) {
		setBusy(true);
		setPrefListening(false);
		preset.finished = true;
		PresetDialogUtils.PresetListener listener = new PresetDialogUtils.PresetListener() {
			@Override
			public void onActivateError(String actionDisplay) {
			}

			@Override
			public void onActivated(int id, int level) {
			}

			@Override
			public void onDeactivated(int id) {
				preset.finished = false;
				setBusy(false);
				if (!auto) {
					setPrefListening(true);
					refreshStates(true);
				}
			}

			@Override
			public void onDeactivateError(String actionDisplay) {
				preset.finished = false;
				setBusy(false);
				if (!auto) {
					setPrefListening(true);
					notifyMessage(actionDisplay);
				}
			}
		};
		PresetDialogUtils.deactivatePreset(preset.id, listener);
	}

	/**
	 * Steps run in order: any conflicting presets are marked and deactivated, leftover undo data
	 * for this preset is reversed, then the preset is activated. Only the final activation's
	 * callbacks clear cancelled, reset busy and restore listening.
	 */
	private void activatePreset(Preset preset) {
		setBusy(true);
		setPrefListening(false);
		ArrayList presetList = JBV1App.primaryDatabase.getConflictingPresets(preset.id);
		if (presetList != null) {
			for (Object obj : presetList) {
				((Preset) obj).finished = true;
			}
			PresetDialogUtils.PresetListener listener = new PresetDialogUtils.PresetListener() {
				@Override
				public void onActivateError(String actionDisplay) {
				}

				@Override
				public void onActivated(int id, int level) {
				}

				@Override
				public void onDeactivated(int id) {
				}

				@Override
				public void onDeactivateError(String actionDisplay) {
					notifyMessage(actionDisplay);
				}
			};
			PresetDialogUtils.deactivateConflicting(presetList, listener);
		}
		if (JBV1App.primaryDatabase.hasPresetUndoData(preset.id)) {
			PresetDialogUtils.deactivatePreset(preset.id, null);
		}
		PresetDialogUtils.PresetListener listener = new PresetDialogUtils.PresetListener() {
			@Override
			public void onActivateError(String actionDisplay) {
				preset.cancelled = false;
				setBusy(false);
				setPrefListening(true);
				notifyMessage(actionDisplay);
			}

			@Override
			public void onActivated(int id, int level) {
				preset.cancelled = false;
				setBusy(false);
				setPrefListening(true);
				refreshStates(true);
			}

			@Override
			public void onDeactivated(int id) {
			}

			@Override
			public void onDeactivateError(String actionDisplay) {
			}
		};
		PresetDialogUtils.activatePreset(preset.id, true, listener);
	}

	/**
	 * The old preset is reversed with no callback and its finished flag cleared at once.
	 * activatePreset then resets busy and listening when the new preset's activation completes.
	 */
	private void switchPreset(Preset presetOld, Preset presetNew) {
		setBusy(true);
		setPrefListening(false);
		PresetDialogUtils.PresetListener listener = null;
		PresetDialogUtils.deactivatePreset(presetOld.id, listener);
		presetOld.finished = false;
		activatePreset(presetNew);
	}

	/**
	 * Reloads the presets from the store and matches them to the held array by index. It copies
	 * label, attempts and bytesDone, notifies activation or deactivation when bytesDone crosses
	 * zero, recomputes the counts, and finally sends the icon.
	 */
	private void refreshStates(boolean visible) {
		Log.d(TAG, "update()");
		Preset[] otherarr = PresetDialogUtils.getPresetArray();

		int cntActive = 0;
		int cntFlagged = 0;
		for (int j = 0; j < otherarr.length; j++) {
			if (otherarr[j].bytesDone > 0) {
				cntActive++;
				if (otherarr[j].enabled) {
					cntFlagged++;
				}
			}
			presets[j].label = otherarr[j].label;
			presets[j].attempts = otherarr[j].attempts;
			// For example, a held bytesDone of 0 and a stored value of 5 fires onActivated; 5 to 0
			// fires onDeactivated; 5 to 7 only copies the value.
			if (presets[j].bytesDone == 0 && otherarr[j].bytesDone > 0) {
				presets[j].bytesDone = otherarr[j].bytesDone;
				notifyActivated(presets[j]);
			}
			else if (presets[j].bytesDone > 0 && otherarr[j].bytesDone == 0) {
				presets[j].bytesDone = otherarr[j].bytesDone;
				notifyDeactivated(presets[j]);
			}
			else {
				presets[j].bytesDone = otherarr[j].bytesDone;
			}
		}

		activeCount = cntActive;
		flaggedCount = cntFlagged;
		unflaggedCount = cntActive - cntFlagged;
		multiActive = cntActive > 1;
		notifyCountChanged(getIconResource(), visible);
		Log.d(TAG, "updated");
	}

	void undoPreset(int id, PresetDialogUtils.PresetListener listener) {
		if (id >= 1 && id <= 10) {
			try {
				// The try covers only the queueing, for example a rejected task after the
				// scheduler has shut down. The listener then gets onDeactivateError("Exception").
				runAsync(() -> runUndo(id, listener));
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "apply undo", 0, ex.getMessage());
				if (listener != null) {
					listener.onDeactivateError("Exception");
				}
			}
		}
	}

	private void runUndo(int id, PresetDialogUtils.PresetListener listener) {
		setBusy(true);
		setPrefListening(false);
		// Busy is cleared and listening restored as soon as this call returns, and the refresh
		// runs after that.
		PresetDialogUtils.deactivatePreset(id, listener);
		setBusy(false);
		setPrefListening(true);
		refreshStates(true);
	}

	/**
	 * Stops preference updates at once and shuts the scheduler down on a separate thread, so the
	 * caller does not block.
	 */
	void destroy() {
		Log.d(TAG, "destroy");
		destroyed = true;
		setPrefListening(false);
		Log.d(TAG, "scheduler queue size = " + scheduler.getQueue().size());
		new Thread(this::shutdownScheduler).start();
	}

	// shut down scheduler in a separate thread
	private void shutdownScheduler() {
		// Waits one second before shutdown, then up to five seconds for queued tasks, which still
		// run after shutdown. The static instance is cleared only if no newer instance has
		// replaced it.
		JBV1Util.sleepQuietly(1000L);
		scheduler.shutdown();
		try {
			scheduler.awaitTermination(5L, TimeUnit.SECONDS);
		}
		catch (Exception ex) {
			Log.e(TAG, "error", ex);
		}
		Log.d(TAG, "scheduler terminated");
		setPrefListening(false);
		synchronized (PresetManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * Treats the active preset with the largest bytesDone as the most recent. For example, values
	 * 0, 4 and 9 pick the third preset and pass true for the multiple flag, because two are
	 * active.
	 */
	int getIconResource() {
		Preset mostRecent = null;
		int cnt = 0;
		int latest = 0;
		if (presets != null) {
			for (Preset preset : presets) {
				if (preset.bytesDone > 0) {
					cnt++;
					if (preset.bytesDone > latest) {
						mostRecent = preset;
						latest = preset.bytesDone;
					}
				}
			}
		}
		if (mostRecent != null) {
			return PresetDialogUtils.getIconRes(mostRecent, cnt > 1);
		}
		else {
			return R.drawable.ic_presets_stroked_24px;
		}
	}

	Preset getPreset(int id) {
		if (id >= 1 && id <= 10) {
			try {
				return presets[id - 1];
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "get preset", id, ex.getMessage());
			}
		}
		return null;
	}

	/**
	 * Sums attempts over all presets, or returns 0 before the array is loaded.
	 */
	int getTotalCount() {
		int cntAll = 0;
		if (presets != null) {
			for (Preset preset : presets) {
				cntAll += preset.attempts;
			}
		}
		return cntAll;
	}

	boolean hasPrefs(int id) {
		if (id >= 1 && id <= 10) {
			try {
				return hasPrefsFor(presets[id - 1]);
			}
			catch (Exception ex) {
				Log.e(TAG, "error", ex);
				JBV1Util.logEventWithDetail("preset error", "has prefs?", id, ex.getMessage());
			}
		}
		return false;
	}

	boolean hasPrefsFor(Preset preset) {
		return preset.attempts > 0;
	}

	boolean hasStoredPreset(int id) {
		try {
			// Takes the raw id with no range check and returns false if the lookup throws.
			return JBV1App.primaryDatabase.hasPresetUndoData(id);
		}
		catch (Exception ex) {
			Log.e(TAG, "error", ex);
		}
		return false;
	}
}
