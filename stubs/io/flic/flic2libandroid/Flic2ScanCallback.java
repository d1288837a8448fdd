// Stand-in for the Flic 2 Android library (io.flic.flic2libandroid), which no registry serves:
// progress and result of Flic2Manager.startScan.
package io.flic.flic2libandroid;

public interface Flic2ScanCallback {

    int RESULT_SUCCESS = 0;
    int RESULT_FAILED_ALREADY_RUNNING = 1;
    int RESULT_FAILED_NO_NEW_BUTTONS_FOUND = 4;
    int RESULT_FAILED_BUTTON_ALREADY_CONNECTED_TO_OTHER_DEVICE = 5;

    /** A button that is already paired with this app was seen. */
    void onDiscoveredAlreadyPairedButton(Flic2Button button);

    /** A button in pairing mode was seen at bdAddr. */
    void onDiscovered(String bdAddr);

    /** The scan connected to the discovered button and is pairing it. */
    void onConnected();

    default void onAskToAcceptPairRequest() {
    }

    /** The scan ended; button is the new pairing on RESULT_SUCCESS. */
    void onComplete(int result, int subCode, Flic2Button button);
}
