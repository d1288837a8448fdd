package com.obrivex.jbv1;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeRight/onSwipeLeft and a tap into
 * onClick. As GridItem flings its tile with getVelocityX(), onSwipeRight answers a fling toward
 * the left edge (negative velocity) and onSwipeLeft one toward the right edge.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    static final float SWIPE_DISTANCE_THRESHOLD = 100f;
    static final float SWIPE_VELOCITY_THRESHOLD = 100f;

    private final GestureDetector gestureDetector;
    private float velocityX = 0f;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true lets the detector follow the gesture to a fling or tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || e2 == null) return false;
                return handleFling(e2.getX() - e1.getX(), e2.getY() - e1.getY(), vx);
            }
        });
    }

    /**
     * A fling counts when it is mostly horizontal, at least 100 px long and faster than 100 px/s.
     * Returns what the swipe callback returned, false when it was no swipe.
     */
    boolean handleFling(float dx, float dy, float vx) {
        if (Math.abs(dx) <= Math.abs(dy)) return false;
        if (Math.abs(dx) < SWIPE_DISTANCE_THRESHOLD || Math.abs(vx) < SWIPE_VELOCITY_THRESHOLD) return false;
        velocityX = vx;
        return dx < 0 ? onSwipeRight() : onSwipeLeft();
    }

    /** Horizontal velocity (px/s) of the last swipe. */
    public float getVelocityX() {
        return velocityX;
    }

    public abstract boolean onSwipeRight();

    public abstract boolean onSwipeLeft();

    public abstract void onClick();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
