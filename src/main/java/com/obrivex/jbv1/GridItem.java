/*
 * Builds one cell of the alert grid and exposes the setters that fill it in. The constructor
 * inflates a layout and caches its child views and background drawables, so every setter after
 * that works on those cached references. Colors, text, icons, rotation and signal level are pushed
 * in by subclasses, which also supply the elapsed time and the display name. A horizontal swipe
 * flings the cell toward a window edge, and when the fling ends the cell is marked ignored and
 * removed from the grid. The layout reads the static GridManager settings each time it sizes
 * itself, and `reapplyWidth` reuses the last width given to `layoutForWidth`.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;

import com.esplibrary.data.Direction;

abstract public class GridItem {
    /**
     * Elapsed-realtime timestamp taken once in the constructor.
     */
    public final long creationTime;
    int viewIndex = 0;
    /**
     * Highest signal level passed to `updatePeak`; it only ever rises and drives the bottom bar
     * gradient.
     */
    public int peakLevel = 0;
    /**
     * Snapshot of `GridManager.compact` taken at inflate time; `layoutForWidth` reads the live
     * setting instead.
     */
    public boolean useLargeLayout;
    protected final V1Screen v1Screen;
    private final Context context;
    /**
     * End listener shared by both swipe flings; it routes to `onSpringEnd`.
     */
    private final DynamicAnimation.OnAnimationEndListener animationUpdateListener;
    private LinearLayout rootLayout = null;
    private ConstraintLayout contentLayout = null;
    private ImageView directionIcon = null;
    private ImageView alertIcon = null;
    private TextView primaryText = null;
    private TextView secondaryText = null;
    private TextView frequencyText = null;
    private LinearLayout bottomBar = null;
    private VerticalProgressBar signalBar = null;
    /**
     * Starts at -1 so that the first `setSignalLevel` call with any other level updates the bar.
     */
    private int lastLevel = -1;
    private Guideline guidelineUpper;
    private Guideline guidelineMiddle;
    private Guideline guidelineLower;
    /**
     * Set true by `showText` and false by `showImage`, tracking which of the two occupies the icon
     * area.
     */
    private boolean showingText = true;
    private Drawable highlightLayer = null;
    private Drawable borderLayer = null;
    private GradientDrawable fillDrawable = null;
    private GradientDrawable strokeDrawable = null;
    private GradientDrawable bottomBackground = null;
    /**
     * The frame animation that is currently started, or null once `stopIconAnimation` has run.
     */
    AnimationDrawable frameAnimation = null;
    private boolean isPending = false;
    public long lastTouchTime = 0;
    public boolean wasShown = false;
    /**
     * When false, both swipe handlers refuse to fling and show a warning instead.
     */
    public boolean dismissable = true;
    /**
     * Set by `markIgnored`, which runs when a dismiss fling ends.
     */
    public boolean ignored = false;
    public boolean isVisibleFlag = true;
    private boolean isAlertSubtype;
    /**
     * Width from the last `layoutForWidth` call; it stays 0 until the first layout, so an earlier
     * `reapplyWidth` sizes the cell to 0.
     */
    private int lastWidth = 0;
    private float scaleFactor = 0;
    private int savedColor = 0;
    private int viewId = 0;
    // Cached display state
    private int fillColor = 0;
    /**
     * These color fields are recorded by the setters next to the colors they apply to views and
     * drawables.
     */
    private int strokeColor = 0;
    private int textColor = 0;
    private int iconColor = 0;
    private int progressTint = 0;

    /**
     * Fields are assigned before `inflateView` runs because inflation uses `v1Screen` and the
     * swipe listener needs `context`.
     */
    public GridItem(V1Screen screen) {
        v1Screen = screen;
        context = screen.getApplicationContext();
        creationTime = JBV1Util.getElapsedRealtime();
        final GridItem me = this;
        // `me` captures this instance so the fling end callback reaches its `onSpringEnd`.
        animationUpdateListener = (a, c, v, vel) -> me.onSpringEnd(a, c, v, vel);
        // Computed once so that `setSignalLevel` can decide cheaply whether to track the peak.
        isAlertSubtype = (this instanceof AlertGridItem);
        viewId = View.generateViewId();
        inflateView();
    }

    private void inflateView() {
        // Set state based on grid manager

        useLargeLayout = GridManager.compact;
        // Like `useLargeLayout`, this is a one-time copy; the height in `layoutForWidth` uses
        // `GridManager.rowRatio` directly.
        scaleFactor = GridManager.rowRatio;

        // Create view

        rootLayout = (LinearLayout) v1Screen.getLayoutInflater().inflate(R.layout.grid_item_layout, null);
        rootLayout.setId(View.generateViewId());

        // This has to follow inflation because it reads the background of the new root layout.
        loadBackgroundLayers();

        contentLayout = (ConstraintLayout) rootLayout.findViewById(R.id.gridItemContent);

        // Grab the guidelines so they can be repositioned based on screen layout

        guidelineUpper = rootLayout.findViewById(R.id.gridItemTopGuideline);
        guidelineMiddle = rootLayout.findViewById(R.id.gridItemMiddleGuideline);
        guidelineLower = rootLayout.findViewById(R.id.gridItemLowerGuideline);

        bottomBar = (LinearLayout) rootLayout.findViewById(R.id.gridItemBottomBar);
        // Runs only after `bottomBar` is found, since it casts that view's background.
        loadBottomBackground();

        // Fetch signal progress bar

        signalBar = (VerticalProgressBar) rootLayout.findViewById(R.id.gridItemSignalBar);

        // Fetch image view for direction icon

        directionIcon = (ImageView) rootLayout.findViewById(R.id.gridItemDirectionIcon);

        // Fetch image view for alert icon

        alertIcon = (ImageView) rootLayout.findViewById(R.id.gridItemArrows);

        // Fetch primary text view

        primaryText = (TextView) rootLayout.findViewById(R.id.gridItemPrimaryText);

        // Fetch frequency view for strike through text

        frequencyText = (TextView) rootLayout.findViewById(R.id.gridItemFrequencyText);

        // Fetch secondary text view

        secondaryText = (TextView) rootLayout.findViewById(R.id.gridItemSecondaryText);

        // Set up touch listener for swipe

        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(context) {
            @Override
            public boolean onSwipeRight() {
                try {
                    // A cell that cannot be dismissed shows a warning and reports the swipe as
                    // unhandled.
                    if (!dismissable) {
                        v1Screen.messageBar.showWarning(getName() + " alerts cannot be dismissed");
                        return false;
                    }
                    // The very high elevation makes the flung cell draw above its neighbours while
                    // it travels.
                    rootLayout.setElevation(100000.0f);
                    int[] xy = new int[2];
                    // The window position sets how far the cell must travel to clear the edge.
                    rootLayout.getLocationInWindow(xy);
                    // Fling off the left edge of the window
                    new FlingAnimation(rootLayout, DynamicAnimation.TRANSLATION_X)
                            .setStartVelocity(getVelocityX())
                            .setMinValue(-(xy[0] + rootLayout.getWidth() + 10))
                            .setMaxValue(0.0f)
                            .setFriction(0.1f)
                            .addEndListener(animationUpdateListener)
                            .start();
                    return true;
                } catch (Exception e) {
                    Log.e("GridItem", "error", e);
                    return false;
                }
            }
            @Override
            public boolean onSwipeLeft() {
                try {
                    if (!dismissable) {
                        v1Screen.messageBar.showWarning(getName() + " alerts cannot be dismissed");
                        return false;
                    }
                    rootLayout.setElevation(100000.0f);
                    int[] xy = new int[2];
                    rootLayout.getLocationInWindow(xy);
                    // Fling off the right edge of the window
                    new FlingAnimation(rootLayout, DynamicAnimation.TRANSLATION_X)
                            .setStartVelocity(getVelocityX())
                            .setMinValue(0.0f)
                            .setMaxValue(rootLayout.getRootView().getWidth() - xy[0] + 10)
                            .setFriction(0.1f)
                            .addEndListener(animationUpdateListener)
                            .start();
                    return true;
                } catch (Exception e) {
                    Log.e("GridItem", "error", e);
                    return false;
                }
            }
            @Override
            public void onClick() {
                try {
                    // A plain tap goes through to whatever listener `setClickListener` installed
                    // on the root.
                    rootLayout.callOnClick();
                } catch (Exception e) {
                    Log.e("GridItem", "click error", e);
                }
            }
        };

        rootLayout.setOnTouchListener(onSwipeTouchListener);

    }

    /**
     * This runs whenever the fling ends, including on cancel or when friction stops it short of
     * the bound, and it always dismisses the cell.
     */
    private void onSpringEnd(DynamicAnimation spring, boolean canceled, float value, float velocity) {
        markIgnored();
        removeFromScreen();
    }

    abstract public long getElapsedMillis();

    abstract public String getName();

    // Expose root as a generic View for callers needing view operations
    protected View getRootView() {
        return rootLayout;
    }

    // View id accessor
    protected int getRootViewId() {
        // Returns 0 when there is no root layout.
        return (rootLayout != null) ? rootLayout.getId() : 0;
    }

    /**
     * The cell is taken off the grid first, then its icon animation is stopped.
     */
    protected void removeFromScreen() {
        v1Screen.alertGrid.removeItem(this);
        cleanup();
    }

    protected void showText(String text) {
        showingText = true;
        alertIcon.setVisibility(View.GONE);
        primaryText.setText(text);
        primaryText.setVisibility(View.VISIBLE);
    }

    protected void setRootAlpha(float alpha) {
        rootLayout.setAlpha(alpha);
    }

    protected void setRootAnimation(Animation animation) {
        rootLayout.setAnimation(animation);
    }

    public void setDirectionImage(int imageResource) {
        directionIcon.setImageResource(imageResource);
    }

    /**
     * The stroke width is always `JBV1Util.DP_1_5_PX`; if the background had no stroke layer, only
     * the field is updated.
     */
    protected void setStrokeColor(int color) {
        strokeColor = color;
        if (strokeDrawable != null) {
            strokeDrawable.setStroke(JBV1Util.DP_1_5_PX, color);
        }
    }

    /**
     * Applies one color to both the border and the inner fill.
     */
    protected void setColors(int color) {
        strokeColor = color;
        fillColor = color;
        setStrokeColor(color);
        setFillColor(color);
    }

    protected void setFillColor(int color) {
        fillColor = color;
        if (fillDrawable != null) {
            fillDrawable.setColor(color);
        }
    }

    /**
     * `isNew` is passed on as the icon-tint flag, so the alert icon is tinted only when it is
     * true.
     */
    protected void applyColors(int primaryColor, int fillColor, boolean isNew) {
        setProgressTint(primaryColor);
        setTextColors(primaryColor, isNew);
        setStrokeColor(primaryColor);
        setFillColor(fillColor);
    }

    /**
     * Side and Rear get their own icons and every other value falls back to the front icon; a null
     * direction throws NullPointerException from the switch.
     */
    protected void setDirectionIcon(Direction direction) {
        switch (direction) {
            case Side:
                directionIcon.setImageResource(R.drawable.direction_side_24p);
                break;
            case Rear:
                directionIcon.setImageResource(R.drawable.direction_rear_24p);
                break;
            default:
                directionIcon.setImageResource(R.drawable.direction_front_24p);
                break;
        }
    }

    public void setDirectionTint( int color ) {
        directionIcon.setColorFilter(color);
    }

    /**
     * The direction icon and all text views follow the text color; only `secondaryText` is
     * null-checked.
     */
    protected void setTextColors(int textColor, boolean setIconTint) {
        this.textColor = textColor;
        if (setIconTint) {
            setAlertIconTint(textColor);
        }
        setDirectionTint( textColor );
        primaryText.setTextColor(textColor);
        if (secondaryText != null) {
            secondaryText.setTextColor(textColor);
        }
        frequencyText.setTextColor(textColor);
    }

    protected void reapplyWidth() {
        layoutForWidth(lastWidth);
    }

    /**
     * Swaps the text for an image and resets the direction icon to the front arrow.
     */
    protected void showImage(int imageResource) {
        showingText = false;
        primaryText.setText(null);
        primaryText.setVisibility(View.GONE);
        alertIcon.setImageResource(imageResource);
        alertIcon.setVisibility(View.VISIBLE);
        // The frame animation starts only when `GridManager.heloAnimation` is enabled.
        if (GridManager.heloAnimation) {
            startIconAnimationSafely();
        }
        directionIcon.setImageResource(R.drawable.direction_front_24p);
    }

    protected void setAnimationRunning(boolean running) {
        if (running) {
            startIconAnimationSafely();
        } else {
            stopIconAnimation();
        }
    }

    protected void setAlertIconTint(int color) {
        iconColor = color;
        alertIcon.setColorFilter(color);
    }

    /**
     * Each negative angle has 360 added once, so -90 becomes 270 (an angle below -360 stays
     * negative); the new angle is passed first to `AlertMarker.signedAngularDifference`.
     */
    protected float angleDelta(float oldAngle, float newAngle) {
        if (newAngle < 0) {
            newAngle += 360;
        }
        if (oldAngle < 0) {
            oldAngle += 360;
        }
        return AlertMarker.signedAngularDifference(newAngle, oldAngle);
    }

    private void rotateIcon(float angle) {
        directionIcon.setRotation(angle);
    }

    private void rotateAlertIcon(float angle) {
        alertIcon.setRotation(angle);
    }

    protected void setAlertRotation(float newAngle, boolean animate) {
        // The rotation is animated only for a cell already shown; otherwise it snaps straight to
        // the angle.
        if (animate && wasShown) {
            float oldAngle = alertIcon.getRotation();
            float delta = angleDelta(oldAngle, newAngle);
            // The 900 ms animation rotates by the delta, and the end action then sets exactly
            // `newAngle`, so the final rotation does not stay as old rotation plus delta.
            alertIcon.animate().rotationBy(delta).setDuration(900).withEndAction(() -> rotateAlertIcon(newAngle)).start();
        } else {
            alertIcon.setRotation(newAngle);
        }
    }

    protected void setDirectionRotation(float newAngle, boolean animate) {
        if (animate && wasShown) {
            float oldAngle = directionIcon.getRotation();
            float delta = angleDelta(oldAngle, newAngle);
            directionIcon.animate().rotationBy(delta).setDuration(900).withEndAction(() -> rotateIcon(newAngle)).start();
        } else {
            directionIcon.setRotation(newAngle);
        }
    }

    protected void setFrequencyText(String frequencyTextValue) {
        frequencyText.setText(frequencyTextValue);
    }

    /**
     * Copies every flag from the given Paint onto the frequency text; null sets the flags to 0,
     * which clears strike-through along with every other paint flag.
     */
    protected void setStrikeThrough(Paint paint) {
        if (paint != null) {
            frequencyText.setPaintFlags(paint.getFlags());
        } else {
            frequencyText.setPaintFlags(0);
        }
    }

    protected void setSecondaryText(String secondaryTextValue) {
        if (secondaryText != null) {
            secondaryText.setText(secondaryTextValue);
        }
    }

    protected void setClickListener(View.OnClickListener listener) {
        rootLayout.setOnClickListener(listener);
    }

    protected void setProgressTint(int color) {
        progressTint = color;
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        signalBar.setProgressTintList(colorStateList);
    }

    /**
     * Lower or equal levels are ignored, so the gradient always shows the highest level seen.
     */
    protected void updatePeak(int level) {
        if (level > peakLevel) {
            peakLevel = level;
            GradientMaker.setVerticalGradient(bottomBar, level);
        }
    }

    /**
     * Thresholds: 68 and above is red, 34 to 67 is amber, and 33 or below is green, so 67 shows
     * amber and 68 shows red.
     */
    protected void setSignalLevel(int level) {
        // If value for specified level is same as last
        // call, do nothing.
        if (level != lastLevel) {
            int fg;
            if (level > 67) {
                fg = Color.RED;
            } else if (level > 33) {
                fg = 0xFFFFB000;
            } else {
                fg = Color.GREEN;
            }
            signalBar.setProgress(level, true);
            // This overwrites any progress tint set earlier by `applyColors`.
            setProgressTint(fg);
            lastLevel = level;
            // Peak tracking applies only to the `AlertGridItem` subtype.
            if (isAlertSubtype) {
                updatePeak(level);
            }
        }
    }

    protected void layoutForWidth(int width) {
        // Compact mode hides the secondary text and picks guideline positions by whether the
        // portrait row height is exactly 50; other modes use taller spacing and show the secondary
        // text.
        if (GridManager.compact) {
            secondaryText.setVisibility(View.GONE);
            if (GridManager.rowHeightPortrait == 50) {
                guidelineUpper.setGuidelinePercent(0.5f);
                guidelineMiddle.setGuidelinePercent(0.58f);
                guidelineLower.setGuidelinePercent(0.93f);
            } else {
                guidelineUpper.setGuidelinePercent(0.5f);
                guidelineMiddle.setGuidelinePercent(0.56f);
                guidelineLower.setGuidelinePercent(0.97f);
            }
        } else {
            secondaryText.setVisibility(View.VISIBLE);
            guidelineUpper.setGuidelinePercent(0.36f);
            guidelineMiddle.setGuidelinePercent(0.45f);
            guidelineLower.setGuidelinePercent(0.75f);
        }
        secondaryText.setVisibility( (GridManager.compact) ? View.GONE : View.VISIBLE );
        // The height follows the row ratio, for example width 300 at ratio 0.6 gives 180.
        int height = Math.round(width * GridManager.rowRatio);
        ViewGroup.LayoutParams parentLayoutParams = contentLayout.getLayoutParams();
        // Set new size
        parentLayoutParams.width = width;
        parentLayoutParams.height = height;
        contentLayout.setLayoutParams(parentLayoutParams);
        // Remembered so that `reapplyWidth` can repeat this layout.
        lastWidth = width;
    }

    public boolean isAnimationEnabled() {
        return GridManager.flashNew;
    }

    /**
     * If the background is not a LayerDrawable, or a layer is not a GradientDrawable, the
     * exception is logged and the drawable fields stay null, so later color setters skip them.
     */
    private void loadBackgroundLayers() {
        try {
            LayerDrawable bg = (LayerDrawable) rootLayout.getBackground();
            if (bg != null) {
                highlightLayer = bg.findDrawableByLayerId(R.id.gridItemFillLayer); // id for inner fill color
                borderLayer = bg.findDrawableByLayerId(R.id.gridItemStrokeLayer); // id for stroke color
                if (highlightLayer != null)
                {
                    fillDrawable = (GradientDrawable) highlightLayer;
                }
                if (borderLayer != null)
                {
                    strokeDrawable = (GradientDrawable) borderLayer;
                }
            }
        } catch (Exception e) {
            Log.e("GridItem", "error", e);
        }
    }

    private void loadBottomBackground() {
        try {
            bottomBackground = (GradientDrawable) bottomBar.getBackground();
        } catch (Exception e) {
            Log.e("GridItem", "error", e);
        }
    }

    /**
     * Any earlier animation is stopped first, and nothing starts unless the current icon drawable
     * is an AnimationDrawable.
     */
    protected void startIconAnimationSafely() {
        try {
            stopIconAnimation();
            Drawable d = alertIcon.getDrawable();
            if (d instanceof AnimationDrawable) {
                frameAnimation = (AnimationDrawable) d;
                frameAnimation.setCallback(alertIcon);
                frameAnimation.setVisible(true, true);
                // The start is posted to the icon's message queue instead of run in place, after
                // the callback and visibility are set up.
                alertIcon.post(() -> startIconAnimation());
            }
        } catch (Exception e) {
            // Failures here are logged at debug level only.
            Log.d("GridItem", "error", e);
        }
    }

    private void startIconAnimation() {
        try {
            if (frameAnimation != null) {
                frameAnimation.start();
            }
        } catch (Exception e) {
            Log.e("GridItem", "error", e);
        }
    }

    /**
     * Stop errors are swallowed and the reference is cleared in all cases, so a second call does
     * nothing.
     */
    protected void stopIconAnimation() {
        if (frameAnimation != null) {
            try { frameAnimation.stop(); } catch (Exception ignored) {}
            frameAnimation = null;
        }
    }

    public void updateLastTouch() {
        lastTouchTime = JBV1Util.getElapsedRealtime();
    }

    protected void cleanup() {
        stopIconAnimation();
    }

    /**
     * The message depends on the subtype, and any type not listed gets the generic alert wording.
     */
    protected void markIgnored() {
        ignored = true;
        try {
            if (this instanceof CsaGridItem) {
                v1Screen.messageBar.showMessage("Report IGNORED");
            } else if (this instanceof AircraftGridItem) {
                v1Screen.messageBar.showMessage("Aircraft IGNORED");
            } else if (this instanceof TrackerGridItem) {
                v1Screen.messageBar.showMessage("Tracker IGNORED");
            } else {
                v1Screen.messageBar.showMessage("Alert IGNORED");
            }
        } catch (Exception e) {
            Log.e("GridItem", "error", e);
        }
    }

    /**
     * Marking the cell shown also turns on animated rotation in the rotation setters.
     */
    public void markShown() {
        wasShown = true;
        // Only add flash animation if feature enabled and inside first 3 seconds
        if (isAnimationEnabled() && getElapsedMillis() < 3000) {
            setRootAnimation(AlertTableUtil.createFlashAnimation());
        }
    }

}
