package com.obrivex.jbv1;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Draws an aircraft's altitude over time from its track points on a hellocharts LineChartView.
 * x is seconds before the newest point, y the altitude. bogeyList holds the points of the last
 * chart drawn and bogeyList2 its reference line (own altitude; empty when there is none).
 */
public abstract class ChartRenderer {

    static volatile List<PointValue> bogeyList = new ArrayList<>();
    static volatile List<PointValue> bogeyList2 = new ArrayList<>();

    /**
     * rangeSeconds limits the chart to the last seconds of the track (0 or less: whole track);
     * style 0 draws a line, 1 a line with points, 2 a filled area.
     */
    static void render(LineChartView chart, Aircraft aircraft, int rangeSeconds, float style, boolean interactive) {
        draw(chart, buildPoints(aircraft, rangeSeconds), new ArrayList<>(), (int) style, interactive);
    }

    /** The whole track with a reference line at referenceAltitude (the own altitude). */
    static void drawChart(LineChartView chart, Aircraft aircraft, int referenceAltitude, float style, boolean interactive) {
        List<PointValue> points = buildPoints(aircraft, 0);
        List<PointValue> reference = new ArrayList<>();
        if (!points.isEmpty()) {
            reference.add(new PointValue(points.get(0).getX(), referenceAltitude));
            reference.add(new PointValue(points.get(points.size() - 1).getX(), referenceAltitude));
        }
        draw(chart, points, reference, (int) style, interactive);
    }

    static List<PointValue> buildPoints(Aircraft aircraft, int rangeSeconds) {
        List<PointValue> values = new ArrayList<>();
        if (aircraft == null || aircraft.path == null || aircraft.path.points == null) return values;
        ArrayList<Object> points;
        try {
            points = new ArrayList<Object>(aircraft.path.points);
        } catch (Exception e) {
            return values;
        }
        if (points.isEmpty()) return values;
        long newest = ((GeoPoint) points.get(points.size() - 1)).timestamp;
        for (Object o : points) {
            GeoPoint p = (GeoPoint) o;
            float x = (p.timestamp - newest) / 1000f;
            if (rangeSeconds > 0 && x < -rangeSeconds) continue;
            values.add(new PointValue(x, (float) p.altitude));
        }
        return values;
    }

    private static void draw(LineChartView chart, List<PointValue> points, List<PointValue> reference, int style, boolean interactive) {
        bogeyList = points;
        bogeyList2 = reference;
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(points).setColor(Color.CYAN).setStrokeWidth(2).setHasPoints(style == 1)
                .setPointRadius(2).setFilled(style == 2));
        if (!reference.isEmpty()) {
            lines.add(new Line(reference).setColor(Color.YELLOW).setStrokeWidth(1).setHasPoints(false));
        }
        chart.setInteractive(interactive);
        chart.setLineChartData(new LineChartData(lines));
    }
}
