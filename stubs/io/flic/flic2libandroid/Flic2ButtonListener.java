// Stand-in for the Flic 2 Android library (io.flic.flic2libandroid), which no registry serves:
// events of one button. Every method does nothing unless overridden.
package io.flic.flic2libandroid;

public abstract class Flic2ButtonListener {

    public void onConnect(Flic2Button button) {
    }

    /** The button is connected and verified; timestamp is the connection time in ms. */
    public void onReady(Flic2Button button, long timestamp) {
    }

    public void onDisconnect(Flic2Button button) {
    }

    public void onFailure(Flic2Button button, int errorCode, int subCode) {
    }

    /** The pairing was removed (forgetButton). */
    public void onUnpaired(Flic2Button button) {
    }

    public void onNameUpdated(Flic2Button button, String newName) {
    }

    public void onBatteryLevelUpdated(Flic2Button button, BatteryLevel level) {
    }

    /**
     * A click or hold. wasQueued marks an event pressed while disconnected and delivered on the
     * next connection; lastQueued marks the last of those.
     */
    public void onButtonSingleOrDoubleClickOrHold(Flic2Button button, boolean wasQueued,
                                                  boolean lastQueued, long timestamp,
                                                  boolean isSingleClick, boolean isDoubleClick,
                                                  boolean isHold) {
    }
}
