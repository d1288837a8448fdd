package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdRawCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.ResponseException;

import sensor.command.FirstTempCommand;
import sensor.command.SecondTempCommand;
import sensor.command.TempCommand;
import sensor.command.ThirdTempCommand;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * OBD-II link through an ELM327-type adapter (obd-java-api): sets the adapter up with the
 * protocol and header settings, then polls the vehicle speed and the temperature sensors chosen
 * in the settings (obd2tempIAT/AMB/ECT/EOT) at the protocol's interval. While paused it polls nothing, but
 * commands typed by the user (queueUserCommand) still run and their raw reply goes back.
 * The adapter is the bonded Bluetooth device in the "obd2Device" setting (serial port profile).
 */
public class ObdMonitor {
    interface CommandResponseListener {
        void onResponse(String response, boolean isError);
    }

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static class UserCommand {
        final String command;
        final CommandResponseListener listener;

        UserCommand(String command, CommandResponseListener listener) {
            this.command = command;
            this.listener = listener;
        }
    }

    /** Last reading in °C of each polled sensor, by setting suffix (IAT, AMB, ECT, EOT). */
    final ConcurrentHashMap<String, Float> temperatures = new ConcurrentHashMap<>();
    /** Last vehicle speed in km/h and when it was read (0: never or failed). */
    volatile int speedKmh = 0;
    private volatile long speedTime = 0L;
    private final LinkedBlockingQueue<UserCommand> userCommands = new LinkedBlockingQueue<>();
    private final String protocol;
    private final String header;
    private final boolean[] sensorsEnabled = new boolean[4];
    private volatile boolean paused = false;
    private volatile boolean running = true;
    private BluetoothSocket socket = null;

    /** Connects to the adapter from the settings on its own thread. */
    ObdMonitor(Context context) {
        this((InputStream) null, null);
    }

    /** Runs over the given adapter streams; null streams mean the Bluetooth adapter of the settings. */
    ObdMonitor(InputStream in, OutputStream out) {
        SharedPreferences prefs = JBV1App.defaultPrefs;
        protocol = prefs == null ? "0" : prefs.getString("obd2protocol", "0");
        String h = null;
        if (prefs == null || prefs.getBoolean("obd2header", true)) {
            h = ObdProtocol.getHeaderSetting(protocol);
            if (h == null || h.isEmpty()) h = ObdProtocol.getHeaderForKey(protocol);
        }
        header = h;
        String[] keys = {"obd2tempIAT", "obd2tempAMB", "obd2tempECT", "obd2tempEOT"};
        for (int i = 0; i < keys.length; i++) {
            sensorsEnabled[i] = prefs != null && prefs.getBoolean(keys[i], false);
        }
        Thread t = new Thread(() -> run(in, out), "obd-monitor");
        t.setDaemon(true);
        t.start();
    }

    /** True while the vehicle answered a speed request within the last 5 s. */
    boolean isSpeedAvailable() {
        return speedTime > 0 && System.currentTimeMillis() - speedTime < 5000L;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    void stop() {
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    /** Sends a raw command (e.g. "0105" or "ATRV") to the adapter; the listener gets its reply. */
    void queueUserCommand(String command, CommandResponseListener listener) {
        userCommands.add(new UserCommand(command, listener));
    }

    private void run(InputStream in, OutputStream out) {
        try {
            if (in == null || out == null) {
                String address = JBV1App.defaultPrefs == null ? "" : JBV1App.defaultPrefs.getString("obd2Device", "");
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
            setUp(in, out);
            int interval = ObdProtocol.getIntervalForKey(protocol);
            while (running) {
                UserCommand user = userCommands.poll(paused ? 500 : interval, TimeUnit.MILLISECONDS);
                if (user != null) {
                    runUserCommand(user, in, out);
                } else if (!paused) {
                    pollSensors(in, out);
                }
            }
        } catch (Exception e) {
            Log.e("ObdMonitor", "link ended", e);
            // Commands still waiting get the failure as their reply.
            UserCommand user;
            while ((user = userCommands.poll()) != null) {
                user.listener.onResponse("NO CONNECTION", true);
            }
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void setUp(InputStream in, OutputStream out) throws Exception {
        new ObdResetCommand().run(in, out);
        new EchoOffCommand().run(in, out);
        new LineFeedOffCommand().run(in, out);
        for (ObdProtocols p : ObdProtocols.values()) {
            if (String.valueOf(p.getValue()).equals(protocol)) {
                new SelectProtocolCommand(p).run(in, out);
                break;
            }
        }
        if (header != null && !header.isEmpty()) {
            new ObdRawCommand("AT SH " + header).run(in, out);
        }
    }

    private void runUserCommand(UserCommand user, InputStream in, OutputStream out) throws Exception {
        ObdCommand command = new ObdRawCommand(user.command.toUpperCase());
        boolean error = false;
        try {
            command.run(in, out);
        } catch (ResponseException e) {
            // The adapter's own words (NO DATA, ?, 7F ...) are the reply.
            error = true;
        }
        String response = command.getResult();
        user.listener.onResponse(response == null ? "" : response, error);
    }

    private void pollSensors(InputStream in, OutputStream out) throws Exception {
        SpeedCommand speed = new SpeedCommand();
        try {
            speed.run(in, out);
            speedKmh = speed.getMetricSpeed();
            speedTime = System.currentTimeMillis();
        } catch (ResponseException e) {
            speedTime = 0L;
        }
        String[] names = {"IAT", "AMB", "ECT", "EOT"};
        for (int i = 0; i < names.length; i++) {
            if (!sensorsEnabled[i]) continue;
            // the app's own commands for intake air (010F), ambient (0146) and coolant (0105); the library's for oil
            ObdCommand command;
            switch (i) {
                case 0: command = new FirstTempCommand(); break;
                case 1: command = new SecondTempCommand(); break;
                case 2: command = new ThirdTempCommand(); break;
                default: command = new OilTempCommand(); break;
            }
            try {
                command.run(in, out);
                temperatures.put(names[i], command instanceof TempCommand ? ((TempCommand) command).getTemp() : ((OilTempCommand) command).getTemperature());
            } catch (ResponseException e) {
                temperatures.remove(names[i]);
            }
        }
    }
}
