package com.obrivex.jbv1;

import X2.g_2;
import X2.l_2;

import android.graphics.PathEffect;

import java.util.List;

/**
 * Every override returns StrokeStyle, so chained calls keep the subclass type. durationMs is held
 * only here, defaults to 0 and is never passed to the superclass.
 */
public class StrokeStyle extends g_2 {
    private long durationMs = 0L;

    public StrokeStyle() {
        super();
    }

    long getDurationMs() {
        return durationMs;
    }

    @Override
    public StrokeStyle s(int strokeWidth) {
        super.s(strokeWidth);
        return this;
    }

    public StrokeStyle setPathEffect(PathEffect pattern) {
        super.x(pattern);
        return this;
    }

    @Override
    public StrokeStyle t(boolean cap) {
        super.t(cap);
        return this;
    }

    @Override
    public StrokeStyle u(boolean cap) {
        super.u(cap);
        return this;
    }

    public StrokeStyle setInsideFlag(boolean flag) {
        super.v(flag);
        return this;
    }

    @Override
    public StrokeStyle w(boolean par1) {
        super.w(par1);
        return this;
    }

    /**
     * This only stores the value for getDurationMs. It does not change the superclass state.
     */
    public StrokeStyle setDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }
    public StrokeStyle setColorIndex(int colorId) {
        super.y(colorId);
        return this;
    }

    public StrokeStyle setJoinStyle(l_2 jointType) {
        super.z(jointType);
        return this;
    }

    @Override
    public StrokeStyle A(int par1) {
        super.A(par1);
        return this;
    }

    public StrokeStyle(List spans) {
        super(spans);
    }
}
