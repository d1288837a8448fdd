/*
 * Shows a list of alert entries in a RecyclerView, one alert_entry_item row each.
 * onCreateViewHolder inflates a row and wraps it in an AlertViewHolder, which looks up its six
 * text fields once. onBindViewHolder then fills those fields from the entry at the given position,
 * turning front and rear strengths into short labels.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AlertEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final LayoutInflater inflater;
	/**
	 * Raw list kept as passed in, with each element cast to AlertEntry when bound; it may be null,
	 * which getItemCount treats as empty.
	 */
	private final List items;

	static class AlertViewHolder extends RecyclerView.ViewHolder {

		protected TextView titleView;
		protected TextView detailView;
		protected TextView infoView;
		protected TextView speedView;
		protected TextView primaryValueView;
		protected TextView secondaryValueView;

		public AlertViewHolder(View itemView)
		{
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.titleName);
			this.detailView = (TextView) itemView.findViewById(R.id.titleLocation);
			this.infoView = (TextView) itemView.findViewById(R.id.titleDate);
			this.speedView = (TextView) itemView.findViewById(R.id.titleAngle);
			this.primaryValueView = (TextView) itemView.findViewById(R.id.titleVotes);
			this.secondaryValueView = (TextView) itemView.findViewById(R.id.titleExtra);
			// Stores the holder as the row view's tag, so code holding only the view can get the
			// holder back.
			itemView.setTag(this);
		}
	}

	AlertEntryAdapter(Context context, List alertList)
	{
		this.inflater = LayoutInflater.from(context);
		this.items = alertList;
	}

	@Override
	public int getItemCount()
	{
		// A null or empty list gives a count of 0; otherwise the list size is returned.
		if (items == null)
		{
			return 0;
		} else if ( items.size() != 0 )
		{
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		// Only AlertViewHolder rows are filled; any other holder is left as it is.
		if (viewHolder instanceof AlertViewHolder)
		{
			AlertViewHolder holder = (AlertViewHolder) viewHolder;
			AlertEntry current = (AlertEntry) items.get(i);
			holder.titleView.setText(current.name);
			holder.detailView.setText(current.location);
			holder.infoView.setText(current.description);
			holder.speedView.setText( String.valueOf( current.frequency));

			String primaryText = null;
			String secondaryText = null;
			// Only priority 0 shows strengths; any other type shows its own number.
			switch (current.priority) {
				case 0:
					// Worked case: front 3 and rear 5 gives primary "R: 5" and secondary "F: 3",
					// while equal strengths put front first. Both zero shows the priority "0".
					// secondaryText stays null unless both strengths are nonzero, so a recycled
					// row's second field is cleared.
					if(current.rearStrength==0 && current.frontStrength ==0) {
						primaryText = String.valueOf(current.priority);
					} else {
						if ( current.rearStrength != 0 && current.frontStrength == 0) {
							// no front, but a rear
							primaryText = "R: " + current.rearStrength;
						} else if (current.rearStrength ==0) {
							primaryText = "F: " + current.frontStrength;
						} else {
							if ( current.frontStrength >= current.rearStrength ) {
								primaryText = "F: " + current.frontStrength;
								secondaryText = "R: " + current.rearStrength;
							} else {
								primaryText = "R: " + current.rearStrength;
								secondaryText = "F: " + current.frontStrength;
							}
						}
					}
					break;

				default:
					primaryText = String.valueOf(current.priority);
					break;
			}

			holder.primaryValueView.setText( primaryText );
			holder.secondaryValueView.setText( secondaryText );

		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		// attachToRoot is false because RecyclerView adds the row to its parent itself.
		View itemView = inflater.inflate(R.layout.alert_entry_item, viewGroup, false);
		return new AlertViewHolder(itemView);
	}
}
