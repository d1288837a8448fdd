/*
 * Extends the chart library's Line so that each setter returns StrokeStyle, which lets calls chain
 * without casts. It also adds a durationMs value that the base class does not hold. Some wrappers
 * forward to base setters with different names.
 */
package com.obrivex.jbv1;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.ValueShape;

import android.graphics.PathEffect;

import java.util.List;

public class StrokeStyle extends Line {
    /**
     * Starts at 0 and changes only through setDurationMs; read it back with getDurationMs.
     */
    private long durationMs = 0L;

    public StrokeStyle() {
        super();
    }

    long getDurationMs() {
        return durationMs;
    }

    @Override
    public StrokeStyle setColor(int color) {
        super.setColor(color);
        return this;
    }

    public StrokeStyle withPathEffect(PathEffect pattern) {
        super.setPathEffect(pattern);
        return this;
    }

    @Override
    public StrokeStyle setCubic(boolean cap) {
        super.setCubic(cap);
        return this;
    }

    @Override
    public StrokeStyle setHasLabels(boolean cap) {
        super.setHasLabels(cap);
        return this;
    }

    /**
     * Forwards to setHasLines, so the flag decides whether the base Line draws its line segments.
     */
    public StrokeStyle setInsideFlag(boolean flag) {
        super.setHasLines(flag);
        return this;
    }

    @Override
    public StrokeStyle setHasPoints(boolean par1) {
        super.setHasPoints(par1);
        return this;
    }

    public StrokeStyle setDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }
    /**
     * Passes the argument straight to setPointColor as the point color.
     */
    public StrokeStyle setColorIndex(int colorId) {
        super.setPointColor(colorId);
        return this;
    }

    /**
     * Sets the point shape of the base Line.
     */
    public StrokeStyle setJoinStyle(ValueShape jointType) {
        super.setShape(jointType);
        return this;
    }

    @Override
    public StrokeStyle setStrokeWidth(int par1) {
        super.setStrokeWidth(par1);
        return this;
    }

    /**
     * Hands the list of points directly to the Line constructor.
     */
    public StrokeStyle(List spans) {
        super(spans);
    }
}
