// Stand-in for the Flic 2 Android library (io.flic.flic2libandroid), which no registry serves:
// keeps the buttons paired with this app and scans for new ones among the Flic2StandInDevices in
// range. Pairings live as long as the process.
package io.flic.flic2libandroid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Flic2Manager {

    private static Flic2Manager instance;

    private final Map<String, Flic2Button> paired = new ConcurrentHashMap<>();
    private volatile boolean scanning;

    public static synchronized Flic2Manager getInstance() {
        if (instance == null) instance = new Flic2Manager();
        return instance;
    }

    /** The paired button with this Bluetooth address, or null. */
    public Flic2Button getButtonByBdAddr(String bdAddr) {
        return bdAddr == null ? null : paired.get(bdAddr);
    }

    /** Disconnects the button and removes its pairing. */
    public void forgetButton(Flic2Button button) {
        if (button != null && paired.remove(button.getBdAddr()) != null) {
            button.unpaired();
        }
    }

    /**
     * Looks for a button in pairing mode and pairs the first one found. The callback hears about
     * every button seen and then one onComplete, unless stopScan ends the scan first.
     */
    public void startScan(Flic2ScanCallback callback) {
        if (scanning) {
            callback.onComplete(Flic2ScanCallback.RESULT_FAILED_ALREADY_RUNNING, 0, null);
            return;
        }
        scanning = true;
        int result = Flic2ScanCallback.RESULT_FAILED_NO_NEW_BUTTONS_FOUND;
        Flic2Button found = null;
        for (Flic2StandInDevice device : Flic2StandInDevice.NEARBY.values()) {
            if (!scanning) return; // stopped from a callback
            Flic2Button known = paired.get(device.bdAddr);
            if (known != null) {
                callback.onDiscoveredAlreadyPairedButton(known);
                continue;
            }
            if (!device.pairable) continue;
            callback.onDiscovered(device.bdAddr);
            if (device.connectedElsewhere) {
                result = Flic2ScanCallback.RESULT_FAILED_BUTTON_ALREADY_CONNECTED_TO_OTHER_DEVICE;
                continue;
            }
            callback.onConnected();
            found = new Flic2Button(device);
            paired.put(device.bdAddr, found);
            device.pairable = false;
            found.connect();
            result = Flic2ScanCallback.RESULT_SUCCESS;
            break;
        }
        scanning = false;
        callback.onComplete(result, 0, found);
    }

    public void stopScan() {
        scanning = false;
    }
}
