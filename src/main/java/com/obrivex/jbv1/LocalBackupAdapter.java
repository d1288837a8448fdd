package com.obrivex.jbv1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backup folders in the local root folder: one row each with the folder name and its
 * last-modified time. The activated row layout shows the selected backup.
 */
public class LocalBackupAdapter extends ArrayAdapter<DocumentFile> {

    public LocalBackupAdapter(BackupRestoreRestActivity activity) {
        super(activity, android.R.layout.simple_list_item_activated_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        DocumentFile folder = getItem(position);
        if (folder != null) {
            ((TextView) row.findViewById(android.R.id.text1)).setText(folder.getName());
            ((TextView) row.findViewById(android.R.id.text2)).setText(
                    new SimpleDateFormat("EEE yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(folder.lastModified())));
        }
        return row;
    }
}
