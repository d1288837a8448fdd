/*
 * TableLayout that intercepts clearly vertical swipes and turns them into SwipeStateListener
 * calls, while letting horizontal and short gestures reach its children. onInterceptTouchEvent
 * records where a gesture starts and sets direction flags once a vertical swipe is recognised.
 * onTouchEvent then consumes one flag and calls the listener. onMeasure can also report the layout
 * width once, after a chosen number of measure passes with a nonzero width.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TableLayout;

public class MyTableLayout extends TableLayout {

    public interface SizeListener {
        void onSizeKnown(int width);
    }

    /**
     * The touch slop comes from the platform and is in pixels scaled for the screen density;
     * movements within it are not treated as swipes.
     */
    private ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
    private float touchSlop = viewConfig.getScaledTouchSlop();
    private float downX = 0, downY = 0;
    private boolean swiping = false;
    private boolean swipingDown = false;
    private boolean swipingUp = false;
    private boolean swipingLeft = false;
    private boolean swipingRight = false;
    private boolean sizeReported = false;
    private int measureCount = 0;
    /**
     * Number of nonzero-width measure passes before the width is reported; setSizeListener
     * replaces this default of 3.
     */
    private int requiredMeasures = 3;

    private SwipeStateListener swipeListener = null;
    private SizeListener sizeListener = null;

    final Handler handler = new Handler();

    public MyTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A non-null listener restarts the count, so the width is reported again after the given
     * number of passes. A null listener leaves the counters as they are but stops reporting.
     */
    public void setSizeListener(SizeListener listener, int measures) {
        sizeListener = listener;
        if (listener != null) {
            measureCount = 0;
            requiredMeasures = measures;
            sizeReported = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        float x = 0, y = 0;
        float xDiff, yDiff;

        switch(action) {
            // Each new gesture clears all direction flags and records its starting point.
            case MotionEvent.ACTION_DOWN: {
                swiping = false;
                swipingUp = false;
                swipingDown = false;
                swipingLeft = false;
                swipingRight = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (swiping)
                    return true;
                x = ev.getX();
                y = ev.getY();
                xDiff = x - downX;
                yDiff = y - downY;
                // first look for left/right
                if ((Math.abs(xDiff) > touchSlop) && (Math.abs(xDiff) > 2 * Math.abs(yDiff))) {
                    swiping = false;
                }

                // next look for up/down
                else if ((Math.abs(yDiff) > touchSlop) && (Math.abs(yDiff) > 4 * Math.abs(xDiff))) {
                    swiping = true;
                    swipingDown = yDiff > 0;
                    swipingUp = yDiff < 0;
                    if (swipingUp) {
                        Log.e("MyTableLayout", "!! SWIPE UP !!");
                        return true;
                    }
                    else if (swipingDown) {
                        Log.e("MyTableLayout", "!! SWIPE DOWN !!");
                        return true;
                    }
                }
                break;
            }

            // Lifting or cancelling clears the flags, so a swipe that was never delivered does not
            // carry over into the next gesture.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                swiping = false;
                swipingUp = false;
                swipingDown = false;
                swipingLeft = false;
                swipingRight = false;
            }
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width comes from the incoming spec, not from the measured result of super.onMeasure.
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        if ((measuredWidth > 0) && (!sizeReported) && (sizeListener != null)) {
            // With requiredMeasures of 2, the first nonzero pass makes the count 1 and the second
            // makes it 2 and reports. After that, sizeReported blocks further reports.
            if (++measureCount >= requiredMeasures) {
                sizeReported = true;
                sizeListener.onSizeKnown(measuredWidth);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After interception, the following events arrive here. The first one consumes the pending
        // direction flag and fires the listener once: a swipe down calls isActive and a swipe up
        // calls isConnected. Later events in the same gesture find the flags clear and return
        // false.
        if (swipeListener != null) {
            if (swipingDown) {
                swipingDown = false;
                swipeListener.isActive();
                return true;
            }
            if (swipingUp) {
                swipingUp = false;
                swipeListener.isConnected();
                return true;
            }
            if (swipingLeft) {
                swipingLeft = false;
                swipeListener.isMuted();
                return true;
            }
            if (swipingRight) {
                swipingRight = false;
                swipeListener.isSilent();
                return true;
            }
        }
        return false;
    }

    public void setOnSwipeListener(SwipeStateListener listener) {
        swipeListener = listener;
    }
}
