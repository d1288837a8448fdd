package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

import no.nordicsemi.android.ble.data.Data;

// SwitchPanelBleCallbacks (extending PanelBleManager) handles the
// GATT interaction between this app and the switch panel.
class SwitchPanelBleCallbacks extends SwitchPanel.PanelBleManager {

    private static final String TAG = "SwitchPanel2";

    // reference to the switch panel wrapper class
    final SwitchPanel panel;
    // listener for switch events
    final SwitchPanel.PanelListener listener;
    // whether we should wait a moment for the panel to stabilize
    final boolean shortDelay;

    // constructor, captures the the switch panel wrapper
    SwitchPanelBleCallbacks(SwitchPanel panel, Context context,
                            SwitchPanel.PanelListener listener, boolean shortDelay) {
        // PanelBleManager is an inner class of SwitchPanel, so its constructor needs the enclosing
        // panel; that instance is what SwitchPanel.this refers to in its methods.
        panel.super(context);
        this.panel = panel;
        this.listener = listener;
        this.shortDelay = shortDelay;
    }

    // a new state value has notified
    private void onStateNotification(SwitchPanel.PanelListener listener, BluetoothDevice bluetoothDevice, Data data) {
        byte[] stateBytes = data.getValue();
        if (stateBytes == null) {
            Log.d(TAG, "received null value from state notification");
            return;
        }
        final String newStateString = JBV1Util.bytesToHex(stateBytes);
        final String oldStateString = newStateString;
        Log.d(TAG, "STATE CHANGE = " + oldStateString);
        panel.stateString = oldStateString;
        // The previous array is copied before it is replaced, so the listener gets before and
        // after values as copies it may keep.
        char[] oldStateChars = Arrays.copyOf(panel.stateChars, panel.stateChars.length);
        panel.stateChars = panel.toStateChars(panel.stateString);
        char[] newStateChars = Arrays.copyOf(panel.stateChars, panel.stateChars.length);
        // The color is re-evaluated after every state change, which may start or stop flashing.
        listener.onStateChanged(panel.buttonCount, newStateChars, oldStateChars);
        // apply the panel color, if it's enabled
        panel.applyColor(false);
    }

    // the k9 switch has changed
    private void onK9Notification(SwitchPanel.PanelListener listener, BluetoothDevice bluetoothDevice, Data data) {
        final byte[] k9Bytes = data.getValue();
        if (k9Bytes == null) {
            Log.d(TAG, "received null value from k9 notification");
            return;
        }
        final String newK9 = JBV1Util.bytesToHex(k9Bytes);
        final String oldK9 = newK9;
        Log.d(TAG, "K9 CHANGE = " + oldK9);
        panel.k9String = oldK9;
        // Same before-and-after copying as for state; k9 changes do not touch the color.
        char[] oldK9Chars = Arrays.copyOf(panel.k9Chars, panel.k9Chars.length);
        panel.k9Chars = panel.toK9Chars(panel.k9String);
        char[] newK9Chars = Arrays.copyOf(panel.k9Chars, panel.k9Chars.length);
        listener.onK9Changed(panel.buttonCount, newK9Chars, oldK9Chars);
    }

    // couldn't set up the state change notification
    private static void logStateNotifyFailed(BluetoothDevice device, int status) {
        Log.d(TAG, "state change notification failed");
    }

    // could't set up the notification for state changes in the switch panel master power switch
    private static void logK9NotifyFailed(BluetoothDevice bluetoothDevice, int status) {
        Log.d(TAG, "k9 change notification failed");
    }

    // got the current color value from panel
    private void onColorRead(BluetoothDevice bluetoothDevice, Data data) {
        byte[] colorBytes = data.getValue();
        if (colorBytes == null) {
            Log.d(TAG, "received null value from color read");
            return;
        }
        final String colorString = JBV1Util.bytesToHex(colorBytes);
        Log.d(TAG, "COLOR = " + colorString);
        // parseColor returns -1 for anything but four bytes. Four 0xFF bytes also give -1, so
        // reading opaque white leaves color unchanged.
        int c = panel.parseColor(colorBytes);
        if (c != -1)
            panel.color = c;
    }

    // got the value of the k9 switch from the panel
    private void onK9Read(BluetoothDevice bluetoothDevice, Data data) {
        byte[] k9Bytes = data.getValue();
        if (k9Bytes == null) {
            Log.d(TAG, "received null value from k9 read");
            return;
        }
        final String k9String = JBV1Util.bytesToHex(k9Bytes);
        Log.d(TAG, "K9 = " + k9String);
        panel.k9String = k9String;
        panel.k9Chars = panel.toK9Chars(panel.k9String);
    }

