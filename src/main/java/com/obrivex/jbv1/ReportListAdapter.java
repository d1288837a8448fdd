/*
 * Shows a raw list of ReportRow objects in a RecyclerView, one report_details row each, filling
 * two text views and two values converted with String.valueOf. A null or empty list gives zero
 * rows and no placeholder. Each holder reads the row click listener when it is created, so
 * setClickListener must come before rows are built.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List items;
    private final LayoutInflater inflater;
    private View.OnClickListener clickListener = null;

    /**
     * Keeps the given list by reference; later changes the caller makes appear on the next bind.
     */
    ReportListAdapter(Context context, List data) {
        inflater = LayoutInflater.from(context);
        items = data;
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list as well as an empty one, so onBindViewHolder never indexes a
        // null list.
        return (items != null && items.size()!=0) ? items.size() : 0;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof RowViewHolder) {
            RowViewHolder h = (RowViewHolder) holder;
            // Every element must be a ReportRow, because the raw list is cast here.
            ReportRow item = (ReportRow) items.get(i);
            h.titleView.setText(item.title);
            h.subtitleView.setText(item.subtitle);
            h.firstValueView.setText(String.valueOf(item.firstValue));
            h.secondValueView.setText(String.valueOf(item.secondValue));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.report_details, parent, false);
        return new RowViewHolder(view);
    }

    class RowViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected TextView subtitleView;
        protected TextView firstValueView;

        protected TextView secondValueView;

        public RowViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.descText1);
            this.subtitleView = itemView.findViewById(R.id.descText2);
            this.firstValueView = itemView.findViewById(R.id.firstvalue);
            this.secondValueView = itemView.findViewById(R.id.secondValue);
            itemView.setTag(this);
            itemView.setOnClickListener(ReportListAdapter.this.clickListener);
        }
    }
}
