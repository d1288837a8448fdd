/*
 * Turns each display-data frame from the radar connection into shared static state and screen
 * updates for a V1Screen. displayCallback is the entry point. It records frame timing and decodes
 * the mute, mode, volume and bogey-counter fields. It then runs a handshake that requests the
 * version, then the serial number, then the attached display type, and only after that starts
 * alert data. Next it tracks alert and mute edges, picks the idle or alerting state and the
 * display icon, and sends any display-on or BT LED request; UI work goes to the private helpers
 * through runOnUiThread. startDisplayMonitor and onDisplayMonitorResult share the display fields,
 * resetState restores the starting values, and every edge test relies on prevHasActiveAlerts and
 * wasMuted being written last in each frame.
 */
package com.obrivex.jbv1;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.packets.InfDisplayData;

import java.util.List;

/**
 * Every member is static, so the process holds one set of connection state; any V1Screen passed in
 * reads and writes the same counters and flags.
 */
class DisplayCallback {

    // Display data metrics
    static int dataCount;
    /**
     * Copied from the frame only while alerts are active, and 0 otherwise, so it never shows stale
     * LEDs after alerts end.
     */
    static int ledCount;
    /**
     * Refreshed only when v1Version is at least 4.1028. In auxData1, bits 2-3 carry the mode, bit
     * 0x10 auto-mute and bit 0x20 double-tap; auxData2 carries two 4-bit volume values.
     */
    static byte auxData1, auxData2;
    /**
     * Holds 0..3, taken from bits 2-3 of auxData1; a change from the stored value sets updateUI
     * and copies the value into s.v1ModeCode and s.v1Mode.
     */
    static byte displayMode;
    /**
     * True only while the frame is muted and bit 0x10 of auxData1 is set; every frame in that
     * state also sets resyncPending.
     */
    static boolean autoMuted;
    /**
     * True only while muted with bit 0x20 of auxData1 set; changes are only logged.
     */
    static boolean doubleTapActive;
    /**
     * Starts at 10 and returns to 10 in resetState. A decoded nibble lies in 0..15, and the volume
     * log treats a previous value below 10 as a real change and anything else as startup.
     */
    static volatile byte volumeCur = 10;
    /**
     * Second volume nibble (low 4 bits of auxData2), compared with each new frame to detect a
     * change.
     */
    static volatile byte volumePrev = 10;

    // Bogey counter tracking
    static String imageString = "";
    /**
     * Image string of the previous frame, written at the end of the ready section; a differing new
     * image causes the bogey text to be redrawn.
     */
    static String previousImageString = "";
    /**
     * bogeyCount is the last numeric counter image; frames whose image does not parse as a number
     * leave it unchanged, and frames without alerts set it to 0. prevBogeyCount is the value from
     * the previous frame.
     */
    static int bogeyCount, prevBogeyCount;
    /**
     * Stamped with the frame time whenever bogeyCount differs from prevBogeyCount.
     */
    static long lastBogeyChangeTime;

    // System status
    static boolean systemStatus;
    /**
     * prevHasActiveAlerts is written at the very end of displayCallback, so during a frame it
     * still holds the previous frame's value and the two together give the start and end edges.
     */
    static boolean hasActiveAlerts, prevHasActiveAlerts;
    /**
     * True only on the single frame in which alerts go from absent to present.
     */
    static boolean alertStarted;

    // Mute detection
    static int blipCount;
    /**
     * While a blip is pending this holds its start time; when the counter turns numeric again it
     * is replaced by the elapsed time since that start.
     */
    static long blipTime;
    /**
     * Set when a non-numeric image with a known prefix appears during alerts, and cleared when the
     * counter parses as a number again or alerts end.
     */
    static boolean blipPending;
    static String blipString;
    /**
     * Counts how often the prefixed image changed to a different string during one blip; only a
     * blip with a count of 0 is treated as a mute button press.
     */
    static int blipRepeatCount;
    /**
     * Time of the last detected mute button press; muteButtonPressed is cleared once numeric
     * frames arrive more than 2500 ms later.
     */
    static long lastMuteButtonTime;
    static boolean muteButtonPressed;
    static boolean muted;
    /**
     * Muted state of the previous frame, written last in displayCallback so the mute and unmute
     * edges can be detected.
     */
    static boolean wasMuted;
    /**
     * Set by auto-mute, by a mute at ready time with alerts, by a drop in the bogey count at a
     * mute edge and, on firmware below 4.1028, at alert start; every unmuted frame clears it.
     */
    static boolean resyncPending;
    // Times at which mute / un-mute cycles started
    static long prevMuteStartTime;
    /**
     * Normally the frame time of the latest mute edge, but at ready time a muted V1 gets a value
     * 2000 ms in the future.
     */
    static long muteStartTime;
    static long unmuteStartTime;
    // Times of the last mute / un-mute cycle that had active alerts
    static long lastMuteAlertTime;
    static long lastUnmuteAlertTime;
    // Number of consecutive cycles each state has been observed
    static int mutedCycleCount;
    /**
     * Exactly one of the two counters grows on each ready frame with system status; the other is
     * reset to 0.
     */
    static int unmutedCycleCount;

    // Display mode auto-on
    static boolean displayDetected;
    /**
     * Empty until a display replies, then the reply prefixed with "TECH DISPLAY " or "Concealed
     * Display ".
     */
    static String displayVersion = "";
    /**
     * Display-type requests are spaced at least 5000 ms apart, and the count decides when the
     * display preferences are reloaded.
     */
    static long lastDisplayRequestTime;
    static int displayRequestCount;
    /**
     * Display state as last tracked by the app, starting true; read and written through
     * isDisplayOn and setDisplayOn under displayLock, and compared with turnDisplayOn to decide
     * whether a display request is needed.
     */
    static boolean displayOn = true;
    /**
     * Set once an icon has been posted, so a frame with no on/off change still posts an icon the
     * first time.
     */
    static boolean iconShown;

    // Display and BT LED control
    // turnDisplayOn: desired display state.
    // btLedOn/btLedAlways: current and wanted BT LED state.
    static boolean turnDisplayOn = true;
    /**
     * btLedOn is the LED state believed current; after a display-off request completes it is set
     * to btLedAlways, and a difference between the two while the display is off triggers an
     * LED-only request.
     */
    static boolean btLedOn;
    static boolean btLedAlways;
    /**
     * True while a display-on request is in flight; frames that arrive meanwhile only count
     * displayChangeRetries, and 50 such frames force a reset.
     */
    static boolean displayChangePending;
    static int displayChangeRetries;
    // Last requested display mode, -1 when none is pending
    static int pendingDisplayMode = -1;
    // Display-on state captured when requestDisplayOn is issued
    static boolean displayOnTarget = true;

    // Device awareness
    static boolean techDisplay;
    static boolean concealedDisplay;
    // Display monitor controls
    static long displayMonitorDelayMs = 7000; // delay before the display monitor runs again
    /**
     * Number of consecutive empty monitor replies needed before a known remote display is treated
     * as gone.
     */
    static int detectThreshold = 3;           // consecutive misses before declaring display "not detected"
    /**
     * Reset to 0 by any non-empty monitor reply and after a removal is declared.
     */
    static int notDetectedCount;
    // Device ID for radar commands based on detected display type
    static DeviceId v1DeviceId = DeviceId.VALENTINE_ONE;

    // Bogey blip prefix characters
    static char[] knownPrefixChars = {'A','L','&','C','c','U','u'};

    // Locks
    private static final Object mutedLock = new Object();
    /**
     * Guards displayOn, btLedOn, pendingDisplayMode and the whole display and LED request block at
     * the end of displayCallback.
     */
    private static final Object displayLock = new Object();

    // Junk mode
    static List cachedBogeyList = null;
    /**
     * Snapshots of ChartRenderer's two bogey lists taken when junk mode starts; junk tracking only
     * runs on firmware below 4.1032.
     */
    static List cachedBogeyList2 = null;
    static boolean junkEnded = false;
    /**
     * junkEndTime and junkEnded are set when a junk period ends, and junkCount is reset at that
     * point.
     */
    static long junkEndTime = 0;
    static int junkCount = 0;
    static boolean junkMode = false;
    static int volumeChangeCount = 0;

