// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.client;

import com.esplibrary.data.AlertData;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import java.util.List;

/** Receives what the detector sends, on the main thread. */
public interface ESPClientListener {
    void onPacketReceived(ESPPacket packet);

    void onDisplayDataReceived(InfDisplayData displayData);

    /** A complete alert table (empty when no alert is active); the list may be changed. */
    void onAlertTableReceived(List<AlertData> alerts);
}
