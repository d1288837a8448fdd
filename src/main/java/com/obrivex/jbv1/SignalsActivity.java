/*
 * Shows the signals of one recording, or the result of a signal search, in a sortable list, and on
 * a row tap finds signals similar to the chosen one. onCreate reads the RECORDING_ID or SEARCH_STR
 * extra, then SignalLoadTask fetches the list off the main thread, sorts it by column 3 and
 * installs an AlertListAdapter. Tapping a column header re-sorts the shared signals list through
 * sortSignals, which flips the direction when the same column is tapped twice. A row tap stores
 * selectedSignal and runs SimilaritySearchTask, whose results open in a dialog, and tapping one of
 * them opens Whitelist2Dialog with a filter built from that row.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class SignalsActivity extends AppCompatActivity
{
  private TextView headerText;
  private TextView summaryText;
  private ProgressBar progressBar;
  private RecyclerView recyclerView;
  private AlertListAdapter adapter = null;
  private ArrayList signals = null;
  private Menu optionsMenu = null;
  private Dialog dialog = null;
  private ArrayList similarities = null;
  private AlertEntry selectedSignal = null;
  /**
   * These four arrays are indexed by column number 0 to 3, matching the cases in sortSignals. The
   * first three columns start ascending and column 3 starts descending.
   */
  String[] columnLabels = { "UUID", "Name", "Freq", "Max\nRSSI" };
  boolean[] sortAscending = { true, true, true, false };
  TextView[] headerViews = { null, null, null, null };
  /**
   * Holds the column sorted last, and a repeat request for this column reverses its direction.
   */
  int sortColumn = 0;
  /**
   * -1 means no recording was given, so the load calls searchSignals with searchString instead.
   */
  long recordingId = -1L;
  String searchString = null;
  
  private void onItemClick(View view)
  {
    int pos = ((RecyclerView.ViewHolder)view.getTag()).getAdapterPosition();
    // The range check skips taps whose adapter position is outside the list, such as -1 during a
    // removal, before the tapped entry is kept for the similarity search.
    if ((pos >= 0) && (pos < signals.size()))
    {
      selectedSignal = ((AlertEntry)signals.get(pos));
      new SimilaritySearchTask().execute(new String[] { "" });
    }
  }
  
  private void scrollToTop(View v)
  {
    recyclerView.scrollToPosition(0);
  }
  
  private void sortByUuid(View view)
  {
    sortSignals(0);
  }
  
  private void sortByName(View view)
  {
    sortSignals(1);
  }
  
  private void sortByFrequency(View view)
  {
    sortSignals(2);
  }
  
  private void sortByMaxRssi(View view)
  {
    sortSignals(3);
  }
  
  /**
   * The UUID column sorts on the name field, ignoring case, and the Name column below sorts on
   * description.
   */
  private static int compareUuidAscending(AlertEntry x, AlertEntry y)
  {
    return x.name.compareToIgnoreCase(y.name);
  }
  
  /**
   * Parameters are declared as (y, x), so the first argument passed is named y, and comparing x to
   * y gives the reverse of the ascending order. The other Descending methods use the same swap.
   */
  private static int compareUuidDescending(AlertEntry y, AlertEntry x)
  {
    return x.name.compareToIgnoreCase(y.name);
  }
  
  private static int compareNameAscending(AlertEntry x, AlertEntry y)
  {
    return x.description.compareToIgnoreCase(y.description);
  }
  
  private static int compareNameDescending(AlertEntry y, AlertEntry x)
  {
    return x.description.compareToIgnoreCase(y.description);
  }
  
  private static int compareFrequencyAscending(AlertEntry x, AlertEntry y)
  {
    return Long.compare(x.frequency, y.frequency);
  }
  
  private static int compareFrequencyDescending(AlertEntry y, AlertEntry x)
  {
    return Long.compare(x.frequency, y.frequency);
  }
  
  /**
   * Only the first argument's priority decides the rule. With priority 0, each entry's strength is the
   * larger of rear and front, or whichever one is non-zero. Example: rear 0 and front 5 give 5,
   * and rear 3 and front 7 give 7. Otherwise the priority values are compared.
   */
  private static int compareStrengthAscending(AlertEntry x, AlertEntry y)
  {
    int comp;
    if (x.priority == 0)
    {
      int xMax = x.rearStrength;
      if ((xMax != 0) && (x.frontStrength != 0)) {
        xMax = Math.max(x.rearStrength, x.frontStrength);
      } else if (xMax == 0) {
        xMax = x.frontStrength;
      }
      int yMax = y.rearStrength;
      if ((yMax != 0) && (y.frontStrength != 0)) {
        yMax = Math.max(y.rearStrength, y.frontStrength);
      } else if (yMax == 0) {
        yMax = y.frontStrength;
      }
      comp = Integer.compare(xMax, yMax);
    }
    else
    {
      comp = Integer.compare(x.priority, y.priority);
    }
    return comp;
  }
  
  /**
   * With the swapped names, x is the second argument passed, so that entry's priority chooses
   * between the strength rule and the priority rule. When both methods pick the same rule the
   * order is the reverse of compareStrengthAscending, so strengths 5 and 7 at priority 0 put 7
   * first.
   */
  private static int compareStrengthDescending(AlertEntry y, AlertEntry x)
  {
    int comp;
    if (x.priority == 0)
    {
      int yMax;
      int xMax = x.rearStrength;
      if ((xMax != 0) && (x.frontStrength != 0)) {
        xMax = Math.max(x.rearStrength, x.frontStrength);
      } else if (xMax == 0) {
        xMax = x.frontStrength;
      }
      yMax = y.rearStrength;
      if ((yMax != 0) && (y.frontStrength != 0)) {
        yMax = Math.max(y.rearStrength, y.frontStrength);
      } else if (yMax == 0) {
        yMax = y.frontStrength;
      }
      comp = Integer.compare(xMax, yMax);
    }
    else
    {
      comp = Integer.compare(x.priority, y.priority);
    }
    return comp;
  }
  
  void sortSignals(int col)
  {
    // Repeating the current column toggles its direction with XOR, and a new column keeps the
    // direction it last had. Example: after the load sorts column 3, tapping UUID sorts column 0
    // ascending, and a second tap sorts it descending. Lists of zero or one entry are left alone
    // and the header labels are not updated. The load task calls this from its worker thread,
    // which is why the label update goes through runOnUiThread.
    if (sortColumn == col) {
      sortAscending[col] ^= true;
    }
    boolean ascending = sortAscending[col];
    sortColumn = col;
    if ((signals != null) && (signals.size() > 1)) {
      try
      {
        if (col == 0)
        {
          if (ascending)
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareUuidAscending(x, y);
              }
            });
          }
          else
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareUuidDescending(x, y);
              }
            });
          }
        }
        else if (col == 1)
        {
          if (ascending)
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareNameAscending(x, y);
              }
            });
          }
          else
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareNameDescending(x, y);
              }
            });
          }
        }
        else if (col == 2)
        {
          if (ascending)
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareFrequencyAscending(x, y);
              }
            });
          }
          else
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareFrequencyDescending(x, y);
              }
            });
          }
        }
        else if (col == 3)
        {
          if (ascending)
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareStrengthAscending(x, y);
              }
            });
          }
          else
          {
            Collections.sort(signals, new Comparator<AlertEntry>()
            {
              public int compare(AlertEntry x, AlertEntry y)
              {
                return SignalsActivity.compareStrengthDescending(x, y);
              }
            });
          }
        }
      }
      catch (Exception exc)
      {
        // A failing comparator or running out of memory is logged, not thrown, and the adapter and
        // header labels are still refreshed.
        Log.e("SignalsActivity", "sort error", exc);
      }
      catch (OutOfMemoryError exc)
      {
        Log.e("SignalsActivity", "sort error", exc);
      }
      // adapter is still null during the first load, because finishLoad creates it only after this
      // sort has run.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          updateHeaderLabels(col, ascending);
        }
      });
    }
  }
  
  private void updateHeaderLabels(int col, boolean ascending)
  {
    // Rebuilds every header text from columnLabels and adds an arrow only to the sorted column, so
    // column 3 descending shows the Max RSSI label followed by the down arrow.
    for (int i = 0; i < columnLabels.length; i++)
    {
      String label = columnLabels[i];
      if (i == col) {
        label = label + (ascending ? JBV1App.upArrow : JBV1App.downArrow);
      }
      headerViews[i].setText(label);
    }
  }
  
  class SimilaritySearchTask
    extends AsyncTask
  {
    private SimilaritySearchTask() {}
    
    private void onSimilarityClick(View view)
    {
      // Uses the row's label up to its first "(" and the row's value. A value ending in % becomes
      // a "starts with" filter with every % removed, and any other value becomes an "equals"
      // filter. Example: label "Name (4)" and value "ABC%" give label "Name ", mode "starts with"
      // and value "ABC".
      int pos = ((RecyclerView.ViewHolder)view.getTag()).getAdapterPosition();
      if ((pos >= 0) && (pos < similarities.size()))
      {
        ReportRow row = (ReportRow)similarities.get(pos);
        String label = row.label.split("\\(")[0];
        String matchMode = "equals";
        String value = row.value;
        if (value.endsWith("%"))
        {
          value = value.replace("%", "");
          matchMode = "starts with";
        }
        CancelableCallback listener = new SignalsSimilarityDialogListener(this);
        Whitelist2Dialog.showFilterDialog(SignalsActivity.this, label, matchMode, value, listener);
      }
    }
    
    protected void onPreExecute()
    {
      // A similarity dialog still open from an earlier tap is cancelled before the new search
      // starts.
      if ((dialog != null) && (dialog.isShowing())) {
        dialog.cancel();
      }
      progressBar.setVisibility(0);
    }
    
    private void cancelDialog(AlertDialogWindow dialog, View v)
    {
      dialog.cancel();
    }
    
    protected String findSimilarities(String... args)
    {
      String response = "Executed";
      // Runs on the worker thread and writes the shared similarities field, which showSimilarities
      // then reads on the main thread.
      similarities = JBV1App.primaryDatabase.findSimilarSignals(selectedSignal);
      Log.d("SignalsActivity", "similarities = " + similarities.size());
      return response;
    }
    
    @Override
    protected Object doInBackground(Object[] args)
    {
      return findSimilarities((String[])args);
    }
    
    protected void showSimilarities(String response)
    {
      progressBar.setVisibility(8);
      // An empty result shows only a toast. Otherwise a dialog lists the rows through
      // ReportListAdapter and is stored in the activity's dialog field so the next search can
      // cancel it.
      if (similarities.size() > 0)
      {
        final View.OnClickListener clickListener = new View.OnClickListener()
        {
          public void onClick(View view)
          {
            onSimilarityClick(view);
          }
        };
        final AlertDialogWindow dialog = new AlertDialogWindow(SignalsActivity.this, 16973833);
        SignalsActivity.this.dialog = dialog;
        dialog.requestWindowFeature(1);
        dialog.setContentViewWithInsets(R.layout.signal_report_dialog, true);
        TextView btnDismiss = (TextView)dialog.findViewById(R.id.dismissText);
        btnDismiss.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            cancelDialog(dialog, v);
          }
        });
        RecyclerView recyclerView = (RecyclerView)dialog.findViewById(R.id.reportRecycler);
        recyclerView.addItemDecoration(new DividerDecoration(SignalsActivity.this));
        ReportListAdapter adapter = new ReportListAdapter(SignalsActivity.this, similarities);
        adapter.setClickListener(clickListener);
        recyclerView.setAdapter(adapter);
        dialog.show();
      }
      else
      {
        Toast.makeText(SignalsActivity.this, "No similarities found", 0).show();
      }
    }
    
    protected void publishProgress(Void... values) {}
    
    @Override
    protected void onPostExecute(Object response)
    {
      showSimilarities((String)response);
    }
    
    @Override
    protected void onProgressUpdate(Object[] values)
    {
      publishProgress((Void[])values);
    }
  }
  
  private class SignalLoadTask
    extends AsyncTask
  {
    private SignalLoadTask() {}
    
    protected void onPreExecute()
    {
      progressBar.setVisibility(0);
    }
    
    protected String loadInBackground(String... args)
    {
      String response = "Executed";
      // A valid recordingId selects that recording's signals, and otherwise the search string is
      // used. The list is sorted by column 3 before the adapter exists, so the first display
      // already follows the Max RSSI column.
      if (recordingId != -1L) {
        signals = JBV1App.primaryDatabase.getRecordingSignals(recordingId);
      } else {
        signals = JBV1App.primaryDatabase.searchSignals(searchString);
      }
      sortSignals(3);
      return response;
    }
    
    protected void finishLoad(String response)
    {
      adapter = new AlertListAdapter(SignalsActivity.this, signals);
      adapter.setOnItemClickListener(itemClickListener);
      recyclerView.setAdapter(adapter);
      progressBar.setVisibility(8);
      // Replaces the title set in onCreate with a count, so 12 entries from a recording give
      // "Recorded signals (12)".
      if (recordingId != -1L) {
        setTitle("Recorded signals (" + signals.size() + ")");
      } else {
        setTitle("Signals (" + signals.size() + ")");
      }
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
  
  private View.OnClickListener itemClickListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      onItemClick(view);
    }
  };
  
  public void onBackPressed()
  {
    finish();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signals);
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
    headerText = ((TextView)findViewById(R.id.headerText));
    summaryText = ((TextView)findViewById(R.id.summaryText));
    progressBar = ((ProgressBar)findViewById(R.id.progressBar));
    recyclerView = ((RecyclerView)findViewById(R.id.signalRecycler));
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerDecoration(this));
    // RECORDING_ID arrives as a string and takes precedence over SEARCH_STR. If parsing it throws,
    // recordingId is reset to -1 and the load takes the search branch.
    Intent intent = null;
    setTitle("Recorded signals");
    intent = getIntent();
    if (intent != null) {
      try
      {
        if (intent.hasExtra("RECORDING_ID"))
        {
          String articleId = intent.getStringExtra("RECORDING_ID");
          if (articleId != null)
          {
            recordingId = Long.parseLong(articleId);
            AlertItem3 recording = JBV1App.primaryDatabase.getRecording(recordingId);
            // The header shows the recording's title only when the recording is found.
            if (recording != null)
            {
              String headerString = recording.title;
              headerText.setText(headerString);
            }
          }
        }
        else if (intent.hasExtra("SEARCH_STR"))
        {
          searchString = intent.getStringExtra("SEARCH_STR");
          String title = "Search string = " + searchString;
          headerText.setText(title);
          headerText.setTextColor(-657931);
        }
      }
      catch (Exception exc)
      {
        recordingId = -1L;
      }
    }
    // The load starts before the header views are looked up below. The label update from
    // sortSignals is posted to the main thread, so it runs after onCreate has filled headerViews.
    loadSignals();
    headerViews[0] = ((TextView)findViewById(R.id.uuidHeader));
    headerViews[0].setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        sortByUuid(v);
      }
    });
    headerViews[1] = ((TextView)findViewById(R.id.nameHeader));
    headerViews[1].setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        sortByName(v);
      }
    });
    headerViews[2] = ((TextView)findViewById(R.id.frequencyHeader));
    headerViews[2].setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        sortByFrequency(v);
      }
    });
    headerViews[3] = ((TextView)findViewById(R.id.rssiHeader));
    headerViews[3].setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        sortByMaxRssi(v);
      }
    });
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    return true;
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // One fixed item id finishes the activity through onBackPressed, and every other item goes to
    // the superclass.
    if (id == 16908332)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  protected void loadSignals()
  {
    new SignalLoadTask().execute(new String[] { "" });
  }
}
