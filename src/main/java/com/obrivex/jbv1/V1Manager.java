package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.esplibrary.bluetooth.BTUtil;
import com.esplibrary.bluetooth.ConnectionEvent;
import com.esplibrary.bluetooth.ConnectionListener;
import com.esplibrary.bluetooth.ConnectionType;
import com.esplibrary.bluetooth.RSSICallback;
import com.esplibrary.client.ESPClientListener;
import com.esplibrary.client.IESPClient;
import com.esplibrary.client.callbacks.ESPRequestListener;
import com.esplibrary.client.callbacks.ESPRequestedDataListener;
import com.esplibrary.constants.DeviceId;
import com.esplibrary.constants.V1Mode;
import com.esplibrary.packets.ESPPacket;
import com.esplibrary.packets.InfDisplayData;

import java.util.List;

/**
 * Singleton that wraps the ESP client and forwards its events to a delegate.
 */
public class V1Manager implements ESPClientListener, ConnectionListener {

    /**
     * Created lazily by getInstance. The other fields are not guarded by any lock.
     */
    private static V1Manager instance;

    /**
     * These flags are written only in onConnectionEvent. isConnected() asks the client instead of
     * reading them.
     */
    private boolean connecting = false;
    private boolean connectionFailed = false;
    private boolean connectionLost = false;
    private boolean connected = false;
    private boolean disconnected = false;

    private IESPClient client = null;
    private V1Listener delegate = null;

    /**
     * Reset when a non-null delegate is set. It counts display packets that arrive with no
     * delegate.
     */
    private int displayDataCount = 0;
    private int sampleInterval = 50;

    /**
     * When true, display data arriving without a delegate disconnects the client. connect2 clears
     * it.
     */
    boolean autoDisconnect = false;

    float floatValue = 0.0F;

    /**
     * Private constructor prevent instantiation
     */
    private V1Manager() { /* pass */ }

    /**
     * Returns the single instance of this class, creating it on first use.
     *
     * @return single instance of this class
     */
    public static synchronized V1Manager getInstance() {
        // The method is synchronized, so concurrent first callers still create only one instance.
        if (instance == null) {
            instance = new V1Manager();
        }
        return instance;
    }

    /**
     * Like every request wrapper here, this does nothing without a client, so the listener is
     * never called.
     */
    public void requestUserBytes(ESPRequestedDataListener requestedDataListener) {
        if (client != null) {
            client.requestUserBytes(requestedDataListener);
        }
    }

    public void requestVehicleSpeed(ESPRequestedDataListener requestedDataListener) {
        if (client != null) {
            client.requestVehicleSpeed(requestedDataListener);
        }
    }

    public void requestVersion(DeviceId deviceId,
                               ESPRequestedDataListener<String> requestedDataListener) {
        if (client != null) {
            client.requestVersion(deviceId, requestedDataListener);
        }
    }

    public void requestWriteSweepDefinitions(List sweepsToWrite,
                                             ESPRequestedDataListener requestedDataListener) {
        if (client != null) {
            client.requestWriteSweepDefinitions(sweepsToWrite, requestedDataListener);
        }
    }

    public void requestWriteUserBytes(byte[] userBytes, ESPRequestListener requestListener) {
        if (client != null) {
            client.requestWriteUserBytes(userBytes, requestListener);
        }
    }

    public void setAutoDisconnect(boolean b) {
        autoDisconnect = b;
    }

    /**
     * Sets the delegate that receives forwarded events; null removes it.
     *
     * @param v1listener the delegate, or null
     */
    public void setDelegate(V1Listener v1listener) {
        // DisplayCallback state is reset on every call, including when clearing the delegate.
        Log.e("V1Manager", "delegate is null = " + (v1listener == null));

        DisplayCallback.resetState();

        delegate = v1listener;
        if (v1listener != null) {
            // The counter restarts only when a delegate is attached. Clearing it leaves the count
            // to grow in onDisplayDataReceived.
            displayDataCount = 0;
        }
    }

    public void requestStartAlertData(ESPRequestListener requestListener) {
        if (client != null) {
            client.requestStartAlertData(requestListener);
        }
    }

