// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
// Its only implementation, ESPClient, talks to SimulatedV1 instead of a Bluetooth radio.
package com.esplibrary.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.esplibrary.bluetooth.ConnectionListener;
import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.bluetooth.RSSICallback;
import com.esplibrary.client.callbacks.ESPRequestListener;
import com.esplibrary.client.callbacks.ESPRequestedDataListener;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.constants.V1Mode;
import com.esplibrary.data.SweepDefinition;
import com.esplibrary.data.V19UserSettings;

import java.util.List;

/** ESP client: connection to one detector and the requests it answers. Callbacks run on the main thread. */
public interface IESPClient {

    /** A new client; requests that get no answer fail after timeoutMs. */
    static IESPClient getClient(Context context, ESPClientListener listener, ConnectionType type, long timeoutMs) {
        return new ESPClient(listener, timeoutMs);
    }

    boolean connect(BluetoothDevice device, ConnectionType type, ConnectionListener listener);

    /** Plays demo data (hex ESP packets, one tick per line) as if a detector sent them. */
    boolean connectDemo(String demoData, ConnectionListener listener);

    void repeatDemoData(boolean repeat);

    void disconnect(boolean flag);

    void destroy();

    boolean isConnected();

    boolean isDemoMode();

    ConnectionType getConnectionType();

    void readConnectedDeviceRSSI(RSSICallback callback);

    void requestVersion(DeviceId deviceId, ESPRequestedDataListener<String> listener);

    void requestSerialNumber(DeviceId deviceId, ESPRequestedDataListener<String> listener);

    void requestUserBytes(ESPRequestedDataListener<V19UserSettings> listener);

    void requestWriteUserBytes(byte[] userBytes, ESPRequestListener listener);

    void requestFactoryDefault(DeviceId deviceId, ESPRequestListener listener);

    void requestAllSweepDefinitions(ESPRequestedDataListener<List<SweepDefinition>> listener);

    /** Writes the sweeps in order, the last one committing; data is the write result (0 = accepted). */
    void requestWriteSweepDefinitions(List<SweepDefinition> sweeps, ESPRequestedDataListener<Integer> listener);

    void requestSetDisplayState(DeviceId deviceId, boolean on, boolean powerwiseDimming, ESPRequestListener listener);

    void requestMute(boolean mute, ESPRequestListener listener);

    void requestChangeMode(V1Mode mode, ESPRequestListener listener);

    /** Data is {main volume, mute volume}. */
    void requestCurrentVolume(ESPRequestedDataListener<byte[]> listener);

    void requestWriteVolumeSettings(byte mainVolume, byte muteVolume, byte persistence, ESPRequestListener listener);

    void requestAbortAudioDelay(ESPRequestListener listener);

    void requestStartAlertData(ESPRequestListener listener);

    void requestStopAlertDataImmediately(ESPRequestListener listener);

    /** Data is the voltage as text, e.g. "13.80". */
    void requestBatteryVoltage(ESPRequestedDataListener<String> listener);

    void requestSAVVYStatus(ESPRequestedDataListener<byte[]> listener, long timeoutMs);

    /** Data is the speed in km/h. */
    void requestVehicleSpeed(ESPRequestedDataListener<Integer> listener);

    void requestOverrideThumbwheel(byte speed, ESPRequestListener listener);

    void requestOverrideThumbwheelToNone(ESPRequestListener listener);
}
