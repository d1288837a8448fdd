/*
 * Routes a DatePicker date change to BackupRestoreRestActivity.clampFromDate, together with the
 * references captured when the listener is built.
 */
package com.obrivex.jbv1;

import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Hands the new date and both calendar/picker pairs to clampFromDate. DatePicker months
 * count from 0, so January is 0.
 */
public final class DatePickerSync implements DatePicker.OnDateChangedListener {
    /**
     * The Calendar and DatePicker objects passed in are stored as they are, so any changes made to
     * them are seen by the caller.
     */
    public final Calendar fromCalendar;
    public final Calendar toCalendar;
    public final DatePicker fromPicker;
    public final Calendar otherCalendar;
    public final DatePicker otherPicker;

    public DatePickerSync(Calendar fromCalendar, Calendar toCalendar, DatePicker fromPicker, Calendar otherCalendar, DatePicker otherPicker) {
        this.fromCalendar = fromCalendar;
        this.toCalendar = toCalendar;
        this.fromPicker = fromPicker;
        this.otherCalendar = otherCalendar;
        this.otherPicker = otherPicker;
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int month, int day) {
        // The picker that fired is passed along as view, separately from the stored pickers.
        BackupRestoreRestActivity.clampFromDate(this.fromCalendar, this.toCalendar, this.fromPicker, this.otherCalendar, this.otherPicker, view, year, month, day);
    }
}
