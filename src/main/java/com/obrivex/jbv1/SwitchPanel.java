package com.obrivex.jbv1;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;

//
// SwitchPanel is responsible for finding a switch panel to connect to and
// monitor for changes in button state (and corresponding changes in the
// button color string).  It is also responsible for issuing commands to
// change the state of the buttons and for changing the color displayed on
// the switch panel.
//
@SuppressLint("MissingPermission")
public class SwitchPanel {

    /**
     * SwitchPanel provides calls made in response to certain events
     * during its operation.  The application, if it chooses to do so,
     * can supply a PanelListener which will be invoked at these
     * somewhat unpredictable times.
     */
    public interface PanelListener {
        /**
         * Callers in SwitchPanel always pass 0 as the reason to onConnectFailed and onReconnected;
         * the status from the failure is not forwarded.
         */
        void onError(String errorMessage);
        void onConnecting(SwitchPanel panel, BluetoothDevice device);
        void onConnectFailed(SwitchPanel panel, BluetoothDevice device, int reason);
        void onDisconnected(SwitchPanel panel);
        void onReconnected(SwitchPanel panel, BluetoothDevice device, int reason);
        void onReady(SwitchPanel panel,
                     BluetoothDevice device,
                     int buttonCount, char[] k9chars);
        /**
         * Both arrays are copies made before and after the update, so a listener may keep or
         * modify them without touching the panel's own arrays.
         */
        void onK9Changed(int buttonCount, char[] k9Chars, char []oldk9Chars);
        void onStateChanged(int buttonCount, char[] k9Chars, char []oldk9Chars);
        void onClosed();
    }

    // UUIDs for the various characteristics that we need to interact while in GATT mode
    static final UUID SERVICE_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * All six characteristics must be present in service fff0, or SwitchPanelBleCallbacks rejects
     * the device.
     */
    static final UUID CONTROL_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID STATE_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC_FFF3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID COLOR_CHARACTERISTIC = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC_FFF5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    static final UUID K9_CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    // handle to the crucial BluetoothGATT calls
    public abstract class PanelBleManager extends BleManager {
        public PanelBleManager(@NonNull Context context) {
            super(context);
        }

        // turn on the master power or set up the buttons, depending on the settings
        private void initMasterPower() {
            // With shortDelay set nothing is written here, so the panel keeps whatever master
            // power and button state it already has.
            if (!SwitchPanel.this.shortDelay) {
                if (JBV1App.defaultPrefs.getBoolean("switchMasterOn", true)) {
                    // k9Chars[0] is the same digit setMasterPower checks at k9String.charAt(1), so
                    // '1' means power is already on. In that case nothing is queued and applyColor
                    // is not called from here.
                    if (SwitchPanel.this.k9Chars[0] != '1') {
                        setMasterPower(true, () -> applyColor(false));
                    }
                } else {
                    initButtons();
                }
            }
        }

        public void initButtons() {
            // set the control string to turn on all enabled buttons
            Set<String> s;
            // Entries are 1-based button numbers stored as strings; a non-numeric entry makes
            // parseInt throw.
            s = JBV1App.defaultPrefs.getStringSet("switchButtonsOn", null);
            if (s != null && !s.isEmpty()) {
                SwitchPanel.ControlStringBuilder controlStringBuilder =
                        new SwitchPanel.ControlStringBuilder(SwitchPanel.this.buttonCount);
                for (String buttonNumberStr : s) {
                    int buttonNumber = Integer.parseInt(buttonNumberStr);
                    // Numbers above the panel's count are skipped here, and setButton also ignores
                    // zero and negative numbers.
                    if (buttonNumber <= SwitchPanel.this.buttonCount) {
                        controlStringBuilder.setButton(buttonNumber, true, SwitchPanel.this.stateChars);
                    }
                }
                String controlString = controlStringBuilder.toControlString();
                Log.d(TAG, "initButtons: control string = " + controlString);
                // applyColor is chained after the control write, so the color write is queued
                // behind it.
                writeControl(controlString, () -> applyColor(false));
            } else
                applyColor(false);
        }

