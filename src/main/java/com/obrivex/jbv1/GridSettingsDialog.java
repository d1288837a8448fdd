/*
 * Builds and shows a bottom-anchored dialog where a minification toggle, two dependent toggles and
 * two seek bars edit the alert grid settings. Initial control states are read from GridManager's
 * static fields, but every change is written only to JBV1App.defaultPrefs, so the click handlers
 * read GridManager to decide which state to switch to. Each seek bar's position is an index into a
 * fixed value array. The preference key depends on GridManager.portrait, which keeps separate
 * portrait and landscape values. One DialogTimeout is started again on each seek bar interaction.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class GridSettingsDialog {

    static void showGridDialog(final Context context) {
        // Allowed row heights; seek bar progress indexes this array, so the stored preference is
        // always one of these three values.
        final int[] rowHeightValues = new int[]{50, 65, 80};
        int currentRowDenom = GridManager.portrait ?
                GridManager.rowHeightPortrait :
                GridManager.rowHeightLandscape;
        // If the current value matches no entry, progress stays 0; e.g. a stored 70 puts the bar
        // at the position for 50, and nothing is written until the bar is moved.
        int initialRowProgress = 0;
        for (int i = 0; i < rowHeightValues.length; i++) {
            if (currentRowDenom == rowHeightValues[i]) {
                initialRowProgress = i;
                break;
            }
        }

        final int[] widthValues = new int[]{3, 4, 5, 6};
        int currentWidth = GridManager.portrait ?
                GridManager.widthPortrait :
                GridManager.widthLandscape;
        // Same lookup as for row height; e.g. a current width of 5 gives progress 2.
        int initialWidthProgress = 0;
        for (int i = 0; i < widthValues.length; i++) {
            if (currentWidth == widthValues[i]) {
                initialWidthProgress = i;
                break;
            }
        }

        Dialog dialog = new AlertDialogWindow(context);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window gridWindow = dialog.getWindow();
        // getWindow can return null, so placement and dimming are applied only when a window
        // exists.
        if (gridWindow != null) {
            gridWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            gridWindow.setDimAmount(0.2F);
        }

        dialog.setContentView(R.layout.grid_dialog);

        SeekBar rowHeightSeekBar = dialog.findViewById(R.id.rowHeightSeekBar);
        SeekBar widthSeekBar = dialog.findViewById(R.id.widthSeekBar);
        TextView minify = dialog.findViewById(R.id.minify);
        TextView flashNew = dialog.findViewById(R.id.flashNew);
        TextView heloAnimation = dialog.findViewById(R.id.heloAnimation);

        applyToggleColor(minify, GridManager.minifyAlertTable);
        // The dependent toggles show green only while minification is also on, whatever their own
        // flags hold.
        applyToggleColor(flashNew, GridManager.minifyAlertTable && GridManager.flashNew);
        applyToggleColor(heloAnimation, GridManager.minifyAlertTable && GridManager.heloAnimation);

        // The size controls can be used only while minification is on.
        rowHeightSeekBar.setEnabled(GridManager.minifyAlertTable);
        widthSeekBar.setEnabled(GridManager.minifyAlertTable);

        minify.setOnClickListener(view ->
                onMinificationToggled(minify, flashNew, heloAnimation, rowHeightSeekBar, widthSeekBar, view));

        flashNew.setOnClickListener(view ->
                onFlashNewToggled(flashNew, view));

        heloAnimation.setOnClickListener(view ->
                onHeloAnimationToggled(heloAnimation, view));

        // Max is the last index, so progress 0..max maps one-to-one onto the array; e.g. width
        // progress 2 stores 5.
        rowHeightSeekBar.setMax(rowHeightValues.length - 1);
        // Set before the change listeners are attached, so these initial positions neither write
        // preferences nor start the timeout.
        rowHeightSeekBar.setProgress(initialRowProgress);

        widthSeekBar.setMax(widthValues.length - 1);
        widthSeekBar.setProgress(initialWidthProgress);

        // The single timeout shared by both seek bars' listeners.
        DialogTimeout timeout = new DialogTimeout(dialog, null);
        timeout.setTimeout(15L);

        rowHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeout.startTimeout();
                // The key is chosen when the change happens, so after a rotation while the dialog
                // is open, later changes go to the other orientation's key.
                String key = GridManager.portrait ?
                        "gridRowHeightPortrait" :
                        "gridRowHeightLandscape";
                JBV1App.defaultPrefs.edit().putInt(key, (rowHeightValues[progress])).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timeout.startTimeout();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Required to override, but unused.
            }
        });

        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeout.startTimeout();
                String key = GridManager.portrait ?
                        "gridWidthPortrait" :
                        "gridWidthLandscape";
                JBV1App.defaultPrefs.edit().putInt(key, (widthValues[progress])).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timeout.startTimeout();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Required to override, but unused.
            }
        });

        dialog.show();
    }

    /**
     * Branches on the current GridManager.minifyAlertTable. Turning it off grays all three toggles
     * and disables both bars. Turning it on restores each dependent toggle's color from its own
     * flag. Only the preference is written here, not the GridManager field.
     */
    private static void onMinificationToggled(
            TextView minify,
            TextView flashNew,
            TextView heloAnimation,
            SeekBar rowHeightSeekBar,
            SeekBar widthSeekBar,
            View view) {

        if (GridManager.minifyAlertTable) {
            applyToggleColor(minify, false);
            applyToggleColor(flashNew, false);
            applyToggleColor(heloAnimation, false);
            rowHeightSeekBar.setEnabled(false);
            widthSeekBar.setEnabled(false);
            JBV1App.defaultPrefs.edit().putBoolean("alertTableMinification", false).apply();
        } else {
            applyToggleColor(minify, true);
            applyToggleColor(flashNew, GridManager.flashNew);
            applyToggleColor(heloAnimation, GridManager.heloAnimation);
            rowHeightSeekBar.setEnabled(true);
            widthSeekBar.setEnabled(true);
            JBV1App.defaultPrefs.edit().putBoolean("alertTableMinification", true).apply();
        }
    }

    /**
     * Flips the color and the gridFlashNew preference based on GridManager.flashNew; the handler
     * runs even while minification is off.
     */
    private static void onFlashNewToggled(TextView flashNew, View view) {
        if (GridManager.flashNew) {
            applyToggleColor(flashNew, false);
            JBV1App.defaultPrefs.edit().putBoolean("gridFlashNew", false).apply();
        } else {
            applyToggleColor(flashNew, true);
            JBV1App.defaultPrefs.edit().putBoolean("gridFlashNew", true).apply();
        }
    }

    /**
     * Same pattern as the flash toggle, using GridManager.heloAnimation and the gridHeloAnimation
     * key.
     */
    private static void onHeloAnimationToggled(TextView heloAnimation, View view) {
        if (GridManager.heloAnimation) {
            applyToggleColor(heloAnimation, false);
            JBV1App.defaultPrefs.edit().putBoolean("gridHeloAnimation", false).apply();
        } else {
            applyToggleColor(heloAnimation, true);
            JBV1App.defaultPrefs.edit().putBoolean("gridHeloAnimation", true).apply();
        }
    }

    // Green when the option is on, gray when it is off.
    static void applyToggleColor(TextView textView, boolean b) {
        textView.setTextColor(b ? -16715776 : -8355712);
    }
}
