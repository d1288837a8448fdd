/*
 * Shows a stacked column histogram of logged alerts binned by frequency, with a smaller preview
 * chart used to scroll it sideways. The activity hosts one HistogramFragment and owns the band
 * filter: filterMode (empty, "X", "K" or "Ka") is set from the menu and read by the fragment when
 * it builds bins, counts and legend labels. Every menu action, time-range radio button and the Ka
 * split checkbox ends in loadData. That call builds empty bins on the UI thread, fills them from
 * the primary database on a background AsyncTask, then rebuilds both charts. Tapping a column
 * opens AlertLogBucketActivity for that bin's edges and the current day range.
 */
package com.obrivex.jbv1;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PreviewColumnChartView;

public class AlertLogHistogramActivity extends AppCompatActivity {

    /**
     * Kept so a band filter item can find and uncheck the other two; stays null until
     * onCreateOptionsMenu runs.
     */
    Menu optionsMenu = null;
    private int index = 0;
    /**
     * Band filter shared with the fragment: empty means all bands, otherwise "X", "K" or "Ka", set
     * only by the three filter menu items below.
     */
    String filterMode ="";

    // Activity Code
    HistogramFragment histogramFragment = null;

    /**
     * progressBar is shown while a load runs, and rootLayout gets a translucent dark background at
     * the same time; both are reset when the chart is drawn.
     */
    ProgressBar progressBar;
    RelativeLayout rootLayout;

    Viewport viewport = null;

    /**
     * Closes the histogram directly; the Up button in the action bar also routes here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation switches between following the preview window and showing the whole chart; a
        // null fragment is only logged.
        if (histogramFragment != null) {
            histogramFragment.updateViewportForOrientation(newConfig);
        } else {
            Log.e("AlertLogHistogramActiv","fragment is null");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Edge-to-edge with dark system bars is enabled before super.onCreate, then default insets
        // are applied to the root so content clears the bars.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerthistogram);

        JBV1Util.applyInsetsDefault(findViewById(R.id.rootLayout));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.pbProgressBar);
        rootLayout = (RelativeLayout) findViewById(R.id.llAll);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // Fails at once if the theme supplies no action bar, since the Up button below needs one.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up here instead of adding a second one on top of it.
        if (savedInstanceState != null) {
            histogramFragment = (HistogramFragment) getSupportFragmentManager().findFragmentById(R.id.histogram_fragment);
        }

        // First launch, or nothing restored: a fresh fragment is added into the same container id.
        if (histogramFragment == null) {
            histogramFragment = new HistogramFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.histogram_fragment, histogramFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_histogram, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        // Reloads with the current filter, day range, mode and split setting.
        if (id == R.id.menu_refresh) {
            histogramFragment.refresh();

            return true;
        }

        // The three band filters act as one exclusive group that may also be empty: checking one
        // unchecks the other two, and unchecking the checked one sets filterMode back to empty,
        // which builds every band again.
        if (id == R.id.menu_filter_x_band) {

            // Toggle option
            item.setChecked(!item.isChecked());

            // The split checkbox is disabled while X is checked, since kaSplit only changes the Ka
            // bins, and enabled again when X is cleared.
            this.filterMode = item.isChecked() ? "X" : "";

            // Update split checkbox
            histogramFragment.kaSplitCheck.setEnabled(!item.isChecked());

            MenuItem k = optionsMenu.findItem(R.id.menu_filter_k_band);
            k.setChecked(false);

            MenuItem ka = optionsMenu.findItem(R.id.menu_filter_ka_band);
            ka.setChecked(false);

            histogramFragment.refresh();

            return true;
        }

        if (id == R.id.menu_filter_k_band) {

            // Toggle option
            item.setChecked(!item.isChecked());

            // Same pattern for K: the split checkbox is disabled only while K is checked.
            this.filterMode = item.isChecked() ? "K" : "";

            // Update split checkbox
            histogramFragment.kaSplitCheck.setEnabled(!item.isChecked());

            MenuItem x = optionsMenu.findItem(R.id.menu_filter_x_band);
            x.setChecked(false);

            MenuItem ka = optionsMenu.findItem(R.id.menu_filter_ka_band);
            ka.setChecked(false);

            histogramFragment.refresh();

            return true;
        }

        if (id == R.id.menu_filter_ka_band) {

            // Toggle option
            item.setChecked(!item.isChecked());

            // Unlike X and K, Ka leaves the split checkbox enabled whether it is being checked or
            // cleared, because both the all-bands and the Ka-only views build Ka bins.
            this.filterMode = item.isChecked() ? "Ka" : "";

            // Update split checkbox
            histogramFragment.kaSplitCheck.setEnabled(true);

            MenuItem x = optionsMenu.findItem(R.id.menu_filter_x_band);
            x.setChecked(false);

            MenuItem k = optionsMenu.findItem(R.id.menu_filter_k_band);
            k.setChecked(false);

            histogramFragment.refresh();

            return true;
        }

        // The five show items select the fragment's mode 0 to 4, which decides both what is
        // counted and how each column is stacked and coloured.
        if (id == R.id.menu_show_by_frequency) {

            histogramFragment.showByFrequency();
            return true;
        }

        if (id == R.id.menu_show_hits_by_frequency) {

            histogramFragment.showHitsByFrequency();
            return true;
        }

        if (id == R.id.menu_show_by_direction) {

            histogramFragment.showByDirection();
            return true;
        }

        if (id == R.id.menu_show_by_coio) {

            histogramFragment.showByCoIo();
            return true;
        }

        if (id == R.id.menu_show_by_mode) {

            histogramFragment.showByMode();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and draws the histogram. Each load reads mode (0 to 4), days, kaSplit and the
     * activity's filterMode; binCounter is replaced on every load and holds the bin list that
     * chart columns and tap handling index into.
     */
    public static class HistogramFragment extends Fragment {