        public void setMasterPower(boolean on, Runnable runAfter) {
            // if the requested master power is the same as the current switch panel master
            // power status, simply do any post write work
            Log.d(TAG, "setMasterPower " + on);
            // If k9 has not been read, if power already matches, or if the write throws
            // SecurityException, control falls through and runAfter is still posted below.
            if (SwitchPanel.this.k9String == null) {
                Log.e(TAG, "K9 is null");
            } else if (on == (SwitchPanel.this.k9String.charAt(1) == '1')) {
                Log.d(TAG, "master power is already " + on);
            } else {
                // Only the first byte (two hex digits) is replaced; e.g. turning power on for
                // "0012AB" gives "0112AB".
                final String newK9 = (on ? "01" : "00") + SwitchPanel.this.k9String.substring(2);
                Log.d(TAG, "master power command = " + on);
                Log.d(TAG, "old K9 = " + SwitchPanel.this.k9String);
                Log.d(TAG, "new K9 = " + newK9);
                try {
                    byte k9bytes[] = JBV1Util.hexToBytes(newK9);
                    writeCharacteristic(SwitchPanel.this.k9Characteristic, k9bytes,
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                            .done((device) -> {
                                // onSuccess (dummy, nothing to do -- we'd better get a notification)
                            })
                            .fail((device, status) -> {
                                // onFailure
                                Log.d(TAG, "FAILED: k9 write");
                            })
                            .then((device) -> {
                                //  onDone
                                if (runAfter != null)
                                    SwitchPanel.this.handler.post(runAfter);
                            })
                            .enqueue(); // enqueue the whole sequence
                    // Returning here keeps runAfter from also being posted below; on this path it
                    // is posted from the callback passed to then.
                    return;
                }
                catch (SecurityException ignore) {
                    Log.e(TAG, "security", ignore);
                }
            }
            if (runAfter != null) {
                SwitchPanel.this.handler.post(runAfter);
            }
        }

        /**
         * The color goes out as four bytes in alpha, red, green, blue order; e.g. 0x80FF2000 is
         * sent as 80 FF 20 00. The alpha byte carries the brightness.
         */
        void writeColor(int color) {
            // turn the color into four bytes and an eight digit hex string
            byte[] colorBytes = {(byte) Color.alpha(color),
                    (byte) Color.red(color),
                    (byte) Color.green(color),
                    (byte) Color.blue(color)
            };
            // hexStr is used only in the failure log. color is updated only on success, so after a
            // failed write applyColor still compares against the last color that was written.
            String hexStr = JBV1Util.bytesToHex(colorBytes);
            // perform the operation
            writeCharacteristic(SwitchPanel.this.colorCharacteristic, colorBytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).done(
                    (device) -> {
                        // onSuccess
                        SwitchPanel.this.color = color;
                    }
            ).fail(
                    (device, status) -> {
                        // onFailure
                        Log.d(TAG, "FAILED: color set to " + hexStr);
                    }
            ).enqueue();
        }

        public void writeControl(String controlString, Runnable runAfter) {
            Log.d(TAG, "new control string = " + controlString);
            // ControlStringBuilder output is ten hex digits, which gives five bytes here.
            byte[] controlArray = JBV1Util.hexToBytes(controlString);
            writeCharacteristic(SwitchPanel.this.controlCharacteristic, controlArray,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    .done(
                            (device) -> {
                                // onSuccess (dummy, nothing to do -- we'd better get a notification)
                            }
                    )
                    .fail(
                            (device, status) -> {
                                // onFailed
                                Log.d(TAG, "FAILED: control set to " + controlString);
                            }
                    )
                    .then((device) -> {
                        // onDone
                        if (runAfter != null)
                            SwitchPanel.this.handler.post(runAfter);
                    })
                    .enqueue(); // enqueue the whole sequence
        }
    }

    // controlString builder: turn a pending control command into a
    // control string to be sent to the GATT characteristic
    static class ControlStringBuilder {

        private int buttonCount;
        /**
         * One hex digit per slot: '8' for buttons not commanded, '0'/'1' or '4'/'5' for commanded
         * ones, and '0' for slots past the panel's count.
         */
        private char[] controlChars;

        public ControlStringBuilder(int numButtons) {
            if (numButtons > 8)
                return;
            buttonCount = numButtons;
            // the panel's buttons start as '8', any remaining slots as '0'
            controlChars = new char[8];
            Arrays.fill(controlChars, '0');
            for (int i = 0; i < buttonCount; ++i)
                this.controlChars[i] = '8';
        }

        // build the control string to send to the panel
        String toControlString() {
            StringBuilder buf = new StringBuilder();
            // leading "0", followed by the number of buttons
            buf.append('0');
            // For counts up to 8 this is one digit, so the string is 10 characters. E.g. 4 buttons
            // with button 2 turned on from state '0' gives "04" + "8188" + "0000" = "0481880000".
            buf.append(buttonCount);
            // button commands go in next, add them
            for (char ch : this.controlChars)
                buf.append(ch);
            return buf.toString();
        }

        // set a button for control
        SwitchPanel.ControlStringBuilder setButton(int buttonIndex, boolean isOn,
                                          char[] stateChars) {
            if (buttonIndex <= 0 || buttonIndex > buttonCount) {
                return this;
            }
            // stateChars is 1-based, so stateChars[buttonIndex] is this button's digit, while
            // controlChars is 0-based.
            char currentState = stateChars[buttonIndex];
            // The low bit means on or off, and the digit pair (0/1 or 4/5) is kept. Any other
            // state digit leaves the slot at '8'.
            if (currentState == '0' || currentState == '1')
                controlChars[buttonIndex - 1] = isOn ? '1' : '0';
            else if (currentState == '4' || currentState == '5')
                controlChars[buttonIndex - 1] = isOn ? '5' : '4';
            return this;
        }
    }

    /**
     * Service filters are used only when no valid MAC address is configured.
     */
    private static final ParcelUuid SCAN_SERVICE_FD00 = ParcelUuid.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid SCAN_SERVICE_1850 = ParcelUuid.fromString("00001850-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid SCAN_SERVICE_FFF0 = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "SwitchPanel2";

    // handle to the GATT stuff that does all the work
    final PanelBleManager panelManager;

    // handler for periodic flash color changes (if that's the setting)
    Handler handler = new Handler(Looper.getMainLooper());

    // characteristics required for interaction, plus extra characteristics probably not needed
    BluetoothGattCharacteristic controlCharacteristic = null;
    BluetoothGattCharacteristic stateCharacteristic = null;
    BluetoothGattCharacteristic auxCharacteristic = null;
    BluetoothGattCharacteristic colorCharacteristic = null;
    BluetoothGattCharacteristic extraCharacteristic = null;
    BluetoothGattCharacteristic k9Characteristic = null;

    // object to receive callbacks on important events
    private PanelListener listener = null;

    // the configured device address
    private String deviceAddress;
    // the connected device (from the scan)
    BluetoothDevice device = null;
    // master switch, state (as string), and colors (parsed numbers)
    String k9String = null;
    /**
     * Element 0 is the master power digit; see toK9Chars.
     */
    char k9Chars[];
    String stateString = null;
    /**
     * 1-based: index 0 is never filled; see toStateChars.
     */
    char stateChars[];
    int color = 0;
    // default brightness
    private int brightness = 0;
    // the number of buttons
    int buttonCount = 8;
    // whether the address was provided
    private boolean scanByAddress = false;
    // whether we're scanning
    private volatile boolean scanning = false;
    // last knowm rssi of the peripheral
    private int rssi = 0;
    // whether we're using the short delay
    private boolean shortDelay = false;
    // whether the app uses a custom color
    private boolean colorEnabled = false;
    // the two colors the panel alternates between when flashing
    private int colorFalse = 0;
    private int colorTrue = 0;
    // this is the counter controlling the flash state (-1 for no flash)
    private int flashTick = -1;
    // whether we're reconnecting
    boolean reconnecting = false;

    // color flash
    final Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            // Even ticks write colorFalse and odd ticks write colorTrue, 500 ms apart, so a full
            // cycle takes one second. On stopping, the loop resets flashTick to -1, which
            // setBrightness reads as not flashing.
            if (panelManager.isConnected() && !JBV1App.exiting) {
                ++flashTick;
                if (flashTick % 2 == 0)
                    panelManager.writeColor(SwitchPanel.this.colorFalse);
                else
                    panelManager.writeColor(SwitchPanel.this.colorTrue);
                // reschedule
                SwitchPanel.this.handler.postDelayed(this, 500 /* msec */);
            } else {
                SwitchPanel.this.handler.removeCallbacks(this);
                flashTick = -1;
            }
        }
    };

