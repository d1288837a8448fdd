/*
 * A list preference whose choices are the enabled launcher apps on the device, other than this app
 * itself, plus a leading "DISABLED" choice stored as an empty string. The app list and its load
 * time live in static JBV1App fields guarded by JBV1App.listLock, so every instance shares them.
 * Each new instance reuses the list if it is under 15 seconds old; otherwise an AsyncTask rebuilds
 * it in the background and fills the entries when done. Long-pressing the row opens a preset
 * dialog, and disabling the preference also hides it.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppPreferenceX extends ListPreference {
	public InstalledAppPreferenceX(Context context) {
		this(context, null);
	}

	/**
	 * Pairs a display label with its package name; labelText keeps the label's string form for
	 * sorting.
	 */
	public static class AppEntry {
		CharSequence label;
		String labelText, packageName;

		public AppEntry(CharSequence label, String pkg) {
			this.label = label;
			labelText = label.toString();
			packageName = pkg;
		}
	}

	/**
	 * Case-insensitive, so "alpha" sorts before "Beta".
	 */
	private static int compareByLabel(AppEntry o1, AppEntry o2) {
		return o1.labelText.compareToIgnoreCase(o2.labelText);
	}

	final View.OnLongClickListener longClickListener = this::onViewLongClicked;

	/**
	 * Returning true marks the long press as handled.
	 */
	private boolean onViewLongClicked(View view) {
		PresetDialogUtils.showPresetDialog(getContext(), this);
		return true;
	}

	Context context;

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Set on each bind, since the row view handed to a bind can differ from the last one.
		holder.itemView.setOnLongClickListener(longClickListener);
	}

	public InstalledAppPreferenceX(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Reload the shared app list if it is missing or older than 15 seconds.
		boolean needsLoad;
		// Example: a list loaded at t=0 is reused by an instance built at t=10000, but one built
		// at t=16000 reloads it.
		synchronized (JBV1App.listLock) {
			needsLoad = (System.currentTimeMillis()
					- JBV1App.installedAppsTime > 15000) || JBV1App.installedApps == null;
		}

		if (!needsLoad) {
			updateListEntries();
			return;
		}

		// Entries stay unset until onPostExecute calls updateListEntries.
		new LoadAppsTask().execute("");
	}

	private void loadInstalledApps() {
		// Runs on the background thread; the package query happens outside the lock, so only the
		// rebuild and sort block readers.
		PackageManager packageManager = context.getPackageManager();

		// Find all enabled launcher activities; don't include ourself.
		Log.e("InstalledAppPreferenceX", "fetching launcher intent activities");
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList =
				packageManager.queryIntentActivities(mainIntent, 0);
		Log.e("InstalledAppPreferenceX", "intents = " + pkgAppsList.size());
		synchronized (JBV1App.listLock) {
			// Readers take the same lock, so they never see the list half built.
			JBV1App.installedApps = new ArrayList<>();

			for (ResolveInfo r : pkgAppsList) {
				if (r == null) {
					continue;
				}

				if ((r.activityInfo != null) && r.activityInfo.enabled) {
					// Skip our own package.
					if (r.activityInfo.packageName.equals(context.getPackageName())) {
						continue;
					}

					JBV1App.installedApps.add(new AppEntry(
							r.activityInfo.loadLabel(packageManager),
							r.activityInfo.packageName));
				}
			}

			Log.e("InstalledAppPreferenceX", "sorting apps");
			Collections.sort(JBV1App.installedApps, (o1, o2) -> compareByLabel(o1, o2));
			Log.e("InstalledAppPreferenceX", "done");

			// Stamped after sorting, so the 15-second window starts once the list is ready.
			JBV1App.installedAppsTime = System.currentTimeMillis();
		}
	}

	private void updateListEntries() {
		CharSequence[] entries;
		CharSequence[] entryValues;

		synchronized (JBV1App.listLock) {
			// Index 0 is always DISABLED; three apps give four-element arrays with packages at
			// indexes 1 to 3.
			if (JBV1App.installedApps == null || JBV1App.installedApps.size() <= 0) {
				entries = new CharSequence[] {"DISABLED"};
				entryValues = new CharSequence[] {""};
			} else {

				entries = new CharSequence[JBV1App.installedApps.size() + 1];
				entryValues = new CharSequence[JBV1App.installedApps.size() + 1];
				entries[0] = "DISABLED";
				entryValues[0] = "";

				int i = 1;
				for (AppEntry e : JBV1App.installedApps) {
					entries[i] = e.label;
					if (entries[i] == null) {
						entries[i] = "unknown";
					}

					entryValues[i] = e.packageName;
					++i;
				}
			}

			setEntries(entries);
			setEntryValues(entryValues);
		}
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		// Hidden, not just greyed out, while the dependency disables it.
		setVisible(!disableDependent);
		super.onDependencyChanged(dependency, disableDependent);
	}

	@Override
	public void setEnabled(boolean enabled) {
		setVisible(enabled);
		super.setEnabled(enabled);
	}

	/**
	 * The package query runs in doInBackground, off the main thread; onPostExecute then applies
	 * the entries on the main thread.
	 */
	private class LoadAppsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			loadInstalledApps();
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			updateListEntries();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