        /**
         * Set in onCreateView from getActivity and used for filterMode, progressBar and
         * rootLayout, so the fragment only works inside AlertLogHistogramActivity.
         */
        AlertLogHistogramActivity activity;
        Context context;
        private LinearLayout container;
        private RadioGroup radioGroup;
        private RadioButton radio7Days;
        private RadioButton radio30Days;
        private RadioButton radio90Days;
        private RadioButton radioAll;

        private ColumnChartView columnChart;
        private PreviewColumnChartView previewChart;
        private ColumnChartData columnData;
        private ColumnChartData previewData;
        /**
         * Private, but the enclosing activity reaches it directly to enable or disable it from the
         * band filter items.
         */
        private CheckBox kaSplitCheck;

        private LinearLayout sectionTop;

        /**
         * Legend rows: only one of frequencyLayout, directionLayout, coIoLayout and modeLayout is
         * visible at a time, switched by the show methods.
         */
        private LinearLayout frequencyLayout;
        private TextView xLabel1;
        private TextView xLabel2;
        private TextView kLabel1;
        private TextView kLabel2;
        private TextView kaLabel1;
        private TextView kaLabel2;

        private LinearLayout directionLayout;
        private LinearLayout coIoLayout;
        private LinearLayout modeLayout;

        /**
         * 0 counts alerts by frequency, 1 counts samples by frequency, 2 samples by direction, 3
         * alerts by CO/IO, 4 alerts by mode letter; see fillCounts and buildChart.
         */
        private int mode = 0;
        /**
         * Day range passed to the database queries and to the bucket log; onAllDays sets it to
         * 10000.
         */
        private long days = 7;
        private boolean kaSplit = false;

        private BinnedCounter binCounter;
        /**
         * busy is true while a HistogramLoadTask is in flight; dirty records that another load was
         * asked for meanwhile, so only one task runs at a time and the latest settings still get
         * drawn.
         */
        private boolean dirty = false;
        private boolean busy = false;

        private boolean animateViewport = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The cast assumes the host is AlertLogHistogramActivity.
            activity = (AlertLogHistogramActivity) this.getActivity();
            context = this.getActivity();

            setHasOptionsMenu(false);

            View view = inflater.inflate(R.layout.fragment_alerthistogram, container, false);

            this.container = (LinearLayout)view.findViewById(R.id.llcontainer);
            this.sectionTop = (LinearLayout) view.findViewById(R.id.llSectionTop);
            this.radioGroup = (RadioGroup) view.findViewById(R.id.rgHistogramOptions);
            this.frequencyLayout = (LinearLayout)view.findViewById(R.id.llFrequency);
            this.xLabel1 = (TextView) this.frequencyLayout.findViewById(R.id.tvXBandLabelLeft);
            this.xLabel2 = (TextView) this.frequencyLayout.findViewById(R.id.tvXBandLabelRight);
            this.kLabel1 = (TextView) this.frequencyLayout.findViewById(R.id.tvKBandLabelLeft);
            this.kLabel2 = (TextView) this.frequencyLayout.findViewById(R.id.tvKBandLabelRight);

            this.kaLabel1 = (TextView)this.frequencyLayout.findViewById(R.id.tvKaBandLabelLeft);
            this.kaLabel2 = (TextView)this.frequencyLayout.findViewById(R.id.tvKaBandLabelRight);

            this.directionLayout = (LinearLayout)view.findViewById(R.id.llDirection);
            this.coIoLayout = (LinearLayout)view.findViewById(R.id.llCoIo);
            this.modeLayout = (LinearLayout)view.findViewById(R.id.llMode);

            // Set up the radio buttons and checkboxes
            this.radio7Days = (RadioButton) view.findViewById(R.id.rb7Days);
            // Each range button sets days and calls loadData.
            this.radio7Days.setOnClickListener(view1 -> this.onSevenDays(view1));

            this.radio30Days = (RadioButton)view.findViewById(R.id.rb30Days);
            this.radio30Days.setOnClickListener(view1 -> this.onThirtyDays(view1));

            this.radio90Days = (RadioButton)view.findViewById(R.id.rb90Days);
            this.radio90Days.setOnClickListener(view1 -> this.onNinetyDays(view1));

            this.radioAll = (RadioButton) view.findViewById(R.id.rbAllTime);
            this.radioAll.setOnClickListener(view1 -> this.onAllDays(view1));

