/*
 * Binds a list of AlertItem2 rows into a RecyclerView, with room for a header row at position 0.
 * getItemViewType returns view type 2 for the header and the default type for everything else.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it, shifting the
 * position by headerCount to index into items. Click and long-click listeners are handed to each
 * row holder when it is built. Which row fields are filled, and in which colours, depends on
 * whether the alert index is negative and on the highlighted and inverted flags.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AlertListAdapter4 extends RecyclerView.Adapter {

    /**
     * Holds the views of one alert row, and tags the row view with itself so a click listener can
     * get the holder back through View.getTag().
     */
    class AlertViewHolder extends RecyclerView.ViewHolder {

        protected TextView nameText;
        protected TextView valueText;

        protected TextView speedText;
        protected TextView distanceText;

        protected ImageView leftIcon;
        protected ImageView rightIcon;

        protected TextView typeText;

        protected TextView detailText;
        protected TextView extraText;

        protected NoHeightWhenEmptyTextView noteText;

        public AlertViewHolder(View view) {

            super(view);

            nameText = view.findViewById(R.id.nameText);
            valueText = view.findViewById(R.id.valueText);

            speedText = view.findViewById(R.id.speedText);
            distanceText = view.findViewById(R.id.distanceText);

            leftIcon = view.findViewById(R.id.leftIcon);
            rightIcon = view.findViewById(R.id.rightIcon);

            typeText = view.findViewById(R.id.typeText);

            detailText = view.findViewById(R.id.detailText);
            extraText = view.findViewById(R.id.extraText);

            noteText = view.findViewById(R.id.noteText);

            view.setTag(this);

            // The listeners are read here, once per holder, so they must be set before rows are
            // created. A later setItemClickListener or setItemLongClickListener call does not
            // reach holders that already exist, and if nothing was set yet, null is installed.
            view.setOnClickListener(AlertListAdapter4.this.itemClickListener);
            view.setOnLongClickListener(AlertListAdapter4.this.itemLongClickListener);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        protected TextView title;

        public HeaderViewHolder(View view) {

            super(view);

            title = view.findViewById(R.id.header);
        }
    }

    private View.OnClickListener itemClickListener = null;
    private View.OnLongClickListener itemLongClickListener = null;

    private LayoutInflater inflater;

    /**
     * The caller's list, kept by reference rather than copied; getItemCount and onBindViewHolder
     * read it on every call and cast its elements to AlertItem2.
     */
    private List items;

    private String headerText = "";

    private boolean hasHeader = false;
    private boolean showDetails = false;
    private boolean compact;

    /**
     * Number of rows placed before the first item: getItemCount adds it and onBindViewHolder
     * subtracts it from the position.
     */
    private int headerCount = 0;

    @Override
    public int getItemCount() {

        // Example: 3 items with headerCount 1 gives 4 rows, and position 1 binds items.get(0).
        return items.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 can be the header, and only when hasHeader is set. Every other position
        // gets the default type 0, which onCreateViewHolder treats as an alert row.
        if (hasHeader && position == 0) {

            return 2;
        }

        return super.getItemViewType(position);
    }

    AlertListAdapter4(Context context, List items, boolean showDetails, boolean compact) {

        inflater = LayoutInflater.from(context);

        this.items = items;

        this.showDetails = showDetails;
        this.compact = compact;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {

        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(View.OnLongClickListener itemLongClickListener) {

        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof AlertViewHolder) {

            AlertViewHolder alertViewHolder = (AlertViewHolder)holder;

            // Holders are recycled, so every view below is set on each bind, including explicit
            // clears in the negative-index branch; otherwise data from an earlier row would stay
            // visible.
            AlertItem2 item = (AlertItem2)items.get(position - headerCount);

            alertViewHolder.nameText.setText(item.name);

            alertViewHolder.valueText.setText(item.value);
            alertViewHolder.valueText.setPaintFlags(item.paintFlags);

            // A non-negative alert index fills speed, icons and type. A negative one clears them
            // and keeps only distance, detail and extra.
            if (item.alert.index >= 0) {

                alertViewHolder.speedText.setText(item.speed);
                alertViewHolder.distanceText.setText((String.valueOf(item.distance)));

                alertViewHolder.leftIcon.setImageResource(item.leftIconRes);
                alertViewHolder.rightIcon.setImageResource(item.rightIconRes);

                alertViewHolder.typeText.setText(item.type);

                // A non-empty type gets a semi-opaque dark backdrop, and an empty one gets a fully
                // transparent background so no empty box shows.
                if ("".equals(item.type) == false) {

                    alertViewHolder.typeText.setBackgroundColor(0xaa181818);
                } else {

                    alertViewHolder.typeText.setBackgroundColor(0x00000000);
                }

                alertViewHolder.detailText.setText(item.detail);
                alertViewHolder.extraText.setText(item.extra);
            } else {

                alertViewHolder.speedText.setText(null);
                alertViewHolder.distanceText.setText((String.valueOf(item.distance)));

                // Resource id 0 clears the image rather than loading one.
                alertViewHolder.leftIcon.setImageResource(0);
                alertViewHolder.rightIcon.setImageResource(0);

                alertViewHolder.typeText.setText(null);
                alertViewHolder.typeText.setBackgroundColor(0);

                alertViewHolder.detailText.setText(item.detail);
                alertViewHolder.extraText.setText(item.extra);
            }

            if (item.note != null) {

                alertViewHolder.noteText.setText(item.note);
            } else {

                alertViewHolder.noteText.setText(null);
            }

            int nameColor;
            int valueColor;
            int valueBackgroundColor;
            int frequencyColor;

            // Colours are ARGB. A highlighted row is green, and any other row has white text with
            // a red distance. An inverted row draws its value in a darker shade on a light
            // background. A negative index dims everything to 0x90-alpha white with no value
            // background.
            if (item.alert.index >= 0) {

                if (item.highlighted) {

                    nameColor = 0xff00ff00;
                    frequencyColor = 0xff00ff00;

                    if (!item.inverted) {

                        valueColor = 0xff00ff00;
                        valueBackgroundColor = 0x00000000;
                    } else {

                        valueColor = 0xff00aa00;
                        frequencyColor = 0xff00ff00;
                        valueBackgroundColor = 0xfff5f5f5;
                    }
                } else {

                    nameColor = 0xffffffff;
                    frequencyColor = 0xffff0000;

                    if (!item.inverted) {

                        valueColor = 0xffffffff;
                        valueBackgroundColor = 0x00000000;
                    } else {

                        valueColor = 0xff282828;
                        frequencyColor = 0xffff0000;
                        valueBackgroundColor = 0xfff5f5f5;
                    }
                }
            } else {

                nameColor = 0x90ffffff;
                valueColor = 0x90ffffff;
                valueBackgroundColor = 0x00000000;
                frequencyColor = 0x90ffffff;
            }

            alertViewHolder.nameText.setTextColor(nameColor);

            alertViewHolder.valueText.setTextColor(valueColor);
            alertViewHolder.valueText.setBackgroundColor(valueBackgroundColor);

            // The distance text takes frequencyColor, while detail, extra and note follow the name
            // colour.
            alertViewHolder.distanceText.setTextColor(frequencyColor);
            alertViewHolder.detailText.setTextColor(nameColor);
            alertViewHolder.extraText.setTextColor(nameColor);

            alertViewHolder.noteText.setTextColor(nameColor);
        } else if (holder instanceof AlertListAdapter4.HeaderViewHolder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;

            headerViewHolder.title.setText(this.headerText);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 2 comes only from the header case in getItemViewType.
        if (viewType == 2) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_list_header, parent, false);

            return new AlertListAdapter4.HeaderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_list_row, parent, false);

        return new AlertListAdapter4.AlertViewHolder(view);
    }
}
