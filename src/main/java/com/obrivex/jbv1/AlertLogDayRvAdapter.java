/*
 * Feeds a RecyclerView with one day's alert rows, or a single label row reading "No data" when the
 * list is null or empty. Each bound row shows time, frequency or LASER, frequency delta, a
 * strength icon, elapsed seconds and distance, and strikes through locked-out frequencies. Row
 * checkboxes write their state back into the AlertRow objects, uncheck an outside select-all box
 * when a row is deselected, and notify an optional listener. IDs added through addSelectedId
 * darken their rows. The row click listener must be set before holders are created, because each
 * holder picks it up in its constructor.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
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

public class AlertLogDayRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AlertRow> alerts;
    private String classificationText = "";
    private boolean showClassificationHeader = false;
    private HashMap<Long, Integer> selectedIds;
    private View.OnClickListener rowClickListener;
    private View.OnLongClickListener rowLongClickListener;
    private CheckBox selectAllBox = null;
    private OnCheckboxClickedListener checkboxListener = null;
  private boolean metric;
  private double distanceFactor;

    AlertLogDayRvAdapter(Context c, List<AlertRow> a, boolean m) {
        LayoutInflater.from(c);
        alerts = a;
        metric = m;
        // Converts meters to kilometers or miles; for example 1609 m times 0.000621371 gives about
        // 1.000 mile.
        distanceFactor = metric ? 0.001 : 0.000621371;
        selectedIds = new HashMap<>();
        Context context = c;
        // The context is captured so the long-click handler can show its toasts.
        rowLongClickListener = view -> handleRowLongClick(context, view);
    }

    boolean tapCheckEnabled = false;
    /**
     * Each long press flips tapCheckEnabled; when it turns on, the pressed row's checkbox is
     * clicked, which toggles that row through handleCheckboxClick. Returning true consumes the
     * long press so no ordinary click follows it.
     */
    private boolean handleRowLongClick(Context context, View view) {
        tapCheckEnabled = !tapCheckEnabled; // toggle value
        if (!tapCheckEnabled) {
            Toast.makeText(context, "Row tap check DISABLED", Toast.LENGTH_SHORT).show();
        } else {
            CheckBox cb = view.findViewById(R.id.cbSelected);
            cb.performClick();
            Toast.makeText(context, "Row tap check ENABLED", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * The checkbox tag holds the same AlertRow as alerts.get(position), set at bind time, so both
     * assignments update one object. Deselecting any row unchecks the select-all box so it no
     * longer claims every row is selected.
     */
    private void handleCheckboxClick(DayRowHolder holder, int position, View v) {
        AlertRow alertRow = (AlertRow) holder.checkBox.getTag();
        alertRow.selected = holder.checkBox.isChecked();
        alerts.get(position).selected = holder.checkBox.isChecked();
        if (!alertRow.selected) {
            if (selectAllBox != null && selectAllBox.isChecked())
                selectAllBox.setChecked(false);
        }

        if (checkboxListener != null)
            checkboxListener.onClick();
    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one item so the "No data" label row can appear.
        if (alerts == null || alerts.size() == 0)
            return 1;
        return alerts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 selects the label layout in onCreateViewHolder; every other position gets the
        // default type and a day row.
        if (position == 0 && (showClassificationHeader ||
                alerts == null || alerts.size() == 0))
            return 2;
        return super.getItemViewType(position);
    }

    class DayRowHolder extends RecyclerView.ViewHolder {
        protected TextView timeText;
        protected TextView freqText;
        protected TextView freqDeltaText;
        protected ImageView strengthIcon;
        protected TextView etText;
        protected TextView distanceText;
        protected CheckBox checkBox;

        public DayRowHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvTime);
            freqText = itemView.findViewById(R.id.tvFreq);
            freqDeltaText = itemView.findViewById(R.id.tvFreqDelta);
            strengthIcon = itemView.findViewById(R.id.ivStrength);
            etText = itemView.findViewById(R.id.tvET);
            distanceText = itemView.findViewById(R.id.tvDistance);
            checkBox = itemView.findViewById(R.id.cbSelected);
            // Storing the holder as the view's tag lets a click listener get back to the holder
            // from the clicked view.
            itemView.setTag(this);
            // Read once here, so a listener set after this holder exists never reaches it.
            itemView.setOnClickListener(rowClickListener);
            itemView.setOnLongClickListener(rowLongClickListener);
        }
    }

    class ClassificationHolder extends RecyclerView.ViewHolder {
        protected TextView classificationLabel;

        public ClassificationHolder(View itemView) {
            super(itemView);
            classificationLabel = itemView.findViewById(R.id.tvClassification);
        }
    }

    void addSelectedId(long alertId) {
        // Only key presence matters; onBindViewHolder checks containsKey and ignores the value.
        selectedIds.put(alertId, 0);
    }

    void setSelectAllBox(CheckBox cb) {
        selectAllBox = cb;
    }

    public void setCheckboxListener(OnCheckboxClickedListener listener) {
        checkboxListener = listener;
    }

    public void setRowClickListener(View.OnClickListener listener) {
        rowClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder absHolder, int position) {
        if (absHolder instanceof DayRowHolder) {
            DayRowHolder holder = (DayRowHolder) absHolder;
            final AlertRow a = alerts.get(position);
            // Rounds to tenths of a second: 12345 ms gives round(123.45) = 123, then 12.3. Values
            // above 0 and below 10 show one decimal, such as 4.5", others whole seconds, so 12.3
            // shows as 12".
            float et = (float) Math.round(a.elapsedMs / 100.0f) / 10;
            String etText = et < 10 && et > 0 ? String.format(Locale.US, "%.1f\"", et) :
                    String.format(Locale.US, "%.0f\"", et);
            double miles = distanceFactor * a.distanceMeters;
            String distanceText = String.format(Locale.US, "%.3f", miles);
            LinearLayout row = holder.itemView.findViewById(R.id.llRow);
            LinearLayout gradient = holder.itemView.findViewById(R.id.llGradient);

            // Both branches set a color because recycled views keep the previous row's background.
            if (selectedIds.containsKey(a.id))
                row.setBackgroundColor(0xFF1F1F1F);
            else
                row.setBackgroundColor(0x00000000);

            holder.timeText.setText(a.timeText);
            // A zero frequency marks a laser alert; otherwise the value is divided by 1000, so
            // 24150 shows as 24.150.
            if (a.frequency == 0)
                holder.freqText.setText("LASER");
            else
                holder.freqText.setText(String.format(Locale.US, "%.3f", a.frequency / 1000.0f));
            holder.freqDeltaText.setText(a.freqDeltaText);
            // Lockout type -1 keeps the normal frequency colors, while types 0 and 1 show white
            // struck-through text on a transparent background.
            if (a.lockoutId > 0) {
                switch (a.lockoutType) {
                    case -1:
                        holder.freqText.setTextColor(AlertFormat.getFrequencyTextColor(a.frequency));
                        holder.freqText.setBackgroundColor(AlertFormat.getFrequencyBackgroundColor(a.frequency));
                        // Clearing the strike-through flag removes a strike-through left by an earlier
                        // lockout binding of this recycled view.
                        holder.freqText.setPaintFlags(holder.freqText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                    case 0:
                    case 1:
                        holder.freqText.setTextColor(0xffffffff);
                        holder.freqText.setBackgroundColor(0x00000000);
                        holder.freqText.setPaintFlags(holder.freqText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                }
            } else {
                holder.freqText.setTextColor(AlertFormat.getFrequencyTextColor(a.frequency));
                holder.freqText.setBackgroundColor(AlertFormat.getFrequencyBackgroundColor(a.frequency));
                holder.freqText.setPaintFlags(holder.freqText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // The device record is looked up in the database on every bind; a model name starting
            // with "V4" selects the V4 icon set.
            DeviceInfo d = JBV1App.primaryDatabase.getDeviceInfo(a.id);
            boolean isV4 = false;
            if (d != null && d.getModelName().startsWith("V4"))
                isV4 = true;

            holder.strengthIcon.setImageResource(AlertFormat.getStrengthIconResource(a.strength, isV4));
            holder.etText.setText(etText);
            holder.distanceText.setText(distanceText);
            holder.checkBox.setChecked(a.selected);
            // The tag gives handleCheckboxClick the row this checkbox belongs to.
            holder.checkBox.setTag(alerts.get(position));
            // The listener is set again on each bind so it captures this holder and the current
            // position, not those of an earlier binding.
            holder.checkBox.setOnClickListener(view -> handleCheckboxClick(holder, position, view));

            // Clearing the background when there is none stops a recycled view from showing
            // another row's card gradient.
            if (a.cardBackground != null)
                gradient.setBackground(a.cardBackground);
            else
                gradient.setBackground(null);
        } else if (absHolder instanceof ClassificationHolder) {
            ClassificationHolder holder = (ClassificationHolder) absHolder;
            // An empty list shows "No data"; the classification text is shown only when the header
            // flag is set.
            if (alerts == null || alerts.size() == 0) {
                holder.classificationLabel.setText("No data");
            } else if (showClassificationHeader) {
                holder.classificationLabel.setText(classificationText);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_log_alert_rv_classification,
                    parent, false);
            holder = new ClassificationHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_log_day_row,
                    parent, false);
            holder = new DayRowHolder(view);
        }
        return holder;
    }

    /**
     * Takes no arguments; it only signals that some row's checkbox was clicked.
     */
    interface OnCheckboxClickedListener {
        void onClick();
    }
}
