package com.obrivex.jbv1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backups in the Drive folder: one row each with the backup's description (its backup name) and
 * its Drive modified time.
 */
public class DriveBackupAdapter extends ArrayAdapter<DriveFile> {

    public DriveBackupAdapter(BackupRestoreRestActivity activity) {
        super(activity, android.R.layout.simple_list_item_activated_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        DriveFile file = getItem(position);
        if (file != null) {
            ((TextView) row.findViewById(android.R.id.text1)).setText(file.getDescription());
            String modified = "";
            if (file.getModifiedTime() != null) {
                modified = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(new Date(file.getModifiedTime().getValue()));
            }
            ((TextView) row.findViewById(android.R.id.text2)).setText(modified);
        }
        return row;
    }
}
