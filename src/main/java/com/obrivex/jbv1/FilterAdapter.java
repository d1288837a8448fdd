/*
 * RecyclerView adapter that binds each FeatureSetting to a checkbox row. getItemCount and
 * getItemViewType work together: with no items, position 0 reports type 2, which
 * onCreateViewHolder maps to the empty-message layout. The row click and long-click listeners must
 * be set before rows are created, because CheckItemViewHolder copies them when it is constructed.
 * A tap on a checkbox writes the checked state into the item's saved field.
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
 * Checkbox list of FeatureSetting. A null or empty list still shows one "No data" row.
 */
public class FilterAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final List items;
    /**
     * Read when each CheckItemViewHolder is constructed, so setting it later does not reach rows
     * that already exist.
     */
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;

    public FilterAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Stores the checkbox state in saved; id, which drives the initial check state, is left
     * unchanged.
     */
    private static void onCheckChanged(FeatureSetting item, FilterAdapter.CheckItemViewHolder holder, View view) {
        item.saved = holder.checkBox.isChecked();
    }

    @Override
    public int getItemCount() {
        int count;
        // Returns 1 for a null or empty list so that the single placeholder row exists.
        if (this.items != null && !this.items.isEmpty()) {
            count = this.items.size();
        } else {
            count = 1;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        List list;
        if (position == 0) {
            list = this.items;
            if (list == null || list.isEmpty()) {
               return 2;
            }
        }
        return super.getItemViewType(position);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterAdapter.CheckItemViewHolder itemHolder;
        if (holder instanceof FilterAdapter.CheckItemViewHolder) {
            itemHolder = (FilterAdapter.CheckItemViewHolder)holder;
            // Reached only when items is non-empty, because an empty list produces an
            // EmptyViewHolder instead.
            FeatureSetting item = (FeatureSetting)this.items.get(position);
            itemHolder.checkBox.setText(item.key);
            // The initial state comes from id being positive, not from saved, so each bind sets
            // the box from id.
            itemHolder.checkBox.setChecked(item.id > 0L);
            CheckBox checkBox = itemHolder.checkBox;
            int color;
            // Enabled and disabled items get different text colors.
            if (item.enabled) {
                color = -657931;
            } else {
                color = -8355712;
            }

            checkBox.setTextColor(color);
            // Tags the checkbox with its adapter position. The checkbox gets the adapter's
            // long-click listener below, while the row view already got it at construction.
            itemHolder.checkBox.setTag(position);
            // Each bind creates a new lambda that captures this item and holder, replacing the
            // listener left from the row's previous binding.
            itemHolder.checkBox.setOnClickListener((view) -> {
                onCheckChanged(item, itemHolder, view);
            });
            itemHolder.checkBox.setOnLongClickListener(this.longClickListener);
        } else if (holder instanceof FilterAdapter.EmptyViewHolder) {
            FilterAdapter.EmptyViewHolder emptyHolder = (FilterAdapter.EmptyViewHolder)holder;
            emptyHolder.messageView.setText("No data");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // Type 2 comes only from the empty-list case in getItemViewType.
        if (viewType == 2) {
            view = this.inflater.inflate(R.layout.list_item_empty_message, parent, false);
            holder = new FilterAdapter.EmptyViewHolder(view);
        } else {
            view = this.inflater.inflate(R.layout.filter_check_item, parent, false);
            holder = new FilterAdapter.CheckItemViewHolder(view);
        }

        return holder;
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageView;

        public EmptyViewHolder(View view) {
            super(view);
            this.messageView = (TextView)view.findViewById(R.id.messageText);
        }
    }

    class CheckItemViewHolder extends RecyclerView.ViewHolder {
        protected CheckBox checkBox;

        public CheckItemViewHolder(View view) {
            super(view);
            this.checkBox = (CheckBox)view.findViewById(R.id.check);
            // Tags the row view with its holder so that listeners receiving the view can reach the
            // holder.
            view.setTag(this);
            view.setOnClickListener(FilterAdapter.this.clickListener);
            view.setOnLongClickListener(FilterAdapter.this.longClickListener);
        }
    }
}
