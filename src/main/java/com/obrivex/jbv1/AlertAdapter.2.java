package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Position 0 uses view type 2, the single empty-view row, when the list is null or empty or
 * showEmpty is set. All other rows use type 0.
 */
public class AlertAdapter extends RecyclerView.Adapter {
    
    private final Locale locale = Locale.getDefault();
    private List items;
    private HashMap highlighted;
    private LayoutInflater inflater;
    private double distanceFactor;
    private boolean metric;
    private View.OnLongClickListener rowLongClickListener;
    private View.OnClickListener rowClickListener;
    private String emptyMessage = "";
    private boolean showEmpty = false;
    private String distanceUnit = "Miles";
    private CheckBox headerCheckBox = null;
    private OnCheckboxClickedListener checkboxListener = null;
    private boolean showTimestamp = true;
    boolean rowTapCheckEnabled = false;

    AlertAdapter(Context context, List data, boolean metricMode) {
        inflater = LayoutInflater.from(context);
        items = data;
        metric = metricMode;
        // These are the metre-to-km and metre-to-mile factors applied to item.duration. For
        // example, 1609 × 0.000621371 gives about "1.000" miles.
        distanceFactor = metric ? 0.001 : (0.000621371);
        if (metric) distanceUnit = "km";
        highlighted = new HashMap<Long, Integer>();
        
        // A long press toggles rowTapCheckEnabled. Enabling it also clicks the pressed row's
        // checkbox once. Disabling it leaves the checkbox unchanged.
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
        // Only key presence matters, and keys are stored as Long.
        highlighted.put(id, 0);
    }

    void setHeaderCheckBox(CheckBox input) {
        headerCheckBox = input;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ShotViewHolder) {
            final ShotViewHolder shotHolder = (ShotViewHolder) holder;
            final Alert item = (Alert) items.get(position);
            final String distanceFormat = "%.3f";
            
            // Rounds to tenths: 4567 becomes round(45.67) = 46, then 4.6. A value of 12345 becomes
            // 12.3 and is shown as "12\"".
            float elapsed = Math.round(item.lastSeen / 100.0f);
            elapsed = elapsed / 10f;
            String elapsedDisplay = String.format(locale, "%.0f\"", elapsed);
            
            // One decimal is shown only strictly between 0 and 10. Zero shows "0\"".
            if ((elapsed < 10.0f) && (elapsed > 0.0f)) {
                elapsedDisplay = String.format(locale, "%.1f\"", elapsed);
            }
            
            final String distanceDisplay = String.format(locale, distanceFormat, (distanceFactor * (double) item.duration));
            final LinearLayout layout = shotHolder.itemView.findViewById(R.id.layout);
            final LinearLayout layoutExt = shotHolder.itemView.findViewById(R.id.layoutExt);
            if (highlighted.containsKey(item.timestamp))
                layout.setBackgroundColor(0xFF1F1F1F);
            else
                layout.setBackgroundColor(Color.TRANSPARENT);
            
            shotHolder.nameView.setText(item.note);
            
            if (item.band == 0) {
                shotHolder.valueView.setText("LASER");
            } else {
                // The band is divided by 1000 and shown to three decimals, for example 24150 shows
                // "24.150". "J" is appended when the item is selected.
                String valueText = String.format(locale, "%.3f", item.band / 1000.0f);
                
                if (item.selected) {
                    valueText += "J";
                }
                
                shotHolder.valueView.setText(valueText);
            }

            shotHolder.timeView.setText(item.shortName);
            
            // Type -1 gets band colours, and types 0 and 1 get white struck-through text. Any
            // other type keeps the styling the recycled holder last had.
            if (item.frequency > 0) {
                switch (item.type) {
                    case -1:
                        shotHolder.valueView.setTextColor(DisplayUtils.getBandIconColor(item.band));
                        shotHolder.valueView.setBackgroundColor(DisplayUtils.getBandColor(item.band));
                        shotHolder.valueView.setPaintFlags(0);
                        break;
                    case 0:
                    case 1:
                        shotHolder.valueView.setTextColor(Color.WHITE);
                        shotHolder.valueView.setBackgroundColor(Color.TRANSPARENT);
                        shotHolder.valueView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                }
            } else {
                shotHolder.valueView.setTextColor(DisplayUtils.getBandIconColor(item.band));
                shotHolder.valueView.setBackgroundColor(DisplayUtils.getBandColor(item.band));
                shotHolder.valueView.setPaintFlags(0);
            }

            DeviceInfo profile = JBV1App.primaryDatabase.getDeviceInfo(item.timestamp);
            boolean isV4 = false;
            if (profile != null) {
                String devicePartNumber = profile.getPartNumber();
                // A part number starting with "V4" selects the V4 strength icons. A missing
                // profile counts as not V4.
                if (devicePartNumber.startsWith("V4")) {
                    isV4 = true;
                }
            }

            shotHolder.iconView.setImageResource(DisplayUtils.getStrengthIconRes(item.signalStrength, isV4));
            shotHolder.speedView.setText(elapsedDisplay);
            shotHolder.distanceView.setText(distanceDisplay);
            String notes = (item.tag != null) ? item.tag.trim() : null;
            
            // A null or blank tag falls back to sourceName.
            if ((notes == null) || notes.isEmpty()) {
                notes = (item.sourceName != null) ? item.sourceName : null;
            }
            
            shotHolder.notesView.setText(notes);
            shotHolder.extraOneView.setText(item.extra);
            shotHolder.extraTwoView.setText(item.iconName);
            
            // With no background, the recycled holder keeps its previous one.
            if (item.background != null) {
                layoutExt.setBackground(item.background);
            }
            
            shotHolder.checkBox.setChecked(item.highlighted);
            // The tag holds the alert bound now, so a click updates the alert the holder currently
            // shows.
            shotHolder.checkBox.setTag(items.get(position));
            shotHolder.checkBox.setOnClickListener((v) -> {
                Alert taggedAlert = (Alert) shotHolder.checkBox.getTag();
                taggedAlert.highlighted = shotHolder.checkBox.isChecked();

                // The alert at the position captured at bind time is also updated.
                Alert item2 = (Alert) items.get(position);
                item2.highlighted = shotHolder.checkBox.isChecked();

                // Unchecking any row clears the header checkbox. Checking a row never sets it.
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

            // A null or empty list shows "No data" even when showEmpty is set.
            if ((items == null) || items.isEmpty()) {
                emptyHolder.emptyTextView.setText("No data");
            } else if (showEmpty) {
                emptyHolder.emptyTextView.setText(emptyMessage);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // With showEmpty set, position 0 shows the empty view even though items exist.
            if (showEmpty || (items == null) || items.isEmpty()) {
                return 2;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one row, for the placeholder.
        return ((items == null) || items.isEmpty()) ? 1 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_empty, parent, false);
            return new EmptyViewHolder(emptyView);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_row, parent, false);
        return new ShotViewHolder(view);
    }

    public void setCheckboxListener(OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }

    public void setRowClickListener(View.OnClickListener listener) {
        rowClickListener = listener;
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView emptyTextView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyTextView = itemView.findViewById(R.id.emptyText);
        }
    }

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

        /**
         * The row listeners are captured when the holder is created. Calling setRowClickListener
         * later does not reach existing holders.
         */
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
