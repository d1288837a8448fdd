/*
 * Wraps the map fragment's view in a FrameLayout overlay that can send touches to a
 * FragmentTouchListener before the map sees them.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/*
 * This class provides the ability to intercept touch events on the map fragment and
 * send them to a listener.
 */

public class TouchableSupportMapFragment extends SupportMapFragment {
    public View rootView;
    private FragmentTouchListener listener;
    private boolean intercepting = true;
    public TouchInterceptLayout touchOverlay;

    public interface FragmentTouchListener {
        boolean onTouch(View v, MotionEvent event);
    }


    /**
     * Returns the inner map view rather than the overlay that onCreateView hands to the framework,
     * and null before onCreateView runs.
     */
    @Override
    public View getView() {
        return rootView;
    }

    public class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // Touches reach the map normally while intercepting is true, its default, or while no
            // listener is set. Otherwise every event goes to the listener and is consumed, so the
            // map gets none.
            if (intercepting || listener == null) {
                return super.dispatchTouchEvent(ev);
            }
            listener.onTouch(this, ev);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        touchOverlay = new TouchInterceptLayout(getActivity());
        touchOverlay.addView(rootView);
        return touchOverlay;
    }

    public void setInterceptingTouches(boolean f) {
        this.intercepting = f;
    }

    public void setTouchListener(FragmentTouchListener listener) {
        this.listener = listener;
    }

}
