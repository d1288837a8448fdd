/*
 * Touch listener that shows a "Triple Click" toast when a third finger goes down. Every other
 * event shows a "Click" toast and is passed to a GestureDetector created on first use with a
 * listener that does nothing.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class OnGestureListener implements View.OnTouchListener {

  private GestureDetector gestureDetector;
  private Context context;
  private boolean multiTouch;

  void showTripleClick () {
    Toast.makeText(context, "Triple Click", Toast.LENGTH_SHORT).show();
  }

  public void onClick() {
    Toast.makeText(context, "Click", Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // The context is refreshed from each touched view, but the detector keeps the context of the
    // first view.
    context = view.getContext();
    if (gestureDetector == null) {
      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    switch (motionEvent.getActionMasked()) {
      case MotionEvent.ACTION_POINTER_DOWN :
        // A pointer count above 2 means at least three fingers are down; the event is consumed and
        // not passed to the detector.
        if (motionEvent.getPointerCount() > 2) {
          this.showTripleClick();
          return multiTouch = true;
        }
        break;
    }
    // This runs for every other event, including moves and lifts, so a single tap produces more
    // than one toast.
    this.onClick();
    multiTouch = false;

    return gestureDetector.onTouchEvent(motionEvent);
  }
}
