/*
 * Feeds a RecyclerView with one row per AlertEntry2 in a list it holds by reference, showing the
 * name, the total count and the count for each band. Band counts are coloured with JBV1App's
 * foreground and background values. A null or empty list yields a single placeholder row of view
 * type 2 that reads "No data". The sortBy methods reorder that same list in place and redraw every
 * row. Names passed to setHighlighted get a dark row background. Call setOnItemClickListener
 * before rows are created, because each ItemViewHolder copies the listener when it is built.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AlertListAdapter3 extends RecyclerView.Adapter {
	private View.OnClickListener clickListener;
	private String filterText = "";
	private boolean hasHighlight = false;
	private boolean ascending = true;
	int selectedPosition = RecyclerView.NO_POSITION;
	private LayoutInflater inflater;
	private List items;
	/**
	 * Keys are entry names; the stored value is ignored, because onBindViewHolder only tests
	 * whether a key is present.
	 */
	private HashMap highlighted;

	/**
	 * The list is not copied, so the sortBy methods reorder the caller's list too.
	 */
	AlertListAdapter3(Context context, List items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.highlighted = new HashMap();
	}

	/**
	 * Orders names with String.compareTo, which is case-sensitive: "Zed" sorts before "abc". A
	 * null name throws a NullPointerException.
	 */
	private static int compareByNameAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return o1.name.compareTo(o2.name);
	}

	private static int compareByNameDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return o2.name.compareTo(o1.name);
	}

	/**
	 * Integer.compare cannot overflow, where o1.kaCount - o2.kaCount could for counts near the int
	 * limits. Each Descending variant swaps the arguments rather than negating the result.
	 */
	private static int compareByKaBandCountAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o1.kaCount, o2.kaCount);
	}

	private static int compareByKaBandCountDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o2.kaCount, o1.kaCount);
	}

	private static int compareByKBandCountAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o1.kCount, o2.kCount);
	}

	private static int compareByKBandCountDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o2.kCount, o1.kCount);
	}

	private static int compareByLaserBandCountAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o1.laserCount, o2.laserCount);
	}

	private static int compareByLaserBandCountDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o2.laserCount, o1.laserCount);
	}

	private static int compareByXBandCountAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o1.xCount, o2.xCount);
	}

	private static int compareByXBandCountDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o2.xCount, o1.xCount);
	}

	private static int compareByTotalCountAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o1.totalCount, o2.totalCount);
	}

	private static int compareByTotalCountDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o2.totalCount, o1.totalCount);
	}

	private static int compareByKuBandCountAscending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o1.kuCount, o2.kuCount);
	}

	private static int compareByKuBandCountDescending(AlertEntry2 o1, AlertEntry2 o2) {
		return Integer.compare(o2.kuCount, o1.kuCount);
	}

	/**
	 * The parameter shadows the ascending field, which stays unchanged. The Comparator cast is
	 * needed because items is a raw List.
	 */
	public void sortByXBandCount(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByXBandCountAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByXBandCountDescending(o1, o2));
		}
		// Sorting can move any row to any position, so the whole data set is reported as changed.
		notifyDataSetChanged();
	}

	public void sortByTotalCount(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByTotalCountAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByTotalCountDescending(o1, o2));
		}
		notifyDataSetChanged();
	}

	public void sortByKuBandCount(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByKuBandCountAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByKuBandCountDescending(o1, o2));
		}
		notifyDataSetChanged();
	}

	/**
	 * Adding a name twice just overwrites the key. Nothing is redrawn here, so the highlight
	 * appears only when the row is next bound.
	 */
	void setHighlighted(String name) {
		highlighted.put(name, 0);
	}

	/**
	 * Only holders created after this call get the listener, because ItemViewHolder reads
	 * clickListener in its constructor.
	 */
	public void setOnItemClickListener(View.OnClickListener itemClickListener) {
		clickListener = itemClickListener;
	}

	@Override
	public int getItemCount() {
		// Reports 1 for a null or empty list so the placeholder row is shown. For example, an
		// empty list gives count 1, and position 0 then gets view type 2.
		if (items == null || items.isEmpty()) {
			return 1;
		}
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Type 2 marks the placeholder row; every other row gets the default type from super, so
		// onCreateViewHolder inflates alert_item for it.
		if (position == 0 && (items == null || items.isEmpty())) {
			return 2;
		}
		return super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ItemViewHolder) {
			ItemViewHolder h = (ItemViewHolder) holder;
			// This branch runs only when the list has entries, so position is a valid index into
			// it.
			AlertEntry2 item = (AlertEntry2) items.get(position);

			LinearLayout ll = h.itemView.findViewById(R.id.alertItemLayout);

			// Rows are recycled, so the else branch must reset the background; otherwise a reused
			// row could keep a highlight that belongs to another name.
			if (highlighted.containsKey(item.name)) {
				ll.setBackgroundColor(0xff1f1f1f);
			} else {
				ll.setBackgroundColor(Color.TRANSPARENT);
			}

			h.nameView.setText(item.name);
			h.totalView.setText(String.valueOf(item.totalCount));

			// A zero count blanks the cell. For example, xCount 3 shows "3" on the X colours,
			// while xCount 0 shows "" on a transparent background. The text colour is not reset,
			// but nothing is shown with it.
			if (item.xCount > 0) {
				h.xBandView.setText(String.valueOf(item.xCount));
				h.xBandView.setTextColor(JBV1App.xFg);
				h.xBandView.setBackgroundColor(JBV1App.xBg);
			} else {
				h.xBandView.setText("");
				h.xBandView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (item.kCount > 0) {
				h.kBandView.setText(String.valueOf(item.kCount));
				h.kBandView.setTextColor(JBV1App.kFg);
				h.kBandView.setBackgroundColor(JBV1App.kBg);
			} else {
				h.kBandView.setText("");
				h.kBandView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (item.kaCount > 0) {
				h.kaBandView.setText(String.valueOf(item.kaCount));
				h.kaBandView.setTextColor(JBV1App.kaFg);
				h.kaBandView.setBackgroundColor(JBV1App.kaBg);
			} else {
				h.kaBandView.setText("");
				h.kaBandView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (item.laserCount > 0) {
				h.laserBandView.setText(String.valueOf(item.laserCount));
				h.laserBandView.setTextColor(JBV1App.laserFg);
				h.laserBandView.setBackgroundColor(JBV1App.laserBg);
			} else {
				h.laserBandView.setText("");
				h.laserBandView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (item.kuCount > 0) {
				h.kuBandView.setText(String.valueOf(item.kuCount));
				h.kuBandView.setTextColor(JBV1App.kuFg);
				h.kuBandView.setBackgroundColor(JBV1App.kuBg);
			} else {
				h.kuBandView.setText("");
				h.kuBandView.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (holder instanceof EmptyViewHolder) {
			EmptyViewHolder h = (EmptyViewHolder) holder;
			h.messageView.setText("No data");
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Matches the type 2 returned by getItemViewType for the placeholder row.
		if (viewType == 2) {
			View view = inflater.inflate(R.layout.empty_item, parent, false);
			return new EmptyViewHolder(view);
		}
		View v = inflater.inflate(R.layout.alert_item, parent, false);
		return new ItemViewHolder(v);
	}

	public void sortByName(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByNameAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByNameDescending(o1, o2));
		}
		notifyDataSetChanged();
	}

	public void sortByKaBandCount(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByKaBandCountAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByKaBandCountDescending(o1, o2));
		}
		notifyDataSetChanged();
	}

	public void sortByKBandCount(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByKBandCountAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByKBandCountDescending(o1, o2));
		}
		notifyDataSetChanged();
	}

	public void sortByLaserBandCount(boolean ascending) {
		if (ascending) {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByLaserBandCountAscending(o1, o2));
		} else {
			items.sort((Comparator<AlertEntry2>) (o1, o2) -> compareByLaserBandCountDescending(o1, o2));
		}
		notifyDataSetChanged();
	}

	/**
	 * Holds the single message view used when there are no entries.
	 */
	class EmptyViewHolder extends RecyclerView.ViewHolder {
		protected TextView messageView;

		public EmptyViewHolder(View itemView) {
			super(itemView);

			messageView = (TextView) itemView.findViewById(R.id.empty_text);
		}
	}

	/**
	 * Looks up each cell view once per inflated row, so binding does not repeat the findViewById
	 * calls.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		protected TextView nameView;
		protected TextView totalView;
		protected TextView xBandView;
		protected TextView kBandView;
		protected TextView kaBandView;
		protected TextView laserBandView;
		protected TextView kuBandView;

		public ItemViewHolder(View itemView) {
			super(itemView);

			nameView = (TextView) itemView.findViewById(R.id.name);
			totalView = (TextView) itemView.findViewById(R.id.totalCount);
			xBandView = (TextView) itemView.findViewById(R.id.xBandCount);
			kBandView = (TextView) itemView.findViewById(R.id.kBandCount);
			kaBandView = (TextView) itemView.findViewById(R.id.kaBandCount);
			laserBandView = (TextView) itemView.findViewById(R.id.laserBandCount);
			kuBandView = (TextView) itemView.findViewById(R.id.kuBandCount);
			// Tagging the row with its holder lets the shared click listener get back to the
			// holder from the clicked view.
			itemView.setTag(this);
			itemView.setOnClickListener(clickListener);
		}
	}
}
