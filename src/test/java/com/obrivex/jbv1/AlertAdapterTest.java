/*
 * Checks how AlertAdapter picks a row's view type. The type depends on what the list holds at the
 * moment it is read, and on the flag given to the constructor. That flag separates the aircraft
 * day log from the alert day log, and each log has its own empty-row type.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertAdapterTest {

    @Test
    public void rowKindFollowsItemsAndEmptyRowFollowsList() {
        Context ctx = RuntimeEnvironment.getApplication();

        // aircraft day log: built empty, filled later
        List<Object> records = new ArrayList<>();
        AlertAdapter aircraft = new AlertAdapter(ctx, records, false);
        // An empty list still shows one row, the aircraft log's empty row of type 2.
        assertEquals(1, aircraft.getItemCount());
        assertEquals(2, aircraft.getItemViewType(0));
        records.add(new AlertRecord(1000L, 2, "a1b2c3", null, "B738", "", "", "B738", "N1", 0L, "note", 0, 5000L, null, null));
        // The adapter reads the caller's list live, so adding to it changes the type to 0 without
        // a new adapter.
        assertEquals(0, aircraft.getItemViewType(0));

        // alert day log: built with its alerts
        List<Object> alerts = new ArrayList<>();
        alerts.add(new Alert(2000L, "", 24150L, -1, "K", 24150, 5, 0L, 4560L, 1609L, 0.0, 0, null, null));
        AlertAdapter log = new AlertAdapter(ctx, alerts, true);
        assertEquals(1, log.getItemViewType(0));
        alerts.clear();
        // Clearing the alert log's list turns its single row into that log's empty row, type 3.
        assertEquals(3, log.getItemViewType(0));

        // the two row-check modes are separate flags
        aircraft.selectionMode = true;
        // Turning on selectionMode leaves rowTapCheckEnabled off; the two flags are set
        // separately.
        assertFalse(aircraft.rowTapCheckEnabled);
    }
}
