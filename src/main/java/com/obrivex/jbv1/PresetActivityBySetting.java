/*
 * Shows the app database's presets grouped by setting, sorted by title, and lets the user tick
 * whole presets or single options and delete them after a confirmation dialog. loadPresets starts
 * a PresetLoadTask, which fetches the list off the UI thread and then swaps presetList and builds
 * a new PresetRvAdapter over it. The PresetManager listener created in onCreate calls loadPresets
 * when the count changes and its flag is false, and onDestroy removes that listener. The adapter's
 * checkbox callback and the select-all box decide whether the delete menu item is shown.
 * deleteSelected counts the selections and opens the dialog, and onDeleteConfirmed removes rows
 * from the database and entries from the shared list. A long press opens PrefsActivity for one
 * item.
 */
package com.obrivex.jbv1;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

public class PresetActivityBySetting extends AppCompatActivity
{

	/**
	 * The three menu items stay null until onCreateOptionsMenu inflates the menu, so code running
	 * earlier must check them for null.
	 */
	private MenuItem deleteMenuItem = null;
	private MenuItem doneMenuItem = null;
	private MenuItem extraMenuItem = null;
	private ProgressBar progressBar;
	private RecyclerView presetRecyclerView;
	private CheckBox selectAllCheckBox;
	/**
	 * presetList and presetAdapter are replaced together in onPostExecute, and the adapter wraps
	 * that same list, so edits to presetList followed by notifyDataSetChanged show up on screen.
	 */
	private PresetRvAdapter presetAdapter = null;
	private ArrayList<PresetItem> presetList = null;
	private boolean modified = false;

	private int selectedColor = 0xff101010;
	private int otherColor = 0xfff08000;
	private int idleColor = 0xffe5e5e5;
	private int scrollOffset = 0;
	private int scrollPosition = 0;

	private Preset preset = null;
	private int filterMode = 1;
	private PresetManager.PresetListener syncListener = null;
	private PresetManager syncManager = null;
	/**
	 * Built once in the constructor and handed to every new adapter, so each reload reuses the
	 * same long-click handling.
	 */
	private final View.OnLongClickListener longClickListener;

	public PresetActivityBySetting()
	{
		longClickListener = view -> onItemLongClick(view);
	}


	// this nested class fetches the preset list and sets up the list adapter
	// when it has been retrieved
	private class PresetLoadTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Holds the fetched list between the background step and onPostExecute, so presetList is
		 * never touched from the worker thread.
		 */
		private ArrayList<PresetItem> loadedList = null;

