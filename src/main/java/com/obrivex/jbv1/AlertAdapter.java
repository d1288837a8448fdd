package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AlertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    boolean tapCheckEnabled = false;
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private LayoutInflater inflater;
    private List items;
    private boolean useMetric;
    private double distanceFactor;

    /**
     * Long-press handler for rows: flips tap-check mode. Turning it on also clicks the pressed
     * row's checkbox, which toggles that row. Returning true consumes the long press, so no normal
     * click follows.
     */
    private boolean toggleTapCheck(Context context, View v) {
        tapCheckEnabled = !tapCheckEnabled;

        if (!tapCheckEnabled) {
            Toast.makeText(context, "Row tap check DISABLED", Toast.LENGTH_SHORT).show();
        } else {
            ((CheckBox) v.findViewById(R.id.cbAcknowledged)).performClick();
            Toast.makeText(context, "Row tap check ENABLED", Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * seenIds is used as a set. The stored value is always 0, and adding an id twice leaves one
     * entry.
     */
    void addSeenId (long id) {
        seenIds.put(id, 0);
    }

    /**
     * Runs from the checkbox's click listener, after the box has already changed state. The tagged
     * record and the list entry at the bound position are both updated so they agree. Unchecking a
     * row clears "select all"; checking never sets it. The listener is called last so it sees the
     * new state.
     */
    private void onRowCheckChanged (ItemViewHolder viewHolder, int position, View v) {
        AlertRecord rec = (AlertRecord) viewHolder.checkBox.getTag();
        rec.acknowledged = viewHolder.checkBox.isChecked();

        //also update underlying object to match:
        AlertRecord alert = (AlertRecord) items.get(position);
        alert.acknowledged = viewHolder.checkBox.isChecked();

        //uncheck the "select all" checkbox when an alert gets unchecked:
        if (!rec.acknowledged) {
            if (selectAllCheckBox != null && selectAllCheckBox.isChecked()) {
                selectAllCheckBox.setChecked(false);
            }
        }

        if (checkboxListener != null)
            checkboxListener.onClick();
    }

    private HashMap seenIds = null;

    private CheckBox selectAllCheckBox = null;

    void setSelectAllCheckBox (CheckBox checkBox) {
        selectAllCheckBox = checkBox;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameText;
        protected TextView countText;
        protected TextView primaryText;
        protected TextView secondaryText;
        protected TextView tertiaryText;
        protected TextView valueText;
        protected TextView extraText;

        protected CheckBox checkBox;

        /**
         * setTag(this) lets click listeners recover the holder from the row view. The listeners
         * are read from the adapter only here, so rows built earlier keep the listener set at that
         * time.
         */
        public ItemViewHolder(View v) {
            super(v);
            nameText = (TextView)v.findViewById(R.id.alertName);
            countText = (TextView)v.findViewById(R.id.alertCount);
            primaryText = (TextView)v.findViewById(R.id.alertPrimary);
            secondaryText = (TextView)v.findViewById(R.id.alertSecondary);
            tertiaryText = (TextView)v.findViewById(R.id.alertTertiary);
            valueText = (TextView)v.findViewById(R.id.alertValue);
            extraText = (TextView)v.findViewById(R.id.alertExtra);
            checkBox = (CheckBox) v.findViewById(R.id.cbAcknowledged);

            v.setTag(this);
            v.setOnClickListener(itemClickListener);
            v.setOnLongClickListener(itemLongClickListener);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView headerText;

        public HeaderViewHolder(View v) {
            super(v);
            headerText = (TextView)v.findViewById(R.id.headerText);
        }
    }

    private String footerText = "";
    private boolean showFooter = false;
    private boolean useImperial = true;
    private String distanceUnit = "Miles";

    private final Locale locale = Locale.getDefault();

    /**
     * The long-click listener is assigned before any holder exists, because ItemViewHolder copies
     * it at construction.
     */
    AlertAdapter(Context context, List items, boolean useMetric) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.useMetric = useMetric;

        // Factor from metres: 1609 m × 0.000621371 ≈ 1.0 mile, and 1609 m × 0.001 ≈ 1.6 km.
        this.distanceFactor = useMetric ? 0.001 : 0.000621371;
        if (useMetric)
            this.distanceUnit = "km";

        seenIds = new HashMap();

        //long press toggles the row tap check:
        itemLongClickListener = (View.OnLongClickListener) view -> toggleTapCheck(context, view);
    }

    /**
     * Type 2 selects the header layout in onCreateViewHolder; every other position keeps the
     * default type and gets an item row. Position 0 becomes the header when the footer is shown or
     * there is no data.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            if (showFooter)
                return 2;

            if (items == null || items.isEmpty())
                return 2;
        }

        return super.getItemViewType(position);
    }

    /**
     * A null or empty list still reports one row, so the "No data" header can show.
     */
    @Override
    public int getItemCount() {
        return (items == null || items.isEmpty()) ? 1 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder viewHolder = (ItemViewHolder)holder;
            AlertRecord rec = (AlertRecord)items.get(position);

            viewHolder.nameText.setText(rec.notes);
            if (rec.kind > 0) {
                viewHolder.countText.setText(String.valueOf(rec.kind));
                viewHolder.countText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countText.setVisibility(View.GONE);
            }

            // Colors are ARGB. Both branches set every text color and the background because
            // holders are recycled; skipping one would leave the previous row's colors.
            int foreColor, backColor;

            if (rec.enabledFlag == 1) {
                viewHolder.primaryText.setText(String.format("%s(w)",rec.address));
                foreColor = 0xff202020;
                backColor = 0xfff5f5f5;
            } else {
                viewHolder.primaryText.setText(rec.address);
                foreColor = 0xffffffff;
                backColor = 0x00000000;
            }

            viewHolder.secondaryText.setText(rec.serial);
            viewHolder.tertiaryText.setText(rec.displayName);
            viewHolder.valueText.setText(JBV1Util.formatDuration(rec.lastSeen));
            viewHolder.extraText.setText(rec.model);

            viewHolder.nameText.setTextColor(foreColor);
            viewHolder.countText.setTextColor(foreColor);
            viewHolder.primaryText.setTextColor(foreColor);
            viewHolder.secondaryText.setTextColor(foreColor);
            viewHolder.tertiaryText.setTextColor(foreColor);
            viewHolder.valueText.setTextColor(foreColor);
            viewHolder.extraText.setTextColor(foreColor);

            LinearLayout ll = (LinearLayout) viewHolder.itemView.findViewById(R.id.row);
            ll.setBackgroundColor(backColor);

            // The box uses a click listener, not a checked-change listener, so this programmatic
            // setChecked does not call onRowCheckChanged. The tag hands the record to that
            // handler.
            viewHolder.checkBox.setChecked(rec.acknowledged);
            viewHolder.checkBox.setTag(items.get(position));

            //note: careful manipulating views with listeners attached!
            viewHolder.checkBox.setOnClickListener(v -> onRowCheckChanged(viewHolder, position, v));
        }   else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder)holder;

            // With data and no footer, the header text is left unchanged.
            if (items != null && !items.isEmpty()) {
                if (showFooter) {
                    viewHolder.headerText.setText(footerText);
                }
            } else {
                viewHolder.headerText.setText("No data");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_card_header, parent, false);
            return new HeaderViewHolder(itemView);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_card_item, parent, false);
        return new ItemViewHolder(v);
    }

    /**
     * May be null; checkbox clicks then notify no one.
     */
    public void setCheckboxListener (OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }
    private OnCheckboxClickedListener checkboxListener = null;

    /**
     * Call before rows are created; existing rows keep their earlier listener.
     */
    public void setItemClickListener (View.OnClickListener listener) {
        itemClickListener = listener;
    }
}
