/*
 * Shows stored alerts on a horizontally zoomable line chart with one row per alert, plus a preview
 * chart that can drive and follow the main chart's viewport. onCreate reads either a date or a
 * start/end time and alert id from the intent, then LoadAlertsTask fetches alerts and their
 * samples from the primary database on a background thread and schedules drawChart on the UI
 * thread. drawChart turns sample times into seconds past baseSeconds and builds speed lines,
 * P/mute/un-mute marker lines and axes, then copies the data into a stripped-down preview. Tapping
 * an AlertLine opens that alert in AlertLogAlertActivity. The two viewport listeners use the
 * syncingMain and syncingPreview flags so that neither chart echoes an update back to the other.
 */
package com.obrivex.jbv1;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;


import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;

public class AlertTimelineActivity extends AppCompatActivity {

	/**
	 * Raw list of Alert objects, written by loadInBackground on the worker thread and read by
	 * drawChart on the UI thread; it stays null if neither a date nor a positive start time was
	 * supplied.
	 */
	private ArrayList alerts = null;
	private String date = null;
	private long baseSeconds = 0L;		// base for X axis = unix timestamp in seconds
	private long baseMillis = 0L;		// base for status text = unix timestamp in milliseconds
	private long startTime = 0L;		// if date == null, use startTime and endTime
	private long endTime = 0L;			// if date == null, use startTime and endTime
	/**
	 * Matched against alert.timestamp to mark the focused row, and compared with a tapped line's
	 * id so the alert already being viewed is not opened again.
	 */
	private long selectedAlertId = 0L;

	/**
	 * X position of the focused alert's first point; resetViewport centres on it when there is an
	 * end time.
	 */
	private float focusX = 0F;
	private static final int normalLineWidth = Math.round(JBV1Util.dpToPx(0.5F));
	private static final int selectedLineWidth = Math.round(JBV1Util.dpToPx(0.75F));
	private static final int defaultLineWidth = Math.round(JBV1Util.dpToPx(0.5F));
	/**
	 * Dashed stroke given to sample lines without the P flag; newAlertLine picks it.
	 */
	private DashPathEffect dashEffect;

	private LineChartView chart;
	private PreviewLineChartView previewChart;
	private ProgressBar progressBar;
	private TextView statusText;
	private RelativeLayout previewLayout;
	private LinearLayout container;
	private Button resetButton;
	private CheckBox lineCheckBox;
	/**
	 * Point radius in px from the timelinePointSize preference, which is in tenths of a dp; for
	 * example 15 gives 1.5dp, rounded to whole pixels.
	 */
	private int pointSize;

	/**
	 * When true, a speed change is drawn as a horizontal run followed by a vertical jump instead
	 * of a sloped segment.
	 */
	private boolean steppedLines;

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat preciseTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Selects the divider that rowY uses to scale speed inside a row; it is set from the device
	 * info during loading.
	 */
	private boolean isVersion4 = true;

	private boolean viewportSyncEnabled = true;

	/**
	 * Set around programmatic setCurrentViewport calls so the other chart's listener can tell the
	 * change came from syncing and not from the user.
	 */
	private volatile boolean syncingPreview = false;
	private volatile boolean syncingMain = false;

