package com.obrivex.jbv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.esplibrary.data.Direction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void signalGraphDrawsTheLockAheadWhenItLiesOnTheCarsHeading() {
        RawSignalGraph graph = new RawSignalGraph(RuntimeEnvironment.getApplication(), null);
        graph.layout(0, 0, 500, 500);   // 500 m per view height: 1 px per meter
        AlertRecord2 scan = new AlertRecord2(34700, Direction.Front, false);
        scan.altitude = 120;            // the car's altitude in meters
        scan.overlayView = new AlertMarker(0, 5, 1, 40.1, -75.2, 90.0, null);
        scan.overlayView.bearingDegrees = 90;   // the lock lies 200 m east of the car
        scan.overlayView.distanceMeters = 200;
        JBV1App.carHeading = 90;                // and the car heads east
        graph.setScan(scan, true);
        List<float[]> circles = new ArrayList<>();
        graph.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, cy});
            }
        });
        JBV1App.carHeading = 0;
        assertArrayEquals(new float[]{250, 50}, circles.get(0), 0.01f);   // straight up from the center
    }
}
