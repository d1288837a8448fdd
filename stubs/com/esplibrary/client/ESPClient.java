// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
// This client has no radio: it exchanges ESP packets with a SimulatedV1 on the main thread.
package com.esplibrary.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.esplibrary.bluetooth.ConnectionEvent;
import com.esplibrary.bluetooth.ConnectionListener;
import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.bluetooth.RSSICallback;
import com.esplibrary.client.callbacks.ESPRequestListener;
import com.esplibrary.client.callbacks.ESPRequestedDataListener;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.constants.V1Mode;
import com.esplibrary.data.AlertData;
import com.esplibrary.data.SweepDefinition;
import com.esplibrary.data.V19UserSettings;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Connects to nothing over Bluetooth: connect only checks the BluetoothDevice it is given for null
 * and then attaches the shared SimulatedV1, while connectDemo attaches a new SimulatedV1 that
 * plays back the demo script. Each connection event, request, reply, timeout error and RSSI read
 * is posted to the main looper and runs against that object. So callbacks arrive on a later
 * main-thread turn, never during the call that asked for them, and a request the simulator does
 * not answer only fails after its timeout.
 */
class ESPClient implements IESPClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ESPClientListener listener;
    private final long timeoutMs;
    private ConnectionListener connectionListener;
    private ConnectionType connectionType;
    private SimulatedV1 device;
    private boolean connected;
    private boolean demo;
    private boolean repeatDemo;
    private final AlertTable alertTable = new AlertTable();

    ESPClient(ESPClientListener listener, long timeoutMs) {
        this.listener = listener;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public boolean connect(BluetoothDevice btDevice, ConnectionType type, ConnectionListener cl) {
        if (connected || btDevice == null || (type != ConnectionType.SPP && type != ConnectionType.LE)) {
            return false;
        }
        start(SimulatedV1.get(), type, cl, false, SimulatedV1.parseScript(SimulatedV1.scriptFromProperty()));
        return true;
    }

    @Override
    public boolean connectDemo(String demoData, ConnectionListener cl) {
        List<byte[]> lines = SimulatedV1.parseScript(demoData);
        if (connected || lines.isEmpty()) {
            return false;
        }
        start(new SimulatedV1(), ConnectionType.Demo, cl, true, lines);
        return true;
    }

    private void start(SimulatedV1 v1, ConnectionType type, ConnectionListener cl, boolean isDemo, List<byte[]> script) {
        connectionListener = cl;
        connectionType = type;
        demo = isDemo;
        handler.post(() -> {
            event(ConnectionEvent.Connecting);
            device = v1;
            connected = true;
            event(ConnectionEvent.Connected);
            v1.attach(this, script, isDemo);
        });
    }

    private void event(ConnectionEvent e) {
        if (connectionListener != null) connectionListener.onConnectionEvent(e, false);
    }

    @Override
    public void repeatDemoData(boolean repeat) {
        repeatDemo = repeat;
    }

    boolean isRepeatDemo() {
        return repeatDemo;
    }

    /** The flag has no meaning for a link without a radio; every disconnect reports Disconnecting and Disconnected. */
    @Override
    public void disconnect(boolean flag) {
        handler.post(() -> {
            if (!connected) return;
            event(ConnectionEvent.Disconnecting);
            device.detach(this);
            device = null;
            connected = false;
            event(ConnectionEvent.Disconnected);
        });
    }

    @Override
    public void destroy() {
        disconnect(false);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isDemoMode() {
        return connected && demo;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connected ? connectionType : ConnectionType.Invalid;
    }

    @Override
    public void readConnectedDeviceRSSI(RSSICallback callback) {
        handler.post(() -> {
            if (connected && callback != null) callback.onRssiRead(device.getRssi());
        });
    }

    /** Called by the device, on the main thread, for each packet it sends. */
    void deliver(ESPPacket packet) {
        listener.onPacketReceived(packet);
        if (packet instanceof InfDisplayData) {
            listener.onDisplayDataReceived((InfDisplayData) packet);
        } else if (packet.getPacketId() == ESPPacket.RESP_ALERT_DATA) {
            List<AlertData> table = alertTable.add(new AlertData(packet.getPayload()));
            if (table != null) listener.onAlertTableReceived(table);
        }
    }

    /** Sends a request to the device and hands its replies (or an error) to done. */
    private void send(DeviceId dest, int packetId, byte[] payload, long timeout, BiConsumer<List<ESPPacket>, String> done) {
        ESPPacket request = new ESPPacket(dest.getId(), DeviceId.V1CONNECTION.getId(), packetId, payload);
        handler.post(() -> {
            if (!connected) {
                done.accept(null, "not connected");
                return;
            }
            List<ESPPacket> replies = device.handle(request);
            if (replies == null) {
                handler.postDelayed(() -> done.accept(null, "no response from " + dest), timeout);
                return;
            }
            for (ESPPacket p : replies) listener.onPacketReceived(p);
            int id = replies.get(0).getPacketId();
            if (id == ESPPacket.RESP_UNSUPPORTED_PACKET) done.accept(null, "unsupported request " + packetId);
            else if (id == ESPPacket.RESP_REQUEST_NOT_PROCESSED) done.accept(null, "request not processed " + packetId);
            else done.accept(replies, null);
        });
    }

    private void send(DeviceId dest, int packetId, byte[] payload, ESPRequestListener l) {
        send(dest, packetId, payload, timeoutMs, (r, e) -> {
            if (l != null) l.onRequestCompleted(e);
        });
    }

    private <T> void request(DeviceId dest, int packetId, byte[] payload, long timeout,
                             ESPRequestedDataListener<T> l, Function<List<ESPPacket>, T> decode) {
        send(dest, packetId, payload, timeout, (r, e) -> {
            if (l != null) l.onRequestCompleted(e == null ? decode.apply(r) : null, e);
        });
    }

    private <T> void request(DeviceId dest, int packetId, ESPRequestedDataListener<T> l, Function<List<ESPPacket>, T> decode) {
        request(dest, packetId, null, timeoutMs, l, decode);
    }

    private static String text(List<ESPPacket> r) {
        return new String(r.get(0).getPayload(), StandardCharsets.US_ASCII).trim();
    }

    @Override
    public void requestVersion(DeviceId deviceId, ESPRequestedDataListener<String> l) {
        request(deviceId, ESPPacket.REQ_VERSION, l, ESPClient::text);
    }

    @Override
    public void requestSerialNumber(DeviceId deviceId, ESPRequestedDataListener<String> l) {
        request(deviceId, ESPPacket.REQ_SERIAL_NUMBER, l, ESPClient::text);
    }

    @Override
    public void requestUserBytes(ESPRequestedDataListener<V19UserSettings> l) {
        request(DeviceId.VALENTINE_ONE, ESPPacket.REQ_USER_BYTES, l, r -> new V19UserSettings(r.get(0).getPayload()));
    }

    @Override
    public void requestWriteUserBytes(byte[] userBytes, ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_WRITE_USER_BYTES, userBytes, l);
    }

    @Override
    public void requestFactoryDefault(DeviceId deviceId, ESPRequestListener l) {
        send(deviceId, ESPPacket.REQ_FACTORY_DEFAULT, null, l);
    }

    @Override
    public void requestAllSweepDefinitions(ESPRequestedDataListener<List<SweepDefinition>> l) {
        request(DeviceId.VALENTINE_ONE, ESPPacket.REQ_ALL_SWEEP_DEFINITIONS, l, r -> {
            List<SweepDefinition> sweeps = new ArrayList<>();
            for (ESPPacket p : r) {
                if (p.getPacketId() != ESPPacket.RESP_SWEEP_DEFINITION) continue;
                SweepDefinition s = new SweepDefinition();
                s.buildFromBytes(p.getPayload(), 0);
                sweeps.add(s);
            }
            return sweeps;
        });
    }

    @Override
    public void requestWriteSweepDefinitions(List<SweepDefinition> sweeps, ESPRequestedDataListener<Integer> l) {
        if (sweeps == null || sweeps.isEmpty()) {
            handler.post(() -> {
                if (l != null) l.onRequestCompleted(null, "no sweeps to write");
            });
            return;
        }
        String[] error = {null};
        for (int i = 0; i < sweeps.size(); i++) {
            byte[] bytes = sweeps.get(i).toBytes();
            bytes[0] = (byte) ((bytes[0] & 0x3F) | (i == sweeps.size() - 1 ? 0x40 : 0));
            if (i < sweeps.size() - 1) {
                send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_WRITE_SWEEP_DEFINITION, bytes, timeoutMs, (r, e) -> {
                    if (error[0] == null) error[0] = e;
                });
            } else {
                send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_WRITE_SWEEP_DEFINITION, bytes, timeoutMs, (r, e) -> {
                    String err = error[0] != null ? error[0] : e;
                    if (l != null) l.onRequestCompleted(err == null ? r.get(0).getPayload()[0] & 0xFF : null, err);
                });
            }
        }
    }

    @Override
    public void requestSetDisplayState(DeviceId deviceId, boolean on, boolean powerwiseDimming, ESPRequestListener l) {
        if (on) send(deviceId, ESPPacket.REQ_TURN_ON_MAIN_DISPLAY, null, l);
        else send(deviceId, ESPPacket.REQ_TURN_OFF_MAIN_DISPLAY, new byte[]{(byte) (powerwiseDimming ? 1 : 0)}, l);
    }

    @Override
    public void requestMute(boolean mute, ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, mute ? ESPPacket.REQ_MUTE_ON : ESPPacket.REQ_MUTE_OFF, null, l);
    }

    @Override
    public void requestChangeMode(V1Mode mode, ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_CHANGE_MODE, new byte[]{(byte) mode.getCode()}, l);
    }

    @Override
    public void requestCurrentVolume(ESPRequestedDataListener<byte[]> l) {
        request(DeviceId.VALENTINE_ONE, ESPPacket.REQ_CURRENT_VOLUME, l, r -> r.get(0).getPayload());
    }

    @Override
    public void requestWriteVolumeSettings(byte mainVolume, byte muteVolume, byte persistence, ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_WRITE_VOLUME, new byte[]{mainVolume, muteVolume, persistence}, l);
    }

    @Override
    public void requestAbortAudioDelay(ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_ABORT_AUDIO_DELAY, null, l);
    }

    @Override
    public void requestStartAlertData(ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_START_ALERT_DATA, null, l);
    }

    @Override
    public void requestStopAlertDataImmediately(ESPRequestListener l) {
        send(DeviceId.VALENTINE_ONE, ESPPacket.REQ_STOP_ALERT_DATA, null, l);
    }

    @Override
    public void requestBatteryVoltage(ESPRequestedDataListener<String> l) {
        request(DeviceId.VALENTINE_ONE, ESPPacket.REQ_BATTERY_VOLTAGE, l, r -> {
            byte[] p = r.get(0).getPayload();
            return String.format("%d.%02d", p[0] & 0xFF, p[1] & 0xFF);
        });
    }

    @Override
    public void requestSAVVYStatus(ESPRequestedDataListener<byte[]> l, long timeout) {
        request(DeviceId.SAVVY, ESPPacket.REQ_SAVVY_STATUS, null, timeout, l, r -> r.get(0).getPayload());
    }

    @Override
    public void requestVehicleSpeed(ESPRequestedDataListener<Integer> l) {
        request(DeviceId.SAVVY, ESPPacket.REQ_VEHICLE_SPEED, l, r -> r.get(0).getPayload()[0] & 0xFF);
    }

    @Override
    public void requestOverrideThumbwheel(byte speed, ESPRequestListener l) {
        send(DeviceId.SAVVY, ESPPacket.REQ_OVERRIDE_THUMBWHEEL, new byte[]{speed}, l);
    }

    @Override
    public void requestOverrideThumbwheelToNone(ESPRequestListener l) {
        requestOverrideThumbwheel((byte) 0, l);
    }

    /** Collects alert table rows (index n of count) until the table is complete. */
    static class AlertTable {
        private List<AlertData> rows;

        /** The complete table once its last row arrives (empty for a count 0 row), else null. */
        List<AlertData> add(AlertData row) {
            if (row.isEmpty()) {
                rows = null;
                return new ArrayList<>();
            }
            if (rows == null || row.getIndex() == 1) rows = new ArrayList<>();
            rows.add(row);
            if (rows.size() < row.getCount()) return null;
            List<AlertData> table = rows;
            rows = null;
            return table;
        }
    }
}