    public SwitchPanel(Context context, boolean shortDelay, PanelListener listener) {
        Log.d(TAG, "instantiating");
        this.shortDelay = shortDelay;
        // The default "Not set" fails the address check below, so the panel is then found by
        // service UUID and name.
        this.deviceAddress = JBV1App.defaultPrefs.getString("switchDevice","Not set");
        // These 13-char arrays are placeholders until k9 and state are read, and notifications
        // copy them as the old values.
        this.k9Chars = new char[0x0d];
        this.stateChars= new char[0x0d];
        // The listener is called without null checks throughout, so it must not be null.
        this.listener = listener;
        this.panelManager = new SwitchPanelBleCallbacks(this, context, listener, shortDelay);
        // set up the scan (use default settings, constrain as much as possible)
        scanFilters = new ArrayList<>();
        ScanFilter.Builder filtersBuilder = new ScanFilter.Builder();
        // A usable address is 17 characters with colons, e.g. "AA:BB:CC:DD:EE:FF"; anything else
        // falls back to a service scan.
        if (deviceAddress == null || deviceAddress.isEmpty() ||
            !deviceAddress.contains(":") || deviceAddress.length() != 17) {
            // scan by service
            Log.d(TAG, "scanning for services");
            filtersBuilder.setServiceUuid(SCAN_SERVICE_FD00);
            scanFilters.add(filtersBuilder.build());
            // scan based on another service
            filtersBuilder.setServiceUuid(SCAN_SERVICE_1850);
            // The builder is reused. build() above already captured FD00, and this second filter
            // carries 1850. A result that matches either filter is delivered.
            scanFilters.add(filtersBuilder.build());
        } else {
            // scan by mac address
            this.scanByAddress = true;
            Log.d(TAG, "scanning for mac address: " + deviceAddress);
            filtersBuilder.setDeviceAddress(this.deviceAddress);
            scanFilters.add(filtersBuilder.build());
        }
        // set up scan settings
        scanSettings =
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();
        // get the scanner
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // everything set, time to start the scan
        startScan();
    }

