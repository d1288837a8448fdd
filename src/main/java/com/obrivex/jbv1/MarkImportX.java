/*
 * Declares an androidx dialog preference that stores no value and shows the mark import layout,
 * with the red-light and speed camera CSV paths fixed under one folder in external storage.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.io.File;

public class MarkImportX extends DialogPreference {

    File redlightCsvFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.example.alertapp/Redlight-Cameras.csv");
    File speedCsvFile    = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.example.alertapp/Speed-Cameras.csv");

    public MarkImportX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.mark_import_layout);
    }
}
