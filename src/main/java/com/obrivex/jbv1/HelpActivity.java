/*
 * Shows the help screen: a toolbar with an up caret, and a legend built as HTML from numbered
 * labels and usage tips. The app version is looked up from the package manager and appended in
 * small text at the end. `Html.fromHtml` renders the finished string into a single TextView. Both
 * the up caret and the back key finish the activity.
 */
package com.obrivex.jbv1;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

/**
 * Activity to show help topics
 * */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The toolbar's up caret sends the same id as home, so it is routed to the back behaviour.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is first created
     * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // Set toolbar, display up caret
        Toolbar toolbar = findViewById(R.id.mainHelpToolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // `requireNonNull` throws if no action bar is present; `setSupportActionBar` on the line
        // above installs the toolbar as the action bar.
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
        // Get app version for display
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore; version stays blank
        }
        TextView legendText = findViewById(R.id.topPanelLegendText);
        // The numbered items (1) to (18) are followed by paragraphs of usage tips, and all of them
        // are joined into one HTML string.
        String legend = "<p>(1) Bogey counter</p>";
        legend += "<p>(2) [Priority Alert] Time elapsed or distance since first detection</p>";
        legend += "<p>(3) [Priority Alert] Signal strength</p>";
        legend += "<p>(4) [Priority Alert] Frequency</p>";
        legend += "<p>(5) [Priority Alert] Signal orientation</p>";
        legend += "<p>(6) GPS status icon (green = location fix, red = no location fix in last 5 seconds)</p>";
        legend += "<p>(7) GPS accuracy in feet or meters</p>";
        legend += "<p>(8) GPS speedometer</p>";
        legend += "<p>(9) GPS altimeter</p>";
        legend += "<p>(10) GPS bearing (compass)</p>";
        legend += "<p>(11) Alert table</p>";
        legend += "<p>(12) Front/rear antenna bias (straight up = 100% front antenna, straight down = 100% rear antenna)</p>";
        legend += "<p>(13) Italics denote a signal seen before at this location</p>";
        legend += "<p>(14) Settings button (if speed < 2 meters per sec)</p>";
        legend += "<p>(15) Mark button (if enabled)</p>";
        legend += "<p>(16) V1 display button, on / off (dark mode) / auto (auto dark when no alerts present)</p>";
        legend += "<p>(17) Mute control button (large when priority alert is not muted)</p>";
        // This line holds two statements: the last numbered item and the first tips paragraph.
        legend += "<p>(18) V1 settings display</p>";                legend += "<p>To lock out, snooze, or white list an alert, tap the alert in the Priority Alert area (2-5) or in the alert table (11).  Locked out and snoozed alerts will appear in the alert table with strike-through text decoration.  White listed alerts will appear with a light gray background.  Tap on one of these alerts again to remove the lockout, snooze, or white listing.</p>";
        legend += "<p>Tap the speedometer (8) to change the minimum alert speed (SAVVY).  This change does not affect the app startup setting.</p>";
        legend += "<p>Long press in the Priority Alert area to enable/disable the Priority Alert Display.  When Priority Alert Display is disabled, priority alerts will appear at the top of the alert table instead of in the Priority Alert area.</p>";
        legend += "<p>Tap the V1 settings display (18) area for the Profiles and Custom Sweeps push dialog.</p>";
        legend += "<p><small>v" + version + "</small></p>";
        // `Html.fromHtml` turns the p and small tags into styled text for the TextView.
        legendText.setText(Html.fromHtml(legend));
    }
}
