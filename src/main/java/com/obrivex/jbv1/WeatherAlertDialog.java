/*
 * Shows a WeatherAlert in an AlertDialogWindow tied to the V1Screen, so key presses still reach
 * the screen. The text views show the alert's event, headline, area and time until onset. The
 * speak and instructions buttons read aloud through screen.speak and set alert.spoken. Dismiss
 * stops text-to-speech only if this alert was spoken, then closes the dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class WeatherAlertDialog {

    static void show(final V1Screen screen, WeatherAlert alert) {
        AlertDialogWindow dialog = new AlertDialogWindow(screen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(R.layout.weather_alert);

        final TextView title = dialog.findViewById(R.id.alert_title);
        final TextView summary = dialog.findViewById(R.id.summary);
        final TextView location = dialog.findViewById(R.id.location);
        final LinearLayout instrButton = dialog.findViewById(R.id.instr_button);
        final TextView time = dialog.findViewById(R.id.time);
        final ImageButton speak = dialog.findViewById(R.id.speak_button);
        final ImageButton bdismiss = dialog.findViewById(R.id.dismiss_button);

        // The instructions button is hidden when there is no text, so onInstructionsClicked never
        // sees a null or empty instruction.
        if (alert.instruction==null || alert.instruction.isEmpty()) {
            instrButton.setVisibility(View.GONE);
        } else {
            instrButton.setOnClickListener(v -> onInstructionsClicked(screen, alert, v));
        }

        title.setText(alert.event);
        summary.setText(alert.headline);
        location.setText(alert.getAreaName());
        // The time is measured from now until onset; for example, an onset 90 seconds away passes
        // 90000 ms to formatElapsed.
        time.setText("in " + JBV1Util.formatElapsed(alert.onsetTime - System.currentTimeMillis(), 0));
        speak.setOnClickListener(v -> onSpeakClicked(screen, alert, v));

        bdismiss.setOnClickListener(view -> onDismissClicked(alert, screen, dialog, view));

        dialog.show();
    }

    private static void onInstructionsClicked(V1Screen screen, WeatherAlert alert, View v) {
        try {
            // speak the instructions
            screen.speak(alert.instruction.replace("\n", " "), 0);
            Log.d("WeatherAlertDialog", "instructions: " + alert.instruction);
            // This flag tells the dismiss handler that speech may still be playing and should be
            // stopped.
            alert.spoken = true;
        } catch (Exception e) {
            Log.e("WeatherAlertDialog", "error", e);
        }
    }

    private static void onSpeakClicked(V1Screen screen, WeatherAlert alert, View v) {
        try {
            // speak the alert
            screen.speak(alert.event + ". " + alert.getAreaName(), 0);
            alert.spoken = true;
        } catch (Exception e) {
            Log.e("WeatherAlertDialog", "error", e);
        }
    }

    private static void onDismissClicked(WeatherAlert alert, V1Screen screen, Dialog dialog, View view) {
        try {
            // Speech is stopped only when this alert was spoken and text-to-speech is still
            // talking.
            if (alert.spoken && screen.textToSpeech.isSpeaking()) {
                screen.textToSpeech.stop();
            }
        } catch (Exception e) {
            Log.e("WeatherAlertDialog", "error", e);
        }
        // The dialog is dismissed even if stopping speech fails, because that error is caught
        // above.
        dialog.dismiss();
    }

}
