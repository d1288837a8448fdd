/*
 * Shows the recordings stored in the app's primary database as a checkable list, and lets the user
 * open one recording's signals, search signals, compare the selected recordings or delete them.
 * onCreate wires up the views and calls loadRecordings, whose task fetches the list off the UI
 * thread and then installs it in recordings and rebuilds the adapter. Selection lives in each
 * AlertItem2's selected flag, shared with the adapter, and countSelected, getSelectedIds and
 * getSelectedRecordings all read it. Compare runs SimilarityTask, which fills similarities and
 * shows them in a dialog whose rows open a whitelist filter dialog. Delete asks for confirmation,
 * runs DeleteRecordingsTask, then reloads.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Objects;

public class SignalRecordingsActivity extends AppCompatActivity
{
	/**
	 * Set true whenever the user clicks select-all or changes a row checkbox through the adapter's
	 * checkbox callback.
	 */
	private boolean 			userToggled = false;
	private ProgressBar			progressBar;
	private RecyclerView		recyclerView;
	private CheckableListAdapter adapter;
	private CheckBox			selectAllCheckBox;
	/**
	 * Holds AlertItem2 rows and stays null until the first LoadRecordingsTask finishes; each load
	 * replaces the whole list.
	 */
	private ArrayList			recordings = null;
	private Menu				menu = null;
	private MenuItem			searchMenuItem;
	private MenuItem			compareMenuItem;
	private MenuItem			deleteMenuItem;
	/**
	 * Keeps the most recent dialog built by SimilarityTask.
	 */
	private Dialog 				similarityDialog = null;
	/**
	 * Holds ReportRow entries; written on the background thread by SimilarityTask, then read on
	 * the UI thread by its onPostExecute and row clicks.
	 */
	private ArrayList 			similarities = null;
	
	// click event
	private View.OnClickListener itemClickListener = view -> onItemClick(view);
	
	private void startSimilarityCheck()
	{
		// The string argument is not read by doInBackground.
		new 	SimilarityTask().execute("");
	}
	
	/**
	 * Returns 0 when no list has been loaded yet.
	 */
	private int countSelected()
	{
		int count = 0;
		
		if( recordings != null )
		{
			for( AlertItem2 alert : (ArrayList<AlertItem2>)recordings )
			{
				if ( alert.selected )
				{
					count++;
				}
			}
		}
		return count;
	}
	
	private void confirmDelete()
	{
		// With three rows selected the title reads "DELETE SELECTED (3)".
		String title = "DELETE SELECTED (" + countSelected() + ")";
		String prompt = "Are you sure?  This cannot be undone.";
		// Only onFinished acts, by starting the delete task; cancelling leaves the list untouched.
		ConfirmDialogs.showDialog( this, title, prompt, 0L, new CancelableCallback()
		{
			@Override
			public void onFinished()
			{
				new DeleteRecordingsTask().execute("");
			}
			
			@Override
			public void onCancel()
			{}
		});
		
	}
	
	/**
	 * Ids come back in list order; the list is empty when nothing is loaded or selected.
	 * SimilarityTask calls this from its background thread.
	 */
	private ArrayList getSelectedIds()
	{
		ArrayList	ids = new ArrayList();
		
		if( recordings != null )
		{
			for( Object obj : recordings )
			{
				AlertItem2 row = (AlertItem2)obj;
				if( row.selected )
				{
					ids.add(row.id);
				}
			}
		}
		
		return ids;
	}

	private void onItemClick(View view)
	{
		// get the position
		RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)view.getTag();
		// The adapter position is -1 (NO_POSITION) while the list is being rebuilt, which the
		// bounds check below filters out.
		int position = holder.getAdapterPosition();
		// valid?
		if( position >= 0 && position < recordings.size() )
		{
			AlertItem2 row = (AlertItem2)recordings.get(position);
			openRecordingSignals(row.id);
		}
	}
	
	private void scrollToTop(View view)
	{
		recyclerView.scrollToPosition(0);
	}
	
	/**
	 * The box is already toggled when this runs. Checking it while some rows are selected clears
	 * those rows and unchecks the box instead of selecting all: with 3 rows and 1 selected, one
	 * click leaves 0 selected and the box clear, and a second click selects all 3. Unchecking
	 * always clears every row.
	 */
	private void onSelectAllClick(View view)
	{
		userToggled = true;
		
		// is it checked after user click?
		boolean checked = selectAllCheckBox.isChecked();
		
		// valid list?
		if( recordings != null && recordings.size() > 0 )
		{
			// checked?
			if( checked )
			{
				// check if any items were selected
				int count = 0;
				for( AlertItem2 item : (ArrayList<AlertItem2>)recordings )
				{
					if( item.selected )
					{
						// Rows are cleared while counting, so the clear-all result needs no second
						// pass.
						item.selected = false;
						count++;
					}
				}
				// any items were selected?
				if( count > 0 )
				{
					// cancel click here - keep all unselected
					selectAllCheckBox.setChecked( false );
				}
				else
				{
					// select all
					for( AlertItem2 item : (ArrayList<AlertItem2>)recordings )
					{
						item.selected = true;
					}
				}
			}
			else
			{
				// clear all
				for( AlertItem2 item : (ArrayList<AlertItem2>)recordings )
				{
					item.selected = false;
				}
			}
			// update display
			adapter.notifyDataSetChanged();
		}
	}
	
	private void onSelectionChanged()
	{
		userToggled = true;
	}
	
	/**
	 * Returns the same element objects held in recordings, so DeleteRecordingsTask's removeAll can
	 * match them.
	 */
	private ArrayList getSelectedRecordings()
	{
		ArrayList selected = new ArrayList();
		if( recordings != null )
		{
			for( Object row : recordings )
			{
				AlertItem2 rec = (AlertItem2)row;
				if( rec.selected )
				{
					selected.add(row);
				}
			}
		}
		return selected;
	}
	
	/**
	 * Rebuilt each time recordings is replaced, so the adapter always wraps the current list
	 * object.
	 */
	private void setupAdapter()
	{
		adapter = new CheckableListAdapter(this, recordings );
		adapter.setClickListener( itemClickListener );
		adapter.setCheckboxListener( () -> onSelectionChanged() );
		adapter.setCheckBox( selectAllCheckBox );
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Search text travels in the SEARCH_STR extra.
	 */
	protected void openSearch(String query)
	{
		// setup intent to view results
		Intent intent = new Intent(this, SignalsActivity.class);
		
		// tell it what to search for
		intent.putExtra("SEARCH_STR", query);
		
		// launch
		startActivity(intent);
	}
	
	protected void loadRecordings()
	{
		new LoadRecordingsTask().execute("");
	}
	
	/**
	 * The id is sent as a string in the RECORDING_ID extra.
	 */
	protected void openRecordingSignals(long recordingId)
	{
		// setup intent to view results
		Intent intent = new Intent(this, SignalsActivity.class);
		
		// tell it what recording to use
		intent.putExtra("RECORDING_ID", String.valueOf(recordingId));
		
		// launch
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed()
	{
		// finished ... goes back to parent activity
		finish();
	}
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// enable edge-to-edge
		EdgeToEdge.enable( this, SystemBarStyle.dark( Color.BLACK ) );
		
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_recordings );
		
		// apply insets/padding
		View contentRoot = findViewById( R.id.recordings_activity_content_root );
		JBV1Util.applyInsetsDefault( contentRoot );
		
		// Setup the toolbar
		Toolbar toolbar = findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		// setup the action bar
		ActionBar ab = getSupportActionBar();
		// The toolbar was just installed as the action bar, so requireNonNull should not throw
		// here.
		Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled( true );
		
		// setup action bar
		toolbar.setOnClickListener( view -> scrollToTop( view ) );
		
		// implied progress bar in toolbar
		progressBar = findViewById( R.id.rl_progress_id );
		
		// select all check
		selectAllCheckBox = findViewById( R.id.select_all_checkbox );
		// A click listener, unlike a checked-change listener, does not fire on setChecked calls
		// from code, so the resets in LoadRecordingsTask and onSelectAllClick do not re-enter this
		// handler.
		selectAllCheckBox.setOnClickListener( view -> onSelectAllClick( view ) );
		
		// Recyclerview stuff
		recyclerView = findViewById( R.id.list );
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration( new DividerDecoration(this) );
		
		// get all the recordings we want
		loadRecordings();
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// need the manu inflater
		MenuInflater inflater = getMenuInflater();
		
		// inflate our menu
		inflater.inflate( R.menu.recordings_menu, menu );
		
		// save refs to menu items in case we need them later
		this.menu = menu;
		
		// specific items
		searchMenuItem = menu.findItem( R.id.recordings_activity_menu_search_action_bar_view );
		// Cached so onMenuOpened can enable or disable these items and onOptionsItemSelected can
		// match ids against them.
		compareMenuItem = menu.findItem( R.id.recordings_activity_menu_compare );
		deleteMenuItem = menu.findItem( R.id.recordings_activity_menu_delete );
	
		// return true so that the menu pop up is opened
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Item states are set in onMenuOpened instead, so nothing changes here.
		return true;
	}
	
	@Override
	public boolean onMenuOpened( int featureId, Menu menu )
	{
		// get how many are selected
		int checked = countSelected();
		
		// update menu items
		if( compareMenuItem != null )
		{
			// Compare needs at least two rows and delete at least one; with one selected, compare
			// is disabled and delete enabled.
			compareMenuItem.setEnabled( checked > 1 );
		}
		if( deleteMenuItem != null )
		{
			deleteMenuItem.setEnabled( checked > 0 );
		}
		
		return super.onMenuOpened( featureId, menu );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// the item
		final int id = item.getItemId();
		
		// process choice
		if( id == android.R.id.home )
		{
			onBackPressed();
		}
		else if( id == searchMenuItem.getItemId() )
		{
			try
			{
				SignalQueryDialog.QueryDialogListener queryListener = new SignalQueryDialog.QueryDialogListener()
				{
					@Override
					public void onInput( String query )
					{
						openSearch( query );
					}
					
					@Override
					public void onCancel() {}
				};
				// Any exception while showing the query dialog is logged and the menu event is
				// still reported as handled.
				SignalQueryDialog.showQueryDialog(this, queryListener);
			}
			catch( Exception e )
			{
				Log.e( "RecordingsActivity", "error", e );
			}
		}
		else if( id == compareMenuItem.getItemId() )
		{
			startSimilarityCheck();
		}
		else if( id == deleteMenuItem.getItemId() )
		{
			confirmDelete();
		}
		else
		{
			return super.onOptionsItemSelected( item );
		}
		return true;
	}
	
	/**
	 * Runs the database comparison of the selected ids off the UI thread, then lists the results
	 * in a full-screen dialog whose rows turn into whitelist filters.
	 */
	class SimilarityTask extends AsyncTask<String, Void, String>
	{
		private SimilarityTask() {}
		
		@Override
		protected void onPreExecute()
		{
			// show busy
			progressBar.setVisibility( View.VISIBLE );
		}
		
		@Override
		protected String doInBackground( String... arg0 )
		{
			// compute similarities
			ArrayList ids = getSelectedIds();
			Log.d( "RecordingsActivity", "comparing " + ids.size() + " recordings" );
			// Replaces similarities wholesale; onPostExecute and showSimilarityDetails read the
			// new list.
			similarities = JBV1App.primaryDatabase.getSimilarities( ids );
			Log.d( "RecordingsActivity", "similarities = " + similarities.size() );
			
			// done
			return "Executed";
		}
		
		@Override
		protected void onProgressUpdate( Void... values )
		{
		}
		
		@Override
		protected void onPostExecute( String result )
		{
			// no busy
			progressBar.setVisibility( View.GONE );
			
			// any?
			if( similarities.isEmpty() )
			{
				// An empty result only shows a toast and no dialog.
				Toast.makeText( SignalRecordingsActivity.this, "No similarities found", Toast.LENGTH_SHORT ).show();
			}
			else
			{
				// show similarity results
	
				// show similarities in a dialog
				// this is a listener for the report dialog
				// it's called when user taps a result row
				View.OnClickListener listener = view -> showSimilarityDetails( view );
				
				// the dialog
				AlertDialogWindow	dialog = new AlertDialogWindow( SignalRecordingsActivity.this, android.R.style.Theme_Black_NoTitleBar );
				// Stored before setup so the activity keeps a reference to the dialog now being
				// built.
				similarityDialog = dialog;
				dialog.setContentViewWithInsets( R.layout.activity_simple_text_report, true );
				
				// dismissal
				TextView dismiss = dialog.findViewById( R.id.simple_text_report_dismiss );
				// The dismiss text cancels the dialog.
				dismiss.setOnClickListener( view -> dismissDialog( dialog, view ) );
				
				// the recyclerview
				RecyclerView	rv = dialog.findViewById( R.id.simple_text_report_list );
				
				// decorator
				rv.addItemDecoration( new DividerDecoration( SignalRecordingsActivity.this ) );
				
				// adapter
				ReportListAdapter adapter = new ReportListAdapter( SignalRecordingsActivity.this, similarities );
				// Row taps go to showSimilarityDetails, which maps them back through the same
				// similarities list.
				adapter.setClickListener( listener );
				
				// bind in
				rv.setAdapter( adapter );
				
				// show it
				dialog.show();
			}
		}
		
		/**
		 * Builds filter arguments from the tapped row. The label is cut at its first "(", so
		 * "ABC(2)" gives "ABC". A value such as "80%" loses its "%" and switches the match to
		 * "starts with", giving "80"; any other value is passed unchanged with "equals".
		 */
		private void showSimilarityDetails( View view )
		{
			// Get the position
			RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)view.getTag();
			int position = holder.getAdapterPosition();
			
			// check
			if( position >= 0 && position < similarities.size() )
			{
				// get row
				ReportRow	row = (ReportRow)similarities.get( position );
				String[] arr = row.label.split( "\\(" );
				String filterValue = arr[ 0 ];
				String filterMinDist = row.value;
				String filterMatch = "equals";
				if( filterMinDist.endsWith( "%" ) )
				{
					filterMinDist = filterMinDist.replace( "%", "" );
					filterMatch = "starts with";
				}
				
				// create whitelist filter from this
				Whitelist2Dialog.showFilterDialog(SignalRecordingsActivity.this, filterValue, filterMatch, filterMinDist, new SimilarityDialogListener(this));
			}
		}
		
		/**
		 * Cancelling closes the dialog, but similarityDialog still refers to it.
		 */
		private void dismissDialog( AlertDialogWindow dialog, View v )
		{
			dialog.cancel();
		}
	}
	
	private class LoadRecordingsTask extends AsyncTask< String, Void, String >
	{
		/**
		 * Filled on the background thread and only handed to the activity in onPostExecute, so the
		 * UI never sees a half-built list.
		 */
		private ArrayList loaded = null;
		
		/**
		 * The select-all box is unchecked before each load because the fresh rows are not carried
		 * over from the old selection.
		 */
		@Override
		protected void onPreExecute()
		{
			// clear/reset
			selectAllCheckBox.setChecked( false );
			
			// show busy
			progressBar.setVisibility( View.VISIBLE );
		}
		
		@Override
		protected String doInBackground( String... arg0 )
		{
			// The whole list is loaded on the background thread, then swapped in and the adapter
			// rebuilt in onPostExecute.
			loaded = JBV1App.primaryDatabase.getRecordings();
			return "Executed";
		}
		
		@Override
		protected void onProgressUpdate( Void... values )
		{
		}
		
		@Override
		protected void onPostExecute( String result )
		{
			// setup adapter
			recordings = loaded;
			setupAdapter();
			
			// no busy
			progressBar.setVisibility( View.GONE );
		}
	}
	
	private class DeleteRecordingsTask extends AsyncTask< String, Void, String >
	{
		/**
		 * The rows read for deletion, kept so onPostExecute can remove exactly these from the
		 * view.
		 */
		private ArrayList selected = null;
		
		@Override
		protected void onPreExecute()
		{
			// show busy
			progressBar.setVisibility( View.VISIBLE );
		}
		
		@Override
		protected String doInBackground( String... arg0 )
		{
			// delete selected recordings
			selected =  getSelectedRecordings();
			JBV1App.primaryDatabase.deleteRecordings( selected );
			return "Executed";
		}
		
		@Override
		protected void onProgressUpdate( Void... values )
		{
		}
		
		@Override
		protected void onPostExecute( String result )
		{
			// update view
			recordings.removeAll( selected );
			setupAdapter();
			progressBar.setVisibility( View.GONE );
			
			// reload
			loadRecordings();
		}
	}
}
