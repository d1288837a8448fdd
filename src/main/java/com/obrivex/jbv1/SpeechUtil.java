/*
 * Turns speech recognizer results into voice commands for V1Screen. handleSpeechResults lowercases
 * each candidate transcription and runs it through a long ordered chain of phrase tests. A matched
 * test performs its action on the screen, often flipping a screen field, saving it to
 * JBV1App.defaultPrefs and returning. Because most tests match substrings, their order decides
 * which command wins when phrases overlap. When no candidate matches, or a branch breaks out of
 * the loop, screen.handleUnrecognized is called. parseNumberWord helps the map range parser, and
 * the private helpers are callbacks for exit, carputer shell commands and radar mode changes.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.TextView;

import com.esplibrary.constants.V1Mode;
import com.esplibrary.data.V19UserSettings;
import com.google.android.gms.maps.CameraUpdateFactory;

import java.util.ArrayList;

/**
 * Holds only static members and is declared abstract, so it is not instantiated; every method
 * takes the V1Screen it acts on as an argument.
 */
public abstract class SpeechUtil {
    // Map spoken number words (one/to/for) to digit values.
    static int parseNumberWord(String word) {
        // Matches exact lowercase words only, so callers must pass tokens that are already
        // lowercased, as handleSpeechResults does. Any other word, including a digit string,
        // returns 0, which the map range parser rejects as below its minimum. For example "range
        // to miles" yields "to" → 2 → 2 × 1600 = 3200.
        switch (word) {
            case "one": return 1;
            case "to": return 2;
            case "for": return 4;
            default: return 0;
        }
    }

    /**
     * Runs 500 ms after an exit or quit command, posted through screen.handler. It sends the
     * shutdown action when screen.shutdownMode is set and the stop-foreground action otherwise,
     * both through screen.sendAction.
     */
    private static void stopService(V1Screen screen) {
        String action = screen.shutdownMode ? "com.obrivex.jbv1.action.shutdown" : "com.obrivex.jbv1.action.stopforeground";
        screen.sendAction(action);
    }

    /**
     * Callback for the carputer reboot shell command; it speaks whatever output the link hands
     * back, tagged "carputer".
     */
    private static void onRebootOutput(V1Screen screen, String output) {
        screen.speak(output, "carputer");
    }

    /**
     * Callback for the carputer CPU query; the shell command echoes a full sentence, so the output
     * is spoken unchanged.
     */
    private static void onCpuOutput(V1Screen screen, String output) {
        screen.speak(output, "carputer");
    }

    /**
     * Callback given to JBV1App.radarManager.setMode for advanced logic mode; a non-null result
     * increments screen.callbackCount and a null result changes nothing.
     */
    private static void onAdvancedLogicModeSet(V1Screen screen, String ignored) {
        if (ignored != null) {
            screen.callbackCount += 1;
        }
    }

    /**
     * Same counting rule as the advanced logic callback, used when logic mode is requested.
     */
    private static void onLogicModeSet(V1Screen screen, String ignored) {
        if (ignored != null) {
            screen.callbackCount += 1;
        }
    }

    /**
     * Same counting rule again, used when all bogeys mode is requested.
     */
    private static void onAllBogeysModeSet(V1Screen screen, String ignored) {
        if (ignored != null) {
            screen.callbackCount += 1;
        }
    }