    public void requestStopAlertDataImmediately(ESPRequestListener requestListener) {
        if (client != null) {
            client.requestStopAlertDataImmediately(requestListener);
        }
    }

    public boolean connect2(Context context,
                            BluetoothDevice device,
                            ConnectionType connectionType) {
        if (!BTUtil.isBluetoothSupported(context)) {
            Log.e("V1Manager", "Connection failed, bluetooth not supported!!!");
            return false;
        }

        // Data Sanity check:
        if (isConnected()) {
            // An existing connection is dropped rather than refused, unlike in connectDemo.
            Log.e("V1Manager", "Already connected, don't try to establish a new connection while one is already established!");
            disconnect();
        }

        try {
            // Cleared so that display data arriving before a delegate is set does not disconnect
            // the new connection.
            setAutoDisconnect(false);

            // The client is replaced on each call. Any exception from creation or connect returns
            // false.
            destroyClient();
            client = IESPClient.getClient(context, this, connectionType, 10000L);
            return client.connect(device, connectionType, this);
        } catch (Exception e) {
            Log.e("V1Manager", "connect error", e);
            return false;
        }
    }

    public boolean connectDemo(Context context, String demoFileName) {
        // Data Sanity check:
        if (isConnected()) {
            Log.e("DEBUG", "Already connected, don't try to establish a new connection while one is already established!");
            // Demo mode refuses to run over a live connection instead of disconnecting it.
            return false;
        }

        try {

            ConnectionType demoCT = ConnectionType.Demo;

            destroyClient();
            client = IESPClient.getClient(context, this, demoCT, 10000L);
            // Demo playback is set not to repeat. Errors below return false without being logged.
            client.repeatDemoData(false);
            return client.connectDemo(demoFileName, this);
        } catch (Exception e) {
            return false;
        }
    }

    private void destroyClient() {
        if (client != null) {
            try {
                client.destroy();
            } catch (Exception e) {
                // we don't care if this fails
            }
            client = null;
        }
    }

    /**
     * Removes the delegate and destroys the client.
     */
    public void release() {
        // The delegate is removed first, so events raised during destroy are not forwarded.
        setDelegate(null);
        try {
            if (client != null) {
                client.destroy();
                // This is reached only if destroy does not throw. Otherwise client stays set.
                client = null;
            }
        } catch (Exception e) {
            // we don't care if this fails
        }
    }

    /**
     * Method to disconnect the device, but keep the listener in place
     */
    public void disconnect() {
        if (client != null) {
            try {
                // This keeps both the client and the delegate, so a later connect or request can
                // reuse them.
                client.disconnect(false);
            } catch (Exception e) {
                // we don't care if this fails
            }
        }
    }

    public void disconnectWithFlag(boolean b) {
        if (client != null) {
            try {
                // The flag is passed straight to the client. disconnect() is the same call with
                // false.
                client.disconnect(b);
            } catch (Exception e) {
                // we don't care if this fails
            }
        }
    }

    /**
     * Method to disconnect from a running demo, if it is running.
     */
    public void disconnectDemo() {
        if (client != null) {
            if (client.isDemoMode()) {
                Log.e("V1Manager", "disconnecting from demo");
                try {
                    client.disconnect(false);
                } catch (Exception e) {
                    // we don't care if this fails
                }
                // After a demo disconnect, release also drops the delegate and the client. Outside
                // demo mode, nothing changes.
                release();
            } else {
                Log.e("V1Manager", "disconnectDemo: not in demo mode");
            }
        }
    }

    public ConnectionType getConnectionType() {
        // Returns null when a client exists but is not connected.
        if (client != null && client.isConnected()) {
            return client.getConnectionType();
        } else {
            return null;
        }
    }

    /**
     * Method to determine if the delegate has been set
     *
     * @return true if the delegate is set
     */
    public boolean hasDelegate() {
        return delegate != null;
    }

    /**
     * Method to get the current connection status, which is TRUE if connected
     *
     * @return current connection status; TRUE if connected, otherwise false
     */
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Determines whether the client is currently in demo mode
     */
    public boolean isDemoMode() {
        return client != null && client.isDemoMode();
    }

