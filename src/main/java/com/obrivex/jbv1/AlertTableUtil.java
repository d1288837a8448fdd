package com.obrivex.jbv1;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TableRow;

/**
 * Utility methods for managing overlay and table rows in the V1Screen UI.
 */
public abstract class AlertTableUtil {

    /**
     * Clears the grid display for a priority alert.
     *
     * @param alert the alert to clear
     * @return true if a grid item was found and removed
     */
    static boolean clearPriorityGridItem(AlertRecord2 alert) {
        // gridItem is cleared only after removeFromScreen returns. If that call throws, the field
        // stays set and false is returned, so a later call retries. The other clear*GridItem
        // methods follow the same rule.
        try {
            if (alert.gridItem != null) {
                alert.gridItem.removeFromScreen();
                alert.gridItem = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error", e);
        }
        return false;
    }

    /**
     * Clears the grid display for an aircraft alert.
     *
     * @param aircraft the aircraft to clear
     * @return true if a grid item was found and removed
     */
    static boolean clearAircraftGridItem(Aircraft aircraft) {
        try {
            if (aircraft.gridItem != null) {
                aircraft.gridItem.removeFromScreen();
                aircraft.gridItem = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error", e);
        }
        return false;
    }

    /**
     * Clears the grid display for a CSA alert.
     *
     * @param csa the CSA alert to clear
     * @return true if a grid item was found and removed
     */
    static boolean clearCsaGridItem(MapAlert csa) {
        try {
            if (csa.gridItem != null) {
                csa.gridItem.removeFromScreen();
                csa.gridItem = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error", e);
        }
        return false;
    }

    /**
     * Clears the grid display for a secondary alert.
     *
     * @param s the secondary alert to clear
     * @return true if a grid item was found and removed
     */
    static boolean clearSecondaryGridItem(BleTracker s) {
        try {
            if (s.gridItem != null) {
                s.gridItem.removeFromScreen();
                s.gridItem = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error", e);
        }
        return false;
    }

    /**
     * Clears the grid display for a mark alert.
     *
     * @param m the mark alert to clear
     * @return true if a grid item was found and removed
     */
    static boolean clearMarkGridItem(AlertMarker m) {
        try {
            if (m.gridItem != null) {
                m.gridItem.removeFromScreen();
                m.gridItem = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error", e);
        }
        return false;
    }

    /**
     * Updates the position of the given table row within its
     * parent ViewGroup.
     *
     * @param row the row to reposition
     * @param position the new position
     */
    static boolean setRowPosition(TableRow row, int position) {
        if (row != null) {
            try {
                ViewGroup parent = (ViewGroup) row.getParent();
                if (parent != null) {
                    // Nothing moves when the row is already at position, but true is still
                    // returned because the row has a parent.
                    if (parent.indexOfChild(row) != position) {
                        // This will return true if the row was removed, but we do not care.
                        AlertTableUtil.removeTableRow(row);
                        // position is compared with the child count after the row is removed.
                        // Example: with 3 children, the row at 0 and position 2, removal leaves 2
                        // children; 2 > 1, so the row is appended and lands at index 2. Any
                        // position past the end also appends instead of throwing.
                        if (position > parent.getChildCount() - 1) {
                            parent.addView(row);
                        } else {
                            parent.addView(row, position);
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error updating table row position", e);
                JBV1Util.logEventWithDetail("exception", "set row position", position, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Creates a short alpha animation that flashes a view
     *
     * @return the new animation
     */
    static AlphaAnimation createFlashAnimation() {
        // Fades between full and half alpha. A repeat count of 10 in REVERSE mode gives 11 passes
        // of 100 ms, about 1.1 s in all.
        AlphaAnimation flashAnimation = new AlphaAnimation(1f, 0.5f);
        flashAnimation.setRepeatCount(10);
        flashAnimation.setRepeatMode(Animation.REVERSE);
        flashAnimation.setDuration(100L);
        return flashAnimation;
    }

    /**
     * Creates a blinking animator which toggles the view's
     * alpha at regular intervals (200ms) until the duration
     * is complete.
     *
     * @param view the view to animate
     * @param duration the duration of the animation
     * @return the animator
     */
    static ValueAnimator createBlinkAnimator(View view, long duration) {
        ValueAnimator blinkAnimator = new ValueAnimator();
        // The cast applies to duration before the division. Each whole step of the value flips
        // alpha, and the linear interpolator spaces the steps evenly: a duration of 2000 gives
        // values 0..10, one step every 200 ms.
        blinkAnimator.setIntValues(0, (int ) duration / 200);
        blinkAnimator.setDuration(duration);
        blinkAnimator.setEvaluator(new IntEvaluator());
        blinkAnimator.setInterpolator(new LinearInterpolator());
        blinkAnimator.addUpdateListener(valueAnimator -> AlertTableUtil.applyBlinkAlpha(view, valueAnimator));
        blinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            // Both end and cancel put alpha back to 1, so a stopped blink never leaves the view at
            // half alpha.
            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    view.setAlpha(1);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                try {
                    view.setAlpha(1);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }});
        return blinkAnimator;
    }

    /**
     * Creates a blinking animator which toggles the view's alpha
     * on and off indefinitely.
     *
     * @param view the view to animate
     * @param blinksPerSecond the number of blinks per second
     * @return the animator
     */
    static ValueAnimator createRepeatingBlinkAnimator(View view, int blinksPerSecond) {
        // Two alpha steps make one blink, so the range is twice the rate over a 1000 ms cycle. A
        // blinksPerSecond of 3 gives values 0..6, which is three dim/bright pairs per second.
        int[] intArray = new int[] {0, blinksPerSecond * 2};
        ValueAnimator blinkAnimator = new ValueAnimator();
        blinkAnimator.setIntValues(intArray);
        blinkAnimator.setDuration(1000);
        // With infinite repeats, the end callbacks fire only when the animator is cancelled or
        // ended explicitly. Both callbacks restore full alpha.
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setEvaluator(new IntEvaluator());
        blinkAnimator.setInterpolator(new LinearInterpolator());
        blinkAnimator.addUpdateListener(valueAnimator -> AlertTableUtil.applyRepeatAlpha(view, valueAnimator));
        blinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    view.setAlpha(1);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                try {
                    view.setAlpha(1);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }});
        return blinkAnimator;
    }

    /**
     * Fades between full and half alpha with no end. Each direction takes 400 ms, so one full
     * pulse is 800 ms. removeTableRow cancels an animation set on a row.
     */
    static AlphaAnimation createPulseAnimation() {
        // Create the pulse animation.
        AlphaAnimation pulseAnimation = new AlphaAnimation(1f, 0.5f);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setDuration(400L);
        return pulseAnimation;
    }

    private static void applyBlinkAlpha(View view, ValueAnimator valueAnimator) {
        // Even values dim to 0.5 and odd values restore 1, so the first frame (value 0) is already
        // dimmed.
        int intValue = (int) valueAnimator.getAnimatedValue();
        float a = (intValue % 2 == 0) ? 0.5f : 1f;
        view.setAlpha(a);
    }

    /**
     * Same mapping as applyBlinkAlpha, used by the repeating animator.
     */
    private static void applyRepeatAlpha(View view, ValueAnimator valueAnimator) {
        int intValue = (int) valueAnimator.getAnimatedValue();
        float a = (intValue % 2 == 0) ? 0.5f : 1f;
        view.setAlpha(a);
    }

    /**
     * Inflates a banner table row from xml.
     *
     * @param activity the activity
     * @return the table row
     */
    static TableRow inflateBannerRow(V1Screen activity) {
        TableRow result;
        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            // attachToRoot is false, so the container only supplies layout params and the caller
            // adds the row. Null is returned on failure, so callers must check.
            result = (TableRow) inflater.inflate(R.layout.banner_row, activity.overlayContainer, false);
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error inflating overlay row for banner", e);
            result = null;
        }
        return result;
    }

    /**
     * Inflates an overlay mark row from xml.
     *
     * @param activity the activity
     * @return the table row
     */
    static TableRow inflateMarkOverlayRow(V1Screen activity) {
        // Modes 2 and 3 pick the same layouts as in inflateOverlayMarkRow; only the default layout
        // differs.
        int rowRes;
        switch (activity.overlayMode) {
            case 2:
                rowRes = R.layout.overlay_row_mark;
                break;
            case 3:
                rowRes = R.layout.overlay_row_mark_big;
                break;
            default:
                rowRes = R.layout.overlay_row_mark_r;
        }
        TableRow result;
        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            result = (TableRow) inflater.inflate(rowRes, activity.overlayContainer, false);
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error inflating overlay mark row", e);
            result = null;
        }
        return result;
    }

    /**
     * Differs from inflateMarkOverlayRow only in its default, which is the plain overlay row.
     */
    static TableRow inflateOverlayMarkRow(V1Screen activity) {
        int rowRes;
        switch (activity.overlayMode) {
            case 2:
                rowRes = R.layout.overlay_row_mark;
                break;
            case 3:
                rowRes = R.layout.overlay_row_mark_big;
                break;
            default:
                rowRes = R.layout.overlay_row;
        }
        TableRow result;
        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            result = (TableRow) inflater.inflate(rowRes, activity.overlayContainer, false);
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error inflating overlay mark row", e);
            result = null;
        }
        return result;
    }

    /**
     * Inflates an overlay table row from xml.
     *
     * @param activity the activity
     * @return the table row
     */
    static TableRow inflateOverlayRow(V1Screen activity) {
        // overlayMode 2 and 3 pick the mini and big layouts; any other value falls back to the
        // default row.
        int rowRes;
        switch (activity.overlayMode) {
            case 2:
                rowRes = R.layout.overlay_row_mini;
                break;
            case 3:
                rowRes = R.layout.overlay_row_big;
                break;
            default:
                rowRes = R.layout.overlay_row;
        }
        TableRow result;
        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            result = (TableRow) inflater.inflate(rowRes, activity.overlayContainer, false);
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error inflating overlay row", e);
            result = null;
        }
        return result;
    }

    /**
     * Inflates a table row from xml.
     *
     * @param activity the activity
     * @return the table row
     */
    static TableRow inflateTableRow(V1Screen activity) {
        int rowRes;
        // Mode 1 and the default pick the same layout.
        switch (activity.tableMode) {
            case 1:
                rowRes = R.layout.table_row;
                break;
            case 2:
                rowRes = R.layout.table_row_big;
                break;
            case 3:
                rowRes = R.layout.table_row_mark_big;
                break;
            default:
                rowRes = R.layout.table_row;
        }
        TableRow result;
        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            result = (TableRow) inflater.inflate(rowRes, activity.tableContainer, false);
        } catch (Exception e) {
            Log.e("AlertTableUtil", "error inflating table row", e);
            result = null;
        }
        return result;
    }

    /**
     * Removes the row held by iconSet and releases the holder. removeTableRow catches its own
     * errors, so the catch here covers ReleaseReferences; if that throws, iconSet stays set and
     * false is returned. True means a holder existed, even if its row had no parent.
     */
    static boolean removeAircraftRow(Aircraft aircraft) {
        // remove the table row and release it
        boolean result;
        if (aircraft.iconSet != null) {
            try {
                AlertTableUtil.removeTableRow(aircraft.iconSet.row);
                aircraft.iconSet.ReleaseReferences();
                aircraft.iconSet = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing aircraft table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Dispatches on the wrapped type to the remove* family. Any other type, BleTracker included,
     * returns false and changes nothing.
     */
    static boolean removeAlertRow(ScreenTarget target) {
        boolean result;
        Object wrapped = target.getTarget();
        if (wrapped instanceof AlertRecord2) {
            result = removePriorityRow((AlertRecord2) wrapped);
        } else if (wrapped instanceof MapAlert) {
            result = removeCsaRow((MapAlert) wrapped);
        } else if (wrapped instanceof AlertMarker) {
            result = removeMarkRow((AlertMarker) wrapped);
        } else if (wrapped instanceof Aircraft) {
            result = removeAircraftRow((Aircraft) wrapped);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same pattern as removeAircraftRow, using the touchHandler holder.
     */
    static boolean removePriorityRow(AlertRecord2 alert) {
        // remove the table row and release it
        boolean result;
        if (alert.touchHandler != null) {
            try {
                AlertTableUtil.removeTableRow(alert.touchHandler.row);
                alert.touchHandler.ReleaseReferences();
                alert.touchHandler = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing V1 table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same pattern as removeAircraftRow, using the alertGroup holder.
     */
    static boolean removeMarkRow(AlertMarker mark) {
        // remove the table row and release it
        boolean result;
        if (mark.alertGroup!= null) {
            try {
                AlertTableUtil.removeTableRow(mark.alertGroup.row);
                mark.alertGroup.ReleaseReferences();
                mark.alertGroup = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing mark table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same pattern as removeAircraftRow, using the styleInfo holder.
     */
    static boolean removeCsaRow(MapAlert alert) {
        boolean result;
        if (alert.styleInfo != null) {
            try {
                AlertTableUtil.removeTableRow(alert.styleInfo.row);
                alert.styleInfo.ReleaseReferences();
                alert.styleInfo = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing csa table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Removes the given table row from its parent view.
     *
     * @param tableRow the row to remove
     * @return true if view hierarchy was edited
     */
    static boolean removeTableRow(TableRow tableRow) {
        if (tableRow != null) {
            try {
                // The row's animation is cancelled before the row is detached, so an infinite
                // animation such as the pulse does not keep running. A failure here is logged and
                // removal still goes ahead.
                Animation animation = tableRow.getAnimation();
                if (animation != null) {
                    animation.cancel();
                }
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error canceling row animation", e);
            }
            try {
                ViewGroup viewGroup = (ViewGroup) tableRow.getParent();
                // Returns true only when the row had a parent and was removed. A null or orphan
                // row is logged and yields false.
                if (viewGroup != null) {
                    viewGroup.removeView(tableRow);
                    return true;
                } else {
                    Log.e("AlertTableUtil", "table row is orphan");
                }
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing table row", e);
                JBV1Util.logEventWithDetail("exception", "remove row", 0, e.getMessage());
            }
        } else {
            Log.e("AlertTableUtil", "table row is null");
        }
        return false;
    }

    /**
     * The clear* family works on a second set of holders (markerIcon, clusterView, section,
     * alertData, iconInfo), released with release(). These are separate from the holders handled
     * by the remove* methods. If release() throws, the field stays set and false is returned.
     */
    static boolean clearAircraftRow(Aircraft aircraft) {
        // remove the table row and release it
        boolean result;
        if (aircraft.markerIcon != null) {
            try {
                AlertTableUtil.removeTableRow(aircraft.markerIcon.row);
                aircraft.markerIcon.release();
                aircraft.markerIcon = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing aircraft table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * AlertRecord2 is not dispatched here, so clearPriorityRow must be called directly for it. Any
     * other type returns false.
     */
    static boolean clearAlertRow(ScreenTarget target) {
        boolean result;
        Object wrapped = target.getTarget();
        if (wrapped instanceof MapAlert) {
            result = clearCsaRow((MapAlert) wrapped);
        } else if (wrapped instanceof AlertMarker) {
            result = clearMarkRow((AlertMarker) wrapped);
        } else if (wrapped instanceof Aircraft) {
            result = clearAircraftRow((Aircraft) wrapped);
        } else if (wrapped instanceof BleTracker) {
            result = clearSecondaryRow((BleTracker) wrapped);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same pattern as clearAircraftRow, using clusterView. updatePriorityDisplay performs the same
     * steps inline.
     */
    static boolean clearPriorityRow(AlertRecord2 alert) {
        // remove the table row and release it
        boolean result;
        if (alert.clusterView != null) {
            try {
                AlertTableUtil.removeTableRow(alert.clusterView.row);
                alert.clusterView.release();
                alert.clusterView = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing V1 table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    static boolean clearMarkRow(AlertMarker mark) {
        // remove the table row and release it
        boolean result;
        if (mark.section!= null) {
            try {
                AlertTableUtil.removeTableRow(mark.section.row);
                mark.section.release();
                mark.section = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing mark table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    static boolean clearSecondaryRow(BleTracker alert) {
        boolean result;
        if (alert.alertData != null) {
            try {
                AlertTableUtil.removeTableRow(alert.alertData.row);
                alert.alertData.release();
                alert.alertData = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing csa table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    static boolean clearCsaRow(MapAlert alert) {
        boolean result;
        if (alert.iconInfo != null) {
            try {
                AlertTableUtil.removeTableRow(alert.iconInfo.row);
                alert.iconInfo.release();
                alert.iconInfo = null;
                result = true;
            } catch (Exception e) {
                Log.e("AlertTableUtil", "error removing csa table row", e);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

}
