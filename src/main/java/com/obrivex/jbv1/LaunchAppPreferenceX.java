/*
 * Builds a list preference whose choices are a DISABLED entry with an empty value, followed by
 * whichever of five fixed packages are installed. Each app entry is labelled with its app name and
 * takes its package name as the value. A long press on the row opens the preset dialog. The row is
 * hidden rather than greyed out when it is disabled or when its dependency disables it.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;

public class LaunchAppPreferenceX extends ListPreference {
    /**
     * Created once and reattached on every bind.
     */
    final View.OnLongClickListener longClickListener;

    public LaunchAppPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);

        longClickListener = v -> onItemLongClicked(v);

        ArrayList<ApplicationInfo> apps = new ArrayList<>();

        PackageManager pm = context.getPackageManager();

        ApplicationInfo basicConnect = JBV1Util.getApplicationInfoOrNull(context, "com.alpriority.alpconnect");
        ApplicationInfo googleMaps = JBV1Util.getApplicationInfoOrNull(context, "com.google.android.apps.maps");
        ApplicationInfo waze = JBV1Util.getApplicationInfoOrNull(context, "com.waze");
        ApplicationInfo torqueLite = JBV1Util.getApplicationInfoOrNull(context, "org.prowl.torquefree");
        ApplicationInfo torquePro = JBV1Util.getApplicationInfoOrNull(context, "org.prowl.torque");

        // Each app found is inserted at index 0, so the list ends up in the reverse order of these
        // checks, with the last package checked coming first after DISABLED.
        if (basicConnect != null)
            apps.add(0, basicConnect);

        if (googleMaps != null)
            apps.add(0, googleMaps);

        if (waze != null)
            apps.add(0, waze);

        if (torquePro != null)
            apps.add(0, torquePro);

        if (torqueLite != null)
            apps.add(0, torqueLite);

        if (apps.size() > 0) {
            // One extra slot holds DISABLED at index 0; e.g. two installed apps give three
            // entries.
            CharSequence[] names = new CharSequence[apps.size() + 1];
            CharSequence[] packageNames = new CharSequence[apps.size() + 1];
            names[0] = "DISABLED";
            packageNames[0] = "";
            int index = 1;
            for (ApplicationInfo applicationInfo : apps) {
                names[index] = applicationInfo.loadLabel(pm);
                // A null label falls back to "unknown", so every entry has text.
                if (names[index] == null)
                    names[index] = "unknown";
                packageNames[index] = applicationInfo.packageName;
                ++index;
            }
            setEntries(names);
            setEntryValues(packageNames);
        } else {
            CharSequence[] names = new CharSequence[] {"DISABLED"};
            CharSequence[] packageNames = new CharSequence[] {""};
            setEntries(names);
            setEntryValues(packageNames);
        }
    }

    private boolean onItemLongClicked(View v) {
        PresetDialogUtils.showPresetDialog(getContext(), this);
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Reattached on every bind because the row view may be reused.
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onDependencyChanged(Preference preference, boolean notifyChanged) {
        // The second argument is true when the dependency disables this preference, so visibility
        // is set to its inverse.
        setVisible(!notifyChanged);
        super.onDependencyChanged(preference, notifyChanged);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Visibility follows the enabled state, so a disabled row disappears.
        setVisible(enabled);
        super.setEnabled(enabled);
    }
}
