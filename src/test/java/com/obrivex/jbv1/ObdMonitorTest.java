/*
 * Connects ObdMonitor through two pipe pairs to a scripted ELM327 that runs on its own thread and
 * records every command it receives. The test pauses the monitor and queues two user commands,
 * then reads their answers from a blocking queue. It checks the setup commands that came first and
 * the order of the queued commands. After that it resumes the monitor and waits for speed polling
 * to report a value.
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

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObdMonitorTest {

    /** A small ELM327: OK to AT commands, coolant to 0105, speed to 010D, NO DATA to anything else. */
    private static void adapter(InputStream commands, OutputStream replies, List<String> seen) {
        try {
            StringBuilder cmd = new StringBuilder();
            int c;
            // Characters collect until a carriage return ends a command, and the loop ends when
            // the monitor's side of the pipe closes.
            while ((c = commands.read()) >= 0) {
                if (c != '\r') {
                    cmd.append((char) c);
                    continue;
                }
                // Spaces are dropped so that a command sent as "AT Z" matches "ATZ".
                String command = cmd.toString().replace(" ", "");
                cmd.setLength(0);
                seen.add(command);
                // ATZ gets the version banner, any other AT command gets OK, and only 0105 and
                // 010D get data.
                String reply = command.equals("ATZ") ? "ELM327 v1.5" : command.startsWith("AT") ? "OK"
                        : command.equals("0105") ? "41 05 7B" : command.equals("010D") ? "41 0D 32" : "NO DATA";
                // Each reply ends with a blank line and the ">" prompt, the way a real adapter
                // signals it is ready for the next command.
                replies.write((reply + "\r\r>").getBytes());
                replies.flush();
            }
        } catch (Exception ignored) {
        }
    }

    @Test
    public void setsUpTheAdapterAndAnswersUserCommands() throws Exception {
        PipedInputStream toAdapter = new PipedInputStream();
        PipedInputStream fromAdapter = new PipedInputStream();
        PipedOutputStream monitorOut = new PipedOutputStream(toAdapter);
        PipedOutputStream adapterOut = new PipedOutputStream(fromAdapter);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        new Thread(() -> adapter(toAdapter, adapterOut, seen)).start();

        ObdMonitor monitor = new ObdMonitor(fromAdapter, monitorOut);
        monitor.pause();
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        monitor.queueUserCommand("0105", (response, isError) -> answers.add(response + "|" + isError));
        monitor.queueUserCommand("0902", (response, isError) -> answers.add(response + "|" + isError));
        // The adapter's reply "41 05 7B" comes back with its spaces removed, and with no error
        // flag.
        assertEquals("41057B|false", answers.poll(10, TimeUnit.SECONDS));
        // NO DATA comes back as NODATA and is flagged as an error.
        assertEquals("NODATA|true", answers.poll(10, TimeUnit.SECONDS));
        // reset, echo off, line feeds off, automatic protocol came first
        assertEquals("ATZ", seen.get(0));
        assertTrue(seen.contains("ATE0"));
        assertTrue(seen.contains("ATSP0"));
        // This fails only if 0902, queued second, was sent before 0105.
        assertFalse(seen.contains("0902") && seen.indexOf("0902") < seen.indexOf("0105"));
        // nothing is polled while paused; after resume the speed comes in (0x32 = 50 km/h)
        assertFalse(seen.contains("010D"));
        monitor.resume();
        // Speed arrives from background polling, so the test polls every 100 ms for up to 5 s.
        for (int i = 0; i < 50 && !monitor.isSpeedAvailable(); i++) Thread.sleep(100);
        assertTrue(monitor.isSpeedAvailable());
        assertEquals(50, monitor.speedKmh);
        monitor.stop();
    }
}
