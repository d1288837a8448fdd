/*
 * Draws distance rings over a Google map, with distance labels, plus an optional center marker
 * rotated by heading. Camera updates arrive through onCameraChanged, which derives a scale, a
 * screen pivot and a heading and invalidates the view when any of them changed. draw then picks
 * which of the 22 rings to show from their pixel radii, and drawCircle builds each ring as a
 * polyline from cached points. While the map is tilted, ring points are built in Mercator
 * coordinates around center and mapped to the screen through the matrix from updateProjection.
 * Apart from setEnabled, the setters only update state and return whether anything changed,
 * leaving invalidation to the caller; nothing is drawn until setGoogleMap supplies a map.
 */
package com.obrivex.jbv1;

import geo.GeoDistance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.Arrays;

/**
 * Per-ring state lives in parallel arrays indexed from 0, smallest ring first. Every such array,
 * and the radius, label and stroke color tables, must keep the same length of 22 entries.
 */
public class RangeCircles extends View {

    // fill color variables
    private static final int lightTextColor = 0xfff5f5f5;
    /**
     * Label background fill that setNightMode and initialize pair with strokeColorsDay and
     * lightTextColor.
     */
    private static final int defaultFillColor = 0x60000000;
    /**
     * Static, so every RangeCircles instance shares these label background paints, and a color set
     * by one instance's initialize or setNightMode applies to all of them.
     */
    private static final Paint[] labelBgPaints = new Paint[]{new Paint(), new Paint(), new Paint(), new Paint(),
            new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint(),
            new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint(),
            new Paint(), new Paint(), new Paint(), new Paint()};

