/*
 * Builds and caches red bar-fill backgrounds for views as arrays of GradientDrawable. Android
 * spaces the colour stops evenly along the orientation, so the share of coloured stops sets how
 * far a fill reaches. setGradient picks from one 100-step horizontal set or from a segmented short
 * or tall set, depending on the V1Screen's mode and tall flag. setVerticalGradient picks from a
 * 100-step vertical set with a moving green, orange or red band. The arrays are static and built
 * on first use.
 */
package com.obrivex.jbv1;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

public abstract class GradientMaker {
    private static final int DARK_RED = 0xFFCC0000;

    static GradientDrawable[] verticalGradients;
    static GradientDrawable[] shortHorizontalGradients;
    static GradientDrawable[] tallHorizontalGradients;
    static GradientDrawable[] horizontalGradients;

    /**
     * In mode 4, pos selects from the 100-step set and is floored at 3, so at least three stops
     * are red; e.g. pos 50 gives index 49, half the stops red. Otherwise index selects a segmented
     * drawable, e.g. index 3 lights three segments. Values above a set's size are clamped to its
     * last entry. Exceptions are logged and leave the background as it was.
     */
    public static void setGradient(V1Screen main, View alert, int index, int pos) {
        try {
            if (horizontalGradients == null) {
                // This call also builds the short and tall sets, so this one null check covers all
                // three arrays.
                initHorizontalGradients();
            }
            if (main.mode == 4) {
                int i = Math.max(pos, 3) - 1;
                if (i > horizontalGradients.length - 1) i = horizontalGradients.length - 1;
                alert.setBackground(horizontalGradients[i]);
            } else {
                int i = Math.max(index, 1) - 1;
                if (main.tall) {
                    if (i > tallHorizontalGradients.length - 1) i = tallHorizontalGradients.length - 1;
                    alert.setBackground(tallHorizontalGradients[i]);
                } else {
                    if (i > shortHorizontalGradients.length - 1)
                        i = shortHorizontalGradients.length - 1;
                    alert.setBackground(shortHorizontalGradients[i]);
                }
            }
        } catch (Exception e) {
            Log.e("GradientMaker", "setGradient100", e);
        }
    }

    public static void setVerticalGradient(View alert, int index) {
        try {
            if (verticalGradients == null) {
                initVerticalGradients();
            }
            // Unlike setGradient there is no minus one: index 1 selects drawable 1, and drawable 0
            // is never chosen.
            int i = Math.max(index, 1);
            if (i > verticalGradients.length - 1) i = verticalGradients.length - 1;
            alert.setBackground(verticalGradients[i]);
        } catch (Exception e) {
            Log.e("GradientMaker", "setGradient100Vertical", e);
        }
    }

    public static void initHorizontalGradients() {
        horizontalGradients = new GradientDrawable[100];
        for (int c = 0; c < horizontalGradients.length; c++) {
            int numNonzero = c + 1;
            int[] colorArray = new int[horizontalGradients.length];
            for (int d = 0; d < colorArray.length; d++) {
                colorArray[d] = (d < numNonzero) ? DARK_RED : Color.TRANSPARENT;
            }
            horizontalGradients[c] = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorArray);
        }
        buildShortHorizontalGradients();
        buildTallHorizontalGradients();
    }

    /**
     * verticalGradients must be allocated before buildVerticalGradients runs, because that method
     * reads its length.
     */
    public static void initVerticalGradients() {
        verticalGradients = new GradientDrawable[100];
        buildVerticalGradients();
    }

    /**
     * Drawable c lights stops c−3 through c, because the inner loop also writes the stop below
     * each lit one. Colour comes from d: green at 33 and below, orange from 34 to 67, red above
     * 67; the other stops are black. Example: c = 50 lights stops 47 to 50 orange. The outer loop
     * skips stop 0, which keeps 0 (Color.TRANSPARENT) unless stop 1 is lit.
     */
    public static void buildVerticalGradients() {
        for (int c = 0; c < verticalGradients.length; c++) {
            int[] colorArray = new int[verticalGradients.length];
            for (int d = 1; d < colorArray.length; d++) {
                if (d < c - 2 || d > c) {
                    colorArray[d] = Color.BLACK;
                } else {
                    if (d > 67) {
                        for (int e = 0; e < 2; e++) {
                            colorArray[d - e] = Color.RED;
                        }
                    } else if (d > 33) {
                        for (int e = 0; e < 2; e++) {
                            colorArray[d - e] = Color.rgb(255, 176, 0);   // orange
                        }
                    } else {
                        for (int e = 0; e < 2; e++) {
                            colorArray[d - e] = Color.GREEN;
                        }
                    }
                }
            }
            verticalGradients[c] = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colorArray);
        }
    }

    /**
     * Eight drawables over 73 stops. Every ninth stop is transparent, which splits the bar into
     * 8-stop segments, and drawable c lights c+1 of them. Example: c = 2 sets numNonzero to 27, so
     * stops 1–8, 10–17 and 19–26 are dark red.
     */
    public static void buildShortHorizontalGradients() {
        shortHorizontalGradients = new GradientDrawable[8];
        for (int c = 0; c < shortHorizontalGradients.length; c++) {
            int numNonzero = (c + 1) * 9;
            int[] colorArray = new int[(shortHorizontalGradients.length * 9) + 1];
            for (int d = 0; d < colorArray.length; d++) {
                if (d % 9 > 0)
                    colorArray[d] = (d < numNonzero) ? DARK_RED : Color.TRANSPARENT;
                else
                    colorArray[d] = Color.TRANSPARENT;
            }
            shortHorizontalGradients[c] = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorArray);
        }
    }

    /**
     * Same layout as the short set, but with six segments of 12 stops (11 lit each) over 73 stops.
     */
    public static void buildTallHorizontalGradients() {
        tallHorizontalGradients = new GradientDrawable[6];
        for (int c = 0; c < tallHorizontalGradients.length; c++) {
            int numNonzero = (c + 1) * 12;
            int[] colorArray = new int[(tallHorizontalGradients.length * 12) + 1];
            for (int d = 0; d < colorArray.length; d++) {
                if (d % 12 > 0)
                    colorArray[d] = (d < numNonzero) ? DARK_RED : Color.TRANSPARENT;
                else
                    colorArray[d] = Color.TRANSPARENT;
            }
            tallHorizontalGradients[c] = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorArray);
        }
    }
}
