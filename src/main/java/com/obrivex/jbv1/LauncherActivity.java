/*
 * Start-up screen that decides where the app goes first. onCreate sends the user to the EULA
 * screen when the stored acceptance date is zero, then to the permissions screen when location
 * permission is missing. Otherwise it keeps the launch extras and routes straight on if the
 * primary database is ready. If the database is not ready, it shows a status layout and builds a
 * DatabaseListener that posts progress text and routes on onReady. onResume registers that
 * listener a second later and onDestroy removes it.
 */
package com.obrivex.jbv1;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.EdgeToEdge;

public class LauncherActivity extends AppCompatActivity {

    private static final String TAG = "LauncherActivity";

    private TextView statusView;
    /**
     * Created only when the database was not ready in onCreate and null otherwise, which is why
     * onDestroy checks it.
     */
    private DatabaseListener databaseListener = null;
    /**
     * Extras of the launching intent, forwarded to whichever screen routeToNextScreen opens.
     */
    private Bundle intentExtras = null;

    /**
     * A "FROM" extra equal to "V1Screen" leads back to V1Screen, while missing extras or any other
     * value lead to MainActivity.
     */
    private void routeToNextScreen() {
        if (intentExtras != null && "V1Screen".equals(intentExtras.getString("FROM"))) {
            openV1Screen();
        } else {
            openMainActivity();
        }
    }

    /**
     * Runs from onResume one second after each resume, not directly from onCreate. Once the
     * activity is finishing or destroyed it registers nothing, since onDestroy removes the listener.
     */
    private void checkDatabase() {
        if (isFinishing() || isDestroyed()) return;
        JBV1App.addDatabaseListener(databaseListener);
    }

    private void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intentExtras != null) {
            i.putExtras(intentExtras);
        }
        // The extras are copied first, so this line overwrites any incoming "FROM" and the next
        // screen always sees "LauncherActivity".
        i.putExtra("FROM", "LauncherActivity");
        startActivity(i);
        // finish drops this launcher, and overridePendingTransition(0, 0) removes the switch
        // animation.
        finish();
        overridePendingTransition(0, 0);
    }

    private void openV1Screen() {
        Intent i = new Intent(this, V1Screen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intentExtras != null) {
            i.putExtras(intentExtras);
        }
        i.putExtra("FROM", "LauncherActivity");
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Unlike the two routing methods, the EULA and permissions screens receive no launch extras.
     */
    public void openEula() {
        Intent i = new Intent(this, EulaActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    public void openPermissions() {
        Intent i = new Intent(this, PermissionsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("LauncherActivity", "onCreate");
        Log.d(TAG, "manufacturer = " + Build.MANUFACTURER);

        // This check runs before the permission check, so a user with no stored acceptance sees
        // the EULA first.
        if (JBV1App.getEulaAcceptanceDate() == 0) {
            openEula();
            return;
        }

        // Without location permission, the permissions screen opens and nothing below runs.
        if (!Permissions.hasLocationPermissionQuiet(getApplicationContext())) {
            openPermissions();
            return;
        }

        // The statusView is just a place for database notifications to appear
        // until the database is ready.

        Intent intent = getIntent();
        if (intent != null) {
            intentExtras = intent.getExtras();
        }

        Log.d(TAG, "database ready = " + JBV1App.isPrimaryDatabaseReady());
        // Every onCreate path that skips the layout ends in finish(), which keeps the activity
        // from reaching onResume, where statusView is dereferenced.
        if (JBV1App.isPrimaryDatabaseReady()) {
            routeToNextScreen();
        } else {
            EdgeToEdge.enable(this);
            setContentView(R.layout.launcher_activity);
            JBV1Util.applyInsetsDefault(findViewById(R.id.launcher_root));
            statusView = findViewById(R.id.statusView);
            // Callbacks that change text go through statusView.post, which runs the update on the
            // view's UI thread, while onReady routes on directly.
            databaseListener = new DatabaseListener() {
                @Override
                public void onOpen() {
                    Log.d(TAG, "onOpen");
                }

                @Override
                public void onReady() {
                    Log.d(TAG, "onReady");
                    routeToNextScreen();
                }

                @Override
                public void onClosed() {
                    Log.d(TAG, "onClosed");
                    statusView.post(this::showClosed);
                }

                private void showClosed() {
                    String text = "Database is closed";
                    statusView.setText(text);
                }

                @Override
                public void onCreating() {
                    Log.d(TAG, "onCreating");
                    statusView.post(this::showCreating);
                }

                private void showCreating() {
                    String text = "Creating database...";
                    statusView.setText(text);
                }

                @Override
                public void onOpening() {
                    Log.d(TAG, "onOpening");
                    statusView.post(this::showOpening);
                }

                private void showOpening() {
                    String text = "Opening database...";
                    statusView.setText(text);
                }

                @Override
                public void onUpgraded() {
                    Log.d(TAG, "onUpgraded");
                }

                @Override
                public void onUpgrading() {
                    Log.d(TAG, "onUpgrading");
                    statusView.post(this::showUpgrading);
                }

                private void showUpgrading() {
                    String text = "Upgrading database, please wait...";
                    statusView.setText(text);
                }

                @Override
                public void onError(String error) {
                    Log.d(TAG, "onError");
                    // The error string is shown as given and replaces any earlier status text.
                    statusView.post(() -> showError(error));
                }

                private void showError(String error) {
                    String text = error;
                    statusView.setText(text);
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("LauncherActivity", "onDestroy");
        if (databaseListener != null) {
            // Unregistering here keeps callbacks, including the routing in onReady, from reaching
            // this destroyed activity.
            JBV1App.removeDatabaseListener(databaseListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts checkDatabase to run one second later on statusView's handler.
        statusView.postDelayed(this::checkDatabase, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
