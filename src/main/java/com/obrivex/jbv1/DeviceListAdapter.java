/*
 * RecyclerView adapter that shows the entries of a list as Aircraft rows. When the list is null or
 * empty, it reports a single item of view type 2, which onCreateViewHolder inflates as a
 * placeholder reading "No data". Every other position uses the default type and a device row whose
 * seven text views are filled from one aircraft. The click listener is attached when a row holder
 * is created, so setItemClickListener must be called before rows are built.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Kept as passed, not copied, so changes by the caller show once the adapter is notified.
     */
    private final List items;
    /**
     * DeviceViewHolder reads this at construction, so holders built before setItemClickListener
     * keep the older value, null at first.
     */
    private View.OnClickListener clickListener = null;

    public DeviceListAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items != null && !items.isEmpty()) {
            return items.size();
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks the placeholder; super returns 0 for every other case, which
        // onCreateViewHolder turns into a device row.
        if ((position == 0) && ((items == null || items.isEmpty()))) return 2;
        return super.getItemViewType(position);
    }

    public void setItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder view, final int position) {
        if (view instanceof DeviceViewHolder) {
            DeviceViewHolder holder =  (DeviceViewHolder) view;
            // Every element is cast to Aircraft; the placeholder position never reaches here
            // because it gets an EmptyViewHolder.
            Aircraft aircraft = (Aircraft) items.get(position);

            holder.nameView.setText(aircraft.icao);
            holder.addressView.setText(aircraft.registration);
            holder.typeView.setText(aircraft.airportCode);
            String type = aircraft.manufacturer + " " + aircraft.model;
            // trim removes the space left when manufacturer or model is empty, so only the
            // non-empty part is shown, lowercased.
            holder.classView.setText(type.trim().toLowerCase());
            holder.serviceView.setText(aircraft.airline.toLowerCase());
            holder.detailView.setText(aircraft.label);

            // Priority 0 gets a dark grey BLACKLISTED badge and 1 a near-white WHITELISTED badge.
            // Any other value clears the text and background, because a recycled holder may still
            // show an earlier row's badge.
            if (aircraft.priority == 0) {
                holder.statusView.setText("BLACKLISTED");
                holder.statusView.setTextColor(0xfff5f5f5);
                holder.statusView.setBackgroundColor(0xff505050);
            } else if (aircraft.priority == 1) {
                holder.statusView.setText("WHITELISTED");
                holder.statusView.setTextColor(0xff000000);
                holder.statusView.setBackgroundColor(0xfff5f5f5);
            } else {
                holder.statusView.setText(null);
                holder.statusView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (view instanceof EmptyViewHolder) {
            EmptyViewHolder holder = (EmptyViewHolder) view;
            holder.emptyText.setText("No data");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            // attachToRoot false lets RecyclerView add the view itself, while parent still
            // supplies the layout params.
            View view = inflater.inflate(R.layout.empty_device_item, parent, false);
            return new EmptyViewHolder(view);
        }
        View view = inflater.inflate(R.layout.device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView emptyText;
        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyText = (TextView) itemView.findViewById(R.id.emptyText);
        }
    }

    /**
     * Not static, so it can read the adapter's clickListener field.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView addressView;
        protected TextView typeView;
        protected TextView classView;
        protected TextView serviceView;
        protected TextView detailView;
        protected TextView statusView;
        public DeviceViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.name);
            addressView = (TextView) view.findViewById(R.id.address);
            typeView = (TextView) view.findViewById(R.id.type);
            classView = (TextView) view.findViewById(R.id._class);
            serviceView = (TextView) view.findViewById(R.id.service);
            detailView = (TextView) view.findViewById(R.id.detail);
            statusView = (TextView) view.findViewById(R.id.status);
            // Storing the holder as the tag lets a click listener that receives the view get back
            // to its holder.
            view.setTag(this);
            view.setOnClickListener(clickListener);
        }
    }
}
