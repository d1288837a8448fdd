/*
 * Tests MlatFeed against a one-shot local server that sends BaseStation-style MSG lines and then
 * closes the connection. The server thread writes all its lines at once; the feed merges them into
 * one Aircraft in the shared map. The test blocks on a latch that the feed's callback releases,
 * then checks which fields the later lines overwrote and which they kept. A feed with an empty
 * address and no callback is used only to call handleLine directly.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MlatFeedTest {

    @Test
    public void readsBaseStationPositionsFromTheStream() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                // Try-with-resources closes the socket once the lines are written, so the feed
                // reaches the end of the stream.
                try (Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    out.write(("MSG,1,1,1,A1B2C3,1,,,,,N123,,,,,,,,,,,0\r\n"          // no position yet: not kept
                            + "MSG,3,1,1,A1B2C3,1,,,,,,3500,120,270,40.5,-75.25,-64,,0,0,0,0\r\n"
                            + "MSG,3,1,1,A1B2C3,1,,,,,N123,3600,,,40.6,-75.3,,,0,0,0,0\r\n"
                            + "garbage line\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            t.start();
            ConcurrentHashMap<String, Aircraft> map = new ConcurrentHashMap<>();
            CountDownLatch ended = new CountDownLatch(1);
            AtomicInteger count = new AtomicInteger(-1);
            MlatFeed feed = new MlatFeed("127.0.0.1:" + server.getLocalPort(), map, (n, errors, rate) -> {
                count.set(n);
                ended.countDown();
            });
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            assertEquals(1, count.get());
            // The stream sends the address as A1B2C3, but the map is keyed in lower case.
            Aircraft a = map.get("a1b2c3");
            assertEquals("a1b2c3", a.feedId);
            assertEquals("N123", a.callsign);
            // Both positioned lines give an altitude, and the later one, 3600, wins.
            assertEquals(3600, a.altitude);
            // The third line leaves ground speed blank, so the 120 from the second line must
            // survive.
            assertEquals(120.0, a.groundSpeed, 0.0);
            assertEquals(40.6, a.latitude, 1e-9);
            // One point is expected for each of the two lines that carry a latitude and longitude.
            assertEquals(2, a.path.points.size());
            feed.stop();
        }
        // lines that are not MSG records are not taken
        MlatFeed idle = new MlatFeed("", new ConcurrentHashMap<>(), null);
        assertFalse(idle.handleLine("STA,,,,A1B2C3", 0L));
    }
}