    /**
     * Entry point for a finished recognition Bundle. Each candidate string is tried in list order
     * against the command chain, and a handled command returns at once. A candidate that matches
     * nothing lets the loop move on to the next candidate. The unrecognized handler runs only
     * after all candidates fail or after a break.
     */
    static void handleSpeechResults(final V1Screen screen, Bundle results) {
        // The outer catch turns any runtime failure into a log entry, including a null results
        // bundle failing at the first call. In that case handleUnrecognized is not reached.
        try {
            // A null or empty list skips the loop and goes straight to handleUnrecognized.
            ArrayList<String> commands = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (commands != null && commands.size() > 0) {
                for (String command : commands) {
                    // Every phrase literal below is lowercase, so lowering the candidate first is
                    // what lets mixed-case transcriptions match.
                    command = command.toLowerCase();
                    Log.d("SpeechUtil", "result = " + command);
                    // A candidate containing cancel ends processing silently: later candidates are
                    // not tried and handleUnrecognized is not called.
                    if (command.contains("cancel")) {
                        return;
                    }
                    // Both are substring tests, so any sentence containing repeat, or the literal
                    // "10 9", replays the last alert.
                    if (command.contains("repeat") || command.contains("10 9")) {
                        screen.repeatLastAlert();
                        return;
                    }
                    // Status uses exact equality, so longer sentences that merely contain the word
                    // fall through to the later tests.
                    if (command.equals("status") || command.equals("status report")) {
                        screen.reportStatus();
                        return;
                    }
                    // Splitting on preset gives exactly two parts only when preset appears once
                    // and something follows it. "preset 3" gives ["", " 3"], so parts[1] is " 3".
                    // "load preset" gives one part, because trailing empty strings are dropped. If
                    // handlePreset returns false, the candidate keeps going through the remaining
                    // tests.
                    if (command.contains("preset")) {
                        String[] parts = command.split("preset");
                        if (parts.length == 2 && screen.handlePreset(parts[1])) {
                            return;
                        }
                    }
                    // Restart and audio control are both ignored while JBV1App.forceRefresh is
                    // set, but they still return, so the candidate counts as handled.
                    if (command.contains("restart")) {
                        if (!JBV1App.forceRefresh) {
                            screen.sendAction("com.obrivex.jbv1.action.restart");
                        }
                        return;
                    }
                    // Only the enabling call exists here; no spoken phrase in this method turns
                    // audio control off.
                    if (command.contains("audio control")) {
                        if (!JBV1App.forceRefresh) {
                            screen.setAudioControl(true);
                        }
                        return;
                    }
                    // The phrase is consumed even when aircraftClient is null.
                    if (command.contains("pause stats") || command.contains("pause statistics")) {
                        if (screen.aircraftClient != null) {
                            screen.aircraftClient.toggleStatsDialogOnMain();
                        }
                        return;
                    }
                    // Toggle is tested before the explicit unit words. Metric and US call
                    // toggleUnits only when metricUnits differs from the request, so repeating
                    // them does nothing. A units phrase with none of these words falls through.
                    if (command.contains("units")) {
                        if (command.contains("toggle")) {
                            screen.toggleUnits();
                            return;
                        }
                        if (command.contains("metric")) {
                            if (!screen.metricUnits) {
                                screen.toggleUnits();
                            }
                            return;
                        }
                        if (command.contains("us") || command.contains("u.s.")) {
                            if (screen.metricUnits) {
                                screen.toggleUnits();
                            }
                            return;
                        }
                    }
                    // Phrases with auto volume are excluded here so they reach the auto volume
                    // branch in the general commands. Every other volume phrase returns from this
                    // branch whether or not it changed anything. Any AudioManager failure is only
                    // logged.
                    if (command.contains("volume") && !command.contains("auto volume")) {
                        try {
                            int maxVolume = screen.audioManager.getStreamMaxVolume(screen.audioStream);
                            if (command.contains("max") || command.contains("maximum")) {
                                screen.audioManager.setStreamVolume(screen.audioStream, maxVolume, 0);
                                screen.speak("Check.", "voice ctl vol chg");
                                return;
                            }
                            // Zero, min and minimum all set the stream to 0 without a spoken
                            // confirmation. Max is tested first, so it wins when both kinds of
                            // word appear.
                            if (command.contains("zero") || command.contains("min") || command.contains("minimum")) {
                                screen.audioManager.setStreamVolume(screen.audioStream, 0, 0);
                                return;
                            }
                            // The first token ending in % is parsed and scaled against the stream
                            // maximum, rounding to nearest. With a maximum of 15, 50% gives 7.5 →
                            // 8. 3% gives 0.45 → 0, which the next check raises to 1, so a nonzero
                            // request never silences the stream. 0% sets 0 and speaks nothing.
                            if (command.contains("%")) {
                                for (String element : command.split(" ")) {
                                    if (element.endsWith("%")) {
                                        try {
                                            // Strips the % sign. A non-numeric prefix such as
                                            // "abc%" throws, is logged, and the command still ends
                                            // without a volume change.
                                            int percent = Integer.parseInt(element.substring(0, element.length() - 1));
                                            int vol = Math.round((((float) maxVolume) * ((float) percent)) / 100.0f);
                                            if (percent > 0 && vol == 0) {
                                                vol = 1;
                                            }
                                            screen.audioManager.setStreamVolume(screen.audioStream, vol, 0);
                                            if (vol > 0) {
                                                screen.speak("Check.", "voice ctl vol chg");
                                            }
                                        } catch (Exception e) {
                                            Log.e("SpeechUtil", "error parsing pct", e);
                                        }
                                        return;
                                    }
                                }
                                // A percent sign with no token ending in % changes nothing but
                                // still consumes the command.
                                return;
                            }
                            // With no max, min or percent wording, only a bare "0" token sets the
                            // volume to zero. Any other volume phrase reaches the return below
                            // without a change.
                            for (String element : command.split(" ")) {
                                if ("0".equals(element)) {
                                    try {
                                        screen.audioManager.setStreamVolume(screen.audioStream, 0, 0);
                                    } catch (Exception e) {
                                        Log.e("SpeechUtil", "error parsing pct", e);
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("SpeechUtil", "error", e);
                        }
                        return;
                    }
                    // Builds a spoken location from screen.lastAddress, skipping null or empty
                    // parts. placeText collects city, state and country, each prefixed by ", ".
                    // With city Springfield and state IL it is ", Springfield, IL", and
                    // substring(2) later drops the first separator. A phrase starting "where are
                    // we" begins the sentence with "We are"; the "where am i" form begins with
                    // "You are".
                    if (command.startsWith("where am i") || command.startsWith("where are we")) {
                        if (screen.geocoderEnabled && screen.lastAddress != null) {
                            String roadText = "";
                            String placeText = "";
                            if (screen.lastAddress.street != null && !"".equals(screen.lastAddress.street)) {
                                roadText = " on " + screen.lastAddress.street;
                            }
                            if (screen.lastAddress.city != null && !"".equals(screen.lastAddress.city)) {
                                placeText = ", " + screen.lastAddress.city;
                            }
                            if (screen.lastAddress.state != null && !"".equals(screen.lastAddress.state)) {
                                placeText = placeText + ", " + screen.lastAddress.state;
                            }
                            if (screen.lastAddress.country != null && !"".equals(screen.lastAddress.country)) {
                                placeText = placeText + ", " + screen.lastAddress.country;
                            }
                            // With every address part empty there is nothing to say, so a fixed
                            // reply is spoken instead.
                            if (roadText.isEmpty() && placeText.isEmpty()) {
                                screen.speak("I don't know!", "where are we");
                                return;
                            }
                            if (command.startsWith("where are we")) {
                                roadText = "We are " + roadText;
                            } else {
                                roadText = "You are " + roadText;
                            }
                            // Any nonempty placeText holds a separator plus at least one
                            // character, so a length above 2 means it is nonempty.
                            if (placeText.length() > 2) {
                                roadText = roadText + " in " + placeText.substring(2);
                            }
                            screen.speak(roadText, "where are we");
                            return;
                        }
                        // Reached when the geocoder is off or no address has been stored; both
                        // cases give the same spoken reply.
                        screen.speak("Reverse geocoding is currently disabled.", "");
                        return;
                    }
                    // Exact "not there" and "confirm report" are tested before the prefix forms
                    // below, so they act on whatever report findReport picks with no group or
                    // subtype filter. findReport fills the one-element array when it has a
                    // message. That message is spoken only when no entry comes back.
                    if (command.equals("not there")) {
                        if (screen.alertClient != null) {
                            String[] toastMsg = new String[1];
                            MapAlert entry = screen.alertClient.findReport(null, null, toastMsg);
                            if (entry != null) {
                                screen.markNotThere(entry);
                            } else if (toastMsg[0] != null) {
                                screen.speak(toastMsg[0], "");
                            }
                        }
                        return;
                    }
                    if (command.equals("confirm report")) {
                        if (screen.alertClient != null) {
                            String[] toastMsg2 = new String[1];
                            MapAlert entry2 = screen.alertClient.findReport(null, null, toastMsg2);
                            if (entry2 != null) {
                                screen.confirmAlert(entry2);
                            } else if (toastMsg2[0] != null) {
                                screen.speak(toastMsg2[0], "");
                            }
                        }
                        return;
                    }
                    // Group and subtype come from the first matching keyword, so order matters.
                    // Police is tested before ice because "police" contains "ice", and the
                    // specific hazards come before the generic accident and hazard words. "not
                    // there police" yields group POLICE with a null subtype. If no keyword
                    // matches, reportGroup stays null and the candidate falls through to the next
                    // tests.
                    if (command.startsWith("confirm") || command.startsWith("not there")) {
                        String reportGroup = null;
                        String reportSubtype = null;
                        if (command.contains("police")) {
                            reportGroup = "POLICE";
                        } else if (command.contains("object")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_OBJECT";
                        } else if (command.contains("car on road")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_CAR_STOPPED";
                        } else if (command.contains("car on shoulder")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_SHOULDER_CAR_STOPPED";
                        } else if (command.contains("ice")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_ICE";
                        } else if (command.contains("construction")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_CONSTRUCTION";
                        } else if (command.contains("lane closed")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_LANE_CLOSED";
                        } else if (command.contains("pothole")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_POT_HOLE";
                        } else if (command.contains("road kill") || command.contains("roadkill")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_ROAD_ROAD_KILL";
                        } else if (command.contains("animal")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_ON_SHOULDER_ANIMALS";
                        } else if (command.contains("fog") || command.contains("dust storm")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_WEATHER_FOG";
                        } else if (command.contains("hail")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_WEATHER_HAIL";
                        } else if (command.contains("flood")) {
                            reportGroup = "HAZARD";
                            reportSubtype = "HAZARD_WEATHER_FLOOD";
                        } else if (command.contains("accident")) {
                            reportGroup = "ACCIDENT";
                        } else if (command.contains("hazard")) {
                            reportGroup = "HAZARD";
                        }
                        // A matched group always returns here, even when alertClient is null and
                        // nothing was looked up.
                        if (reportGroup != null) {
                            if (screen.alertClient != null) {
                                String[] toastMsg3 = new String[1];
                                MapAlert entry3 = screen.alertClient.findReport(reportGroup, reportSubtype, toastMsg3);
                                if (entry3 != null) {
                                    // The phrase prefix picks the action: confirm confirms the
                                    // found entry, and not there marks it.
                                    if (command.startsWith("confirm")) {
                                        screen.confirmAlert(entry3);
                                    } else {
                                        screen.markNotThere(entry3);
                                    }
                                } else if (toastMsg3[0] != null) {
                                    screen.speak(toastMsg3[0], "");
                                }
                            }
                            return;
                        }
                    }
                    // Maps spoken report wording to a subtype, again in first-match order. Police
                    // and accident reports also look for other side or opposite side to set
                    // showOtherLanes, and they pick hiding versus visible or major versus minor.
                    // "report police hiding on the other side" gives POLICE_HIDING with
                    // showOtherLanes true. Hazard subtypes never set showOtherLanes.
                    if (command.startsWith("report")) {
                        String reportSubtype = null;
                        boolean showOtherLanes = false;
                        if (command.contains("police")) {
                            showOtherLanes = command.contains("other side") || command.contains("opposite side");
                            reportSubtype = (command.contains("hiding") || command.contains("hidden")) ? "POLICE_HIDING" : "POLICE_VISIBLE";
                        } else if (command.contains("object")) {
                            reportSubtype = "HAZARD_ON_ROAD_OBJECT";
                        } else if (command.contains("car on road")) {
                            reportSubtype = "HAZARD_ON_ROAD_CAR_STOPPED";
                        } else if (command.contains("car on shoulder")) {
                            reportSubtype = "HAZARD_ON_SHOULDER_CAR_STOPPED";
                        } else if (command.contains("ice")) {
                            reportSubtype = "HAZARD_ON_ROAD_ICE";
                        } else if (command.contains("construction")) {
                            reportSubtype = "HAZARD_ON_ROAD_CONSTRUCTION";
                        } else if (command.contains("lane closed")) {
                            reportSubtype = "HAZARD_ON_ROAD_LANE_CLOSED";
                        } else if (command.contains("pothole")) {
                            reportSubtype = "HAZARD_ON_ROAD_POT_HOLE";
                        } else if (command.contains("road kill") || command.contains("roadkill")) {
                            reportSubtype = "HAZARD_ON_ROAD_ROAD_KILL";
                        } else if (command.contains("animal")) {
                            reportSubtype = "HAZARD_ON_SHOULDER_ANIMALS";
                        } else if (command.contains("fog") || command.contains("dust storm")) {
                            reportSubtype = "HAZARD_WEATHER_FOG";
                        } else if (command.contains("hail")) {
                            reportSubtype = "HAZARD_WEATHER_HAIL";
                        } else if (command.contains("flood")) {
                            reportSubtype = "HAZARD_WEATHER_FLOOD";
                        } else if (command.contains("accident")) {
                            showOtherLanes = command.contains("other side") || command.contains("opposite side");
                            reportSubtype = command.contains("major") ? "ACCIDENT_MAJOR" : "ACCIDENT_MINOR";
                        }
                        // No matching keyword leaves reportSubtype null, and the candidate
                        // continues through the later tests.
                        if (reportSubtype != null) {
                            try {
                                // The report uses the position, heading and altitude held in
                                // JBV1App's report fields, not anything from the speech. With
                                // reporting disabled, or the sabre client missing or unavailable,
                                // the command is consumed with no report and no message.
                                if (screen.reportingEnabled && screen.sabreClient != null && screen.sabreClient.isAvailable()) {
                                    screen.submitReport(JBV1App.reportLatitude, JBV1App.reportLongitude, JBV1App.reportHeading, JBV1App.reportAltitude, reportSubtype, showOtherLanes);
                                }
                                return;
                            } catch (Exception e) {
                                // The error message includes the exception text when there is one.
                                // A failure inside notifier.showError is swallowed, so the handler
                                // still returns normally.
                                Log.e("SpeechUtil", "error submitting report", e);
                                String msg;
                                if (e.getMessage() != null) {
                                    msg = "Error: " + e.getMessage();
                                } else {
                                    msg = "Error submitting report";
                                }
                                try {
                                    screen.notifier.showError(msg);
                                } catch (Exception e2) {
                                }
                                return;
                            }
                        }
                    }
                    // The three exact mode phrases act only while the V1 is connected. Each first
                    // clears autoDefenseMode, then passes 0, 2 or 1 to v1Control.setMode. The
                    // cleared flag is not written to preferences here, unlike the auto defense
                    // commands below.
                    if (command.equals("auto sleep mode")) {
                        if (screen.isV1Connected()) {
                            screen.autoDefenseMode = false;
                            screen.v1Control.setMode(0);
                        }
                        return;
                    }
                    if (command.equals("receive only mode")) {
                        if (screen.isV1Connected()) {
                            screen.autoDefenseMode = false;
                            screen.v1Control.setMode(2);
                        }
                        return;
                    }
                    if (command.equals("test mode")) {
                        if (screen.isV1Connected()) {
                            screen.autoDefenseMode = false;
                            screen.v1Control.setMode(1);
                        }
                        return;
                    }
                    // Kill is an exact phrase and passes the "[ MANUAL ]" tag to sendKillCommand,
                    // again only while connected.
                    if (command.equals("kill")) {
                        if (screen.isV1Connected()) {
                            screen.sendKillCommand("[ MANUAL ]");
                        }
                        return;
                    }
                    // Auto defense mode is stored under the preference key autoSwitchTMG. Both on
                    // and off require a connected V1; otherwise neither the field nor the
                    // preference changes.
                    if (command.equals("auto defense mode on")) {
                        if (screen.isV1Connected()) {
                            screen.autoDefenseMode = true;
                            JBV1App.defaultPrefs.edit().putBoolean("autoSwitchTMG", screen.autoDefenseMode).apply();
                        }
                        return;
                    }
                    if (command.equals("auto defense mode off")) {
                        if (screen.isV1Connected()) {
                            screen.autoDefenseMode = false;
                            JBV1App.defaultPrefs.edit().putBoolean("autoSwitchTMG", screen.autoDefenseMode).apply();
                        }
                        return;
                    }
                    // Crossroads, clock, dimmer, brightness, traffic and heat map follow one
                    // pattern: act only when the current flag differs, set the field, save it to
                    // defaultPrefs, then apply any side effect. Repeating an on command does
                    // nothing.
                    if (command.contains("crossroads on")) {
                        if (!screen.crossroadsEnabled) {
                            screen.crossroadsEnabled = true;
                            JBV1App.defaultPrefs.edit().putBoolean("displayCross", screen.crossroadsEnabled).apply();
                        }
                        return;
                    }
                    if (command.contains("crossroads off")) {
                        if (screen.crossroadsEnabled) {
                            screen.crossroadsEnabled = false;
                            JBV1App.defaultPrefs.edit().putBoolean("displayCross", screen.crossroadsEnabled).apply();
                        }
                        return;
                    }
                    if (command.equals("screen shot")) {
                        screen.takeScreenshot();
                        return;
                    }
                    // Stopping is delayed 500 ms through screen.handler and skipped entirely while
                    // JBV1App.forceRefresh is set.
                    if (command.equals("exit") || command.equals("quit")) {
                        if (!JBV1App.forceRefresh) {
                            screen.handler.postDelayed(() -> stopService(screen), 500);
                        }
                        return;
                    }
                    // Go back, hide and background run only while JBV1App.gpsFixed is false, and
                    // show and foreground only while it is true. Each phrase is consumed either
                    // way.
                    if (command.equals("go back")) {
                        if (!JBV1App.gpsFixed) {
                            screen.moveTaskToBack(true);
                        }
                        return;
                    }
                    if (command.equals("hide") || command.equals("background")) {
                        if (!JBV1App.gpsFixed) {
                            // Sends the user to the home screen by starting the MAIN intent with
                            // the HOME category. setFlags replaces any flags the intent already
                            // had with the given value.
                            screen.startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME").setFlags(268435456));
                        }
                        return;
                    }
                    if (command.equals("show") || command.equals("foreground")) {
                        if (JBV1App.gpsFixed) {
                            screen.bringToFront(true);
                        }
                        return;
                    }
                    // Phrases naming jbv1 accept hide or show anywhere in the sentence, with the
                    // same gpsFixed conditions as the exact forms above. Without either word they
                    // fall through.
                    if (command.contains("jbv1")) {
                        if (command.contains("hide")) {
                            if (!JBV1App.gpsFixed) {
                                screen.moveTaskToBack(true);
                            }
                            return;
                        }
                        if (command.contains("show")) {
                            if (JBV1App.gpsFixed) {
                                screen.bringToFront(true);
                            }
                            return;
                        }
                    }
                    // Exact zoom phrases come first. Any other phrase with zoom and reset or
                    // unlock calls resetZoom, the same call the map range branch makes.
                    if (command.equals("zoom in")) {
                        screen.zoomIn();
                        return;
                    }
                    if (command.equals("zoom out")) {
                        screen.zoomOut(false);
                        return;
                    }
                    if (command.equals("zoom way out")) {
                        screen.zoomWayOut();
                        return;
                    }
                    if (command.contains("zoom") && (command.contains("reset") || command.contains("unlock"))) {
                        screen.resetZoom();
                        return;
                    }
                    // Posting clockUpdater starts the clock refresh on the screen handler. Turning
                    // the clock off only clears the flag and saves it; nothing is removed from the
                    // handler here.
                    if (command.contains("clock on")) {
                        if (!screen.showClock) {
                            screen.showClock = true;
                            SharedPreferences.Editor editor = JBV1App.defaultPrefs.edit();
                            editor.putBoolean("showClock", screen.showClock);
                            editor.apply();
                            screen.handler.post(screen.clockUpdater);
                        }
                        return;
                    }
                    if (command.contains("clock off")) {
                        if (screen.showClock) {
                            screen.showClock = false;
                            SharedPreferences.Editor editor2 = JBV1App.defaultPrefs.edit();
                            editor2.putBoolean("showClock", screen.showClock);
                            editor2.apply();
                        }
                        return;
                    }
                    if (command.contains("dimmer on")) {
                        if (!screen.dimAlertScreen) {
                            screen.dimAlertScreen = true;
                            SharedPreferences.Editor editor3 = JBV1App.defaultPrefs.edit();
                            editor3.putBoolean("dimAlertScreen", screen.dimAlertScreen);
                            editor3.apply();
                            screen.setDimmed(true);
                        }
                        return;
                    }
                    if (command.contains("dimmer off")) {
                        if (screen.dimAlertScreen) {
                            screen.dimAlertScreen = false;
                            SharedPreferences.Editor editor4 = JBV1App.defaultPrefs.edit();
                            editor4.putBoolean("dimAlertScreen", screen.dimAlertScreen);
                            editor4.apply();
                            // Removing pending dimRunnable posts before undimming keeps an already
                            // queued dim from running after the dimmer is turned off.
                            screen.handler.removeCallbacks(screen.dimRunnable);
                            screen.setDimmed(false);
                        }
                        return;
                    }
                    if (command.contains("brightness on")) {
                        if (!screen.brightnessOverride) {
                            screen.brightnessOverride = true;
                            // Override on applies getCurrentBrightness at once. Override off
                            // passes -1.0f to setBrightness. Both then persist brightnessOverride.
                            screen.setBrightness(screen.getCurrentBrightness());
                            SharedPreferences.Editor editor5 = JBV1App.defaultPrefs.edit();
                            editor5.putBoolean("brightnessOverride", screen.brightnessOverride);
                            editor5.apply();
                        }
                        return;
                    }
                    if (command.contains("brightness off")) {
                        if (screen.brightnessOverride) {
                            screen.brightnessOverride = false;
                            screen.setBrightness(-1.0f);
                            SharedPreferences.Editor editor6 = JBV1App.defaultPrefs.edit();
                            editor6.putBoolean("brightnessOverride", screen.brightnessOverride);
                            editor6.apply();
                        }
                        return;
                    }
                    // Traffic and heat map changes need screen.googleMap. Without it the flag is
                    // left alone and a Map not running toast appears. With a map, the flag and
                    // preference are saved before the map call, and a failing map call is
                    // swallowed, so the saved setting stays even if the map call fails.
                    if (command.contains("traffic on")) {
                        if (!screen.trafficEnabled) {
                            if (screen.googleMap != null) {
                                screen.trafficEnabled = true;
                                SharedPreferences.Editor editor7 = JBV1App.defaultPrefs.edit();
                                editor7.putBoolean("alertMapTraffic", screen.trafficEnabled);
                                editor7.apply();
                                try {
                                    screen.googleMap.setTrafficEnabled(screen.trafficEnabled);
                                } catch (Exception e3) {
                                }
                            } else {
                                screen.notifier.showToast("Map not running");
                            }
                        }
                        return;
                    }
                    if (command.contains("traffic off")) {
                        if (screen.trafficEnabled) {
                            if (screen.googleMap != null) {
                                screen.trafficEnabled = false;
                                SharedPreferences.Editor editor8 = JBV1App.defaultPrefs.edit();
                                editor8.putBoolean("alertMapTraffic", screen.trafficEnabled);
                                editor8.apply();
                                try {
                                    screen.googleMap.setTrafficEnabled(screen.trafficEnabled);
                                } catch (Exception e4) {
                                }
                            } else {
                                screen.notifier.showToast("Map not running");
                            }
                        }
                        return;
                    }
                    if (command.contains("heat map on")) {
                        if (!screen.heatMapEnabled) {
                            if (screen.googleMap != null) {
                                screen.heatMapEnabled = true;
                                SharedPreferences.Editor editor9 = JBV1App.defaultPrefs.edit();
                                editor9.putBoolean("alertHeatMapHR", screen.heatMapEnabled);
                                editor9.apply();
                                try {
                                    screen.updateHeatMap(screen.heatMapEnabled);
                                } catch (Exception e5) {
                                }
                            } else {
                                screen.notifier.showToast("Map not running");
                            }
                        }
                        return;
                    }
                    if (command.contains("heat map off")) {
                        if (screen.heatMapEnabled) {
                            if (screen.googleMap != null) {
                                screen.heatMapEnabled = false;
                                SharedPreferences.Editor editor10 = JBV1App.defaultPrefs.edit();
                                editor10.putBoolean("alertHeatMapHR", screen.heatMapEnabled);
                                editor10.apply();
                                try {
                                    screen.updateHeatMap(screen.heatMapEnabled);
                                } catch (Exception e6) {
                                }
                            } else {
                                screen.notifier.showToast("Map not running");
                            }
                        }
                        return;
                    }
                    // 3D mode values passed to setThreeDMode: on is 1, off is 0 and auto is 2.
                    if (command.contains("3d on")) {
                        screen.setThreeDMode(1);
                        return;
                    }
                    if (command.contains("3d off")) {
                        screen.setThreeDMode(0);
                        return;
                    }
                    if (command.contains("3d auto")) {
                        screen.setThreeDMode(2);
                        return;
                    }
                    // Hiding records mapHiddenAt from AppUtils.getElapsedRealtime before
                    // updateMapVisibility. Showing clears mapHidden and calls showMapView. Each
                    // acts only when mapVisible shows the change is needed.
                    if (command.contains("hide map")) {
                        if (screen.mapVisible) {
                            screen.showMap = false;
                            screen.mapHidden = true;
                            screen.mapHiddenAt = AppUtils.getElapsedRealtime();
                            screen.updateMapVisibility();
                        }
                        return;
                    }
                    if (command.contains("show map")) {
                        if (!screen.mapVisible) {
                            screen.showMap = true;
                            screen.mapHidden = false;
                            screen.showMapView();
                        }
                        return;
                    }
                    // mapOrientation is saved as a string preference. North switches to 1 only
                    // from 0. Heading or default switches back to 0 from any other value.
                    if (command.contains("orientation north")) {
                        if (screen.mapOrientation == 0) {
                            screen.mapOrientation = 1;
                            JBV1App.defaultPrefs.edit().putString("mapOrientation", String.valueOf(screen.mapOrientation)).apply();
                        }
                        return;
                    }
                    if (command.contains("orientation heading") || command.contains("orientation default")) {
                        if (screen.mapOrientation != 0) {
                            screen.mapOrientation = 0;
                            JBV1App.defaultPrefs.edit().putString("mapOrientation", String.valueOf(screen.mapOrientation)).apply();
                        }
                        return;
                    }
                    // Style words are checked in the order dark, satellite, terrain, hybrid,
                    // light, then toggle, and map to setMapStyle values 1, 2, 3, 4 and 0. A style
                    // phrase with none of these words falls to the next block, which handles next
                    // and previous only for "map style", not "map type".
                    if (command.contains("map style") || command.contains("map type")) {
                        if (command.contains("dark")) {
                            screen.setMapStyle(1);
                            return;
                        }
                        if (command.contains("satellite")) {
                            screen.setMapStyle(2);
                            return;
                        }
                        if (command.contains("terrain")) {
                            screen.setMapStyle(3);
                            return;
                        }
                        if (command.contains("hybrid")) {
                            screen.setMapStyle(4);
                            return;
                        }
                        if (command.contains("light")) {
                            screen.setMapStyle(0);
                            return;
                        }
                        if (command.contains("toggle")) {
                            screen.toggleMapStyle();
                            return;
                        }
                    }
                    if (command.contains("map style")) {
                        if (command.contains("next")) {
                            screen.nextMapStyle();
                            return;
                        }
                        if (command.contains("previous")) {
                            screen.previousMapStyle();
                            return;
                        }
                    }
                    // Reset or unlock resets the zoom first. Because that returns, "unlock" never
                    // reaches the lock test below, even though it contains "lock". The weather
                    // override words apply only with weather enabled, weather available and an
                    // overlay present.
                    if (command.contains("map range") || command.startsWith("range")) {
                        if (command.contains("reset") || command.contains("unlock")) {
                            screen.resetZoom();
                            return;
                        }
                        if (screen.weatherEnabled && screen.weatherAvailable && screen.weatherOverlay != null) {
                            if (command.contains("override on")) {
                                screen.weatherRangeOverride = true;
                                JBV1App.defaultPrefs.edit().putBoolean("alertMapWeatherRangeOverride", screen.weatherRangeOverride).apply();
                                return;
                            }
                            if (command.contains("override off")) {
                                screen.weatherRangeOverride = false;
                                JBV1App.defaultPrefs.edit().putBoolean("alertMapWeatherRangeOverride", screen.weatherRangeOverride).apply();
                                return;
                            }
                        }
                        // The number is the token just before a unit word, so the scan starts at
                        // index 2. "map range 5 miles" splits into map, range, 5, miles and gives
                        // 5 × 1600 = 8000, and "range 500 m" gives 500. A phrase containing lock
                        // writes lockedMapRange; otherwise it writes JBV1App.mapRange. If several
                        // unit tokens appear, the last valid one wins.
                        boolean lock = command.contains("lock");
                        String[] elements = command.split(" ");
                        boolean found = false;
                        for (int i = 2; i < elements.length; i++) {
                            if ("miles".equals(elements[i]) || "mile".equals(elements[i]) || "mi".equals(elements[i])) {
                                String text = elements[i - 1];
                                try {
                                    int val = Integer.parseInt(text);
                                    // Miles accept 1–250. A numeric value outside the limits is
                                    // ignored without a log, but found is still set, so the info
                                    // message shows the unchanged range.
                                    if (val >= 1 && val <= 250) {
                                        if (lock) {
                                            screen.lockedMapRange = val * 1600;
                                        } else {
                                            JBV1App.mapRange = val * 1600;
                                        }
                                    }
                                } catch (Exception e7) {
                                    // A non-numeric token falls back to parseNumberWord. A result
                                    // outside the limits is logged and skipped with continue,
                                    // leaving found unchanged.
                                    int val2 = parseNumberWord(text);
                                    if (val2 < 1 || val2 > 250) {
                                        Log.e("SpeechUtil", "bad miles number", e7);
                                        continue;
                                    }
                                    if (lock) {
                                        screen.lockedMapRange = val2 * 1600;
                                    } else {
                                        JBV1App.mapRange = val2 * 1600;
                                    }
                                }
                            } else if ("km".equals(elements[i])) {
                                // Kilometres multiply by 1000 with a 1–400 limit, so "range 10 km"
                                // gives 10000.
                                String text2 = elements[i - 1];
                                try {
                                    int val3 = Integer.parseInt(text2);
                                    if (val3 >= 1 && val3 <= 400) {
                                        if (lock) {
                                            screen.lockedMapRange = val3 * 1000;
                                        } else {
                                            JBV1App.mapRange = val3 * 1000;
                                        }
                                    }
                                } catch (Exception e8) {
                                    int val4 = parseNumberWord(text2);
                                    if (val4 < 1 || val4 > 400) {
                                        Log.e("SpeechUtil", "bad km number", e8);
                                        continue;
                                    }
                                    if (lock) {
                                        screen.lockedMapRange = val4 * 1000;
                                    } else {
                                        JBV1App.mapRange = val4 * 1000;
                                    }
                                }
                            } else if ("m".equals(elements[i]) || "meters".equals(elements[i])) {
                                // Meters are stored as spoken, limited to 100–10000, with the same
                                // lock rule.
                                String text3 = elements[i - 1];
                                try {
                                    int val5 = Integer.parseInt(text3);
                                    if (val5 >= 100 && val5 <= 10000) {
                                        if (lock) {
                                            screen.lockedMapRange = val5;
                                        } else {
                                            JBV1App.mapRange = val5;
                                        }
                                    }
                                } catch (Exception e9) {
                                    int val6 = parseNumberWord(text3);
                                    if (val6 < 100 || val6 > 10000) {
                                        Log.e("SpeechUtil", "bad meters number", e9);
                                        continue;
                                    }
                                    if (lock) {
                                        screen.lockedMapRange = val6;
                                    } else {
                                        JBV1App.mapRange = val6;
                                    }
                                }
                            } else {
                                // Tokens that are not unit words are skipped without setting
                                // found.
                                continue;
                            }
                            found = true;
                        }
                        // Without any usable unit token the phrase is not consumed and falls
                        // through to the remaining tests.
                        if (found) {
                            // Reports lockedMapRange for a lock phrase, otherwise JBV1App.mapRange.
                            screen.notifier.showInfo("Range = " + AppUtils.formatDistanceDecimal(lock ? screen.lockedMapRange : JBV1App.mapRange, screen.rangeUnitsMetric));
                            return;
                        }
                    }
                    // Speed calibration needs an OBD monitor that reports speed is available.
                    // Otherwise the phrase is consumed without effect.
                    if (command.contains("calibrate speed")) {
                        if (screen.obdMonitor != null && screen.obdMonitor.isSpeedAvailable()) {
                            screen.calibrateSpeed();
                        }
                        return;
                    }
                    // Recording commands run only on API level 29 or higher, and only when
                    // isRecording differs from the request.
                    if (command.contains("start recording")) {
                        if (Build.VERSION.SDK_INT >= 29 && !screen.isRecording()) {
                            screen.startRecording(0);
                        }
                        return;
                    }
                    if (command.contains("stop recording")) {
                        if (Build.VERSION.SDK_INT >= 29 && screen.isRecording()) {
                            screen.stopRecording();
                        }
                        return;
                    }
                    // The label is every token after the first standalone from or for token, so
                    // "record signals for test drive" gives "test drive". If from or for appear
                    // only inside a word, no token matches and the label stays empty. Without a
                    // carputerLink nothing happens.
                    if (command.contains("record signals")) {
                        if (screen.carputerLink != null) {
                            String label = "";
                            if (command.contains("from") || command.contains("for")) {
                                boolean start = false;
                                for (String sub : command.split(" ")) {
                                    if (!start) {
                                        if ("from".equals(sub) || "for".equals(sub)) {
                                            start = true;
                                        }
                                    } else {
                                        label = label + " " + sub;
                                    }
                                }
                                // trim removes the leading space that each appended token brings.
                                label = label.trim();
                            }
                            screen.startSignalRecording(label);
                        }
                        return;
                    }
                    // Reset is tested before on and calls setAverageSpeed(true) whatever the
                    // current state. On and off act only when averageSpeedOn differs.
                    if (command.contains("average speed reset")) {
                        screen.setAverageSpeed(true);
                        return;
                    }
                    if (command.contains("average speed on")) {
                        if (!screen.averageSpeedOn) {
                            screen.setAverageSpeed(true);
                        }
                        return;
                    }
                    if (command.contains("average speed off")) {
                        if (screen.averageSpeedOn) {
                            screen.setAverageSpeed(false);
                        }
                        return;
                    }
                    // Silent mode with off unmutes, and silent mode without off mutes. This test
                    // runs first, so "silent mode off" never reaches the mute branch.
                    if (command.contains("sound on") || (command.contains("silent mode") && command.contains("off"))) {
                        if (screen.soundMuted) {
                            screen.setSoundMuted(false);
                        }
                        return;
                    }
                    if (command.contains("sound off") || (command.contains("silent mode") && !command.contains("off"))) {
                        if (!screen.soundMuted) {
                            screen.setSoundMuted(true);
                        }
                        return;
                    }
                    if (command.equals("sound check")) {
                        screen.playSoundCheck();
                        return;
                    }
                    // Off is checked before on. Turning hands free off saves the flag, restarts
                    // voice listening, and then stops headset voice recognition, ignoring any
                    // error. Turning it on only saves the flag.
                    if (command.contains("hands") && command.contains("free")) {
                        if (command.contains("off")) {
                            if (screen.handsFreeEnabled) {
                                screen.handsFreeEnabled = false;
                                JBV1App.defaultPrefs.edit().putBoolean("voiceHandsFree", screen.handsFreeEnabled).apply();
                                screen.restartVoiceListening();
                                // Stop any voice recognition still running on the headset.
                                try {
                                    if (screen.bluetoothHeadset != null && screen.headsetDevice != null) {
                                        screen.bluetoothHeadset.stopVoiceRecognition(screen.headsetDevice);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            return;
                        }
                        if (command.contains("on")) {
                            if (!screen.handsFreeEnabled) {
                                screen.handsFreeEnabled = true;
                                JBV1App.defaultPrefs.edit().putBoolean("voiceHandsFree", screen.handsFreeEnabled).apply();
                            }
                            return;
                        }
                    }
                    // Overlay on requires gpsFixed, the overlay currently off, and
                    // overlayAvailable. Overlay off requires gpsFixed and the overlay currently
                    // on.
                    if (command.contains("overlay on")) {
                        if (JBV1App.gpsFixed && !screen.overlayEnabled && screen.overlayAvailable) {
                            screen.overlayEnabled = true;
                            JBV1App.defaultPrefs.edit().putBoolean("useOverlay", screen.overlayEnabled).apply();
                        }
                        return;
                    }
                    if (command.contains("overlay off")) {
                        if (JBV1App.gpsFixed && screen.overlayEnabled) {
                            screen.overlayEnabled = false;
                            JBV1App.defaultPrefs.edit().putBoolean("useOverlay", screen.overlayEnabled).apply();
                        }
                        return;
                    }
                    // Weather on saves weatherInfo, starts updates, then refreshes the view.
                    // Weather off stops updates before the refresh.
                    if (command.contains("weather on")) {
                        if (!screen.weatherEnabled) {
                            screen.weatherEnabled = true;
                            JBV1App.defaultPrefs.edit().putBoolean("weatherInfo", screen.weatherEnabled).apply();
                            screen.startWeatherUpdates();
                            screen.refreshWeatherView();
                        }
                        return;
                    }
                    if (command.contains("weather off")) {
                        if (screen.weatherEnabled) {
                            screen.weatherEnabled = false;
                            JBV1App.defaultPrefs.edit().putBoolean("weatherInfo", screen.weatherEnabled).apply();
                            screen.stopWeatherUpdates();
                            screen.refreshWeatherView();
                        }
                        return;
                    }
                    // Inset map on always sets weatherInset. If weather was off, it is enabled
                    // too: both flags are saved in one edit and updates start. If weather was
                    // already on, only weatherInset is saved and refreshInset runs.
                    if (command.contains("inset map on")) {
                        screen.weatherInset = true;
                        if (!screen.weatherEnabled) {
                            screen.weatherEnabled = true;
                            JBV1App.defaultPrefs.edit().putBoolean("weatherInfo", screen.weatherEnabled).putBoolean("weatherInset", screen.weatherInset).apply();
                            screen.startWeatherUpdates();
                            screen.refreshWeatherView();
                        } else {
                            JBV1App.defaultPrefs.edit().putBoolean("weatherInset", screen.weatherInset).apply();
                            screen.refreshInset();
                        }
                        return;
                    }
                    if (command.contains("inset map off")) {
                        if (screen.weatherInset) {
                            screen.weatherInset = false;
                            JBV1App.defaultPrefs.edit().putBoolean("weatherInset", screen.weatherInset).apply();
                            screen.hideInset();
                        }
                        return;
                    }
                    // insetZoom moves one step per command: zoom in acts only below 7 and zoom out
                    // only above 3. The camera call is wrapped, so a null or failing googleMap
                    // still leaves the new insetZoom value in place.
                    if (command.contains("inset map zoom in")) {
                        if (screen.insetZoom < 7) {
                            screen.insetZoom++;
                            try {
                                screen.googleMap.moveCamera(CameraUpdateFactory.zoomTo(screen.insetZoom));
                            } catch (Exception e11) {
                            }
                        }
                        return;
                    }
                    if (command.contains("inset map zoom out")) {
                        if (screen.insetZoom > 3) {
                            screen.insetZoom--;
                            try {
                                screen.googleMap.moveCamera(CameraUpdateFactory.zoomTo(screen.insetZoom));
                            } catch (Exception e12) {
                            }
                        }
                        return;
                    }
                    // Exact app names launch the matching package through launchApp with false.
                    // "ways" is accepted as well as "waze".
                    if (command.equals("google maps")) {
                        screen.launchApp("com.google.android.apps.maps", false);
                        return;
                    }
                    if (command.equals("waze") || command.equals("ways")) {
                        screen.launchApp("com.waze", false);
                        return;
                    }
                    if (command.equals("alp")) {
                        screen.launchApp("com.alpriority.alpconnect", false);
                        return;
                    }
                    // A split screen phrase naming an app opens that app only when not already in
                    // multi-window mode. The bare phrase calls setSplitScreen(true).
                    if (command.contains("split screen")) {
                        if (command.contains("google maps")) {
                            if (!screen.isInMultiWindowMode()) {
                                screen.launchSplitScreen("com.google.android.apps.maps");
                            }
                            return;
                        }
                        if (command.contains("waze") || command.contains("ways")) {
                            if (!screen.isInMultiWindowMode()) {
                                screen.launchSplitScreen("com.waze");
                            }
                            return;
                        }
                        if (command.contains("alp")) {
                            if (!screen.isInMultiWindowMode()) {
                                screen.launchSplitScreen("com.alpriority.alpconnect");
                            }
                            return;
                        }
                        if (command.equals("split screen")) {
                            screen.setSplitScreen(true);
                            return;
                        }
                        // Unhandled command: stop checking further results.
                        break;
                    }
                    // Any phrase containing nav, which covers navigation, opens navigation when
                    // navEnabled. The fuel words open the fuel view when fuelEnabled. Both are
                    // consumed even when disabled.
                    if (command.contains("nav") || command.contains("navigation")) {
                        if (screen.navEnabled) {
                            screen.navigate();
                        }
                        return;
                    }
                    if (command.contains("fuel") || command.contains("gas") || command.contains("charge") || command.contains("charging")) {
                        if (screen.fuelEnabled) {
                            screen.showFuel();
                        }
                        return;
                    }
                    // Carputer can be enabled only when its GPS or aircraft input is already
                    // selected. "computer" is accepted in place of "carputer" throughout.
                    if (command.contains("carputer on") || command.contains("computer on")) {
                        if (!screen.carputerEnabled && (screen.carputerGps || screen.carputerAdsb)) {
                            screen.carputerEnabled = true;
                            JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", screen.carputerEnabled).apply();
                            screen.enableCarputer();
                        }
                        return;
                    }
                    if (command.contains("carputer off") || command.contains("computer off")) {
                        if (screen.carputerEnabled) {
                            screen.carputerEnabled = false;
                            JBV1App.defaultPrefs.edit().putBoolean("carputerEnabled", screen.carputerEnabled).apply();
                            screen.disableCarputer();
                        }
                        return;
                    }
                    // These sub-commands run only while the carputer is enabled. When a carputer
                    // phrase cannot be acted on, the branches break out of the candidate loop and
                    // end in handleUnrecognized instead of trying other candidates.
                    if (screen.carputerEnabled) {
                        // Carputer GPS on needs a ready link status, and off needs
                        // screen.gpsAvailable. Reset or restart reconnects only when carputer GPS
                        // is in use and the link is ready. Any other wording breaks out of the
                        // loop.
                        if (command.contains("carputer gps") || command.contains("computer gps")) {
                            if (command.contains("on")) {
                                if (!screen.carputerGps && screen.carputerLink != null && screen.carputerLink.getStatus().isReady()) {
                                    screen.carputerGps = true;
                                    JBV1App.defaultPrefs.edit().putBoolean("carputerGps", screen.carputerGps).apply();
                                }
                                return;
                            }
                            if (command.contains("off")) {
                                if (screen.carputerGps && screen.gpsAvailable) {
                                    screen.carputerGps = false;
                                    JBV1App.defaultPrefs.edit().putBoolean("carputerGps", screen.carputerGps).apply();
                                }
                                return;
                            }
                            if (!command.contains("reset") && !command.contains("restart")) {
                                break;
                            }
                            if (screen.carputerGps && screen.carputerLink != null && screen.carputerLink.getStatus().isReady()) {
                                screen.carputerLink.reconnect();
                            }
                            return;
                        }
                        // Aircraft on requires a link whose status reports support, and off
                        // requires adsbAvailable. Both call updateCarputerAdsb after saving the
                        // flag.
                        if (command.contains("carputer aircraft") || command.contains("computer aircraft")) {
                            if (command.contains("on")) {
                                if (!screen.carputerAdsb && screen.carputerLink != null && screen.carputerLink.getStatus().isSupported()) {
                                    screen.carputerAdsb = true;
                                    JBV1App.defaultPrefs.edit().putBoolean("carputerAdsb", screen.carputerAdsb).apply();
                                    screen.updateCarputerAdsb();
                                }
                                return;
                            }
                            if (command.contains("off")) {
                                if (screen.carputerAdsb && screen.adsbAvailable) {
                                    screen.carputerAdsb = false;
                                    JBV1App.defaultPrefs.edit().putBoolean("carputerAdsb", screen.carputerAdsb).apply();
                                    screen.updateCarputerAdsb();
                                }
                                return;
                            }
                            break;
                        }
                        // Shell commands are sent only when the carputer is ready, connected and
                        // not busy, and the output reaches the callbacks above. If the link cannot
                        // take a command, the loop breaks to handleUnrecognized.
                        if (command.equals("reboot carputer") || command.equals("carputer reboot") || command.equals("reboot computer") || command.equals("computer reboot")) {
                            if (screen.carputerReady && screen.carputerLink != null && screen.carputerLink.isConnected() && !screen.carputerLink.isBusy()) {
                                screen.carputerLink.runCommand("sudo reboot", output -> onRebootOutput(screen, output));
                                return;
                            }
                            break;
                        }
                        if (command.equals("carputer cpu") || command.equals("computer cpu")) {
                            if (screen.carputerReady && screen.carputerLink != null && screen.carputerLink.isConnected() && !screen.carputerLink.isBusy()) {
                                // The shell line takes two vmstat samples one second apart and
                                // keeps the last line, because vmstat's first line reports
                                // averages since boot. Column 15 is read as idle, so utilization
                                // is 100 minus idle. The thermal zone value is divided by 1000 to
                                // speak whole degrees.
                                screen.carputerLink.runCommand("( idle=`vmstat 1 2 | tail -1 | awk '{print $15}'`; temp=$(</sys/class/thermal/thermal_zone0/temp); echo \"CPU temperature is $((temp/1000)) degrees celsius and utilization is $((100-idle)) percent.\" )", output -> onCpuOutput(screen, output));
                                return;
                            }
                            break;
                        }
                        // Status needs only a carputerLink object, not a ready or connected link.
                        if (command.equals("carputer status") || command.equals("computer status")) {
                            if (screen.carputerLink != null) {
                                screen.showCarputerStatus();
                                return;
                            }
                            break;
                        }
                    }
                    // Radar and display commands are skipped while ignoreGeneralCommands is set.
                    // Such phrases then end in handleUnrecognized unless another candidate
                    // matches.
                    if (!screen.ignoreGeneralCommands) {
                        if (command.contains("auto volume on")) {
                            // Auto volume needs DisplayCallback.v1Version of at least 4.1027 and
                            // changes only when autoVolumeOn differs.
                            if (DisplayCallback.v1Version >= 4.1027f && !screen.autoVolumeOn) {
                                screen.setAutoVolume(true, true, false, true);
                            }
                            return;
                        }
                        if (command.contains("auto volume off")) {
                            if (DisplayCallback.v1Version >= 4.1027f && screen.autoVolumeOn) {
                                screen.setAutoVolume(false, true, false, true);
                            }
                            return;
                        }
                        // Snoozing holds screen.snoozeLock while it checks and uses selectedAlert.
                        // Any failure in snoozing or showing the status is swallowed.
                        if (command.equals("snooze")) {
                            synchronized (screen.snoozeLock) {
                                if (screen.selectedAlert != null) {
                                    try {
                                        screen.snoozeAlert(screen.selectedAlert);
                                        screen.notifier.showStatus(screen.selectedAlert.frequencyText + " SNOOZED");
                                    } catch (Exception e13) {
                                    }
                                }
                            }
                            return;
                        }
                        if (command.contains("rssi on")) {
                            try {
                                // RSSI monitoring turns on only when JBV1App.v1Device exists and
                                // getType returns 2. Off always clears the flag and empties
                                // statusText.
                                if (!screen.rssiMonitor && JBV1App.v1Device != null && JBV1App.v1Device.getType() == 2) {
                                    screen.rssiMonitor = true;
                                    JBV1App.defaultPrefs.edit().putBoolean("leRssiMonitor", screen.rssiMonitor).apply();
                                }
                            } catch (Exception e14) {
                            }
                            return;
                        }
                        if (command.contains("rssi off")) {
                            screen.rssiMonitor = false;
                            JBV1App.defaultPrefs.edit().putBoolean("leRssiMonitor", screen.rssiMonitor).apply();
                            try {
                                TextView textView = screen.statusText;
                                if (textView != null) {
                                    textView.setText("");
                                }
                            } catch (Exception e15) {
                            }
                            return;
                        }
                        if (command.contains("k verify on") || command.contains("k verifier on")) {
                            // Turning k verify on calls stopListening and then startListening
                            // while not listening; turning it off only stops listening.
                            if (!screen.listening) {
                                screen.stopListening();
                                screen.startListening();
                            }
                            return;
                        }
                        // Off stops listening only when screen.listening is set.
                        if (command.contains("k verify off") || command.contains("k verifier off")) {
                            if (screen.listening) {
                                screen.stopListening();
                            }
                            return;
                        }
                        // Laser and the k and x band commands call their setters on every match
                        // without checking the current state.
                        if (command.contains("laser on")) {
                            screen.setLaserEnabled(true);
                            return;
                        }
                        if (command.contains("laser off")) {
                            screen.setLaserEnabled(false);
                            return;
                        }
                        // Ka sensitivity needs v1Version of at least 4.1032. Full or high sets
                        // Full, original or medium sets Original, and relax or low sets Relaxed.
                        // Other ka band phrases fall through, and they never match the k band
                        // tests because those expect "k band".
                        if (DisplayCallback.v1Version >= 4.1032f && command.contains("ka band")) {
                            if (command.contains("full") || command.contains("high")) {
                                screen.setKaSensitivity(V19UserSettings.KaSensitivity.Full);
                                return;
                            }
                            if (command.contains("original") || command.contains("medium")) {
                                screen.setKaSensitivity(V19UserSettings.KaSensitivity.Original);
                                return;
                            }
                            if (command.contains("relax") || command.contains("low")) {
                                screen.setKaSensitivity(V19UserSettings.KaSensitivity.Relaxed);
                                return;
                            }
                        }
                        if (command.contains("k band on")) {
                            screen.setKBandEnabled(true);
                            return;
                        }
                        if (command.contains("k band off")) {
                            screen.setKBandEnabled(false);
                            return;
                        }
                        if (command.contains("x band on")) {
                            screen.setXBandEnabled(true);
                            return;
                        }
                        if (command.contains("x band off")) {
                            screen.setXBandEnabled(false);
                            return;
                        }
                        // BSM plus and resting display need v1Version of at least 4.1035 and work
                        // through toggles. Each toggle is called only when the current state
                        // differs from the request, and off is tested before on.
                        if (DisplayCallback.v1Version >= 4.1035f) {
                            if (command.contains("bsm plus")) {
                                if (command.contains("off")) {
                                    if (screen.bsmPlus) {
                                        screen.toggleBsmPlus();
                                    }
                                    return;
                                }
                                if (command.contains("on")) {
                                    if (!screen.bsmPlus) {
                                        screen.toggleBsmPlus();
                                    }
                                    return;
                                }
                            } else if (command.contains("resting display")) {
                                if (command.contains("off")) {
                                    if (screen.restingDisplay) {
                                        screen.toggleRestingDisplay();
                                    }
                                    return;
                                }
                                if (command.contains("on")) {
                                    if (!screen.restingDisplay) {
                                        screen.toggleRestingDisplay();
                                    }
                                    return;
                                }
                            }
                        }
                        // Any phrase containing mute logs a user mute event and mutes the current
                        // alerts.
                        if (command.contains("mute")) {
                            AppUtils.logEvent("v1 user mute", "voice control", 0);
                            screen.muteAlerts(false, false);
                            return;
                        }
                        // The autoModeLabel color reflects auto mode. Auto mode off and each
                        // manual logic mode below write the same color value.
                        if (command.contains("auto mode on")) {
                            screen.autoModeOn = true;
                            TextView textView2 = screen.autoModeLabel;
                            if (textView2 != null) {
                                textView2.setTextColor(-16728064);
                            }
                            return;
                        }
                        if (command.contains("auto mode off")) {
                            screen.autoModeOn = false;
                            TextView textView3 = screen.autoModeLabel;
                            if (textView3 != null) {
                                textView3.setTextColor(1619034240);
                            }
                            return;
                        }
                        // Display on and off set v1DisplayMode to 9 and call setV1Display only
                        // when DisplayCallback.isDisplayOn differs. Auto and sensor just store 2
                        // and 3.
                        if (command.contains("v1 display on")) {
                            screen.v1DisplayMode = 9;
                            if (!DisplayCallback.isDisplayOn()) {
                                screen.setV1Display(true, true);
                            }
                            return;
                        }
                        if (command.contains("v1 display off")) {
                            screen.v1DisplayMode = 9;
                            if (DisplayCallback.isDisplayOn()) {
                                screen.setV1Display(false, true);
                            }
                            return;
                        }
                        if (command.contains("v1 display auto")) {
                            screen.v1DisplayMode = 2;
                            return;
                        }
                        if (command.contains("v1 display sensor")) {
                            screen.v1DisplayMode = 3;
                            return;
                        }
                        // Logic mode phrases are exact and are ignored while modeChangePending is
                        // set. Each turns auto mode off first, then asks JBV1App.radarManager for
                        // the new mode, whose result goes to the matching callback above.
                        if (command.equals("advanced logic mode")) {
                            if (!screen.modeChangePending) {
                                screen.autoModeOn = false;
                                TextView textView4 = screen.autoModeLabel;
                                if (textView4 != null) {
                                    textView4.setTextColor(1619034240);
                                }
                                JBV1App.radarManager.setMode(V1Mode.AdvancedLogic, output -> onAdvancedLogicModeSet(screen, output));
                            }
                            return;
                        }
                        if (command.equals("logic mode")) {
                            if (!screen.modeChangePending) {
                                screen.autoModeOn = false;
                                TextView textView5 = screen.autoModeLabel;
                                if (textView5 != null) {
                                    textView5.setTextColor(1619034240);
                                }
                                JBV1App.radarManager.setMode(V1Mode.LogicKa, output -> onLogicModeSet(screen, output));
                            }
                            return;
                        }
                        if (command.equals("all bogeys mode")) {
                            if (!screen.modeChangePending) {
                                screen.autoModeOn = false;
                                TextView textView6 = screen.autoModeLabel;
                                if (textView6 != null) {
                                    textView6.setTextColor(1619034240);
                                }
                                JBV1App.radarManager.setMode(V1Mode.AllBogeysKKa, output -> onAllBogeysModeSet(screen, output));
                            }
                            return;
                        }
                        // Mini display on and off set and save miniV1Display without checking the
                        // current value.
                        if (command.contains("mini display on")) {
                            screen.miniV1Display = true;
                            JBV1App.defaultPrefs.edit().putBoolean("miniV1Display", screen.miniV1Display).apply();
                            return;
                        }
                        if (command.contains("mini display off")) {
                            screen.miniV1Display = false;
                            JBV1App.defaultPrefs.edit().putBoolean("miniV1Display", screen.miniV1Display).apply();
                            return;
                        }
                        if (command.equals("push sweeps") || command.equals("push profile")) {
                            screen.pushSweeps();
                            return;
                        }
                        // Custom frequencies checks on before off. A phrase with neither falls
                        // through.
                        if (command.contains("custom frequencies")) {
                            if (command.contains("on")) {
                                screen.setCustomFrequencies(true);
                                return;
                            }
                            if (command.contains("off")) {
                                screen.setCustomFrequencies(false);
                                return;
                            }
                        }
                        if (command.contains("recall alerts") || command.contains("alert recall")) {
                            // Recall passes 15 and true to recallAlerts.
                            screen.recallAlerts(15, true);
                            return;
                        }
                    }
                }
            }
            // Reached when the list was null or empty, when every candidate fell through, or after
            // a break. The current unrecognizedCount is passed along.
            screen.handleUnrecognized(screen.unrecognizedCount);
        } catch (Exception e18) {
            Log.e("SpeechUtil", "speech results parsing error", e18);
        }
    }
}
