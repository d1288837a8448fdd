/*
 * Sets up a test screen: turns on edge-to-edge with dark system bars, inflates the layout, applies
 * default insets to its root and fills one text view. It then hides the status and navigation bars
 * in sticky immersive mode. On Android 11 and later it also lets the window draw into the display
 * cutout, and it logs two hash values and its own destruction.
 */
package com.obrivex.jbv1;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // The layout must be set first so that findViewById can reach the root view.
        JBV1Util.applyInsetsDefault(findViewById(R.id.activityRoot));
        ((TextView) findViewById(R.id.leTextView1)).setText("&");
        {
            // The LAYOUT flags let content extend under the bars, the HIDE flags remove the bars,
            // and IMMERSIVE_STICKY lets a swipe show them briefly before they hide again.
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Above Q means API 30 or later. A failure while changing the window attributes is logged
        // and does not end onCreate.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                WindowManager.LayoutParams lp = this.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                {
                    getWindow().setAttributes(lp);
                }
            } catch (Exception e) {
                Log.e("Error", "setSystemUIbars-params", e);
            }
        }

        Log.d("TestActivity", "b1 hash = " + HashUtil.sha256Hex(new byte[] {}));
        Log.d("TestActivity", "b2 hash = " + HashUtil.sha256Hex(new byte[] {}));

        ImageView ivleftIcon2 = findViewById(R.id.alertIcon);
        ImageView ivrightIcon2 = findViewById(R.id.filteredIcon);
        ImageView ivmultiAlert = findViewById(R.id.multiAlertIcon);

    }

    @Override
    protected void onDestroy() {
        Log.d("TestActivity", "onDestroy");
        super.onDestroy();
    }
}