            this.kaSplitCheck = (CheckBox) view.findViewById(R.id.cbKaSplit);
            this.kaSplitCheck.setOnClickListener(view1 -> this.onKaSplitChanged(view1));


            // Set up chart
            this.columnChart = (ColumnChartView) view.findViewById(R.id.chart);
            this.previewChart = (PreviewColumnChartView) view.findViewById(R.id.chart_preview);

            this.columnChart.setZoomEnabled(true);
            this.columnChart.setScrollEnabled(true);

            // Touching a column opens the bucket log; moving the preview window scrolls the main
            // chart to the same viewport.
            this.columnChart.setOnValueTouchListener(new ValueTouchListener());
            this.previewChart.setViewportChangeListener(new ViewportChangeListener());

            this.previewChart.setPreviewColor(0xFF0066FF);   // blue

            // Triggers the first load with a 7 day range. It has to run after every view above is
            // found, because starting the task calls updateBandLabels and buildBins synchronously
            // in onPreExecute.
            this.radio7Days.performClick();

            return view;
        }

        /**
         * Recreates the empty bins for the current filterMode and kaSplit in ascending frequency:
         * 2.4 GHz and 5 GHz only for an empty filter (or "S"), then X, K and Ka. Each RangeSetting
         * stores its lower edge in both maxValue and minValue and its upper edge in step, so a bin
         * runs from minValue up to step. Labels are the lower edge in GHz.
         */
        private void buildBins()
        {
            this.binCounter = null;
            this.binCounter = new BinnedCounter();

            // Build bands

            // Old Wifi
            if (this.activity.filterMode.equals("") || this.activity.filterMode.equals("S")) {
                // Edges 2412, 2417, ... 2472 give 13 bins 5 MHz wide; 2412 is labelled 2.412.
                for (float sMin = 2412; sMin < 2473; sMin += 5) {
                    RangeSetting r = new RangeSetting();

                    r.maxValue = sMin;
                    r.step = sMin + 5;
                    r.minValue = sMin;
                    r.label = String.format(Locale.getDefault(), "%.03f", r.minValue / 1000.0f);
                    this.binCounter.addBin(r);
                }

                // 5Ghz Wifi
                for (float wMin = 5160; wMin < 5886; wMin += 20) {
                    RangeSetting r = new RangeSetting();

                    r.maxValue = wMin;
                    r.step = wMin + 20;
                    r.minValue = wMin;
                    r.label = String.format(Locale.getDefault(), "%.03f", r.minValue / 1000.0f);
                    this.binCounter.addBin(r);
                }
            }

            // X band
            if (this.activity.filterMode.equals("") || this.activity.filterMode.equals("X")) {
                // With the X filter the bins narrow to 2 MHz (10470 to 10564, 48 bins,
                // three-decimal labels such as 10.472); with all bands they are 10 MHz wide (10470
                // to 10560, 10 bins, labels like 10.47).
                float xStep = this.activity.filterMode.equals("X") ? 2.0f : 10.0f;
                for (float xMin = 10470; xMin < 10566; xMin += xStep) {
                    RangeSetting r = new RangeSetting();

                    r.maxValue = xMin;
                    r.step = xMin + xStep;
                    r.minValue = xMin;
                    r.label = String.format(Locale.getDefault(), this.activity.filterMode.equals("X") ? "%.03f" : "%.02f", r.minValue / 1000.0f);
                    this.binCounter.addBin(r);
                }
            }

            // K band
            if (this.activity.filterMode.equals("") || this.activity.filterMode.equals("K")) {
                // 23900 to 24260 in 10 MHz steps: 37 bins, labelled like 24.05.
                for (float kMin = 23900; kMin < 24270; kMin += 10) {
                    RangeSetting r = new RangeSetting();

                    r.maxValue = kMin;
                    r.step = kMin + 10;
                    r.minValue = kMin;
                    r.label = String.format(Locale.getDefault(), "%.02f", r.minValue / 1000.0f);
                    this.binCounter.addBin(r);
                }
            }

            // Ka band
            if (this.activity.filterMode.equals("") || this.activity.filterMode.equals("Ka")) {
                // Without split, Ka is cut into 52 bins of 50 MHz with lower edges from 33400 to
                // 35950.
                if (!kaSplit) {

                    for (float kaMin = 33400; kaMin < 36000; kaMin += 50) {

                        RangeSetting r = new RangeSetting();

                        r.maxValue = kaMin;
                        r.step = kaMin + 50;
                        r.minValue = kaMin;
                        r.label = String.format(Locale.getDefault(), "%.02f", r.minValue / 1000.0f);
                        this.binCounter.addBin(r);
                    }
                } else {
                    // KA Sband
                    RangeSetting rs1 = new RangeSetting();
                    // With split, Ka gets ten hand-set bins of unequal width labelled Ka S1 to Ka
                    // S10; each upper edge equals the next bin's lower edge, so they tile 33400 to
                    // 36001 without gaps, e.g. S2 covers 33700 to 33901.
                    rs1.maxValue = 33400;
                    rs1.step = 33700;
                    rs1.minValue = 33400;
                    rs1.label = "Ka S1";
                    this.binCounter.addBin(rs1);

                    RangeSetting rs2 = new RangeSetting();
                    rs2.maxValue = 33700;
                    rs2.step = 33901;
                    rs2.minValue = 33700;
                    rs2.label = "Ka S2";
                    this.binCounter.addBin(rs2);

                    RangeSetting rs3 = new RangeSetting();
                    rs3.maxValue = 33901;
                    rs3.step = 34191;
                    rs3.minValue = 33901;
                    rs3.label = "Ka S3";
                    this.binCounter.addBin(rs3);

                    RangeSetting rs4 = new RangeSetting();
                    rs4.maxValue = 34191;
                    rs4.step = 34587;
                    rs4.minValue = 34191;
                    rs4.label = "Ka S4";
                    this.binCounter.addBin(rs4);

                    RangeSetting rs5 = new RangeSetting();
                    rs5.maxValue = 34587;
                    rs5.step = 34803;
                    rs5.minValue = 34587;
                    rs5.label = "Ka S5";
                    this.binCounter.addBin(rs5);

                    RangeSetting rs6 = new RangeSetting();
                    rs6.maxValue = 34803;
                    rs6.step = 35163;
                    rs6.minValue = 34803;
                    rs6.label = "Ka S6";
                    this.binCounter.addBin(rs6);

                    RangeSetting rs7 = new RangeSetting();
                    rs7.maxValue = 35163;
                    rs7.step = 35379;
                    rs7.minValue = 35163;
                    rs7.label = "Ka S7";
                    this.binCounter.addBin(rs7);

                    RangeSetting rs8 = new RangeSetting();
                    rs8.maxValue = 35379;
                    rs8.step = 35613;
                    rs8.minValue = 35379;
                    rs8.label = "Ka S8";
                    this.binCounter.addBin(rs8);

                    RangeSetting rs9 = new RangeSetting();
                    rs9.maxValue = 35613;
                    rs9.step = 35829;
                    rs9.minValue = 35613;
                    rs9.label = "Ka S9";
                    this.binCounter.addBin(rs9);

                    RangeSetting rs10 = new RangeSetting();
                    rs10.maxValue = 35829;
                    rs10.step = 36001;
                    rs10.minValue = 35829;
                    rs10.label = "Ka S10";
                    this.binCounter.addBin(rs10);
                }
            }
        }

