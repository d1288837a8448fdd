/*
 * Feeds a RecyclerView with alert rows from a caller-supplied list, or with a single "No data" row
 * when that list is null or empty. getItemCount and getItemViewType create the placeholder by
 * reporting one item of type 2, which onCreateViewHolder inflates from the empty layout.
 * onBindViewHolder then fills whichever holder it receives. A row shows the entry's name,
 * location, description, frequency, a primary and a secondary strength label, and a formatted
 * last-seen time. The click listener must be set before rows are created, because each holder
 * attaches it once in its constructor.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AlertListAdapter extends RecyclerView.Adapter
{
	/**
	 * The caller's list is kept by reference, and every element is cast to AlertEntry when it is
	 * bound.
	 */
	private final List items;
	private final LayoutInflater inflater;
	private View.OnClickListener clickListener = null;

	public AlertListAdapter(Context context, List items)
	{
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 2 marks the placeholder row; real rows keep the superclass default type, which
		// onCreateViewHolder treats as an alert row.
		if (position == 0 && (items == null || items.size() == 0)) return 2;
		return super.getItemViewType(position);
	}

	@Override
	public int getItemCount()
	{
		// Returns 1 for a null or empty list so the placeholder row has a slot; otherwise returns
		// the list size.
		return (items == null || items.size() == 0) ? 1 : items.size();
	}

	/**
	 * Only holders created after this call receive the listener.
	 */
	public void setOnItemClickListener(View.OnClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 2)
		{
			View emptyView = inflater.inflate(R.layout.empty_list_view, parent, false);
			return new EmptyViewHolder(emptyView);
		}
		else
		{
			View itemView = inflater.inflate(R.layout.alertlist_detail, parent, false);
			return new AlertViewHolder(itemView);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof AlertViewHolder)
		{
			AlertViewHolder alertHolder = (AlertViewHolder) holder;
			AlertEntry alert = (AlertEntry) items.get(position);
			alertHolder.titleView.setText(alert.name);
			alertHolder.subtitleView.setText(alert.location);
			alertHolder.detailView.setText(alert.description);
			alertHolder.countView.setText(String.valueOf(alert.frequency));
			String primaryVal = null;
			String secondaryVal = null;
			// priority (single rssi) wins when non-zero. Otherwise the stronger of front and rear goes first
			// and the other becomes secondary, with ties going to front. A null secondary clears
			// that view.
			if (alert.priority != 0)
			{
				primaryVal  = String.valueOf(alert.priority);
			}
			else if (alert.rearStrength != 0 || alert.frontStrength != 0)
			{
				// Example: front 0 and rear 7 gives "R: 7" with no secondary label; front 5 and
				// rear 7 gives "R: 7" then "F: 5".
				if (alert.rearStrength != 0 && alert.frontStrength == 0)
				{
					primaryVal  = "R: " + alert.rearStrength;
				}
				else if (alert.rearStrength == 0)
				{
					primaryVal  = "F: " + alert.frontStrength;
				}
				else if (alert.frontStrength >= alert.rearStrength)
				{
					primaryVal  = "F: " + alert.frontStrength;
					secondaryVal = "R: " + alert.rearStrength;
				}
				else
				{
					primaryVal  = "R: " + alert.rearStrength;
					secondaryVal = "F: " + alert.frontStrength;
				}
			}
			else
			{
				// Reached only when priority, front and rear are all zero, so the label reads "0".
				primaryVal  = String.valueOf(alert.priority);
			}
			alertHolder.primaryBandView.setText(primaryVal);
			alertHolder.secondaryBandView.setText(secondaryVal);
			String timeText = JBV1Util.formatDateTime(alert.lastSeenTime, null);
			alertHolder.timeView.setText(timeText);
		}
		else if (holder instanceof EmptyViewHolder)
		{
			((EmptyViewHolder) holder).emptyText.setText("No data");
		}
	}

	/**
	 * Declared non-static so its constructor can read the adapter's clickListener field.
	 */
	class AlertViewHolder extends RecyclerView.ViewHolder
	{
		protected TextView titleView;
		protected TextView subtitleView;
		protected TextView detailView;
		protected TextView countView;
		protected TextView primaryBandView;
		protected TextView secondaryBandView;
		protected TextView timeView;

		public AlertViewHolder(View view)
		{
			super(view);
			this.titleView = view.findViewById(R.id.cameraName);
			this.subtitleView = view.findViewById(R.id.streetName);
			this.detailView = view.findViewById(R.id.cameraDirection);
			this.countView = view.findViewById(R.id.controlsPane);
			this.primaryBandView = view.findViewById(R.id.cameraTypeIcon);
			this.secondaryBandView = view.findViewById(R.id.statusText2);
			this.timeView = view.findViewById(R.id.speedlimitText);
			// The holder is stored as the view's tag so the shared click listener can find which
			// row was clicked.
			view.setTag(this);
			view.setOnClickListener(clickListener);
		}
	}

	static class EmptyViewHolder extends RecyclerView.ViewHolder
	{
		protected TextView emptyText;

		public EmptyViewHolder(View view)
		{
			super(view);
			this.emptyText = view.findViewById(R.id.empty);
		}
	}
}
