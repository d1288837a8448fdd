/*
 * Builds an Android dialog that creates or edits a signal filter testing uuid, name and
 * description, and saves it through JBV1App.primaryDatabase. buildFilterDialog wires listeners
 * that keep the uuid and description rows mutually exclusive and lock the name row whenever uuid
 * uses "equals", then presets the rows from its arguments. showFilterDialog and
 * showNewFilterDialog open it for a new record. On save, validateAndSaveFilter checks the input,
 * turns each match mode into % wildcards and inserts or updates; the caller's CancelableCallback
 * gets onFinished after a successful write and onCancel on any cancel.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

abstract public class Whitelist2Dialog {

    /**
     * Forwards every widget, the record id, the callback and the dialog unchanged to
     * validateAndSaveFilter, which does all checking and writing; the View argument is carried
     * along but never read.
     */
    public static void saveFilter(
            CheckBox fUuid,
            CheckBox fName,
            CheckBox fDesc,
            CheckBox nUuid,
            CheckBox nName,
            CheckBox nDesc,
            EditText tUuid,
            EditText tName,
            EditText tDesc,
            Spinner sUuid,
            Spinner sName,
            Spinner sDesc,
            EditText label,
            Context context,
            long id,
            CancelableCallback listener,
            Dialog dialog,
            View v
    ) {
        validateAndSaveFilter(
                fUuid, fName, fDesc,
                nUuid, nName, nDesc,
                tUuid, tName, tDesc,
                sUuid, sName, sDesc,
                label,
                context,
                id,
                listener,
                dialog,
                v
        );
    }

    /**
     * Cancelling, rather than dismissing, runs the cancel listener set in buildFilterDialog, so
     * the caller's callback receives onCancel.
     */
    private static void cancelDialog(Dialog d, View v) {
        d.cancel();
    }

    /**
     * Runs when the uuid box toggles: the row's not box, spinner and text follow the box, and the
     * description box is disabled while uuid is on, so the two rows are never set together from
     * the dialog. Turning uuid on while the spinner shows "equals" also unchecks and disables the
     * name box, the same rule validateAndSaveFilter enforces; turning uuid off re-enables name.
     * The description box is only disabled, not unchecked.
     */
    private static void updateUuidRow(
            CheckBox notCheckbox,
            Spinner matchSpinner,
            EditText uuidEdit,
            CheckBox descFilter,
            CheckBox nameFilter,
            CompoundButton buttonView,
            boolean isChecked
    ) {
        notCheckbox.setEnabled(isChecked);
        matchSpinner.setEnabled(isChecked);
        uuidEdit.setEnabled(isChecked);
        descFilter.setEnabled(!isChecked);
        if (isChecked) {
            String matchModeVal = (String) matchSpinner.getSelectedItem();
            if ("equals".equals(matchModeVal)) {
                nameFilter.setChecked(false);
                nameFilter.setEnabled(false);
            }
        } else {
            nameFilter.setEnabled(true);
        }
    }

    /**
     * Enables the name row's not box, spinner and text field only while the name box is checked;
     * unlike the other rows it locks nothing else.
     */
    private static void updateNameRow(
            CheckBox notCheckbox,
            Spinner matchSpinner,
            EditText nameEdit,
            CompoundButton buttonView,
            boolean isChecked
    ) {
        notCheckbox.setEnabled(isChecked);
        matchSpinner.setEnabled(isChecked);
        nameEdit.setEnabled(isChecked);
    }

    /**
     * Mirrors updateUuidRow for the description row: its own widgets follow the box, and the uuid
     * box is disabled while description is checked.
     */
    private static void updateDescRow(
            CheckBox notCheckbox,
            Spinner matchSpinner,
            EditText descEdit,
            CheckBox uuidFilter,
            CompoundButton buttonView,
            boolean isChecked
    ) {
        notCheckbox.setEnabled(isChecked);
        matchSpinner.setEnabled(isChecked);
        descEdit.setEnabled(isChecked);
        uuidFilter.setEnabled(!isChecked);
    }

    /**
     * Reads, validates and writes the filter. Any rule violation returns early with a toast and
     * leaves the dialog open. The match mode is never stored by itself; it survives only as the
     * placement of % around the text, which buildFilterDialog strips again when editing, so
     * callers must pass the match string back separately.
     */
    private static void validateAndSaveFilter(
            CheckBox uuidCheckbox,
            CheckBox nameCheckbox,
            CheckBox descCheckbox,
            CheckBox uuidNotCheckbox,
            CheckBox nameNotCheckbox,
            CheckBox descNotCheckbox,
            EditText uuidEdit,
            EditText nameEdit,
            EditText descrEdit,
            Spinner uuidMatchSpinner,
            Spinner nameMatchSpinner,
            Spinner descMatchSpinner,
            EditText labelEdit,
            Context context,
            long id,
            CancelableCallback listener,
            Dialog theDialog,
            View x
    ) {
        boolean evalUuid = uuidCheckbox.isChecked();
        boolean evalName = nameCheckbox.isChecked();
        boolean evalDesc = descCheckbox.isChecked();

        boolean uuidNot = false;
        boolean nameNot = false;
        boolean descNot = false;

        // A not box is read only when its row is checked, so a stale tick on an unused row is
        // saved as false.
        if (evalUuid) {
            uuidNot = uuidNotCheckbox.isChecked();
        }
        if (evalName) {
            nameNot = nameNotCheckbox.isChecked();
        }
        if (evalDesc) {
            descNot = descNotCheckbox.isChecked();
        }
        String uuidTextVal = null;
        String nameTextVal = null;
        String descrTextVal = null;
        String uuidMatch = null;
        String nameMatch = null;
        String descMatch = null;

        // Unchecked rows keep null text and match. Any % the user typed is dropped, and wildcards
        // are added back below from the match mode alone.
        if (evalUuid) {
            uuidTextVal = uuidEdit.getText().toString().trim();
            // Filter out any % characters
            uuidTextVal = uuidTextVal.replace("%","");
            uuidMatch = uuidMatchSpinner.getSelectedItem().toString();
        }

        if (evalName) {
            nameTextVal = nameEdit.getText().toString().trim();
            nameTextVal = nameTextVal.replace("%","");
            nameMatch = nameMatchSpinner.getSelectedItem().toString();
        }

        if (evalDesc) {
            descrTextVal = descrEdit.getText().toString().trim();
            descrTextVal = descrTextVal.replace("%","");
            descMatch = descMatchSpinner.getSelectedItem().toString();
        }

        String label = labelEdit.getText().toString().trim();

        String filterSummary;

        // Uuid and description are exclusive branches: description is validated and wildcarded
        // only when uuid is off, matching the check-box lock between those rows.
        if (evalUuid) {
            // Some basic validation
            if (uuidTextVal.isEmpty()
            ) {
                String msg = "UUID value is required";
                Log.e("Whitelist2Dialog", msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return;
            }

            int countSoFar;
            filterSummary = "filter: uuid";
            countSoFar = 0;

            // The summary built here is only logged; with the not box ticked it reads e.g.
            // "filter: uuid not contains %ab%".
            if (uuidNot) {
                filterSummary += countSoFar++ == 0 ? "" : " AND";
                filterSummary += " not";
            }

            // Turns the match mode into % wildcards: for text "ab", "starts with" gives "ab%",
            // "contains" "%ab%", "ends with" "%ab", and "equals" or any other value leaves "ab".
            switch (uuidMatch) {
                case "starts with":
                    uuidTextVal += "%";
                    break;
                case "contains":
                    uuidTextVal = "%" + uuidTextVal + "%";
                    break;
                case "ends with":
                    uuidTextVal = "%" + uuidTextVal;
                    break;
                case "equals":
                    break;
            }

            filterSummary += " " + uuidMatch + " " + uuidTextVal;

            Log.d("Whitelist2Dialog", filterSummary);

        } else if (evalDesc) {
            // Some basic validation
            if (descrTextVal.isEmpty()
            ) {
                String msg = "Descr value is required";
                Log.e("Whitelist2Dialog", msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return;
            }

            int countSoFar;
            filterSummary = "filter: desc";
            countSoFar = 0;

            if (descNot) {
                filterSummary += countSoFar++ == 0 ? "" : " AND";
                filterSummary += " not";
            }

            // Same wildcard conversion as the uuid branch, applied to the description text.
            switch (descMatch) {
                case "starts with":
                    descrTextVal += "%";
                    break;
                case "contains":
                    descrTextVal = "%" + descrTextVal + "%";
                    break;
                case "ends with":
                    descrTextVal = "%" + descrTextVal;
                    break;
                case "equals":
                    break;
            }

            filterSummary += " " + descMatch + " " + descrTextVal;

            Log.d("Whitelist2Dialog", filterSummary);
        }

        // Name is checked apart from the uuid/description branch, so it can combine with either,
        // but never with a uuid "equals" match, mirroring the lock in updateUuidRow and the uuid
        // spinner listener.
        if (evalName) {

            if (evalUuid) {
                if (uuidMatch.equals("equals")) {
                    String msg = "Name filter not allowed with uuid equals";
                    Log.e("Whitelist2Dialog", msg);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Allow this string to be empty only with match == equals
            if (nameTextVal.isEmpty()) {
                if (!nameMatch.equals("equals")) {
                    String msg = "Empty string match requires equals";
                    Log.e("Whitelist2Dialog", msg);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            int countSoFar;
            filterSummary = "filter: name";
            countSoFar = 0;

            if (nameNot) {
                filterSummary += countSoFar++ == 0 ? "" : " AND";
                filterSummary += " not";
            }

            switch (nameMatch) {
                case "starts with":
                    nameTextVal += "%";
                    break;
                case "contains":
                    nameTextVal = "%" + nameTextVal + "%";
                    break;
                case "ends with":
                    nameTextVal = "%" + nameTextVal;
                    break;
                case "equals":
                    break;
            }

            filterSummary += " " + nameMatch;
            // An empty name can only reach here with "equals", so it stays empty after the switch,
            // and the summary shows "<empty string>" instead of a trailing blank.
            filterSummary += " " + (nameTextVal.length() > 0 ? nameTextVal : "<empty string>");

            Log.d("Whitelist2Dialog", filterSummary);
        }

        Log.d("Whitelist2Dialog", "label = " + label);

        // If we get here, we're good to go.
        long rv = 0;
        // An id of 0 inserts a new record; any other id updates the record with that id.
        if (id == 0) {
            // Insert a new record unless an identical filter already exists.

            AlertFilter af = new AlertFilter(
                    evalUuid,
                    uuidTextVal,
                    uuidNot,
                    evalName,
                    nameTextVal,
                    nameNot,
                    evalDesc,
                    descrTextVal,
                    descNot,
                    label,
                    false
            );

            // A duplicate only shows a toast and leaves the dialog open without calling the
            // callback.
            boolean didAlreadyExist = JBV1App.primaryDatabase.signalFilterExists(af);
            if (didAlreadyExist) {
                String msg = "This filter already exists";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } else {
                rv = JBV1App.primaryDatabase.insertSignalFilter(af);
                // Insert counts as successful only when the returned value is greater than 0.
                // onFinished runs before theDialog.cancel(), and that cancel also fires the
                // dialog's cancel listener, so the callback then receives onCancel as well.
                if (rv > 0) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    theDialog.cancel();
                } else {
                    String msg = "Insert failed";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Update existing record
            rv = JBV1App.primaryDatabase.updateSignalFilter(
                    id,
                    evalUuid,
                    uuidTextVal,
                    uuidNot,
                    evalName,
                    nameTextVal,
                    nameNot,
                    evalDesc,
                    descrTextVal,
                    descNot,
                    label,
                    false
            );
            // Update fails when the returned value is below 1, leaving the dialog open; success
            // follows the same onFinished-then-cancel order as insert.
            if (rv < 1) {
                String msg = "Update failed";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } else {
                if (listener != null) {
                    listener.onFinished();
                }
                theDialog.cancel();
            }
        }

    }

    /**
     * Forwards to the caller's onCancel; a null listener is skipped here as on the save path.
     */
    private static void notifyCancel(CancelableCallback listener, DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Creates the dialog, presets it from the arguments, shows it and returns it. An id above 0
     * changes the heading to "Edit alert filter". Match strings map to spinner positions (contains
     * 1, starts with 2, ends with 3, anything else including "equals" 0), and these positions must
     * line up with the entry order of R.array.two_filter_match_types.
     */
    static Dialog buildFilterDialog(
            Context context,
            long id,
            boolean evalUuid,
            String uuidMatch,
            String uuidTextVal,
            boolean uuidNot,
            boolean evalName,
            String nameMatch,
            String nameTextVal,
            boolean nameNot,
            boolean evalDesc,
            String descMatch,
            String descTextVal,
            boolean descNot,
            String labelText,
            CancelableCallback listener
    ) {

        int compareRv;
        final Dialog dialog;
        dialog = new Dialog(context);
        // Window features must be requested before setContentView, so this call has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.whitelist2_dialog);

        final TextView tv2 = dialog.findViewById(R.id.textView42);
        final CheckBox fUuid = dialog.findViewById(R.id.eval_uuid);
        final CheckBox nUuid = dialog.findViewById(R.id.uuid_not);
        final Spinner matchUuid = dialog.findViewById(R.id.match_uuid);
        // One adapter backs all three spinners, so every row offers the same match types at the
        // same positions.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(context, R.array.two_filter_match_types, R.layout.spinner_item);
        matchUuid.setAdapter(adapter);
        final EditText eUuid = dialog.findViewById(R.id.uuid);

        final CheckBox fName = dialog.findViewById(R.id.eval_name);
        final CheckBox nName = dialog.findViewById(R.id.name_not);
        final Spinner matchName = dialog.findViewById(R.id.match_name);
        matchName.setAdapter(adapter);
        final EditText eName = dialog.findViewById(R.id.name);

        final CheckBox fDesc = dialog.findViewById(R.id.eval_desc);
        final CheckBox nDesc = dialog.findViewById(R.id.desc_not);
        final Spinner matchDesc = dialog.findViewById(R.id.match_desc);
        matchDesc.setAdapter(adapter);
        final EditText eDesc = dialog.findViewById(R.id.description);

        final EditText label = dialog.findViewById(R.id.label);

        final TextView tvComing = dialog.findViewById(R.id.coming_soon);

        if (id > 0) {
            tv2.setText("Edit alert filter");
        }

        {
            // Listeners are attached before the initial state is set, so the setChecked calls
            // below run the same row logic a click would. Because setChecked notifies only on a
            // real change, the enabled states are also set explicitly.
            fUuid.setOnCheckedChangeListener((buttonView, isChecked) -> updateUuidRow(nUuid, matchUuid, eUuid, fDesc, fName, buttonView, isChecked));
            // With uuid checked and "equals" chosen, the name box is unchecked and locked, since
            // validateAndSaveFilter rejects name with uuid equals; any other choice, or uuid
            // unchecked, unlocks it.
            matchUuid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    boolean newStatus;
                    String matchModeVal = (String) matchUuid.getSelectedItem();
                    newStatus = true;
                    if (fUuid.isChecked()) {
                        if ("equals".equals(matchModeVal)) {
                            newStatus = false;
                        }
                    }
                    if (!newStatus) {
                        fName.setChecked(false);
                    }
                    fName.setEnabled(newStatus);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            fName.setOnCheckedChangeListener((buttonView, isChecked) -> updateNameRow(nName, matchName, eName, buttonView, isChecked));
            fDesc.setOnCheckedChangeListener((buttonView, isChecked) -> updateDescRow(nDesc, matchDesc, eDesc, fUuid, buttonView, isChecked));

            fUuid.setChecked(evalUuid);
            nUuid.setEnabled(evalUuid);
            matchUuid.setEnabled(evalUuid);
            eUuid.setEnabled(evalUuid);
            // A preset uuid row locks the description box, the same exclusion updateUuidRow
            // applies.
            if (evalUuid) {
                nUuid.setChecked(uuidNot);
                fDesc.setEnabled(false);

                if (uuidMatch != null) {
                    switch (uuidMatch) {
                        case "contains":
                            matchUuid.setSelection(1);
                            break;
                        case "starts with":
                            matchUuid.setSelection(2);
                            break;
                        case "ends with":
                            matchUuid.setSelection(3);
                            break;
                        default:
                            matchUuid.setSelection(0);
                            break;
                    }

                }
                // Stored text carries % wildcards. Stripping them shows the plain value, which
                // save wraps again from the spinner: "%ab%" with "contains" shows "ab" and saves
                // back as "%ab%".
                if (uuidTextVal != null) {
                    uuidTextVal = uuidTextVal.replace("%", "");
                    eUuid.setText(uuidTextVal);
                }
            }

            fName.setChecked(evalName);
            nName.setEnabled(evalName);
            matchName.setEnabled(evalName);
            eName.setEnabled(evalName);
            if (evalName) {
                nName.setChecked(nameNot);

                if (nameMatch != null) {
                    switch (nameMatch) {
                        case "contains":
                            matchName.setSelection(1);
                            break;
                        case "starts with":
                            matchName.setSelection(2);
                            break;
                        case "ends with":
                            matchName.setSelection(3);
                            break;
                        default:
                            matchName.setSelection(0);
                            break;
                    }

                }

                if (nameTextVal != null) {
                    nameTextVal = nameTextVal.replace("%", "");
                    eName.setText(nameTextVal);
                }
            }

            fDesc.setChecked(evalDesc);
            nDesc.setEnabled(evalDesc);
            matchDesc.setEnabled(evalDesc);
            eDesc.setEnabled(evalDesc);
            // A preset description row locks the uuid box in turn.
            if (evalDesc) {
                nDesc.setChecked(descNot);
                fUuid.setEnabled(false);

                if (descMatch != null) {
                    // Two-step lookup ending at the same positions as the uuid and name rows: ends
                    // with 3, starts with 2, contains 1, anything else 0.
                    compareRv = -1;
                    switch (descMatch) {
                        case "ends with":
                            compareRv = 0;
                            break;
                        case "starts with":
                            compareRv = 1;
                            break;
                        case "contains":
                            compareRv = 2;
                            break;
                    }
                    switch (compareRv) {
                        case 0:
                            matchDesc.setSelection(3);
                            break;
                        case 1:
                            matchDesc.setSelection(2);
                            break;
                        case 2:
                            matchDesc.setSelection(1);
                            break;
                        default:
                            matchDesc.setSelection(0);
                            break;
                    }
                }

                if (descTextVal != null) {
                    descTextVal = descTextVal.replace("%", "");
                    eDesc.setText(descTextVal);
                }
            }

            label.setText(labelText);
        }

        final Dialog d = dialog;
        ((Button) d.findViewById(R.id.cancel_w2)).setOnClickListener(view -> cancelDialog(d, view));
        ((Button) d.findViewById(R.id.save_alert_filter)).setOnClickListener(new FilterSaveListener(
                fUuid,
                fName,
                fDesc,
                nUuid,
                nName,
                nDesc,
                eUuid,
                eName,
                eDesc,
                matchUuid,
                matchName,
                matchDesc,
                label,
                context,
                id,
                listener,
                d
        ));

        // Deliver a toast when user clicks on coming soon
        tvComing.setOnClickListener(v -> {
            Toast.makeText(context, "Coming soon...", Toast.LENGTH_LONG).show();
        });

        // Every cancel, whether from the cancel button, the back key or the cancel after a
        // successful save, reaches the callback through notifyCancel.
        d.setOnCancelListener(dialog1 -> notifyCancel(listener, dialog1));
        // The dialog is shown here, so callers receive it already visible.
        d.show();
        return d;
    }

    /**
     * Opens a new-filter dialog with one row preset from type: "uuid" and "name" pick those rows,
     * and any other type, null included, picks the description row. No label is preset.
     */
    static Dialog showFilterDialog(final Context context, String type, String match, String text, CancelableCallback listener) {
        Dialog theDialog;
        if ("uuid".equals(type)) {
            theDialog = showNewFilterDialog(context, true, match, text, false, null, null, false, null, null, null, listener);
        } else if ("name".equals(type)) {
            theDialog = showNewFilterDialog(context, false, null, null, true, match, text, false, null, null, null, listener);
        } else {
            theDialog = showNewFilterDialog(context, false, null, null, false, null, null, true, match, text, null, listener);
        }
        return theDialog;
    }

    /**
     * Always opens in create mode, with id 0 and every not flag false, so saving inserts a new
     * record.
     */
    static Dialog showNewFilterDialog(
            final Context context,
            boolean evalUuid,
            String uuidMatch,
            String uuidTextVal,
            boolean evalName,
            String nameMatch,
            String nameTextVal,
            boolean evalDesc,
            String descMatch,
            String descTextVal,
            String labelText,
            CancelableCallback listener
    ) {
        return buildFilterDialog(
                context,
                0,  // id == 0 means new record
                evalUuid,
                uuidMatch,
                uuidTextVal,
                false,
                evalName,
                nameMatch,
                nameTextVal,
                false,
                evalDesc,
                descMatch,
                descTextVal,
                false,
                labelText,
                listener);
    }
}
