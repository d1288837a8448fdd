/*
 * Adapter for a RecyclerView of logged alerts that turns stored values into metric or imperial
 * text and colours each row by band, lockout and highlight state. With no items it reports one
 * row, and position 0 becomes a message row of view type 2; otherwise each position binds an Alert
 * through EntryViewHolder. markHighlighted keys highlights by alert timestamp. The click listener
 * must be set before holders are created, because each holder attaches it once.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpeedLogAdapter extends RecyclerView.Adapter {

    private List items;
    private String emptyMessage = "";
    private boolean showEmptyMessage = false;
    private boolean metric;
    private boolean metricUnits = true;
    private String speedUnit = "MPH";
    private String distanceUnit = "Miles";
    /**
     * Metric uses 0.001 (meters to km) and 3.6 (m/s to km/h); imperial uses 0.000621371 (meters to
     * miles) and 2.236936 (m/s to mph).
     */
    private double speedFactor;
    private double distanceFactor;
    private int displayMode = 1;
    /**
     * Keys are alert timestamps and the value is only a marker; binding checks only containsKey.
     */
    private HashMap highlightedIds;

    private View.OnClickListener clickListener;
    private final Locale locale = Locale.getDefault();

    SpeedLogAdapter(Context context, List results, boolean metric, int displayMode) {
        items = results;
        this.metric = metric;
        this.displayMode = displayMode;
        distanceFactor = metric ? 0.001d : 0.000621371d;
        speedFactor = metric ? 3.6f : 2.236936f;
        if (metric) {
            speedUnit = "km/h";
            distanceUnit = "km";
        }

        highlightedIds = new HashMap<Long, Integer>();
    }

    @Override
    public int getItemCount() {
        // An empty or null list still yields one row, so the "No data" message can show.
        if (items == null || items.isEmpty())
            return 1;

        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 selects the message layout. showEmptyMessage turns position 0 into the message
        // row even when items exist, replacing the first alert there; other positions use the
        // default type 0.
        if (position == 0) {
            if (showEmptyMessage) {
                return 2;
            }
            if (items == null || items.isEmpty()) {
                return 2;
            }
        }

        return super.getItemViewType(position);
    }

    void markHighlighted(long id)
    {
        highlightedIds.put(id, Integer.valueOf(0));
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof EntryViewHolder) {
            EntryViewHolder viewHolder = (EntryViewHolder) holder;
            Alert popup = (Alert) items.get(i);
            // lastSeen is divided by 1000 and suffixed with a double quote, so 12500 gives 12".
            // The duration field is scaled by distanceFactor to three decimals, so 1609 imperial
            // gives 1.000. The distance field is scaled by speedFactor and rounded, so 20 imperial
            // gives 45.
            String time = String.valueOf(popup.lastSeen / (long)1000) + "\"";
            String duration = String.format(locale, "%.3f", popup.duration * distanceFactor);
            String speed = String.valueOf(Math.round(popup.distance * speedFactor));
            LinearLayout linearLayout = (LinearLayout) viewHolder.itemView.findViewById(R.id.speed_log_row);
            LinearLayout stripe = (LinearLayout) viewHolder.itemView.findViewById(R.id.speed_sound_stripe);

            boolean isHighlighted = highlightedIds.containsKey(popup.timestamp);
            // Both branches set the colour because holders are recycled; without the reset, a
            // highlighted row's background would carry over to other rows.
            if (isHighlighted) {
                int color = 0xFF1F1F1F;
                linearLayout.setBackgroundColor(color);
            } else {
                linearLayout.setBackgroundColor(0);
            }

            viewHolder.titleView.setText(popup.note);

            // A frequency of 0 marks a laser alert
            if (popup.frequency == 0) {
                viewHolder.speedView.setText("LASER");
            } else {
                // Prefers the trimmed icon name. Otherwise it shows frequency/1000 to three
                // decimals, so 24150 gives 24.150, with J appended when selected.
                String name;
                if (popup.iconName != null && !popup.iconName.isEmpty()) {
                    name = popup.iconName.trim();
                } else {
                    name = String.format(locale, "%.3f", popup.frequency / 1000.0f);
                    if (popup.selected) name += "J";
                }
                viewHolder.speedView.setText(name);
            }
            // Locked-out alerts of type 0 or 1 show white struck-through text on a transparent
            // background. Type -1 and alerts that are not locked out show band colours without
            // strike-through. A locked-out alert of any other type keeps whatever styling the
            // recycled view last had.
            if (popup.lockoutId > 0L) {
                switch (popup.type) {
                    case 0:
                        viewHolder.speedView.setTextColor(Color.WHITE);
                        viewHolder.speedView.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.speedView.setPaintFlags(viewHolder.speedView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                    case 1:
                        viewHolder.speedView.setTextColor(Color.WHITE);
                        viewHolder.speedView.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.speedView.setPaintFlags(viewHolder.speedView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                    case -1:
                        viewHolder.speedView.setTextColor(JBV1Util.getBandIconColor(popup.frequency));
                        viewHolder.speedView.setBackgroundColor(JBV1Util.getBandColor(popup.frequency));
                        viewHolder.speedView.setPaintFlags(viewHolder.speedView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                }
            } else {
                viewHolder.speedView.setTextColor(JBV1Util.getBandIconColor(popup.frequency));
                viewHolder.speedView.setBackgroundColor(JBV1Util.getBandColor(popup.frequency));
                viewHolder.speedView.setPaintFlags(viewHolder.speedView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            viewHolder.detailView.setText(popup.shortName);

            // Looks up the device record by the alert timestamp on every bind. A version starting
            // with V4 selects that strength icon set, and a missing record counts as not V4.
            final DeviceInfo dev = JBV1App.primaryDatabase.getDeviceInfo(popup.timestamp);
            boolean isV4 = dev != null ? dev.getVersion().startsWith("V4") : false;
            viewHolder.iconView.setImageResource(JBV1Util.getStrengthIconRes(popup.signalStrength, isV4));
            viewHolder.timeView.setText(time);
            viewHolder.distanceView.setText(speed);
            viewHolder.valueView.setText(duration);
            String note = null;
            // Falls back to sourceName when the tag is null or blank after trimming.
            if (popup.tag != null) note = popup.tag.trim();
            if (note == null || note.isEmpty())
                note = popup.sourceName;
            viewHolder.noteView.setText(note);
            viewHolder.labelView.setText(popup.extra);
            GradientDrawable background = popup.background;
            // Clearing the stripe when there is no drawable keeps a recycled row from showing the
            // previous alert's stripe.
            if (background != null) {
                stripe.setBackground(background);
            } else {
                stripe.setBackground(null);
            }
        } else if (holder instanceof MessageViewHolder) {
            MessageViewHolder viewHolder = (MessageViewHolder) holder;
            // "No data" covers an empty list; emptyMessage shows only when items exist and
            // showEmptyMessage forced the message row.
            if(items  == null || items.isEmpty()) {
                viewHolder.messageView.setText("No data");
            }
            else if(showEmptyMessage) {
                viewHolder.messageView.setText(emptyMessage);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty_message, parent, false);
            return new MessageViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_speedlog, parent, false);
        return new EntryViewHolder(view);
    }

    class EntryViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView timeView;
        protected TextView distanceView;
        protected TextView speedView;
        protected TextView detailView;
        protected TextView valueView;
        protected TextView noteView;
        protected TextView labelView;
        protected ImageView iconView;

        public EntryViewHolder(final View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            speedView = (TextView) itemView.findViewById(R.id.textSpeed);
            detailView = (TextView) itemView.findViewById(R.id.textDetail);
            iconView = (ImageView) itemView.findViewById(R.id.imageViewSignal);
            timeView = (TextView)  itemView.findViewById(R.id.textTime);
            distanceView = (TextView)  itemView.findViewById(R.id.textDistance);
            valueView = (TextView)  itemView.findViewById(R.id.textValue);
            noteView = (TextView)  itemView.findViewById(R.id.textNote);
            labelView = (TextView)  itemView.findViewById(R.id.textLabel);

            // The tag lets the shared click listener recover this holder from the clicked view.
            // clickListener is read here, so a listener set later reaches only holders created
            // after that.
            itemView.setTag(this);
            itemView.setOnClickListener(clickListener);
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageView;

        public MessageViewHolder(final View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.messageText);
        }
    }
}