    // Version/serial
    static volatile boolean versionReceived = false;
    /**
     * Stays 0 until a version reply parses, so every branch gated by a version at or above 4.10xx
     * stays off, and every branch gated by a lower version stays on, until then.
     */
    static volatile float v1Version = 0f;
    static volatile String v1VersionString = "";
    static long lastVersionRequestTime = 0;
    static int versionRequestCount = 0;
    /**
     * Set only by a successful serial reply; together with versionReceived it gates display
     * detection and the start of alert data.
     */
    static volatile boolean serialReceived = false;
    static volatile String serialNumber = "";
    static long lastSerialRequestTime = 0;
    static int serialRequestCount = 0;
    /**
     * Set once alert data has been started, so startAlertData runs a single time per connection
     * until resetState.
     */
    static volatile boolean alertDataStarted = false;

    // Synchronized access methods

    static boolean isMuted() {
        // The lock orders reads with setMuted; displayCallback itself reads the muted field
        // directly once setMuted has run.
        synchronized (mutedLock) {
            return muted;
        }
    }

    static boolean isDisplayOn() {
        synchronized (displayLock) {
            return displayOn;
        }
    }

    /**
     * True from the moment a prefixed blip image appears until the counter is numeric again, and
     * then for up to 2500 ms while muteButtonPressed holds.
     */
    static boolean isMuteRequested() {
        return blipPending || muteButtonPressed;
    }

    static void setMuted(boolean value) {
        synchronized (mutedLock) {
            muted = value;
        }
    }

    static void setDisplayOn(boolean displayOn) {
        synchronized(displayLock) {
            DisplayCallback.displayOn = displayOn;
        }
    }

    /**
     * Logs only on a real change; a call with the current value does nothing.
     */
    static void setBtLedOn(boolean btLedOn) {
        synchronized(displayLock) {
            if(btLedOn != DisplayCallback.btLedOn) {
                DisplayCallback.btLedOn = btLedOn;
                if(btLedOn)
                    Log.d("DisplayCallback", "BT LED -> ON");
                else
                    Log.d("DisplayCallback", "BT LED -> OFF");
            }
        }
    }

    /**
     * Calling again with the mode already pending is ignored. Modes 0 and 2 want the display off
     * and 1 and 3 want it on; any other value is stored as pending but leaves turnDisplayOn as it
     * was. For example setDisplayMode(2) sets pendingDisplayMode = 2 and turnDisplayOn = false,
     * and the request block later clears the pending mode once the display is off.
     */
    static void setDisplayMode(int displayMode) {
        synchronized(displayLock) {
            if(displayMode != pendingDisplayMode) {
                pendingDisplayMode = displayMode;
                switch (displayMode) {
                    case 0 -> turnDisplayOn = false;
                    case 1 -> turnDisplayOn = true;
                    case 2 -> turnDisplayOn = false;
                    case 3 -> turnDisplayOn = true;
                }
            }
        }
    }

