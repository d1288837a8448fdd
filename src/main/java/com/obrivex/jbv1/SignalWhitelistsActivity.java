/*
 * Lists the saved signal whitelists, lets the user tick rows for deletion, and opens a row, or a
 * new entry, in SignalWhitelist2Activity. Each onResume runs WhitelistLoadTask, which reads the
 * whitelists and their items off the main thread and then builds a fresh WhitelistAdapter through
 * setupAdapter. A row's selection is its AlertFilter's matchAll flag, so countSelected,
 * getSelectedItems, the select-all box and the adapter all share one list. Deleting runs
 * WhitelistDeleteTask after a confirm dialog and then reloads.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class SignalWhitelistsActivity extends AppCompatActivity
{
  private  ProgressBar progressBar;
  private  WhitelistAdapter adapter;
  private  RecyclerView recyclerView;
  private  CheckBox selectAllCheckBox;
  private  MenuItem addMenuItem;
  private  MenuItem deleteMenuItem;
  private  boolean modified = false;
  /**
   * Elements are AlertFilter. On this screen matchAll is each row's selection flag, and verbose
   * marks whether the whitelist has any items.
   */
  private  ArrayList whitelists = null;
  private  Menu optionsMenu = null;
  private  Dialog dialog = null;
  
  /**
   * Counts rows whose matchAll flag is set, and a null list counts as zero. The delete dialog
   * title and the delete menu item's enabled state both use this count.
   */
  private int countSelected()
  {
    int selectedCount = 0;
    if (whitelists != null) {
      for (AlertFilter filter : (ArrayList<AlertFilter>) whitelists) {
        if (filter.matchAll) {
          selectedCount++;
        }
      }
    }
    return selectedCount;
  }
  
  /**
   * The title carries the current count, so two ticked rows give "DELETE SELECTED (2)". Only the
   * confirm callback starts the delete, and cancelling leaves the rows and their flags unchanged.
   */
  private void confirmDelete()
  {
    int selectedCount = countSelected();
    String title = "DELETE SELECTED (" + selectedCount + ")";
    String message = "Are you sure?  This cannot be undone.";
    ConfirmDialogs.showDialog(this, title, message, 0L, new CancelableCallback()
    {
      @Override
      public void onFinished()
      {
        new WhitelistDeleteTask().execute(new String[] { "" });
      }
      
      public void onCancel() {}
    });
  }
  
  /**
   * Loads into its own loaded field in the background and hands it to the activity's whitelists
   * only in onPostExecute, so the adapter's list is not replaced while the worker runs.
   */
  private class WhitelistLoadTask
    extends AsyncTask
  {
    private ArrayList loaded = null;
    
    private WhitelistLoadTask() {}
    
    protected void onPreExecute()
    {
      // Clearing the box first keeps a tick from before the reload from carrying over to the
      // reloaded rows.
      selectAllCheckBox.setChecked(false);
      progressBar.setVisibility(0);
    }
    
    protected String loadInBackground(String... args)
    {
      String response = "Executed";
      loaded = JBV1App.primaryDatabase.getSignalWhitelists();
      // Runs one item query per whitelist, and verbose becomes true only when that query returns a
      // non-null, non-empty list.
      for (AlertFilter whitelist : (ArrayList<AlertFilter>) loaded)
      {
        ArrayList devices = JBV1App.primaryDatabase.getSignalWhitelistItems(whitelist.whitelist_id);
        whitelist.verbose = ((devices != null) && (!devices.isEmpty()));
      }
      return response;
    }
    
    protected void finishLoad(String response)
    {
      whitelists = loaded;
      setupAdapter();
      progressBar.setVisibility(8);
    }
    
    protected void publishProgress(Void... values) {}
    
    @Override
    protected Object doInBackground(Object[] args)
    {
      return loadInBackground((String[])args);
    }
    
    @Override
    protected void onPostExecute(Object response)
    {
      finishLoad((String)response);
    }
    
    @Override
    protected void onProgressUpdate(Object[] values)
    {
      publishProgress((Void[])values);
    }
  }
  
  private View.OnClickListener clickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // The adapter position can fall outside the list, for instance -1 while a row is being
      // removed, so the range check guards the lookup before the id goes to openWhitelist.
      int pos = ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition();
      if ((pos >= 0) && (pos < whitelists.size())) {
        openWhitelist(((AlertFilter)whitelists.get(pos)).whitelist_id);
      }
    }
  };
  
  private class WhitelistDeleteTask
    extends AsyncTask
  {
    private WhitelistDeleteTask() {}
    
    protected void onPreExecute()
    {
      progressBar.setVisibility(0);
    }
    
    protected String deleteInBackground(String... args)
    {
      String response = "Executed";
      // Collects the ticked rows from the shared list on the worker thread and passes them to the
      // database in one call.
      ArrayList deleting = getSelectedItems();
      JBV1App.primaryDatabase.deleteSignalWhitelists(deleting);
      return response;
    }
    
    protected void finishDelete(String response)
    {
      // Rebuilds the adapter, then starts a full reload that replaces whitelists with fresh rows
      // from the database.
      setupAdapter();
      progressBar.setVisibility(8);
      loadWhitelists();
    }
    
    protected void publishProgress(Void... values) {}
    
    @Override
    protected Object doInBackground(Object[] args)
    {
      return deleteInBackground((String[])args);
    }
    
    @Override
    protected void onPostExecute(Object response)
    {
      finishDelete((String)response);
    }
    
    @Override
    protected void onProgressUpdate(Object[] values)
    {
      publishProgress((Void[])values);
    }
  }
  
  private void scrollToTop(View v)
  {
    recyclerView.scrollToPosition(0);
  }
  
  private void onSelectAllClick(View v)
  {
    // The checkbox has already toggled when this runs. If it is now checked but some rows are
    // ticked, the click clears those ticks and unchecks the box, and only when no row is ticked
    // does it tick them all. Example: three rows, one ticked, box unchecked; the click makes
    // checked true and count 1, so all three end unticked and the box unchecked. Unchecking clears
    // every row, and a null or empty list changes only modified.
    modified = true;
    boolean checked = selectAllCheckBox.isChecked();
    if ((whitelists != null) && (!whitelists.isEmpty()))
    {
      int count;
      if (checked)
      {
        count = 0;
        for (AlertFilter local : (ArrayList<AlertFilter>) whitelists)
        {
          if (local.matchAll)
          {
            local.matchAll = false;
            count++;
          }
        }
        if (count > 0)
        {
          selectAllCheckBox.setChecked(false);
        }
        else
        {
          Iterator locals = whitelists.iterator();
          while (locals.hasNext())
          {
            AlertFilter local = (AlertFilter)locals.next();
            local.matchAll = true;
          }
        }
      }
      else
      {
        Iterator locals = whitelists.iterator();
        while (locals.hasNext())
        {
          AlertFilter local = (AlertFilter)locals.next();
          local.matchAll = false;
        }
      }
      adapter.notifyDataSetChanged();
    }
  }
  
  private void markModified()
  {
    modified = true;
  }
  
  private ArrayList getSelectedItems()
  {
    ArrayList deleting = new ArrayList();
    if (whitelists != null) {
      for (AlertFilter whitelist : (ArrayList<AlertFilter>) whitelists) {
        if (whitelist.matchAll) {
          deleting.add(whitelist);
        }
      }
    }
    return deleting;
  }
  
  private void setupAdapter()
  {
    // A new adapter is created each time so it holds the current whitelists reference. It also
    // gets the select-all box, and row checkbox clicks set modified.
    adapter = new WhitelistAdapter(this, whitelists);
    adapter.setOnItemClickListener(clickListener);
    adapter.setOnCheckboxClickedListener(() -> markModified());
    adapter.setCheckedBox(selectAllCheckBox);
    recyclerView.setAdapter(adapter);
  }
  
  protected void loadWhitelists()
  {
    new WhitelistLoadTask().execute(new String[] { "" });
  }
  
  protected void openWhitelist(long wlId)
  {
    Intent intent = new Intent(this, SignalWhitelist2Activity.class);
    // The id travels as the "ID" long extra, and the add menu item passes 0 instead of an existing
    // row's id.
    intent.putExtra("ID", wlId);
    startActivity(intent);
  }
  
  public void onBackPressed()
  {
    finish();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signal_whitelists);
    JBV1Util.applyInsetsDefault(findViewById(R.id.main));
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar ab = Objects.requireNonNull(getSupportActionBar());
    ab.setDisplayHomeAsUpEnabled(true);
    toolbar.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        scrollToTop(v);
      }
    });
    progressBar = ((ProgressBar)findViewById(R.id.progressBar));
    selectAllCheckBox = ((CheckBox)findViewById(R.id.check));
    selectAllCheckBox.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onSelectAllClick(v);
      }
    });
    recyclerView = ((RecyclerView)findViewById(R.id.whitelistRecycler));
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerDecoration(this));
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.signal_whitelists_menu, menu);
    optionsMenu = menu;
    addMenuItem = menu.findItem(R.id.menu_add);
    deleteMenuItem = menu.findItem(R.id.menu_delete);
    return true;
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return true;
  }
  
  public boolean onMenuOpened(int featureId, Menu menu)
  {
    // Delete is enabled only when at least one row is ticked, recounted on each menu open. The
    // item stays null until onCreateOptionsMenu has run.
    int selected = countSelected();
    if (deleteMenuItem != null) {
      deleteMenuItem.setEnabled(selected > 0);
    }
    return super.onMenuOpened(featureId, menu);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == 16908332) {
      onBackPressed();
    } else if (id == addMenuItem.getItemId()) {
      openWhitelist(0L);
    } else if (id == deleteMenuItem.getItemId()) {
      confirmDelete();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  protected void onResume()
  {
    super.onResume();
    // Reloading here fills the list on first start and refreshes it after returning from the
    // whitelist editor.
    loadWhitelists();
  }
}
