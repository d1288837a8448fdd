/*
 * A LinearLayout that the user can drag around its parent, and that remembers where it was left,
 * separately for portrait and landscape. On construction it derives a key from its view id and
 * restores the saved position for the current orientation, or places itself at a default fraction
 * of the screen. It then installs itself as its own touch listener. Dragging works only after
 * setMovable(true), and lifting the finger saves the position to the private preferences and turns
 * movement off again.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MovableLinearLayout extends LinearLayout implements View.OnTouchListener {
    String layoutKey = null;
    float dragOffsetX = 0.0F;
    float dragOffsetY = 0.0F;
    /**
     * Set by setMovable and reset to false when a drag ends, so each move needs a fresh call.
     */
    boolean movable = false;

    public MovableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayoutKey();
    }

    String buildOrientationKey(int orientation) {
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Any other value falls under the
        // portrait key, giving keys such as "wzStatsLand" or "wzStatsPort".
        return this.layoutKey + (orientation == 2 ? "Land" : "Port");
    }

    String buildKeyForConfiguration(Configuration configuration) {
        return this.buildOrientationKey(configuration.orientation);
    }

    void initLayoutKey() {
        // The id here comes from the layout attributes the constructor has already applied; views
        // with any other id share the "unknown" key.
        int id = this.getId();
        if (id == R.id.wzStats) {
            this.layoutKey = "wzStats";
        } else if (id == R.id.obdStats) {
            this.layoutKey = "obdStats";
        } else {
            this.layoutKey = "unknown";
        }

        this.restorePosition();
        this.setOnTouchListener(this);
    }

    void restorePosition() {
        Configuration configuration = this.getResources().getConfiguration();
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        String key = this.buildKeyForConfiguration(configuration);
        float screenWidth = (float) displayMetrics.widthPixels;
        float screenHeight = (float) displayMetrics.heightPixels;
        float savedX = JBV1App.privatePrefs.getFloat(key + "X", -1.0F);
        float savedY = JBV1App.privatePrefs.getFloat(key + "Y", -1.0F);
        // A saved position is used only when it lies inside the screen, within the 1 and 2 pixel
        // margins the drag clamps to; a missing value reads as -1 and fails the check. Otherwise
        // portrait (1) goes to 67% across and down, for example 723.6, 1286.4 on a 1080×1920
        // screen, and landscape goes to 90% across and 33% down.
        if (savedX >= 0.0F && savedX <= screenWidth - 1.0F && savedY >= 0.0F && savedY <= screenHeight - 2.0F) {
            this.setX(savedX);
            this.setY(savedY);
        } else if (configuration.orientation == 1) {
            this.setX(screenWidth * 0.67F);
            this.setY(screenHeight * 0.67F);
        } else {
            this.setX(screenWidth * 0.9F);
            this.setY(screenHeight * 0.33F);
        }
    }

    void savePosition() {
        String key = this.getPositionKey();
        JBV1App.privatePrefs.edit().putFloat(key + "X", this.getX()).putFloat(key + "Y", this.getY()).apply();
    }

    String getLayoutKey() {
        return this.layoutKey;
    }

    String getPositionKey() {
        return this.buildOrientationKey(this.getResources().getConfiguration().orientation);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!this.movable) {
            return false;
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        switch (event.getActionMasked()) {
            // Touch down records the offset from the finger to the view's corner, so the view does
            // not jump to the finger.
            case 0:
                this.dragOffsetX = view.getX() - event.getRawX();
                this.dragOffsetY = view.getY() - event.getRawY();
                break;
            case 1:
                this.savePosition();
                this.setMovable(false);
                break;
            case 2:
                // With no recorded offset, the view is centred under the finger instead.
                if (this.dragOffsetX == 0.0F && this.dragOffsetY == 0.0F) {
                    this.dragOffsetX = (float) view.getWidth() / -2.0F;
                    this.dragOffsetY = (float) view.getHeight() / -2.0F;
                }

                float newX;
                float newY;
                if (parent != null) {
                    // Keeps the view inside the parent; for example, in a 1080-wide parent a
                    // 200-wide view is held between 0 and 879.
                    newX = Math.min(Math.max(event.getRawX() + this.dragOffsetX, 0.0F), (float) parent.getWidth() - (float) view.getWidth() - 1.0F);
                    newY = Math.min(Math.max(event.getRawY() + this.dragOffsetY, 0.0F), (float) parent.getHeight() - (float) view.getHeight() - 2.0F);
                } else {
                    newX = Math.max(event.getRawX() + this.dragOffsetX, 0.0F);
                    newY = Math.max(event.getRawY() + this.dragOffsetY, 0.0F);
                }

                view.setX(newX);
                view.setY(newY);
                break;
            default:
                return false;
        }

        return true;
    }

    void setMovable(boolean movable) {
        this.movable = movable;
    }
}
