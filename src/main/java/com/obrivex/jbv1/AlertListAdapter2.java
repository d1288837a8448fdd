/*
 * Supplies a RecyclerView with one row per PositionRecord in the given list, plus a footer-style
 * row at position 0 when hasFooter is set. getItemViewType marks that row as type 2,
 * onCreateViewHolder inflates list_footer for type 2 and list_item otherwise, and onBindViewHolder
 * fills whichever holder it receives according to its class. Click and long-click listeners are
 * kept on the adapter but attached to each alert row only when its holder is created, so they need
 * to be set before rows are first inflated.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AlertListAdapter2 extends RecyclerView.Adapter {

    /**
     * Raw list read as PositionRecord in onBindViewHolder; an element of any other type fails
     * there with a ClassCastException. The list is kept by reference, not copied.
     */
    private List alerts;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;
    private String footerText = "";
    private boolean hasFooter = false;
    private boolean optionFlag = false; 
    /**
     * Rows placed ahead of the alert rows; getItemCount adds this and onBindViewHolder subtracts
     * it, so row n reads alerts.get(n - headerCount). With 0 the row index and list index are the
     * same.
     */
    private int headerCount = 0;

    AlertListAdapter2(Context context, List alerts, boolean optionFlag) {
        this.inflater = LayoutInflater.from(context);
        this.alerts = alerts;
        this.optionFlag = optionFlag;
    }

@Override
    public int getItemCount() {
        return alerts.size()+headerCount;
        
    }

    @Override
    public int getItemViewType(int position) {
        // Use a special layout for the first row
        if (hasFooter && (position == 0)) {
            return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Takes effect only for holders created afterwards, because AlertViewHolder copies the current
     * listener into its view in its constructor.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
    
    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

@Override
    public void onBindViewHolder(RecyclerView.ViewHolder view, int position) {
        if (view instanceof AlertViewHolder) {
            AlertViewHolder alertView = (AlertViewHolder)view;
            PositionRecord record = (PositionRecord)alerts.get(position-headerCount);
            // Threatening wins when both flags are set. Rows with neither flag get a transparent
            // background and empty status, which also clears colors left over in a recycled
            // holder.
            if (record.threatening) {
                alertView.container.setBackgroundColor(0xffC20000);
                alertView.statusView.setText("Threatening");
            } else if (record.suspicious) {
                alertView.container.setBackgroundColor(0xffC26000);
                alertView.statusView.setText("Suspicious");
            } else {
                alertView.container.setBackgroundColor(Color.TRANSPARENT);
                alertView.statusView.setText(null);
            }
            alertView.titleView.setText(record.title);
            alertView.distanceView.setText(JBV1Util.formatDistance(
                (record.endDistance - record.startDistance), false, true));
            alertView.firstCountView.setText(String.valueOf(record.firstCount));
            alertView.secondCountView.setText(String.valueOf(record.secondCount));
            alertView.bearingIcon.setRotation(record.bearing);
            alertView.headingIcon.setRotation(record.heading);
            // Despite the view name, this shows the great-circle distance between the record's own
            // coordinates and its point coordinates, formatted in km.
            alertView.timeView.setText(JBV1Util.formatDistanceKm(
                AlertMarker.haversineMeters(record.latitude, record.longitude, 
                record.pointLatitude, record.pointLongitude), true));
            alertView.detailView.setText(record.detail);
            alertView.extraView.setText(record.extra);
            // Signal text appears only below 10.0 dBm; otherwise it is cleared so a recycled row
            // does not keep an old value.
            if (record.signalDbm < 10.0f) {
                alertView.signalView.setText(
                    record.signalDbm + " dBm");
            } else {
                alertView.signalView.setText(null);
            }
        } else if (view instanceof FooterViewHolder) {
            FooterViewHolder footerView = (FooterViewHolder)view;
            footerView.label.setText(footerText);
        }
    }

@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_footer, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item, parent, false);
            return new AlertViewHolder(view);
        }
    }

    class AlertViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout container;
        protected TextView statusView;
        protected TextView titleView;
        protected TextView timeView;
        protected TextView distanceView;
        protected TextView extraView;
        protected TextView signalView;
        protected TextView firstCountView;
        protected TextView secondCountView;
        protected ImageView bearingIcon;
        protected ImageView headingIcon;
        protected TextView detailView;

        public AlertViewHolder(View view) {
            super(view);
            container = (LinearLayout)view.findViewById(R.id.container);
            titleView = (TextView)view.findViewById(R.id.titleView);
            distanceView = (TextView)view.findViewById(R.id.distanceView);
            firstCountView = (TextView)view.findViewById(R.id.firstCountView);
            secondCountView = (TextView)view.findViewById(R.id.secondCountView);
            bearingIcon = (ImageView)view.findViewById(R.id.bearingIcon);
            headingIcon = (ImageView)view.findViewById(R.id.headingIcon);
            detailView = (TextView)view.findViewById(R.id.detailView);
            extraView = (TextView)view.findViewById(R.id.extraView);
            signalView = (TextView)view.findViewById(R.id.signalView);
            statusView = (TextView)view.findViewById(R.id.statusView);
            timeView = (TextView)view.findViewById(R.id.timeView);
            // The tag lets the shared click listeners get this holder back from the View they
            // receive.
            view.setTag(this);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        protected TextView label;

        public FooterViewHolder(View v) {
            super(v);
            label = (TextView)v.findViewById(R.id.label);
        }
    }
}
