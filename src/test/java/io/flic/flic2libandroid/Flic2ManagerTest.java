package io.flic.flic2libandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class Flic2ManagerTest {

    @Test
    public void pairsDeliversClicksAndForgets() {
        Flic2Manager manager = Flic2Manager.getInstance();
        Flic2StandInDevice device = new Flic2StandInDevice("80:E4:DA:70:00:01", "Flic", "uuid-1", "BG00001");
        device.setVoltage(2.8f);
        device.placeNearby(true);
        device.press(1); // pressed before pairing: arrives as a queued event

        final Flic2Button[] paired = new Flic2Button[1];
        final int[] result = {-1};
        manager.startScan(new Flic2ScanCallback() {
            @Override public void onDiscoveredAlreadyPairedButton(Flic2Button button) { }
            @Override public void onDiscovered(String bdAddr) { }
            @Override public void onConnected() { }
            @Override public void onComplete(int r, int subCode, Flic2Button button) {
                result[0] = r;
                paired[0] = button;
            }
        });
        assertEquals(Flic2ScanCallback.RESULT_SUCCESS, result[0]);
        Flic2Button button = paired[0];
        assertSame(button, manager.getButtonByBdAddr("80:E4:DA:70:00:01"));
        assertEquals(Flic2Button.CONNECTION_STATE_CONNECTED_READY, button.getConnectionState());
        assertEquals(50, button.getLastKnownBatteryLevel().getEstimatedPercentage());

        List<String> events = new ArrayList<>();
        button.disconnectOrAbortPendingConnection();
        button.addListener(new Flic2ButtonListener() {
            @Override public void onReady(Flic2Button b, long timestamp) { events.add("ready"); }
            @Override public void onUnpaired(Flic2Button b) { events.add("unpaired"); }
            @Override public void onButtonSingleOrDoubleClickOrHold(Flic2Button b, boolean wasQueued,
                    boolean lastQueued, long timestamp, boolean single, boolean dbl, boolean hold) {
                events.add((wasQueued ? "queued " : "") + (single ? "single" : dbl ? "double" : "hold"));
            }
        });
        device.press(2);
        button.connect();
        device.press(0);
        manager.forgetButton(button);

        assertEquals(List.of("ready", "queued hold", "single", "unpaired"), events);
        assertNull(manager.getButtonByBdAddr("80:E4:DA:70:00:01"));
        device.takeAway();
    }
}