    // reconnect
    public void reconnect() {
        // A failure comes back here through onReconnectFailed, so attempts repeat until this
        // method takes the disconnect branch.
        if (device != null && !panelManager.isConnected()) {
            panelManager.connect(device)
                    .useAutoConnect(false)
                    .timeout(60000)
                    .before(this::onReconnecting)
                    .done(this::onReconnected)
                    .fail(this::onReconnectFailed)
                    .enqueue();
        } else {
            Log.d(TAG, "nothing to reconnect to");
            disconnect();
        }
    }
    
    // set the panel brightness
    void setBrightness(int brightness) {
        // The value is clamped to 0..255 because it becomes the alpha byte; e.g. 300 becomes 255.
        if (brightness < 0)
            brightness = 0;
        else if (brightness > 255)
            brightness = 255;
        if (this.brightness != brightness) {
            this.brightness = brightness;
            // While flashing, the new value is only stored; the next applyColor that does not
            // flash uses it.
            if (flashTick < 0) {
                // only apply brightness when not flashing
                if (panelManager.isConnected()) {
                    // only apply if connected
                    final int oldColor = this.color;
                    final int newColor = Color.argb(this.brightness,
                            Color.red(oldColor),
                            Color.green(oldColor),
                            Color.blue(oldColor));
                    this.panelManager.writeColor(newColor);
                }
            }
        }
    }

