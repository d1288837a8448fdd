/*
 * Shows logged aircraft samples from the app database as a polar dot plot, filtered by the options
 * menu. The filter fields are shared state: menu handlers set them, and a background PlotTask
 * reads them to query primaryDatabase and draw an 800x800 bitmap. That task then shows the bitmap,
 * the sample count and a filter summary on the UI thread. Deleting the log runs ClearLogTask,
 * which in turn starts a new PlotTask so the emptied plot is shown.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.List;
import java.util.Objects;

public class AircraftPlotActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Shown by each task's onPreExecute and hidden again when that task finishes.
     */
    ProgressBar progressBar = null;
    Bitmap plotBitmap = null;
    ImageView plotView= null;
    TextView sampleCountLabel;
    TextView filterLabel;
    /**
     * 0 means no altitude filter; the 1k item sets 1 (labelled "≤ 5000 ft") and the 5k item sets 2
     * (labelled "> 5000 ft").
     */
    int altitudeFilter = 0;
    /**
     * 0 means no position filter; 1, 2 and 3 are set by the Front, Side and Rear items.
     */
    int positionFilter = 0;
    /**
     * 0 means no frequency filter; otherwise 978 or 1090, passed unchanged to getAircraftSamples.
     */
    int frequencyFilter = 0;
    /**
     * Written on the PlotTask background thread and read on the UI thread in updatePlotViews.
     */
    List samples = null;
    /**
     * Stays null until onCreateOptionsMenu or onPrepareOptionsMenu runs; until then
     * setMenuItemChecked does nothing.
     */
    private Menu optionsMenu;

    /**
     * OK goes through onClearConfirmed to clearLog. Cancel only dismisses, so the log and the
     * current plot stay as they are.
     */
    private void showClearLogDialog () {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle ("DELETE ADS-B LOG");
        builder.setMessage ("Are you sure?  This cannot be undone!");
        builder.setIcon (android.R.drawable.stat_sys_warning);
        builder.setPositiveButton("OK", (dialog, which) -> onClearConfirmed(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> onClearCancelled(dialog, which));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onClearConfirmed (DialogInterface dialog, int which) {
        clearLog();
    }

    private static void onClearCancelled (DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns quietly when the menu does not exist yet or has no item with this id, so handlers
     * can clear sibling items without null checks.
     */
    private void setMenuItemChecked (int id, boolean checked) {
        if (optionsMenu == null)
            return;
        MenuItem menuItem = optionsMenu.findItem(id);
        if (menuItem == null)
            return;
        menuItem.setChecked(checked);
    }

    /**
     * Clear sample log in a background task.
     */
    protected void clearLog () {
        // The single empty string is passed on to clearSamples, which ignores it.
        ClearLogTask slt = new ClearLogTask();
        slt.execute(new String[]{""});
    }

    /**
     * Compute a color based on signal strength in plot.
     *
     * @param   signal Signal strength.
     * @return  Color constant.
     */
    int signalColor (float signal) {
        // Convert signal strength to a percent strength.
        int v = Math.round((signal + 36f + 4f) * 100f / 36f);
        // Maps signal -40 to 0 and -4 to 100, and clamps anything outside that range. For example,
        // -22 gives round(18 * 100 / 36) = 50.
        if (v < 0) v = 0;
        else if (v > 100) v = 100;

        // Convert percent strength to red-yellow-green color bands.
        int r, g, b, a;

        // Alpha 128 makes dots half transparent, so overlapping samples show through one another.
        a = 128;
        b = 0;
        // Red stays 255 below 50, then falls: at 75, 256 - 25 * 5.12 = 128, and at 100 it is 0.
        // Math.min turns the 256 at exactly 50 into 255. Green rises from 0 at v = 0 to 128 at v =
        // 25. Weak signals are red, middle ones yellow and strong ones green.
        r = (v < 50) ? 255 : Math.min(255, (int) Math.round(256 - (v - 50) * 5.12f));
        g = (v < 50) ? (int) Math.round(v * 5.12f) : 255;
        return Color.argb(a, r, g, b);
    }

    /**
     * Runs on the PlotTask background thread. It replaces plotBitmap with a fresh bitmap on every
     * call instead of drawing over the old one.
     */
    void drawPlot (List samples) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        plotBitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(plotBitmap);
        // Moves the origin to the bitmap centre, so dot and label coordinates run from -400 to 400
        // on both axes.
        c.translate(plotBitmap.getWidth() / 2, plotBitmap.getHeight() / 2);
        int cnt = 0;
        for (Object o : samples) {
            AircraftSample sample = (AircraftSample) o;
            double alt = sample.altitude;
            // Radius from the elevation angle (altitude in feet converted to meters):
            // directly overhead plots at the centre, the horizon at 360 pixels out.
            int r = (int) Math.round(((90.0 - Math.toDegrees(Math.atan2(alt / 3.28084, sample.distance))) * 4.0));
            // Worked radius: altitude 0 gives an angle of 0, so r = 90 * 4 = 360. When alt /
            // 3.28084 equals distance, the angle is 45, so r = 180.
            double dr = Math.toRadians(sample.bearing);
            int x = (int) Math.round(r * Math.sin(dr));
            // Bearing 0 plots straight up toward "Front" and bearing 90 plots to the right. y is
            // negated because canvas y grows downward.
            int y = (int) -Math.round(r * Math.cos(dr));
            p.setColor(signalColor(sample.signal));
            c.drawCircle(x, y, 3.0f, p);
            cnt++;
        }
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2.0f);
        p.setTextSize(JBV1Util.DP_10);
        // "Front" is lowered by about one text height so it sits inside the top edge. "Rear" uses
        // the bottom edge as its baseline.
        c.drawText("Front", 10f, -800 / 2f + JBV1Util.DP_10 / 1.4f, p);
        c.drawText("Rear", 10f, 800 / 2f, p);
        c.drawText("L", -800 / 2f, -12f, p);
        c.drawText("R", 800 / 2f - JBV1Util.DP_10 / 1.4f, -12f, p);
        p.setAntiAlias(false);
        // The crosshair through the centre splits the plot into front and rear, and left and
        // right.
        c.drawLine(-0.1f, -800 / 2f, -0.1f, 800 / 2f, p);
        c.drawLine(-800 / 2f, -0.5f, 800 / 2f, -0.5f, p);
        Log.d("AircraftPlotActivity", "cnt=" + cnt);
    }

    /**
     * Every call starts a new task, which reads whatever filter values are set when its background
     * step runs.
     */
    protected void refreshPlot () {
        PlotTask ut = new PlotTask();
        ut.execute(new String[]{""});
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Set up before super.onCreate so the window is edge-to-edge with dark system bars from
        // the first frame.
        EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plot);
        // Pads the root view by the system bar insets, so the toolbar and plot are not drawn under
        // the bars.
        JBV1Util.applyInsetsDefault(findViewById(R.id.plot_root));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        // Throws NullPointerException at once if getSupportActionBar() returns null.
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressbar);
        plotView = findViewById(R.id.image_view);
        filterLabel = findViewById(R.id.filter_label);
        sampleCountLabel = findViewById(R.id.sample_count_label);
        // The first load runs with all three filters at 0, so the plot is unfiltered.
        refreshPlot();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Kept so handlers can uncheck sibling items through setMenuItemChecked.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_plot, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Filters in different groups combine, while checking an item clears the other items in
        // its group and "All". For example, checking 978 and then 1k gives frequencyFilter 978 and
        // altitudeFilter 1. The label then reads "978 MHz, ≤ 5000 ft".
        boolean redraw = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_plot_delete:
                showClearLogDialog();
                return true;
            // "All" unchecks every other filter item but redraws only if at least one filter was
            // non-zero, so choosing it twice queries the database once.
            case R.id.action_plot_all:
                item.setChecked(true);
                setMenuItemChecked(R.id.action_plot_front, false);
                setMenuItemChecked(R.id.action_plot_rear, false);
                setMenuItemChecked(R.id.action_plot_side, false);
                setMenuItemChecked(R.id.action_plot_1k, false);
                setMenuItemChecked(R.id.action_plot_5k, false);
                setMenuItemChecked(R.id.action_plot_978mhz, false);
                setMenuItemChecked(R.id.action_plot_1090mhz, false);
                if (frequencyFilter > 0 || altitudeFilter > 0 || positionFilter > 0) {
                    positionFilter = frequencyFilter = altitudeFilter = 0;
                    redraw = true;
                }
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_front:
                // Toggles this item. Unchecking it resets only the position filter and does not
                // recheck "All".
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_rear, false);
                    setMenuItemChecked(R.id.action_plot_side, false);
                    positionFilter = 1;
                } else {
                    positionFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_side:
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_front, false);
                    setMenuItemChecked(R.id.action_plot_rear, false);
                    positionFilter = 2;
                } else {
                    positionFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_rear:
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_front, false);
                    setMenuItemChecked(R.id.action_plot_side, false);
                    positionFilter = 3;
                } else {
                    positionFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_5k:
                // Checking 5k unchecks 1k because both write altitudeFilter, which holds one value
                // at a time.
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_1k, false);
                    altitudeFilter = 2;
                } else {
                    altitudeFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_1k:
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_5k, false);
                    altitudeFilter = 1;
                } else {
                    altitudeFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_978mhz:
                // 978 and 1090 are exclusive for the same reason: frequencyFilter holds one value
                // at a time.
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_1090mhz, false);
                    frequencyFilter = 978;
                } else {
                    frequencyFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            case R.id.action_plot_1090mhz:
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    setMenuItemChecked(R.id.action_plot_all, false);
                    setMenuItemChecked(R.id.action_plot_978mhz, false);
                    frequencyFilter = 1090;
                } else {
                    frequencyFilter = 0;
                }
                redraw = true;
                if (redraw) {
                    refreshPlot();
                }
                return (true);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Stores the menu here only if onCreateOptionsMenu has not already done so.
        if (optionsMenu == null)
            optionsMenu = menu;
        return true;
    }

    /**
     * onPreExecute shows the progress bar. doInBackground deletes the log off the UI thread, and
     * onPostExecute hides the bar and starts a redraw.
     */
    private class ClearLogTask extends AsyncTask {

        protected String clearSamples (String... args) {
            JBV1App.primaryDatabase.deleteAdsbLog();
            return "Executed";
        }

        protected void onLogCleared (String result) {
            progressBar.setVisibility(View.GONE);
            refreshPlot();
        }

        protected void updateProgress (Void... args) {
        }

        @Override
        protected Object doInBackground (Object[] x) {
            // The cast holds because clearLog passes a String[] to execute.
            return (clearSamples((String[]) x));
        }

        @Override
        protected void onPostExecute (Object x) {
            onLogCleared((String) x);
        }

        @Override
        protected void onPreExecute () {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate (Object[] x) {
            updateProgress((Void[]) x);
        }
    }

    private class PlotTask extends AsyncTask {

        protected String loadSamples (String... args) {
            // The filters are read when the background step runs, so a menu change made during a
            // load shows up in the refresh that change itself starts.
            samples = JBV1App.primaryDatabase.getAircraftSamples(altitudeFilter,
                    positionFilter, frequencyFilter);
            // Drawing happens here on the background thread, so the UI thread only needs to set
            // the finished bitmap.
            drawPlot(samples);
            return "Executed";
        }

        protected void updatePlotViews (String result) {
            plotView.setImageBitmap(plotBitmap);
            // A null result from the database shows "0 samples" instead of failing on size().
            if (samples != null) {
                // NUMBER_FORMAT formats the count before " samples" is appended.
                String s = JBV1Util.NUMBER_FORMAT.format(samples.size()) + " samples";
                sampleCountLabel.setText(s);
            } else {
                sampleCountLabel.setText("0 samples");
            }
            if (altitudeFilter == 0 && positionFilter == 0 && frequencyFilter == 0) {
                filterLabel.setText("ALL");
            } else {
                // Each part starts with ", ", and substring(2) removes the first one. For example,
                // ", 1090 MHz, Rear" becomes "1090 MHz, Rear".
                String filter = "";
                if (frequencyFilter == 1090)
                    filter += ", 1090 MHz";
                else if (frequencyFilter == 978)
                    filter += ", 978 MHz";
                if (altitudeFilter == 1)
                    filter += ", " + "\u2264" + " 5000 ft";
                else if (altitudeFilter == 2)
                    filter += ", > 5000 ft";
                if (positionFilter == 1)
                    filter += ", Front";
                else if (positionFilter == 2)
                    filter += ", Side";
                else if (positionFilter == 3)
                    filter += ", Rear";
                filterLabel.setText(filter.substring(2));
            }
            // Hidden last, after the image and labels have been updated.
            progressBar.setVisibility(View.GONE);
        }

        protected void updateProgress (Void... args) {
        }

        @Override
        protected Object doInBackground (Object[] x) {
            // The cast holds because refreshPlot passes a String[] to execute.
            return (loadSamples((String[]) x));
        }

        @Override
        protected void onPostExecute (Object x) {
            updatePlotViews((String) x);
        }

        @Override
        protected void onPreExecute () {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate (Object[] x) {
            updateProgress((Void[]) x);
        }
    }
}
