/*
 * Holds one speech request, either an AlertRecord2 or plain text, with a priority, its creation
 * time from JBV1Util.getElapsedRealtime and an optional completion callback. Each constructor sets
 * every field: alert is null for text requests, text is null for alert requests, and label is null
 * in all three.
 */
package com.obrivex.jbv1;

import android.util.Log;

public class SpeakRecord {
    long createdAt;
    AlertRecord2 alert;
    String text;
    int priority;
    String label;
    SpeakCallback callback;

    /**
     * Only the text-with-callback constructor sets a callback; the other two leave it null.
     */
    interface SpeakCallback {
        void onSpeakComplete();
    }

    /**
     * Speak a V1 alert
     */
    SpeakRecord(AlertRecord2 alert,  int priority) {
        this.createdAt = JBV1Util.getElapsedRealtime();
        this.alert = alert;
        this.text = null;
        this.priority = priority;
        this.label = null;
        this.callback = null;
        // Logged only when extra debug logging is on; text requests log the text itself.
        if (JBV1App.extraDebugLogging) Log.d("SpeakRecord", "speakRecord created for V1 alert");
    }

    /**
     * Speak arbitrary text along with a callback
     *
     * @param text to speak
     */
    SpeakRecord(String text, int priority, SpeakCallback callback) {
        this.createdAt = JBV1Util.getElapsedRealtime();
        this.alert = null;
        this.text = text;
        this.priority = priority;
        this.label = null;
        this.callback = callback;
        if (JBV1App.extraDebugLogging) Log.d("SpeakRecord", "speakRecord created for text: " + text);
    }

    /**
     * Speak arbitrary text
     *
     * @param text to speak
     */
    SpeakRecord(String text, int priority) {
        this.createdAt = JBV1Util.getElapsedRealtime();
        this.alert = null;
        this.text = text;
        this.priority = priority;
        this.label = null;
        this.callback = null;
        if (JBV1App.extraDebugLogging) Log.d("SpeakRecord", "speakRecord created for text: " + text);
    }

}
