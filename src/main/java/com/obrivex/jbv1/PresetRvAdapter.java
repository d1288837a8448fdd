/*
 * Binds a list of PresetItem rows to a RecyclerView, each with a title, an optional description, a
 * selection checkbox and, when showIcons is true, ten toggle icons. A null or empty list yields
 * one placeholder row of view type 2. Tapping a row clicks its checkbox; the checkbox and each
 * settable icon write straight into the bound PresetItem and then report to the
 * OnCheckboxClickedListener with code 0 for the checkbox or 1 to 10 for the icons. showIcons and
 * the long-click listener are read when holders are created, so set them before the list is first
 * laid out.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PresetRvAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Kept by reference, so changes to its PresetItem objects are visible to the caller; elements
     * are cast to PresetItem when bound.
     */
    private final List items;
    /**
     * Assigned in the constructor and handed to every row view, where it forwards the tap to that
     * row's checkbox.
     */
    private View.OnClickListener clickListener;
    /**
     * Read only when a PresetViewHolder is constructed, so changing it later leaves existing rows
     * with the old listener; it starts as null.
     */
    private View.OnLongClickListener longClickListener;
    private String title = "";
    private boolean expanded = false;
    private boolean enabled = true;
    /**
     * Chooses the layout in onCreateViewHolder, decides whether the holder looks up the ten icon
     * views, and decides whether onBindViewHolder touches them; keep it unchanged once holders
     * exist.
     */
    private boolean showIcons = false;
    /**
     * Looked up at click time, so replacing it takes effect at once; when null, clicks still
     * update the items but nothing is told.
     */
    private OnCheckboxClickedListener checkboxListener = null;
    /**
     * External checkbox that this adapter only ever unchecks, never checks.
     */
    private CheckBox selectedCheckBox = null;

    PresetRvAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        // Built once per adapter and shared by all rows.
        this.clickListener = v -> {
            clickCheckbox(v);
        };
    }

    /**
     * Finds R.id.enabled inside the tapped row and calls performClick, which toggles the CheckBox
     * and runs its click listener, so a row tap reaches onCheckboxClicked just like a direct
     * checkbox tap. A row without that view ignores the tap.
     */
    private static void clickCheckbox(View view) {
        CheckBox cb = view.findViewById(R.id.enabled);
        if (cb != null) {
            cb.performClick();
        }
    }

    /**
     * Reads the PresetItem from the checkbox tag set in onBindViewHolder, copies the checked state
     * into item.selected, then reports code 0.
     */
    private void onCheckboxClicked(PresetViewHolder holder, View v) {
        final PresetItem item = (PresetItem) holder.checkBox.getTag();
        item.selected = holder.checkBox.isChecked();
        // Unchecking any row also clears the external selectedCheckBox if it is checked; checking
        // a row leaves that checkbox as it is.
        if (!item.selected) {
            if (selectedCheckBox != null && selectedCheckBox.isChecked()) {
                selectedCheckBox.setChecked(false);
            }
        }
        // Called after item.selected has already been updated, so the listener sees the new state.
        if (checkboxListener != null) {
            checkboxListener.onClick(0, item);
        }
    }

    /**
     * Flips option1On on the bound item and redraws only this icon. The tint is the same orange in
     * both states, so only the drawable shows the state. Reports code 1 after the flip; the
     * adapter is not notified, so the row is not rebound.
     */
    private void toggleOption1(PresetItem item, PresetViewHolder holder, View v) {
        item.option1On = !item.option1On;
        if (item.option1On) {
            holder.option1Icon.setImageResource(R.drawable.ic_thumb_up_active);
            holder.option1Icon.setColorFilter(0xfff08000);
        } else {
            holder.option1Icon.setImageResource(R.drawable.ic_thumb_up_inactive);
            holder.option1Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(1, item);
        }
    }

    /**
     * Flips option2On and swaps between the volume drawables, reporting code 2; like every toggle,
     * it runs only from a listener set while option2Set was non-null.
     */
    private void toggleOption2(PresetItem item, PresetViewHolder holder, View v) {
        item.option2On = !item.option2On;
        if (item.option2On) {
            holder.option2Icon.setImageResource(R.drawable.ic_volume_active);
            holder.option2Icon.setColorFilter(0xfff08000);
        } else {
            holder.option2Icon.setImageResource(R.drawable.ic_volume_inactive);
            holder.option2Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(2, item);
        }
    }

    /**
     * Band drawables for option3On, code 3; the PresetItem is changed in place, so the caller's
     * list holds the new value.
     */
    private void toggleOption3(PresetItem item, PresetViewHolder holder, View v) {
        item.option3On = !item.option3On;
        if (item.option3On) {
            holder.option3Icon.setImageResource(R.drawable.ic_band_active);
            holder.option3Icon.setColorFilter(0xfff08000);
        } else {
            holder.option3Icon.setImageResource(R.drawable.ic_band_inactive);
            holder.option3Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(3, item);
        }
    }

    /**
     * Mute drawables for option4On, code 4; the listener is called after the flip, so it reads the
     * new state from the item.
     */
    private void toggleOption4(PresetItem item, PresetViewHolder holder, View v) {
        item.option4On = !item.option4On;
        if (item.option4On) {
            holder.option4Icon.setImageResource(R.drawable.ic_mute_active);
            holder.option4Icon.setColorFilter(0xfff08000);
        } else {
            holder.option4Icon.setImageResource(R.drawable.ic_mute_inactive);
            holder.option4Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(4, item);
        }
    }

    /**
     * Ka drawables for option5On, code 5; tapping twice restores the original value and reports
     * code 5 both times.
     */
    private void toggleOption5(PresetItem item, PresetViewHolder holder, View v) {
        item.option5On = !item.option5On;
        if (item.option5On) {
            holder.option5Icon.setImageResource(R.drawable.ic_ka_active);
            holder.option5Icon.setColorFilter(0xfff08000);
        } else {
            holder.option5Icon.setImageResource(R.drawable.ic_ka_inactive);
            holder.option5Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(5, item);
        }
    }

    /**
     * K drawables for option6On, code 6; the redraw touches only this icon, not the checkbox or
     * the other options.
     */
    private void toggleOption6(PresetItem item, PresetViewHolder holder, View v) {
        item.option6On = !item.option6On;
        if (item.option6On) {
            holder.option6Icon.setImageResource(R.drawable.ic_k_active);
            holder.option6Icon.setColorFilter(0xfff08000);
        } else {
            holder.option6Icon.setImageResource(R.drawable.ic_k_inactive);
            holder.option6Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(6, item);
        }
    }

    /**
     * X drawables for option7On, code 7; item.selected is left alone, so toggling an option
     * neither selects nor deselects the row.
     */
    private void toggleOption7(PresetItem item, PresetViewHolder holder, View v) {
        item.option7On = !item.option7On;
        if (item.option7On) {
            holder.option7Icon.setImageResource(R.drawable.ic_x_active);
            holder.option7Icon.setColorFilter(0xfff08000);
        } else {
            holder.option7Icon.setImageResource(R.drawable.ic_x_inactive);
            holder.option7Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(7, item);
        }
    }

    /**
     * Laser drawables for option8On, code 8; with no listener set, the flip still happens and is
     * simply not reported.
     */
    private void toggleOption8(PresetItem item, PresetViewHolder holder, View v) {
        item.option8On = !item.option8On;
        if (item.option8On) {
            holder.option8Icon.setImageResource(R.drawable.ic_laser_active);
            holder.option8Icon.setColorFilter(0xfff08000);
        } else {
            holder.option8Icon.setImageResource(R.drawable.ic_laser_inactive);
            holder.option8Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(8, item);
        }
    }

    /**
     * Magnet drawables for option9On, code 9.
     */
    private void toggleOption9(PresetItem item, PresetViewHolder holder, View v) {
        item.option9On = !item.option9On;
        if (item.option9On) {
            holder.option9Icon.setImageResource(R.drawable.ic_magnet_active);
            holder.option9Icon.setColorFilter(0xfff08000);
        } else {
            holder.option9Icon.setImageResource(R.drawable.ic_magnet_inactive);
            holder.option9Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(9, item);
        }
    }

    /**
     * Hole drawables for option10On, code 10, the highest code the listener can receive.
     */
    private void toggleOption10(PresetItem item, PresetViewHolder holder, View v) {
        item.option10On = !item.option10On;
        if (item.option10On) {
            holder.option10Icon.setImageResource(R.drawable.ic_hole_active);
            holder.option10Icon.setColorFilter(0xfff08000);
        } else {
            holder.option10Icon.setImageResource(R.drawable.ic_hole_inactive);
            holder.option10Icon.setColorFilter(0xfff08000);
        }
        if (checkboxListener != null) {
            checkboxListener.onClick(10, item);
        }
    }

    /**
     * Only the reference is kept; onCheckboxClicked may later call setChecked(false) on it, and
     * null turns that behaviour off.
     */
    void setSelectedCheckBox(CheckBox checkBox) {
        this.selectedCheckBox = checkBox;
    }

    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    public void setCheckboxListener(OnCheckboxClickedListener listener) {
        this.checkboxListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    /**
     * item is the source code, 0 for the checkbox or 1 to 10 for the toggled option icon; preset
     * is the affected PresetItem with its field already updated.
     */
    interface OnCheckboxClickedListener {
        void onClick(int item, PresetItem preset);
    }

    @Override
    public int getItemCount() {
        // A null or empty list still reports one row so the placeholder can appear: 0 items gives
        // 1, and 3 items gives 3.
        return items == null || items.size() == 0 ? 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the placeholder row gets type 2; every other position falls through to the default
        // type, which onCreateViewHolder treats as a preset row.
        if (position == 0 && (items == null || items.size() == 0)) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
        // Dispatches on the holder class rather than the view type, matching the two holders
        // onCreateViewHolder can return.
        if (holder1 instanceof PresetViewHolder) {
            PresetViewHolder holder = (PresetViewHolder) holder1;
            // Requires every element to be a PresetItem, because the raw List is cast here.
            PresetItem item = (PresetItem) items.get(position);
            holder.titleView.setText(item.getTitle());
            // The description view may be missing from the inflated layout, so it is set only when
            // found.
            if (holder.subtitleView != null) {
                holder.subtitleView.setText(item.getDescription());
            }

            // The icon fields are non-null only when the holder was built with showIcons true, so
            // this flag must match the one used at creation.
            if (showIcons) {
                // An option becomes clickable only when its set field is non-null (checkboxSet for
                // option 1). Otherwise the icon is tinted 0xff505050, shows its inactive drawable
                // and drops any earlier listener.
                if (item.checkboxSet != null) {
                    if (item.option1On) {
                        holder.option1Icon.setImageResource(R.drawable.ic_thumb_up_active);
                        holder.option1Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option1Icon.setImageResource(R.drawable.ic_thumb_up_inactive);
                        holder.option1Icon.setColorFilter(0xfff08000);
                    }
                    holder.option1Icon.setVisibility(View.VISIBLE);
                    // The lambda captures this bind's item and holder; rebinding a recycled holder
                    // replaces it, so a tap always toggles the item currently shown.
                    holder.option1Icon.setOnClickListener((v) -> {
                        toggleOption1(item, holder, v);
                    });
                    holder.option1Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option1Icon.setImageResource(R.drawable.ic_thumb_up_inactive);
                    // Clearing the listener matters for recycled holders, which could otherwise
                    // still toggle the previous item's option.
                    holder.option1Icon.setOnClickListener(null);
                    holder.option1Icon.setColorFilter(0xff505050);
                }
                if (item.option2Set != null) {
                    if (item.option2On) {
                        holder.option2Icon.setImageResource(R.drawable.ic_volume_active);
                        holder.option2Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option2Icon.setImageResource(R.drawable.ic_volume_inactive);
                        holder.option2Icon.setColorFilter(0xfff08000);
                    }
                    holder.option2Icon.setVisibility(View.VISIBLE);
                    holder.option2Icon.setOnClickListener((v) -> {
                        toggleOption2(item, holder, v);
                    });
                    holder.option2Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option2Icon.setImageResource(R.drawable.ic_volume_inactive);
                    holder.option2Icon.setOnClickListener(null);
                    holder.option2Icon.setColorFilter(0xff505050);
                }
                // Options 3 to 10 repeat this block, each with its own Set field, On flag,
                // drawable pair and toggle method, so a change to one block usually needs the same
                // change in the others.
                if (item.option3Set != null) {
                    if (item.option3On) {
                        holder.option3Icon.setImageResource(R.drawable.ic_band_active);
                        holder.option3Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option3Icon.setImageResource(R.drawable.ic_band_inactive);
                        holder.option3Icon.setColorFilter(0xfff08000);
                    }
                    holder.option3Icon.setVisibility(View.VISIBLE);
                    holder.option3Icon.setOnClickListener((v) -> {
                        toggleOption3(item, holder, v);
                    });
                    holder.option3Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option3Icon.setImageResource(R.drawable.ic_band_inactive);
                    holder.option3Icon.setOnClickListener(null);
                    holder.option3Icon.setColorFilter(0xff505050);
                }
                if (item.option4Set != null) {
                    if (item.option4On) {
                        holder.option4Icon.setImageResource(R.drawable.ic_mute_active);
                        holder.option4Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option4Icon.setImageResource(R.drawable.ic_mute_inactive);
                        holder.option4Icon.setColorFilter(0xfff08000);
                    }
                    holder.option4Icon.setVisibility(View.VISIBLE);
                    holder.option4Icon.setOnClickListener((v) -> {
                        toggleOption4(item, holder, v);
                    });
                    holder.option4Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option4Icon.setImageResource(R.drawable.ic_mute_inactive);
                    holder.option4Icon.setOnClickListener(null);
                    holder.option4Icon.setColorFilter(0xff505050);
                }
                // The On flag picks only the drawable; the tint stays orange while the option is
                // settable and turns grey only when its Set field is null.
                if (item.option5Set != null) {
                    if (item.option5On) {
                        holder.option5Icon.setImageResource(R.drawable.ic_ka_active);
                        holder.option5Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option5Icon.setImageResource(R.drawable.ic_ka_inactive);
                        holder.option5Icon.setColorFilter(0xfff08000);
                    }
                    holder.option5Icon.setVisibility(View.VISIBLE);
                    holder.option5Icon.setOnClickListener((v) -> {
                        toggleOption5(item, holder, v);
                    });
                    holder.option5Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option5Icon.setImageResource(R.drawable.ic_ka_inactive);
                    holder.option5Icon.setOnClickListener(null);
                    holder.option5Icon.setColorFilter(0xff505050);
                }
                if (item.option6Set != null) {
                    if (item.option6On) {
                        holder.option6Icon.setImageResource(R.drawable.ic_k_active);
                        holder.option6Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option6Icon.setImageResource(R.drawable.ic_k_inactive);
                        holder.option6Icon.setColorFilter(0xfff08000);
                    }
                    holder.option6Icon.setVisibility(View.VISIBLE);
                    holder.option6Icon.setOnClickListener((v) -> {
                        toggleOption6(item, holder, v);
                    });
                    holder.option6Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option6Icon.setImageResource(R.drawable.ic_k_inactive);
                    holder.option6Icon.setOnClickListener(null);
                    holder.option6Icon.setColorFilter(0xff505050);
                }
                if (item.option7Set != null) {
                    if (item.option7On) {
                        holder.option7Icon.setImageResource(R.drawable.ic_x_active);
                        holder.option7Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option7Icon.setImageResource(R.drawable.ic_x_inactive);
                        holder.option7Icon.setColorFilter(0xfff08000);
                    }
                    holder.option7Icon.setVisibility(View.VISIBLE);
                    holder.option7Icon.setOnClickListener((v) -> {
                        toggleOption7(item, holder, v);
                    });
                    holder.option7Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option7Icon.setImageResource(R.drawable.ic_x_inactive);
                    holder.option7Icon.setOnClickListener(null);
                    holder.option7Icon.setColorFilter(0xff505050);
                }
                if (item.option8Set != null) {
                    if (item.option8On) {
                        holder.option8Icon.setImageResource(R.drawable.ic_laser_active);
                        holder.option8Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option8Icon.setImageResource(R.drawable.ic_laser_inactive);
                        holder.option8Icon.setColorFilter(0xfff08000);
                    }
                    holder.option8Icon.setVisibility(View.VISIBLE);
                    holder.option8Icon.setOnClickListener((v) -> {
                        toggleOption8(item, holder, v);
                    });
                    holder.option8Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option8Icon.setImageResource(R.drawable.ic_laser_inactive);
                    holder.option8Icon.setOnClickListener(null);
                    holder.option8Icon.setColorFilter(0xff505050);
                }
                if (item.option9Set != null) {
                    if (item.option9On) {
                        holder.option9Icon.setImageResource(R.drawable.ic_magnet_active);
                        holder.option9Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option9Icon.setImageResource(R.drawable.ic_magnet_inactive);
                        holder.option9Icon.setColorFilter(0xfff08000);
                    }
                    holder.option9Icon.setVisibility(View.VISIBLE);
                    holder.option9Icon.setOnClickListener((v) -> {
                        toggleOption9(item, holder, v);
                    });
                    holder.option9Icon.setVisibility(View.VISIBLE);
                } else {
                    holder.option9Icon.setImageResource(R.drawable.ic_magnet_inactive);
                    holder.option9Icon.setOnClickListener(null);
                    holder.option9Icon.setColorFilter(0xff505050);
                }
                if (item.option10Set != null) {
                    if (item.option10On) {
                        holder.option10Icon.setImageResource(R.drawable.ic_hole_active);
                        holder.option10Icon.setColorFilter(0xfff08000);
                    } else {
                        holder.option10Icon.setImageResource(R.drawable.ic_hole_inactive);
                        holder.option10Icon.setColorFilter(0xfff08000);
                    }
                    holder.option10Icon.setVisibility(View.VISIBLE);
                    holder.option10Icon.setOnClickListener((v) -> {
                        toggleOption10(item, holder, v);
                    });
                    holder.option10Icon.setVisibility(View.VISIBLE);
                } else {
                    // When the option is not settable it shows the inactive drawable in grey
                    // whatever option10On holds.
                    holder.option10Icon.setImageResource(R.drawable.ic_hole_inactive);
                    holder.option10Icon.setOnClickListener(null);
                    holder.option10Icon.setColorFilter(0xff505050);
                }
            }
            // setChecked does not run the OnClickListener, so binding restores the state without
            // reporting a click.
            holder.checkBox.setChecked(item.selected);
            // onCheckboxClicked reads the item back from this tag, so it must be set on every
            // bind.
            holder.checkBox.setTag(items.get(position));
            // A fresh listener on each bind ties the checkbox to the current holder, and since the
            // tag supplies the item, the result stays correct after recycling.
            holder.checkBox.setOnClickListener((v) -> onCheckboxClicked(holder, v));
        } else if (holder1 instanceof EmptyViewHolder) {
            EmptyViewHolder holder = (EmptyViewHolder) holder1;
            // The placeholder text is fixed and does not depend on items.
            holder.label.setText("No settings");
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType 2 comes only from getItemViewType, for the placeholder row.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false);
            return new EmptyViewHolder(view);
        }
        // The layout follows showIcons at creation time, and PresetViewHolder reads the same flag
        // to decide whether to look up the icons.
        View view = LayoutInflater.from(parent.getContext()).inflate(showIcons ? R.layout.preset_item_with_icons : R.layout.preset_item, parent, false);
        return new PresetViewHolder(view);
    }

    /**
     * Holds the label of the placeholder row; it is static because it needs no adapter state.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        protected TextView label;

        public EmptyViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
        }
    }

    /**
     * Not static because it reads the adapter's showIcons, clickListener and longClickListener.
     */
    class PresetViewHolder extends RecyclerView.ViewHolder {

        /**
         * R.id.enabled, the same id clickCheckbox finds when the row is tapped.
         */
        protected CheckBox checkBox;
        protected TextView titleView;
        /**
         * May be null when the layout lacks R.id.description, which onBindViewHolder checks for.
         */
        protected TextView subtitleView;
        /**
         * The ten icon fields stay null unless showIcons was true when this holder was built.
         */
        protected ImageView option1Icon;
        protected ImageView option2Icon;
        protected ImageView option3Icon;
        protected ImageView option4Icon;
        protected ImageView option5Icon;
        protected ImageView option6Icon;
        protected ImageView option7Icon;
        protected ImageView option8Icon;
        protected ImageView option9Icon;
        protected ImageView option10Icon;

        public PresetViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.enabled);
            titleView = view.findViewById(R.id.title);
            subtitleView = view.findViewById(R.id.description);
            if (showIcons) {
                option1Icon = view.findViewById(R.id.option1);
                option2Icon = view.findViewById(R.id.option2);
                option3Icon = view.findViewById(R.id.option3);
                option4Icon = view.findViewById(R.id.option4);
                option5Icon = view.findViewById(R.id.option5);
                option6Icon = view.findViewById(R.id.option6);
                option7Icon = view.findViewById(R.id.option7);
                option8Icon = view.findViewById(R.id.option8);
                option9Icon = view.findViewById(R.id.option9);
                option10Icon = view.findViewById(R.id.option10);
            }
            // The row view carries its holder as its tag.
            view.setTag(this);
            // Row taps go through clickListener to the checkbox, so tapping anywhere on the row
            // toggles selection.
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
        }
    }


}
