/*
 * Shows one stored aircraft alert and the positions recorded for it. onCreate reads the alert ID
 * from the launching intent and looks up the alert, its listing state and an aircraft type entry,
 * then fills the header views. It then loads the positions on a worker thread, marks call sign and
 * squawk changes, and hands the list to a RecyclerView adapter on the UI thread. The menu can
 * delete the alert or toggle whitelist and blacklist status. Each of these writes to the database
 * on a new thread and posts a toast back to the UI thread.
 */
package com.obrivex.jbv1;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Objects;

public class AircraftLogAlertActivity extends AppCompatActivity {
  /**
   * These flags mirror the listing state read in onCreate, and onPrepareOptionsMenu copies them
   * into the menu check marks. Turning one on clears the other in memory only.
   */
  private boolean whitelisted = false;
  private boolean blacklisted = false;

  private AlertListAdapter2 adapter;
  private RecyclerView recyclerView;
  private TextView dateView;
  private TextView titleView;
  private TextView callSignView;
  private TextView infoView;
  private TextView detailView;
  private TextView optionView;
  private TextView statusView;
  private ProgressBar progressBar;
  private LinearLayout infoLayout;
  /**
   * Raw list of AircraftPosition. It stays null until loadPositions assigns it on the worker
   * thread, and it is read on the UI thread only after setupAdapter is posted.
   */
  private ArrayList positions;
  /**
   * Derived by inverting the "useEnglish" preference, whose default of true gives imperial units.
   */
  boolean metric; // true for metric, false for imperial
  String date;
  long alertId;
  private AlertRecord alert;
  private ListingState listing;
  private AircraftInfo aircraft = null;
  String label = "";
  MenuItem otherItem = null;
  MenuItem whitelistItem = null;
  MenuItem blacklistItem = null;
  String placeholder = "";

  /**
   * The progress bar is shown here before the thread starts, and setupAdapter hides it once the
   * load is done.
   */
  protected void startLoading() {
    // Show progress
    progressBar.setVisibility(View.VISIBLE);

    // do in thread
    new Thread(this::loadPositions).start();
  }

