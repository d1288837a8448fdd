/*
 * Feeds a RecyclerView from a caller-supplied list of AlertEntry2 rows, and shows one placeholder
 * row when that list is null or empty. getItemCount, getItemViewType and onCreateViewHolder all
 * agree on view type 2 for that placeholder, which is bound through FooterViewHolder; every other
 * position binds an entry through ItemViewHolder. The sortBy methods reorder the shared list in
 * place, record the choice in sortMode and redraw, so applySortMode can replay the last ordering
 * after the list changes. The highlight set is read while binding, and the click listener is read
 * when each row holder is created.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

 public class AlertLogAdapter extends RecyclerView.Adapter {
    private String emptyText = "";
    private boolean showAircraft = false;
    private boolean logEnabled = true;
    private List items;
    private LayoutInflater inflater;
    /**
     * Keys are entry names (AlertEntry2.a) to highlight; only key presence is checked, and the
     * stored value is always 0.
     */
    private HashMap highlighted;
    /**
     * Each ItemViewHolder reads this once, when it is constructed, so it must be set before rows
     * are created to reach every row.
     */
    private View.OnClickListener clickListener;
    /**
     * Codes 0 to 9 are recorded by the sortBy methods: even codes come from passing false and odd
     * codes from passing true, in pairs for name, b, d, e and c. The default 0 makes applySortMode
     * sort by name in descending order until another sort is chosen.
     */
    private int sortMode = 0;

     /**
      * The list is kept by reference, so sorting here also reorders the caller's list.
      */
     AlertLogAdapter (Context ctx, List items) {
        super();
        this.inflater = LayoutInflater.from(ctx);
        this.items = items;
        this.highlighted = new HashMap();
    }

    /**
     * Integer.compare is used rather than subtraction, so large values of opposite sign cannot
     * overflow into the wrong result.
     */
    private static int compareByEDesc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(b.e, a.e));
    }

    private static int compareByBAsc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(a.b, b.b));
    }

    private static int compareByBDesc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(b.b, a.b));
    }

    private static int compareByCAsc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(a.c, b.c));
    }

    private static int compareByCDesc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(b.c, a.c));
    }

    /**
     * String.compareTo orders by UTF-16 code units, so uppercase names sort before lowercase ones;
     * a null name throws NullPointerException.
     */
    private static int compareByNameAsc(AlertEntry2 a, AlertEntry2 b) {
        return (a.a.compareTo(b.a));
    }

    private static int compareByNameDesc(AlertEntry2 a, AlertEntry2 b) {
        return (b.a.compareTo(a.a));
    }

    private static int compareByDAsc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(a.d, b.d));
    }

    private static int compareByDDesc(AlertEntry2 a, AlertEntry2 b) {
        return (Integer.compare(b.d, a.d));
    }

    private static int compareByEAsc(AlertEntry2 a, AlertEntry2 b) {
        return Integer.compare(a.e, b.e);
    }

    /**
     * Re-sorts with the last recorded mode, e.g. mode 5 calls sortByD(true) and mode 8 calls
     * sortByC(false); a value outside 0 to 9 leaves the list untouched. Each sort method also
     * requests a full redraw.
     */
    public void applySortMode() {
        switch (sortMode) {
            case 0:
                sortByName(false);
                break;

            case 1:
                sortByName(true);
                break;

            case 2:
                sortByB(false);
                break;

            case 3:
                sortByB(true);
                break;

            case 4:
                sortByD(false);
                break;

            case 5:
                sortByD(true);
                break;

            case 6:
                sortByE(false);
                break;

            case 7:
                sortByE(true);
                break;

            case 8:
                sortByC(false);
                break;

            case 9:
                sortByC(true);
                break;
        }
    }

    /**
     * Marks rows whose name equals id, and a repeated id just overwrites its entry. No redraw is
     * requested, so the change shows on the next bind.
     */
    void highlightItem(String id) {
        highlighted.put(id, Integer.valueOf(0));
    }

    public void setClickListener(View.OnClickListener callback) {
        this.clickListener = callback;
    }

    @Override
    public int getItemCount() {
        // Reports one row for a null or empty list so the placeholder message has a slot; this
        // check must match the one in getItemViewType.
        if (items == null || items.isEmpty())
            return 1;    // no data message
        else
            return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 tells onCreateViewHolder to build the empty-message view; real rows use the
        // superclass default type 0.
        if (position == 0 && (items == null || items.isEmpty()))
            return 2;                   // no data message
        else
            return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int listPosition) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            // Raw list cast: each element must be an AlertEntry2.
            AlertEntry2 item = (AlertEntry2) items.get(listPosition);

            LinearLayout ll = (LinearLayout) vh.itemView.findViewById(R.id.alert_layout);
            // Every visual property is set in both branches because holders are recycled, and a
            // row bound earlier with a highlight or a count would otherwise keep it.
            if (highlighted.containsKey(item.a))
                ll.setBackgroundColor(0xFF1F1F1F);
            else
                ll.setBackgroundColor(Color.TRANSPARENT);

            vh.bandText.setText(item.a);
            vh.signalText.setText(String.valueOf(item.b));

            // Zero or negative values give an empty, transparent cell, so only positive c, d and e
            // counts are drawn, while b is always printed, including 0.
            if (item.c > 0) {
                vh.countText.setText(String.valueOf(item.c));
                vh.countText.setBackgroundColor(Color.rgb(245, 245, 245));
                vh.countText.setTextColor(Color.rgb(32, 32, 32));
            } else {
                vh.countText.setText("");
                vh.countText.setBackgroundColor(Color.TRANSPARENT);
                vh.countText.setTextColor(Color.WHITE);
            }

            if (item.d > 0) {
                vh.frontText.setText(String.valueOf(item.d));
                vh.frontText.setBackgroundColor(Color.rgb(194, 96, 0));
            } else {
                vh.frontText.setText("");
                vh.frontText.setBackgroundColor(Color.TRANSPARENT);
            }

            if (item.e > 0) {
                vh.sideText.setText(String.valueOf(item.e));
                vh.sideText.setBackgroundColor(Color.rgb(194, 0, 0));
            } else {
                vh.sideText.setText("");
                vh.sideText.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (holder instanceof AlertLogAdapter.FooterViewHolder) {
            AlertLogAdapter.FooterViewHolder vh = (AlertLogAdapter.FooterViewHolder) holder;
            // The text depends on the aircraftLogAlerts preference, which defaults to false, so
            // the placeholder also explains when that logging is off.
            if (JBV1App.defaultPrefs.getBoolean("aircraftLogAlerts", false))
                vh.messageText.setText("No data");
            else
                vh.messageText.setText("No data - PAWS alert logging is disabled");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        if (viewType == 2) {
            view = this.inflater.inflate(R.layout.list_item_empty_message, parent, false);
            return new FooterViewHolder(view);
        }

        view = this.inflater.inflate(R.layout.alert_log_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Caches the five TextViews of an alert row so that binding avoids repeated view lookups.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView signalText;
        protected TextView countText;
        protected TextView frontText;
        protected TextView sideText;
        protected TextView bandText;

        public ItemViewHolder(View itemView) {
            super(itemView);

            bandText = (TextView) itemView.findViewById(R.id.bandText);
            signalText = (TextView) itemView.findViewById(R.id.signalText);
            countText = (TextView) itemView.findViewById(R.id.countText);
            frontText = (TextView) itemView.findViewById(R.id.frontText);
            sideText = (TextView) itemView.findViewById(R.id.sideText);

            // The tag lets the one shared click listener recover this holder from the clicked
            // view.
            itemView.setTag(this);
            itemView.setOnClickListener(AlertLogAdapter.this.clickListener);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        protected TextView messageText;

        public FooterViewHolder(View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.messageText);
        }
    }

    /**
     * Passing true picks the ascending comparator on d and records mode 5; passing false sorts
     * largest d first and records mode 4. The list is sorted in place and every row is redrawn; a
     * null list throws NullPointerException.
     */
    public void sortByD(boolean descending) {
        if (descending) {
            items.sort((a, b) -> compareByDAsc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 5;
        } else {
            items.sort((a, b) -> compareByDDesc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 4;
        }
        notifyDataSetChanged();
    }

    /**
     * Same pattern on e: true sorts ascending as mode 7, false sorts descending as mode 6.
     */
    public void sortByE(boolean descending) {
        if (descending) {
            items.sort((a, b) -> compareByEAsc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 7;
        } else {
            items.sort((a, b) -> compareByEDesc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 6;
        }
        notifyDataSetChanged();
    }

    /**
     * Same pattern on b: true sorts ascending as mode 3, false sorts descending as mode 2.
     */
    public void sortByB(boolean descending) {
        if (descending) {
            items.sort((a, b) -> compareByBAsc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 3;
        } else {
            items.sort((a, b) -> compareByBDesc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 2;
        }
        notifyDataSetChanged();
    }

    /**
     * Same pattern on c: true sorts ascending as mode 9, false sorts descending as mode 8.
     */
    public void sortByC(boolean descending) {
        if (descending) {
            items.sort((a, b) -> compareByCAsc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 9;
        } else {
            items.sort((a, b) -> compareByCDesc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 8;
        }
        notifyDataSetChanged();
    }

    /**
     * Same pattern on the name: true sorts ascending as mode 1, false sorts descending as mode 0.
     */
    public void sortByName(boolean descending) {
        if (descending) {
            items.sort((a, b) -> compareByNameAsc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 1;
        } else {
            items.sort((a, b) -> compareByNameDesc((AlertEntry2) a, (AlertEntry2) b));
            this.sortMode = 0;
        }
        notifyDataSetChanged();
    }
}
