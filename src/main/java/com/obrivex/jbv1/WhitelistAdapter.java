/*
 * Shows a list of AlertFilter objects in a RecyclerView, or one "No data" placeholder row when the
 * list is null or empty. getItemCount and getItemViewType together produce that single
 * placeholder, and onCreateViewHolder and onBindViewHolder pick the holder type from it. Each
 * bound row writes its checkbox state back into the filter's matchAll, may uncheck a checkbox set
 * with setCheckedBox, and notifies the listener. Set the item click listener before rows are
 * created, because each ItemViewHolder copies it when it is built.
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

public class WhitelistAdapter extends RecyclerView.Adapter {
    private final List items;
    private final LayoutInflater inflater;
    /**
     * Both listeners stay null until their setters run, and each use checks for null or lets a
     * null listener pass.
     */
    private OnCheckboxClickedListener checkboxClickListener = null;
    private View.OnClickListener itemClickListener = null;
    /**
     * Checkbox outside the list that is unchecked whenever any row's matchAll becomes false.
     */
    private CheckBox checkedBox = null;

    public WhitelistAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected TextView emptyText;

        public EmptyViewHolder(View view) {
            super(view);
            this.emptyText = view.findViewById(R.id.empty_text);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView labelView;
        protected TextView primaryText;
        protected TextView secondaryText;
        protected CheckBox checkBox;
        protected TextView infoView;
        protected TextView geofenceView;

        public ItemViewHolder(View view) {
            super(view);
            this.labelView = view.findViewById(R.id.whitelist_uuid_label);
            this.primaryText = view.findViewById(R.id.whitelist_uuid);
            this.secondaryText = view.findViewById(R.id.whitelist_name);
            this.checkBox = view.findViewById(R.id.show_all_checkbox);
            this.infoView = view.findViewById(R.id.whitelist_label);
            this.geofenceView = view.findViewById(R.id.geofence_status);
            view.setTag(this);
            // Uses the listener held at construction time, so holders built before
            // setOnItemClickListener keep the old value, possibly null.
            view.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 2 happens only at position 0 of an empty or null list, which getItemCount
        // reports as one row; every other row keeps the adapter's default type.
        if (position == 0) {
            if (items == null || items.isEmpty()) {
                return 2;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View emptyView = inflater.inflate(R.layout.empty_view, parent, false);
            return new EmptyViewHolder(emptyView);
        }
        View view = inflater.inflate(R.layout.fragment_whitelist_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The cast assumes every element of items is an AlertFilter.
            final AlertFilter filter = (AlertFilter) items.get(position);
            String labelText = null,
                primaryText = null,
                secondaryText = null;
            // Only two criteria are shown: uuid takes precedence and pairs with name, so desc is
            // not shown when uuid is set; name pairs with desc. If no match flag is set, all three
            // texts stay null and the views show nothing.
            if (filter.matchUuid) {
                primaryText = (filter.uuidNegated ? "! " : "") + filter.uuidMode();
                secondaryText = filter.uuidText();
                labelText = "uuid";
                if (filter.matchName) {
                    labelText += "\n+\nname";
                    // The "\n \n" middle line lines up with the "+" line in the label column, so
                    // for a negated name match the primary column reads the uuid mode, a blank
                    // line, then "! " and the name mode.
                    primaryText += "\n \n" + (filter.nameNegated ? "! " : "") + filter.nameMode();
                    String name_text = filter.nameText();
                    if (name_text == null || name_text.isEmpty()) {
                        name_text = "<empty string>";
                    }
                    secondaryText += "\n \n" + name_text;
                }
            } else if (filter.matchName) {
                primaryText = (filter.nameNegated ? "! " : "") + filter.nameMode();
                secondaryText = filter.nameText();
                if (secondaryText == null || secondaryText.isEmpty()) {
                    secondaryText = "<empty string>";
                }
                labelText = "name";
                if (filter.matchDesc) {
                    labelText += "\n+\ndescr";
                    primaryText += "\n \n" + (filter.descNegated ? "! " : "") + filter.descMode();
                    secondaryText += "\n \n" + filter.descText();
                }
            } else if (filter.matchDesc) {
                primaryText = (filter.descNegated ? "! " : "") + filter.descMode();
                secondaryText = filter.descText();
                labelText = "descr";
            }
            itemHolder.labelView.setText(labelText);
            itemHolder.primaryText.setText(primaryText);
            itemHolder.secondaryText.setText(secondaryText);
            itemHolder.infoView.setText(filter.label);
            String geofenceString = null;
            // Always set, including to null, because recycled holders would otherwise keep the
            // previous row's text.
            if (filter.verbose) {
                geofenceString = "GEOFENCED";
            }
            itemHolder.geofenceView.setText(geofenceString);
            itemHolder.checkBox.setChecked(filter.matchAll);
            itemHolder.checkBox.setTag(filter);
            final WhitelistAdapter self = this;
            // The listener is replaced on every bind, so a recycled checkbox always reports the
            // filter it currently shows.
            itemHolder.checkBox.setOnClickListener(v -> self.onCheckboxClicked(filter, itemHolder, v));
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            emptyHolder.emptyText.setText("No data");
        }
    }

    private void onCheckboxClicked(AlertFilter filter, ItemViewHolder itemHolder, View view) {
        // Reads the state after the click has already toggled the box.
        filter.matchAll = itemHolder.checkBox.isChecked();
        // An unchecked item also clears the externally registered checkbox
        if (!filter.matchAll) {
            if (checkedBox != null &&
                    checkedBox.isChecked()
            ) {
                checkedBox.setChecked(false);
            }
        }
        // The listener runs after matchAll has been updated, so it sees the new value.
        if (checkboxClickListener != null) checkboxClickListener.onClick();
    }

    void setCheckedBox(CheckBox box) {
        this.checkedBox = box;
    }

    @Override
    public int getItemCount() {
        // Returns 1 for a null or empty list so the placeholder row is shown.
        return items == null || items.isEmpty() ? 1 : this.items.size();
    }

    public void setOnCheckboxClickedListener(OnCheckboxClickedListener listener) {
        this.checkboxClickListener = listener;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

}
