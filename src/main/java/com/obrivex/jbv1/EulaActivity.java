/*
 * Shows the bundled license text and records acceptance. Before acceptance, Accept starts disabled
 * and is enabled by EulaWebView once the text is scrolled near the bottom; clicking it saves
 * acceptance and moves on to DeviceTypeActivity. After acceptance, the screen shows the date,
 * hides Decline, and Accept just closes. onStart separately seeds default preferences when none
 * exist, then copies demo sounds.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EulaActivity extends AppCompatActivity {

    EulaWebView webView;
    Button declineButton;
    Button acceptButton;
    TextView agreementDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        View rootView = findViewById(R.id.eulaViewRoot);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, EulaActivity::applyWindowInsets);
        // Read once here and captured by the accept handler; a positive value is treated as
        // already accepted.
        final long eulaAcceptedDate = JBV1App.getEulaAcceptanceDate();

        agreementDate = findViewById(R.id.agreement_date);
        webView = findViewById(R.id.wvwvwv);
        declineButton = findViewById(R.id.decline_button);
        acceptButton = findViewById(R.id.accept_button);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(false);
        webView.loadUrl("file:///android_asset/jbv1_eula.html");

        if (eulaAcceptedDate > 0) {
            final Date dd = new Date(eulaAcceptedDate);
            // Locale.US keeps the month abbreviation in English whatever the device language.
            final String sss = "Agreement date: " + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(dd);
            agreementDate.setText(sss);
            declineButton.setVisibility(View.GONE);
            acceptButton.setText("OK");
            Log.d("EULA", "Accepted on "+dd);
        }
        else {
            // The listener below is registered with threshold 25, so EulaWebView fires it whenever
            // 25 units or less of content remain below the view; repeat firings just re-enable the
            // button.
            acceptButton.setEnabled(false);
            // accept is enabled once the text has been scrolled near the bottom
            webView.setScrollListener(this::onScrolledNearBottom, 25);
        }
        declineButton.setOnClickListener(this::onDeclineClicked);
        acceptButton.setOnClickListener(x -> onAcceptClicked(eulaAcceptedDate, x));
    }

    /**
     * Pads the root by the system-bar insets, since edge-to-edge draws under them, and returns the
     * insets unconsumed.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    private void onScrolledNearBottom(View eulaViews) {
        acceptButton.setEnabled(true);
    }

    private void onDeclineClicked(View declineButtonView) {
        finish();
    }

    private void onAcceptClicked(long eulaAcceptedDate, View acceptButtonView) {
        // Only the first acceptance is saved and leads into setup; a re-opened agreement just
        // closes.
        if (eulaAcceptedDate == 0) {
            // Save it!
            JBV1App.saveEulaAcceptance();
            // show the device type selection activity
            Intent deviceIntent = new Intent(this, DeviceTypeActivity.class);
            // Starts the setup screen with the task flags, then finishes this one so Back does not
            // return to the agreement.
            deviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(deviceIntent);
            finish();
        }
        else {
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Callback to log the result of preference initialization.
     * @param success Whether preference initialization was successful
     */
    private static void logInitResult(boolean success) {
        // Runs as the completion callback of PrefsUtil.resetPreferences; demo sounds are copied
        // whether or not initialization succeeded.
        Log.d("EulaActivity", "success = " + success + "; post-init preference count = " + JBV1App.defaultPrefs.getAll().size());
        JBV1App.copyDemoSounds(JBV1App.getInstance());
    }


    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Seeds preferences only when the default store is completely empty, so a single
            // existing key skips seeding. Exceptions are logged, and the activity carries on.
            if ( JBV1App.defaultPrefs.getAll().isEmpty() ) {
                Log.d("EulaActivity", "initializing preferences");
                PrefsUtil.resetPreferences(EulaActivity::logInitResult);
            }
            else {
                Log.d("EulaActivity", "no-init preference count = " + JBV1App.defaultPrefs.getAll().size());
            }
        } catch (Exception e) {
            Log.e("EulaActivity", "error initializing preferences", e);
        }
    }
}