        /**
         * Turns the filled bins into chart data. It first drops whole 2.4 GHz, 5 GHz and 10.4 to
         * 10.6 GHz groups that have no counts, then makes one stacked column per remaining bin at
         * x positions 0, 1, 2 in bin order, with the bin label on the axis. The preview gets a
         * darkened copy with its axis on top, and the viewport is reset.
         */
        private void buildChart() {

            // Create the chart
            ArrayList<RangeSetting> bins = this.binCounter.getBins();

            List<AxisValue> axisValues = new ArrayList<>();
            List<Column> columns = new ArrayList<>();
            List<SubcolumnValue> values;

            // Do we have any 2.4 GHz alerts?
            boolean hasWifi = false;
            // A bin counts as non-empty when any of its first six values is above zero, so a group
            // is kept if a single bin in it has any count in any slot.
            for (RangeSetting bin : bins) {
                float total = bin.values[0] + bin.values[1] + bin.values[2] + bin.values[3] + bin.values[4] + bin.values[5];
                if (isWifi(bin) && total > 0) {
                    hasWifi = true;
                    break;
                }
            }

            // Do we have any 5 GHz alerts?
            boolean hasFiveGhz = false;
            for (RangeSetting bin : bins) {
                float total = bin.values[0] + bin.values[1] + bin.values[2] + bin.values[3] + bin.values[4] + bin.values[5];
                if (isFiveGhz(bin) && total > 0) {
                    hasFiveGhz = true;
                    break;
                }
            }

            // Do we have any 10.4 - 10.6 GHz alerts?
            boolean hasKu = false;
            for (RangeSetting bin : bins) {
                float total = bin.values[0] + bin.values[1] + bin.values[2] + bin.values[3] + bin.values[4] + bin.values[5];
                if (isKu(bin) && total > 0) {
                    hasKu = true;
                    break;
                }
            }

            // Removal goes through the iterator so the list can shrink while it is walked. The
            // 10.4 to 10.6 GHz group is the X band bins; under the X filter they are kept even
            // with no counts, so that view still has columns.
            if (!hasWifi || !hasFiveGhz || !hasKu) {
                // Trim bands we don't have
                try {
                    Iterator<RangeSetting> iter = bins.iterator();
                    while (iter.hasNext()) {
                        RangeSetting r = iter.next();

                        if (!hasWifi && isWifi(r)) {
                            iter.remove();
                            continue;
                        }

                        if (!hasFiveGhz && isFiveGhz(r)) {
                            iter.remove();
                            continue;
                        }

                        if (!hasKu && !this.activity.filterMode.equals("X") && isKu(r)) {
                            iter.remove();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("AlertLogHistogramActiv", "error", ex);
                }
            }

            float x = 0;
            for (RangeSetting bucket : bins) {
                values = new ArrayList<>();

                // Modes 0 and 1 stack two slots per column, values[0] in a solid colour over
                // values[1] in the same colour at partial alpha; a zero value gets colour 0, fully
                // transparent.
                if (this.mode < 2) {
                    SubcolumnValue vHit = new SubcolumnValue(bucket.values[0], bucket.values[0] > 0 ? Color.GREEN : 0);
                    SubcolumnValue vMiss = new SubcolumnValue(bucket.values[1], bucket.values[1] > 0 ? 0x8800FF00 : 0);

                    // Colour by band
                    if (bucket.minValue > 30000) {
                        vHit.setColor(bucket.values[0] > 0 ? 0xFF0080F0 : 0);
                        vMiss.setColor(bucket.values[1] > 0 ? 0x880080F0 : 0);
                    } else if (bucket.minValue > 20000) {
                        vHit.setColor(bucket.values[0] > 0 ? 0xFFFF8800 : 0);
                        vMiss.setColor(bucket.values[1] > 0 ? 0x88FF8800 : 0);
                    } else if (bucket.minValue < 10000) {
                        vHit.setColor(bucket.values[0] > 0 ? 0xFFFFF800 : 0);
                        vMiss.setColor(bucket.values[1] > 0 ? 0x88FFF800 : 0);
                    }

                    values.add(vHit);
                    values.add(vMiss);
                } else if (this.mode == 2) {
                    SubcolumnValue v0 = new SubcolumnValue(bucket.values[0], bucket.values[0] > 0 ? Color.RED : 0);
                    SubcolumnValue v1 = new SubcolumnValue(bucket.values[1], bucket.values[1] > 0 ? Color.GREEN : 0);
                    SubcolumnValue v2 = new SubcolumnValue(bucket.values[2], bucket.values[2] > 0 ? Color.YELLOW : 0);

                    values.add(v0);
                    values.add(v1);
                    values.add(v2);

                } else if (this.mode == 3) {
                    SubcolumnValue v0 = new SubcolumnValue(bucket.values[0], bucket.values[0] > 0 ? 0xFFFF8800 : 0);
                    SubcolumnValue v1 = new SubcolumnValue(bucket.values[1], bucket.values[1] > 0 ? Color.RED : 0);
                    SubcolumnValue v2 = new SubcolumnValue(bucket.values[2], bucket.values[2] > 0 ? 0xFF808080 : 0);

                    values.add(v0);
                    values.add(v1);
                    values.add(v2);
                } else if (this.mode == 4) {
                    SubcolumnValue v0 = new SubcolumnValue(bucket.values[0], bucket.values[0] > 0 ? 0xFFF00000 : 0);
                    SubcolumnValue v1 = new SubcolumnValue(bucket.values[1], bucket.values[1] > 0 ? 0xFF0070F0 : 0);
                    SubcolumnValue v2 = new SubcolumnValue(bucket.values[2], bucket.values[2] > 0 ? 0xFF00B000 : 0);
                    SubcolumnValue v3 = new SubcolumnValue(bucket.values[3], bucket.values[3] > 0 ? 0xFFF08000 : 0);
                    SubcolumnValue v4 = new SubcolumnValue(bucket.values[4], bucket.values[4] > 0 ? 0xFFF044F0 : 0);

                    values.add(v0);
                    values.add(v1);
                    values.add(v2);
                    values.add(v3);
                    values.add(v4);
                }

                // Add values to the bar
                Column column = new Column(values);
                // Value labels appear only on the selected column.
                column.setHasLabels(true).setHasLabelsOnlyForSelected(true);

                columns.add(column);
                axisValues.add(new AxisValue(x, bucket.label.toCharArray()));
                x++;
            }

            Axis axis = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            Axis axisYRight = new Axis();

            axis.setValues(axisValues);
            axis.setHasTiltedLabels(true);
            axis.setName("Frequency (GHz)");
            axis.setMaxLabelChars(6);
            axisY.setMaxLabelChars(6);
            axisYRight.setMaxLabelChars(6);

            axis.setTextSize(10);
            axisY.setTextSize(12);
            axisYRight.setTextSize(12);

            // No default branch: a mode outside 0 to 4 leaves the left axis unnamed.
            switch (this.mode) {
                case 1:
                    axisY.setName("Alert Hits (locked out)");
                    break;

                case 2:
                    axisY.setName("Alert Hits by DIR");
                    break;

                case 3:
                    axisY.setName("Alerts by CO/IO");
                    break;

                case 4:
                    axisY.setName("Alerts by MODE");
                    break;

                case 0:
                    axisY.setName("Alerts (locked out)");
                    break;
            }

            this.columnData = new ColumnChartData(columns);
            this.columnData.setStacked(true);
            this.columnData.setAxisXBottom(axis);
            this.columnData.setAxisYLeft(axisY);
            this.columnData.setAxisYRight(axisYRight);

            // The preview starts as a copy of the main data, then every non-zero subcolumn is
            // recoloured to the library's darken colour, so the preview is one shade whatever the
            // mode.
            previewData = new ColumnChartData(this.columnData);

            for (Column column : this.previewData.getColumns()) {
                for (SubcolumnValue value : column.getValues())
                    if (value.getValue() > 0)
                        value.setColor(ChartUtils.DEFAULT_DARKEN_COLOR);
            }

            // The preview reuses the main axis values on top, without a name, and drops the bottom
            // axis.
            Axis previewAxis = new Axis(axis);
            previewAxis.setName(null);
            previewAxis.setHasTiltedLabels(true);
            previewAxis.setTextSize(10);

            previewData.setAxisXTop(previewAxis);
            previewData.setAxisXBottom(null);

            this.columnChart.setColumnChartData(this.columnData);

            // The preview chart shows a copy of the column chart data
            this.previewChart.setColumnChartData(this.previewData);
            // Runs after the main chart's data is set, because applyViewport reads that chart's
            // maximum viewport to frame the preview.
            applyViewport(false);
            this.columnChart.setVisibility(View.VISIBLE);

            // updateViewportForOrientation then either shows the whole chart or copies the
            // preview's window onto the main chart; errors are only logged.
            try {
                // Adjust zoom based on orientation
                Configuration config = this.getResources().getConfiguration();
                this.updateViewportForOrientation(config);
            } catch (Exception ex) {
                Log.e("AlertLogHistogramActiv", "error", ex);
            }
        }


        /**
         * Single entry point for reloads. If a task is already running the request is only marked
         * dirty; onPostExecute then starts one more load instead of drawing, so several quick taps
         * cost at most one extra load and the chart ends on the latest settings.
         */
        private void loadData() {
            if (this.busy) {
                this.dirty = true;
                return;
            }
            this.busy = true;
            new HistogramLoadTask().execute("");
        }

        /**
         * Runs on the background thread and adds counts into binCounter, which onPreExecute built
         * for the same filterMode. Modes 0, 3 and 4 read Alert rows and bin on band; modes 1 and 2
         * read AlertSample rows and bin on altitudeBaro. Modes 0 and 1 pass a flag to
         * incrementBinByDirection instead of choosing a slot here.
         */
        private void fillCounts() {
            switch (this.mode) {
                case 1:
                    for (AlertSample s : JBV1App.primaryDatabase.getAlertSamples(this.days, this.activity.filterMode))
                        this.binCounter.incrementBinByDirection(s.altitudeBaro, s.firstSeen > 0);
                    break;

                case 2:
                    for (AlertSample s : JBV1App.primaryDatabase.getAlertSamples(this.days, this.activity.filterMode)) {
                        // Only Front, Side and Rear are counted, into slots 0, 1 and 2; any other
                        // direction is skipped.
                        switch (JBV1Util.getDirectionFromCode(s.altitudeGeo)) {
                            case Front:
                                this.binCounter.incrementBinCount(s.altitudeBaro, 0);
                                break;
                            case Side:
                                this.binCounter.incrementBinCount(s.altitudeBaro, 1);
                                break;
                            case Rear:
                                this.binCounter.incrementBinCount(s.altitudeBaro, 2);
                                break;
                        }
                    }

                    break;

                case 3:
                    for (Alert a : JBV1App.primaryDatabase.getAlerts(this.days, this.activity.filterMode)) {
                        // a.url is matched as a string: CO goes to slot 0, IO to slot 1, and empty
                        // or anything else to slot 2.
                        switch (a.url) {
                            case "CO":
                                this.binCounter.incrementBinCount(a.band, 0);
                                break;
                            case "IO":
                                this.binCounter.incrementBinCount(a.band, 1);
                                break;

                            // Missing or other values
                            case "":
                            default:
                                this.binCounter.incrementBinCount(a.band, 2);
                                break;
                        }
                    }
                    break;

                case 4:
                    for (Alert a : JBV1App.primaryDatabase.getAlerts(this.days, this.activity.filterMode)) {
                        // A null shortName would throw in the string switch, so those alerts are
                        // skipped; unlisted letters are not counted either. Case matters: L and l
                        // land in different slots.
                        if (a.shortName == null)
                            continue;

                        switch (a.shortName) {
                            case "L":
                                this.binCounter.incrementBinCount(a.band, 2);
                                break;
                            case "l":
                                this.binCounter.incrementBinCount(a.band, 1);
                                break;
                            case "A":
                                this.binCounter.incrementBinCount(a.band, 0);
                                break;
                            case "C":
                            case "U":
                                this.binCounter.incrementBinCount(a.band, 3);
                                break;
                            case "c":
                            case "u":
                                this.binCounter.incrementBinCount(a.band, 4);
                                break;
                        }

                    }
                    break;

                case 0:
                    // Here the flag is frequency above zero; mode 1 uses firstSeen above zero.
                    for (Alert a : JBV1App.primaryDatabase.getAlerts(this.days, this.activity.filterMode))
                        this.binCounter.incrementBinByDirection(a.band, a.frequency > 0);
                    break;
            }
        }

        /**
         * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker. Because
         * busy stays set until onPostExecute, binCounter is not rebuilt while the worker is still
         * writing counts.
         */
        private class HistogramLoadTask extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {

                // Shows progress, refreshes the band legend, builds empty bins and dims the
                // layout, all before the background fill starts.
                HistogramFragment.this.activity.progressBar.setVisibility(View.VISIBLE);
                HistogramFragment.this.updateBandLabels();
                HistogramFragment.this.buildBins();
                HistogramFragment.this.activity.rootLayout.setBackgroundColor(0x90000000);
            }

            @Override
            protected String doInBackground(String... params) {
                // Only fills counts; no view is touched on this thread.
                fillCounts();
                return "Executed";
            }

            @Override
            protected void onPostExecute(String result) {

                // busy is cleared first so the nested loadData call can start a task. When dirty,
                // the finished counts are dropped and the chart stays as it was until the newer
                // load completes.
                HistogramFragment.this.busy = false;
                if (HistogramFragment.this.dirty) {
                    HistogramFragment.this.dirty = false;
                    HistogramFragment.this.loadData();
                    return;
                }

                // Clearing the dim and hiding progress happen only on the drawing path.
                HistogramFragment.this.activity.rootLayout.setBackgroundColor(0x00000000);
                HistogramFragment.this.buildChart();
                HistogramFragment.this.activity.progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }
        }

        private void onSevenDays(View v) {
            this.days = 7;
            this.loadData();
        }

        private void onThirtyDays(View v) {
            this.days = 30;
            this.loadData();
        }

        private void onNinetyDays(View v) {
            this.days = 90;
            this.loadData();
        }

        private void onAllDays(View v) {
            // All time is passed as a 10000 day range.
            this.days = 10000;
            this.loadData();
        }

        /**
         * Reloads with the split or plain Ka layout; applyViewport also shifts the preview window
         * while the split is on.
         */
        private void onKaSplitChanged(View v) {
            this.kaSplit = kaSplitCheck.isChecked();
            this.loadData();
        }

        /**
         * Frames the preview window inside the whole chart. It removes a quarter of the full width
         * from each side, keeping the middle half; with kaSplit it removes 40 percent from each
         * side and moves right by that amount. For a full range 0 to 100 the plain case gives 25
         * to 75, and the split case gives 40 to 60 shifted to 80 to 100, the right end where the
         * Ka bins sit.
         */
        private void applyViewport(boolean animate) {

            Viewport viewport = new Viewport(this.columnChart.getMaximumViewport());

            float width = (float) viewport.width() / (this.kaSplit ? 2.5f : 4.0f);
            viewport.inset(width, 0);

            if (kaSplit) {
                viewport.offset(width, 0);
            }

            if (animate)
                this.previewChart.setCurrentViewportWithAnimation(viewport);
            else
                this.previewChart.setCurrentViewport(viewport);

            // Preview zooming is limited to the horizontal axis.
            this.previewChart.setZoomType(ZoomType.HORIZONTAL);
        }

        /**
         * Shows the legend labels for the bands present under the current filter; any value other
         * than X, K or Ka, including empty, shows all of them.
         */
        public void updateBandLabels() {

            // Update band labels
            switch (this.activity.filterMode) {
                case "X":
                    this.xLabel1.setVisibility(View.VISIBLE);
                    this.xLabel2.setVisibility(View.VISIBLE);
                    this.kLabel1.setVisibility(View.GONE);
                    this.kLabel2.setVisibility(View.GONE);
                    this.kaLabel1.setVisibility(View.GONE);
                    this.kaLabel2.setVisibility(View.GONE);
                    break;
                case "K":
                    this.xLabel1.setVisibility(View.GONE);
                    this.xLabel2.setVisibility(View.GONE);
                    this.kLabel1.setVisibility(View.VISIBLE);
                    this.kLabel2.setVisibility(View.VISIBLE);
                    this.kaLabel1.setVisibility(View.GONE);
                    this.kaLabel2.setVisibility(View.GONE);
                    break;
                case "Ka":
                    this.xLabel1.setVisibility(View.GONE);
                    this.xLabel2.setVisibility(View.GONE);
                    this.kLabel1.setVisibility(View.GONE);
                    this.kLabel2.setVisibility(View.GONE);
                    this.kaLabel1.setVisibility(View.VISIBLE);
                    this.kaLabel2.setVisibility(View.VISIBLE);
                    break;
                default:
                    this.xLabel1.setVisibility(View.VISIBLE);
                    this.xLabel2.setVisibility(View.VISIBLE);
                    this.kLabel1.setVisibility(View.VISIBLE);
                    this.kLabel2.setVisibility(View.VISIBLE);
                    this.kaLabel1.setVisibility(View.VISIBLE);
                    this.kaLabel2.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * The column index maps straight into the bin list, so taps rely on chart columns having
         * been built in the order getBins returns.
         */
        private class ValueTouchListener implements ColumnChartOnValueSelectListener {
            @Override
            public void onValueSelected(int columnIndex, int subColumnIndex, SubcolumnValue value) {

                // Get the selected bin
                RangeSetting bin = binCounter.getBins().get(columnIndex);

                // maxValue holds the lower edge and step the upper edge, which is treated as
                // exclusive: a K bin from 23900 to 23910 opens the log for 23900 to 23909.
                openBucketLog((int) days, Math.round(bin.maxValue), Math.round(bin.step - 1));
            }

            @Override
            public void onValueDeselected() {
                // Deselection only logs and shows a short toast.
                Log.d("Hist", "deselected");
                Toast.makeText(getActivity(), "Deselected", Toast.LENGTH_SHORT).show();
            }
        }

        private class ViewportChangeListener implements lecho.lib.hellocharts.listener.ViewportChangeListener {
            @Override
            public void onViewportChanged(Viewport newViewport) {
                // Keeps the main chart in step with the preview window while the preview is
                // dragged or zoomed.
                columnChart.setCurrentViewport(newViewport);
            }
        }

        /**
         * The group tests use the lower edge stored in maxValue: 2400 up to 2500 catches every 2.4
         * GHz bin, 5100 up to 5900 every 5 GHz bin, and 10400 up to 10600 every X band bin that
         * buildBins makes.
         */
        boolean isWifi(RangeSetting r) {
            return r.maxValue >= 2400 && r.maxValue < 2500;
        }

        boolean isFiveGhz(RangeSetting r) {
            return r.maxValue >= 5100 && r.maxValue < 5900;
        }

        boolean isKu(RangeSetting r) {
            return r.maxValue >= 10400 && r.maxValue < 10600;
        }

        /**
         * Each show method sets mode before loadData so the task counts and draws with it, then
         * swaps the legend row; the legend changes at once while the chart changes when the task
         * ends.
         */
        public void showByFrequency()
        {
            this.mode = 0;
            this.loadData();

            this.frequencyLayout.setVisibility(View.VISIBLE);
            this.directionLayout.setVisibility(View.GONE);
            this.coIoLayout.setVisibility(View.GONE);
            this.modeLayout.setVisibility(View.GONE);
        }

        /**
         * Mode 1 keeps the frequency legend, like mode 0.
         */
        void showHitsByFrequency()
        {
            this.mode = 1;
            this.loadData();

            this.frequencyLayout.setVisibility(View.VISIBLE);
            this.directionLayout.setVisibility(View.GONE);
            this.coIoLayout.setVisibility(View.GONE);
            this.modeLayout.setVisibility(View.GONE);
        }

        void showByDirection()
        {
            this.mode = 2;
            this.loadData();

            this.frequencyLayout.setVisibility(View.GONE);
            this.directionLayout.setVisibility(View.VISIBLE);
            this.coIoLayout.setVisibility(View.GONE);
            this.modeLayout.setVisibility(View.GONE);
        }

        void showByCoIo()
        {
            this.mode = 3;
            this.loadData();

            this.frequencyLayout.setVisibility(View.GONE);
            this.directionLayout.setVisibility(View.GONE);
            this.coIoLayout.setVisibility(View.VISIBLE);
            this.modeLayout.setVisibility(View.GONE);
        }

        void showByMode()
        {
            this.mode = 4;
            this.loadData();

            this.frequencyLayout.setVisibility(View.GONE);
            this.directionLayout.setVisibility(View.GONE);
            this.coIoLayout.setVisibility(View.GONE);
            this.modeLayout.setVisibility(View.VISIBLE);
        }

        public void refresh() {

            this.loadData();
        }

        /**
         * Landscape, or the Ka-only filter with split on, hides the preview and shows the whole
         * chart; otherwise the preview is shown and the main chart copies its current window.
         * Called after each chart build and from the activity on configuration changes.
         */
        public void updateViewportForOrientation(Configuration config) {

            if (config.orientation != Configuration.ORIENTATION_PORTRAIT || (this.kaSplit && this.activity.filterMode.equals("Ka"))) {
                // Hide preview and show the whole chart
                this.previewChart.setVisibility(View.GONE);
                Viewport v = new Viewport(this.columnChart.getMaximumViewport());
                this.columnChart.setCurrentViewport(v);
            } else {
                // Show preview and follow its viewport
                this.previewChart.setVisibility(View.VISIBLE);
                Viewport v = new Viewport(this.previewChart.getCurrentViewport());
                this.columnChart.setCurrentViewport(v);
            }
        }

        /**
         * Starts the bucket log for the tapped bin with days, lowerEdge and upperEdge as int
         * extras; in mode 3 both the CO and IO filter extras are also added as true.
         */
        protected void openBucketLog(int days, int lowerEdge, int upperEdge) {

            Intent intent = new Intent(this.getContext(), AlertLogBucketActivity.class);
            intent.putExtra("DAYS", days);
            intent.putExtra("LOWER_EDGE", lowerEdge);
            intent.putExtra("UPPER_EDGE", upperEdge);

            if (this.mode == 3) {
                // Pass bucket mode CO/IO
                intent.putExtra("FILTER_CO", true);
                intent.putExtra("FILTER_IO", true);
            }

            this.startActivity(intent);
        }
    }
}