    // set the panel brightness as a percentage
    void setBrightnessPercent(int percentage) {
        // E.g. 50% gives round(127.5) = 128 and 100% gives 255. Percentages out of range are
        // clamped by setBrightness.
        int brightness = Math.round((255.f * (((float) percentage) / 100.f)));
        setBrightness(brightness);
    }

    // bluetooth and scan stuff
    private BluetoothAdapter bluetoothAdapter = null;
    private ScanSettings scanSettings = null;
    private ArrayList scanFilters = null;
    private BluetoothLeScanner bleScanner = null;

    // start scanning for the switch panel
    private void startScan() {
        if (bluetoothAdapter != null) {
            // need to start scan (may fail due to security exception)
            if (bleScanner == null) {
                bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            if (bleScanner != null) {
                try {
                    // The flag is set before startScan so results that arrive right away pass the
                    // guard in onScanResult.
                    scanning = true;
                    Log.d(TAG, "scanning");
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
                catch (SecurityException ignore) {
                    Log.e(TAG, "error", ignore);
                }
            }
        }
    }

    // stop scanning for the switch panel
    private void stopScan() {
        scanning = false;
        if (bleScanner != null) {
            try {
                bleScanner.stopScan(scanCallback);
                if (scanning) {
                    Log.d(TAG, "scanner stopped");
                }
            }
            catch (SecurityException ignore) {

            }
        }
    }

    // blast the color value to the switch panel
    @SuppressLint("MissingPermission")
    final void applyColor(boolean checkIfChanged) {
        // remove the flash callback for now
        handler.removeCallbacks(flashRunnable);
        // check if colors have changed
        colorEnabled = JBV1App.defaultPrefs.getBoolean("switchButtonStateColorEnabled", false);
        // By this point any pending flash tick has been cancelled. Returning here leaves flashing
        // stopped and the panel color untouched.
        if (!colorEnabled)
            return;
        Set<String> s = JBV1App.defaultPrefs.getStringSet("switchButtonStatesOn", null);
        if (s == null)
            return;
        // get the false/true colors
        int trueColor = JBV1App.defaultPrefs.getInt("switchButtonStateColorTrue", 0xff00f000);
        colorFalse = JBV1App.defaultPrefs.getInt("switchButtonStateColorFalse", 0xfff00000);
        colorFalse = Color.argb(0, Color.red(colorFalse), Color.green(colorFalse), Color.blue(colorFalse));
        colorTrue = Color.argb(0xff, Color.red(colorFalse), Color.green(colorFalse), Color.blue(colorFalse));
        // look for any button in an even state
        boolean newColorIsFalse = false;
        for (String buttonStr : s) {
            int button = Integer.parseInt(buttonStr);
            if (button > this.buttonCount)
                continue;
            // A button is off when its state digit is even. Hex digits count too, e.g. 'a' is 10,
            // so off. An out-of-range button gives '?', whose value -1 leaves remainder -1, so it
            // counts as on.
            int state = Character.getNumericValue(stateCharAt(button)) % 2;
            if (state != 0)
                continue;
            newColorIsFalse = true;
            break;
        }
        boolean flash = JBV1App.defaultPrefs.getBoolean("switchButtonStateColorFalseFlash", false);
        // Flashing starts only when checkIfChanged is false. The loop is posted rather than run,
        // so the first write happens on the handler.
        if (!checkIfChanged && newColorIsFalse && flash) {
            // flashing black on red
            this.flashTick = 0;
            this.handler.post(this.flashRunnable);
            return;
        }
        flashTick = -1;
        int newTrueState = newColorIsFalse ? this.colorFalse : trueColor;
        // Brightness replaces the configured alpha.
        final int newColor = Color.argb(this.brightness,
                Color.red(newTrueState),
                Color.green(newTrueState),
                Color.blue(newTrueState));
        final int oldColor = this.color;
        Log.d(TAG, "old color = " + Integer.toHexString(oldColor));
        Log.d(TAG, "new color = " + Integer.toHexString(newColor));
        // With checkIfChanged true, the write happens even when the color matches the last
        // successful write.
        if (checkIfChanged || newColor != oldColor)
            this.panelManager.writeColor(newColor);
        else
            Log.d(TAG, "*** no color change");
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // Results can keep arriving until stopScan runs in onConnecting; the flag lets only the
        // first match connect.
        if (!scanning) {
            return;
        }
        BluetoothDevice foundDevice = result.getDevice();
        if (scanByAddress) {
            // this is the case when a mac address is provided
            scanning = false;
            // The address path cannot read the count from a name, so it comes from settings; a
            // non-numeric setting makes parseInt throw.
            buttonCount = Integer.parseInt(JBV1App.defaultPrefs.getString("switchNumButtons", "8"));
            rssi = result.getRssi();
            Log.d(TAG, "found " + foundDevice.getAddress() + ", rssi = " + rssi);
            connect(foundDevice);
        } else {
            // this is the casxe when we are scanning and trying to figure it out
            String deviceName;
            try {
                deviceName = (foundDevice != null ? foundDevice.getName(): null);
                if (foundDevice != null)
                    Log.d(TAG, "found device named " + deviceName);
            }
            catch (SecurityException ignore) { deviceName = null; }
            if (deviceName == null || !deviceName.startsWith("Controller"))
                return;
            scanning = false;
            Log.d(TAG, "device is named like a switch panel");
            // the number of buttons is the character before the first space in the name
            int buttonsIndex = deviceName.indexOf(' ');
            // should the buttonsindex be zero, ignore it
            if (buttonsIndex > 0) {
                // E.g. "Controller4 X" yields '4'. For "Controller 8" the space comes right after
                // "Controller", so the character is 'r' and the current count is kept.
                char ch = deviceName.charAt(buttonsIndex - 1);
                if (ch != 'r')
                    try {
                        int n = Character.getNumericValue(ch);
                        buttonCount = (n >= 0 && n <= 8) ? n : 8;
                    } catch (Exception e) {
                        Log.e(TAG, "error determining number of switch panel buttons, using " +
                                "default of 8");
                        buttonCount = 8;
                    }
            }
            Log.d(TAG, "buttons = " + buttonCount);
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                final List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        if (uuid != null) {
                            Log.d(TAG, "scan record uuid =  " + uuid.getUuid().toString());
                        }
                    }
                }
            }
            rssi = result.getRssi();
            Log.d(TAG, "rssi = " + rssi);
            connect(foundDevice); // got the device, connect
        }
        }
    };

    // connect to the panel
    @SuppressLint("MissingPermission")
    private void connect(BluetoothDevice device) {
        panelManager.connect(device)
                .useAutoConnect(false)
                .retry(2, 1000)
                .timeout(15000)
                .before(this::onConnecting)
                .done(this::onConnected)
                .fail(this::onConnectFailed)
                .enqueue();
    }

    // get a char from the state string
    private char stateCharAt(int i) {
        char ch = '?';
        if (i >= 1 && i < stateChars.length)
            ch = stateChars[i];
        return ch;
    }

    // just a little conversion from bytes to color value
    final int parseColor(byte[] b) {
        // note that sign issues muck things up in terms of parsing, so hence the filtering
        return (b.length == 4
                ? Color.argb(b[0] & 0x000000ff, b[1] & 0x000000ff, b[2] & 0x000000ff, b[3] & 0x000000ff)
                : -1);
    }

    final char[] toK9Chars(String k9) {
        // E.g. "0112AB" becomes 1, 1, 2, A, B. An empty string gives a negative array size and
        // throws.
        final char charArray[] = new char[k9.length() - 1];
        // drop the first character of the k9 string
        for (int i = 1; i < k9.length(); ++i)
            charArray[i - 1] = k9.charAt(i);
        return charArray;
    }

    final char[] toStateChars (String state) {
        // E.g. "0105" becomes [unset, '0', '1', '0', '5'], so stateChars[n] is button n's digit.
        final char charArray[] = new char[state.length() + 1];
        // convert to an array of chars (0-index is always empty)
        for (int i = 0; i < state.length(); ++i)
            charArray[i + 1] = state.charAt(i);
        return charArray;
    }

    // we received nofication that the app wants to disconnect
    private void onDisconnected(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "disconnected");
        listener.onDisconnected(this);
    }

    // we're disconnected and should close up everything
    private void onClosed(BluetoothDevice bluetoothDevice) {
        // The manager is closed before the listener hears onClosed.
        panelManager.close();
        listener.onClosed();
        Log.d(TAG, "closed");
    }

    // we are in the process of connecting to the panel
    private void onConnecting(BluetoothDevice bluetoothDevice) {
        stopScan(); // shouldn't be scanning, anyway
        Log.d(TAG, "connecting");
        reconnecting = false;
        listener.onConnecting(this, bluetoothDevice);
    }

    private void notifyPanelReady() {
        listener.onReady(this, device, buttonCount, k9Chars);
    }

    // we are now connected to the panel
    private void onConnected(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "connected");
        // device is stored before the delayed onReady so notifyPanelReady can pass it, and so
        // reconnect() can reuse it.
        this.device = bluetoothDevice;
        panelManager.initMasterPower();
        // need to give BLE a moment to recover, in case
        // we need to turn on the switch panel master power
        Handler handler = new Handler();
        // onReady waits 100 ms with shortDelay and 1 s otherwise, so the master power write queued
        // above goes first. new Handler() binds to the calling thread's Looper.
        handler.postDelayed(() -> {
            notifyPanelReady();
        }, this.shortDelay? 100: 1000);
    }

    // we tried to connect but failed
    private void onConnectFailed(BluetoothDevice bluetoothDevice, int status) {
        Log.e(TAG, "connect failed");
        listener.onConnectFailed(this, bluetoothDevice, 0);
        panelManager.close(); // close the manager, nothing more to be done at this point
    }

    // we're attempting to reconnect to the panel, hope springs eternal
    private void onReconnecting(BluetoothDevice bluetoothDevice) {
        stopScan(); // shouldn't be scanning
        Log.d(TAG, "reconnecting");
        // This flag keeps the lost-connection callback from reporting onDisconnected while a
        // reconnect is under way.
        reconnecting = true;
    }

    private void notifyReconnected(BluetoothDevice bluetoothDevice) {
        listener.onReady(this, bluetoothDevice, buttonCount, k9Chars);
    }

    // we've reconnected, now start working again
    private void onReconnected(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "reconnected");
        reconnecting = false;
        panelManager.initMasterPower();
        // onReconnected fires at once, and onReady follows after the same delay as on a first
        // connect.
        listener.onReconnected(this, bluetoothDevice, 0);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            notifyReconnected(bluetoothDevice);
        }, this.shortDelay? 100: 1000);
    }

    // we failed to reconnect, now panic
    private void onReconnectFailed(BluetoothDevice bluetoothDevice, int status) {
        Log.e(TAG, "reconnect failed");
        reconnect();
    }

    // disconnect from the panel
    void disconnect() {
        if (panelManager.isConnected()) {
            handler.removeCallbacks(flashRunnable);
            // With shortDelay the color is left as is. applyColor(true) writes even an unchanged
            // color, never starts a flash, and is queued ahead of the disconnect.
            if (!this.shortDelay) {
                // reset color if the panel projects it
                applyColor(true);
            }
            panelManager.disconnect()
                    .done(this::onDisconnected)
                    .then(this::onClosed)
                    .enqueue();
        } else {
            // A scan may still be running if no panel was found, so it is stopped before closing.
            stopScan();
            panelManager.close(); // not connected, just close it
            listener.onClosed();
            Log.d(TAG, "closed");
        }
    }

    // are we connected to the panel?
    boolean isConnected() { return panelManager.isConnected(); }
}
