/*
 * Builds an Aircraft whose path holds four samples one minute apart, with altitude rising by 500
 * each time (1000 to 2500). It checks that ChartRenderer.buildPoints turns them into points placed
 * by seconds before the newest sample, and that the range argument drops older points. It also
 * checks that drawChart and render fill the static bogeyList and bogeyList2 that back the chart's
 * lines.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChartRendererTest {

    @Test
    public void plotsAltitudeOverTheChosenRange() {
        Aircraft a = new Aircraft(8, "a1b2c3", "N1", 1000, 40.0, -75.0, 0L, 90.0, 0.0, "", "", 0.0, 0, true, false, "");
        for (int i = 0; i < 4; i++) {
            a.sampleTime = i * 60000L;
            a.altitude = 1000 + i * 500;
            a.setPosition(40.0 + i * 0.01, -75.0);
            a.path.addPoint(a);
        }
        // newest point at x = 0, older points at minus seconds
        assertEquals(4, ChartRenderer.buildPoints(a, 0).size());
        // The oldest sample is at 0 ms and the newest at 180000 ms, so its x is (0 - 180000) /
        // 1000 = -180.
        assertEquals(-180f, ChartRenderer.buildPoints(a, 0).get(0).getX(), 0f);
        assertEquals(2500f, ChartRenderer.buildPoints(a, 0).get(3).getY(), 0f);
        // Points lie at -180, -120, -60 and 0; range 90 keeps only -60 and 0.
        assertEquals(2, ChartRenderer.buildPoints(a, 90).size());

        LineChartView chart = new LineChartView(RuntimeEnvironment.getApplication());
        ChartRenderer.drawChart(chart, a, 1200, 0f, false);
        assertEquals(4, ChartRenderer.bogeyList.size());
        // The second list carries the 1200 passed to drawChart as its y.
        assertEquals(1200f, ChartRenderer.bogeyList2.get(1).getY(), 0f);
        assertEquals(2, chart.getLineChartData().getLines().size());
        ChartRenderer.render(chart, a, 300, 1f, true);
        // With these arguments render empties bogeyList2 but keeps the same bogeyList object as
        // the first line's values.
        assertEquals(0, ChartRenderer.bogeyList2.size());
        assertSame(ChartRenderer.bogeyList, chart.getLineChartData().getLines().get(0).getValues());
    }
}