    // stroke color variables
    private static final int[] strokeColorsDay = new int[]{0xb0f00000, 0xb0f0a000, 0xb000f000, 0xb000f000, 0xb000f000,
            0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000,
            0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000, 0xb000f000};
    /**
     * initialize and setNightMode copy entry i of the active color array into circlePaints[i], so
     * each color array needs one entry per ring.
     */
    private static final int[] strokeColorsNight = new int[]{0xd0f00000, 0xd0f0a000, 0xff0080f0, 0xff0080f0, 0xff0080f0,
            0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0,
            0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0, 0xff0080f0};
    /**
     * Paired index for index with imperialLabels. draw relies on ascending order, because its
     * forward loops stop at the first ring past a limit.
     */
    private static final float[] imperialRadii = new float[]{
            400.0f, 800.0f, 1600.0f, 3200.0f, 4800.0f, 6400.0f, 8000.0f, 9600.0f, 11200.0f, 12800.0f, 14400.0f, 16000.0f,
            40000.0f, 80000.0f, 160000.0f, 240000.0f, 320000.0f, 400000.0f, 480000.0f, 560000.0f, 640000.0f, 800000.0f};
    private static final String[] imperialLabels = new String[]{
            "\u00bc", "\u00bd", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "25", "50", "100", "150", "200", "250", "300", "350", "400", "500"};
    /**
     * Default table set by the constructor; setImperial swaps between this table and imperialRadii
     * and recomputes the pixel radii.
     */
    private static final float[] metricRadii = new float[]{
            500.0f, 1000.0f, 2000.0f, 4000.0f, 6000.0f, 8000.0f, 10000.0f, 12000.0f, 14000.0f, 16000.0f, 18000.0f, 20000.0f,
            25000.0f, 50000.0f, 100000.0f, 150000.0f, 200000.0f, 250000.0f, 300000.0f, 350000.0f, 400000.0f, 500000.0f};
    private static final String[] metricLabels = new String[]{
            "\u00bd", "1", "2", "4", "6", "8", "10", "12", "14", "16", "18", "20",
            "25", "50", "100", "150", "200", "250", "300", "350", "400", "500"};
    /**
     * Selected by textSizeIndex through setTextSizeIndex; strokeWidths below is selected the same
     * way by strokeWidthIndex.
     */
    private static final int[] textSizes = new int[]{JBV1Util.DP_10, JBV1Util.DP_15, JBV1Util.DP_20_B, JBV1Util.DP_25, JBV1Util.DP_30};
    private static final int[] strokeWidths = new int[]{JBV1Util.DP_1, JBV1Util.DP_2_D, JBV1Util.DP_3, JBV1Util.DP_4, JBV1Util.DP_5};
    /**
     * Display density read from the default display, by which refreshFromCamera divides the map
     * scale.
     */
    private final float density;
    private final Paint[] circlePaints;
    /**
     * Each entry is radii[i] / mapScale, recomputed in setScale and setImperial; draw uses it to
     * choose rings, and drawCircle uses it as the radius when untilted.
     */
    private final float[] radiiPx;  // radius in pixels
    /**
     * Half of each label's measured width, refreshed by measureLabels; drawLabel uses it to size
     * the background box around center-aligned text.
     */
    private final float[] labelHalfWidths;
    /**
     * Per-ring flag telling drawCircle to rebuild circlePoints[index], because cached points are
     * only valid for the center and radius they were built with.
     */
    private final boolean[] pointsDirty;
    /**
     * One effect per ring, built once in initialize and attached to the paints only while dashed
     * is true.
     */
    private final DashPathEffect[] dashEffects;
    /**
     * Left and right padding widen the label box, while the top and bottom values move its edges
     * inward from the font's top and bottom bounds, making the box shorter than the full font
     * height.
     */
    private final int labelPadTop;
    private final int labelPadLeft;
    private final int labelPadBottom;
    private final int labelPadRight;
    /**
     * Starts true, so a first setNightMode(true) reports no change.
     */
    private boolean nightMode;
    private int nightTextColor;
    private int nightFillColor;
    private int[] strokeColors;
    private int fillColor;
    private float[] radii;  // radius values for the circles
    private String[] labels;  // list of strings corresponding to each radius
    private Paint labelPaint;
    private Paint markerPaint;
    private Paint.FontMetrics fontMetrics;
    private boolean dashed;
    /**
     * Flat x,y pairs, segmentCount pairs per ring. Reads and writes happen under this object's
     * lock, because setSegmentCount may replace the arrays while drawing.
     */
    private float[][] circlePoints; // each circle's points for use in Path's methods
    private int strokeWidthIndex;  // index into strokeWidths
    private float smallRingSpacing;  // spacing between the third and fourth rings
    private float firstRingSpacing;  // spacing between the first and second rings
    private int textSizeIndex;
    /**
     * Starts true so the first setPivot call reports a change even when the pivot equals the
     * defaults.
     */
    private boolean sizeInvalid;
    private Path circlePath; // for drawing a circle (always starts at 3 o'clock position)
    private float mapScale;  // latest scale of map from GoogleMap
    /**
     * True when rings 0 and 1 are more than DP_100 pixels apart; only then does draw label those
     * two rings.
     */
    private boolean drawAllRings;
    /**
     * Maps Mercator coordinates to view pixels while tilted; updateProjection rebuilds it on each
     * tilted draw.
     */
    private Matrix projectionMatrix;
    /**
     * Sized for one ring and reused for every ring, so its contents are only valid until the next
     * drawCircle call.
     */
    private float[] transformedPoints;  // circle points mapped to the screen
    private GoogleMap map;
    private boolean enabled;
    /**
     * Upper bound on ring radius in the same units as radii; zero means no explicit bound, and
     * draw substitutes 1,600,000.
     */
    private float maxRadius;
    private float tilt;
    private boolean imperial;  // range circle distance units
    private Bitmap markerBitmap;
    private int markerBitmapResId;
    /**
     * Records whether cached points are in Mercator form (true) or screen pixel form (false); draw
     * flips it and dirties the cache whenever the camera tilt crosses zero.
     */
    private boolean tilted;
    /**
     * Mode 1 selects the rate-of-climb layout in draw and pins labels at 12 o'clock.
     */
    private int mode;
    private LatLng center;
    /**
     * Number of straight segments approximating each ring; the default 60 gives 6 degree steps.
     */
    private int segmentCount;
    private boolean markerCentered;
    /**
     * Screen position of the camera target, where untilted rings and the marker are centered;
     * holds defaults until setPivot runs.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Degrees, applied to the marker rotation and to the label angle.
     */
    private float heading;
    private VectorDrawableCompat markerDrawable;
    private int markerDrawableResId;

