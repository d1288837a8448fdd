/*
 * RecyclerView adapter that shows LogEntry rows with a formatted timestamp, source, message, count
 * and detail. A null or empty list yields one row of view type 2 that shows "No data". sortByTime
 * reorders the backing list in place and then notifies the view, so the list the caller passed in
 * is reordered as well.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class LogEntryAdapter extends RecyclerView.Adapter {
    private List entries;
    private LayoutInflater inflater;
    private String filterText = "";
    private boolean filterActive = false;
    private boolean showAll = true;
    /**
     * SimpleDateFormat keeps internal state; this single instance is used only from
     * onBindViewHolder.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");

    /**
     * Long.compare avoids the overflow that subtracting two long times and casting the result to
     * int could cause.
     */
    private static int compareByTimeAscending(LogEntry first, LogEntry second) {
        return Long.compare(first.time, second.time);
    }

    /**
     * Swaps the arguments relative to compareByTimeAscending, so the newest entry comes first.
     */
    private static int compareByTimeDescending(LogEntry first, LogEntry second) {
        return Long.compare(second.time, first.time);
    }

    LogEntryAdapter(Context context, List entries) {
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        List list = this.entries;
        int count;
        // A null or empty list still counts as one row, for the placeholder.
        if (list != null && !list.isEmpty()) {
            count = this.entries.size();
        } else {
            count = 1;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        List list;
        // Only position 0 of an empty list becomes type 2; every other position uses the default
        // type.
        if (position == 0) {
            list = this.entries;
            if (list == null || list.isEmpty()) {
               return 2;
            }
        }
        return super.getItemViewType(position);
    }

    /**
     * Requires a non-null, modifiable list, since Collections.sort reorders it in place.
     */
    public void sortByTime(boolean ascending) {
        if (ascending) {
            Collections.sort(this.entries, (first, second) -> {
                return compareByTimeAscending((LogEntry) first, (LogEntry) second);
            });
        } else {
            Collections.sort(this.entries, (first, second) -> {
                return compareByTimeDescending((LogEntry) first, (LogEntry) second);
            });
        }

        // A full rebind is needed because every position may have moved.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogEntryAdapter.LogEntryViewHolder entryHolder;
        if (holder instanceof LogEntryAdapter.LogEntryViewHolder) {
            entryHolder = (LogEntryAdapter.LogEntryViewHolder)holder;
            LogEntry entry = (LogEntry)this.entries.get(position);
            // Long.valueOf boxes the time, which DateFormat.format(Object) accepts as epoch
            // milliseconds.
            entryHolder.timeView.setText(this.dateFormat.format(Long.valueOf(entry.time)));
            entryHolder.sourceView.setText(entry.source);
            entryHolder.messageView.setText(entry.message);
            // A zero count shows an empty field rather than "0".
            if (entry.count != 0) {
                entryHolder.countView.setText(String.valueOf(entry.count));
            } else {
                entryHolder.countView.setText("");
            }

            entryHolder.detailView.setText(entry.detail);
        } else if (holder instanceof LogEntryAdapter.EmptyViewHolder) {
            LogEntryAdapter.EmptyViewHolder emptyHolder = (LogEntryAdapter.EmptyViewHolder)holder;
            emptyHolder.emptyView.setText("No data");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 2) {
            // Inflates from the parent's context rather than from the stored inflater.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty_message, parent, false);
            holder = new LogEntryAdapter.EmptyViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_entry_item, parent, false);
            holder = new LogEntryAdapter.LogEntryViewHolder(view);
        }

        return holder;
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView emptyView;

        public EmptyViewHolder(View view) {
            super(view);
            this.emptyView = (TextView)view.findViewById(R.id.messageText);
        }
    }

    static class LogEntryViewHolder extends RecyclerView.ViewHolder {
        protected TextView timeView;
        protected TextView sourceView;
        protected TextView messageView;
        protected TextView countView;
        protected TextView detailView;

        public LogEntryViewHolder(View view) {
            super(view);
            this.timeView = (TextView)view.findViewById(R.id.logTime);
            this.sourceView = (TextView)view.findViewById(R.id.logSource);
            this.messageView = (TextView)view.findViewById(R.id.logMessage);
            this.countView = (TextView)view.findViewById(R.id.logCount);
            this.detailView = (TextView)view.findViewById(R.id.logDetail);
        }
    }
}
