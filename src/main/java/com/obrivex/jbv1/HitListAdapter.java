/*
 * Feeds a RecyclerView with hit entries showing name, code, distance, range, count and total, and
 * shows a single "No data" row when the list is null or empty. Distances and ranges are held in
 * meters and converted at bind time, using a factor picked from the useEnglish preference when the
 * adapter is built. The sortBy methods reorder the caller's list in place with a per-field
 * comparator, then ask the RecyclerView to rebind every row.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HitListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<HitItem> items;
    private final boolean useEnglish;
    private final float distanceFactor;

    private String placeholder = "";
    private boolean unusedFlagB = false;
    private boolean unusedFlagC = true;

    /**
     * Holder for the placeholder row from the empty layout; only its message text is ever set.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageView;

        public EmptyViewHolder(View v) {
            super(v);
            messageView = (TextView) v.findViewById(R.id.emptyText);
        }
    }

    /**
     * Caches the text views of one hit row so binding does no view lookups.
     */
    static class HitViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView codeView;
        protected TextView distanceView;
        protected TextView rangeView;
        protected TextView countView;
        protected TextView totalView;

        protected TextView spareView1;
        protected TextView spareView2;
        protected TextView spareView3;
        protected TextView spareView4;

        public HitViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.nameView);
            codeView = (TextView) v.findViewById(R.id.codeView);
            distanceView = (TextView) v.findViewById(R.id.distanceView);
            rangeView = (TextView) v.findViewById(R.id.rangeView);
            countView = (TextView) v.findViewById(R.id.countView);
            totalView = (TextView) v.findViewById(R.id.totalView);
            spareView1 = (TextView) v.findViewById(R.id.spareView1);
            spareView2 = (TextView) v.findViewById(R.id.spareView2);
            spareView3 = (TextView) v.findViewById(R.id.spareView3);
            spareView4 = (TextView) v.findViewById(R.id.spareView4);
        }
    }

    HitListAdapter(Context context, List<HitItem> dataItems) {
        inflater = LayoutInflater.from(context);
        items = dataItems;
        // The preference is read once, so changing the unit setting takes effect only in a newly
        // built adapter.
        useEnglish = JBV1App.defaultPrefs.getBoolean("useEnglish", true);
        // meters to miles or meters to kilometers
        distanceFactor = (float) (useEnglish ? 0.000621371 : 0.001);
    }

    /**
     * Descending order comes from swapping the arguments to Float.compare. Float.compare ranks NaN
     * above every other value, so a NaN distance sorts last when ascending and first when
     * descending.
     */
    private static int compareByDistanceDesc(HitItem a, HitItem b) {
        return Float.compare(b.distance, a.distance);
    }

    private static int compareByRangeAsc(HitItem a, HitItem b) {
        return Float.compare(a.range, b.range);
    }

    private static int compareByRangeDesc(HitItem a, HitItem b) {
        return Float.compare(b.range, a.range);
    }

    /**
     * Count and total are compared as floats through Float.compare, whatever their declared
     * numeric type.
     */
    private static int compareByCountAsc(HitItem a, HitItem b) {
        return Float.compare(a.count, b.count);
    }

    private static int compareByCountDesc(HitItem a, HitItem b) {
        return Float.compare(b.count, a.count);
    }

    private static int compareByTotalAsc(HitItem a, HitItem b) {
        return Float.compare(a.total, b.total);
    }

    private static int compareByTotalDesc(HitItem a, HitItem b) {
        return Float.compare(b.total, a.total);
    }

    private static int compareByDistanceAsc(HitItem a, HitItem b) {
        return Float.compare(a.distance, b.distance);
    }

    /**
     * The list is sorted in place, so the caller's list changes too. Collections.sort is stable,
     * so items with equal distance keep their previous relative order, and an earlier sort acts as
     * a tie-breaker. A null list returns without notifying.
     */
    public void sortByDistance(boolean ascending) {
        if (items == null) return;
        if (ascending) {
            Collections.sort(items, (a, b) -> compareByDistanceAsc(a, b));
        } else {
            Collections.sort(items, (a, b) -> compareByDistanceDesc(a, b));
        }
        notifyDataSetChanged();
    }

    public void sortByRange(boolean ascending) {
        if (items == null) return;
        if (ascending) {
            Collections.sort(items, (a, b) -> compareByRangeAsc(a, b));
        } else {
            Collections.sort(items, (a, b) -> compareByRangeDesc(a, b));
        }
        notifyDataSetChanged();
    }

    public void sortByCount(boolean ascending) {
        if (items == null) return;
        if (ascending) {
            Collections.sort(items, (a, b) -> compareByCountAsc(a, b));
        } else {
            Collections.sort(items, (a, b) -> compareByCountDesc(a, b));
        }
        notifyDataSetChanged();
    }

    public void sortByTotal(boolean ascending) {
        if (items == null) return;
        if (ascending) {
            Collections.sort(items, (a, b) -> compareByTotalAsc(a, b));
        } else {
            Collections.sort(items, (a, b) -> compareByTotalDesc(a, b));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty or null list still reports one row so the placeholder can be shown; for
        // example, size 0 gives 1 and size 3 gives 3.
        return items == null || items.size() == 0 ? 1 : items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Type 2 marks only the placeholder row. Every other row gets the default type 0 from
        // super, which onCreateViewHolder maps to the hit row layout.
        if (position == 0 && (items == null || items.size() == 0))
            return 2;
        else
            return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding branches on the holder's class rather than the position, so the placeholder path
        // never reads items, which may be null.
        if (holder instanceof HitViewHolder) {

            // distanceFactor: useEnglish -> m->miles or m->km

            HitViewHolder itemHolder = (HitViewHolder) holder;

            HitItem item = (HitItem) items.get(position);
            itemHolder.nameView.setText(item.name);
            itemHolder.codeView.setText(String.valueOf(item.code));
            // Example: 1609 m times 0.000621371 shows "1.00" miles, while the metric factor gives
            // 1.609, shown as "1.61" km. The default locale is used, so the decimal separator may
            // be a comma.
            itemHolder.distanceView.setText(String.format(Locale.getDefault(), "%.2f", item.distance * distanceFactor));
            itemHolder.rangeView.setText(String.format(Locale.getDefault(), "%.2f", item.range * distanceFactor));
            itemHolder.countView.setText(String.valueOf(item.count));
            itemHolder.totalView.setText(String.valueOf(item.total));
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder itemHolder = (EmptyViewHolder) holder;
            itemHolder.messageView.setText("No data");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 inflates the empty layout and any other type inflates a hit row. Passing
        // false for attachToRoot leaves attaching the view to the RecyclerView.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_hit_list, parent, false);
            return new EmptyViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.hitlist_item, parent, false);
            return new HitViewHolder(v);
        }

    }

    /**
     * String.compareTo is case-sensitive and compares UTF-16 code units, so uppercase names sort
     * before lowercase ones; for example, "Zed" comes before "apple".
     */
    private static int compareByNameAsc(HitItem a, HitItem b) {
        return a.name.compareTo(b.name);
    }

    private static int compareByNameDesc(HitItem a, HitItem b) {
        return b.name.compareTo(a.name);
    }

    /**
     * Integer.compare gives the right sign even for extreme codes, where subtracting the two
     * values could overflow.
     */
    private static int compareByCodeAsc(HitItem a, HitItem b) {
        return Integer.compare(a.code, b.code);
    }

    private static int compareByCodeDesc(HitItem a, HitItem b) {
        return Integer.compare(b.code, a.code);
    }

    /**
     * Uses the same in-place, stable, notify-after-sort pattern as the numeric sorts.
     */
    public void sortByName(boolean ascending) {
        if (items == null) return;
        if (ascending) {
            Collections.sort(items, (a, b) -> compareByNameAsc(a, b));
        } else {
            Collections.sort(items, (a, b) -> compareByNameDesc(a, b));
        }
        notifyDataSetChanged();
    }

    public void sortByCode(boolean ascending) {
        if (items == null) return;
        if (ascending) {
            Collections.sort(items, (a, b) -> compareByCodeAsc(a, b));
        } else {
            Collections.sort(items, (a, b) -> compareByCodeDesc(a, b));
        }
        notifyDataSetChanged();
    }
}
