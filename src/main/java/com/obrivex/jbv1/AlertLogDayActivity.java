/*
 * Shows one day's alerts from JBV1App.primaryDatabase in a RecyclerView and lets the user sort by
 * tapping column headers, filter through menu toggles, select rows, delete or export the
 * selection, open a map or an alert detail, and total the distance covered by the selected alerts.
 * LoadAlertsTask reads the list off the UI thread, then showResults replaces the shared alerts
 * list, re-applies sortMode and attaches a new AlertAdapter. Selection lives in each Alert's
 * highlighted flag, which the menu actions read. Header handlers choose a sort direction by
 * reading their header's current text and record it in sortMode so later reloads keep the order.
 * The distance total runs on its own thread over a snapshot copy and posts its text back through
 * runOnUiThread.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AlertLogDayActivity extends AppCompatActivity {

	/**
	 * Replaced as a whole on every load in showResults, so anything holding the old list, such as
	 * a running distance computation, keeps working on stale data rather than the new one.
	 */
	ArrayList alerts = null;
	RecyclerView recyclerView;
	AlertAdapter adapter;
	/**
	 * These filter flags are passed straight to getAlerts. Only the first four are read from the
	 * launching intent and forwarded to the map; the rest start false and change only through the
	 * menu.
	 */
	boolean filterCo = false;
	boolean filterIo = false;
	boolean filterWl = false;
	boolean filterJo = false;
	boolean filterM = false;
	boolean filterN = false;
	boolean filterO = false;
	boolean filterP = false;
	boolean filterQ = false;
	/**
	 * Set from the "DATE" intent extra with everything from the first comma onward removed; it is
	 * used for the title, the database query, and the map and detail intents.
	 */
	String date = "";
	boolean metric;
	private double distanceFactor;
	/**
	 * Doubles as the label of the last column header, which is "km" when metric is on; that column
	 * sorts on duration, not distance.
	 */
	private String distanceUnit = "Miles";
	private TextView distanceView;

	private TextView timeHeader, freqHeader, aHeader, mssHeader, etHeader, unitHeader;
	private CheckBox headerCheckBox;

	/**
	 * Stays null until onCreateOptionsMenu runs, and postTotalDistance does nothing while it is
	 * null.
	 */
	private MenuItem totalDistanceItem = null;
	/**
	 * Snapshot of alerts taken in showDistance and read by the worker thread in
	 * computeSelectedDistance.
	 */
	private ArrayList distanceAlerts = null;
	private Menu menu = null;
	/**
	 * Codes come in pairs, even for descending and odd for ascending: 0/1 time, 2/3 band, 4/5
	 * name, 6/7 signal, 8/9 last seen, 10/11 duration. Any other value sorts by time descending in
	 * applySortMode.
	 */
	private int sortMode = 0;
	private ProgressBar progressBar;
	/**
	 * Set whenever the selection changes. onMenuOpened then puts back the idle title "Total
	 * distance", which is the only title that lets a tap start a new computation.
	 */
	private boolean titleNeedsReset = false;
	boolean orientationGradient = true;
	
	/**
	 * Returns 0 for a null or empty list; onMenuOpened uses the count to enable the delete and
	 * distance items.
	 */
	private int countSelected() {
		int selectedCount = 0;
		if (alerts != null && !alerts.isEmpty()) {
			Iterator<Alert> it = alerts.iterator();
			while (it.hasNext()) {
				Alert alert = (Alert)it.next();
				if (alert.highlighted) selectedCount++;
			}
		}
		return selectedCount;
	}
	
	private void confirmDelete() {
		int selectedCount = 0;
		if (alerts != null && !alerts.isEmpty()) {
			Iterator<Alert> it = alerts.iterator();
			while (it.hasNext()) {
				Alert alert = (Alert)it.next();
				if (alert.highlighted) selectedCount++;
			}
		}
		if (selectedCount > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("DELETE SELECTED (" + selectedCount + ")");
			builder.setIcon(android.R.drawable.stat_sys_warning);
			builder.setMessage("Are you sure?  This cannot be undone.");
			// selectedCount is reassigned in the loop, so it cannot be captured by the lambda;
			// this effectively final copy can.
			int count = selectedCount;
			builder.setPositiveButton("OK", ((dialog, which) ->deleteSelected(count, dialog, which)) );
			builder.setNegativeButton("Cancel", ((dialog, which) -> cancelDelete(dialog, which)) );
			AlertDialog dialog = builder.create();
			dialog.show();      	  
		}
	}
	
	/**
	 * Runs on the worker thread started by showDistance. It returns whole meters, or 0 when fewer
	 * than two alerts are selected, when fewer than two samples exist, or when either abort rule
	 * below fires. A result of 0 is shown as "n/a".
	 */
	private int computeSelectedDistance() {
		int selectedCount = 0;
		int distance = 0;
		double distanceNow = 0;
		
		ArrayList alertsSelected = new ArrayList<Alert>();
		ArrayList source = distanceAlerts;
		if (source != null && source.size() > 0) {
			Iterator<Alert> it = source.iterator();
			while (it.hasNext()) {
				Alert alert = it.next();
				if (alert.highlighted) alertsSelected.add(alert);
			}
		}

		selectedCount = alertsSelected.size();
		if (selectedCount > 1) {
			Log.e("AlertLogDayActivity", "alerts selected = " + alertsSelected.size());		
			double lat = 0, lon = 0;
			ArrayList<AlertSample> locations = new ArrayList<AlertSample>();

			for (Alert alert : (ArrayList<Alert>)alertsSelected) {
				// Samples from every selected alert are merged into one track, then sorted by
				// updatedTime, so the alerts are walked in time order no matter how the list is
				// sorted on screen.
				locations.addAll(JBV1App.primaryDatabase.getAlertHits(alert.timestamp, false));
			}
			int count = 0;
			double totalDistance = 0;
			if (locations.size() > 1) {
				Collections.sort(locations, (a, b) -> compareByTime(a, b));
				long thisTime = 0;
				long lastTime = 0;
				long gap = 0;
				for (AlertSample nextLoc : locations)  {
					// Samples with a latitude of exactly 0 are treated as having no fix and
					// skipped.
					if (nextLoc.latitude == 0) continue;
					thisTime = nextLoc.updatedTime;

					// Samples within 500 ms of the last kept time are dropped. For example, with
					// lastTime 10000, a sample at 10400 is skipped and one at 10600 is used. The
					// first usable sample only seeds the reference point.
					if (thisTime > lastTime + 500) {
						if (count > 0) {
							gap = thisTime - lastTime;
							// A single gap over ten minutes makes the whole total 0, not a partial
							// sum. For example, two selected alerts 15 minutes apart always yield
							// "n/a".
							if (gap > 600000) { // 10 min
								Log.e("AlertLogDayActivity", "abort: gap = " + gap + " ms");
								return 0;
							}
							distanceNow = AlertMarker.haversineMeters(lat, lon, nextLoc.latitude, nextLoc.longitude);
							// One step longer than 16000 m also zeroes the whole result.
							if (distanceNow > 16000) { // about 10 miles
								Log.e("AlertLogDayActivity", "abort: gap = " + distanceNow + " meters");
								return 0;
							}
							// Moves under 3 m add no distance and do not advance lat or lon, so
							// slow drift builds up against the same reference point until it
							// reaches 3 m. lastTime still advances, so the gap check measures
							// from the last accepted sample.
							if (distanceNow >= 3) { // ignore movement under 3 meters 
								totalDistance += distanceNow;
								lat = nextLoc.latitude;
								lon = nextLoc.longitude;
								count++;
							}
							lastTime = thisTime;
						} else {
							lat = nextLoc.latitude;
							lon = nextLoc.longitude;
							lastTime = thisTime;
							count++;
						}
					}
				}
			} else {
				Log.e("AlertLogDayActivity", "abort: locations.size = " + locations.size());				
			}
			Log.e("AlertLogDayActivity", "count = " + count);				
			// Rounded to the nearest meter, for example 1234.6 m becomes 1235. A total of 0 stays
			// 0, which computeDistanceText turns into null.
			if (totalDistance > 0) distance = (int) Math.round(totalDistance);
			Log.e("AlertLogDayActivity", "distance = " + totalDistance);				
		}
		return distance;
	}
	
	/**
	 * Collects the timestamp of each highlighted alert as its id for the export. Nothing happens
	 * when none are selected.
	 */
	private void exportSelected() {
		int selectedCount = 0;
		List alertIds = new ArrayList();
		if (alerts != null && alerts.size() > 0) {
			Iterator<Alert> it = alerts.iterator();
			while (it.hasNext()) {
				Alert alert = (Alert)it.next();
				if (alert.highlighted) {
					selectedCount++;
					alertIds.add(alert.timestamp);
				}
			}
		}
		if (selectedCount > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("EXPORT SELECTED (" + selectedCount + ")");
			builder.setPositiveButton("OK", ((dialog, which) ->runExport(alertIds, dialog, which)) );
			builder.setNegativeButton("Cancel", ((dialog, which) -> cancelExport(dialog, which)) );
			AlertDialog dialog = builder.create();
			dialog.show();      	  
		}
	}
	
	/**
	 * Runs from the delete dialog's OK button. selectedCount is used only in the log line, and
	 * numRows totals what deleteAlert reports for each row.
	 */
	private void deleteSelected(int selectedCount, DialogInterface dialog, int which) {
		Log.d("AlertLogDayActivity", "alert count = " + alerts.size() + ", selected = " + selectedCount);
		if (alerts != null && !alerts.isEmpty()) {
			int numRows = 0;
			Iterator<Alert> it = alerts.iterator();
			while (it.hasNext()) {
				Alert alert = (Alert)it.next();
				if (alert.highlighted) {
					Log.d("AlertLogDayActivity", "alert id = " + alert.timestamp + " selected for delete: deleting...");
					numRows += JBV1App.primaryDatabase.deleteAlert(alert.timestamp);
					Log.d("AlertLogDayActivity", "rows deleted = " + numRows);
					// Removing through the iterator is required while walking an ArrayList;
					// calling list remove here would throw ConcurrentModificationException on the
					// next call to next. It also keeps the on-screen list matching the database.
					it.remove();
				} else {
					Log.d("AlertLogDayActivity", "alert id = " + alert.timestamp + " not selected");					
				}
			}
			// The adapter is refreshed and row-tap check mode turned off only when the database
			// reports at least one deleted row.
			if (numRows > 0) {
				adapter.rowTapCheckEnabled = false;
				adapter.notifyDataSetChanged();
				Toast.makeText(this, "" + numRows + " alert" + (numRows == 1 ? "" : "s") + " deleted", Toast.LENGTH_LONG).show();
			}
		}
		dialog.dismiss();		
	}
	
	private static void cancelDelete(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	private static int compareByTime(AlertSample a, AlertSample b) {
	    return Long.compare(a.updatedTime, b.updatedTime);
	}
	
	private void exportAlerts(List alertIds) {
		JBV1App.primaryDatabase.exportAlerts(alertIds, false, this);
	}
	
	/**
	 * The export runs on a plain thread, and the "Exported" toast is shown at once without waiting
	 * for that thread.
	 */
	private void runExport(List alertIds, DialogInterface dialog, int which) {
		Thread exportThread = new Thread(() -> exportAlerts(alertIds));
		exportThread.start();
		Toast.makeText(this, "Exported", Toast.LENGTH_SHORT).show();      
		adapter.rowTapCheckEnabled = false;
		dialog.dismiss();		
	}
	
	private static void cancelExport(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * A tap on the toolbar scrolls the list back to the first row.
	 */
	private void onToolbarClick(View v) {
		recyclerView.scrollToPosition(0);
	}
	
	private static int compareTimeAsc(Alert a, Alert b) {
		return Long.compare(a.firstSeen, b.firstSeen);
	}
	
	private static int compareSignalAsc(Alert a, Alert b) {
		return Integer.compare(a.signalStrength, b.signalStrength);
	}

	private static int compareSignalDesc(Alert a, Alert b) {
		return Integer.compare(b.signalStrength, a.signalStrength);
	}

	private void sortBySignal(View v) {
		if (alerts == null || adapter == null) return;
		// The direction flips only when this header already shows the down arrow; any other text,
		// including plain "MSS" left after sorting another column, gives a descending sort. So the
		// first tap sorts descending and the second sorts ascending.
		boolean ascending = (JBV1App.downArrow + "MSS").equals(mssHeader.getText().toString());
		if (ascending) {
			alerts.sort((Comparator<Alert>)(a, b)-> compareSignalAsc(a, b));
			sortMode = 7;
		} else {
			alerts.sort((Comparator<Alert>)(a, b)-> compareSignalDesc(a, b));
			sortMode = 6;
		}
		String mssHeaderText = (ascending ? JBV1App.upArrow  : JBV1App.downArrow) + "MSS";
		// Every other header is reset to its plain label so that only the active column shows an
		// arrow. That plain text is what makes the next tap on another column start descending.
		timeHeader.setText("Time");
		freqHeader.setText("Freq");
		aHeader.setText("A");
		mssHeader.setText(mssHeaderText);
		etHeader.setText("ET");
		unitHeader.setText(distanceUnit);
		adapter.notifyDataSetChanged();
	}

	private static int compareLastAsc(Alert a, Alert b) {
	    return Long.compare(a.lastSeen, b.lastSeen);
	}

	private static int compareLastDesc(Alert a, Alert b) {
	    return Long.compare(b.lastSeen, a.lastSeen);
	}

	private void sortByLastSeen(View v) {
		if (alerts == null || adapter == null) return;
		boolean ascending = (JBV1App.downArrow + "ET").equals(etHeader.getText().toString());
		if (ascending) {
			alerts.sort((Comparator<Alert>)(a, b)-> compareLastAsc(a, b));
			sortMode = 9;
		} else {
			alerts.sort((Comparator<Alert>)(a, b)-> compareLastDesc(a, b));
			sortMode = 8;
		}
		String etHeaderText = (ascending ? JBV1App.upArrow  : JBV1App.downArrow) + "ET";
		timeHeader.setText("Time");
		freqHeader.setText("Freq");
		aHeader.setText("A");
		mssHeader.setText("MSS");
		etHeader.setText(etHeaderText);
		unitHeader.setText(distanceUnit);
		adapter.notifyDataSetChanged();
	}

	private static int compareDurationAsc(Alert a, Alert b) {
	    return Long.compare(a.duration, b.duration);
	}

	private static int compareDurationDesc(Alert a, Alert b) {
	    return Long.compare(b.duration, a.duration);
	}

	private void sortByDuration(View v) {
		if (alerts == null || adapter == null) return;
		// This column's label is distanceUnit, so the comparison must use the same string the
		// header was set to in onCreate.
		boolean ascending = (JBV1App.downArrow + distanceUnit).equals(unitHeader.getText().toString());
		if (ascending) {
			alerts.sort((Comparator<Alert>)(a, b)-> compareDurationAsc(a, b));
			sortMode = 11;
		} else {
			alerts.sort((Comparator<Alert>)(a, b)-> compareDurationDesc(a, b));
			sortMode = 10;
		}
		String unitHeaderText = (ascending ? JBV1App.upArrow  : JBV1App.downArrow) + distanceUnit;
		timeHeader.setText("Time");
		freqHeader.setText("Freq");
		aHeader.setText("A");
		mssHeader.setText("MSS");
		etHeader.setText("ET");
		unitHeader.setText(unitHeaderText);
		adapter.notifyDataSetChanged();
	}

	/**
	 * By the time this runs, the click has already toggled the box, so isChecked is the new state.
	 * When checked and some rows are highlighted, all are cleared and the box is unchecked, so a
	 * partial selection clears. When checked and no rows are highlighted, every row is
	 * highlighted. When unchecked, every row is cleared.
	 */
	private void onSelectAllClicked(View v) {
		titleNeedsReset = true;
		distanceView.setText("");
		// Header selection always turns off row-tap check mode, and a toast is shown only if it
		// was on.
		if (adapter.rowTapCheckEnabled) {
			Toast.makeText(getApplicationContext(), "Row check DISABLED", Toast.LENGTH_LONG).show();
		} 
		adapter.rowTapCheckEnabled = false;
		boolean checked = headerCheckBox.isChecked();
		if (alerts != null && alerts.size() > 0) {
			if (checked) {
				int numChecked = 0;
				Iterator<Alert> it = alerts.iterator();
				while (it.hasNext()) {
					Alert alert = (Alert)it.next();
					if (alert.highlighted) {
						alert.highlighted = false;
						numChecked++;
					}
				}
				if (numChecked > 0) { // some or all rows were checked
					headerCheckBox.setChecked(false);
				} else { // no rows were checked
					it = alerts.iterator();
					while (it.hasNext()) {
						Alert alert = (Alert)it.next();
						alert.highlighted = true;
					}
				}
			} else {
				Iterator<Alert> it = alerts.iterator();
				while (it.hasNext()) {
					Alert alert = (Alert)it.next();
					alert.highlighted = false;
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// With no rows, the toggle is undone, so the box cannot stay checked over an empty
			// list.
			headerCheckBox.setChecked(!checked);
		}
	}

	private static int compareTimeDesc(Alert a, Alert b) {
		return Long.compare(b.firstSeen, a.firstSeen);
	}
	
	private void sortByTime(View v) {
		if (alerts == null || adapter == null) return;
		// The Time header puts its arrow after the label, unlike the other headers, so the text it
		// compares against is built the other way round.
		boolean ascending = ("Time" + JBV1App.downArrow).equals(timeHeader.getText().toString());
		if (ascending) {
			alerts.sort((Comparator<Alert>)(a, b)-> compareTimeAsc(a, b));
			sortMode = 1;
		} else {
			alerts.sort((Comparator<Alert>)(a, b)-> compareTimeDesc(a, b));
			sortMode = 0;
		}
		String timeHeaderText = "Time" + (ascending ? JBV1App.upArrow  : JBV1App.downArrow);
		timeHeader.setText(timeHeaderText);
		freqHeader.setText("Freq");
		aHeader.setText("A");
		mssHeader.setText("MSS");
		etHeader.setText("ET");
		unitHeader.setText(distanceUnit);
		adapter.notifyDataSetChanged();
	}
	
	private static int compareBandAsc(Alert a, Alert b) {
		return Integer.compare(a.band, b.band);
	}

	private static int compareBandDesc(Alert a, Alert b) {
		return Integer.compare(b.band, a.band);
	}

	private void sortByBand(View v) {
		if (alerts == null || adapter == null) return;
		boolean ascending = (JBV1App.downArrow + "Freq").equals(freqHeader.getText().toString());
		if (ascending) {
			alerts.sort((Comparator<Alert>)(a, b)-> compareBandAsc(a, b));
			sortMode = 3;
		} else {
			alerts.sort((Comparator<Alert>)(a, b)-> compareBandDesc(a, b));
			sortMode = 2;
		}
		String freqHeaderText = (ascending ? JBV1App.upArrow  : JBV1App.downArrow) + "Freq";
		timeHeader.setText("Time");
		freqHeader.setText(freqHeaderText);
		aHeader.setText("A");
		mssHeader.setText("MSS");
		etHeader.setText("ET");
		unitHeader.setText(distanceUnit);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Alerts with a null shortName sort after all named ones.
	 */
	private static int compareNameAscNullsLast(Alert a, Alert b) {
		if (a.shortName == null) return b.shortName == null ? 0 : 1;
		if (b.shortName == null) return -1;
		return a.shortName.compareTo(b.shortName);
	}

	/**
	 * When b's name is null, a non-null a gets 1 and moves after b, so null names end up ahead of
	 * all named alerts in this comparator.
	 */
	private static int compareNameDescNullsLast(Alert a, Alert b) {
		if (b.shortName == null) return a.shortName == null ? 0 : 1;
		if (a.shortName == null) return -1;
		return b.shortName.compareTo(a.shortName);
	}

	private void sortByName(View v) {
		if (alerts == null || adapter == null) return;
		boolean ascending = (JBV1App.downArrow + "A").equals(aHeader.getText().toString());
		if (ascending) {
			alerts.sort((Comparator<Alert>)(a, b)-> compareNameAscNullsLast(a, b));
			sortMode = 5;
		} else {
			alerts.sort((Comparator<Alert>)(a, b)-> compareNameDescNullsLast(a, b));
			sortMode = 4;
		}
		String aHeaderText = (ascending ? JBV1App.upArrow  : JBV1App.downArrow) + "A";
		timeHeader.setText("Time");
		freqHeader.setText("Freq");
		aHeader.setText(aHeaderText);
		mssHeader.setText("MSS");
		etHeader.setText("ET");
		unitHeader.setText(distanceUnit);
		adapter.notifyDataSetChanged();
	}

	private static int compareTimeDescDefault(Alert a, Alert b) {
		return Long.compare(b.firstSeen, a.firstSeen);
	}
	
	private static int compareTimeAscDefault(Alert a, Alert b) {
		return Long.compare(a.firstSeen, b.firstSeen);
	}
	
	private static int compareBandDescDefault(Alert a, Alert b) {
		return Integer.compare(b.band, a.band);
	}

	private static int compareBandAscDefault(Alert a, Alert b) {
		return Integer.compare(a.band, b.band);
	}

	/**
	 * Null names sort ahead of all named ones.
	 */
	private static int compareNameAscNullsFirst(Alert a, Alert b) {
		if (a.shortName == null) return b.shortName == null ? 0 : -1;
		if (b.shortName == null) return 1;
		return a.shortName.compareTo(b.shortName);
	}

	/**
	 * When b's name is null, a non-null a gets -1 and stays ahead, so null names end up after all
	 * named alerts in this comparator.
	 */
	private static int compareNameDescNullsFirst(Alert a, Alert b) {
		if (b.shortName == null) return a.shortName == null ? 0 : -1;
		if (a.shortName == null) return 1;
		return b.shortName.compareTo(a.shortName);
	}

	private static int compareSignalDescDefault(Alert a, Alert b) {
		return Integer.compare(b.signalStrength, a.signalStrength);
	}

	private static int compareSignalAscDefault(Alert a, Alert b) {
		return Integer.compare(a.signalStrength, b.signalStrength);
	}

	private static int compareLastDescDefault(Alert a, Alert b) {
	    return Long.compare(b.lastSeen, a.lastSeen);
	}

	private static int compareLastAscDefault(Alert a, Alert b) {
	    return Long.compare(a.lastSeen, b.lastSeen);
	}

	private static int compareDurationDescDefault(Alert a, Alert b) {
	    return Long.compare(b.duration, a.duration);
	}

	private static int compareDurationAscDefault(Alert a, Alert b) {
	    return Long.compare(a.duration, b.duration);
	}

	
    /**
     * Runs on the UI thread. A null text means no distance could be computed, so both the menu
     * item and the on-screen line show "n/a" and a toast explains why.
     */
    private void showTotalDistance(String text) {
    	if (text != null) {
    		totalDistanceItem.setTitle(text);
    		distanceView.setText(text);
    	} else {
    		totalDistanceItem.setTitle("Total distance = n/a");
    		distanceView.setText("Total distance = n/a");
    		Toast.makeText(getApplicationContext(), "Total distance not available for selected alerts", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Metric shows values under 1000 m as whole meters, otherwise kilometers; for example 1234
     * gives "1.234 km". Imperial shows values under 500 m as feet, so 300 gives "984 ft", and
     * larger values as miles, so 2000 gives "1.243 mi". Locale.US keeps the decimal point a
     * period.
     */
    private void computeDistanceText() {
    	int distance = computeSelectedDistance();
    	String result = null;
    	if (distance > 0) {
    		result = "Total distance = ";
    		if (metric) {
        		if (distance < 1000) {
        			result += String.format(Locale.US, "%d m", distance);
        		} else {
        			result += String.format(Locale.US, "%.3f km", distance/1000.0);
        		}    			
    		} else {
        		if (distance < 500) {
        			result += String.format(Locale.US, "%d ft", Math.round(distance * 3.28084));
        		} else {
        			result += String.format(Locale.US, "%.3f mi", distance * 0.000621371);
        		}     			
    		}
    	}
    	postTotalDistance(result);
    }    
    
    /**
     * Restores the last header sort after loadAlerts replaces the list. Any unknown code falls
     * back to time descending. Called from showResults on the UI thread.
     */
    private void applySortMode() {
        switch (sortMode) {
			default:
				alerts.sort((Comparator<Alert>)(a, b)-> compareTimeDescDefault(a, b));
				break;
			case 1:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareTimeAscDefault(a, b));
			    break;
			case 2:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareBandDescDefault(a, b));
			    break;
			case 3:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareBandAscDefault(a, b));
			    break;
			// Reload name sorts use the NullsFirst comparators: by their code, mode 4 places null
			// names last and mode 5 places them first.
			case 4:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareNameDescNullsFirst(a, b));
			    break;
			case 5:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareNameAscNullsFirst(a, b));
			    break;
			case 6:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareSignalDescDefault(a, b));
			    break;
			case 7:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareSignalAscDefault(a, b));
			    break;
			case 8:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareLastDescDefault(a, b));
			    break;
			case 9:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareLastAscDefault(a, b));
			    break;
			case 10:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareDurationDescDefault(a, b));
			    break;
			case 11:
			    alerts.sort((Comparator<Alert>)(a, b)-> compareDurationAscDefault(a, b));
			    break;
		}
    }
    
    /**
     * Called from the worker thread, so the UI update is posted with runOnUiThread. It does
     * nothing before the menu exists.
     */
    private void postTotalDistance(String result) {
    	if (totalDistanceItem != null) {
    		runOnUiThread(() -> showTotalDistance(result));
    	}
    }
    
    /**
     * The "Calculating..." title also blocks a second start, because onOptionsItemSelected only
     * starts a computation when the title reads "Total distance". The list is copied before the
     * thread starts, so later changes to alerts do not affect this run.
     */
    private void showDistance() {
    	Log.e("AlertLogDayActivity", "showDistance()");
		postTotalDistance("Calculating...");
		distanceAlerts = alerts == null ? null : new ArrayList(alerts);
		try {
			Thread distanceThread = new Thread(() -> computeDistanceText());
			distanceThread.start();
		} catch (Exception e) {
			Log.e("AlertLogDayActivity", "error", e);
			postTotalDistance("ERROR");
		}     
    }
	
	// Handle "Back" action bar arrow
	@Override
	public void onBackPressed() {
	  finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Setting the same adapter again makes RecyclerView drop its existing row views and bind
		// them afresh for the new configuration.
		recyclerView.setAdapter(adapter);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, with a dark bar style on black, and
        // applyInsetsDefault then pads the root for the system bars.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_log_day);
        final View root = findViewById(R.id.activity_alert_log_day_root);
        JBV1Util.applyInsetsDefault(root);
        Toolbar toolbar = findViewById(R.id.alert_log_day_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        toolbar.setOnClickListener(v -> onToolbarClick(v));
        progressBar = findViewById(R.id.alert_log_day_progress_bar);
        
		orientationGradient = JBV1App.defaultPrefs.getBoolean("alertLogOrientationGradient", true);

		// Metric is on only when the "useEnglish" preference is false; a missing preference means
		// English units.
		metric = !JBV1App.defaultPrefs.getBoolean("useEnglish", true);

		distanceFactor = metric ? .001 : .000621371; // meters to km or miles
		if (metric) distanceUnit = "km";
		
		date = getIntent().getStringExtra("DATE");
		if (date != null && date.contains(",")) {
			date = date.split(",")[0];
		}
		filterCo = getIntent().getBooleanExtra("FILTER_CO", false);
		filterIo = getIntent().getBooleanExtra("FILTER_IO", false);
		filterWl = getIntent().getBooleanExtra("FILTER_WL", false);
		filterJo = getIntent().getBooleanExtra("FILTER_JO", false);
		
        setTitle(date);
        distanceView = findViewById(R.id.alert_log_day_distance);
        timeHeader = findViewById(R.id.alert_log_day_row_time);
        freqHeader = findViewById(R.id.alert_log_day_row_freq);
        aHeader = findViewById(R.id.alert_log_day_row_a);
        mssHeader = findViewById(R.id.alert_log_day_row_mss);
        etHeader = findViewById(R.id.alert_log_day_row_et);
        unitHeader = findViewById(R.id.alert_log_day_row_unit);
        headerCheckBox = findViewById(R.id.alert_log_day_check);
        unitHeader.setText(distanceUnit);
        timeHeader.setOnClickListener(v-> sortByTime(v));
        freqHeader.setOnClickListener(v-> sortByBand(v));
        aHeader.setOnClickListener(v-> sortByName(v));
        mssHeader.setOnClickListener(v-> sortBySignal(v));
        etHeader.setOnClickListener(v-> sortByLastSeen(v));
        unitHeader.setOnClickListener(v-> sortByDuration(v));
        headerCheckBox.setOnClickListener(v-> onSelectAllClicked(v));
        recyclerView = findViewById(R.id.alert_log_day_table_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));        
        recyclerView.addItemDecoration(new DividerDecoration(this));
        // The load starts last because showResults uses the header checkbox, recycler view and
        // progress bar found above.
        loadAlerts();        
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.day_menu, menu);
		menu.findItem(R.id.day_menu_filter_co).setChecked(filterCo);
		menu.findItem(R.id.day_menu_filter_io).setChecked(filterIo);
		menu.findItem(R.id.day_menu_filter_wl).setChecked(filterWl);
		menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo);
		totalDistanceItem = menu.findItem(R.id.day_menu_total_distance);
		// Kept so the filter handlers can update the check state of other items, which keeps
		// exclusive filters in sync.
		this.menu = menu;
		return true;
	}
	
	@Override
    public boolean onMenuOpened(int featureID, Menu m) {
		// Delete needs at least one selected row, while distance needs at least two, matching the
		// selectedCount > 1 test in computeSelectedDistance.
		int selectedCount = countSelected();
		if (titleNeedsReset) {
			if (totalDistanceItem != null) {
				totalDistanceItem.setTitle("Total distance");
			}
			titleNeedsReset = false;
		}
		try {
			m.findItem(R.id.day_menu_delete).setEnabled(selectedCount > 0);
		} catch (Exception x) {}
    	if (totalDistanceItem != null) {
    		totalDistanceItem.setEnabled(selectedCount > 1);
    	}
    	return super.onMenuOpened(featureID, m);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home: onBackPressed(); break;
			case R.id.day_menu_delete: confirmDelete(); return true;
			// Only the idle title starts a computation. While the title shows "Calculating..." or
			// a result, a tap does nothing until a selection change restores it.
			case R.id.day_menu_total_distance: if (item.getTitle().toString().equals("Total distance")) showDistance(); return true;
			case R.id.day_menu_map: openMap(); break;
			case R.id.day_menu_export: exportSelected(); return true;
			// Turning any of these filters on or off clears the Jo filter and its menu check
			// before reloading.
			case R.id.day_menu_filter_co: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterCo = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			case R.id.day_menu_filter_io: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterIo = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			case R.id.day_menu_filter_wl: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterWl = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			case R.id.day_menu_filter_m: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterM = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			// The N filter toggles on its own and leaves Jo untouched.
			case R.id.day_menu_filter_n: item.setChecked(! item.isChecked()); filterN = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			case R.id.day_menu_filter_o: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterO = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			case R.id.day_menu_filter_p: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterP = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			case R.id.day_menu_filter_q: filterJo = false; menu.findItem(R.id.day_menu_filter_jo).setChecked(filterJo); item.setChecked(! item.isChecked()); filterQ = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			// Jo clears every other filter except N, so Jo and those filters are never on
			// together.
			case R.id.day_menu_filter_jo: filterCo = false; filterIo = false; filterWl = false; filterM = false; filterO = false; filterP = false; filterQ = false; 
				menu.findItem(R.id.day_menu_filter_co).setChecked(filterCo);
				menu.findItem(R.id.day_menu_filter_io).setChecked(filterIo);
				menu.findItem(R.id.day_menu_filter_wl).setChecked(filterWl);
				menu.findItem(R.id.day_menu_filter_m).setChecked(filterM);
				menu.findItem(R.id.day_menu_filter_o).setChecked(filterO);
				menu.findItem(R.id.day_menu_filter_p).setChecked(filterP);
				menu.findItem(R.id.day_menu_filter_q).setChecked(filterQ);				
				item.setChecked(! item.isChecked());
				filterJo = item.isChecked(); loadAlerts(); return super.onOptionsItemSelected(item);
			default: return super.onOptionsItemSelected(item);
		}
		// Home and map fall through to here and report the item as handled.
		return true;
	}
	
	public void openMap() {
		Intent intent = new Intent(this, AlertLogMapActivity.class);
		ArrayList highlightedAlerts = new ArrayList<Alert>();
		if (alerts != null && !alerts.isEmpty()) {
			Iterator<Alert> it = alerts.iterator();
			while (it.hasNext()) {
				Alert alert = (Alert)it.next();
				if (alert.highlighted) highlightedAlerts.add(alert.timestamp);
			}
		}
		// With no selection, or with every row selected, the map gets the whole day by DATE.
		// Otherwise it gets the list of selected timestamps instead. Only four of the filter flags
		// are passed on.
		if (highlightedAlerts.isEmpty() || highlightedAlerts.size() == alerts.size()) {
			intent.putExtra("DATE", date);
		} else {
			intent.putExtra("SELECTED_ALERTS", highlightedAlerts);	
		}
		intent.putExtra("FILTER_CO", filterCo);
		intent.putExtra("FILTER_IO", filterIo);
		intent.putExtra("FILTER_WL", filterWl);
		intent.putExtra("FILTER_JO", filterJo);
		startActivity(intent);
	}
	
	/**
	 * Each call runs a new task. The string argument is not read by loadInBackground, which takes
	 * its inputs from the activity's fields.
	 */
	protected void loadAlerts() {
		new LoadAlertsTask().execute(new String[]{""});
	}

	protected void openAlertDetail(long id, String date) {
        Intent intent = new Intent(this, AlertLogAlertActivity.class);
		intent.putExtra("classFrom", "AlertLogDayActivity");
        intent.putExtra("ALERT_ID", id);
		intent.putExtra("DATE", date);
        startActivity(intent);
	}
	

    /**
     * Raw AsyncTask whose loaded field carries the background result to showResults on the UI
     * thread; the returned "Executed" string is passed along but not used.
     */
    private class LoadAlertsTask extends AsyncTask {
        private ArrayList loaded = null;

        @Override
        protected void onPreExecute() {
        	progressBar.setVisibility(ProgressBar.VISIBLE);        	        	
        }

        @Override
        protected Object doInBackground(Object[] params) {
        	return loadInBackground((String[])params);
        }

        /**
         * Runs off the UI thread. It loads the list and fills in each background color when the
         * gradient preference is on; showResults replaces alerts and sorts it before building a
         * new adapter.
         */
        protected String loadInBackground(String... params) {
    		loaded = JBV1App.primaryDatabase.getAlerts(date, filterCo, filterIo, filterWl, filterJo, filterM, filterN, filterO, filterP, filterQ);

    		if (orientationGradient) {
    			for (Alert alert : (ArrayList<Alert>)loaded) {    				
    				// The same color at both ends gives the row a solid background in that color.
    				int xrgb = JBV1App.primaryDatabase.getOrientationColor(alert.timestamp);
    				alert.background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{xrgb, xrgb});
    			}
    		}
    		return "Executed";
        }
        
        @SuppressWarnings("EmptyMethod")
        protected void onProgress(Void... progress) {
        	
        }
        
        @Override
        protected void onProgressUpdate(Object[] progress) {
           onProgress((Void[])progress);
        }       

        @Override
        protected void onPostExecute(Object result) {
           showResults((String)result);
        }
        
        private void resetDistance() {
        	titleNeedsReset = true;
    		distanceView.setText("");        	
        }

        protected void showResults(String result) {
			alerts = loaded;
			// A null result always leaves this activity. An empty result leaves it only when no
			// filter is on; with any filter on, the empty list stays so the user can turn filters
			// off.
			if (alerts == null || (alerts.isEmpty() 
					&& !filterCo && !filterIo && ! filterWl && ! filterJo && ! filterM && ! filterN && ! filterO && ! filterP && ! filterQ)) {
	    		Toast.makeText(AlertLogDayActivity.this, "No alerts", Toast.LENGTH_SHORT).show(); 
	    		Intent intent = new Intent(AlertLogDayActivity.this, AlertLogActivity.class);
				// CLEAR_TOP with NEW_TASK brings back an existing AlertLogActivity and clears
				// activities above it, this one included.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
	        } else {
	    		// The list is sorted before the adapter is built, so the previous header order
	    		// survives a reload. The header text keeps the arrow it showed before.
	    		applySortMode();
	    		AlertLogDayActivity.this.setTitle(date + " (" + alerts.size() + ")");
				adapter = new AlertAdapter(AlertLogDayActivity.this, alerts, metric);
				adapter.setHeaderCheckBox(headerCheckBox);
				adapter.setRowClickListener(rowClickListener);	
				// Any checkbox change clears the shown distance and marks the menu title for
				// reset.
				adapter.setOnCheckChangedListener(()-> resetDistance());
				// The adapter is attached on a later pass of the main thread's message queue
				// rather than inside this callback.
				new Handler().post(() -> attachAdapter());
	        }
			// The progress bar is hidden on both paths, including the one that finishes the
			// activity.
			progressBar.setVisibility(ProgressBar.GONE);
        }
        
		private void attachAdapter() {
			recyclerView.setAdapter(adapter);
		}

    }

	/**
	 * In row-tap check mode, a tap toggles the row's checkbox. Otherwise it highlights the row and
	 * opens its detail. The row's tag must hold its ViewHolder.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (adapter.rowTapCheckEnabled) {
				CheckBox cb = v.findViewById(R.id.alertCheckbox);
	            cb.performClick(); // toggle it	            
			} else {
				int pos = ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition();
				// getAdapterPosition returns -1 (NO_POSITION) for a row that is not bound to a
				// position, and the bounds check skips that case as well as a position past a list
				// that has shrunk.
				if (pos >= 0 && pos < alerts.size()) {
		            v.setBackgroundColor(-14737633); // dark gray
					adapter.highlightRow(((Alert)alerts.get(pos)).timestamp);
		            // open detail
		    		openAlertDetail(((Alert)alerts.get(pos)).timestamp, date);
				}
			}
		}
	};

}
