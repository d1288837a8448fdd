package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Class GeofenceListAdapter
 * Manages data for views in a geofence list.
 */
public class GeofenceListAdapter extends RecyclerView.Adapter {

	// List display items.
	private List items;

	// Click handler.
	private View.OnClickListener clickListener;

	/**
	 * Constructor for an adapter for a recyclerview of geofences<br>
	 *<br>
	 * @param context Not used
	 * @param data The data to be displayed in a recyclerview
	 */
	GeofenceListAdapter(Context context, List data) {
		// The list is kept by reference, not copied. Changes to it show after the adapter is
		// notified.
		items = data;
	}

	@Override
	public int getItemCount() {
		// An empty or null list still reports one row, used for the "No geofences" message.
		if (items == null || items.isEmpty())
			return 1;
		else
			return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// View type 2 marks that placeholder row. onCreateViewHolder uses it to pick the empty
		// layout.
		if (position == 0 && (items == null || items.isEmpty()))
			return 2;
		else
			return super.getItemViewType(position);
	}

	/**
	 * Set the listener for clicking on an item in the list.<br>
	 *<br>
	 * @param itemClickListener Specifies the member to receive clicks.
	 */
	public void setClickListener(View.OnClickListener itemClickListener) {
		clickListener = itemClickListener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// items is read only for geofence rows, which exist only when the list is non-empty.
		if (holder instanceof GeofenceViewHolder) {
			GeofenceViewHolder poiHolder = (GeofenceViewHolder) holder;
			ProfileOverride geofence = (ProfileOverride) items.get(position);

			// Get color band view for item.
			LinearLayout fillView = (LinearLayout) poiHolder.itemView.findViewById(R.id.colorBand);

			// Set text fields.
			poiHolder.nameView.setText(geofence.name);
			String category = geofence.category;
			// The categories "None" and "Current" show as blank.
			poiHolder.status.setText("None".equals(category) || "Current".equals(category) ? "" : category);
			// Zero or negative counts show blank.
			if (geofence.count > 0)
				poiHolder.count.setText(String.valueOf(geofence.count));
			else
				poiHolder.count.setText(null);
			switch (geofence.colorCode) {
				case 1:
					poiHolder.frontMode.setText(JBV1App.upArrow);
					break;
				case 2:
					poiHolder.frontMode.setText(JBV1App.downArrow);
					break;
				default:
					poiHolder.frontMode.setText("");
			}
			switch (geofence.priority) {
				case 1:
					poiHolder.rearMode.setText(JBV1App.upArrow);
					break;
				case 2:
					poiHolder.rearMode.setText(JBV1App.downArrow);
					break;
				default:
					poiHolder.rearMode.setText("");
			}
			// -2 shows blank, 0 shows a down arrow, and other values show as numbers.
			if (geofence.strokeWidth == -2)
				poiHolder.sensitivity.setText("");
			else if (geofence.strokeWidth == 0)
				poiHolder.sensitivity.setText(JBV1App.downArrow);
			else
				poiHolder.sensitivity.setText(String.valueOf(geofence.strokeWidth));
			// -2 shows blank, -1 shows a down arrow, 0 shows "PSL", and other values get a plus
			// sign. For example, 3 shows "+3".
			if (geofence.fillAlpha == -2)
				poiHolder.priority.setText("");
			else if (geofence.fillAlpha == -1)
				poiHolder.priority.setText(JBV1App.downArrow);
			else if (geofence.fillAlpha == 0)
				poiHolder.priority.setText("PSL");
			else
				poiHolder.priority.setText("+" + geofence.fillAlpha);
			switch (geofence.level) {
				case 1:
					poiHolder.typeLabel.setText(JBV1App.upArrow);
					break;
				case 2:
					poiHolder.typeLabel.setText(JBV1App.downArrow);
					break;
				case 3:
					poiHolder.typeLabel.setText(JBV1App.upArrow + "+H");
					break;
				case 4:
					poiHolder.typeLabel.setText(JBV1App.upArrow + "-H");
					break;
				default:
					poiHolder.typeLabel.setText("");
			}

			// Add transparency if disabled.
			if ("Disabled".equals(geofence.extraInfo))
				fillView.setAlpha(0.5f);
			else
				fillView.setAlpha(1.0f);
		} else if (holder instanceof GeofenceListAdapter.EmptyViewHolder)
			((GeofenceListAdapter.EmptyViewHolder) holder).messageView.setText("No geofences");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_message, parent, false);
			return new GeofenceListAdapter.EmptyViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_list_item, parent, false);
			return new GeofenceViewHolder(view);
		}
	}

	static class EmptyViewHolder extends RecyclerView.ViewHolder {

		// Instance variables to hold views.
		protected TextView messageView;

		public EmptyViewHolder(View itemView) {
			super(itemView);
			messageView = (TextView) itemView.findViewById(R.id.message);
		}
	}

	/**
	 * Class GeofenceViewHolder
	 * Holds the views of one geofence row.
	 */
	class GeofenceViewHolder extends RecyclerView.ViewHolder {

		// Instance variables to hold views.
		protected TextView nameView;
		protected TextView status;
		protected TextView count;
		protected TextView priority;
		protected TextView typeLabel;
		protected TextView frontMode;
		protected TextView rearMode;
		protected TextView sensitivity;

		/**
		 * Constructor for holding and reusing views in a recyclerview.<br>
		 *<br>
		 * @param itemView The view to manage
		 */
		public GeofenceViewHolder(View itemView) {
			super(itemView);

			// Locate item views.
			nameView = (TextView) itemView.findViewById(R.id.name);
			status = (TextView) itemView.findViewById(R.id.status);
			count = (TextView) itemView.findViewById(R.id.count);
			frontMode = (TextView) itemView.findViewById(R.id.frontMode);
			rearMode = (TextView) itemView.findViewById(R.id.rearMode);
			sensitivity = (TextView) itemView.findViewById(R.id.sensitivity);
			priority = (TextView) itemView.findViewById(R.id.priority);
			typeLabel = (TextView) itemView.findViewById(R.id.typeLabel);

			// Place tag on item to identify it later.
			itemView.setTag(this);

			// Pass clicks on the row to the adapter's listener.
			itemView.setOnClickListener(clickListener);
		}

	}

}