    // read the state value from the panel
    private void onStateRead(BluetoothDevice bluetoothDevice, Data data) {
        byte[] stateBytes = data.getValue();
        if (stateBytes == null) {
            Log.d(TAG, "received null value from state read");
            return;
        }
        final String stateString = JBV1Util.bytesToHex(stateBytes);
        Log.d(TAG, "STATE = " + stateString);
        panel.stateString = stateString;
        panel.stateChars = panel.toStateChars(panel.stateString);
    }

    // overridden superclass method; override callbacks
    @Override
    protected void initialize() {
        Log.d(TAG, "initialize");
        // runAfter callbacks and the flash loop post to this handler, so it has to exist before
        // they run.
        this.panel.handler = new Handler();
        // if we're being asked to do things quickly don't
        // do the notifications, just read the characteristics once
        if (!this.shortDelay) {
            setNotificationCallback(panel.stateCharacteristic)
                    .with((device, data) -> onStateNotification(listener, device, data));
            setNotificationCallback(panel.k9Characteristic)
                    .with((device, data) -> onK9Notification(listener, device, data));
            enableNotifications(panel.stateCharacteristic)
                    .fail(SwitchPanelBleCallbacks::logStateNotifyFailed)
                    .enqueue();
            enableNotifications(panel.k9Characteristic)
                    .fail(SwitchPanelBleCallbacks::logK9NotifyFailed)
                    .enqueue();
        }
        // The reads are queued as color, k9, state. They run in both modes, so with shortDelay the
        // panel still gets one snapshot.
        readCharacteristic(panel.colorCharacteristic)
                .with(this::onColorRead)
                .enqueue();
        readCharacteristic(panel.k9Characteristic)
                .with(this::onK9Read)
                .enqueue();
        readCharacteristic(panel.stateCharacteristic)
                .with(this::onStateRead)
                .enqueue();
    }

    // superclass has been asked to determine if it supports the characteristic we need
    @Override
    protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
        // see if we have the service the characteristic belongs to
        BluetoothGattService bleService = gatt.getService(SwitchPanel.SERVICE_FFF0);

        // A missing service also calls onError and disconnect before false is returned.
        if (bleService == null) {
            Log.e(TAG, "required service not supported");
            this.listener.onError("the required service is not supported");
            this.panel.disconnect();
            return false;
        }

        this.panel.controlCharacteristic = bleService.getCharacteristic(SwitchPanel.CONTROL_CHARACTERISTIC);
        this.panel.stateCharacteristic = bleService.getCharacteristic(SwitchPanel.STATE_CHARACTERISTIC);
        this.panel.auxCharacteristic = bleService.getCharacteristic(SwitchPanel.CHARACTERISTIC_FFF3);
        this.panel.colorCharacteristic = bleService.getCharacteristic(SwitchPanel.COLOR_CHARACTERISTIC);
        this.panel.extraCharacteristic = bleService.getCharacteristic(SwitchPanel.CHARACTERISTIC_FFF5);
        this.panel.k9Characteristic = bleService.getCharacteristic(SwitchPanel.K9_CHARACTERISTIC);
        // All six characteristics must exist, including fff3 and fff5, which nothing here reads or
        // writes.
        boolean servicesSupported = ((this.panel.controlCharacteristic != null) &&
                (this.panel.stateCharacteristic != null) &&
                (this.panel.auxCharacteristic != null) &&
                (this.panel.colorCharacteristic != null) &&
                (this.panel.extraCharacteristic != null) &&
                (this.panel.k9Characteristic != null));
        Log.d(TAG, "required service supported = " + servicesSupported);
        return servicesSupported;
    }

    @Override
    protected void onDeviceReady() {
       super.onDeviceReady();
       Log.d(TAG, "onDeviceReady: " +
                 "connected = " + panel.panelManager.isConnected());
    }

    // connection has been lost
    @Override
    protected void onServicesInvalidated() {
        super.onServicesInvalidated();
        // Nothing is reported while exiting, before onConnected has recorded a device, while
        // panelManager.isConnected() is true, or during a reconnect. Removing the flash stops it queueing
        // more color writes.
        if (!JBV1App.exiting && !panel.panelManager.isConnected() && panel.device != null) {
            if (!this.panel.reconnecting) {
                Log.d(TAG, "connection lost");
                if (this.panel.handler != null)
                    this.panel.handler.removeCallbacks(panel.flashRunnable); // kill the flash
                this.listener.onDisconnected(this.panel);
            }
        }
    }
}
