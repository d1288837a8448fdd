package de.taimos.gpsd4java.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.taimos.gpsd4java.api.ObjectListener;
import de.taimos.gpsd4java.types.SKYObject;
import de.taimos.gpsd4java.types.TPVObject;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class GPSdEndpointTest {

    @Test
    public void watchesAndDeliversTpvAndSkyReports() throws Exception {
        BlockingQueue<Object> reports = new ArrayBlockingQueue<>(4);
        BlockingQueue<String> commands = new ArrayBlockingQueue<>(1);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread gpsd = new Thread(() -> {
                try (Socket s = server.accept()) {
                    OutputStream out = s.getOutputStream();
                    out.write("{\"class\":\"VERSION\",\"release\":\"3.25\"}\n".getBytes(StandardCharsets.US_ASCII));
                    commands.put(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    out.write(("{\"class\":\"TPV\",\"mode\":3,\"time\":\"2024-05-01T12:00:00.500Z\","
                            + "\"lat\":40.5,\"lon\":-74.25,\"altMSL\":12.5,\"epv\":3.1,\"track\":90.5,\"speed\":13.4}\n"
                            + "not json\n"
                            + "{\"class\":\"SKY\",\"hdop\":0.9,\"satellites\":[{\"PRN\":1,\"used\":true},"
                            + "{\"PRN\":2,\"used\":false},{\"PRN\":3,\"used\":true}]}\n").getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            });
            gpsd.start();

            GPSdEndpoint endpoint = new GPSdEndpoint("127.0.0.1", server.getLocalPort(), new ResultParser());
            endpoint.addListener(new ObjectListener() {
                @Override public void handleSKY(SKYObject sky) { reports.add(sky); }
                @Override public void handleTPV(TPVObject tpv) { reports.add(tpv); }
            });
            endpoint.start();
            endpoint.watch(true, true);

            assertEquals("?WATCH={\"enable\":true,\"json\":true};", commands.poll(5, TimeUnit.SECONDS));
            TPVObject tpv = (TPVObject) reports.poll(5, TimeUnit.SECONDS);
            assertEquals(1714564800.5, tpv.getTimestamp(), 1e-6);
            assertEquals(40.5, tpv.getLatitude(), 0);
            assertEquals(-74.25, tpv.getLongitude(), 0);
            assertEquals(12.5, tpv.getAltitude(), 0);
            assertEquals(3.1, tpv.getAltitudeError(), 0);
            assertEquals(90.5, tpv.getCourse(), 0);
            assertEquals(13.4, tpv.getSpeed(), 0);
            SKYObject sky = (SKYObject) reports.poll(5, TimeUnit.SECONDS);
            assertEquals(0.9, sky.getHorizontalDOP(), 0);
            assertEquals(3, sky.getSatellites().size());
            assertTrue(sky.getSatellites().get(0).isUsed());
            endpoint.stop();
        }
    }
}
