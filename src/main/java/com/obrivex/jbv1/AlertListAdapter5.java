/*
 * Shows a list of alert samples in a RecyclerView, with a single "No data" row when the list is
 * empty. getItemCount and getItemViewType both test the list size, so an empty list yields one
 * item of view type 2. onCreateViewHolder turns that type into an EmptyViewHolder and any other
 * type into an AlertViewHolder. onBindViewHolder then branches on the holder class to fill either
 * the six alert columns or the message. The list is kept by reference, so its size is read again
 * on every call.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.esplibrary.data.Direction;

import java.util.List;
import java.util.Locale;

public class AlertListAdapter5 extends RecyclerView.Adapter {

	private LayoutInflater inflater;

	private List items;
	private boolean placeholderShown = false;

	AlertListAdapter5(Context context, List items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getItemCount() {
		// An empty list still reports one item so the placeholder row has a slot; sizes 0, 1 and 5
		// give 1, 1 and 5.
		return items.size() == 0 ? 1 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Type 2 marks the placeholder and must match the check in onCreateViewHolder; a non-empty
		// list uses the superclass's default type.
		return items.size() == 0 ? 2 : super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Bind an alert on the table to the AlertViewHolder
		if (holder instanceof AlertViewHolder) {
			AlertViewHolder alertHolder = (AlertViewHolder) holder;

			// Reached only when the list is non-empty, because the placeholder position gets an
			// EmptyViewHolder; each element must be an AlertSample or the cast throws.
			AlertSample sample = (AlertSample) items.get(position);

			// A zero value shows the word Laser instead of a number; any other value is divided by
			// 1000 and printed with three decimals in US format, e.g. 1250 becomes 1.250.
			if (sample.altitudeBaro == 0) {
				alertHolder.distanceView.setText("Laser");
			} else {
				alertHolder.distanceView.setText(String.format(Locale.US, "%.3f", sample.altitudeBaro / 1000f));
			}

			// Front is the fallback kept when the code lookup throws, so a bad code shows F
			// instead of failing the bind.
			Direction dir = com.esplibrary.data.Direction.Front;

			try {
				dir = JBV1Util.getDirectionFromCode(sample.altitudeGeo);
			} catch (Exception ex) { }

			// Any direction other than the three handled cases keeps the question mark.
			String dirString = "?";
			switch (dir) {
			case Front:
				dirString = "F";
				break;
			case Side:
				dirString = "S";
				break;
			case Rear:
				dirString = "R";
				break;
			}

			alertHolder.directionView.setText(dirString);
			alertHolder.countView.setText("" + sample.groundSpeed);
			alertHolder.typeView.setText(JBV1Util.getCompassPoint(sample.altitudeMeters));
			// source is trimmed here, so it must not be null.
			alertHolder.nameView.setText(sample.source.trim());

			// -273 means no reading, and the text is then cleared. Otherwise it shows
			// Fahrenheit/Celsius.
			if (sample.temperature != -273) {
				int tempInF = WeatherClient.celsiusToFahrenheitRounded(sample.temperature);
				int tempInC = sample.temperature;
				alertHolder.frequencyView.setText("" + tempInF + "/" + tempInC);
			} else {
				alertHolder.frequencyView.setText("");
			}

		}

		else if (holder instanceof EmptyViewHolder) {
			EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;

			emptyViewHolder.messageView.setText("No data");
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 2 comes from getItemViewType for the empty list; inflation uses the parent's
		// context, not the stored inflater.
		if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_midline,parent, false);
			return new EmptyViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_table_item,parent, false);
			return new AlertViewHolder(view);
		}
	}

	/**
	 * Caches the six TextViews of one alert row so binding does not search the layout again; which
	 * sample field each view shows is decided in onBindViewHolder, not by the id names.
	 */
	class AlertViewHolder extends RecyclerView.ViewHolder {

		protected TextView distanceView;
		protected TextView directionView;
		protected TextView countView;
		protected TextView typeView;
		protected TextView nameView;
		protected TextView frequencyView;

		public AlertViewHolder(View itemView) {
			super(itemView);

			distanceView = itemView.findViewById(R.id.sdDistance);
			directionView = itemView.findViewById(R.id.sdDirection);
			countView = itemView.findViewById(R.id.sdFront);
			typeView = itemView.findViewById(R.id.sdSide);
			nameView = itemView.findViewById(R.id.sdRear);
			frequencyView = itemView.findViewById(R.id.sensor_table_xl);
		}
	}

	/**
	 * Holds the one message view of the placeholder row.
	 */
	class EmptyViewHolder extends RecyclerView.ViewHolder {

		protected TextView messageView;

		public EmptyViewHolder(View itemView) {
			super(itemView);

			messageView = itemView.findViewById(com.obrivex.jbv1.R.id.general_usage);
		}
	}
}