    /**
     * Method to request a RSSI reading (RSSI = BT Signal strength)
     */
    public void readRssi(RSSICallback readRssiCallback) {
        if (client != null) {
            client.readConnectedDeviceRSSI(readRssiCallback);
        }
    }

    public void requestAbortAudioDelay(ESPRequestListener requestListener) {
        if (client != null) {
            client.requestAbortAudioDelay(requestListener);
        }
    }

    public void requestBatteryVoltage(ESPRequestedDataListener requestedDataListener) {
        if (client != null) {
            client.requestBatteryVoltage(requestedDataListener);
        }
    }

    public void requestChangeMode(V1Mode mode, ESPRequestListener requestListener) {
        if (client != null) {
            client.requestChangeMode(mode, requestListener);
        }
    }

    public void setMode(V1Mode mode, ESPRequestListener requestListener) {
        requestChangeMode(mode, requestListener);
    }

    /**
     * Turns the detector's display on or off; with btLedAlways the Bluetooth LED stays lit
     * (powerwise dimming off).
     */
    /**
     * Mode by its code as the detector reports it; a code that no mode has is ignored.
     */
    public void setMode(int code) {
        for (V1Mode mode : V1Mode.values()) {
            if (mode.getCode() == code) {
                setMode(mode, null);
            }
        }
    }

    public void requestDisplayOn(DeviceId deviceId, boolean on, boolean btLedAlways,
                                 ESPRequestListener requestListener) {
        requestSetDisplayState(deviceId, on, !btLedAlways, requestListener);
    }

    /**
     * Asks the detector to send its alert tables, which arrive through onAlertTableReceived.
     */
    public void requestSignalTables(ESPRequestListener requestListener) {
        requestStartAlertData(requestListener);
    }

    public void setV1Listener(V1Listener v1listener) {
        setDelegate(v1listener);
    }

    /**
     * True while a detector or a demo is connected.
     */
    public boolean isActive() {
        return isConnected() || isDemoMode();
    }

    /**
     * Called when an alert table packet is received
     *
     * @param alertData list of alerts received in an alert request
     */
    @Override
    public void onAlertTableReceived(List alertData) {
        // With no delegate, the table is dropped after logging.
        if (delegate != null) {
            delegate.onAlertTableReceived(alertData);
        } else {
            Log.e("V1Manager", "onAlertTableReceived: no delegate");
        }
    }

    /**
     * Fired when the connection status changes
     *
     * @param connectionEvent current connection status
     */
    @Override
    public void onConnectionEvent(ConnectionEvent connectionEvent,
                                  boolean willRetry) {
        Log.e("V1Manager", "connectionEvent = " + connectionEvent);

        // Flags are updated before the delegate is told, so it sees the new state.
        // connectionFailed stays set until a Connected event, and connectionLost is cleared only
        // by Disconnecting or Disconnected.
        switch (connectionEvent) {
            case Connecting: {
                disconnected = false;
                connected = false;
                connecting = true;
                break;
            }
            case Connected: {
                disconnected = false;
                connecting = false;
                connectionFailed = false;
                connected = true;
                break;
            }
            case Disconnecting: {
                connected = false;
                connectionLost = false;
                disconnected = true;
                break;
            }
            case Disconnected: {
                connected = false;
                connectionLost = false;
                disconnected = true;
                break;
            }
            case ConnectionFailed: {
                disconnected = false;
                connecting = false;
                connected = false;
                connectionFailed = true;
                break;
            }
            case ConnectionLost: {
                connected = false;
                connectionLost = true;
                break;
            }
            default: {
                Log.e("V1Manager", "unknown connection event = " + connectionEvent);
            }
        }

        // The app-wide flags follow the link: Bluetooth is taken while connecting or connected.
        JBV1App.v1Connected = connected;
        JBV1App.bluetoothConnected = connected || connectionEvent == ConnectionEvent.Connecting;

        // Every event, including unknown ones, is forwarded.
        if (delegate != null) {
            delegate.onConnectionChanged(connectionEvent);
        } else {
            Log.e("V1Manager", "onConnectionEvent: no delegate");
        }
    }

