/*
 * Binds a raw list of AlertItem2 objects to checkbox rows in a RecyclerView. Each checkbox click
 * copies its checked state into the item and unchecks the CheckBox given to setCheckBox when an
 * item is cleared. It then calls the OnCheckboxClickedListener. Each holder reads the row click
 * listener when it is created, so setClickListener has to be called before the RecyclerView
 * creates rows.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists AlertItem2 rows, each with a checkbox. A null or empty list shows a single "No data" row
 * of view type 2 instead.
 */
public class CheckableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference; changes the caller makes to the list appear on the next bind.
     */
    private final List items;
    private final LayoutInflater inflater;
    private View.OnClickListener clickListener = null;
    /**
     * CheckBox supplied through setCheckBox; it is unchecked whenever a row is unchecked while it
     * is checked.
     */
    private CheckBox checkBox = null;
    private OnCheckboxClickedListener checkboxListener = null;

    public CheckableListAdapter(Context context, List data) {
        inflater = LayoutInflater.from(context);
        items = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the message row, and only when there are no items; getItemCount
        // reports 1 in that case so the row exists.
        if (position == 0 && (items == null || items.isEmpty())) {
            return 2;
        } else {
            // The default type is 0, so item rows use type 0 and onCreateViewHolder takes its else
            // branch.
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        return (items != null && !items.isEmpty()) ? items.size() : 1;
    }

    void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public void setCheckboxListener(OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder h = (ItemViewHolder) holder;
            // The list is raw, so every element must be an AlertItem2 or the cast fails here.
            AlertItem2 item = (AlertItem2) items.get(i);

            h.titleView.setText(JBV1Util.formatDateTime(item.time, null));
            h.countView.setText(String.valueOf(item.count));
            h.detailView.setText(item.detail);
            h.checkBox.setChecked(item.selected);
            h.checkBox.setTag(item);
            // Each bind sets a new lambda in place of the previous one, so a recycled holder
            // reports the item it currently shows.
            h.checkBox.setOnClickListener(v -> onCheckboxClicked(item, h, v));
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).messageView.setText("No data");
        }
    }

    private void onCheckboxClicked(AlertItem2 item, ItemViewHolder holder, View v) {
        // isChecked is read after the CheckBox has toggled itself, so it gives the new state.
        item.selected = holder.checkBox.isChecked();
        if (!item.selected && checkBox != null && checkBox.isChecked()) {
            checkBox.setChecked(false);
        }
        if (checkboxListener != null) checkboxListener.onClick();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.checkbox_message_item, parent, false);
            return new CheckableListAdapter.EmptyViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.alert_checkable_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            this.messageView = (TextView) itemView.findViewById(R.id.checkbox_message);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView countView;
        protected CheckBox checkBox;
        protected TextView detailView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.titleView);
            this.countView = (TextView) itemView.findViewById(R.id.eventCountText);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            this.detailView = (TextView) itemView.findViewById(R.id.detailTextView);
            itemView.setTag(this);
            // Read once here: a later setClickListener call does not reach holders already
            // created.
            itemView.setOnClickListener(CheckableListAdapter.this.clickListener);
        }
    }
}
