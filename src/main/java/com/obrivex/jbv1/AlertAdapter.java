/*
 * Binds two kinds of rows into one RecyclerView, AlertRecord cards and Alert rows, plus a single
 * header or empty row at position 0. onCreateViewHolder maps the type from getItemViewType to a
 * layout and holder, and onBindViewHolder fills it, choosing colours from item flags and from two
 * highlight maps keyed by createdAt or timestamp. A checkbox click writes the new state into the
 * list item and, on uncheck, clears a select-all or header checkbox. It then calls the one shared
 * checkboxListener. Click and long-click listeners are read when holders are built, so they must
 * be set before the list first lays out.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Rows are AlertRecord (aircraft day log, alert_card_item) or Alert (alert day log, alert_row),
 * told apart per item. Position 0 is the single header/empty row (type 2 for AlertRecord lists,
 * 3 for Alert lists) when the list is null or empty or a footer/empty message is shown.
 */
public class AlertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Flipped by toggleTapCheck on a long press of an AlertRecord card.
     */
    boolean selectionMode = false;
    /**
     * Timestamps of Alert rows to draw with the dark highlight; only the presence of a key is
     * checked.
     */
    private HashMap highlighted;
    private boolean metric;
    /**
     * Fixed at construction from the first item, so later list changes do not switch which empty
     * row type is used.
     */
    private boolean alertRows;
    /**
     * Given to each ShotViewHolder when it is constructed.
     */
    private View.OnLongClickListener rowLongClickListener;
    private View.OnClickListener rowClickListener;
    private String emptyMessage = "";
    private boolean showEmpty = false;
    private CheckBox headerCheckBox = null;
    private boolean showTimestamp = true;
    /**
     * Flipped by rowLongClickListener on Alert rows, separately from selectionMode.
     */
    boolean rowTapCheckEnabled = false;
    /**
     * Read by the ItemViewHolder constructor, so holders made before a setter call keep the old
     * listener.
     */
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private LayoutInflater inflater;
    private List items;
    private boolean useMetric;
    /**
     * Multiplier from metres to the displayed unit: 0.001 for km or 0.000621371 for miles,
     * matching distanceUnit.
     */
    private double distanceFactor;

    /**
     * Returns true so the long press is consumed and no click follows. Turning the mode on also
     * clicks the row's cbAcknowledged box, which flips its check and runs onRowCheckChanged
     * through the listener set at bind.
     */
    private boolean toggleTapCheck(Context context, View v) {
        selectionMode = !selectionMode;

        if (!selectionMode) {
            Toast.makeText(context, "Row tap check DISABLED", Toast.LENGTH_SHORT).show();
        } else {
            ((CheckBox) v.findViewById(R.id.cbAcknowledged)).performClick();
            Toast.makeText(context, "Row tap check ENABLED", Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Only presence matters; onBindViewHolder checks containsKey with the record's createdAt.
     */
    void addSeenId (long id) {
        seenIds.put(id, 0);
    }

    /**
     * Runs from the checkbox click listener set in onBindViewHolder after the box has already
     * toggled, so isChecked is the new state; position is the one captured at that bind.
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

        // Notified last, after both objects hold the new state.
        if (checkboxListener != null)
            checkboxListener.onClick();
    }

    private HashMap seenIds = null;

    private CheckBox selectAllCheckBox = null;

    void setSelectAllCheckBox (CheckBox checkBox) {
        selectAllCheckBox = checkBox;
    }

    /**
     * The constructor stores the holder as the view's tag, so click listeners can get the holder
     * back from the clicked view.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameText;
        protected TextView countText;
        protected TextView primaryText;
        protected TextView secondaryText;
        protected TextView tertiaryText;
        protected TextView valueText;
        protected TextView extraText;

        protected CheckBox checkBox;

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

    /**
     * footerText appears in the position 0 header only when showFooter is on and the list has
     * items.
     */
    private String footerText = "";
    private boolean showFooter = false;
    private boolean useImperial = true;
    private String distanceUnit = "Miles";

    /**
     * Captured once and passed to the String.format calls, so decimal separators follow the device
     * locale, for example 2,500 instead of 2.500.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Example: a list whose first element is an Alert sets alertRows, so a later empty state uses
     * type 3; a null or empty list leaves it false.
     */
    AlertAdapter(Context context, List items, boolean useMetric) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.useMetric = useMetric;

        this.distanceFactor = useMetric ? 0.001 : 0.000621371;
        if (useMetric)
            this.distanceUnit = "km";

        seenIds = new HashMap();

        //long press toggles the row tap check:
        itemLongClickListener = (View.OnLongClickListener) view -> toggleTapCheck(context, view);

        metric = useMetric;
        alertRows = items != null && !items.isEmpty() && items.get(0) instanceof Alert;
        highlighted = new HashMap<Long, Integer>();

        // Mirrors toggleTapCheck for Alert rows: it flips rowTapCheckEnabled and, when enabling,
        // clicks alertCheckbox, returning true to consume the press.
        this.rowLongClickListener = (v) -> {
            rowTapCheckEnabled = !rowTapCheckEnabled;
            if (!rowTapCheckEnabled) {
                Toast.makeText(context, "Row tap check DISABLED", Toast.LENGTH_SHORT).show();
            } else {
                CheckBox checkBox = v.findViewById(R.id.alertCheckbox);
                checkBox.performClick();
                Toast.makeText(context, "Row tap check ENABLED", Toast.LENGTH_LONG).show();
            }

            return true;
        };
    }

    void highlightRow(long id) {
        // Keyed by the Alert timestamp that onBindViewHolder checks; the row changes colour only
        // once it is rebound.
        highlighted.put(id, 0);
    }

    void setHeaderCheckBox(CheckBox input) {
        headerCheckBox = input;
    }

    /** Marks an AlertRecord row (by createdAt) so it stays highlighted when rebound. */
    void setRowSelected(long createdAt) {
        addSeenId(createdAt);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is resolved to a header or empty row before items is touched, so an empty
        // list never reaches items.get. Example: an empty list with alertRows false gives 2, an
        // alert_card_header showing No data. Any other position gives 1 for an Alert and otherwise
        // the default 0, an AlertRecord card.
        if (position == 0) {
            if (showFooter)
                return 2;

            if (showEmpty || items == null || items.isEmpty())
                return alertRows ? 3 : 2;
        }

        return (items.get(position) instanceof Alert) ? 1 : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Reports one row for a null or empty list so the No data row has a place.
        return (items == null || items.isEmpty()) ? 1 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder viewHolder = (ItemViewHolder)holder;
            // Colours are set on every bind, not only for highlighted rows, because recycled
            // holders keep whatever colours a previous row gave them.
            AlertRecord rec = (AlertRecord)items.get(position);

            viewHolder.nameText.setText(rec.notes);
            if (rec.kind > 0) {
                viewHolder.countText.setText(String.valueOf(rec.kind));
                viewHolder.countText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countText.setVisibility(View.GONE);
            }

            int foreColor, backColor;

            // enabledFlag 1 marks the address with (w) and uses dark text on a light background;
            // other values use white text on a transparent one.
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

            // A row selected with setRowSelected keeps the dark grey the row click gave it.
            if (seenIds.containsKey(rec.createdAt)) {
                foreColor = 0xffffffff;
                backColor = 0xFF1F1F1F;
            }

            viewHolder.nameText.setTextColor(foreColor);
            viewHolder.countText.setTextColor(foreColor);
            viewHolder.primaryText.setTextColor(foreColor);
            viewHolder.secondaryText.setTextColor(foreColor);
            viewHolder.tertiaryText.setTextColor(foreColor);
            viewHolder.valueText.setTextColor(foreColor);
            viewHolder.extraText.setTextColor(foreColor);

            LinearLayout ll = (LinearLayout) viewHolder.itemView.findViewById(R.id.row);
            ll.setBackgroundColor(backColor);

            viewHolder.checkBox.setChecked(rec.acknowledged);
            // The tag holds the bound item so onRowCheckChanged can reach it from the checkbox;
            // the click listener is replaced on each bind so it captures this bind's position.
            viewHolder.checkBox.setTag(items.get(position));

            //note: careful manipulating views with listeners attached!
            viewHolder.checkBox.setOnClickListener(v -> onRowCheckChanged(viewHolder, position, v));
        }   else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder)holder;

            // With items present and no footer, the text is left as it was set before.
            if (items != null && !items.isEmpty()) {
                if (showFooter) {
                    viewHolder.headerText.setText(footerText);
                }
            } else {
                viewHolder.headerText.setText("No data");
            }
        } else if (holder instanceof ShotViewHolder) {
            final ShotViewHolder shotHolder = (ShotViewHolder) holder;
            final Alert item = (Alert) items.get(position);
            final String distanceFormat = "%.3f";
            
            // Rounds to tenths, then shows a whole number unless the value lies strictly between 0
            // and 10. Example: lastSeen 4567 gives round(45.67)=46, then 4.6, shown as 4.6"; 12345
            // gives 12.3, shown as 12"; 0 shows 0".
            float elapsed = Math.round(item.lastSeen / 100.0f);
            elapsed = elapsed / 10f;
            String elapsedDisplay = String.format(locale, "%.0f\"", elapsed);
            
            if ((elapsed < 10.0f) && (elapsed > 0.0f)) {
                elapsedDisplay = String.format(locale, "%.1f\"", elapsed);
            }
            
            // Example: duration 2500 in metric shows 2.500; in miles, 1609 gives 0.99978, shown as
            // 1.000.
            final String distanceDisplay = String.format(locale, distanceFormat, (distanceFactor * (double) item.duration));
            final LinearLayout layout = shotHolder.itemView.findViewById(R.id.layout);
            final LinearLayout layoutExt = shotHolder.itemView.findViewById(R.id.layoutExt);
            // The background is set in both branches so a recycled row does not keep an old
            // highlight.
            if (highlighted.containsKey(item.timestamp))
                layout.setBackgroundColor(0xFF1F1F1F);
            else
                layout.setBackgroundColor(Color.TRANSPARENT);
            
            shotHolder.nameView.setText(item.note);
            
            // band 0 shows LASER; any other band is divided by 1000 with three decimals, so 24150
            // gives 24.150, and a selected item gets a J suffix.
            if (item.band == 0) {
                shotHolder.valueView.setText("LASER");
            } else {
                String valueText = String.format(locale, "%.3f", item.band / 1000.0f);
                
                if (item.selected) {
                    valueText += "J";
                }
                
                shotHolder.valueView.setText(valueText);
            }

            shotHolder.timeView.setText(item.shortName);
            
            // With frequency above 0, type -1 gets the band colours without strike-through, and
            // types 0 or 1 get white struck-through text; other type values leave the view's
            // previous colours and flags. A frequency of 0 or less uses band colours without
            // strike-through.
            if (item.frequency > 0) {
                switch (item.type) {
                    case -1:
                        shotHolder.valueView.setTextColor(DisplayUtils.getBandIconColor(item.band));
                        shotHolder.valueView.setBackgroundColor(DisplayUtils.getBandColor(item.band));
                        shotHolder.valueView.setPaintFlags(shotHolder.valueView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                    case 0:
                    case 1:
                        shotHolder.valueView.setTextColor(Color.WHITE);
                        shotHolder.valueView.setBackgroundColor(Color.TRANSPARENT);
                        shotHolder.valueView.setPaintFlags(shotHolder.valueView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                }
            } else {
                shotHolder.valueView.setTextColor(DisplayUtils.getBandIconColor(item.band));
                shotHolder.valueView.setBackgroundColor(DisplayUtils.getBandColor(item.band));
                shotHolder.valueView.setPaintFlags(shotHolder.valueView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Looks up the device by the alert timestamp on every bind; a part number starting
            // with V4 picks the V4 strength icon set, and a missing profile falls back to the
            // other set.
            DeviceInfo profile = JBV1App.primaryDatabase.getDeviceInfo(item.timestamp);
            boolean isV4 = false;
            if (profile != null) {
                String devicePartNumber = profile.getPartNumber();
                if (devicePartNumber.startsWith("V4")) {
                    isV4 = true;
                }
            }

            shotHolder.iconView.setImageResource(DisplayUtils.getStrengthIconRes(item.signalStrength, isV4));
            shotHolder.speedView.setText(elapsedDisplay);
            shotHolder.distanceView.setText(distanceDisplay);
            // Uses the trimmed tag first; a null or blank tag falls back to sourceName, which may
            // itself be null.
            String notes = (item.tag != null) ? item.tag.trim() : null;
            
            if ((notes == null) || notes.isEmpty()) {
                notes = (item.sourceName != null) ? item.sourceName : null;
            }
            
            shotHolder.notesView.setText(notes);
            shotHolder.extraOneView.setText(item.extra);
            shotHolder.extraTwoView.setText(item.iconName);
            
            // Replaced only when the item supplies a drawable; otherwise the layout keeps its
            // existing background.
            if (item.background != null) {
                layoutExt.setBackground(item.background);
            }
            
            shotHolder.checkBox.setChecked(item.highlighted);
            shotHolder.checkBox.setTag(items.get(position));
            // Same flow as onRowCheckChanged but for Alert rows, and it clears headerCheckBox
            // instead of selectAllCheckBox.
            shotHolder.checkBox.setOnClickListener((v) -> {
                Alert taggedAlert = (Alert) shotHolder.checkBox.getTag();
                taggedAlert.highlighted = shotHolder.checkBox.isChecked();

                Alert item2 = (Alert) items.get(position);
                item2.highlighted = shotHolder.checkBox.isChecked();

                if ((headerCheckBox != null) && !taggedAlert.highlighted
                    && headerCheckBox.isChecked()) {
                    headerCheckBox.setChecked(false);
                }

                if (checkboxListener != null) {
                    checkboxListener.onClick();
                }
            });
        } else if (holder instanceof EmptyViewHolder) {
            final EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;

            if ((items == null) || items.isEmpty()) {
                emptyHolder.emptyTextView.setText("No data");
            } else if (showEmpty) {
                emptyHolder.emptyTextView.setText(emptyMessage);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 is the header, 3 the empty message and 1 an alert_row; anything else, including
        // the default 0, is an AlertRecord card.
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_card_header, parent, false);
            return new HeaderViewHolder(itemView);
        }
        if (viewType == 3) {
            View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_empty, parent, false);
            return new EmptyViewHolder(emptyView);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_row, parent, false);
            return new ShotViewHolder(view);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_card_item, parent, false);
        return new ItemViewHolder(v);
    }

    /**
     * setCheckboxListener, setOnCheckChangedListener and setClearSelectionListener all write this
     * one field, so the last call wins.
     */
    public void setCheckboxListener (OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }
    private OnCheckboxClickedListener checkboxListener = null;

    public void setItemClickListener (View.OnClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Call before rows are created; it serves both row kinds.
     */
    public void setRowClickListener(View.OnClickListener listener) {
        // Sets the click listener for both row kinds; only holders built after this call receive
        // it.
        rowClickListener = listener;
        itemClickListener = listener;
    }

    /**
     * The listener runs after a row's checkbox has changed; both names are used by the callers.
     */
    public void setOnCheckChangedListener(OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }

    public void setClearSelectionListener(OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }

    /**
     * Inflated from alert_empty for type 3 at position 0.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView emptyTextView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyTextView = itemView.findViewById(R.id.emptyText);
        }
    }

    /**
     * Holds the Alert row views; the constructor attaches rowClickListener and
     * rowLongClickListener as they are at that moment.
     */
    class ShotViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView notesView;
        protected TextView extraOneView;
        protected TextView extraTwoView;
        protected TextView valueView;
        protected TextView timeView;
        protected ImageView iconView;
        protected TextView speedView;
        protected TextView distanceView;
        protected CheckBox checkBox;          

        public ShotViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.alertMsg);
            valueView = itemView.findViewById(R.id.alertFreq);
            timeView = itemView.findViewById(R.id.alertTime);
            iconView = itemView.findViewById(R.id.alertStrength);
            speedView = itemView.findViewById(R.id.alertSpeed);
            distanceView = itemView.findViewById(R.id.alertDistance);
            checkBox = itemView.findViewById(R.id.alertCheckbox);
            notesView = itemView.findViewById(R.id.tagCol);
            extraOneView = itemView.findViewById(R.id.extraCol1);
            extraTwoView = itemView.findViewById(R.id.extraCol2);
            itemView.setTag(this);
            itemView.setOnClickListener(rowClickListener);
            itemView.setOnLongClickListener(rowLongClickListener);
        }
    }
}

