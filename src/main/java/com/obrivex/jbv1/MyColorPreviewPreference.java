/*
 * A color preview row built on MyPreference: the title and summary show a text color over a
 * background color. When no click action is set, a tap or long press swaps which of the two lines
 * carries the colored background. When an action is set, taps post it to a Handler and the row is
 * styled like MyButtonPreference. onBindViewHolder captures the two views and calls updatePreview,
 * and setColors stores new colors and calls it again.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

public class MyColorPreviewPreference extends MyPreference {
    /**
     * Set at bind time in place of MyPreference's long-press handler, so a listener passed to
     * setLongClickListener is not called for this row.
     */
    private final View.OnLongClickListener longClickListener2 = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            if (clickAction == null) {
                // Swaps the roles of the two lines and repaints them at once.
                showAlternate = !showAlternate;
                updatePreview();
            } else {
                Handler handler = new Handler();
                handler.post(clickAction);
            }
            return true;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (clickAction == null) {
                showAlternate = !showAlternate;
                updatePreview();
            } else {
                Handler handler = new Handler();
                handler.post(clickAction);
            }
        }
    };

    private Runnable clickAction = null;
    /**
     * When false, the title is the top line with the colored background and the summary is the
     * bottom line; when true, the two are swapped.
     */
    private boolean showAlternate = false;
    private TextView titleView = null;
    private TextView summaryView = null;
    private int textColor = 0;
    private int backgroundColor = 0;

    public MyColorPreviewPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyColorPreviewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyColorPreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyColorPreviewPreference(Context context) {
        super(context);
    }

    public void updatePreview() {
        try {
            if (clickAction == null) {
                // Example: with showAlternate false, the title is drawn in textColor on
                // backgroundColor and the summary is drawn in backgroundColor on a cleared
                // background; one tap reverses the two.
                TextView top = (showAlternate ? summaryView : titleView);
                TextView bottom = (showAlternate ? titleView : summaryView);

                if (top != null) {
                    top.setTextColor(textColor);
                    top.setBackgroundColor(backgroundColor);
                }
                if (bottom != null) {
                    bottom.setTextColor(backgroundColor);
                    // A background of 0 is fully transparent, so only the top line shows a filled
                    // block.
                    bottom.setBackgroundColor(0);
                }
            } else {
                // Same styling as MyButtonPreference, including the fixed summary text color.
                titleView.setTextColor(textColor);
                titleView.setBackgroundColor(backgroundColor);
                summaryView.setTextColor(-658176);
            }
        } catch (Exception e) {
            Log.e("MyColorPreviewPref", "error", e);
        }
    }

    public void setColors(int textColor, int backgroundColor) {
        try {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            updatePreview();
        } catch (Exception e) {
            Log.e("MyColorPreviewPref", "error", e);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // super attaches MyPreference's long-press listener and caps the summary at 40 lines; the
        // lines below then replace that listener.
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener2);
        try {
            titleView = (TextView) holder.findViewById(android.R.id.title);
            summaryView = (TextView) holder.findViewById(android.R.id.summary);
            if ((titleView != null) && (summaryView != null)) {
                // The pixel unit copies the title's text size exactly.
                summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize());
            }
            updatePreview();
        } catch (Exception e) {
            Log.e("MyColorPreviewPref", "error", e);
        }
    }
}
