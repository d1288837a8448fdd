/*
 * Finds devices in two ways: a TCP scan of the addresses under a subnet prefix, and parallel
 * RFCOMM connection attempts to bonded Bluetooth devices. scanSubnet submits one scanHost task per
 * address to a 16-thread pool and returns the Futures; each yields a ScanResult2 that records
 * whether the given port or port 2947 answered. scanBluetoothDevices submits one connect task for
 * each bonded device whose address is in the given set. A device that connects closes every socket
 * in openSockets and shuts the pool down. openSockets is shared state guarded by the class lock.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.TrafficStats;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

abstract class NetworkScanner {
    private static final Map vendorByMacPrefix = new HashMap() {
        {
            put("b8:27:eb", "Raspberry Pi");
            put("dc:a6:32", "Raspberry Pi");
        }
    };
    /**
     * Holds the sockets of the current Bluetooth scan so that one success can close the rest. It
     * is null outside a scan and after closeBluetoothSockets, and all access is synchronized on
     * the class.
     */
    private static ArrayList openSockets;

    /**
     * Tries a secure RFCOMM socket first and falls back to an insecure one if creation throws.
     * Returns the device on connect, or null when no socket could be made or connect failed.
     */
    private static BluetoothDevice connectBluetoothDevice(ExecutorService executor, BluetoothDevice device, UUID uuid) {
        Log.e("NetworkScanner", "trying " + device.getName());

        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (Exception e) {
            Log.e("NetworkScanner", "error creating socket");

            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            } catch (Exception insecureError) {
                Log.e("NetworkScanner", "error creating insecure socket");
                socket = null;
            }
        }

        if (socket != null) {
            try {
                // Registered before connect so that closeBluetoothSockets on another thread can
                // abort a blocking connect. If openSockets is already null, the socket is not
                // tracked.
                synchronized (NetworkScanner.class) {
                    ArrayList sockets = openSockets;
                    if (sockets != null) {
                        sockets.add(socket);
                    }
                }

                socket.connect();
                Log.e("NetworkScanner", "connected to " + device.getName());

                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }

                // a device answered: close all sockets and stop the remaining attempts
                closeBluetoothSockets();

                try {
                    Thread.sleep(1500L);
                } catch (Exception ignored) {
                }

                // Stops queued tasks and interrupts running ones in the pool shared by all connect
                // attempts.
                executor.shutdownNow();
                return device;
            } catch (Exception e) {
                Log.e("NetworkScanner", "failed to connect to " + device.getName());

                // On failure the socket is closed, and null is returned whether or not close
                // throws.
                try {
                    socket.close();
                    return null;
                } catch (Exception ignored) {
                    return null;
                }
            }
        }

        return null;
    }

    private static Future submitBluetoothConnect(ExecutorService executor, BluetoothDevice device, UUID uuid) {
        return executor.submit(() -> runBluetoothConnect(executor, device, uuid));
    }

    /**
     * Probes the requested port and port 2947 with the same timeout.
     */
    public static ScanResult2 scanHost(String host, int port, int timeout) {
        ScanResult2 result = new ScanResult2(host, port, isPortOpen(host, port, timeout));
        result.setAltPortOpen(isPortOpen(host, 2947, timeout));
        return result;
    }

    private static BluetoothDevice runBluetoothConnect(ExecutorService exec, BluetoothDevice device, UUID uuid) {
        return connectBluetoothDevice(exec, device, uuid);
    }

    private static ScanResult2 scanHostSync(String host, int port, int timeout) {
        return scanHost(host, port, timeout);
    }

    public static Future submitHostScan(ExecutorService executor, String host, int port, int timeout) {
        return executor.submit(() -> scanHostSync(host, port, timeout));
    }

    /**
     * Counts a port as open only if a TCP connect succeeds within timeout milliseconds. Any
     * exception, including a timeout or an unknown host, counts as closed.
     */
    public static boolean isPortOpen(String host, int port, int timeout) {
        boolean open;
        try {
            Socket socket = new Socket();
            // Tags this thread's socket traffic for TrafficStats before connecting.
            TrafficStats.setThreadStatsTag(9999);
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.close();
            open = true;
        } catch (Exception e) {
            open = false;
        }

        return open;
    }

    public static List scanSubnet(String subnet, int port, boolean slow) throws InterruptedException {
        Log.d("NetworkScanner", "Port scanning " + subnet);
        ExecutorService executor = Executors.newFixedThreadPool(16);
        int timeout;
        if (slow) {
            timeout = 1200;
        } else {
            timeout = 500;
        }

        Log.d("NetworkScanner", "timeout = " + timeout);
        ArrayList results = new ArrayList();
        // Host .254 is queued first, then pairs from both ends: 2 and 253, 3 and 252, up to 127
        // and 128, which gives 253 tasks in all.
        results.add(submitHostScan(executor, subnet + "." + 254, port, timeout));

        // scan from both ends of the range toward the middle
        for (int host = 2; host < 128; ++host) {
            results.add(submitHostScan(executor, subnet + "." + host, port, timeout));
            results.add(submitHostScan(executor, subnet + "." + (255 - host), port, timeout));
        }

        executor.shutdown();
        // Waits up to 20 s in slow mode or 5 s otherwise. Futures still pending when the wait ends
        // are returned as they are.
        executor.awaitTermination(slow ? 20000L : 5000L, TimeUnit.MILLISECONDS);
        return results;
    }

    /**
     * Returns one Future per matching bonded device; each yields the device or null. The list is
     * empty when addresses is null or empty, when there is no adapter, or when no bonded device
     * matches.
     */
    public static List scanBluetoothDevices(Set addresses, UUID uuid) throws InterruptedException {
        Log.e("NetworkScanner", "scan started");
        ArrayList results = new ArrayList();
        if (addresses != null && !addresses.isEmpty()) {
            Set bondedDevices = null;
            BluetoothAdapter adapter;
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                Log.e("NetworkScanner", "bt adapter error", e);
                adapter = null;
            }

            if (adapter != null) {
                try {
                    bondedDevices = adapter.getBondedDevices();
                } catch (Exception e) {
                    Log.e("NetworkScanner", "bt adapter error getting bonded devices", e);
                }

                if (bondedDevices != null && !bondedDevices.isEmpty()) {
                    List matches = new ArrayList();
                    for (Object o : bondedDevices) {
                        BluetoothDevice device = (BluetoothDevice) o;
                        if (addresses.contains(device.getAddress())) {
                            matches.add(device);
                        }
                    }

                    if (matches.size() > 0) {
                        synchronized (NetworkScanner.class) {
                            // Reset before any connect task starts, so that each task can register
                            // its socket.
                            openSockets = new ArrayList();
                        }
                        Log.d("NetworkScanner", "Bluetooth scanning " + addresses);
                        // One thread per device, so all connect attempts run at once.
                        ExecutorService exec = Executors.newFixedThreadPool(matches.size());

                        for (Object o : matches) {
                            BluetoothDevice device = (BluetoothDevice) o;
                            results.add(submitBluetoothConnect(exec, device, uuid));
                        }

                        exec.shutdown();
                        // Bounded to 20 seconds; unfinished Futures are returned as they are.
                        exec.awaitTermination(20L, TimeUnit.SECONDS);
                    }
                }
            }

            Log.e("NetworkScanner", "scan completed");
        }

        return results;
    }

    /**
     * Closes each socket and ignores close errors, then clears and nulls the list so that later
     * connect tasks skip registration. It uses the same class lock as the registration block.
     */
    public static synchronized void closeBluetoothSockets() {
        ArrayList sockets = openSockets;
        if (sockets != null) {
            try {
                if (!sockets.isEmpty()) {
                    for (Object o : openSockets) {
                        try {
                            ((BluetoothSocket) o).close();
                        } catch (Exception ignored) {
                        }
                    }

                    openSockets.clear();
                }
            } catch (Exception ignored) {
            }

            openSockets = null;
        }
    }

    public static class ScanResult2 {
        private String address;
        private int port;
        private boolean tcpOpen;
        private boolean altPortOpen;

        public ScanResult2(String address, int port, boolean tcpOpen) {
            this.address = address;
            this.port = port;
            this.tcpOpen = tcpOpen;
        }

        public String getAddress() {
            return this.address;
        }

        /**
         * A host counts as found if either the requested port or the alternate port accepted a
         * connection.
         */
        public boolean isFound() {
            return this.tcpOpen || this.altPortOpen;
        }

        public boolean isAltPortOpen() {
            return this.altPortOpen;
        }

        public void setAltPortOpen(boolean altPortOpen) {
            this.altPortOpen = altPortOpen;
        }
    }
}