	/**
	 * Blocks further taps from opening more alert screens until onStart or a deselect clears it.
	 */
	private boolean loadingAlert = false;
	/**
	 * True from onPreExecute until showResult finishes; while it is set, onLineCheckChanged does
	 * not redraw.
	 */
	private boolean loadingData = false;
	private Toast loadingToast = null;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// edgeToEdge start
		EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeline_activity);

		JBV1Util.applyInsetsDefault(findViewById(R.id.timeline_root));
		// edgeToEdge end

		steppedLines = ! JBV1App.defaultPrefs.getBoolean("timelineLine", false);	// preference is stored inverted
		viewportSyncEnabled = ! JBV1App.defaultPrefs.getBoolean("chartTrackingDisabled", false);	// default to viewport sync

		// A value such as "X,Y" is cut down to "X". A date without a comma also falls into the
		// else branch, but loadInBackground checks the date first.
		date = getIntent().getStringExtra("DATE");
		if (date != null && date.contains(",")) {
			date = date.split(",")[0];
		}
		else {
			startTime = getIntent().getLongExtra("START_TIME", 0L);
			if (startTime > 0L) {
				endTime = getIntent().getLongExtra("END_TIME", 0L);
			}
			selectedAlertId = getIntent().getLongExtra("ALERT_ID", 0L);
		}

		// DashPathEffect intervals alternate between drawn and skipped lengths: 0.4dp of line,
		// then a 5dp gap.
		float intervals[] = { JBV1Util.dpToPx(0.4F), JBV1Util.dpToPx(5F) };
		dashEffect = new DashPathEffect(intervals, 0);

		pointSize = Math.round(JBV1Util.dpToPx(((float) JBV1App.defaultPrefs.getInt("timelinePointSize", 10)) / 10F));

		statusText = findViewById(R.id.timeline_text);

		lineCheckBox = findViewById(R.id.timeline_line);
		lineCheckBox.setChecked(steppedLines);
		lineCheckBox.setOnClickListener(this::onLineCheckChanged);

		chart = findViewById(R.id.timeline_chart);
		previewChart = findViewById(R.id.timeline_preview_chart);
		progressBar = findViewById(R.id.timeline_progress);
		previewLayout = findViewById(R.id.timeline_preview_layout);
		container = findViewById(R.id.timeline_container);
        resetButton = findViewById(R.id.reset);

		chart.setZoomEnabled(true);
		chart.setScrollEnabled(true);
		chart.setZoomType(ZoomType.HORIZONTAL);
		chart.setOnValueTouchListener(new ValueTouchListener());

        // The preview listener is always installed, so dragging the preview moves the main chart
        // even when tracking is disabled.
        previewChart.setViewportChangeListener(new PreviewViewportListener());
        previewChart.setPreviewColor(0xFF008FFF);
        previewChart.setZoomType(ZoomType.HORIZONTAL);

		// Without this listener the main chart neither pushes its viewport to the preview nor
		// updates the status text.
		if (viewportSyncEnabled) {
			chart.setViewportChangeListener(new MainViewportListener());
		}

		loadAlerts();
	}	// onCreate



	void loadAlerts() {
		new LoadAlertsTask().execute(new String[]{""});
	}	// loadAlerts



	class LoadAlertsTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			statusText.setText("Loading data...");
            // The reset button is disabled while loading; resetViewport installs the listener
            // again once the chart has a viewport.
            resetButton.setOnClickListener(null);
            progressBar.setVisibility(View.VISIBLE);
            loadingData = true;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((String[]) params);
		}

		protected void updateProgress(Void... progress) {}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			updateProgress((Void[]) progress);
		}

		/**
		 * Query precedence: the date wins, then the start-to-end range, then everything since the
		 * start time.
		 */
		protected String loadInBackground(String... arg0) {
			if (date != null) {
				alerts = JBV1App.primaryDatabase.getAlertsForDate(date);
			}
			else if (startTime > 0L) {
				if (endTime > 0L) {
					alerts = JBV1App.primaryDatabase.getAlertsBetween(startTime, endTime);
				}
				else {
					alerts = JBV1App.primaryDatabase.getAlertsSince(startTime);
				}
			}
			if (alerts != null) {
				Log.d("AlertTimelineActivity", "alerts = " + alerts.size());
				if (! alerts.isEmpty()) {
					// Device info is looked up by the selected alert id, or by the first alert's
					// timestamp when none was selected. If no info is found, isVersion4 becomes
					// false.
					long alertid = (selectedAlertId == 0L ? ((Alert) alerts.get(0)).timestamp : selectedAlertId);
					DeviceInfo dinfo = JBV1App.primaryDatabase.getDeviceInfo(alertid);
					isVersion4 = dinfo != null && dinfo.getVersion().contains("4.");
					// Every alert's samples are loaded here, so drawChart can build its lines
					// without touching the database.
					for (Alert alert : (ArrayList<Alert>) alerts) {
						alert.children = JBV1App.primaryDatabase.getAlertHits(alert.timestamp, true);
					}
				}
			}
			else {
				Log.d("AlertTimelineActivity", "alerts = null");
			}
			// The returned string is only handed through onPostExecute to showResult, which does
			// not read it.
			return "Executed";
		}	// loadInBackground

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}	// onPostExecute


		protected void showResult(String result) {
			// An empty result only shows a message; anything else is drawn fresh, with no saved
			// viewport to restore.
			if (alerts == null || alerts.isEmpty()) {
				Toast.makeText(AlertTimelineActivity.this, "No alerts found", Toast.LENGTH_SHORT).show();
				statusText.setText("No alerts found");
			} else {
				scheduleDraw(false);
			}
            loadingData = false;
            progressBar.setVisibility(View.GONE);
		}	// showResult

	}	// class LoadAlertsTask




	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updatePreviewVisibility(newConfig);
	}

	// support rotation of device; also if preview should be shown
	public void updatePreviewVisibility(Configuration config){
		// Only portrait shows the preview; every other orientation hides both the preview and its
		// layout.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			previewChart.setVisibility(View.VISIBLE);
			previewLayout.setVisibility(View.VISIBLE);
		}
		else {
			previewLayout.setVisibility(View.GONE);
			previewChart.setVisibility(View.GONE);
		}
	}


	/**
	 * The status text is set first and the drawing is posted to the current thread's Handler, so
	 * the text can show before the chart work runs.
	 */
	void scheduleDraw(final boolean keepState) {
		statusText.setText("Drawing chart...");
		new Handler().post(() -> redrawChart(keepState));
	}	// scheduleDraw

	private void redrawChart(final boolean keepState) {
		drawChart(keepState);
	}	// redrawChart


	/**
	 * When isRedraw is true, the current main and preview viewports are copied first and restored
	 * after the new data is set.
	 */
	void drawChart(boolean isRedraw) {

		Viewport vp = null;
		Viewport pvp = null;

		if (isRedraw) {
			vp = new Viewport(chart.getCurrentViewport());
			pvp = new Viewport(previewChart.getCurrentViewport());
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.S");
		Format formatter = new SimpleDateFormat("HH:mm:ss");

		List axisValues = new ArrayList();
		List axisValuesY = new ArrayList();
		List alllines = new ArrayList();

		final float yTick = 1F;				// lowest row
		final float ySpan = 1F;				// extra row above the last alert

		// base everything on the seconds-range of the data, starting at a whole second

		// setup timestamps to create axis labels
		// also find the last timestamp for the data; chart will range from first to last
		ArrayList allSamples = new ArrayList();
		// Samples from all alerts are merged; the marker pass further down walks this merged list.
		for (Alert alert : (ArrayList<Alert>) alerts) {
			if (alert.children != null) allSamples.addAll(alert.children);
		}
		long minimumTimestamp = Long.MAX_VALUE;
		long maximumTimestamp = 0L;
		if (! allSamples.isEmpty()) {
			// Sorting by updatedTime makes the first and last entries the time range and gives the
			// marker pass a single time order across all alerts.
			allSamples.sort(Comparator.comparingLong(AlertTimelineActivity::getTimestamp));
			minimumTimestamp = ((AlertSample) allSamples.get(0)).updatedTime;
			maximumTimestamp = ((AlertSample) allSamples.get(allSamples.size() - 1)).updatedTime;
		}
		else {
			// With no samples, lastSeen is added to firstSeen as a duration; for example,
			// firstSeen 1000000 and lastSeen 4000 give an end of 1004000 ms.
			for (Alert alert : (ArrayList<Alert>) alerts) {
				long alertEnd = alert.firstSeen + alert.lastSeen;
				if (alert.firstSeen < minimumTimestamp) minimumTimestamp = alert.firstSeen;
				if (alertEnd > maximumTimestamp) maximumTimestamp = alertEnd;
			}
		}
		// Example: a minimum of 1234567890600 ms becomes 1234567890.6 s, rounds to 1234567891 and
		// steps back to 1234567890, so the first sample lands near x = 0.6.
		baseSeconds = Math.round((double) minimumTimestamp / 1000D) - 1;	// round to even seconds, then go back by 1 for range
		baseMillis = baseSeconds * 1000L;			// for status text
		long lastSeconds = Math.round((double) maximumTimestamp / 1000D);
		// One labelled tick per second from x = 0 to one second past the last; with a base of 100
		// and a last value of 110 this gives 12 ticks, 0 through 11.
		for (long ts = baseSeconds; ts <= 1 + lastSeconds; ts += 1) {
			// x axis is seconds
			AxisValue ac = new AxisValue((float) (ts - baseSeconds));
			ac.setLabel(formatter.format(ts * 1000L));
			axisValues.add(ac);
		}

		AxisValue axisValueY;
		float minx = Float.MAX_VALUE;
		float maxx = Float.MIN_VALUE;
		int alertcount = 0;
		for (Alert alert : (ArrayList<Alert>) alerts) {
			boolean isfocus = selectedAlertId == alert.timestamp;
			// The star marks the focused alert only when there are other rows to tell it apart
			// from.
			boolean isMulti = isfocus && alerts.size() > 1;
			long alertEnd = alert.firstSeen + alert.lastSeen;
			// Rows are numbered from 1 in list order, so row n holds the nth alert.
			float yRow = ++alertcount;
			axisValueY = new AxisValue(yRow);
			// Band 0 is labelled LASER; other values are divided by 1000 and shown to three
			// places, for example 34700 becomes "34.700".
			String bandStr = (alert.band == 0 ? "LASER" : String.format(Locale.getDefault(), "%.3f", ((float) alert.band) / 1000F));
			if (isMulti) bandStr = "\u2605" + bandStr;
			axisValueY.setLabel(bandStr);
			axisValuesY.add(axisValueY);
			if (alert.children != null && ! alert.children.isEmpty()) {
				// drawing this to show speed changes
				List<PointValue> valuesSpeed = new ArrayList<>();
				List<Line> linesSpeed = new ArrayList<>();
				int childcount = alert.children.size();
				int chcnt = 0;
				int lastSpd = 0;
				float lastYd = 0F;
				int lastAltitude = -1;
				boolean lastFirstSeen = false;
				boolean lastP = false;
				AlertLine line = null;

				Line lastline = null;
				for (AlertSample asample : (ArrayList<AlertSample>) alert.children) {
					chcnt++;
					boolean fs = asample.firstSeen > 0;
					float xv = toChartX(asample.updatedTime);
					float yd = rowY(yRow, asample.groundSpeed);
					
					// The computed y and the row are stored in the sample's verticalRate and
					// speedMph fields; the marker pass below reads verticalRate to place its
					// labels on the sample's row.
					asample.verticalRate = yd;
					asample.speedMph = yRow;
					if (xv < minx) minx = xv;
					if (xv > maxx) maxx = xv;
					if (isfocus && (chcnt == 1)) {
						focusX = xv;
					}
					boolean zeroRssi = false;
					PointValue value = new PointValue(xv, yd);
					// A negative rssi closes the current line and adds no point of its own, so the
					// next valid sample starts a new line and leaves a gap.
					if (asample.rssi < 0) {
						zeroRssi = true;
					}
					// A new line starts for the first sample and whenever altitudeGeo, the
					// first-seen state or the P flag changes, because each line carries a single
					// colour, width and dash style.
					if (lastline == null || (asample.altitudeGeo != lastAltitude || fs != lastFirstSeen || asample.flagsHasP != lastP || zeroRssi)) {
						if (lastline != null) {
							// this does the final end for the previous line
							if (! zeroRssi) {

								// The old line is closed at the new sample's x: at the old height
								// for a stepped speed change, otherwise at the new point, so
								// adjacent segments join.
								if (steppedLines && (asample.groundSpeed != lastSpd)) {
									// add step point with the same X but previous Y to create a horizontal line
									valuesSpeed.add(new PointValue(xv, lastYd));
								}
								else {
									valuesSpeed.add(value);
								}
							}
							lastline.setValues(valuesSpeed);
							linesSpeed.add((Line) lastline);
							lastline = null;
							valuesSpeed = new ArrayList<PointValue>();
						}
						if (!zeroRssi) {
							line = newAlertLine(asample);
							lastline = line;
						}
					}
					if (! zeroRssi) {
						// Example: with a divider of 6 on row 1, speed 2 at x=5 gives y≈1.317;
						// speed 3 at x=6 then adds (6, 1.317) and (6, 1.475). The lastYd check
						// stops a step after a gap.
						if (steppedLines && lastYd > 0F && (asample.groundSpeed != lastSpd) && chcnt > 1) {
							// step from the previous Y
							valuesSpeed.add(new PointValue(xv, lastYd));
						}
						valuesSpeed.add(value);
					}
					if (! zeroRssi) {
						lastYd = yd;
						lastSpd = asample.groundSpeed;
						lastAltitude = asample.altitudeGeo;
						lastFirstSeen = fs;
						lastP = asample.flagsHasP;
					}
					else {
						// After a gap, only lastYd is cleared; the other last values keep
						// describing the last valid sample.
						lastYd = 0F;
					}
				}	// next sample to add points for speed lines
				// Closes the line that was still open after the final sample.
				if (lastline != null) {
					lastline.setValues(valuesSpeed);
					linesSpeed.add((Line) lastline);
					lastline = null;
				}
				alllines.addAll(linesSpeed);
			}
			else {
				// single horizontal line for band duration
				List<PointValue> values = new ArrayList<>();
				// Alerts without samples get one flat line on their own row, from firstSeen to
				// firstSeen plus lastSeen.
				float xv = toChartX(alert.firstSeen);
				float xe = toChartX(alertEnd);
				if (xv < minx) minx = xv;
				if (xe > maxx) maxx = xe;
				if (isfocus) {
					focusX = xv;
				}
				values.add(new PointValue(xv, yRow));	// single line for alert, on the alert's row
				values.add(new PointValue(xe, yRow));
				AlertLine line = new AlertLine(values);
				line.setStrokeWidth(normalLineWidth).setColor(JBV1Util.getBandColor(alert.band)).setHasPoints(true).setHasLabels(false).setCubic(false).setPointRadius(pointSize);
				line.setAlertId(alert.timestamp);
				alllines.add(line);
			}
		}	// next alert for band and speeds

		// mute/unmute/P marker lines
		long lastp = 0L;
		boolean lastMute = false;
		ArrayList hitlines = new ArrayList();
		ArrayList mutelines = new ArrayList();
		ArrayList unmutelines = new ArrayList();
		if (! allSamples.isEmpty()) {
			for (AlertSample v : (ArrayList<AlertSample>) allSamples) {
				if (v.rssi >= 0) {	// skip the negative rssi nodes...
					// Only one P marker is drawn per identifier until a negative-rssi sample
					// clears lastp.
					if (v.flagsHasP && v.identifier != lastp) {
						float xv = toChartX(v.updatedTime);

						List hitValues = new ArrayList();
						// verticalRate holds the sample's y from the speed pass; above 1, the
						// label is placed at that y and the marker still runs from the bottom row
						// up to the extra top row.
						if (v.verticalRate > 1F) {
							hitValues.add(new PointValue(xv, 1F).setLabel(""));
							hitValues.add(new PointValue(xv, v.verticalRate).setLabel("P"));		// plot P at the sample's row
						}
						else {
							hitValues.add(new PointValue(xv, 1F).setLabel("P"));
						}
						hitValues.add(new PointValue(xv, alertcount + ySpan).setLabel(""));
						AlertLine hitline = new AlertLine(hitValues);
						hitline.setStrokeWidth(1).setColor(0x40F0F0F0).setHasPoints(true).setHasLabels(true).setPointRadius(0);
						hitline.setAlertId(v.identifier);
						hitlines.add(hitline);
						lastp = v.identifier;
					}
					// Markers are drawn only at transitions: the first M sample after a non-M
					// sample gives a mute line, and the first non-M sample after that gives an
					// un-mute line.
					if (v.flagsHasM) {
						if (! lastMute) {
							String str = JBV1Util.getActionLabel(v.flags, false);
							float xv = toChartX(v.updatedTime);

							List muteValues = new ArrayList();
							if (v.verticalRate > 1F) {
								muteValues.add(new PointValue(xv, 1F).setLabel(""));
								muteValues.add(new PointValue(xv, v.verticalRate).setLabel(str));		// plot mute at the sample's row
							}
							else {
								muteValues.add(new PointValue(xv, 1F).setLabel(str));
							}
							muteValues.add(new PointValue(xv, alertcount + ySpan).setLabel(""));
							AlertLine muteline = new AlertLine(muteValues);
							muteline.setStrokeWidth(2).setColor(0xE000F000).setHasPoints(true).setHasLabels(true).setPointRadius(0);
							muteline.setAlertId(v.identifier);
							mutelines.add(muteline);
							lastMute = true;
						}
					}
					else {
						if (lastMute) {
							float xv = toChartX(v.updatedTime);

							List<PointValue> unmuteValues = new ArrayList<>();
							if (v.verticalRate > 1F) {
								unmuteValues.add(new PointValue(xv, 1F).setLabel(""));
								unmuteValues.add(new PointValue(xv, v.verticalRate).setLabel("un-mute"));
							}
							else {
								unmuteValues.add(new PointValue(xv, 1F).setLabel("un-mute"));
							}
							unmuteValues.add(new PointValue(xv, alertcount + ySpan).setLabel(""));
							AlertLine unmuteline = new AlertLine(unmuteValues);
							unmuteline.setStrokeWidth(2).setColor(0xE0F0F0F0).setHasPoints(true).setHasLabels(true).setPointRadius(0);
							unmuteline.setAlertId(v.identifier);
							unmutelines.add(unmuteline);
							lastMute = false;
						}
					}
				}
				else {
					// negative rssi ends P alert
					if (v.flagsHasP || lastp == v.identifier) {
						lastp = 0L;
					}
				}
			}	// next sample
		}	// if not empty
		// Used as the right end of the transparent spacer lines; for example, minx 1.2 and maxx 30
		// give 31.2.
		float alignMaxRemMinx = maxx + minx;

		// When no marker lines exist, two transparent plain Lines stretch the chart from x=0 and
		// from row 1 up to the extra top row; being plain Lines, taps on them open nothing.
		if (hitlines.isEmpty() && mutelines.isEmpty() && unmutelines.isEmpty()) {
			// transparent lines so the chart spans from x=0 and has an extra row at top
			Line minxline = createHorizontalLine(alignMaxRemMinx, yTick);
			alllines.add(minxline);
			Line maxxline = createHorizontalLine(alignMaxRemMinx, alertcount + ySpan);
			alllines.add(maxxline);
		}
		else {
			alllines.addAll(hitlines);		// added after the speed lines so they are drawn over them
			alllines.addAll(mutelines);
			alllines.addAll(unmutelines);
		}

		// no end time: mark the start time with a vertical line
		if ((endTime == 0L) && (startTime > 0L)) {
			float xv = toChartX(startTime);
			List liveValues = new ArrayList();
			liveValues.add(new PointValue(xv, yTick));
			liveValues.add(new PointValue(xv, alertcount + ySpan));
			AlertLine liveline = new AlertLine(liveValues);
			liveline.setStrokeWidth(1).setColor(0xB0F000F0).setHasPoints(false).setHasLabels(false);
			liveline.setAlertId(selectedAlertId);
			alllines.add(liveline);
		}

		Axis axisY;
        Axis axisX = new Axis(axisValues).setMaxLabelChars(8).setHasTiltedLabels(true).setHasLines(false).setTextSize(8);
        axisY = new Axis(axisValuesY).setMaxLabelChars(7).setHasTiltedLabels(false).setHasLines(true).setTextColor(0xFFF5F5F5);

		LineChartData data = new LineChartData(alllines);  // all data

        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        data.setValueLabelTextSize(8);
		data.setValueLabelBackgroundAuto(false);
		data.setValueLabelBackgroundColor(0x60000000);
		data.setValueLabelBackgroundEnabled(true);

		LineChartData previewData = new LineChartData(data);
        previewData.setAxisYLeft(null);

        // clear out the preview's Y axis labels
        for (AxisValue axis : (List<AxisValue>) previewData.getAxisXBottom().getValues()) { axis.setLabel(""); }
        previewData.getAxisXBottom().setHasLines(false);

		List<Line> previewLines = previewData.getLines();
		for (Line line : previewLines) {
			// Transparent spacers are skipped. Marker and start lines are recognised only by the
			// exact colours set above and keep their style, while alert lines become thin and lose
			// their points.
			int lc = line.getColor();
			if (lc == 0) continue;
			line.setHasLabels(false);
			if (lc != 0xE000F000 && lc != 0xE0F0F0F0 && lc != 0xB0F000F0 && lc != 0x40F0F0F0) {
				line.setStrokeWidth(defaultLineWidth);
				line.setHasPoints(false);
			}
		}

		chart.setLineChartData(data);
		previewChart.setLineChartData(previewData);

		// On a redraw the saved viewports are restored; a first draw resets the viewport and shows
		// the chart and, in portrait, the preview.
		if (isRedraw && (vp != null) && (pvp != null)) {
            chart.setCurrentViewport(vp);
            previewChart.setCurrentViewport(pvp);
		}
		else {

			resetViewport(false);

			chart.setVisibility(View.VISIBLE);

			try {
				Configuration config = getResources().getConfiguration();
				updatePreviewVisibility(config);
			} catch (Exception ex) {
				Log.e("AlertTimelineActivity", "error", ex);
			}

		}

	}	// drawChart


	/**
	 * Converts milliseconds to fractional seconds after baseSeconds; with baseSeconds 1000, a
	 * timestamp of 1000500 ms gives x = 0.5.
	 */
	private float toChartX(long timestamp) {
		return (float) ((double) timestamp / 1000D - baseSeconds);
	}

	/**
	 * Line colour comes from the two altitude values. A positive firstSeen keeps the RGB but sets
	 * the alpha to 0x90, and the P flag gives a thicker solid stroke instead of the dashed one.
	 */
	private AlertLine newAlertLine(AlertSample alertSample) {
		int lc = JBV1Util.getDirectionColor(alertSample.altitudeBaro, alertSample.altitudeGeo);
		if (alertSample.firstSeen > 0L) lc = (lc & 0xFFFFFF) | 0x90000000;
		AlertLine line = new AlertLine();
		line.setStrokeWidth(alertSample.flagsHasP ? selectedLineWidth : normalLineWidth).setColor(lc);
		line.setPathEffect(alertSample.flagsHasP ? null : dashEffect);
		line.setHasPoints(true).setHasLabels(false).setPointRadius(pointSize).setShape(ValueShape.CIRCLE);
		line.setAlertId(alertSample.identifier);
		return line;
	}


	/**
	 * Builds a transparent plain Line from x=0 to xv at height yt, which only widens the chart's
	 * bounds.
	 */
	private Line createHorizontalLine(float xv, float yt) {
		List<PointValue> alertValues = new ArrayList<>();
		alertValues.add(new PointValue(0F, yt));
		alertValues.add(new PointValue(xv, yt));
		Line alertline = new Line(alertValues);
		alertline.setStrokeWidth(1).setColor(0x00000000).setHasPoints(true).setHasLabels(false);
		return alertline;
	}	// createHorizontalLine

	/**
	 * Example: row 2 with speed 3 gives 2 + 3/6·0.95 = 2.475 when isVersion4 is set, and 2 +
	 * 3/8·0.95 ≈ 2.356 otherwise.
	 */
	private float rowY(float startY, int rowspeed) {
		// offset within the alert's row
		final int divider = (isVersion4 ? 6 : 8);
		return startY + (((float) rowspeed) / (float) divider * 0.95F);
	}


	private class ValueTouchListener implements LineChartOnValueSelectListener {
		@Override
		public void onValueSelected(int lineIndex, int pointIndex, PointValue pointValue) {
			// Ignores taps until onStart or onValueDeselected() clears the flag, so one tap opens only one alert
			// screen.
			if (loadingAlert) return;
			try {
				// Only AlertLine carries an alert id. Plain Line spacer lines are ignored.
				if (chart.getLineChartData().getLines().get(lineIndex) instanceof AlertLine) {
					AlertLine line = (AlertLine) chart.getLineChartData().getLines().get(lineIndex);
					if (line != null) {
						long alertid = line.getAlertId();
						Log.d("AlertTimelineActivity", "line selected is alert " + alertid);
						// Tapping a line of the alert this screen was opened for does not start
						// another copy of it.
						if (selectedAlertId != alertid) {
							loadingAlert = true;
							loadingToast = Toast.makeText(AlertTimelineActivity.this, "Loading selected alert...", Toast.LENGTH_SHORT);
							loadingToast.show();
							openAlert(alertid);
						}
						else {
							Toast.makeText(AlertTimelineActivity.this, "Go back to view this alert", Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Log.e("AlertTimelineActivity", "line is null!");
					}
				}
				else {
					Log.d("AlertTimelineActivity", "line selected is not an alert line");
				}
			} catch (Exception ex) {
				Log.e("AlertTimelineActivity", "error", ex);
				Toast.makeText(AlertTimelineActivity.this, "Error!", Toast.LENGTH_SHORT).show();
				// The flag is cleared here so a failed tap does not block later taps.
				loadingAlert = false;
			}
		}
		@Override
		public void onValueDeselected() {
			loadingAlert = false;
		}
	}	// ValueTouchListener


	/**
	 * Copies the preview's viewport to the main chart. When syncing is on, changes made while the
	 * main listener is pushing to the preview are skipped; when it is off, every change is
	 * forwarded.
	 */
	private class PreviewViewportListener implements lecho.lib.hellocharts.listener.ViewportChangeListener {
        @Override
        public void onViewportChanged(Viewport newViewport) {
			if (! viewportSyncEnabled || ! syncingPreview) {
				syncingMain = true;
				chart.setCurrentViewport(newViewport);
				syncingMain = false;
			}
        }
    }


	private class MainViewportListener implements lecho.lib.hellocharts.listener.ViewportChangeListener {
		@Override
		public void onViewportChanged(Viewport newViewport) {
			// Pushes the viewport to the preview unless the change came from the preview, then
			// always updates the status text. Example: baseMillis 1000000 with left 2.5 and right
			// 22.5 gives 1002500 to 1022500 ms, a span of 20000 ms.
			if (viewportSyncEnabled && ! syncingMain) {
				syncingPreview = true;
				previewChart.setCurrentViewport(newViewport);
				syncingPreview = false;
			}
			long startts = Math.round(baseMillis + (newViewport.left * 1000D));
			long endts = Math.round(baseMillis + (newViewport.right * 1000D));
			String msg = preciseTimeFormat.format(startts) + " - " + preciseTimeFormat.format(endts)
					+ " (" + JBV1Util.formatDurationMillis(endts - startts) + ")";
			statusText.setText(msg);
		}
	}	// viewport listeners


	/**
	 * The alert id extra tells AlertLogAlertActivity which alert to show; the other extras
	 * describe where the request came from.
	 */
	private void openAlert(long alertid) {
		Intent intent = new Intent(AlertTimelineActivity.this, AlertLogAlertActivity.class);
		intent.putExtra("classFrom", "AlertTimelineActivity");
		intent.putExtra("MESSAGE", "Viewing alert from timeline");
		intent.putExtra("ALERT_ID", alertid);
		startActivity(intent);
	}


	/**
	 * Key for sorting samples by updatedTime in drawChart.
	 */
	private static long getTimestamp(AlertSample o) {
		return o.updatedTime;
	}	// static helper


	/**
	 * The window is 2/24 of the full width but at least 20 s, inset evenly from both sides; for
	 * example, a width of 600 gives 50 with an inset of 275, and a width of 120 gives 20. It is
	 * then centred and clamped at 0.
	 */
	private void resetViewport(boolean anim) {

		Viewport viewport = new Viewport(chart.getMaximumViewport());
		Log.d("AlertTimelineActivity", "max viewport width = " + viewport.width());
		final float minwidth = 20F;		// seconds
		float vpwidth = Math.max((viewport.width() * (2F / 24F)), minwidth);
		float vpmid = (viewport.width() - vpwidth) / 2F;
		Log.d("AlertTimelineActivity", "dx = " + vpmid);
		viewport.inset(vpmid, 0F);

		// Centres on the start time when there is no end time, otherwise on the focused alert's
		// first point. The result is offset back by half of width() and never goes below 0.
		float xv = (endTime == 0L ? toChartX(startTime) : focusX);
		xv -= (viewport.width() / 2F);
		if (xv < 0F) xv = 0F;
		viewport.offsetTo(xv, viewport.top);

		// syncingMain is held true around the preview update, the same flag
		// PreviewViewportListener sets while it moves the main chart.
		syncingMain = true;
		if (anim) previewChart.setCurrentViewportWithAnimation(viewport);
		else previewChart.setCurrentViewport(viewport);
		syncingMain = false;

		// Turns the reset button back on after onPreExecute disabled it.
		resetButton.setOnClickListener((view) -> onResetClick(view));

	}	// resetViewport

	/**
	 * The preference is saved inverted, matching how onCreate reads it, and the chart is redrawn
	 * with its viewport kept; the redraw is skipped while loading or when there is nothing to
	 * draw.
	 */
	private void onLineCheckChanged(View view) {
		steppedLines = lineCheckBox.isChecked();
		try {
			JBV1App.defaultPrefs.edit().putBoolean("timelineLine", !steppedLines).apply();
		} catch (Exception ex) {
			Log.e("AlertTimelineActivity", "error", ex);
		}
		if (loadingData || alerts == null || alerts.isEmpty()) return;
		scheduleDraw(true);
	}	// onLineCheckChanged


	private void onResetClick(View view) {
		resetViewport(false);
	}	// onResetClick


	@Override
	public void onBackPressed() {
		// Closes this screen directly instead of using the default back handling.
		finish();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Clears the tap guard when returning from the opened alert, so lines can be tapped again.
		loadingAlert = false;
	}	// onStart

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending "Loading selected alert..." toast so it does not stay on screen over
		// the next activity.
		if (loadingToast != null) {
			try {
				loadingToast.cancel();
			}
			catch (Exception ex) {
				Log.e("AlertTimelineActivity", "error", ex);
			}
			loadingToast = null;
		}
	}	// onPause

}