    /**
     * Forwards display data to the delegate; without one, counts the packets
     * and disconnects if auto disconnect is set.
     */
    @Override
    public void onDisplayDataReceived(InfDisplayData displayData) {
        if (delegate != null) {
            // Delegate exceptions are logged here and do not reach the ESP client.
            try {
                delegate.onDisplayData(displayData);
            } catch (Exception e) {
                Log.e("V1Manager", "error", e);
            }
        } else {
            Log.e("V1Manager", "onDisplayDataReceived: no delegate");

            displayDataCount++;
            // With autoDisconnect set and no delegate, the first such packet disconnects.
            if (autoDisconnect) {
                if (this.isConnected()) {
                    this.disconnect();
                }
            } else {
                int i2 = displayDataCount % sampleInterval;
            }
        }
    }

    public void requestSetDisplayState(DeviceId respondingDeviceId,
                                       boolean isDisplayOn, boolean isPowerwiseDimming,
                                       ESPRequestListener requestListener) {
        if (client != null) {
            client.requestSetDisplayState(respondingDeviceId, isDisplayOn, isPowerwiseDimming, requestListener);
        }
    }

    public void requestFactoryDefault(DeviceId deviceId,
                                      ESPRequestListener requestListener) {
        if (client != null) {
            client.requestFactoryDefault(deviceId, requestListener);
        }
    }

    /**
     * Raw packets are ignored. Only the typed callbacks are forwarded.
     */
    @Override
    public void onPacketReceived(ESPPacket sp) {
    }

    public void requestCurrentVolume(ESPRequestedDataListener requestedDataListener) {
        if (client != null) {
            client.requestCurrentVolume(requestedDataListener);
        }
    }

    public void requestMute(boolean b, ESPRequestListener requestListener) {
        if (client != null) {
            client.requestMute(b, requestListener);
        }
    }

    public void requestOverrideThumbwheel(byte b, ESPRequestListener requestListener) {
        if (client != null) {
            client.requestOverrideThumbwheel(b, requestListener);
        }
    }

    public void requestOverrideThumbwheelToNone(ESPRequestListener requestListener) {
        if (client != null) {
            client.requestOverrideThumbwheelToNone(requestListener);
        }
    }

    public void requestSAVVYStatus(ESPRequestedDataListener requestedDataListener, long l) {
        if (client != null) {
            client.requestSAVVYStatus(requestedDataListener, l);
        }
    }

    public void requestSerialNumber(DeviceId deviceId,
                                    ESPRequestedDataListener<String> requestedDataListener) {
        if (client != null) {
            client.requestSerialNumber(deviceId, requestedDataListener);
        }
    }

    public void requestWriteVolumeSettings(byte mainVolume,
                                           byte muteVolume,
                                           byte mutePersistence,
                                           ESPRequestListener requestListener) {
        if (client != null) {
            client.requestWriteVolumeSettings(mainVolume, muteVolume, mutePersistence, requestListener);
        }
    }

    public void requestWriteVolumeSettingsFlagged(byte mainVolume, byte muteVolume, boolean b, ESPRequestListener requestListener) {
        if (client != null) {
            // The third byte is 0xFE or 0xFF, which as a signed byte is -2 or -1.
            int i = 0xFE;
            if (b) {
                i = 0xFF;
            }

            client.requestWriteVolumeSettings(
                    mainVolume,
                    muteVolume,
                    (byte) i,
                    requestListener);
        }
    }

    public void requestAllSweepDefinitions(ESPRequestedDataListener requestedDataListener) {
        if (client != null) {
            client.requestAllSweepDefinitions(requestedDataListener);
        }
    }

    /**
     * Receives the events forwarded by V1Manager.
     */
    public interface V1Listener {
        /**
         * Called when DisplayData is updated
         * @param displayData the latest settings for the V1 display
         */
        void onDisplayData(InfDisplayData displayData);

        /**
         * Called when connection status changes.
         * @param connectionEvent the current connection event
         */
        void onConnectionChanged(ConnectionEvent connectionEvent);

        void onAlertTableReceived(List alertData);
    }
}