  @Override
  public void onBackPressed() {
    // Closes the screen directly, and the toolbar home button is routed here as well.
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Setting the adapter again makes the RecyclerView rebind its rows for the new configuration.
    recyclerView.setAdapter(adapter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge drawing with dark black system bars, so the container below must apply the
    // window insets itself.
    EdgeToEdge.enable(this,
        SystemBarStyle.dark(Color.BLACK));
    super.onCreate(savedInstanceState);

    // Inflate view
    setContentView(R.layout.activity_aircraft_log);
    JBV1Util.applyInsetsDefault(findViewById(R.id.container));

    // Setup toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
    toolbar.setOnClickListener(this::onToolbarClick);

    // Setup UI
    infoLayout = findViewById(R.id.sighting_info_layout);
    dateView = findViewById(R.id.sighting_info_date);
    titleView = findViewById(R.id.sighting_info_title);
    callSignView = findViewById(R.id.sighting_info_callsign);
    optionView = findViewById(R.id.sighting_info_options);
    statusView = findViewById(R.id.sighting_info_status);
    infoView = findViewById(R.id.sighting_info_description);
    detailView = findViewById(R.id.sighting_info_detail);
    progressBar = findViewById(R.id.progress_bar);

    // Read settings
    metric = !JBV1App.defaultPrefs.getBoolean("useEnglish", true);

    // Read extras
    date = getIntent().getStringExtra("DATE");
    // Defaults to 0 when the extra is missing.
    alertId = getIntent().getLongExtra("ALERT_ID", 0);
    alert = JBV1App.primaryDatabase.getAircraftAlert(alertId);
    listing = alert != null ? JBV1App.primaryDatabase.getListing(alert.address) : null;
    whitelisted = listing != null && listing.isWhitelisted();
    blacklisted = listing != null && listing.isBlacklisted();
    // Leaving here when the alert is missing means every later step in onCreate, and the getters
    // that dereference alert, can rely on it being set. When the alert is null, both listing flags
    // were already computed as false.
    if (alert == null) {
      Toast.makeText(this, "Alert not found", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // The lookup key is the alert's customName. The result may be null, in which case getType,
    // getModel and getManufacturer fall back to alert fields or placeholder text.
    aircraft = JBV1App.aircraftDatabase.findAircraftType(alert.customName);

    // Populate UI
    dateView.setText(date);
    // A flag of 1 marks the title. For example, address "ABC123" is shown as "ABC123(w)" with dark
    // text on a light background.
    if (alert.enabledFlag == 1) {
      String title = alert.address + "(w)";
      titleView.setText(title);
      titleView.setTextColor(0xff202020);
      titleView.setBackgroundColor(0xfff5f5f5);
    } else {
      titleView.setText(alert.address);
    }
    callSignView.setText(alert.serial);
    infoView.setText(alert.displayName);
    detailView.setText(alert.model);
    optionView.setText(alert.region);
    statusView.setText(alert.ownerKey);
    infoView.setOnClickListener(this::copyInfo);

    // recycler view and adapter
    recyclerView = findViewById(R.id.aircraft_log_recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerDecoration(this));

    // Load data on creation
    startLoading();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_aircraft_log_alert, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
    } else if (id == R.id.action_delete_alert) {
      confirmDelete();
    } else if (id == R.id.action_whitelist) {
      // The check mark flips immediately, while toggleWhitelist persists the change and clears the
      // opposite flag.
      whitelisted = !whitelisted;
      item.setChecked(whitelisted);
      toggleWhitelist(whitelisted);
    } else if (id == R.id.action_blacklist) {
      blacklisted = !blacklisted;
      item.setChecked(blacklisted);
      toggleBlacklist(blacklisted);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each info title is set inside its own try block, so a failing lookup keeps that item's
    // default title and the others still update.
    menu.findItem(R.id.action_whitelist).setChecked(whitelisted);
    menu.findItem(R.id.action_blacklist).setChecked(blacklisted);
    if (alert != null) {
      try {
        menu.findItem(R.id.action_info_manufacturer).setTitle("Manuf: " + getManufacturer(false));
      } catch (Exception ignored) {}
      try {
        menu.findItem(R.id.action_info_model).setTitle("Model: " + getModel(false));
      } catch (Exception ignored) {}
      try {
        menu.findItem(R.id.action_info_type).setTitle("Type: " + getType(false));
      } catch (Exception ignored) {}
    }
    return true;
  }

  /**
   * Persists listing code 0 when blacklisting and -1 when clearing. The whitelist check mark only
   * refreshes the next time onPrepareOptionsMenu runs.
   */
  private void toggleBlacklist(boolean blacklisted) {
    if (blacklisted) whitelisted = false;
    Log.d("AircraftLogAlert", "blacklisted = " + blacklisted);
    new Thread(() -> updateBlacklist(blacklisted)).start();
  }

  private void confirmDelete() {
    // On confirmation, the progress bar is shown, the alert is deleted on a worker thread, and
    // finishAfterDelete runs on the UI thread. Cancelling does nothing.
    CancelableCallback confirmListener = new CancelableCallback() {
      @Override
      public void onFinished() {
        progressBar.setVisibility(View.VISIBLE);
        // Do in background thread
        new Thread(this::deleteInBackground).start();
      }

      @Override
      public void onCancel() {
      }

      private void finishAfterDelete() {
        progressBar.setVisibility(View.GONE);
        // The list is emptied and the adapter notified before finishing, so no rows stay bound to
        // the deleted alert.
        if (positions != null) {
          positions.clear();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        Toast.makeText(AircraftLogAlertActivity.this, "PAWS alert deleted", Toast.LENGTH_SHORT).show();

        // Close activity
        AircraftLogAlertActivity.this.finish();
      }

      private void deleteInBackground() {
        // Delete alert
        JBV1App.primaryDatabase.deleteAircraftAlert(alertId);
        runOnUiThread(this::finishAfterDelete);
      }
    };

    // Show confirmation dialog
    ConfirmDialogs.showDialogWithSubtitle(this, "DELETE THIS ALERT?", "This cannot be undone.", "DELETE", 15L, confirmListener);
  }

  private void onToolbarClick(View v) {
    // Scroll to top of screen
    recyclerView.scrollToPosition(0);
  }

  /**
   * Returns the type entry's description when it is non-empty. Otherwise it returns "" for the
   * joined info text or "unknown" for menu titles.
   */
  private String getType(boolean isSubtitle) {
    return aircraft != null && aircraft.description != null && !aircraft.description.isEmpty() ?
        aircraft.description : (isSubtitle ? "" : "unknown");
  }

  /**
   * Tries the type entry's full model name first, then the alert's model, then the placeholder
   * text.
   */
  private String getModel(boolean isSubtitle) {
    return aircraft != null && aircraft.modelFullName != null && !aircraft.modelFullName.isEmpty() ?
        aircraft.modelFullName : (alert.model != null && !alert.model.isEmpty() ? alert.model : (isSubtitle ? "" : "unknown"));
  }

  /**
   * Prefers the alert's defaultName over the type entry's manufacturer code.
   */
  private String getManufacturer(boolean isSubtitle) {
    return alert.defaultName != null && !alert.defaultName.isEmpty() ?
        alert.defaultName : (aircraft != null && aircraft.manufacturerCode != null && !aircraft.manufacturerCode.isEmpty() ? aircraft.manufacturerCode : (isSubtitle ? "" : "unknown"));
  }

  /**
   * Joins type, manufacturer and model with spaces and shows them in a long toast. Only the ends
   * are trimmed, so an empty manufacturer leaves two spaces in the middle. If all three parts are
   * empty, the text trims to empty and no toast appears.
   */
  private void copyInfo(View v) {
    String info = (getType(true)
        + " " + getManufacturer(true)
        + " " + getModel(true)).trim();
    if (!info.isEmpty()) {
      Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Runs on the UI thread after loadPositions finishes. The adapter receives positions as loaded,
   * which may be null.
   */
  private void setupAdapter() {
    // Create new adapter with log entries
    adapter = new AlertListAdapter2(this, positions, metric);
    adapter.setClickListener(clickListener);
    adapter.setLongClickListener(longClickListener);
    updateTitle();
    progressBar.setVisibility(View.GONE);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Runs on a worker thread. The first position sets the baseline for both call sign and squawk,
   * and each later position is compared with the last value that changed. Call signs A, A, B give
   * the third position "call sign: A▶B". If its squawk also moved, say from 1200 to 7000, the note
   * becomes "call sign: A▶B, squawk: 1200▶7000". A null call sign compares unequal, is recorded as
   * "A▶null", and then resets the baseline so the next position starts fresh.
   */
  private void loadPositions() {
    // Load the records
    positions = JBV1App.primaryDatabase.getAlertPositions(alertId);
    // flag changes
    if (positions != null) {
      String lastCallSign = null;
      String lastSquawk = null;
      for (Object obj : positions) {
        AircraftPosition position = (AircraftPosition) obj;
        if (lastCallSign != null) {
          if (!lastCallSign.equals(position.callSign)) {
            position.annotation = "call sign: " + lastCallSign + "▶" + position.callSign;
            lastCallSign = position.callSign;
          }
        } else {
          lastCallSign = position.callSign;
        }
        if (lastSquawk != null) {
          if (!lastSquawk.equals(position.squawk)) {
            String change = "squawk: " + lastSquawk + "▶" + position.squawk;
            if (position.annotation != null) {
              change = position.annotation + ", " + change;
            }
            position.annotation = change;
            lastSquawk = position.squawk;
          }
        } else {
          lastSquawk = position.squawk;
        }
        // the row shows the note after the position's source
        if (position.annotation != null) {
          // With no existing extra, the note becomes the whole extra. Otherwise it is appended
          // after two spaces.
          position.extra = position.extra == null ? position.annotation : position.extra + "  " + position.annotation;
        }
      }
    }
    runOnUiThread(this::setupAdapter);
  }

  private void updateTitle() {
    // The count shows 0 when the load returned null.
    setTitle("Alert (" + (positions != null ? positions.size() : 0) + " positions)");
  }

  /**
   * The row's tag is expected to be its ViewHolder. The bounds check rejects -1, which the holder
   * reports while it is not bound to an adapter position.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
      int position = viewHolder.getAdapterPosition();
      if (position >= 0 && position < positions.size()) {
        AircraftPosition pos = (AircraftPosition) positions.get(position);
      }
    }
  };

  /**
   * Returning true consumes the long press, so no plain click follows it.
   */
  private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) v.getTag();
      int position = viewHolder.getAdapterPosition();
      if (position >= 0 && position < positions.size()) {
        AircraftPosition pos = (AircraftPosition) positions.get(position);
      }
      return true;
    }
  };

  private void showBlacklistResult(boolean blacklisted) {
    // Show toast with toggle result
    Toast.makeText(this, "Aircraft " + (blacklisted ? "" : "un-") + "blacklisted", Toast.LENGTH_SHORT).show();
  }

  /**
   * Listing code 0 marks the aircraft as blacklisted and -1 clears its listing, applied through
   * the alert record. The toast is posted back to the UI thread.
   */
  private void updateBlacklist(boolean blacklisted) {
    // Toggle status and show result
    JBV1App.primaryDatabase.setListing(alert, blacklisted ? 0 : -1);
    runOnUiThread(() -> showBlacklistResult(blacklisted));
  }

  /**
   * Mirrors toggleBlacklist: turning the whitelist on clears blacklisted in memory and saves the
   * change on a new thread.
   */
  private void toggleWhitelist(boolean whitelisted) {
    if (whitelisted) blacklisted = false;
    Log.d("AircraftLogAlert", "whitelisted = " + whitelisted);
    new Thread(() -> updateWhitelist(whitelisted)).start();
  }

  /**
   * Listing code 1 marks the aircraft as whitelisted and -1 clears it.
   */
  private void updateWhitelist(boolean whitelisted) {
    // Toggle status and show result
    JBV1App.primaryDatabase.setListing(alert, whitelisted ? 1 : -1);
    runOnUiThread(() -> showWhitelistResult(whitelisted));
  }

  private void showWhitelistResult(boolean whitelisted) {
    // Show toast with toggle result
    Toast.makeText(this, "Aircraft " + (whitelisted ? "" : "un-") + "whitelisted", Toast.LENGTH_SHORT).show();
  }
}