    /**
     * Main display callback — processes V1 display data.
     * <p>
     * Populates display metrics, checks system status, manages alert lifecycle,
     * mute detection, bogey counter, LED updates, and sets up icon state.
     */
    static void displayCallback(V1Screen s, InfDisplayData displayData) {
        // A null frame or a forced refresh returns before any state is touched, so the
        // previous-frame fields also keep their old values.
        if (displayData == null || JBV1App.forceRefresh) return;

        long now = JBV1Util.getElapsedRealtime();
        // The first frame only stamps the time. Later frames add the gap to the running totals;
        // frames at 1000, 1070 and 1200 ms give gaps of 70 and 130, a maximum of 130, a total of
        // 200 and a count of 2, so the average is 100.
        if (s.lastDisplayDataTime > 0) {
            long cycleTime = now - s.lastDisplayDataTime;
            if (cycleTime > s.maxDisplayDataInterval) s.maxDisplayDataInterval = cycleTime;
            s.totalDisplayDataInterval += cycleTime;
            s.displayDataIntervalCount += 1;
            dataCount++;
        }
        s.lastDisplayDataTime = now;

        systemStatus = displayData.isSystemStatus();
        hasActiveAlerts = displayData.hasActiveAlerts();

        // The soft flag of the frame decides the muted state for the whole callback.
        setMuted(displayData.isSoft());
        // un-muted with active alerts
        if (!muted && hasActiveAlerts
                && DisplayCallback.v1Version >= 4.1035f
                && SignalTables.isActive() && !SignalTables.isConnected()) {
            SignalTables.setConnected(true);
            JBV1App.radarManager.requestSignalTables(err -> {
                if (err != null) {
                    s.minorErrorCount++;
                }
                SignalTables.setActive(false);
                SignalTables.setConnected(false);
            });
        }
        ledCount = hasActiveAlerts ? displayData.getNumberOfLEDS() : 0;

        s.displayData = displayData;
        s.kBand = displayData.isK();

        // Custom sweep state comes from the frame only outside gen2Mode.
        if (!s.gen2Mode) {
            s.customSweep = displayData.isCustomSweep();
        }

        // BT LED: btLedAlways comes from the user preference
        if(DisplayCallback.v1Version >= 4.1032f) {
            btLedAlways = s.btLedAlwaysPref;
        } else {
            btLedAlways = false;
            setBtLedOn(false);
        }

        boolean updateUI = false;

        // Mode, auto-mute, double-tap and volume decoding all depend on aux bytes that are only
        // read from 4.1028 on.
        if (DisplayCallback.v1Version >= 4.1028f) {
            DisplayCallback.auxData1 = displayData.getAuxData1();
            DisplayCallback.auxData2 = displayData.getAuxData2();

            // mode bits
            byte v1Mode = (byte)((auxData1 & 0x0C) >> 2);
            if(v1Mode != DisplayCallback.displayMode) {
                DisplayCallback.displayMode = v1Mode;
                Log.e("DisplayCallback", "mode = " + DisplayCallback.displayMode);
                updateUI = true;
                s.v1ModeCode = DisplayCallback.displayMode;
                s.v1Mode = s.v1ModeCode;
            }

            // auto-mute
            boolean previousIsAutoMuted = DisplayCallback.autoMuted;
            DisplayCallback.autoMuted = (muted && ((auxData1 & 0x10) != 0x00));
            if (DisplayCallback.autoMuted) {
                DisplayCallback.resyncPending = true;
            }
            if (DisplayCallback.autoMuted != previousIsAutoMuted)
                Log.e("DisplayCallback", "autoMuted=" + DisplayCallback.autoMuted);

            // double tap
            boolean previousDoubleTap = DisplayCallback.doubleTapActive;
            DisplayCallback.doubleTapActive = (muted && ((auxData1 & 0x20) != 0x00));
            if (DisplayCallback.doubleTapActive != previousDoubleTap)
                Log.e("DisplayCallback", "doubleTapActive=" + DisplayCallback.doubleTapActive);

            // volume
            byte curVal = (byte)((auxData2 & 0xF0) >> 4);
            byte prvVal = (byte)(auxData2 & 0x0F);
            // Old values are saved before the fields are overwritten so the log line can show the
            // before and after pair.
            byte tmpCur = DisplayCallback.volumeCur;
            byte tmpPrv = DisplayCallback.volumePrev;
            boolean curChanged = (curVal != DisplayCallback.volumeCur);
            boolean prvChanged = (prvVal != DisplayCallback.volumePrev);
            boolean volChanged = (curChanged || prvChanged);
            if (curChanged) {
                DisplayCallback.volumeCur = curVal;
                // A change in the current volume drops any signal table session.
                if (SignalTables.isConnected()) {
                    SignalTables.setActive(false);
                    SignalTables.setConnected(false);
                }
            }
            if (prvChanged) {
                DisplayCallback.volumePrev = prvVal;
            }
            if ((curChanged || prvChanged)) {
                // Effectively final copies are needed to capture the flags in the UI lambda; the
                // lambda shows only the volumes that changed.
                final boolean _curChanged = curChanged;
                final boolean _prvChanged = prvChanged;
                s.runOnUiThread(() -> applyVolumeChange(s, _curChanged, _prvChanged));
            }
            if (volChanged) {
                // A previous current volume below 10 is a real change; 10 or more, including the
                // starting 10, is logged as startup. For example going from 10 to 7 logs startup,
                // and then 7 to 5 logs a change.
                if (tmpCur < 10) {
                    String prevInfo = "cur=" + DisplayCallback.volumeCur + "/" + DisplayCallback.volumePrev
                            + ", prv=" + tmpCur + "/" + tmpPrv;
                    s.logEventDetail("v1 volume", "change detected", DisplayCallback.volumeChangeCount, prevInfo);
                } else {
                    String prevInfo = "cur=" + DisplayCallback.volumeCur + "/" + DisplayCallback.volumePrev;
                    s.logEventDetail("v1 volume", "startup", DisplayCallback.volumeChangeCount, prevInfo);
                }
            }
        }

        try {
            // update the (bogey) counter
            imageString = displayData.convertToStringImage1();

            // With no alerts the counter is 0 and any pending blip or mute-button state is
            // dropped.
            if (!hasActiveAlerts) {
                bogeyCount = 0;
                blipPending = false;
                blipString = null;
                blipRepeatCount = 0;
                muteButtonPressed = false;
            } else {
                // a non-numeric image with a known prefix is a blip
                try {
                    // A numeric image ends a pending blip. Only a blip whose prefixed image never
                    // changed counts as a mute button press, which opens the picker when it is
                    // enabled and not suppressed, and otherwise calls handleMuteButton with true
                    // when muteAction is 5.
                    bogeyCount = Integer.parseInt(imageString);
                    if(blipPending) {
                        // blipTime changes meaning here, from the start time to the blip duration;
                        // for a blip that started at 5000 ms and ends at 5300 ms it becomes 300.
                        blipTime = (now - blipTime);
                        if(blipRepeatCount == 0) {
                            muteButtonPressed = true;
                            lastMuteButtonTime = now;
                            // A press is only acted on when the frame is muted; an unmuted press
                            // is only logged.
                            if (muted) {
                                if (s.pickerEnabled && !s.pickerSuppressed) {
                                    s.muteHelper.showPicker();
                                } else {
                                    s.logEvent("v1 user mute", "mute button pressed", s.muteAction);
                                    s.handleMuteButton((s.muteAction == 5), true);
                                }
                            } else {
                                Log.e("DisplayCallback", "not muted yet!?!");
                            }
                        }
                        blipPending = false;
                    } else {
                        // A press stays reported for 2500 ms; numeric frames after that clear it,
                        // so a press at 10000 ms is cleared by the first numeric frame after 12500
                        // ms.
                        if (muteButtonPressed) {
                            if ((now - lastMuteButtonTime) > 2500) {
                                muteButtonPressed = false;
                            }
                        }
                    }
                } catch (NumberFormatException e2) {
                    // A non-numeric image starts a blip only with a known first character; other
                    // images leave bogeyCount and the blip state unchanged. While a blip is
                    // pending, each frame whose image differs from the starting one adds to
                    // blipRepeatCount.
                    if (startsWithKnownPrefix(imageString)) {
                        if (!blipPending) {
                            blipCount = dataCount;
                            blipTime = now;
                            blipPending = true;
                            blipString = imageString;
                            blipRepeatCount = 0;
                        } else {
                            if (!imageString.equals(blipString)) {
                                blipRepeatCount++;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("DisplayCallback", "error", e);
                }
            }
            // prevBogeyCount is updated at the end of the ready section, so this compares with the
            // count of the previous processed frame.
            if (bogeyCount != prevBogeyCount) {
                lastBogeyChangeTime = now;
            }

            s.bogeyImage = imageString;

            // Junk handling runs only below firmware 4.1032: entering junk optionally resets the
            // screen and caches ChartRenderer's bogey lists, and leaving it records the end time
            // and sets junkEnded.
            if(DisplayCallback.v1Version < 4.1032f) {
                if (displayData.isJunk()) {
                    if (!junkMode) {
                        if (s.junkResetEnabled) {
                            s.resetForJunk();
                        }
                        cachedBogeyList = ChartRenderer.bogeyList;
                        cachedBogeyList2 = ChartRenderer.bogeyList2;
                        junkMode = true;
                    }
                } else {
                    if (junkMode) {
                        // now not in junk mode
                        junkEndTime = JBV1Util.getElapsedRealtime();
                        junkCount = 0;
                        junkEnded = true;
                        junkMode = false;
                    }
                }
            }

            // The text is redrawn on the first frame, until the color is set, and whenever the
            // image changes; below 4.1028 the same condition also requests a full UI update,
            // because the mode comes from the display text there.
            if(!s.bogeyColorSet || !imageString.equals(previousImageString)) {
                if(DisplayCallback.v1Version < 4.1028f)
                    updateUI = true;
                s.runOnUiThread(() -> updateBogeyText(s));
            }

            // With the LED panel enabled the arrows are refreshed every frame; when it is
            // disabled, a panel that is still shown gets hidden.
            if(s.ledPanel != null) {
                if(s.ledPanelEnabled) {
                    s.runOnUiThread(() -> updateLedAnimations(s, displayData));
                } else {
                    if (s.ledPanelShown) {
                        s.runOnUiThread(() -> hideLedAnimations(s));
                    }
                }
            }
        } catch (Exception e2) {
            Log.e("DisplayCallback", "error setting bogey counter", e2);
        }


        // Legacy mode stops processing after the counter work; this return also skips the
        // previous-frame updates at the end of the method.
        if(displayData.isLegacyMode()) {
            try {
                s.logEvent("v1 info", "legacy mode not supported", 0);
                s.runOnUiThread(() -> s.statusText.setText("Legacy mode not supported"));
            } catch(Exception ignored) {}
            return;
        }

        try {
            // The first frame with system status marks the V1 ready, posts the header update,
            // starts the startup runnable after 2500 ms, sets the mute color and restarts a 30
            // second timeout that a valid version reply later cancels.
            if (!s.v1Ready) {
                if (systemStatus) {
                    s.logEvent("v1 info", "v1 ready", 0);
                    if (muted) {
                        // Placing the mute start 2000 ms in the future makes a mute edge within
                        // that window set quickRemute, since quickRemute compares mute start times
                        // against 2000.
                        muteStartTime = now + 2000;
                        if (hasActiveAlerts) {
                            lastMuteAlertTime = muteStartTime;
                            resyncPending = true;
                        }
                    }
                    setDisplayOn(displayData.isDisplayOn());
                    try {
                        s.runOnUiThread(s::updateHeader);
                    } catch (Exception e) {
                        Log.e("DisplayCallback", "error", e);
                    }
                    s.modeUpdatePending = false;
                    s.v1Ready = true;
                    s.sendAction("com.obrivex.jbv1.action.connected");
                    s.setStatusMessage("Starting...");
                    if (!s.soundButtonsDisabled && muted) {
                        try {
                            s.setIdleState();
                            s.setSoundStartButton(false);
                            s.setSoundStopButton(false);
                        } catch (Exception e) {
                            Log.e("DisplayCallback", "sound button init", e);
                        }
                    }
                    s.uiHandler.postDelayed(s.startupRunnable, 2500);
                    s.setMuteColor(muted ? 0xFF00FF00 : 0xFFF01020);
                    // restart the 30 second timeout
                    s.uiHandler.removeCallbacks(s.timeoutRunnable);
                    s.uiHandler.postDelayed(s.timeoutRunnable, 30000);
                }
            } else {
                // Version requests go out at most once every 1000 ms until one succeeds; each
                // reply is handled in the callback, not in this frame.
                if (!versionReceived) {
                    if (now - lastVersionRequestTime > 1000) {
                        lastVersionRequestTime = now;
                        try {
                            versionRequestCount++;
                            Log.d("DisplayCallback", "v1 version request #" + versionRequestCount);
                            s.logEvent("v1 version", "requested", versionRequestCount);
                            JBV1App.radarManager.requestVersion(DeviceId.VALENTINE_ONE, (data, err) -> {
                                if (err == null) {
                                    // The first character of the reply is dropped and the rest is
                                    // parsed as a float; a tail of "4.1035" gives 4.1035, which
                                    // passes the 3.6 check, cancels the timeout and sets
                                    // versionReceived. A value of 3.6 or below, or a parse
                                    // failure, leaves versionReceived false so a later frame asks
                                    // again.
                                    if (data != null && data.length() > 1) {
                                        try {
                                            v1Version = Float.parseFloat(data.substring(1));
                                            if (v1Version > 3.6f) {
                                                // connected to a V1; remove the timeout
                                                s.uiHandler.removeCallbacks(s.timeoutRunnable);
                                                v1VersionString = data;
                                                Log.d("DisplayCallback", "v1 version = " + v1VersionString);
                                                s.logEvent("v1 version", v1VersionString, versionRequestCount);
                                                try {
                                                    s.v1VersionCallback(data);
                                                } catch (Exception e) {
                                                    Log.e("DisplayCallback", "v1Screen callback error");
                                                    s.logEventDetail("v1 version", "version callback exception", versionRequestCount, e.getMessage());
                                                }
                                                versionReceived = true;
                                                versionRequestCount = 0;
                                            } else {
                                                Log.e("DisplayCallback", "requestVersion error: unexpected result = " + data);
                                                s.logEventDetail("v1 version", "error", versionRequestCount, "unexpected result: " + data);
                                            }
                                        } catch (Exception e) {
                                            Log.e("DisplayCallback", "requestVersion error", e);
                                            s.logEventDetail("v1 version", "exception", versionRequestCount, e.getMessage());
                                        }
                                    }
                                } else {
                                    s.errorCount++;
                                    Log.e("DisplayCallback", "requestVersion error: " + err);
                                    s.logEventDetail("v1 version", "error", versionRequestCount, err);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("DisplayCallback", "displayCallback - get v1 version", e);
                            s.logEventDetail("v1 version", "exception", versionRequestCount, e.getMessage());
                        }
                    }
                }
                // The serial number is requested only after the version, while the connection is
                // stable and a serial is required, at most once every 1500 ms; a failed reply
                // calls v1SerialCallback with null and leaves serialReceived false, so the request
                // repeats.
                if (versionReceived && !serialReceived && s.connectionStable && s.serialRequired) {
                    if (now - lastSerialRequestTime > 1500) {
                        try {
                            lastSerialRequestTime = now;
                            serialRequestCount++;
                            Log.d("DisplayCallback", "v1 serial request #" + serialRequestCount);
                            s.logEvent("v1 serial", "requested", serialRequestCount);
                            JBV1App.radarManager.requestSerialNumber(DeviceId.VALENTINE_ONE, (data, err) -> {
                                if (err == null) {
                                    serialNumber = data;
                                    Log.d("DisplayCallback", "v1 serial = " + serialNumber);
                                    s.logEvent("v1 serial", serialNumber, serialRequestCount);
                                    try {
                                        s.v1SerialCallback(data);
                                    } catch (Exception e) {
                                        Log.e("DisplayCallback", "v1Screen callback error");
                                        s.logEventDetail("v1 serial", "serial callback exception", serialRequestCount, e.getMessage());
                                    }
                                    serialReceived = true;
                                    serialRequestCount = 0;
                                } else {
                                    s.errorCount++;
                                    Log.e("DisplayCallback", "requestSerialNumber error: " + err);
                                    s.logEventDetail("v1 serial", "error", serialRequestCount, err);
                                    try {
                                        s.v1SerialCallback(null);
                                    } catch (Exception cbErr) {
                                        Log.e("DisplayCallback", "v1Screen callback error");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("DisplayCallback", "displayCallback - get serial", e);
                            s.logEventDetail("v1 serial", "exception", serialRequestCount, e.getMessage());
                        }
                    }
                }

                // Once version and serial are known, the attached display type is requested at
                // most every 5000 ms; both a reply and an empty reply set displayDetected, so this
                // runs until the first reply arrives.
                if (versionReceived && serialReceived && !displayDetected) {
                    if (now - lastDisplayRequestTime > 5000) {
                        // Preferences are read on the first attempt only, with defaults of 9, 0
                        // and true applied when a value fails to parse.
                        if(displayRequestCount == 0) {
                            try {
                                s.v1DisplayMode = Integer.parseInt(JBV1App.defaultPrefs.getString("v1DisplayMode", "9"));
                            } catch (Exception e) {
                                Log.e("DisplayCallback", "error", e);
                                s.v1DisplayMode = 9;
                            }
                            try {
                                s.v1TechDisplayMode = Integer.parseInt(JBV1App.defaultPrefs.getString("v1TechDisplayMode", "0"));
                            } catch (Exception e) {
                                Log.e("DisplayCallback", "error", e);
                                s.v1TechDisplayMode = 0;
                            }
                            try {
                                s.v1NoActionIfCd = JBV1App.defaultPrefs.getBoolean("v1NoActionIfCd", true);
                            } catch (Exception e) {
                                Log.e("DisplayCallback", "error", e);
                                s.v1NoActionIfCd = true;
                            }
                        }
                        try {
                            lastDisplayRequestTime = now;
                            displayRequestCount++;
                            Log.d("DisplayCallback", "v1 display request #" + displayRequestCount);
                            s.logEvent("v1 display", "requested", displayRequestCount);
                            JBV1App.radarManager.requestVersion(DeviceId.CONCEALED_DISPLAY, (data, err) -> {
                                if (data != null && !data.isEmpty()) {
                                    displayVersion = data;
                                    Log.d("DisplayCallback", "v1 display version = " + displayVersion);
                                    // Here any non-empty reply not starting with "T" counts as a
                                    // concealed display, while onDisplayMonitorResult requires a
                                    // leading "C".
                                    techDisplay = displayVersion.startsWith("T");
                                    concealedDisplay = !techDisplay;
                                    if (techDisplay) {
                                        // A tech display takes display commands itself only when
                                        // v1TechDisplayMode is 0; otherwise commands keep going to
                                        // VALENTINE_ONE.
                                        v1DeviceId = (s.v1TechDisplayMode == 0) ? DeviceId.TECH_DISPLAY : DeviceId.VALENTINE_ONE;
                                        displayVersion = "TECH DISPLAY " + data;
                                        Log.d("DisplayCallback", "display is tech display");
                                    } else {
                                        v1DeviceId = DeviceId.VALENTINE_ONE;
                                        displayVersion = "Concealed Display " + data;
                                        Log.d("DisplayCallback", "display is concealed display");
                                    }
                                    s.logEvent("v1 display", displayVersion, displayRequestCount);
                                    displayRequestCount = 0;
                                    displayDetected = true;
                                    try {
                                        String descStr = (techDisplay ? "TECH DISPLAY" : "Concealed Display") + "\n\n" + data;
                                        s.deviceInfo.showConnected(descStr);
                                    } catch (Exception e) {
                                        Log.e("DisplayCallback", "error", e);
                                    }
                                    try {
                                        // A tech display with mode 9, or a concealed display with
                                        // v1NoActionIfCd set, leaves the display alone by forcing
                                        // v1DisplayMode to 9; otherwise applyDisplayMode runs.
                                        if ((techDisplay && s.v1TechDisplayMode == 9) || (concealedDisplay && s.v1NoActionIfCd)) {
                                            Log.d("DisplayCallback", "no action for remote display");
                                            s.v1DisplayMode = 9;
                                        } else {
                                            s.applyDisplayMode();
                                        }
                                    } catch (Exception e) {
                                        Log.e("DisplayCallback", "error", e);
                                    }
                                } else {
                                    // An empty or null reply means no remote display;
                                    // displayDetected is still set so detection stops, and
                                    // applyDisplayMode runs with both display flags false.
                                    if (!displayDetected) {
                                        displayVersion = "";
                                        Log.d("DisplayCallback", "v1 display not detected");
                                        s.logEvent("v1 display", "none detected", displayRequestCount);
                                        techDisplay = false;
                                        concealedDisplay = false;
                                        displayRequestCount = 0;
                                        displayDetected = true;
                                        try {
                                            s.applyDisplayMode();
                                        } catch (Exception e) {
                                            Log.e("DisplayCallback", "error", e);
                                        }
                                    }
                                }
                                // Every display reply schedules the next monitor run unless the
                                // monitor was stopped.
                                if (!s.displayMonitorStopped) {
                                    s.handler.postDelayed(s.displayMonitorRunnable, DisplayCallback.displayMonitorDelayMs);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("DisplayCallback", "displayCallback - get display", e);
                            s.logEventDetail("v1 error", "display request", displayRequestCount, e.getMessage());
                        }
                    }
                }


                // Alert data starts once both version and serial are known, and only once because
                // alertDataStarted stays true; LE connections also restart the signal update after
                // 500 ms, and a positive secondary poll interval restarts that poll after 10
                // seconds.
                if (!alertDataStarted && !JBV1App.forceRefresh) {
                    if (serialReceived && versionReceived) {
                        alertDataStarted = true;
                        Log.d("DisplayCallback", "starting alert data from display callback");
                        s.startAlertData();
                        s.sendAction("com.obrivex.jbv1.action.connected");
                        if (JBV1App.radarManager.getConnectionType() == ConnectionType.LE) {
                            s.handler.removeCallbacks(s.signalUpdateRunnable);
                            s.handler.postDelayed(s.signalUpdateRunnable, 500);
                        }
                        if (s.secondaryPollInterval > 0) {
                            s.handler.removeCallbacks(s.secondaryPollRunnable);
                            s.handler.postDelayed(s.secondaryPollRunnable, 10000);
                        }
                        // A pending initial selection is applied 1500 ms after alert data starts.
                        if(s.initialSelection != null) {
                            s.uiHandler.postDelayed(() -> refreshAfterStart(s), 1500);
                        }
                    }
                }
            }

            // Edge, mute, state, icon and laser handling only run once ready; a ready frame
            // without system status just clears hasActiveAlerts.
            if(s.v1Ready) {
                if (systemStatus) {
                    if (hasActiveAlerts) {
                        // On the alert start edge the alert panel is shown, and below 4.1028 a
                        // resync is requested when the mute began on this same frame; on the end
                        // edge the panel is hidden.
                        if (!prevHasActiveAlerts) {
                            alertStarted = true;
                            if (DisplayCallback.v1Version < 4.1028f)
                                resyncPending = muted && !wasMuted;  // muted session has started
                            s.runOnUiThread(() -> showPanel(s));
                        } else {
                            alertStarted = false;
                        }
                    } else {
                        if (prevHasActiveAlerts) {
                            s.runOnUiThread(() -> hidePanel(s));
                        }
                        alertStarted = false;
                    }
                    // On the mute edge the previous start time is kept so the gap between two
                    // mutes can be measured, the muted-alert flags are updated under s.muteLock
                    // and the muted color is set.
                    if (muted) {
                        mutedCycleCount++;
                        unmutedCycleCount = 0;
                        if(!wasMuted) {
                            prevMuteStartTime = muteStartTime;
                            muteStartTime = now;
                            Log.e("DisplayCallback", "muted");
                            if(hasActiveAlerts && !alertStarted) {
                                // A mute during an alert that did not just start is a quick
                                // re-mute when it follows the previous mute by under 2000 ms;
                                // mutes at 10000 and 11500 ms give 1500, so quickRemute becomes
                                // true.
                                s.quickRemute = (muteStartTime - prevMuteStartTime) < 2000;
                                lastMuteAlertTime = muteStartTime;
                                // A lower bogey count at the mute edge than on the previous frame
                                // requests a resync.
                                if (bogeyCount < DisplayCallback.prevBogeyCount) {
                                    resyncPending = true;
                                }
                            }
                            synchronized(s.muteLock) {
                                try {
                                    if(hasActiveAlerts) s.mutedAlertsPresent = true;
                                } catch(Exception ignored) {}
                                s.countPending = false;
                                s.pendingCount = 0;
                            }
                            if (!s.soundButtonsDisabled) {
                                try {
                                    s.setSoundStartButton(false);
                                    s.setSoundStopButton(false);
                                } catch (Exception e) {
                                    Log.e("DisplayCallback", "sound buttons", e);
                                }
                            }
                            s.setMuteColor(0xFF00FF00);
                        }
                    } else {
                        // Every unmuted frame clears resyncPending; the unmute edge notifies the
                        // mute helper, re-enables the sound buttons, clears the pending counts
                        // under s.muteLock and sets the unmuted color.
                        resyncPending = false;
                        mutedCycleCount = 0;
                        unmutedCycleCount++;
                        if(wasMuted) {
                            unmuteStartTime = now;
                            Log.e("DisplayCallback", "un-muted");
                            s.muteHelper.onUnmuted();
                            if(hasActiveAlerts) {
                                lastUnmuteAlertTime = unmuteStartTime;
                            }
                            // In gen2Mode a mute-off request is sent when mute-off is enabled and
                            // either not overridden or allowed, and either the firmware is below
                            // 4.1027 or the volume is above 0; a failed request is retried once,
                            // and each failure counts as an error.
                            if (s.gen2Mode && (DisplayCallback.v1Version < 4.1027f || DisplayCallback.volumeCur > 0)
                                    && (!s.muteOffOverride || s.muteOffAllowed) && s.muteOffEnabled) {
                                JBV1App.radarManager.requestMute(false, err -> {
                                    if (err != null) {
                                        s.errorCount++;
                                        s.muteOffErrorCount++;
                                        Log.e("DisplayCallback", "mute off error: " + err);
                                        JBV1App.radarManager.requestMute(false, err2 -> {
                                            if (err2 != null) {
                                                s.errorCount++;
                                                s.muteOffErrorCount++;
                                                Log.e("DisplayCallback", "mute off error: " + err2);
                                            }
                                        });
                                    }
                                });
                            }
                            try {
                                if(!s.soundButtonsDisabled) s.setSoundStartButton(true);
                                s.setSoundStopButton(true);
                            } catch (Exception e) {
                                Log.e("DisplayCallback", "error turning sound button on", e);
                            }
                            // clear count
                            synchronized(s.muteLock) {
                                s.countPending = false;
                                s.pendingCount = 0;
                                s.mutedAlertsPresent = false;
                                s.muteRequested = false;
                            }
                            s.setMuteColor(0xFFF01020);
                        }
                        // quickRemute only survives while alerts remain.
                        if(!hasActiveAlerts) {
                            s.quickRemute = false;
                        }
                    }
                    // The app counts as alerting when its current alert is active, not on screen
                    // and not repeating; an exception is treated as alerting, so the screen is not
                    // wrongly set idle.
                    boolean _isAppAlerting;
                    synchronized(s.alertLock) {
                        try {
                            _isAppAlerting = s.currentAlert != null
                                    && s.isAlertActive(s.currentAlert)
                                    && !s.currentAlert.isOnScreen && !s.currentAlert.isRepeating;
                        } catch(Exception e) {
                            Log.e("DisplayCallback", "error determining if app is alerting", e);
                            _isAppAlerting = true;
                        }
                    }
                    // The state is idle when neither the V1 nor the app is alerting, or when the
                    // app is not alerting and the V1 is muted, has volume 0 on 4.1027 or later, or
                    // a dialog is open; every other case is alerting.
                    if (!hasActiveAlerts && !_isAppAlerting) {
                        s.setIdleState();
                    } else {
                        if ((!_isAppAlerting)
                                && ((muted)
                                || (DisplayCallback.v1Version >= 4.1027 && DisplayCallback.volumeCur == 0)
                                || s.dialogOpen)) {
                            s.setIdleState();
                        } else {
                            s.setAlertingState();
                        }
                    }
                    // A tech display used for commands is judged by the last requested target, and
                    // every other device by the frame's display-on flag.
                    int newD2gState = 0;
                    if (DisplayCallback.v1DeviceId == DeviceId.TECH_DISPLAY)
                        newD2gState = displayOnTarget ? 1 : 0;
                    else
                        newD2gState = (displayData.isDisplayOn() ? 1 : 0);
                    // The A or B mode code comes from the tech display settings when commands go
                    // to TECH_DISPLAY, and from the normal display settings otherwise.
                    final int modeCodeA = DisplayCallback.v1DeviceId == DeviceId.TECH_DISPLAY ? s.techDisplayModeA : s.displayModeA;
                    final int modeCodeB = DisplayCallback.v1DeviceId == DeviceId.TECH_DISPLAY ? s.techDisplayModeB : s.displayModeB;
                    int iconId = 0;
                    // An icon is chosen only when the tracked display state flips or no icon has
                    // been shown yet; otherwise iconId stays 0 and nothing is posted.
                    if (newD2gState == 1) {
                        // on
                        if (!displayOn) {
                            setDisplayOn(true);
                            s.displayStateHandled = false;
                            s.displayStateCount = 0;
                            s.iconOverride = 0;
                            // Ka mode means v1DisplayMode 2 or 4, or mode 3 with the active code
                            // (A unless useModeB) equal to 2 or 4; with v1DisplayMode 3, useModeB
                            // false and modeCodeA 4 the Ka icon is chosen.
                            boolean isKaMode = (s.v1DisplayMode == 2 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 2) || (s.useModeB && modeCodeB == 2))));
                            isKaMode |= (s.v1DisplayMode == 4 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 4) || (s.useModeB && modeCodeB == 4))));
                            boolean isArrowMode = (s.v1DisplayMode == 3 && !s.useModeB);
                            if (!isKaMode) {
                                if (!isArrowMode) {
                                    iconId = R.drawable.v1_display_on;
                                } else {
                                    iconId = R.drawable.v1_display_on_arrows;
                                }
                            } else {
                                iconId = R.drawable.v1_display_on_ka;
                            }
                        } else {
                            if (!iconShown) {
                                boolean isKaMode = (s.v1DisplayMode == 2 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 2) || (s.useModeB && modeCodeB == 2))));
                                isKaMode |= (s.v1DisplayMode == 4 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 4) || (s.useModeB && modeCodeB == 4))));
                                boolean isArrowMode = (s.v1DisplayMode == 3 && !s.useModeB);
                                if (!isKaMode) {
                                    if (!isArrowMode) {
                                        iconId = R.drawable.v1_display_on;
                                    } else {
                                        iconId = R.drawable.v1_display_on_arrows;
                                    }
                                } else {
                                    iconId = R.drawable.v1_display_on_ka;
                                }
                            }
                        }
                    } else if (newD2gState == 0) {
                        // off
                        if (displayOn) {
                            setDisplayOn(false);
                            s.displayStateHandled = false;
                            s.displayStateCount = 0;
                            boolean isKaMode = (s.v1DisplayMode == 2 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 2) || (s.useModeB && modeCodeB == 2))));
                            isKaMode |= (s.v1DisplayMode == 4 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 4) || (s.useModeB && modeCodeB == 4))));
                            boolean isArrowMode = (s.v1DisplayMode == 3 && s.useModeB);
                            if (!isKaMode) {
                                if (!isArrowMode) {
                                    iconId = R.drawable.v1_display_off;
                                } else {
                                    iconId = R.drawable.v1_display_off_arrows;
                                }
                            } else {
                                iconId = R.drawable.v1_display_off_ka;
                            }
                        } else {
                            if (!iconShown) {
                                boolean isKaMode = (s.v1DisplayMode == 2 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 2) || (s.useModeB && modeCodeB == 2))));
                                isKaMode |= (s.v1DisplayMode == 4 || (s.v1DisplayMode == 3 && ((!s.useModeB && modeCodeA == 4) || (s.useModeB && modeCodeB == 4))));
                                boolean isArrowMode = (s.v1DisplayMode == 3 && s.useModeB);
                                if (!isKaMode) {
                                    if (!isArrowMode) {
                                        iconId = R.drawable.v1_display_off;
                                    } else {
                                        iconId = R.drawable.v1_display_off_arrows;
                                    }
                                } else {
                                    iconId = R.drawable.v1_display_off_ka;
                                }
                            }
                        }
                        // While the display is off, a nonzero override replaces the chosen icon on
                        // every frame, even when no transition happened.
                        if (s.iconOverride != 0) iconId = s.iconOverride;
                    }
                    if (iconId != 0) {
                        iconShown = (iconId != 0);
                        final int finalIconId = iconId;
                        s.runOnUiThread(() -> setIconImage(finalIconId, s, 0));
                    }
                    // A laser frame stores the front and rear arrows; outside gen2Mode it creates
                    // the laser alert record once, adds it to s.alerts under the locks and selects
                    // it, and later frames update that same record.
                    if (hasActiveAlerts) {
                        if (displayData.isLaser()) {
                            s.laserFront = displayData.isFrontImage1();
                            s.laserRear = displayData.isRearImage1();
                            s.laserActive = true;
                            if(!s.gen2Mode) {
                                synchronized(s.laserLock) {
                                    if (s.laserAlert == null) {
                                        s.selectedAlert = s.laserAlert = AlertRecords.newDirectedAlertRecord(s, now);
                                        synchronized(s.alertsLock) {
                                            s.alerts.add(s.laserAlert);
                                        }
                                        s.laserAlert.isEnabled = true;
                                    } else {
                                        s.selectedAlert = s.laserAlert;
                                        // isLongPressed and isTouched hold the front and rear
                                        // flags for the laser record; previousSource is rebuilt
                                        // only when either flag changed.
                                        boolean isUpdated = (s.laserAlert.isLongPressed != s.laserFront) || (s.laserAlert.isTouched != s.laserRear);
                                        s.laserAlert.isLongPressed = s.laserFront;
                                        s.laserAlert.isTouched = s.laserRear;
                                        if (isUpdated)
                                            s.laserAlert.previousSource = AlertRecords.createAlertData(s);
                                    }
                                }
                            }
                        } else {
                            s.laserActive = false;
                            s.laserFront = false;
                            s.laserRear = false;
                        }
                    } else {
                        s.laserActive = false;
                    }

                    // The pending flag lets the UI side know an update is queued; updateDisplayUi
                    // clears it when done.
                    if(updateUI) {
                        s.uiUpdatePending = true;
                        s.runOnUiThread(() -> updateDisplayUi(s));
                    }

                    // The Euro-mode caution is shown once per entry into Euro mode without custom
                    // sweeps, and is re-armed when that condition ends.
                    if(!s.gen2Mode) {
                        if(displayData.isEuroMode() && !displayData.isCustomSweep()) {
                            if (!s.euroWarningShown) {
                                s.showMessage("Caution!  Do not drive in Euro mode with no custom sweeps.", 0);
                                s.euroWarningShown = true;
                            }
                        } else {
                            s.euroWarningShown = false;
                        }
                    }
                } else {
                    hasActiveAlerts = false;
                }
            }

            // Saving the image and count here makes the next frame compare against this one, both
            // for redrawing the text and for bogey change times.
            s.lastBogeyImage = previousImageString = imageString;
            prevBogeyCount = bogeyCount;

        } catch(Exception e) {
            Log.e("DisplayCallback", "displayCallback error", e);
        }

        // Display and LED commands are sent only after the version is known and the display type
        // has been detected, and the decision runs under displayLock.
        try {
            if(versionReceived) {
                if(displayDetected) {
                    synchronized (displayLock) {
                        // An LED-only change is needed when the display is off, the LED state
                        // differs from the wanted one and the firmware is at least 4.1032.
                        final boolean btLedStateChange = (!displayOn && (btLedOn != btLedAlways) && v1Version >= 4.1032f);
                        // With a pending mode, a request is sent when the tracked display state
                        // differs from the wanted one or the LED needs changing; displayOnTarget
                        // records the target so the icon logic for a tech display follows it.
                        if (pendingDisplayMode != -1) {
                            if ((displayOn != turnDisplayOn) || btLedStateChange) {
                                if (!displayChangePending) {
                                    displayChangePending = true;
                                    displayOnTarget = turnDisplayOn;
                                    if (DisplayCallback.v1DeviceId == DeviceId.TECH_DISPLAY && !turnDisplayOn)
                                        btLedOn = btLedAlways;
                                    Log.d("DisplayCallback", "turnDisplayOn = " + turnDisplayOn + ", BtLedAlways = " + btLedAlways);
                                    // The request is retried once on failure; a second failure
                                    // also clears the pending flag, so the next frame that still
                                    // sees a mismatch sends a new request.
                                    JBV1App.radarManager.requestDisplayOn(v1DeviceId, turnDisplayOn, btLedAlways, err -> {
                                        if (err == null) {
                                            displayChangePending = false;
                                            displayChangeRetries = 0;
                                            if (!turnDisplayOn)
                                                btLedOn = btLedAlways;
                                        } else {
                                            if (turnDisplayOn) {
                                                s.errorCount++;
                                                s.displayOnErrorCount++;
                                            } else {
                                                s.minorErrorCount++;
                                            }
                                            Log.e("DisplayCallback", "requestDisplayOn(" + turnDisplayOn + ") failed: " + err);
                                            JBV1App.radarManager.requestDisplayOn(v1DeviceId, turnDisplayOn, btLedAlways, err2 -> {
                                                if (err2 == null) {
                                                    displayChangePending = false;
                                                    displayChangeRetries = 0;
                                                    if (!turnDisplayOn)
                                                        btLedOn = btLedAlways;
                                                } else {
                                                    if (turnDisplayOn) {
                                                        s.errorCount++;
                                                        s.displayOnErrorCount++;
                                                    } else {
                                                        s.minorErrorCount++;
                                                    }
                                                    Log.e("DisplayCallback", "requestDisplayOn(" + turnDisplayOn + ") retry failed: " + err2);
                                                    displayChangePending = false;
                                                    displayChangeRetries = 0;
                                                    if (!turnDisplayOn)
                                                        btLedOn = btLedAlways;
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // While a request is in flight, each frame counts up; from the
                                    // tenth frame on it is logged, and at 50 the pending flag is
                                    // dropped so a new request can go out.
                                    displayChangeRetries++;
                                    if (displayChangeRetries >= 50) {
                                        // Device never responded; reset so the next pass can try again.
                                        displayChangePending = false;
                                        displayChangeRetries = 0;
                                        Log.e("DisplayCallback", "v1 display change pending reset");
                                    } else if (displayChangeRetries > 9) {
                                        Log.e("DisplayCallback", "v1 display change pending [" + displayChangeRetries + "]");
                                    }
                                }
                            } else {
                                // Modes 2 and 3 are one-shot and are cleared once the display
                                // matches, while modes 0 and 1 stay pending, so a display that
                                // changes state later is corrected again.
                                if(pendingDisplayMode >= 2)
                                    pendingDisplayMode = -1;
                            }
                        } else {
                            // Without a pending mode, only the LED is corrected, by asking for
                            // display off with the wanted LED state.
                            if (btLedStateChange) {
                                if (!displayChangePending) {
                                    displayChangePending = true;
                                    Log.d("DisplayCallback", "btLedStateChange - turnDisplayOn = false, BtLedAlways = " + btLedAlways);
                                    displayOnTarget = false;
                                    JBV1App.radarManager.requestDisplayOn(v1DeviceId, false, btLedAlways, err -> {
                                        if (err == null) {
                                            displayChangePending = false;
                                            displayChangeRetries = 0;
                                            btLedOn = btLedAlways;
                                        } else {
                                            s.minorErrorCount++;
                                            Log.e("DisplayCallback", "requestDisplayOn(false) failed: " + err);
                                            JBV1App.radarManager.requestDisplayOn(v1DeviceId, false, btLedAlways, err2 -> {
                                                if (err2 == null) {
                                                    displayChangePending = false;
                                                    displayChangeRetries = 0;
                                                    btLedOn = btLedAlways;
                                                } else {
                                                    s.minorErrorCount++;
                                                    Log.e("DisplayCallback", "requestDisplayOn(false) retry failed: " + err2);
                                                    displayChangePending = false;
                                                    displayChangeRetries = 0;
                                                    btLedOn = btLedAlways;
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    displayChangeRetries++;
                                    if (displayChangeRetries >= 50) {
                                        displayChangePending = false;
                                        displayChangeRetries = 0;
                                        Log.e("DisplayCallback", "v1 display change pending reset");
                                    } else if (displayChangeRetries > 9) {
                                        Log.e("DisplayCallback", "v1 display change pending [" + displayChangeRetries + "] - btLedStateChange");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.e("DisplayCallback", "error", e);
        }

        // Written last so that every edge test in the next frame compares against this frame.
        prevHasActiveAlerts = hasActiveAlerts;
        wasMuted = muted;
    }

    /**
     * Requests the display version for the display monitor and, when enabled,
     * schedules the next run.
     */
    static void startDisplayMonitor(V1Screen s) {
        // Each run asks for the display version and passes the reply to onDisplayMonitorResult; it
        // schedules itself again only while the monitor is enabled, not stopped and no forced
        // refresh is active.
        try {
            JBV1App.radarManager.requestVersion(DeviceId.CONCEALED_DISPLAY, (data, err) -> { onDisplayMonitorResult(s, data, err); });
            if (s.displayMonitorEnabled && !JBV1App.forceRefresh && !s.displayMonitorStopped) {
                s.handler.postDelayed(s.displayMonitorRunnable, DisplayCallback.displayMonitorDelayMs);
            }
        } catch (Exception e) {
            Log.e("DisplayCallback", "display monitor", e);
        }
    }

    /**
     * Sets the counter color on the first call only, then always writes the current image text;
     * failures are ignored.
     */
    private static void updateBogeyText(V1Screen s) {
        try {
            if (!s.bogeyColorSet) {
                s.bogeyCounterView.setTextColor(-1044448);
                s.bogeyColorSet = true;
            }
            s.bogeyCounterView.setText(imageString);
        } catch(Exception e) {
            // ignored
        }
    }

    /**
     * Shows only the volume values that changed in this frame.
     */
    private static void applyVolumeChange(V1Screen s, boolean curChanged, boolean prvChanged) {
        if (curChanged) s.showVolume();
        if (prvChanged) s.showPreviousVolume();
    }

    /**
     * Shows the panel only while alerts are active and no overlay is up; otherwise it hides the
     * panel and clears ledPanelShown.
     */
    private static void updateLedAnimations(V1Screen s, InfDisplayData displayData) {
        try {
            if (DisplayCallback.hasActiveAlerts && s.overlayView == null && s.ledPanel != null) {
                try {
                    // The strength image is chosen from the LED count of the frame and whether
                    // gen2Mode is on.
                    s.strengthImage.setImageResource(JBV1Util.getSpeedIconRes(displayData.getNumberOfLEDS(), s.gen2Mode));
                    Animation frontBlinkAnimation = s.frontArrowImage.getAnimation();
                    // For each arrow, image1 without image2 blinks, both images give a steady
                    // full-alpha arrow, and no image1 dims it to alpha 60 of 255. A blink is
                    // started only when none is running, so repeated frames do not restart it.
                    if (displayData.isFrontImage1()) {
                        if (!displayData.isFrontImage2()) {
                            if (frontBlinkAnimation == null || frontBlinkAnimation.hasEnded()) {
                                s.frontArrowImage.setImageAlpha(255);
                                s.frontArrowImage.setAnimation(createBlinkAnimation());
                            }
                        } else {
                            if (frontBlinkAnimation != null && !frontBlinkAnimation.hasEnded())
                                frontBlinkAnimation.cancel();
                            s.frontArrowImage.clearAnimation();
                            s.frontArrowImage.setImageAlpha(255);
                        }
                    } else {
                        if (frontBlinkAnimation != null && !frontBlinkAnimation.hasEnded())
                            frontBlinkAnimation.cancel();
                        s.frontArrowImage.clearAnimation();
                        s.frontArrowImage.setImageAlpha(60);
                    }
                    Animation sideBlinkAnimation = s.sideArrowImage.getAnimation();
                    if (displayData.isSideImage1()) {
                        if (!displayData.isSideImage2()) {
                            if (sideBlinkAnimation == null || sideBlinkAnimation.hasEnded()) {
                                s.sideArrowImage.setImageAlpha(255);
                                s.sideArrowImage.setAnimation(createBlinkAnimation());
                            }
                        } else {
                            if (sideBlinkAnimation != null && !sideBlinkAnimation.hasEnded())
                                sideBlinkAnimation.cancel();
                            s.sideArrowImage.clearAnimation();
                            s.sideArrowImage.setImageAlpha(255);
                        }
                    } else {
                        if (sideBlinkAnimation != null && !sideBlinkAnimation.hasEnded())
                            sideBlinkAnimation.cancel();
                        s.sideArrowImage.clearAnimation();
                        s.sideArrowImage.setImageAlpha(60);
                    }
                    Animation rearBlinkAnimation = s.rearArrowImage.getAnimation();
                    if (displayData.isRearImage1()) {
                        if (!displayData.isRearImage2()) {
                            if (rearBlinkAnimation == null || rearBlinkAnimation.hasEnded()) {
                                s.rearArrowImage.setImageAlpha(255);
                                s.rearArrowImage.setAnimation(createBlinkAnimation());
                            }
                        } else {
                            if (rearBlinkAnimation != null && !rearBlinkAnimation.hasEnded())
                                rearBlinkAnimation.cancel();
                            s.rearArrowImage.clearAnimation();
                            s.rearArrowImage.setImageAlpha(255);
                        }
                    } else {
                        if (rearBlinkAnimation != null && !rearBlinkAnimation.hasEnded())
                            rearBlinkAnimation.cancel();
                        s.rearArrowImage.clearAnimation();
                        s.rearArrowImage.setImageAlpha(60);
                    }
                    if (s.ledPanel.getVisibility() != View.VISIBLE) {
                        s.ledPanel.setVisibility(View.VISIBLE);
                    }
                    if (!s.ledPanelShown) {
                        s.ledPanelShown = true;
                    }
                } catch (Exception e) {
                    Log.e("DisplayCallback", "error", e);
                    s.ledPanelShown = false;
                    s.ledPanel.setVisibility(View.INVISIBLE);
                }
            } else {
                try {
                    if (s.ledPanel != null) {
                        if (s.ledPanel.getVisibility() == View.VISIBLE) {
                            s.ledPanel.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.e("DisplayCallback", "error", e);
                }
                if (s.ledPanelShown) {
                    s.ledPanelShown = false;
                }
            }
        } catch (Exception e) {
            Log.e("DisplayCallback", "error", e);
        }
    }

    /**
     * Hides the panel and clears ledPanelShown; used when the LED panel is turned off while still
     * visible.
     */
    private static void hideLedAnimations(V1Screen s) {
        try {
            if (s.ledPanel.getVisibility() == View.VISIBLE) {
                s.ledPanel.setVisibility(View.INVISIBLE);
            }
            if (s.ledPanelShown) {
                s.ledPanelShown = false;
            }
        } catch (Exception e) {
            Log.e("DisplayCallback", "error", e);
        }
    }

    /**
     * Mode text is refreshed only when mode updates are enabled and one is pending; updateViews
     * runs every time, and uiUpdatePending is cleared even after an error.
     */
    private static void updateDisplayUi(V1Screen s) {
        try {
            s.updateHeader();
            if (s.modeUpdatesEnabled && s.modeUpdatePending) {
                // From 4.1028 user mode is mode code 1; earlier firmware derives it from the first
                // mode-indicator letter, where 'C' or 'U' gives mode 1 and anything else gives
                // mode 2.
                if (v1Version >= 4.1028f) {
                    s.userMode = (s.v1ModeCode == 1);
                } else {
                    // derive mode from the mode indicator letter
                    boolean isUserDefinedMode = (s.modeIndicator.charAt(0) == 'C') || (s.modeIndicator.charAt(0) == 'U');
                    s.userMode = isUserDefinedMode;
                    s.v1Mode = isUserDefinedMode ? 1 : 2;
                    s.v1ModeCode = (byte)s.v1Mode;
                }
                s.modeText.setTextColor(s.userMode ? 0xFFFF8800 : 0x60808080);
                s.updateModeText();
                s.modeUpdatePending = false;
                // In gen2Mode, entering user mode with a custom sweep reloads the chart channels
                // from customSweeps; staying in user mode, or having no custom sweep, leaves the
                // chart as it is.
                if(s.gen2Mode) {
                    if(!s.customSweep || !s.userMode || s.prevUserMode) {
                        // no custom sweep, not user-defined mode, or already in user-defined mode
                    } else {
                        // Transitioned to user-defined mode
                        if(s.customSweeps != null) {
                            s.chart.setChannels(s.toChannelArray(s.customSweeps));
                            s.redrawChart();
                        }
                    }
                    s.prevUserMode = s.userMode;
                }
            }
            s.updateViews();
        } catch(Exception e) {
            Log.e("DisplayCallback", "error in displayCallback ui thread", e);
        }
        s.uiUpdatePending = false;
    }

    private static void hidePanel(V1Screen s) {
        s.alertPanel.setVisibility(View.GONE);
    }

    private static void showPanel(V1Screen s) {
        s.alertPanel.setVisibility(View.VISIBLE);
    }

    private static void refreshAfterStart(V1Screen s) {
        s.applySelection(s.initialSelection,true);
    }

    /**
     * The icon is copied to displayIconCopy when that view exists, and a failure drops the copy
     * reference; displayCallback passes 0 as speedIconId, so the tint branch is skipped for those
     * calls.
     */
    private static void setIconImage(int iconId, V1Screen s, int speedIconId) {
        if(iconId != 0) {
            s.displayIcon.setImageResource(iconId);
            try {
                if(s.displayIconCopy != null)
                    s.displayIconCopy.setImageDrawable(s.displayIcon.getDrawable());
            } catch(Exception e3) {
                s.displayIconCopy = null;
            }
        }
        if(speedIconId != 0) {
            try {
                if(s.tintIcon != null)
                    s.tintIcon.setColorFilter(speedIconId);
            } catch(Exception e3) {
                s.tintIcon = null;
            }
        }
    }

    /**
     * A non-empty reply resets the miss count and announces a display only when a "T" or "C" type
     * appears that was not already known; a reply with any other first letter changes nothing
     * else.
     */
    private static void onDisplayMonitorResult(V1Screen s, String data, String err) {
        if(data != null && !data.isEmpty()) {
            notDetectedCount = 0;
            boolean wasTech = data.startsWith("T");
            boolean wasConcealed = data.startsWith("C");
            if((wasTech && !techDisplay) || (wasConcealed && !concealedDisplay)) {
                Log.d("DisplayCallback", "display detected, version = " + data);
                techDisplay = wasTech;
                concealedDisplay = wasConcealed;
                if(techDisplay) {
                    displayVersion = "TECH DISPLAY " + data;
                    // A newly seen tech display with mode 0 becomes the command target and is
                    // treated as on, so the next display request targets it from a known state.
                    if(s.v1TechDisplayMode == 0) {
                        v1DeviceId = DeviceId.TECH_DISPLAY;
                        setDisplayOn(true);
                        displayOnTarget = true;
                    } else {
                        v1DeviceId = DeviceId.VALENTINE_ONE;
                    }
                    Log.d("DisplayCallback", "display is tech display");
                } else {
                    v1DeviceId = DeviceId.VALENTINE_ONE;
                    displayVersion = "Concealed Display " + data;
                    Log.d("DisplayCallback", "display is concealed display");
                }
                s.logEvent("v1 display", displayVersion, displayRequestCount);
                try {
                    String descStr = (techDisplay ? "TECH DISPLAY" : "Concealed Display") + "\n\n" + data;
                    s.deviceInfo.showConnected(descStr);
                } catch(Exception e2) {
                    Log.e("DisplayCallback", "error", e2);
                }
                try {
                    if((techDisplay && s.v1TechDisplayMode == 9) || (concealedDisplay && s.v1NoActionIfCd)) {
                        Log.d("DisplayCallback", "no action for remote display");
                        s.v1DisplayMode = 9;
                    } else {
                        s.applyDisplayMode();
                    }
                } catch(Exception e2) {
                    Log.e("DisplayCallback", "error", e2);
                }
            }
        } else if(techDisplay || concealedDisplay) {
            notDetectedCount++;
            if(notDetectedCount >= detectThreshold) {
                v1DeviceId = DeviceId.VALENTINE_ONE;
                Log.d("DisplayCallback", "display not detected");
                displayVersion = "";
                s.logEvent("v1 display", "not detected", 0);
                try {
                    String descStr = (techDisplay ? "TECH DISPLAY" : "Concealed Display") + "\n\nDISCONNECTED";
                    s.deviceInfo.showDisconnected(descStr);
                } catch(Exception e2) {
                    Log.e("DisplayCallback", "error", e2);
                }
                techDisplay = false;
                concealedDisplay = false;
                notDetectedCount = 0;
                try {
                    s.applyDisplayMode();
                } catch(Exception e2) {
                    Log.e("DisplayCallback", "error", e2);
                }
            }
        }
    }

    /**
     * Checks only the first character against knownPrefixChars; null or empty input gives false.
     */
    static boolean startsWithKnownPrefix(String data) {
        if(data != null && !data.isEmpty()) {
            char prefixChar = data.charAt(0);
            for (char c : knownPrefixChars) {
                if (prefixChar == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fades between full and 0.4 alpha over 96 ms and reverses forever, so one full blink takes
     * 192 ms.
     */
    static AlphaAnimation createBlinkAnimation() {
        final AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.4f);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setDuration(96);
        return blinkAnimation;
    }

    /**
     * Restores the starting values, including volume 10, display on, no pending mode and
     * VALENTINE_ONE as the target. notDetectedCount, blipCount and the monitor settings keep their
     * current values.
     */
    static void resetState() {
        dataCount = 0;
        ledCount = 0;
        auxData1 = 0;
        auxData2 = 0;
        displayMode = 0;
        autoMuted = false;
        doubleTapActive = false;
        volumeCur = 10;
        volumePrev = 10;
        imageString = "";
        previousImageString = "";
        bogeyCount = 0;
        prevBogeyCount = 0;
        lastBogeyChangeTime = 0;
        systemStatus = false;
        hasActiveAlerts = false;
        prevHasActiveAlerts = false;
        alertStarted = false;
        blipTime = 0;
        blipPending = false;
        blipString = null;
        blipRepeatCount = 0;
        lastMuteButtonTime = 0;
        muteButtonPressed = false;
        muted = false;
        wasMuted = false;
        resyncPending = false;
        prevMuteStartTime = 0;
        muteStartTime = 0;
        unmuteStartTime = 0;
        lastMuteAlertTime = 0;
        lastUnmuteAlertTime = 0;
        mutedCycleCount = 0;
        unmutedCycleCount = 0;
        displayDetected = false;
        displayVersion = "";
        lastDisplayRequestTime = 0;
        displayRequestCount = 0;
        displayOn = true;
        iconShown = false;
        turnDisplayOn = true;
        btLedOn = false;
        btLedAlways = false;
        displayChangePending = false;
        displayChangeRetries = 0;
        DisplayCallback.pendingDisplayMode = -1;
        displayOnTarget = true;
        techDisplay = false;
        concealedDisplay = false;
        v1DeviceId = DeviceId.VALENTINE_ONE;
        cachedBogeyList = null;
        cachedBogeyList2 = null;
        junkEnded = false;
        junkEndTime = 0;
        junkCount = 0;
        junkMode = false;
        volumeChangeCount = 0;
        versionReceived = false;
        v1Version = 0f;
        v1VersionString = "";
        lastVersionRequestTime = 0;
        versionRequestCount = 0;
        serialReceived = false;
        serialNumber = "";
        lastSerialRequestTime = 0;
        serialRequestCount = 0;
        alertDataStarted = false;
    }
}
