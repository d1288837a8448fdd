/*
 * Talks to the app.sabre.wzsabre plug-in through explicit broadcasts. The constructor checks that
 * the package is installed, registers responseReceiver for the handshake reply action, and sends a
 * HANDSHAKE message that names that action. The reply's JSON says which report, confirm, discard
 * and shutdown actions the plug-in accepts, plus its name and version. The receiver stores these,
 * notifies the ResponseListener and unregisters itself. Each send method returns false without
 * sending if the reply did not announce its action, so sends only take effect after the handshake
 * reply has arrived.
 */
package com.obrivex.jbv1;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class SabreClient {

    private final Context context;
    private ComponentName pluginComponent = null;

    /**
     * Set only in the constructor from the install check; sendMessage refuses to send while it is
     * false.
     */
    private boolean available = false;

    private boolean reportEnabled = false;
    private boolean confirmEnabled = false;
    private boolean discardEnabled = false;
    private boolean shutdownEnabled = false;

    private String responseAction = null;
    private String reportAction = null;
    private String confirmAction = null;
    private String discardAction = null;
    private String shutdownAction = null;

    String pluginName = null;

    String pluginVersionText = null;
    float pluginVersion = 0;

    private boolean responseReceived = false;
    private ResponseListener listener = null;

    /**
     * Tests one bit with an unsigned shift, so bit 31 of a negative int also works. For example,
     * bits 5 (binary 101) has bit 2 set and bit 1 clear.
     */
    static boolean isBitSet(int bits, int bit) {

        return ((bits >>> bit) & 1) != 0;
    }

    static boolean isPluginInstalled(Context context) {

        return JBV1Util.getApplicationInfoOrNull(context, "app.sabre.wzsabre") != null;
    }

    BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("Sabre", "received intent for action : " + intent.getAction());

            // Only the first reply that parses is processed. A reply that lacks data or fails to
            // parse leaves responseReceived false and the receiver registered, so a later reply
            // can still be handled.
            if (!responseReceived) {

                if (intent.hasExtra("data")) {

                    String data = intent.getStringExtra("data");

                    if (data != null) {

                        try {

                            JSONObject json = new JSONObject(data);

                            // Each action key that is present stores the action name and enables
                            // the matching send method. An absent key leaves that send method
                            // returning false.
                            if (json.has("report_action")) {

                                reportAction = json.getString("report_action");
                                reportEnabled = true;
                            }

                            if (json.has("confirm_action")) {

                                confirmAction = json.getString("confirm_action");
                                confirmEnabled = true;
                            }

                            if (json.has("discard_action")) {

                                discardAction = json.getString("discard_action");
                                discardEnabled = true;
                            }

                            if (json.has("shutdown_action")) {

                                shutdownAction = json.getString("shutdown_action");
                                shutdownEnabled = true;
                            }

                            if (json.has("name")) {

                                pluginName = json.getString("name");
                            }

                            if (json.has("version")) {

                                pluginVersionText = json.getString("version");

                                if (pluginVersionText != null &&
                                    !pluginVersionText.isEmpty()) {

                                    // A version such as "1.5" parses to 1.5. One that is not a
                                    // plain float, such as "1.2.3", sets pluginVersion to 0.
                                    try {

                                        pluginVersion = Float.parseFloat(pluginVersionText);
                                    } catch (Exception e) {

                                        pluginVersion = 0;
                                    }
                                }
                            }

                            Log.i("Sabre", String.valueOf(pluginName));
                            Log.i("Sabre",String.valueOf(pluginVersionText));
                            Log.i("Sabre",String.valueOf(reportAction));
                            Log.i("Sabre",String.valueOf(confirmAction));
                            Log.i("Sabre",String.valueOf(discardAction));
                            Log.i("Sabre",String.valueOf(shutdownAction));

                            // The listener runs before responseReceived is set. If it throws, the
                            // outer catch logs the error and the receiver stays registered.
                            if (listener != null) {

                                listener.onResponse(SabreClient.this, pluginVersionText);
                            }

                            responseReceived = true;

                            // This is the only place the registration made in the constructor is
                            // released. If no reply is ever processed, the receiver stays
                            // registered with this context.
                            SabreClient.this.context.unregisterReceiver(responseReceiver);
                        } catch (Exception e) {

                            Log.e("Sabre", "error parsing response data", e);
                        }
                    } else {

                        Log.e("Sabre", "response data extra is null");
                    }
                } else {

                    Log.e("Sabre", "response did not include a data extra");
                }
            }
        }
    };

    SabreClient(Context context, ResponseListener listener) {

        this.context = context;
        this.listener = listener;

        available = isPluginInstalled(context);

        if (available) {

            // From API 33, a receiver registered at run time must declare whether other apps may
            // reach it. RECEIVER_EXPORTED is needed here because the reply comes from the
            // plug-in's package.
            if (Build.VERSION.SDK_INT >= 33) {

                context.registerReceiver(responseReceiver, new IntentFilter("com.obrivex.jbv1.intent.action.sabre.handshake"), Context.RECEIVER_EXPORTED);
            } else {

                context.registerReceiver(responseReceiver, new IntentFilter("com.obrivex.jbv1.intent.action.sabre.handshake"));
            }

            pluginComponent = new ComponentName("app.sabre.wzsabre", "app.sabre.wzsabre.MainBroadcastReceiver");

            Log.i("Sabre", "*** contacting Sabre plug-in");

            // The payload carries the reply action so the plug-in answers with the same action the
            // filter above listens for.
            sendMessage("app.sabre.wzsabre.HANDSHAKE", "{ \"protocol_version\": 1, \"response_action\": \"com.obrivex.jbv1.intent.action.sabre.handshake\" }");
        } else {

            Log.e("Sabre", "package app.sabre.wzsabre is not installed");
        }
    }

    private boolean sendMessage(String actionName, String data) {

        if (available) {

            Intent intent = new Intent();

            intent.setAction(actionName);

            intent.putExtra("data", data);

            // Lets the broadcast reach the plug-in even while its package is stopped, and
            // setComponent below makes the intent explicit to that receiver class.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            intent.setComponent(pluginComponent);

            context.sendBroadcast(intent);

            return true;
        } else {

            Log.e("Sabre", "package app.sabre.wzsabre is not installed");

            return false;
        }
    }

    boolean sendConfirm(double latitude, double longitude, String alert_uuid) {

        if (confirmEnabled) {

            // Coordinates are formatted with Locale.US so the decimal separator is a point on
            // every device, with six decimals: 51.5 becomes 51.500000. The alert id is placed
            // inside quotes as given.
            String data = "{ \"lat\": " + String.format(Locale.US, "%.6f", latitude) + ", " +
                    "\"lon\": " + String.format(Locale.US, "%.6f", longitude) + ", " +
                    "\"alert_id\": \"" + alert_uuid + "\" }";

            return sendMessage(confirmAction, data);
        }

        return false;
    }

    boolean sendDiscard(double latitude, double longitude, String alert_uuid) {

        if (discardEnabled) {

            String data = "{ \"lat\": " + String.format(Locale.US, "%.6f", latitude) +", " +
                    "\"lon\": " + String.format(Locale.US, "%.6f", longitude) +", " +
                    "\"alert_id\": \"" + alert_uuid +"\" }";

            return sendMessage(discardAction, data);
        }

        return false;
    }

    boolean isAvailable() {

        return this.available;
    }

    void sendShutdown() {

        if (shutdownEnabled) {

            Log.i("Sabre", "*** shutting down");

            // The shutdown message carries an empty data extra.
            sendMessage(shutdownAction, "");
        } else {

            Log.e("Sabre", "*** shutdown not enabled!");
        }
    }

    boolean sendReport(double latitude, double longitude, double heading, double altitude, String type, boolean is_opposite) {

        if (this.reportEnabled) {

            // Heading and altitude get one decimal (an altitude of 12 is sent as 12.0),
            // is_opposite is written as a JSON boolean, and time_delta_s is fixed at 3.
            String data = "{ \"lat\": " + String.format(Locale.US, "%.6f", latitude) + ", " +
                    "\"lon\": " + String.format(Locale.US, "%.6f", longitude) + ", " +
                    "\"heading_deg\": " + String.format(Locale.US, "%.1f", heading)+", " +
                    "\"altitude_m\": " + String.format(Locale.US, "%.1f", altitude)+", " +
                    "\"type\": \"" + type+"\", \"is_opposite\": " + (is_opposite ? "true" : "false") + ", \"time_delta_s\": 3 }";

            return sendMessage(reportAction, data);
        }

        return false;
    }

    /**
     * Called from the receiver with the reply's version text, which is null if the reply had no
     * version key.
     */
    interface ResponseListener {

        void onResponse(SabreClient client, String pluginVersion);
    }
}
