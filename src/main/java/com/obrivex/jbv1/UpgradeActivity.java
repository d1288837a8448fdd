/*
 * Runs an app upgrade from a one-button screen. A click starts two threads: one stops
 * ForegroundService and runs beforeUpgrade, UpgradeHelper.prepare and afterUpgrade with pauses
 * between them, and one polls the shared upgrading flag each second and, once it is false, shows a
 * completed state whose OK button opens MainActivity. Back is refused while the flag is set.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class UpgradeActivity extends AppCompatActivity {
    /**
     * Shared by the worker thread, the polling thread and onBackPressed; true only while
     * performUpgrade runs.
     */
    boolean upgrading = false;
    TextView statusText = null;
    Button actionButton = null;

    /**
     * Stops ForegroundService and runs the upgrade steps, clearing the upgrading flag when done
     */
    private void performUpgrade() {
        upgrading = true;

        Intent jbv1 = new Intent(getApplicationContext(), ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopService(jbv1);
        } else {
            stopService(jbv1);
        }
        try {
            // Gives the stopped service two seconds before beforeUpgrade runs.
            Thread.sleep(2000);
        } catch(Exception ignored){}
        JBV1App.getInstance().beforeUpgrade();
        UpgradeHelper.prepare(getApplicationContext());

        try {
            Thread.sleep(1000);
        } catch(Exception ignored){}
        JBV1App.getInstance().afterUpgrade();
        upgrading = false;
    }

    @Override
    public void onBackPressed() {
        // Keeps the user on this screen mid-upgrade, with a toast instead.
        if (upgrading) {
            Toast.makeText(this, "Please wait, still upgrading...", Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    private void showUpgradeComplete() {
        statusText.setText("Upgrade complete!");
        actionButton.setText("OK");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpgradeActivity.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and
                // activities above it are closed.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });
        actionButton.setEnabled(true);
    }

    /**
     * Waits until the upgrade thread has finished, then shows the completion state
     */
    private void waitAndShowComplete() {
        try {
            // First wait before checking, so the other thread has normally set the flag to true;
            // without it the loop could end at once and report completion early.
            Thread.sleep(1000);
        } catch(Exception ignored){}
        while (upgrading) {
            try {
                Thread.sleep(1000);
            } catch(Exception ignored){}
        }

        // Views may only be changed on the UI thread.
        runOnUiThread(() -> showUpgradeComplete());
    }

    void startUpgrade() {
        new Thread(() -> performUpgrade()).start();
        new Thread(() -> waitAndShowComplete()).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        statusText = (TextView)findViewById(R.id.tvUpgrade);
        actionButton = (Button)findViewById(R.id.btUpgrade);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButton.setText("UPGRADING...");
                // Disabled so a second tap cannot start another pair of threads;
                // showUpgradeComplete enables it again.
                actionButton.setEnabled(false);
                startUpgrade();
            }
        });
    }
}
