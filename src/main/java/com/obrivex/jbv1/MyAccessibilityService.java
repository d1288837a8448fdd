/*
 * Runs as an accessibility service that turns announcement events posted by this same package into
 * global system actions (split screen, lock screen, screenshot) or a support report, and answers
 * each with a local broadcast. onCreate must obtain the LocalBroadcastManager first, because until
 * then sendAction drops every result. Each action method calls performGlobalAction, counts an
 * exception as failure, and picks a success or failure action string from the returned boolean.
 */
package com.obrivex.jbv1;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyAccessibilityService extends AccessibilityService {

    /**
     * Stays null until onCreate runs, and sendAction checks it, so results produced before then
     * are not sent.
     */
    LocalBroadcastManager broadcaster = null;

    /**
     * Broadcasts an Intent that carries only the action string, within this app's process through
     * LocalBroadcastManager; a null action or a missing broadcaster sends nothing, and any failure
     * is logged instead of thrown.
     */
    private void sendAction(String action) {
        try {
            if ((action != null) && (broadcaster != null)) {
                Intent intent = new Intent(action);
                broadcaster.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("AccSvc", "error", e);
        }
    }

    public void lockScreen() {
        // The lock-screen global action exists only from API 28, so older devices get the
        // not_supported reply and no attempt is made.
        if (Build.VERSION.SDK_INT >= 28) {
            boolean result = false;

            // An exception leaves result false, so the caller still gets the not-locked reply
            // instead of silence.
            try {
                result = performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
            } catch (Exception e) {
            }
            sendAction(result ? "com.example.jbv1.intent.action.acc.screen_locked"
                    : "com.example.jbv1.intent.action.acc.screen_not_locked");
        } else {
            sendAction("com.example.jbv1.intent.action.acc.not_supported");
        }
    }

    public void takeScreenshot() {
        // Same API 28 gate as lockScreen, because the screenshot global action also starts at that
        // level.
        if (Build.VERSION.SDK_INT >= 28) {
            boolean result = false;

            try {
                result = performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            } catch (Exception e) {
            }
            sendAction(result ? "com.example.jbv1.intent.action.acc.screen_shot"
                    : "com.example.jbv1.intent.action.acc.screen_not_shot");
        } else {
            sendAction("com.example.jbv1.intent.action.acc.not_supported");
        }
    }

    /**
     * Answers action code 0 with the supported reply at any API level, so a receiver learns that
     * its events reach this service.
     */
    public void reportSupported() {
        sendAction("com.example.jbv1.intent.action.acc.supported");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.e("AccSvc", "onAccessibilityEvent");

        try {
            // Commands from this app arrive as announcement events; the event's action selects the command
            if ((event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) &&
                    getPackageName().equals(event.getPackageName().toString())) {
                Log.e("AccSvc", "event = " + event);

                // An action value other than 0 to 3 matches no branch and produces no broadcast.
                if (event.getAction() == 2) {
                    splitScreen();
                } else if (event.getAction() == 1) {
                    lockScreen();
                } else if (event.getAction() == 3) {
                    takeScreenshot();
                } else if (event.getAction() == 0) {
                    reportSupported();
                }
            }
        } catch (Exception e) {
            // Any exception, including one raised while reading the event's package name, is only
            // logged, and the event gets no reply.
            Log.e("AccSvc", "error", e);
        }
    }

    @Override
    public void onCreate() {
        // This must happen before events arrive, since sendAction does nothing while broadcaster
        // is null.
        broadcaster = LocalBroadcastManager.getInstance(this.getApplicationContext());
    }

    @Override
    public void onInterrupt() {
        Log.i("AccSvc", "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        Log.i("AccSvc", "onServiceConnected");
    }

    /**
     * Attempts the split-screen toggle at any API level; success and failure each have their own
     * reply, and an exception counts as failure.
     */
    public void splitScreen() {
        Log.e("AccSvc", "splitting the screen");
        boolean result = false;

        try {
            result = performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
        } catch (Exception e) {
        }
        Log.e("AccSvc", "split screen success = " + result);
        sendAction(result ? "com.example.jbv1.intent.action.acc.screen_split"
                : "com.example.jbv1.intent.action.acc.screen_not_split");
    }
}
