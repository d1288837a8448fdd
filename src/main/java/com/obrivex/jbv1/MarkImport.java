/*
 * Shows a settings dialog that imports red-light and speed camera files into
 * JBV1App.primaryDatabase. When the dialog view is bound, each checkbox is ticked and enabled only
 * if its file exists, and the import button is enabled if at least one file exists. Clicking
 * import calls importPoiFile for each ticked file that still exists and shows the joined results
 * in the status text, or "Import error" if anything throws. The builder's standard buttons are
 * cleared, so only the layout's own buttons act on the dialog.
 */
package com.obrivex.jbv1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

public class MarkImport extends DialogPreference {

    private TextView statusText;
    private Button importButton;
    private Button cancelButton;
    private CheckBox redlightCheckBox;
    private CheckBox speedCheckBox;

    File redlightFile;
    File speedFile;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        statusText = (TextView) view.findViewById(R.id.mi);
        importButton = (Button) view.findViewById(R.id.miButton);
        cancelButton = (Button) view.findViewById(R.id.mcButton);
        redlightCheckBox = (CheckBox) view.findViewById(R.id.cbRedlight);
        speedCheckBox = (CheckBox) view.findViewById(R.id.cbSpeed);
        // Everything starts unticked and disabled, so each bind rebuilds the state from the files
        // as they are now.
        redlightCheckBox.setChecked(false);
        redlightCheckBox.setEnabled(false);
        speedCheckBox.setChecked(false);
        speedCheckBox.setEnabled(false);
        importButton.setEnabled(false);
        // Either file existing is enough to enable import; with neither file, only cancel does
        // anything.
        if (redlightFile.exists()) {
            redlightCheckBox.setChecked(true);
            redlightCheckBox.setEnabled(true);
            importButton.setEnabled(true);
        }
        if (speedFile.exists()) {
            speedCheckBox.setChecked(true);
            speedCheckBox.setEnabled(true);
            importButton.setEnabled(true);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean rl = redlightCheckBox.isChecked();
                boolean sp = speedCheckBox.isChecked();
                // Results build up as "RLC=..." then " SC=..."; the trim drops the leading space
                // when only the speed import ran, so if importPoiFile returns 5 the text reads
                // "SC=5".
                String output = "";
                try {
                    if (rl) {
                        // Existence is checked again at click time because the file may have gone
                        // since the dialog was bound.
                        if (redlightFile.exists())
                            output += "RLC=" + JBV1App.primaryDatabase.importPoiFile(redlightFile, 22);
                    }
                    if (sp) {
                        if (speedFile.exists())
                            output += (" SC=" + JBV1App.primaryDatabase.importPoiFile(speedFile, 23));
                    }
                    statusText.setText(output.trim());
                } catch (Exception e) {
                    Log.e("MarkImport", "Error importing marks", e);
                    statusText.setText("Import error");
                }
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Null button text leaves AlertDialog with no positive or negative button, so the layout's
        // import and cancel buttons are the only controls.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    public MarkImport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected MarkImport() {
        super(null);
    }

}