		/**
		 * Runs on the UI thread before the fetch: shows the spinner, clears select-all and hides
		 * delete, because the old selections will not survive the new list.
		 */
		protected void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
			selectAllCheckBox.setChecked(false);
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}

		protected String doInBackground(String... values)
		{
			// This runs off the UI thread and fills a list held by the task. presetList is replaced
			// and the adapter built from it only in onPostExecute, on the UI thread.
			loadedList = JBV1App.primaryDatabase.getPresetsBySetting();
			int presetCount = loadedList.size();
			// Sorting happens only when there are at least two items, using case-sensitive
			// String.compareTo, so "Zeta" sorts before "alpha".
			if (presetCount > 1)
				Collections.sort(loadedList, (item, t1) -> item.getTitle().compareTo(t1.getTitle()));
			return ("Executed");
		}

		protected void onProgressUpdate(Void... values)
		{
		}

		protected void onPostExecute(String result)
		{
			progressBar.setVisibility(View.GONE);
			presetList = loadedList;
			presetAdapter = new PresetRvAdapter(PresetActivityBySetting.this, presetList);
			presetAdapter.setShowIcons(true);
			presetAdapter.setSelectedCheckBox(selectAllCheckBox);
			// Runs after every checkbox change and recounts the whole list rather than tracking
			// changes, so the result is correct whatever was toggled.
			presetAdapter.setCheckboxListener((position, item) ->
			{
				modified = true;
				// check for enable/disable of delete menu item
				int selectionCount = 0;
				int option1Count = 0, option2Count = 0, option3Count = 0, option4Count = 0, option5Count = 0;
				int option6Count = 0, option7Count = 0, option8Count = 0, option9Count = 0, option10Count = 0;
				for (PresetItem entry : presetList)
				{
					if (entry.selected == true)
						selectionCount++;
					if (entry.option1On)
						option1Count++;
					if (entry.option2On)
						option2Count++;
					if (entry.option3On)
						option3Count++;
					if (entry.option4On)
						option4Count++;
					if (entry.option5On)
						option5Count++;
					if (entry.option6On)
						option6Count++;
					if (entry.option7On)
						option7Count++;
					if (entry.option8On)
						option8Count++;
					if (entry.option9On)
						option9Count++;
					if (entry.option10On)
						option10Count++;
				}

				// The count adds whole-preset selections to every option flag that is on; for
				// example, one selected item plus another with option3On and option7On gives 3,
				// which shows delete.
				selectionCount = selectionCount + option1Count + option2Count + option3Count + option4Count + option5Count
					+ option6Count + option7Count + option8Count + option9Count + option10Count;
				if (selectionCount > 0)
					deleteMenuItem.setVisible(true);
				else
					deleteMenuItem.setVisible(false);
			});
			presetAdapter.setLongClickListener(longClickListener);
			presetRecyclerView.setAdapter(presetAdapter);
		}
	}


	// loadPresets kicks off a task to load the presets in the background.
	protected void loadPresets()
	{
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once.
		new PresetLoadTask().execute("");
	}

	/*
	 * onCreate is called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Edge-to-edge is enabled before super.onCreate and setContentView, with a dark system-bar
		// style on black.
		EdgeToEdge.enable(this, SystemBarStyle.dark(Color.BLACK));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.preset_list);

		JBV1Util.applyWindowInsets(findViewById(R.id.main));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar appBar = getSupportActionBar();
		// requireNonNull throws at once if the theme supplies no action bar, rather than failing
		// later at the up-button call.
		Objects.requireNonNull(appBar).setDisplayHomeAsUpEnabled(true);
		// Tapping the toolbar jumps the list back to its first row.
		toolbar.setOnClickListener(view -> scrollToTop(view));
		progressBar = (ProgressBar) findViewById(R.id.progress);
		presetRecyclerView = (RecyclerView) findViewById(R.id.presetrcv);
		presetRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		presetRecyclerView.addItemDecoration(new DividerDecoration(this));
		selectAllCheckBox = (CheckBox) findViewById(R.id.selectall_checkBox);
		selectAllCheckBox.setOnClickListener(view -> onSelectAllClicked(view));
		scrollPosition = 0;
		if (deleteMenuItem != null)
			deleteMenuItem.setVisible(false);

		syncListener = new PresetManager.PresetListener()
		{
			@Override
			public void onCountChanged(int count, boolean onvScreen)
			{
				// A reload happens only when onvScreen is false; runOnUiThread makes sure
				// loadPresets and the task it starts run on the UI thread.
				if (!onvScreen)
					runOnUiThread(() -> refreshPresets());
			}

			@Override
			public void onMessage(String message)
			{
			}

			@Override
			public void onActivated(Preset preset)
			{
			}

			@Override
			public void onDeactivated(Preset preset)
			{
			}

			private void refreshPresets()
			{
				loadPresets();
			}


		};
		// The same listener object is kept in a field so that onDestroy can pass it to
		// removeListener.
		syncManager = PresetManager.getInstance(syncListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.deletemenu, menu);
		deleteMenuItem = menu.findItem(R.id.action_delete);
		doneMenuItem = menu.findItem(R.id.action_close);
		extraMenuItem = menu.findItem(R.id.action_extra);
		// Only delete and close are offered here; extra is hidden, and delete stays hidden until
		// something is selected.
		extraMenuItem.setVisible(false);
		doneMenuItem.setVisible(true);
		return (true);
	}

	/*
	 * onDestroy - do cleanup
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the listener stops reload callbacks from reaching this activity after it is
		// destroyed.
		syncManager.removeListener(syncListener);
	}


	// delete all of the selected (checked) presets
	private void deleteSelected()
	{
		// selectionCount first counts whole-preset selections and then absorbs the option flags,
		// while presetCount keeps only the whole-preset figure that the delete step needs.
		int selectionCount = 0;
		// number of whole presets selected, without single options
		int presetCount = 0;
		int option1Count = 0;
		int option2Count = 0;
		int option3Count = 0;
		int option4Count = 0;
		int option5Count = 0;
		int option6Count = 0;
		int option7Count = 0;
		int option8Count = 0;
		int option9Count = 0;
		int option10Count = 0;

		if (presetList != null && presetList.size() > 0)
		{
			for (PresetItem entry : presetList)
			{
				if (entry.selected == true)
					selectionCount++;
				if (entry.option1On)
					option1Count++;
				if (entry.option2On)
					option2Count++;
				if (entry.option3On)
					option3Count++;
				if (entry.option4On)
					option4Count++;
				if (entry.option5On)
					option5Count++;
				if (entry.option6On)
					option6Count++;
				if (entry.option7On)
					option7Count++;
				if (entry.option8On)
					option8Count++;
				if (entry.option9On)
					option9Count++;
				if (entry.option10On)
					option10Count++;
			}
			// For example, two selected items and three option flags on other items give
			// presetCount 2 and selectionCount 5; the dialog opens only when selectionCount is
			// above 0.
			presetCount = selectionCount;
			selectionCount = selectionCount + option1Count + option2Count + option3Count + option4Count + option5Count
				+ option6Count + option7Count + option8Count + option9Count + option10Count;
		}
		// only show the alert if presets are selected
		if (selectionCount > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("DELETE SELECTED");
			builder.setIcon(android.R.drawable.stat_sys_warning);
			builder.setMessage("Are you sure?  This cannot be undone.");
			// Copied into a final local so that the OK-button lambda can capture it.
			final int numSelected = presetCount;
			builder.setPositiveButton("OK", (dialog, which) -> onDeleteConfirmed(numSelected, dialog, which));
			builder.setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which));

			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	/*
	 * user has selected OK to delete selected presets - do it OnClickListener for the alert dialog
	 * thats asking OK or Cancel to delete the selected presets
	 *
	 * @param presetsSelected count of presets marked as selected
	 * @param dialog handle to the alert dialog
	 * @param button id of the button clicked
	 */
	private void onDeleteConfirmed(int presetsSelected, DialogInterface dialog, int button)
	{
		// if all presets on the list were selected, just delete all and
		// show empty list
		int deleted = 0;
		// When the number of whole-preset selections equals the list size, for example 4 of 4, one
		// deleteAllPresets call is used; the list is cleared only if the database reports rows
		// removed.
		if (presetsSelected == presetList.size())
		{
			int count = JBV1App.primaryDatabase.deleteAllPresets();
			if (count > 0)
			{
				// delete all presets on the list since all were selected
				presetList.clear();
				presetAdapter.notifyDataSetChanged();

			}
		}
		else
		{
			// go through the list and delete the presets that are selected
			Iterator<PresetItem> it = presetList.iterator();
			while (it.hasNext())
			{
				PresetItem item = it.next();

				if (item.selected == true)
				{
					// delete the preset
					deleted = deleted + JBV1App.primaryDatabase.deletePreset(item.prefName);
					it.remove();
				}
				else
				{
					// For an unselected item, each option that is on is deleted by its number (1
					// to 10) and its value is set to null, which the next check relies on.
					if (item.option1On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(1, item.prefName);
						item.option1Value = null;
					}
					if (item.option2On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(2, item.prefName);
						item.option2Value = null;
					}
					if (item.option3On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(3, item.prefName);
						item.option3Value = null;
					}
					if (item.option4On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(4, item.prefName);
						item.option4Value = null;
					}
					if (item.option5On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(5, item.prefName);
						item.option5Value = null;
					}
					if (item.option6On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(6, item.prefName);
						item.option6Value = null;
					}
					if (item.option7On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(7, item.prefName);
						item.option7Value = null;
					}
					if (item.option8On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(8, item.prefName);
						item.option8Value = null;
					}
					if (item.option9On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(9, item.prefName);
						item.option9Value = null;
					}
					if (item.option10On)
					{
						deleted = deleted + JBV1App.primaryDatabase.deletePresetOption(10, item.prefName);
						item.option10Value = null;
					}

					// After the option deletions, an item with all ten values null has nothing
					// left to show, so it leaves the list.
					if ((item.option1Value == null) && (item.option2Value == null)
						&& (item.option3Value == null) && (item.option4Value == null)
						&& (item.option5Value == null) && (item.option6Value == null)
						&& (item.option7Value == null) && (item.option8Value == null)
						&& (item.option9Value == null) && (item.option10Value == null))
					{
						it.remove();
					}
				}
			}
			if (deleted > 0)
				presetAdapter.notifyDataSetChanged();
		}
		// The dialog is closed and delete is hidden, since no selections remain after the
		// operation.
		dialog.dismiss();
		deleteMenuItem.setVisible(false);
	}

	/*
	 * user has selected Cancel - do nothing OnClickListener for the alert dialog that's asking OK or Cancel to
	 * delete the selected presets
	 *
	 * @param dialog handle to the alert dialog
	 * @param button id of the button clicked
	 */
	private static void dismissDialog(DialogInterface dialog, int button)
	{
		dialog.dismiss();
	}

	/*
	 * onOptionsItemSelected- handle the menu item selected
	 *
	 * @param item the menu item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		int id = item.getItemId();

		// Both the up arrow and the close item go back.
		if (id == android.R.id.home)
		{
			onBackPressed();
		}
		else if (id == R.id.action_delete)
		{
			deleteSelected();
			// Select-all is cleared as soon as delete is requested, before the user answers the
			// dialog.
			selectAllCheckBox.setChecked(false);
		}
		else if (id == R.id.action_close)
		{
			onBackPressed();
		}
		else if (id == R.id.action_extra)
		{
			// do nothing
		}
		else
			ret = super.onOptionsItemSelected(item);
		return (ret);
	}


	private boolean onItemLongClick(View v)
	{
		int position = -1;
		try
		{
			// The row view's tag is expected to be its ViewHolder; getAdapterPosition returns -1
			// for an unbound holder, which the range check rejects.
			RecyclerView.ViewHolder tag = (RecyclerView.ViewHolder) v.getTag();
			position = tag.getAdapterPosition();
			if (position >= 0 && position < presetList.size())
			{
				PresetItem item = (PresetItem) presetList.get(position);
				if (item != null)
				{
					openPresetEditor(item);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as a tag that is not a ViewHolder, is logged and the press is
			// still consumed.
			Log.e("PresetActivityBySetting", "error", ex);
		}
		return true; // consume event
	}


	private void scrollToTop(View view)
	{
		presetRecyclerView.scrollToPosition(0);
	}

	private void onSelectAllClicked(View view)
	{
		int i = 0;
		modified = true;
		// When the box becomes checked but some items are already selected, the first loop clears
		// them and unchecks the box; only when none were selected does it select every item. For
		// example, with 1 of 5 selected, a click clears that one.
		boolean selectAll = selectAllCheckBox.isChecked();
		if ((presetList != null) && !presetList.isEmpty())
		{
			if (selectAll)
			{
				int selectionCount = 0;
				for (PresetItem entry : presetList)
				{
					if (entry.selected == true)
					{
						entry.selected = false;
						selectionCount++;
					}
				}
				if (selectionCount > 0)
					selectAllCheckBox.setChecked(false);
				else
				{
					// select all presets
					for (PresetItem entry : presetList)
					{
						entry.selected = true;
					}
				}
			}
			else
			{
				// unselect all presets
				for (PresetItem entry : presetList)
				{
					entry.selected = false;
				}
			}
			presetAdapter.notifyDataSetChanged();
			// This recount looks only at whole-preset selections, not option flags, when setting
			// delete visibility.
			i = 0;
			for (PresetItem entry : presetList)
			{
				if (entry.selected == true)
					i++;
			}
			if (i > 0)
				deleteMenuItem.setVisible(true);
			else
				deleteMenuItem.setVisible(false);
		}
		else
			selectAllCheckBox.setChecked(false);
	}

	private void openPresetEditor(PresetItem item)
	{
		// The editor receives the item's key and prefName, plus a "preset" marker extra.
		Intent i = new Intent(this, PrefsActivity.class);
		i.putExtra("key", item.key);
		i.putExtra("pref", item.prefName);
		i.putExtra("preset", "preset");
		startActivity(i);
	}

}
