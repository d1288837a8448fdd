/*
 * Arranges GridItem views with a Flow helper inside an inflated ConstraintLayout, which it places
 * into a MyTableLayout container. The items list sets the order: insertItem and refresh push its
 * root view ids into the Flow, while addItem appends to the Flow directly. Item width comes from
 * the container's measured width and the per-row count chosen for the current orientation. Display
 * settings are read from default preferences into static fields and kept current by a preference
 * listener, which stays registered until unregisterListener is called. Items added before the
 * first width measurement stay unsized until a measurement triggers resizeAllItems.
 */
package com.obrivex.jbv1;

import android.animation.LayoutTransition;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class GridManager {

    /**
     * Static settings mirrored from default preferences; each constructor call overwrites them, so
     * all instances share one copy.
     */
    public static boolean minifyAlertTable;
    public static long animationDuration;
    public static boolean flashNew;
    public static boolean heloAnimation;
    /**
     * Despite its name, this holds the row height for whichever orientation is active;
     * updateRowHeight derives rowRatio and compact from it.
     */
    public static int rowHeightPortrait = 80;
    public static float rowRatio = 0.8f;
    public static int rowHeightPortraitSetting = 80;
    public static float rowRatioPortrait = 0.8f;
    public static int rowHeightLandscape = 50;
    public static float rowRatioLandscape = 0.5f;
    public static int widthPortrait = 4;
    public static int widthLandscape = 3;
    public static boolean compact;
    public static boolean portrait = true;
    public static boolean portraitDefault = true;
    public static boolean portraitFlag;
    private final V1Screen screen;
    private final ConstraintLayout layout;
    private final Flow flow;
    /**
     * Zero until the container reports a size, and recalculateLayout does nothing while it is
     * zero.
     */
    private int containerWidth = 0;
    private final ArrayList<GridItem> items = new ArrayList<>();
    /**
     * Starts at 3, and setItemsPerRow only recalculates when the new count differs, so a
     * configured count of 3 causes no pass by itself.
     */
    int itemsPerRow = 3;
    boolean dirty = false;
    /**
     * Stays 0 until recalculateLayout runs with a real container width; sizeItem and
     * resizeAllItems skip sizing while it is 0.
     */
    private int itemWidth = 0;
    int columnCount = 0;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private MyTableLayout container;

    /**
     * Preferences are read before updateRowHeight and updateColumnCount because both use those
     * static values. containerWidth is still 0 here, so no item is sized until the container's
     * size listener fires.
     */
    public GridManager(V1Screen v1Screen, MyTableLayout container) {
        screen = v1Screen;

        minifyAlertTable = JBV1App.defaultPrefs.getBoolean("alertTableMinification", false);
        animationDuration = JBV1App.defaultPrefs.getInt("gridAnimationDuration", 0);
        flashNew = JBV1App.defaultPrefs.getBoolean("gridFlashNew", false);
        heloAnimation = JBV1App.defaultPrefs.getBoolean("gridHeloAnimation", false);

        rowHeightPortraitSetting = JBV1App.defaultPrefs.getInt("gridRowHeightPortrait", 80);
        rowRatioPortrait = (float) rowHeightPortraitSetting / 100f;
        rowHeightLandscape = JBV1App.defaultPrefs.getInt("gridRowHeightLandscape", 50);
        rowRatioLandscape = (float) rowHeightLandscape / 100f;
        widthPortrait = JBV1App.defaultPrefs.getInt("gridWidthPortrait", 4);
        widthLandscape = JBV1App.defaultPrefs.getInt("gridWidthLandscape", 3);
        portraitDefault = true;
        portraitFlag = false;

        this.container = container;
        // Inflated without attaching; addItem or insertItem attaches the layout to the container
        // when it has no parent.
        layout = (ConstraintLayout) v1Screen.getLayoutInflater().inflate(R.layout.alert_grid, container, false);
        // The Flow is expected to be the layout's first child.
        flow = (Flow) layout.getChildAt(0);
        GradientMaker.initVerticalGradients();
        updateRowHeight();
        updateColumnCount();
        updateLayoutTransition();

        preferenceListener = (prefs, name) -> onPreferenceChanged(v1Screen, prefs, name);
        JBV1App.defaultPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        Log.d("GridManager", "manager instantiated");

        // Item widths can be computed only after this listener reports a width.
        this.container.setSizeListener(width -> onContainerMeasured(v1Screen, width), 6);
    }

    /**
     * Passes the current flag to each item's setAnimationRunning, so a preference change reaches
     * every item at once.
     */
    private void applyHeloAnimation() {
        for (final GridItem item : items) {
            item.setAnimationRunning(heloAnimation);
        }
    }

    private void recalculateLayout() {
        if (containerWidth > 0) {
            Log.d("GridManager", "container measured width = " + container.getMeasuredWidth());
            Log.d("GridManager", "itemsPerRow = " + itemsPerRow);

            // Subtracts a 5dp allowance, divides the rest by itemsPerRow with integer division,
            // then subtracts another 5dp. Example: width 1080, dpToPxInt(5) returning 15, four per
            // row gives (1065 / 4) - 15 = 266 - 15 = 251.
            int scrollBarSize = JBV1Util.dpToPxInt(5);
            itemWidth = ((containerWidth - scrollBarSize) / itemsPerRow)
                    - JBV1Util.dpToPxInt(5);
            Log.d("GridManager", "itemWidth   = " + itemWidth);

            resizeAllItems();
        }
    }

    private void updateColumnCount() {
        // Column count follows screen.portraitLayout, while updateRowHeight consults
        // screen.isPortrait().
        if (screen.portraitLayout) {
            setItemsPerRow(widthPortrait);
        } else {
            setItemsPerRow(widthLandscape);
        }
    }

    private void setItemsPerRow(final int numItems) {
        if (numItems != itemsPerRow) {
            itemsPerRow = numItems;
            recalculateLayout();
        }
    }

    private void updateFlowReferences() {
        try {
            final int[] foo = collectItemIds();
            // Ids are pushed only when order or membership differs, which avoids resetting the
            // Flow needlessly; the horizontal bias is set again each time they change.
            if (!Arrays.equals(foo, flow.getReferencedIds())) {
                flow.setReferencedIds(foo);
                flow.setHorizontalBias(0.0f);
            }
        } catch (Exception e) {
            Log.e("GridManager", "error", e);
        }
    }

    private void updateRowHeight() {
        if (screen.isPortrait()) {
            // Example: in landscape with a setting of 50, rowRatio becomes 0.5 and compact becomes
            // true because 50 is under 80.
            rowHeightPortrait = rowHeightPortraitSetting;
        } else {
            rowHeightPortrait = rowHeightLandscape;
        }
        rowRatio = (float)rowHeightPortrait / 100f;
        compact = (rowHeightPortrait < 80);
    }

    /**
     * Pushes the current list order into the Flow, which is how a reordering by moveItem reaches
     * the views.
     */
    public void refresh() {
        updateFlowReferences();
    }

    /**
     * Ids come out in list order, and the Flow lays out referenced views in that order.
     */
    private int[] collectItemIds() {
        final int[] itemIds = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemIds[i] = items.get(i).getRootViewId();
        }

        return itemIds;
    }

    /**
     * Skips targets that already hold a grid item.
     */
    public void addSlot(final ScreenTarget target, final int position) {
        if (target.getGridItem() == null) {
            insertItem(target.createGridItem(screen), position);
        }
    }

    public void addNew(final AlertRecord2 alert, final int position) {
        if (alert.gridItem == null) {
            insertItem(new AlertGridItem(screen, alert), position);
        }
    }

    /**
     * Appends at the end: the view goes just before the layout's current last child and joins the
     * Flow directly, so no id comparison runs. Sizing happens first so the view enters with its
     * width when itemWidth is known.
     */
    public void addItem(final GridItem item) {
        sizeItem(item);
        items.add(item);
        layout.addView(item.getRootView(), layout.getChildCount() - 1);
        flow.addView(item.getRootView());
        if (layout.getParent() == null) {
            container.addView(layout);
        }
    }

    public void insertItem(final GridItem item, final int indexAt) {
        // An index at or past the end falls through to addItem; otherwise the list is updated
        // first because updateFlowReferences rebuilds the Flow's ids from it.
        if (indexAt >= items.size()) {
            addItem(item);
        } else {
            sizeItem(item);
            items.add(indexAt, item);
            layout.addView(item.getRootView(), indexAt);
            updateFlowReferences();
            if (layout.getParent() == null) {
                container.addView(layout);
            }
        }
    }

    public void removeFrom(final int indexOf) {
        try {
            ArrayList<GridItem> clean = null;

            // Gathers items from the last down to indexOf before removing any, because removeItem
            // changes the list being walked; an indexOf at or beyond the size gathers nothing.
            for (int i = items.size() - 1; i >= indexOf; i--) {
                if (clean == null) {
                    clean = new ArrayList<>();
                }
                clean.add(items.get(i));
            }

            if (clean != null) {
                Log.d("GridManager", "clean = " + clean.size());

                for (final GridItem item : clean) {
                    removeItem(item);
                }
            }
        } catch (Exception e) {
            Log.e("GridManager", "error cleaning", e);
            JBV1Util.logEventWithDetail("exception", "alert grid clean", indexOf, e.getMessage());
        }
    }

    public void unregisterListener() {
        JBV1App.defaultPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Only a setting for the active orientation triggers an immediate relayout; the other
     * orientation's value is stored and takes effect when updateRowHeight or updateColumnCount
     * next runs, as from onContainerWidthChanged.
     */
    private void onPreferenceChanged(final V1Screen screen, final SharedPreferences prefs, final String key) {
        // A null key names no setting, so nothing is reread.
        if (key == null) {
            return;
        }
        switch (key) {
            case "alertTableMinification": {
                minifyAlertTable = JBV1App.defaultPrefs.getBoolean(key, false);
                break;
            }

            case "gridAnimationDuration": {
                animationDuration = JBV1App.defaultPrefs.getInt(key, 0);
                updateLayoutTransition();
                break;
            }

            case "gridFlashNew": {
                flashNew = JBV1App.defaultPrefs.getBoolean(key, false);
                break;
            }

            case "gridHeloAnimation": {
                heloAnimation = JBV1App.defaultPrefs.getBoolean(key, false);
                applyHeloAnimation();
                break;
            }

            case "gridRowHeightPortrait": {
                rowHeightPortraitSetting = JBV1App.defaultPrefs.getInt(key, 80);
                rowRatioPortrait = (float)rowHeightPortraitSetting / 100f;
                if (screen.isPortrait()) {
                    updateRowHeight();
                    relayoutAll();
                }
                break;
            }

            case "gridRowHeightLandscape": {
                rowHeightLandscape = JBV1App.defaultPrefs.getInt(key, 50);
                rowRatioLandscape = (float)rowHeightLandscape / 100f;
                if (!screen.isPortrait()) {
                    updateRowHeight();
                    relayoutAll();
                }
                break;
            }

            case "gridWidthPortrait": {
                widthPortrait = JBV1App.defaultPrefs.getInt(key, 4);
                if (screen.isPortrait()) {
                    updateColumnCount();
                }
                break;
            }

            case "gridWidthLandscape": {
                widthLandscape = JBV1App.defaultPrefs.getInt(key, 3);
                if (!screen.isPortrait()) {
                    updateColumnCount();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Serves the constructor's container; unlike onContainerWidthChanged it does not refresh row
     * height or column count before recalculating.
     */
    private void onContainerMeasured(final V1Screen screen, final int width) {
        containerWidth = width;
        Log.d("GridManager", "container width = " + containerWidth);
        recalculateLayout();
        portrait = screen.isPortrait();
    }

    /**
     * This is used for containers set later. Besides the width, it refreshes row height and column
     * count, then recalculates the item width.
     */
    private void onContainerWidthChanged(final int width) {
        // Orientation-dependent values are refreshed before recalculateLayout so the width uses
        // the new column count.
        containerWidth = width;
        Log.d("GridManager", "container width = " + containerWidth);
        updateRowHeight();
        updateColumnCount();
        recalculateLayout();
        portrait = screen.isPortrait();
    }

    private void sizeItem(final GridItem item) {
        // Before the first measurement itemWidth is 0, so the item is left unsized; resizeAllItems
        // sizes it once a real width arrives.
        if (itemWidth > 0) {
            item.layoutForWidth(itemWidth);
        } else {
            Log.e("GridManager",  "resize error: itemWidth = " + itemWidth);
        }
    }

    private void resizeAllItems() {
        if (itemWidth > 0) {
            for (final GridItem item : items) {
                item.layoutForWidth(itemWidth);
            }
        } else {
            Log.e("GridManager", "resizeAll error: itemWidth = " + itemWidth);
        }
    }

    /**
     * A row-height change leaves itemWidth unchanged, so each item is asked to reapply its width
     * rather than receive a new one.
     */
    private void relayoutAll() {
        for (final GridItem item : items) {
            item.reapplyWidth();
        }
    }

    public boolean containsItem(final GridItem item) {
        return items.contains(item);
    }

    public void removeFromSlot(final ScreenTarget screenTarget) {
        if (screenTarget.getGridItem() != null) {
            removeItem(screenTarget.getGridItem());
            // Clearing the reference lets a later addSlot create a new item for this target.
            screenTarget.setGridItem(null);
        }
    }

    public void removeFromHolder(final AlertRecord2 alert) {
        if (alert.gridItem != null) {
            removeItem(alert.gridItem);
            // Clearing the reference lets a later addNew create a new item for this alert.
            alert.gridItem = null;
        }
    }

    public void removeItem(final GridItem item) {
        // Requires both list membership and this layout as the view's parent; if either fails it
        // only logs and the item is left as it was. The view leaves the Flow before the layout,
        // then the item's cleanup runs.
        if (containsItem(item)) {
            if (item.getRootView().getParent() != layout) {
                Log.e("GridManager", "error: item is not child of container");
            } else {
                items.remove(item);
                flow.removeView(item.getRootView());
                layout.removeView(item.getRootView());
                item.cleanup();
            }
        } else {
            Log.e("GridManager", "error: cannot remove item not yet added");
        }
    }

    public void removeAll() {
        try {
            // Iterates a copy because removeItem removes from items.
            for (final GridItem item : new ArrayList<>(items)) {
                removeItem(item);
            }
        } catch (Exception e) {
            Log.e("GridManager", "error removing all", e);
            JBV1Util.logEventWithDetail("exception", "remove all", 0, e.getMessage());
        }
    }

    public void moveSlot(final ScreenTarget screenTarget, final int newIndex) {
        if (screenTarget.getGridItem() != null) {
            moveItem(screenTarget.getGridItem(), newIndex);
        }
    }

    public void moveHolder(final AlertRecord2 alert, final int newIndex) {
        if (alert.gridItem != null) {
            moveItem(alert.gridItem, newIndex);
        }
    }

    /**
     * Only reorders the list; the Flow follows the next time updateFlowReferences runs, as through
     * refresh or insertItem. An index past the end targets the last slot. Example: [A, B, C] with
     * A moved to 5 compares against C, removes A to leave [B, C], then appends to give [B, C, A].
     * An item already at its target slot is left in place.
     */
    public void moveItem(final GridItem item, final int newIndex) {
        if (containsItem(item)) {
            final int viewId;
            if (newIndex < items.size()) {
                viewId = items.get(newIndex).getRootViewId();
            } else if (items.isEmpty()) {
                return;
            } else {
                viewId = items.get(items.size() - 1).getRootViewId();
            }

            if (viewId != item.getRootViewId()) {
                items.remove(item);
                if (newIndex < items.size()) {
                    items.add(newIndex, item);
                } else {
                    items.add(item);
                }
            }
        } else {
            Log.e("GridManager", "error: setting position of item not yet added");
        }
    }

    public void updateLayoutTransition() {
        // A duration of 0 or less removes any transition; otherwise position and size changes
        // animate, while the disappearing animation is turned off.
        if (animationDuration > 0L) {
            final LayoutTransition lt = new LayoutTransition();
            lt.enableTransitionType(LayoutTransition.CHANGING);
            lt.disableTransitionType(LayoutTransition.DISAPPEARING);
            lt.setDuration(animationDuration);
            layout.setLayoutTransition(lt);
        } else {
            layout.setLayoutTransition(null);
        }
    }

    public void setContainer(final MyTableLayout tableLayout) {
        Log.d("GridManager", "setContainer");
        // For a new container the layout is moved unless it already sits there, a failed move is
        // only logged, and the container reference switches regardless; the new container's width
        // arrives through onContainerWidthChanged. Passing the current container only refreshes
        // the column count.
        if (container != tableLayout) {
            Log.d("GridManager", "is new container");
            if (layout.getParent() != tableLayout) {
                Log.d("GridManager", "switching containers");

                try {
                    container.removeView(layout);
                    tableLayout.addView(layout);
                } catch (Exception e) {
                    Log.e("GridManager", "error", e);
                }
            }

            container = tableLayout;
            tableLayout.setSizeListener(this::onContainerWidthChanged, 6);
        } else {
            updateColumnCount();
        }
    }
}
