// Stand-in for gpsd4java's GPSdEndpoint (see ObjectListener): a client of gpsd's JSON protocol
// over TCP. start() connects on its own thread and reads reports line by line, handing TPV and
// SKY reports to the listeners; watch() sends ?WATCH once connected.
package de.taimos.gpsd4java.backend;

import de.taimos.gpsd4java.api.ObjectListener;
import de.taimos.gpsd4java.types.SKYObject;
import de.taimos.gpsd4java.types.TPVObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GPSdEndpoint {

    private final String host;
    private final int port;
    private final ResultParser parser;
    private final List<ObjectListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private Socket socket;
    private String watchCommand;
    private Thread reader;

    public GPSdEndpoint(String host, int port, ResultParser parser) {
        this.host = host;
        this.port = port;
        this.parser = parser;
    }

    public void addListener(ObjectListener listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        reader = new Thread(this::readLoop, "gpsd-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Asks gpsd to start (or stop) streaming reports; dumpData selects the JSON reports. */
    public synchronized void watch(boolean enable, boolean dumpData) throws IOException {
        watchCommand = "?WATCH={\"enable\":" + enable + ",\"json\":" + dumpData + "};\n";
        if (socket != null) send(watchCommand);
    }

    public synchronized void stop() {
        running = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        if (reader != null) reader.interrupt();
    }

    private void send(String command) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(command.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void readLoop() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 10000);
            synchronized (this) {
                if (!running) {
                    s.close();
                    return;
                }
                socket = s;
                if (watchCommand != null) send(watchCommand);
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (running && (line = in.readLine()) != null) {
                Object report;
                try {
                    report = parser.parse(line);
                } catch (Exception e) {
                    continue; // a malformed line is skipped
                }
                for (ObjectListener l : listeners) {
                    if (report instanceof TPVObject) l.handleTPV((TPVObject) report);
                    else if (report instanceof SKYObject) l.handleSKY((SKYObject) report);
                }
            }
        } catch (IOException e) {
            // connection refused, closed by stop() or dropped by gpsd: the reader ends
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
