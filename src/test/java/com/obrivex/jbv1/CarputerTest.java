package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarputerTest {

    /** A carputer web server on 127.0.0.1 with a signal report and a 1090 feed; other paths are 404. */
    private static ServerSocket startCarputer() throws Exception {
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    String path = in.readLine().split(" ")[1];
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) { }
                    String body = path.equals("/signals.php") ? "{\"now\":12,\"signals\":[{\"uuid\":\"a\"}]}"
                            : path.equals("/dump1090/data/aircraft.json") ? "{\"now\":5,\"aircraft\":[]}" : null;
                    String head = body == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            : "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n";
                    OutputStream out = s.getOutputStream();
                    out.write((head + (body == null ? "" : body)).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void clientReadsTheCarputerFeeds() throws Exception {
        assertEquals("pi.local", ListUpdater.hostPart("pi.local:8080"));
        assertEquals(8080, ListUpdater.portPart("pi.local:8080", 80));
        assertEquals(80, ListUpdater.portPart("pi.local", 80));

        try (ServerSocket server = startCarputer()) {
            CarputerClient client = new CarputerClient("127.0.0.1:" + server.getLocalPort());
            JSONObject signals = client.getSignalsJson();
            assertEquals(12, signals.getLong("now"));
            assertEquals("a", signals.getJSONArray("signals").getJSONObject(0).getString("uuid"));
            assertNotNull(client.get1090Json());
            assertTrue(client.isConnected());
            // no UAT receiver: the 978 feed is skipped after it failed
            assertNull(client.get978Json());
            assertFalse(client.hasUat());
            assertTrue(client.getDeviceInfo().isEnabled());
            assertEquals("127.0.0.1:" + server.getLocalPort(), client.getDeviceInfo().getHost());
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
        assertEquals("GPS not ready, ADS-B not available", link.getStatus().toString());
        long before = JBV1App.lastAlertTime;
        Thread.sleep(5);
        link.pushUpdate();
        assertTrue(JBV1App.lastAlertTime > before);
        long age = link.getFixAge();
        Thread.sleep(20);
        assertTrue(link.getFixAge() >= age + 20);
    }
}
