/*
 * Map view that sees raw touch events before the map does and reports gestures to a
 * NonConsumingTouchListener: camera-move steps, a one-finger long press and vertical drags with a
 * set finger count. The drag is consumed, and touches for one second after it ends are swallowed.
 * Gesture state lives in the fields below and is reset by any event that isn't a move. The
 * listener's return values are ignored.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class TouchableMapView extends MapView {
    private boolean longPressFired = false;
    private boolean cameraMovingUser = false;
    private boolean dragEnabled = false;
    /**
     * Fingers needed for the vertical drag. A value of 4 or more never reaches the drag branch,
     * because such touches are swallowed first.
     */
    private int fingerCount = 3;
    private boolean touchHeld = false;
    private boolean dragging = false;
    private long touchDownTime = 0;
    private long dragStartTime = 0;
    private long lastTouchTime = 0;
    private float dragScale = 0;
    private float dragOffset = 0;
    /**
     * Vertical band, from 0 to 20, that the drag last reported from.
     */
    private int dragSlot = 0;

    private NonConsumingTouchListener listener;

    public interface NonConsumingTouchListener {
        boolean onCameraMoveStep();
        boolean onLongPress();
        boolean onVerticalDrag(int slots);
    }

    public TouchableMapView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (listener != null) {

            int nmt = event.getPointerCount();
            int type = event.getActionMasked();

            if (nmt >= 4) {
                // swallow touches with four or more fingers
                return true;
            }

            // notify the listener on every event while the user moves the camera
            if (cameraMovingUser) {
                listener.onCameraMoveStep();
            }

            if (type == MotionEvent.ACTION_MOVE) {
                if (nmt == 2 && !cameraMovingUser) {
                    listener.onCameraMoveStep();
                }
                // The long-press timer starts at the first one-finger move, not at touch-down. It
                // fires once at 400 ms or more, until a non-move event clears longPressFired.
                if (nmt == 1 && !dragging) {
                    if (! touchHeld) {
                        touchDownTime = event.getEventTime();
                        touchHeld = true;
                    } else {
                        long longpressTime = event.getEventTime() - touchDownTime;
                        if (longpressTime >= 400 && ! longPressFired) {
                            listener.onLongPress();
                            longPressFired = true;
                        }
                    }
                }
                else if (nmt == fingerCount) {
                    touchHeld = false;
                    if(!dragging)
                    {
                        dragStartTime = event.getEventTime();
                        // Splits the view height into 20 bands; e.g. a height of 1000 and y of 260
                        // give round(5.2) = 5.
                        dragSlot = Math.round(event.getY() * 20 / getHeight());
                        dragging = true;
                    }
                    else {
                        long dragTime = event.getEventTime() - dragStartTime;
                        // Nothing is reported in the first 400 ms; after that, every move that
                        // changes band reports. Integer.compare gives only -1, 0 or 1, so a jump
                        // of several bands counts as one step, positive when the finger moved up.
                        if (dragTime >= 400) {
                            int now = Math.round(event.getY() * 20 / getHeight());
                            int slots = Integer.compare(dragSlot, now);
                            if (slots != 0) {
                                listener.onVerticalDrag(slots);
                            }
                            dragSlot = now;
                        }
                    }
                    // drags with the configured finger count are consumed here
                    return true;
                }
                else {
                    touchHeld = false;
                    if (dragging) {
                        // Recording the end time starts the one-second quiet period checked below.
                        lastTouchTime = event.getEventTime();
                        dragging = false;
                    }
                }
            }
            else {
                if (dragging) {
                    lastTouchTime = event.getEventTime();
                }
                touchHeld = false;
                dragging = false;
                longPressFired = false;
                // cameraMovingUser is set from outside through setCameraMovingUser and is cleared
                // here only by a one-finger lift.
                if (cameraMovingUser && type == MotionEvent.ACTION_UP && nmt == 1) {
                    // Touch on map panel stopped
                    cameraMovingUser = false;
                }
            }
        }

        // ignore touches shortly after a multi-finger drag ended
        long t = event.getEventTime();
        long lag = t - lastTouchTime;
        if (lag < 1000) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    boolean getCameraMovingUser() {
        return this.cameraMovingUser;
    }

    void setCameraMovingUser(boolean b) {
        this.cameraMovingUser = b;
    }

    public void setNonConsumingTouchListener(NonConsumingTouchListener listener) {
        this.listener = listener;
    }

    public void setFingers(int i) {
        this.fingerCount = i;
    }

}