    /**
     * Sets defaults and reads the display density, then calls initialize, which builds paints and
     * caches from segmentCount, radii, strokeColors, dashed and textSizeIndex, so it has to run
     * last.
     */
    public RangeCircles(Context context, AttributeSet a) {
        super(context, a);

        // fill color variables
        nightTextColor = 0xff080808;
        nightFillColor = 0xb0f5f5f5;

        enabled = true;
        mode = 0;
        pivotX = 540.0f;
        pivotY = 1440.0f;
        mapScale = 1.0f;
        tilt = 0.0f;
        dashed = false;
        maxRadius = 3200.0f;
        nightMode = true;
        markerBitmap = null;
        markerDrawable = null;
        markerBitmapResId = 0;
        markerDrawableResId = 0;
        markerCentered = true;
        heading = 0.0f;
        imperial = false;
        center = null;
        textSizeIndex = 1;
        strokeWidthIndex = 1;

        labelPadTop = JBV1Util.DP_2_D;
        labelPadBottom = JBV1Util.DP_1;
        labelPadLeft = JBV1Util.DP_4;
        labelPadRight = labelPadLeft;
        circlePaints = new Paint[]{new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG),
                new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG)};
        radiiPx = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        labelHalfWidths = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        pointsDirty = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true};
        dashEffects = new DashPathEffect[]{null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null};  // created in initialize()

        strokeColors = strokeColorsDay;
        fillColor = defaultFillColor;
        radii = metricRadii;
        labels = metricLabels;
        smallRingSpacing = 0.0f;
        firstRingSpacing = 0.0f;
        sizeInvalid = true;
        drawAllRings = true;
        segmentCount = 60;
        tilted = false;

        // Density comes from the default display's metrics rather than from the view's resources.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        initialize();
    }

    // append pattern to source array and return a new array
    public static float[] appendRepeated(float[] source, float[] pattern, int count) {
        if (count < 1) return source;
        float[] dest = Arrays.copyOf(source, source.length + (pattern.length * count));
        for (int i = 0; i < count; i++) {
            System.arraycopy(pattern, 0, dest, source.length + (pattern.length * i), pattern.length);
        }
        return dest;
    }

    /**
     * Strokes ring index around (x, y), screen pixels when transform is false, Mercator
     * coordinates when true, then optionally draws its label where the ring meets the heading
     * direction. Errors are logged so that one bad ring does not abort the rest of draw.
     */
    private void drawCircle(Canvas cs, int index, boolean transform, boolean hasLabel, float x, float y) {
        try {
            float radius;
            if (transform) {
                // convert radius to projected map units at the center latitude
                radius = (float) Mercator.radiusToMapUnits(radii[index], center.latitude);
            } else {
                radius = radiiPx[index];  // use precomputed value
            }
            float width = getWidth();
            float height = getHeight();
            synchronized (this) {
                // Points are rebuilt only when the ring is dirty. Callers must dirty the cache
                // whenever the center, radius source or segment count changes, because the stored
                // points keep the old (x, y).
                if (pointsDirty[index]) {
                    // turn off dirty flag and update the points around the center
                    circlePoints[index][0] = radius + x;
                    circlePoints[index][1] = y;
                    // Point i sits at angle i * 2π / segmentCount from 3 o'clock. With 60 segments
                    // that is 6 degrees per step, and point 15 lands at 90 degrees, which is 6
                    // o'clock because canvas y grows downward.
                    for (int i = 1; i < segmentCount; i++) {
                        circlePoints[index][i * 2] =
                                radius * (float) Math.cos(i * Math.PI / (segmentCount / 2.0)) + x;
                        circlePoints[index][i * 2 + 1] =
                                radius * (float) Math.sin(i * Math.PI / (segmentCount / 2.0)) + y;
                    }
                    pointsDirty[index] = false;
                }
                final float[] pts;
                // Tilted points go through projectionMatrix into the shared transformedPoints
                // buffer; untilted points are already in view pixels.
                if (transform) {
                    projectionMatrix.mapPoints(transformedPoints, circlePoints[index]);
                    pts = transformedPoints;  // transformed
                } else {
                    pts = circlePoints[index];  // untransformed
                }
                circlePath.reset();
                circlePath.moveTo(pts[0], pts[1]);
                // A point counts as inside only within [0, width) by [0, height), so points on the
                // right or bottom edge are treated as outside.
                boolean wasInside = pts[0] >= 0 && pts[0] < width && pts[1] >= 0 && pts[1] < height;
                boolean isInside;
                // only connect segments that touch the visible area
                for (int i = 1; i < segmentCount; i++) {
                    int h = i * 2;
                    isInside = pts[h] >= 0 && pts[h] < width && pts[h + 1] >= 0 && pts[h + 1] < height;
                    // A segment is drawn when either endpoint is visible; when both are outside,
                    // the pen just moves. This keeps rings much larger than the screen from
                    // stroking long invisible chords.
                    if (isInside || wasInside) {
                        circlePath.lineTo(pts[h], pts[h + 1]);
                    } else {
                        circlePath.moveTo(pts[h], pts[h + 1]);
                    }
                    wasInside = isInside;
                }
                // Closes the ring back to the first point under the same visibility rule.
                isInside = pts[0] >= 0 && pts[0] < width && pts[1] >= 0 && pts[1] < height;
                if (isInside || wasInside) {
                    circlePath.lineTo(pts[0], pts[1]);
                } else {
                    circlePath.moveTo(pts[0], pts[1]);
                }
            }

            // A path made only of moveTo calls counts as empty, so a ring entirely off screen
            // draws neither stroke nor label.
            if (!circlePath.isEmpty()) {
                cs.drawPath(circlePath, circlePaints[index]);
                if (hasLabel) {
                    double rotationAngle;
                    // The angle is measured from 3 o'clock, so -90 degrees is straight up.
                    // Otherwise the label follows the heading, plus the camera bearing when
                    // tilted, because the projected plane is not rotated with the map.
                    if (mode == 1) {
                        rotationAngle = Math.toRadians(-90.0);  // 12 o'clock position
                    } else {
                        if (transform) {
                            rotationAngle = Math.toRadians(map.getCameraPosition().bearing - 90.0f + heading);
                        } else {
                            rotationAngle = Math.toRadians(heading - 90.0f);
                        }
                    }
                    float[] textPosition = new float[]{0.0f, 0.0f};
                    textPosition[0] =
                            x + radius * (float) Math.cos(rotationAngle);
                    textPosition[1] =
                            y + radius * (float) Math.sin(rotationAngle);
                    if (transform) {
                        projectionMatrix.mapPoints(textPosition);
                    }
                    // ascent is negative and descent positive, so subtracting their average moves
                    // the baseline down to center the text vertically on the ring point.
                    float adjustment = (fontMetrics.ascent + fontMetrics.descent) / 2.0f;
                    // Labels whose point lies less than half a text height below the top edge are
                    // skipped, since most of their text would fall above the view.
                    if (textPosition[1] >= -adjustment) {
                        drawLabel(cs, index, textPosition[0], textPosition[1] - adjustment);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("RangeCircles", "error drawing circle", e);
        }
    }

    /**
     * Draws the label background box and then the centered text at (x, y), where y is the
     * baseline. Separate try blocks let the text still draw if the box fails.
     */
    private void drawLabel(Canvas cs, int index, float x, float y) {
        try {
            final float halfWidth = labelHalfWidths[index];
            cs.drawRect(x - halfWidth - labelPadLeft, y + fontMetrics.top + labelPadTop,
                    x + halfWidth + labelPadRight, y + fontMetrics.bottom - labelPadBottom,
                    labelBgPaints[index]);
        } catch (Exception e) {
            Log.e("RangeCircles", "error drawing rect", e);
        }
        try {
            cs.drawText(labels[index], x, y, labelPaint);
        } catch (Exception e) {
            Log.e("RangeCircles", "error drawing text", e);
        }
    }

    /**
     * Builds the point caches, dash effects and paints, then seeds the scale and label widths. It
     * is called only from the constructor and assumes segmentCount and radii are already set.
     */
    private void initialize() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);  // software rendering
        circlePath = new Path();

        // create all points and path effects just once
        final int ringCount = radii.length;
        // All rings share segmentCount, so one transformedPoints buffer sized like circlePoints[0]
        // serves every ring.
        circlePoints = new float[ringCount][segmentCount * 2];
        transformedPoints = new float[circlePoints[0].length];
        projectionMatrix = new Matrix();

        // The three smallest rings get plain dash patterns; the rest start with a DP_4 dash and
        // gap followed by repeated DP_1 / DP_4 pairs.
        dashEffects[0] = new DashPathEffect(new float[]{
                JBV1Util.DP_8_B, JBV1Util.DP_4}, 0.0f);
        dashEffects[1] = new DashPathEffect(new float[]{
                JBV1Util.DP_8_B, JBV1Util.DP_6}, 0.0f);
        dashEffects[2] = new DashPathEffect(new float[]{
                JBV1Util.DP_6, JBV1Util.DP_6}, 0.0f);
        float[] pattern = new float[]{JBV1Util.DP_4, JBV1Util.DP_4};
        float[] squares = new float[]{JBV1Util.DP_1, JBV1Util.DP_4};
        // Repetitions are max(i, 10) - 1: rings 3 through 9 get 9 pairs (an array of 20 values),
        // and ring 15 gets 14 pairs (30 values), so outer rings carry longer patterns.
        for (int i = 3; i < dashEffects.length; i++) {
            float[] repeated = RangeCircles.appendRepeated(pattern, squares, Math.max(i, 10) - 1);
            dashEffects[i] = new DashPathEffect(repeated, 0.0f);
        }

        // Stroke color i and dash effect i follow the ring index; the dash effect is attached only
        // if dashed is already set.
        for (int i = 0; i < circlePaints.length; i++) {
            circlePaints[i].setStyle(Paint.Style.STROKE);
            circlePaints[i].setStrokeWidth(strokeWidths[strokeWidthIndex]);
            circlePaints[i].setColor(strokeColors[i]);
            circlePaints[i].setPathEffect(dashed ? dashEffects[i] : null);
        }
        for (int i = 0; i < labelBgPaints.length; i++) {
            labelBgPaints[i].setStyle(Paint.Style.FILL);
            labelBgPaints[i].setColor(fillColor);
        }
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(lightTextColor);
        labelPaint.setTextSize(textSizes[textSizeIndex]);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        fontMetrics = new Paint.FontMetrics();
        labelPaint.getFontMetrics(fontMetrics);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // mapScale starts at 1.0, so this call always passes setScale's threshold and fills
        // radiiPx and both spacings before any camera update arrives.
        setScale(2.0f);
        // Must follow setTextSize, since label widths depend on the text size.
        measureLabels();
    }

    /**
     * Recomputes labelHalfWidths from the current labels and labelPaint; needed after any change
     * to either.
     */
    private void measureLabels() {
        for (int i = 0; i < labels.length; i++) {
            labelHalfWidths[i] = labelPaint.measureText(labels[i]) / 2.0f;
        }
    }

    private void markAllDirty() {
        Arrays.fill(pointsDirty, true);
    }

    /**
     * Rebuilds projectionMatrix so that the Mercator coordinates of the map's visible region
     * corners land on the view's corners. Returns false when there is no map or the call fails, in
     * which case the previous matrix stays in place.
     */
    private boolean updateProjection(Canvas canvas) {
        // returns false if map or matrix is invalid (error condition)
        if (map != null) {
            try {
                VisibleRegion region = map.getProjection().getVisibleRegion();
                float originX = (float) Mercator.regionLongitudeToX(region.farLeft.longitude);
                float originY = (float) Mercator.regionLatitudeToY(region.farLeft.latitude);
                float topRightX = (float) Mercator.regionLongitudeToX(region.farRight.longitude);
                float topRightY = (float) Mercator.regionLatitudeToY(region.farRight.latitude);
                float bottomRightX = (float) Mercator.regionLongitudeToX(region.nearRight.longitude);
                float bottomRightY = (float) Mercator.regionLatitudeToY(region.nearRight.latitude);
                float bottomLeftX = (float) Mercator.regionLongitudeToX(region.nearLeft.longitude);
                float bottomLeftY = (float) Mercator.regionLatitudeToY(region.nearLeft.latitude);

                float w = (float) getWidth();
                float h = (float) getHeight();
                // Corners go clockwise from top-left in both arrays: far left pairs with (0,0),
                // far right with (w-1,0), near right with (w-1,h-1) and near left with (0,h-1).
                float cornersSrc[] = new float[]{0.0f, 0.0f, w - 1.0f, 0.0f, w - 1.0f, h - 1.0f, 0.0f, h - 1.0f};
                float cornersDst[] = new float[]{
                        originX, originY,
                        topRightX, topRightY,
                        bottomRightX, bottomRightY,
                        bottomLeftX, bottomLeftY};
                // drawCircle maps Mercator points to pixels with this matrix, so the resulting
                // mapping must run from cornersDst to cornersSrc.
                return Mercator.setPolyToPoly(projectionMatrix, cornersDst, cornersSrc);
            } catch (Exception | OutOfMemoryError e) {
                Log.e("RangeCircles", "error", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Pulls scale, pivot and heading from the current camera and invalidates only if one of them
     * changed.
     */
    private void refreshFromCamera(float heading) {
        if (map != null) {
            CameraPosition cp = map.getCameraPosition();
            // Scale is AngleUtil's per-pixel measure at the camera target divided by density;
            // radiiPx later divides the ring radii by it.
            final float scale =
                    (float) (AngleUtil.getMetersPerPixelAt(cp.target, cp.zoom) / density);
            boolean redraw = setScale(scale);
            Point screenLocation = map.getProjection().toScreenLocation(cp.target);
            int screenX = screenLocation.x;
            int screenY = screenLocation.y;
            // The |= operator always evaluates setPivot and setHeading, so every value is stored
            // even after an earlier setter has already reported a change.
            redraw |= setPivot(screenX, screenY);
            redraw |= setHeading(heading);
            if (redraw) {
                invalidate();
            }
        }
    }

    /**
     * Chooses a center and coordinate space from the camera tilt, then draws a subset of the rings
     * chosen by mode, view size and ring spacing, and finally the marker at the pivot.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (getWidth() == 0) return;
        if (map == null) {
            return;  // don't draw any circles with unknown camera position
        }

        // Tilt is read from the camera on every frame rather than from onTiltChanged.
        tilt = map.getCameraPosition().tilt;
        boolean tilting = tilt > 0.0f;

        final float pX, pY;
        if (tilting) {
            if (center == null) return;
            // Switching between pixel and Mercator coordinates invalidates every cached point, in
            // both directions.
            if (!tilted) {
                Arrays.fill(pointsDirty, true);
                tilted = true;
            }
            // On failure the previous matrix is reused and drawing continues.
            if (!updateProjection(canvas)) {
                Log.e("RangeCircles", "matrix not set!");
            }
            // Tilted rings are centered on the Mercator position of center, not on the pivot.
            pX = (float) Mercator.longitudeToX(center.longitude);
            pY = (float) Mercator.latitudeToY(center.latitude);  // render relative to center lat lon
        } else {
            if (tilted) {
                Arrays.fill(pointsDirty, true);  // update points
                tilted = false;
            }
            pX = pivotX;
            pY = pivotY;
        }

        final boolean rateOfClimbMode = mode == 1;

        if (enabled) {
            // draw rings
            if (rateOfClimbMode && getHeight() < JBV1Util.DP_210) {
                final float maxSize = getHeight() / 2.2f;
                for (int i = radii.length - 1; i >= 1; i--) {
                    if (radiiPx[i] <= maxSize) {
                        drawCircle(canvas, i, tilted, true, pX, pY);
                        // small circle radius is 1/2 of the largest
                        final float smallLimit = radii[i] / 2.0f;
                        for (int j = i - 1; j >= 1; j--) {
                            if (radii[j] <= smallLimit) {
                                // add small circle
                                drawCircle(canvas, j, tilted, true, pX, pY);
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {  // draw everything up to maxRadius
                try {
                    // Rings with a pixel radius beyond twice the longer view side, or three times
                    // it when tilted, are not drawn.
                    final float maxScreen = Math.max(getHeight(), getWidth()) * (tilted ? 3.0f : 2.0f);

                    // In mode 1, or when maxRadius is 0, the bound is 1,600,000, which exceeds
                    // every table entry.
                    final float maxSys = (maxRadius == 0.0f || rateOfClimbMode) ? 1600000.0f : maxRadius;
                    // Full layout, used for wide spacing or an explicit maxRadius outside mode 1:
                    // every ring in ascending order until a bound is passed, skipping rings under
                    // DP_15 pixels. Rings 0 and 1 get labels only when drawAllRings is true.
                    if (smallRingSpacing >= JBV1Util.DP_150 || (maxRadius > 0.0f && !rateOfClimbMode)) {
                        for (int i = 0; i < radii.length; i++) {
                            if (radii[i] > maxSys)
                                break;
                            if (radiiPx[i] > maxScreen)
                                break;
                            if (radiiPx[i] >= JBV1Util.DP_15) {
                                drawCircle(canvas, i, tilted, i >= 2 || drawAllRings, pX, pY);
                            }
                        }
                    } else {
                        // From ring 2 upward, each qualifying ring is drawn and the next one is
                        // skipped, so at most every other ring appears.
                        if (smallRingSpacing >= JBV1Util.DP_60) {
                            for (int i = 2; i < radii.length; i++) {
                                if (radii[i] <= maxSys && radiiPx[i] <= maxScreen && radiiPx[i] >= JBV1Util.DP_15) {
                                    drawCircle(canvas, i, tilted, true, pX, pY);
                                    i++;  // skip the next ring
                                }
                            }
                        } else {
                            // Tighter spacing draws at most every third ring from ring 2.
                            if (smallRingSpacing >= JBV1Util.DP_30) {
                                for (int i = 2; i < radii.length; i++) {
                                    if (radii[i] <= maxSys && radiiPx[i] <= maxScreen && radiiPx[i] >= JBV1Util.DP_15) {
                                        drawCircle(canvas, i, tilted, true, pX, pY);
                                        i += 2;  // skip the next two rings
                                    }
                                }
                            } else {
                                // Densest case: the same largest-plus-half pair as the compact
                                // layout, with the limit at height / 2.1, and the smaller ring
                                // also needing at least DP_15 pixels.
                                float rL = getHeight() / 2.1f;
                                for (int i = radii.length - 1; i >= 1; i--) {
                                    if (radii[i] <= maxSys) {
                                        if (radiiPx[i] <= rL) {
                                            drawCircle(canvas, i, tilted, true, pX, pY);
                                            final float smallLimit = radii[i] / 2.0f;
                                            for (int j = i - 1; j >= 1; j--) {
                                                if (radii[j] <= smallLimit && radiiPx[j] >= JBV1Util.DP_15) {
                                                    // add small circle
                                                    drawCircle(canvas, j, tilted, true, pX, pY);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e("RangeCircles", "error drawing range circles", e);
                }
            }
        }

        // draw center marker
        try {
            // A vector drawable takes priority over a bitmap when both are set. The marker is
            // always placed at the pivot, even while tilted, and is drawn even when rings are
            // disabled.
            boolean newType = markerDrawable != null;
            if (newType || markerBitmap != null) {
                final float markerHeight;
                final float markerWidth;
                final float markerOffset;
                if (newType) {
                    // Drawable size depends on view height: DP_50 square above DP_300, otherwise
                    // DP_20_B wide and DP_25 tall. A bitmap keeps its own pixel size.
                    if (getHeight() > JBV1Util.DP_300) {
                        markerHeight = JBV1Util.DP_50;
                        markerWidth = JBV1Util.DP_50;
                    } else {
                        markerHeight = JBV1Util.DP_25;
                        markerWidth = JBV1Util.DP_20_B;
                    }
                    markerOffset = 0.085f * markerHeight;
                } else {
                    markerHeight = markerBitmap.getHeight();
                    markerWidth = markerBitmap.getWidth();
                    markerOffset = 0.0f;
                }
                final float left = pivotX - (markerWidth / 2.0f);
                final float top;
                // Centered markers straddle the pivot. Otherwise the top sits markerOffset above
                // it (8.5% of the height for drawables, zero for bitmaps), so the marker hangs
                // below the pivot.
                if (markerCentered) {
                    top = pivotY - (markerHeight / 2.0f);
                } else {
                    top = pivotY - markerOffset;
                }
                // Rotation is about the pivot, and save/restore confines it to the marker.
                if (heading != 0.0f) {
                    canvas.save();
                    canvas.rotate(heading, pivotX, pivotY);
                    if (newType) {
                        markerDrawable.setBounds(Math.round(left), Math.round(top),
                                Math.round(left + markerWidth), Math.round(top + markerHeight));
                        markerDrawable.draw(canvas);
                    } else {
                        canvas.drawBitmap(markerBitmap, left, top, markerPaint);
                    }
                    canvas.restore();
                } else {
                    if (newType) {
                        markerDrawable.setBounds(Math.round(left), Math.round(top),
                                Math.round(left + markerWidth), Math.round(top + markerHeight));
                        markerDrawable.draw(canvas);
                    } else {
                        canvas.drawBitmap(markerBitmap, left, top, markerPaint);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("RangeCircles", "error drawing marker", e);
        }
    }

    /**
     * Entry point for camera movement; heading is passed in rather than read from the camera.
     */
    public void onCameraChanged(float heading) {
        refreshFromCamera(heading);
    }

    /**
     * Returns true when the pivot changed or on the first call. Untilted points are built around
     * the pivot, so they are dirtied; tilted points depend on center instead.
     */
    boolean setPivot(int x, int y) {
        // set screen pivot
        if (sizeInvalid || pivotX != x || pivotY != y) {
            pivotX = x;
            pivotY = y;
            sizeInvalid = false;
            if (!tilted) markAllDirty();
            return true;
        }
        return false;
    }

    int getMode() {
        return mode;
    }

    /**
     * Swaps stroke, label background and text colors as a set and pushes them into every paint.
     * Only a real change of value does anything, and because labelBgPaints is static, other
     * instances get the new fill too.
     */
    boolean setNightMode(boolean value) {
        if (nightMode != value) {
            nightMode = value;
            if (value) {
                strokeColors = strokeColorsDay;
                fillColor = defaultFillColor;
                labelPaint.setColor(lightTextColor);
            } else {
                strokeColors = strokeColorsNight;
                fillColor = nightFillColor;
                labelPaint.setColor(nightTextColor);
            }
            for (int i = 0; i < circlePaints.length; i++) {
                circlePaints[i].setColor(strokeColors[i]);
                labelBgPaints[i].setColor(fillColor);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Attaches or removes each ring's prebuilt dash effect; the points themselves do not change,
     * so nothing is dirtied.
     */
    boolean setDashed(boolean value) {
        if (dashed != value) {
            for (int i = 0; i < circlePaints.length; i++) {
                circlePaints[i].setPathEffect(value ? dashEffects[i] : null);
            }
            dashed = value;
            return true;
        }
        return false;
    }

    /**
     * Replaces the point arrays under the same lock drawCircle holds, so a draw in progress never
     * sees arrays that disagree with segmentCount. All rings are rebuilt on their next draw.
     */
    boolean setSegmentCount(int value) {
        if (segmentCount != value) {
            // create points for all circles
            synchronized (this) {
                final int ringCount = radii.length;
                circlePoints = new float[ringCount][value * 2];
                transformedPoints = new float[circlePoints[0].length];
                segmentCount = value;
                markAllDirty();
            }
            return true;
        }
        return false;
    }

    boolean setCenter(LatLng center) {
        // ignore moves of 6 or less
        if (center != null && (this.center == null || GeoDistance.distanceBetween(center, this.center) > 6.0)) {
            this.center = center;
            // Only tilted points are built around center, so untilted caches stay valid.
            if (tilted) {
                markAllDirty();
            }
            return true;
        }
        return false;
    }

    /**
     * Loads a marker bitmap from a resource id, returning true when the id differs from the stored
     * one. An id of 0 clears the bitmap but leaves any drawable in place, and exceptions are
     * logged and return false.
     */
    boolean setMarkerBitmapResource(int value) {
        try {
            Bitmap resultBitmap;
            if (value != markerBitmapResId) {
                if (value != 0) {
                    try {
                        resultBitmap = BitmapFactory.decodeResource(getResources(), value);
                    } catch (Exception e) {
                        Log.e("RangeCircles", "marker error", e);
                        resultBitmap = null;
                    }
                    markerBitmap = resultBitmap;
                    // fall back to a vector drawable when the resource is not a bitmap
                    if (resultBitmap == null) {
                        setMarkerDrawableResource(value);
                    } else {
                        // Clearing the drawable matters because draw prefers it over the bitmap.
                        setMarkerDrawableResource(0);
                    }
                } else {
                    markerBitmap = null;
                }
                markerBitmapResId = value;
                return true;
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("RangeCircles", "error", e);
        }
        return false;
    }

    boolean setHeading(float value) {
        if (heading != value) {
            heading = value;
            return true;
        }
        return false;
    }

    /**
     * Stores the camera bearing minus the map bearing, wrapped once into the range -180 to 180.
     * Example: 10 - 350 = -340, which becomes 20; and 350 - 0 becomes -10.
     */
    boolean setHeadingAdjusted(float cameraBearing, float mapBearing) {
        float value = cameraBearing;
        if (mapBearing != 0.0f) value -= mapBearing;
        if (value > 180.0f) {
            value -= 360.0f;
        } else {
            if (value < -180.0f) {
                value += 360.0f;
            }
        }
        if (heading != value) {
            heading = value;
            return true;
        }
        return false;
    }

    boolean setMarkerCentered(boolean value) {
        if (markerCentered != value) {
            markerCentered = value;
            return true;
        }
        return false;
    }

    /**
     * Changes of 0.002 or less are ignored, so tiny camera jitter does not rebuild every ring.
     * Example: with scale 2.0 and imperial radii, radiiPx[0..3] are 200, 400, 800 and 1600, giving
     * firstRingSpacing 200 and smallRingSpacing 800.
     */
    boolean setScale(float value) {
        if (Math.abs(value - mapScale) > 0.002f) {
            mapScale = value;
            for (int i = 0; i < radiiPx.length; i++) {
                radiiPx[i] = radii[i] / mapScale;
            }
            firstRingSpacing = radiiPx[1] - radiiPx[0];  // spacing between 1st and 2nd ring
            smallRingSpacing = radiiPx[3] - radiiPx[2];
            // Untilted points depend on the pixel radii, so they are dirtied. Tilted points use
            // Mercator radii that do not depend on mapScale, so the tilted cache stays valid.
            drawAllRings = firstRingSpacing > JBV1Util.DP_100;
            if (!tilted) markAllDirty();
            return true;
        }
        return false;
    }

    /**
     * Swaps radius and label tables and recomputes pixel radii, spacings and drawAllRings with the
     * current mapScale, without setScale's threshold. Labels are remeasured because their strings
     * change.
     */
    boolean setImperial(boolean value) {
        if (imperial != value) {
            if (value) {
                radii = imperialRadii;
                labels = imperialLabels;
            } else {
                radii = metricRadii;
                labels = metricLabels;
            }
            for (int i = 0; i < radiiPx.length; i++) {
                radiiPx[i] = radii[i] / mapScale;
            }
            firstRingSpacing = radiiPx[1] - radiiPx[0];
            smallRingSpacing = radiiPx[3] - radiiPx[2];
            drawAllRings = firstRingSpacing > JBV1Util.DP_100;
            imperial = value;
            measureLabels();
            markAllDirty();
            return true;
        }
        return false;
    }

    /**
     * Unlike the other setters, this one invalidates itself. Disabling hides the rings only; the
     * marker is still drawn.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    /**
     * Until a map is set, draw returns right after the base view draws, and refreshFromCamera does
     * nothing.
     */
    public void setGoogleMap(GoogleMap googleMap) {
        this.map = googleMap;
    }

    /**
     * Any mode change dirties all points and returns true for the caller to redraw.
     */
    boolean setMode(int value) {  // set mode
        if (mode != value) {
            mode = value;
            markAllDirty();
            return true;
        }
        return false;
    }

    /**
     * Cached points do not depend on this bound, so nothing is dirtied; draw applies it when
     * choosing rings.
     */
    boolean setMaxRadius(float value) {
        if (maxRadius != value) {
            maxRadius = value;
            return true;
        }
        return false;
    }

    // index into strokeWidths, 1 is the default
    boolean setStrokeWidthIndex(int index) {
        // Out-of-range indexes and repeats return false and leave the paints unchanged.
        if (index >= 0 && index < strokeWidths.length && strokeWidthIndex != index) {
            for (Paint p : circlePaints) {
                p.setStrokeWidth(strokeWidths[index]);
            }
            strokeWidthIndex = index;
            markAllDirty();
            return true;
        }
        return false;
    }

    // index into textSizes, 1 is the default
    boolean setTextSizeIndex(int index) {
        // Font metrics and label widths must be refreshed together with the size, since drawCircle
        // places labels using fontMetrics and drawLabel sizes the box using labelHalfWidths.
        if (index >= 0 && index < textSizes.length && textSizeIndex != index) {
            labelPaint.setTextSize(textSizes[index]);
            labelPaint.getFontMetrics(fontMetrics);
            measureLabels();
            textSizeIndex = index;
            markAllDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns true and dirties the cache only when the tilt crosses zero in either direction. The
     * stored tilt is not updated here; draw reads it from the camera.
     */
    boolean onTiltChanged(float tilt) {
        if (this.tilt == 0.0f && tilt > 0.0f || this.tilt > 0.0f && tilt == 0.0f) {
            markAllDirty();
            return true;
        }
        return false;
    }

    /**
     * Loads a vector drawable from a resource id; an id of 0 clears it. If creation throws, the
     * previous drawable stays while the new id is still recorded, so the same id is not retried.
     */
    boolean setMarkerDrawableResource(int value) {
        try {
            if (value != markerDrawableResId) {
                if (value != 0) {
                    try {
                        markerDrawable = VectorDrawableCompat.create(getContext().getResources(), value, null);
                    } catch (Exception ignored) {
                        // keep the previous drawable
                    }
                } else {
                    markerDrawable = null;
                }
                markerDrawableResId = value;
                return true;
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("RangeCircles", "error", e);
        }
        return false;
    }
}
