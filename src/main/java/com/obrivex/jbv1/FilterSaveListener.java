package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Save button of the alert filter dialog: hands the dialog's controls to Whitelist2Dialog.saveFilter.
 */
public class FilterSaveListener implements View.OnClickListener {
    private final CheckBox fUuid, fName, fDesc, nUuid, nName, nDesc;
    private final EditText tUuid, tName, tDesc;
    private final Spinner sUuid, sName, sDesc;
    private final EditText label;
    private final Context context;
    private final long id;
    private final CancelableCallback listener;
    private final Dialog dialog;

    public FilterSaveListener(CheckBox fUuid, CheckBox fName, CheckBox fDesc, CheckBox nUuid, CheckBox nName,
                              CheckBox nDesc, EditText tUuid, EditText tName, EditText tDesc, Spinner sUuid,
                              Spinner sName, Spinner sDesc, EditText label, Context context, long id,
                              CancelableCallback listener, Dialog dialog) {
        this.fUuid = fUuid;
        this.fName = fName;
        this.fDesc = fDesc;
        this.nUuid = nUuid;
        this.nName = nName;
        this.nDesc = nDesc;
        this.tUuid = tUuid;
        this.tName = tName;
        this.tDesc = tDesc;
        this.sUuid = sUuid;
        this.sName = sName;
        this.sDesc = sDesc;
        this.label = label;
        this.context = context;
        this.id = id;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Whitelist2Dialog.saveFilter(fUuid, fName, fDesc, nUuid, nName, nDesc, tUuid, tName, tDesc,
                sUuid, sName, sDesc, label, context, id, listener, dialog, v);
    }
}
