/*
 * A preference row that acts like a button: a tap or a long press posts a Runnable supplied by the
 * caller to a Handler, and once that action is set the row's title and summary are recolored.
 * setClickAction and setColors may come before or after binding. onBindViewHolder captures the
 * title and summary views and reapplies the stored colors, and setColors repaints the views from
 * the last bind.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MyButtonPreference extends Preference {

    /**
     * Returns true even when no action is set, so the long press is always consumed and nothing
     * else handles it.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            if (clickAction != null) {
                // new Handler() uses the Looper of the thread running the listener, so the action
                // runs on a later pass of that thread's message loop, not inside the click
                // callback.
                Handler handler = new Handler();
                handler.post(clickAction);
            }
            return true;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (clickAction != null) {
                Handler handler = new Handler();
                handler.post(clickAction);
            }
        }
    };

    /**
     * While null, clicks do nothing and updateColors leaves the views as they are.
     */
    private Runnable clickAction = null;
    private TextView titleView = null;
    private TextView summaryView = null;
    private int textColor = 0;
    private int backgroundColor = 0;

    public MyButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MyButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButtonPreference(Context context) {
        super(context);
    }

    /**
     * Colors are applied only once an action is set; if the views have not been bound yet, the
     * null title view throws and the error is only logged.
     */
    public void updateColors() {
        try {
            if (clickAction != null) {
                titleView.setTextColor(textColor);
                titleView.setBackgroundColor(backgroundColor);
                // The summary gets a fixed text color that setColors does not change.
                summaryView.setTextColor(-658176);
            }
        } catch (Exception e) {
            Log.e("MyButtonPreference", "error", e);
        }
    }

    public void setColors(int textColor, int backgroundColor) {
        try {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            updateColors();
        } catch (Exception e) {
            Log.e("MyButtonPreference", "error", e);
        }
    }

    public void setClickAction(Runnable clickAction) {
        this.clickAction = clickAction;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        try {
            titleView = (TextView) holder.findViewById(android.R.id.title);
            summaryView = (TextView) holder.findViewById(android.R.id.summary);
            // Gives the summary the title's text size; using the pixel unit copies the value
            // exactly, with no density conversion.
            if ((titleView != null) && (summaryView != null)) {
                summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize());
            }
            // Binding can happen after setColors, so the stored colors are reapplied to the new
            // views.
            updateColors();
        } catch (Exception e) {
            Log.e("MyButtonPreference", "error", e);
        }
    }
}
