package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalSourceTest {

    @Test
    public void signalEntryLabelsAndStrengthReachTheWrapper() {
        // built as SignalTracker does: uuid, name, desc, freq, front, rear
        AlertEntry entry = new AlertEntry("uuid-1", "Beacon", "desc", 24150, 5, 3, false);
        AlertDataWrapper source = new AlertDataWrapper(entry);
        assertTrue(source.isNotWrapped());
        assertTrue(source.hasTitle());
        assertEquals("uuid-1", source.getTitle());
        assertEquals("Beacon", source.getDescription());
        assertEquals("desc", source.getLocation());
        assertFalse(source.hasSubtitle());
        assertNull(source.getSubtitle());
        assertEquals(-1, entry.recordingRef);

        // a single rssi goes to priority, which wins over front and rear
        AlertEntry single = new AlertEntry("", "n", "d", 24150, 4, false);
        assertEquals(4, single.priority);
        assertEquals(4, single.getMaxStrength());
        assertFalse(new AlertDataWrapper(single).hasTitle());
    }
}
