// Stand-in for the Flic 2 Android library (io.flic.flic2libandroid), which no registry serves: a
// paired Flic 2 button, talking to a Flic2StandInDevice instead of a Bluetooth connection.
package io.flic.flic2libandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the real library, which connects over Bluetooth LE, this class connects at once when its
 * Flic2StandInDevice is in range and otherwise stays in the connecting state. Once connected, it
 * fires onConnect, onReady and a battery update, then passes on the presses queued on the device,
 * with lastQueued set on the final one.
 */
public class Flic2Button {

    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED_READY = 3;

    private final Flic2StandInDevice device;
    private final List<Flic2ButtonListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = CONNECTION_STATE_DISCONNECTED;
    private BatteryLevel battery;

    Flic2Button(Flic2StandInDevice device) {
        this.device = device;
        device.host = this;
    }

    public String getBdAddr() {
        return device.bdAddr;
    }

    public String getName() {
        return device.name;
    }

    public void setName(String name) {
        device.name = name;
        for (Flic2ButtonListener l : listeners) l.onNameUpdated(this, name);
    }

    public String getUuid() {
        return device.uuid;
    }

    public String getSerialNumber() {
        return device.serialNumber;
    }

    public int getConnectionState() {
        return state;
    }

    /** The battery as last reported on a connection; null before the first one. */
    public BatteryLevel getLastKnownBatteryLevel() {
        return battery;
    }

    public void addListener(Flic2ButtonListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Flic2ButtonListener listener) {
        listeners.remove(listener);
    }

    /** Connects now when the device is in range; otherwise the connection stays pending. */
    public void connect() {
        if (state != CONNECTION_STATE_DISCONNECTED) return;
        state = CONNECTION_STATE_CONNECTING;
        if (Flic2StandInDevice.NEARBY.containsKey(device.bdAddr)) {
            established();
        }
    }

    public void disconnectOrAbortPendingConnection() {
        int was = state;
        state = CONNECTION_STATE_DISCONNECTED;
        if (was == CONNECTION_STATE_CONNECTED_READY) {
            for (Flic2ButtonListener l : listeners) l.onDisconnect(this);
        }
    }

    void established() {
        state = CONNECTION_STATE_CONNECTED_READY;
        for (Flic2ButtonListener l : listeners) l.onConnect(this);
        for (Flic2ButtonListener l : listeners) l.onReady(this, System.currentTimeMillis());
        batteryChanged();
        List<long[]> pending;
        synchronized (device.queued) {
            pending = new ArrayList<>(device.queued);
            device.queued.clear();
        }
        for (int i = 0; i < pending.size(); i++) {
            deliver(pending.get(i), true, i == pending.size() - 1);
        }
    }

    void batteryChanged() {
        if (state != CONNECTION_STATE_CONNECTED_READY) return;
        battery = new BatteryLevel(device.voltage);
        for (Flic2ButtonListener l : listeners) l.onBatteryLevelUpdated(this, battery);
    }

    void deliver(long[] event, boolean wasQueued, boolean lastQueued) {
        int kind = (int) event[1];
        for (Flic2ButtonListener l : listeners) {
            l.onButtonSingleOrDoubleClickOrHold(this, wasQueued, lastQueued, event[0],
                    kind == 0, kind == 1, kind == 2);
        }
    }

    void deviceLost() {
        if (state == CONNECTION_STATE_CONNECTED_READY) {
            state = CONNECTION_STATE_CONNECTING; // reconnects when back in range
            for (Flic2ButtonListener l : listeners) l.onDisconnect(this);
        }
    }

    void unpaired() {
        disconnectOrAbortPendingConnection();
        device.host = null;
        for (Flic2ButtonListener l : listeners) l.onUnpaired(this);
    }
}
