// Stand-in for a physical Flic 2 button (part of the stand-in Flic 2 library): no Bluetooth radio
// is used. A device is in range once placed nearby; presses made while its paired Flic2Button is
// not connected are queued and delivered on the next connection, as the real button does.
package io.flic.flic2libandroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Flic2StandInDevice {

    static final Map<String, Flic2StandInDevice> NEARBY = new ConcurrentHashMap<>();

    final String bdAddr;
    final String uuid;
    final String serialNumber;
    String name;
    float voltage = 3.0f;
    /** Pairing mode: the button is held 7 s to make it discoverable by a scan. */
    boolean pairable;
    boolean connectedElsewhere;
    Flic2Button host;
    final List<long[]> queued = new ArrayList<>();

    public Flic2StandInDevice(String bdAddr, String name, String uuid, String serialNumber) {
        this.bdAddr = bdAddr;
        this.name = name;
        this.uuid = uuid;
        this.serialNumber = serialNumber;
    }

    public void placeNearby(boolean pairable) {
        this.pairable = pairable;
        NEARBY.put(bdAddr, this);
    }

    public void takeAway() {
        NEARBY.remove(bdAddr);
        if (host != null) host.deviceLost();
    }

    public void setConnectedElsewhere(boolean connectedElsewhere) {
        this.connectedElsewhere = connectedElsewhere;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
        if (host != null) host.batteryChanged();
    }

    /** kind: 0 single click, 1 double click, 2 hold. */
    public void press(int kind) {
        long[] event = {System.currentTimeMillis(), kind};
        if (host != null && host.getConnectionState() == Flic2Button.CONNECTION_STATE_CONNECTED_READY) {
            host.deliver(event, false, false);
        } else {
            synchronized (queued) {
                queued.add(event);
            }
        }
    }
}
