/*
 * Exercises CarputerClient and CarputerLink. The client test reads the signal and 1090 aircraft
 * JSON from a CarputerStandIn that holds one signal and one plane, and checks that the client
 * drops the failing 978 feed. It also checks that a client with no host fetches nothing. The link
 * test checks the not-ready status text, that pushUpdate advances JBV1App.filtersChangedTime, and
 * that the fix age grows with wall-clock time.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obrivex.jbv1.hoststandin.AdsbFeedStandIn;
import com.obrivex.jbv1.hoststandin.CarputerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarputerTest {

    @Test
    public void clientReadsTheCarputerFeeds() throws Exception {
        // hostPart keeps what is before the colon; portPart parses what follows it, or returns the
        // given default (80) when there is no port.
        assertEquals("pi.local", ListUpdater.hostPart("pi.local:8080"));
        assertEquals(8080, ListUpdater.portPart("pi.local:8080", 80));
        assertEquals(80, ListUpdater.portPart("pi.local", 80));

        // The feeds are started before the client is built so its reads get answers; the finally
        // block stops them even when an assertion fails.
        CarputerStandIn carputer = new CarputerStandIn().addSignal("a", "Tag", 2402, -50)
                .addAircraft(new AdsbFeedStandIn.Plane("a1b2c3", "N123AB", "N123AB", "C172", 40.0, -75.0, 1500, 95, 270, 0, 0xA1, System.currentTimeMillis())).start();
        try {
            CarputerClient client = new CarputerClient(carputer.host());
            JSONObject signals = client.getSignalsJson();
            assertEquals("a", signals.getJSONArray("signals").getJSONObject(0).getString("uuid"));
            assertEquals("a1b2c3", client.get1090Json().getJSONArray("aircraft").getJSONObject(0).getString("hex"));
            // The client counts as connected only after the successful reads above.
            assertTrue(client.isConnected());
            // no UAT receiver: the 978 feed is skipped after it failed
            assertNull(client.get978Json());
            assertFalse(client.hasUat());
            assertTrue(client.getDeviceInfo().isEnabled());
            assertEquals(carputer.host(), client.getDeviceInfo().getHost());
        } finally {
            carputer.stop();
        }
        // nothing configured: never connected, nothing fetched
        CarputerClient none = new CarputerClient("");
        assertFalse(none.isConnected());
        assertNull(none.getSignalsJson());
    }

    @Test
    public void linkReportsStatusAndPushesFilterChanges() throws Exception {
        CarputerLink link = new CarputerLink("");
        assertFalse(link.isConnected());
        assertFalse(link.getStatus().isReady());
        // With an empty host, the status joins the GPS and ADS-B states into this exact text.
        assertEquals("GPS not ready, ADS-B not available", link.getStatus().toString());
        long before = JBV1App.filtersChangedTime;
        // The 5 ms pause lets pushUpdate's new stamp be strictly greater than before, even at
        // millisecond resolution.
        Thread.sleep(5);
        link.pushUpdate();
        assertTrue(JBV1App.filtersChangedTime > before);
        long age = link.getFixAge();
        Thread.sleep(20);
        // The fix age follows the wall clock, so 20 ms of sleep adds at least 20 to it.
        assertTrue(link.getFixAge() >= age + 20);
    }
}
