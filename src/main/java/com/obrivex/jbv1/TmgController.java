/*
 * Keeps a Bluetooth RFCOMM link to a paired device, turns its byte stream into alert, mode and
 * volume state, and writes short command frames back. connect() runs connectDevice on a new
 * thread, which opens a socket and hands it to a ConnectThread. That thread calls onConnected,
 * which starts a ConnectedThread reader in state 3. The reader assembles frames and passes them to
 * processMessage2, which updates the flags behind the getters and posts local broadcasts. Read or
 * connect failures go through connectionFailed and handleDisconnected back into connect() until
 * shutdown sets state 4. Send methods do nothing while no reader exists.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class TmgController {

	Context context;
	LocalBroadcastManager broadcaster = null;

	public long lastUpdate = 0;
	private String connectedAddress = "";

	/**
	 * Address to match among bonded devices: null means use the device field directly, and empty
	 * means accept any bonded device whose address starts with either hard-coded prefix.
	 */
	String deviceAddress;

	/**
	 * Holds the handoff thread between a successful socket connect and onConnected; that thread
	 * clears it before calling onConnected.
	 */
	private ConnectThread connectThread = null;

	/**
	 * Active reader, and the only path for outgoing bytes, so each send method does nothing while
	 * it is null.
	 */
	private ConnectedThread connectedThread = null;

	public static final UUID SERVICE_UUID = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
	public static final UUID CONTROL_UUID = UUID.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2");
	// 1 idle, 2 connecting, 3 connected, 4 stopped, 5 searching
	private int state;

	private BluetoothAdapter btAdapter;

	private BluetoothDevice device;

	/**
	 * The flags and texts below are written from the reader thread and read through the getters
	 * and from helper threads.
	 */
	private boolean powerOn = false;
	private boolean receiving = false;
	private boolean sleeping = false;
	private boolean updating = false;
	private boolean frontAlert = false;
	private boolean rearAlert = false;
	/**
	 * Starts true; an auto-sleep start frame clears it, and the auto-sleep end frame or any status
	 * frame sets it again.
	 */
	private boolean ready = true;
	private boolean muted = false;

	private int volumeLevel = 0;
	
	private String volumeText = "";
	private String frontAlertName = "";
	private String rearAlertName = "";
	
	/**
	 * OFFLINE while disconnected; a new reader sets it to the model string that isModelTmgA15
	 * compares against.
	 */
	private String statusText = "OFFLINE";

	private boolean volumeKnown = false;

	/**
	 * Failed search rounds still allowed before connectDevice gives up; restored to 10 after a
	 * connection or after giving up.
	 */
	int retries = 10;
	/**
	 * Set by shutdown and cleared by the public connect entry points; volatile because connect
	 * threads test it.
	 */
	volatile boolean stopped = false;

	public TmgController(Context context) {
		this.context = context;
		// Reads the saved device address with an empty default, so with nothing saved
		// connectDevice falls back to prefix matching.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.deviceAddress = prefs.getString("tmgDevice", "");
		setState(1);
		this.device = null;
		this.broadcaster = LocalBroadcastManager.getInstance(this.context);
	}

	/**
	 * Targets a given device; deviceAddress is null, so connectDevice uses this device instead of
	 * scanning bonded devices.
	 */
	public TmgController(Context context, BluetoothDevice bluetoothDeviceIn) {
		this.context = context;
		setState(1);
		this.broadcaster = LocalBroadcastManager.getInstance(this.context);
		this.deviceAddress = null;
		this.device = bluetoothDeviceIn;
	}

	/**
	 * Every event goes out on the same local action and is told apart only by its event extra, so
	 * receivers register for that one action.
	 */
	private void broadcastAborted(){
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", "event_aborted");
		sendBroadcast(intent);
	}

	private void broadcastAlert(String orientation, String gunType){
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", "event_alert");
		intent.putExtra("extra_orientation", orientation);
		intent.putExtra("extra_gun_type", gunType);
		sendBroadcast(intent);
	}

	private void broadcastAutoSleep(boolean start){
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", (start)
			? "event_auto_sleep_start"
			: "event_auto_sleep_end"
		);
		sendBroadcast(intent);
	}


	private void broadcastClear(){
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", "event_clear");
		sendBroadcast(intent);
	}

	private void broadcastConnected() {
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", "event_connected");
		sendBroadcast(intent);
	}

	/**
	 * Unless shut down, announces the loss and immediately starts another connect attempt, so a
	 * dropped link keeps reconnecting until shutdown.
	 */
	private void handleDisconnected() {
		statusText = "OFFLINE";
		if (this.getState() != 4) {
			Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
			intent.putExtra("event", "event_disconnected");
			sendBroadcast(intent);
			this.connect();
		}
	}

	/**
	 * Mode and volume events carry no data; receivers read the new state through the getters.
	 */
	private void broadcastMode(){
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", "event_mode");
		sendBroadcast(intent);
	}

	private void broadcastVolume(){
		Intent intent = new Intent("com.obrivex.jbv1.tmg.broadcast.filter");
		intent.putExtra("event", "event_volume");
		sendBroadcast(intent);
	}

	/**
	 * Blocks the calling thread: unless sleeping, waits delay ms, sends a kill if the device is
	 * then neither sleeping nor receiving, waits 2.5 s more, and sends another kill if it is
	 * receiving by then.
	 */
	private void autoReset(long delay){
		Log.d("TMG", "auto reset");
		if (!this.sleeping) {
			try {
				Thread.sleep(delay);
			} catch (Exception ignored) {}
			if (!this.sleeping && !this.receiving) {
				sendKill();
				try {
					Thread.sleep(2500L);
				} catch (Exception ignored) {}
			}
			if (this.receiving) {
				sendKill();
			}
		}
	}

	/**
	 * Runs on a thread started by connect(): searches for a socket in state 5, then either starts
	 * a ConnectThread or schedules another attempt.
	 */
	private void connectDevice() {
		if (stopped)
			return;
		setState(5);
		// With an address configured, any device left from an earlier success is dropped so the
		// bonded list is searched again.
		if (deviceAddress != null)
			device = null;

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			BluetoothSocket tmpSocket = null;
			try {
				if (device == null) {
					Log.d("TMG", "device is null");
					Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
					for (BluetoothDevice thisDevice : pairedDevices) {
						// A bonded device qualifies by exact address match or, when no address is
						// stored, by one of the two address prefixes; the first one that accepts a
						// connect wins.
						if (("".equals(deviceAddress) &&
								(thisDevice.getAddress().startsWith("1E:03") ||
								thisDevice.getAddress().startsWith("0F:03")))
								|| thisDevice.getAddress().equals(deviceAddress)) {
							try {
								// Every socket here and in ConnectThread uses this same fixed
								// RFCOMM service UUID.
								tmpSocket = thisDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
							} catch (IOException exception) {
								Log.e("TMG", "error", exception);
							}
							if (tmpSocket != null) {
								try {
									Log.d("TMG", "trying device " + JBV1Util.getDeviceName(thisDevice) + " " + thisDevice.getAddress());
									tmpSocket.connect();
									device = thisDevice;
									break;
								} catch (Exception exception) {
									try {
										tmpSocket.close();
									} catch (Exception exception0) {
									}
								}
							}
						}
					}
				} else {
					Log.d("TMG", "device is not null");
					try {
						tmpSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
					} catch (IOException exception) {
						Log.e("TMG", "error", exception);
					}
					if (tmpSocket != null) {
						try {
							Log.d("TMG", "trying device " + JBV1Util.getDeviceName(device) + " " + device.getAddress());
							tmpSocket.connect();
						} catch (Exception exception) {
							try {
								tmpSocket.close();
							} catch (Exception exception0) {
							}
						}
					} else {
						Log.e("TMG", "socket is null");
					}
				}
			} catch (Exception exception) {
				Log.e("TMG", "error", exception);
			}
			// Only an open socket moves on; any previous reader is cancelled before the new
			// ConnectThread takes over.
			if (tmpSocket != null && tmpSocket.isConnected()) {
				Log.d("TMG", "socket connected");
				if (this.getState() == 2) {
					if (this.connectThread != null) {
						this.connectThread.cancel();
						this.connectThread = null;
					}
				}
				if (this.connectedThread != null) {
					this.connectedThread.cancel();
					this.connectedThread = null;
				}
				// ConnectThread receives the already open socket, so its run skips connecting and
				// goes straight to onConnected.
				this.connectThread = new ConnectThread(device, tmpSocket);
				setState(2);
				this.connectThread.start();
			} else {
				Log.d("TMG", "available device not found");
				// Another round runs on a fresh thread after 2 s; with retries at 10 that allows
				// 11 rounds in all before giving up.
				if (retries > 0) {
					--retries;
					try {
						Thread.sleep(2000L);
					} catch (Exception ignored) {}
					this.connect();
				} else {
					// Out of retries: back to idle, report the abort, and restore the budget so a
					// later connect again gets 10 retries.
					setState(1);
					this.broadcastAborted();
					retries = 10;
				}
			}
		} else {
			// Without an adapter nothing is retried or broadcast, and the state stays 5.
			Log.d("TMG", "btAdapter was null");
		}
	}

	/**
	 * Sends a kill every 250 ms while an alert flag is set and the device is not receiving, at
	 * most 40 times, so it gives up after about 10 s.
	 */
	private void clearAlerts(){
		int robo = 0;
		while ((frontAlert || rearAlert) && !receiving && robo < 40) {
			++robo;
			Log.d("TMG", "kill #" + robo);
			sendKill();
			try {
				Thread.sleep(250L);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Blocks the caller: only when receiving, waits delay ms and then sends a restart if it is
	 * still receiving.
	 */
	private void delayedReset(long delay) {
		Log.d("TMG", "jtk reset");
		if (receiving) {
			try {
				Thread.sleep(delay);
			} catch (Exception ignored) {}
			if (receiving) {
				sendRestart();
			}
		}
	}

	private void sendBroadcast(Intent intent) {
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Each state has a short 6-char form and a long form, matched on the first 10 chars of its
	 * 14-char frame. ready is set again after any status frame, even one that matches no case.
	 */
	private void handleStatusMessage(String msg) {
		switch (msg) {
			case "A55A05E301":
			case "AA24DB":
				sleeping = true;
				Log.d("TMG", "slp = " + sleeping);
				break;
			case "A55A05E300":
			case "AA25DA":
				sleeping = false;
				Log.d("TMG", "slp = " + sleeping);
				break;
			case "A55A05E101":
			case "AA20DF":
				powerOn = true;
				Log.d("TMG", "pwr = " + powerOn);
				break;
			case "A55A05E100":
			case "AA21DE":
				powerOn = false;
				Log.d("TMG", "pwr = " + powerOn);
				break;
			case "A55A05E201":
			case "AA22DD":
				receiving = true;
				Log.d("TMG", "rcv = " + receiving);
				break;
			case "A55A05E200":
			case "AA23DC":
				receiving = false;
				Log.d("TMG", "rcv = " + receiving);
				break;
			case "A55A05E401":
			case "AA26D9":
				updating = true;
				Log.d("TMG", "udt = " + updating);
				break;
			case "A55A05E400":
			case "AA27D8":
				updating = false;
				Log.d("TMG", "udt = " + updating);
				break;
		}
		ready = true;
	}

	private void setState(int state) {
		this.state = state;
	}

	/**
	 * Reads the single hex digit after the AAAE0 prefix as the level, e.g. AAAE07 gives 7 and
	 * 7/15, while a 0 marks muted; a non-hex digit is logged and leaves the state unchanged.
	 */
	private void parseVolume(String msg) {
		try {
			if (msg != null && msg.startsWith("AAAE0")) {
				int vol = Integer.parseInt(msg.charAt(5) + "", 16);
				volumeKnown = true;
				volumeLevel = vol;
				muted = (vol == 0);
				if (muted)
					volumeText = "MUTED";
				else
					volumeText = volumeLevel + "/15";
			}
		} catch (Exception e) {
			Log.e("TMG", "setVolumeState error", e);
		}
	}

	/**
	 * The local muted flag is cleared at once rather than waiting for the device to report its
	 * volume.
	 */
	public void sendVolumeUp() {
		if (this.connectedThread != null) {
			byte[] data = hexToBytes("AAA55A");
			this.connectedThread.write(data);
			muted = false;
		}
	}

	/**
	 * autoReset sleeps, so it runs on its own thread to keep the caller free.
	 */
	public void startAutoReset(long delay){
		new Thread(() -> autoReset(delay)).start();
	}

	public void sendVolumeDown() {
		if (this.connectedThread != null) {
			byte[] data = hexToBytes("AAA45B");
			this.connectedThread.write(data);
			muted = false;
		}
	}

	/**
	 * Each call starts a separate thread; calls made while stopped are ignored.
	 */
	public void connect() {
		if (stopped)
			return;
		new Thread(this::connectDevice).start();
	}

	/**
	 * Clears the stopped flag set by shutdown and sets the retry budget before reconnecting.
	 */
	public void retryConnect(int retries) {
		this.retries = retries;
		stopped = false;
		connect();
	}
	/**
	 * Nulling deviceAddress keeps connectDevice from discarding the given device in favour of a
	 * bonded-device scan.
	 */
	public void connectTo(BluetoothDevice bluetoothDeviceIn) {
		this.device = bluetoothDeviceIn;
		deviceAddress = null;
		stopped = false;
		this.connect();
	}

	public void connectWithRetries(BluetoothDevice bluetoothDeviceIn, int retries) {
		this.retries = retries;
		stopped = false;
		this.connectTo(bluetoothDeviceIn);
	}

	/**
	 * stopped and state 4 are set before cancelling, so the reader's error path,
	 * ConnectThread.cancel and handleDisconnected all see the shutdown and do not reconnect.
	 */
	public void shutdown() {
		stopped = true;
		setState(4);
		if (this.connectedThread != null) {
			this.connectedThread.cancel();
			this.connectedThread = null;
		}
		if (this.connectThread != null) {
			this.connectThread.cancel();
			this.connectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancel();
			this.connectedThread = null;
		}
	}

	public boolean isAlerting() {
		return this.hasFrontAlert() || this.hasRearAlert();
	}

	public boolean hasFrontAlert() {
		return this.frontAlert;
	}
	public boolean hasRearAlert() {
		return this.rearAlert;
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean isPowerOn() {
		return this.powerOn;
	}

	public boolean isReceiving() {
		return this.receiving;
	}

	public boolean isSleeping() {
		return this.sleeping;
	}

	public String getFrontAlertName(){
		return this.frontAlertName;
	}

	public String getRearAlertName(){
		return this.rearAlertName;
	}

	/**
	 * Receiving wins over sleeping, which wins over updating: with receiving and sleeping both
	 * set, the code is 2. getStatusLetter follows the same order.
	 */
	public int getStatusCode(){
		int code = (this.receiving) ? 2 :
			(this.sleeping) ? 1 :
				(this.updating) ? 3 :
					0;
		return code;
	}

	public String getStatusLetter(){
		String str = (this.receiving) ? "R" :
			(this.sleeping) ? "T" :
				(this.updating) ? "U" :
					"A";
		return str;
	}

	public boolean isMuted() {
		return this.muted;
	}

	public String getStatusText(){
		return this.statusText;
	}

	public int getVolumeLevel() {
		return this.volumeLevel;
	}

	public boolean isVolumeKnown() {
		return this.volumeKnown;
	}

	public String getVolumeText() {
		return this.volumeText;
	}

	/**
	 * Maps a 6-char alert frame to a model name; unmatched frames come back with the raw hex
	 * appended so they stay distinguishable.
	 */
	public String getGunName(String hexString) {
		switch (hexString) {
			case "AA58A6":
			case "AA59A6":
			case "AAD926":
				return "Unknown";
			case "AA58A7":
			case "AA629D":
			case "AAD827":
			case "AAE21D":
				return "TraffiPatrol XR";
			case "AA659A":
			case "AA6699":
			case "AAE51A":
			case "AAE619":
				return "LTI TruSpeed S";
			case "AA6D92":
			case "AAED12":
				return "LaserCam 4";
			case "AA6897":
			case "AAE817":
				return "Elite 1500";
			case "AA6798":
			case "AA6996":
			case "AA6A95":
			case "AAE718":
			case "AAE916":
			case "AAEA15":
				return "Laser Ally";
			case "AA6E91":
			case "AAEE11":
				return "LaserCam 5";
			case "AA5CA3":
			case "AADC23":
				return "Traffipax Traffisection";
			case "AA53AC":
			case "AAD32C":
				return "Stalker LZ-1";
			case "AA718E":
			case "AAF10E":
				return "Stalker XLR or RLR";
			case "AA609F":
			case "AAE01F":
				return "Vitronic PoliScan Speed";
			case "AA5DA2":
			case "AADD22":
				return "Traffic Observer LMS291/221";
			case "AA5AA5":
			case "AADA25":
				return "LTI TruCAM";
			case "AA55AA":
			case "AAD52A":
				return "Laser Atlanta or Kustom PL2";
			case "AA5EA1":
			case "AADE21":
				return "LTI TruSpeed";
			case "AA6B94":
			case "AAEB14":
				return "DragonEye";
			case "AA649B":
			case "AAE41B":
				return "Unipar SL700";
			case "AA50AF":
			case "AAD02F":
				return "LTI UltraLyte 20/20";
			case "AA619E":
			case "AAE11E":
				return "NJL SCS-102";
			case "AA54AB":
			case "AAD42B":
				return "Kustom PL3 or Pro-Lite";
			case "AA57A8":
			case "AAD728":
				return "Riegl LR90-235/P";
			case "AA6F90":
			case "AAEF10":
				return "Photo Camera";
			case "AA5BA4":
			case "AADB24":
				return "Kustom PL1";
			case "AA52AD":
			case "AAD22D":
				return "LTI Marksman or UltraLyte 20/20";
			case "AA5FA0":
			case "AADF20":
				return "TSS Laser 500";
			case "AA56A9":
			case "AAD629":
				return "LAVEG";
			case "AA708F":
			case "AAF00F":
				return "Stalker LR";
			case "AA639C":
			case "AAE31C":
				return "Riegl FG21-P";
			case "AA6C93":
			case "AAEC13":
				return "Kustom PL4";
			case "AA51AE":
			case "AAD12E":
				return "Laser Atlanta";
		}
		return "Unknown: " + hexString;
	}

	/**
	 * Depends on statusText, which a new reader sets to the model string and which its cancel or
	 * handleDisconnected resets to OFFLINE.
	 */
	boolean isModelTmgA15() {
		return "TMG A-15".equals(this.getStatusText());
	}

	protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	/**
	 * Emits two uppercase hex digits per byte, e.g. byte 0xAA gives AA. Masking with 0xFF first
	 * keeps a sign-extended negative byte from shifting to an index past the table. Uppercase
	 * matters because frames are compared with uppercase literals.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			int value = bytes[i];
			chars[i * 2] = HEX_CHARS[(value & 0xFF) >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[value & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Bridges a socket to onConnected off the searching thread; connectDevice passes it an already
	 * open socket.
	 */
	private class ConnectThread extends Thread {

		private final BluetoothDevice bluetoothDevice;
		private final BluetoothSocket socket;

		public ConnectThread(BluetoothDevice device, BluetoothSocket sock) {
			bluetoothDevice  = device;

			// With no socket given, one is created on the fixed service UUID; a creation failure
			// leaves socket null.
			BluetoothSocket tmpSocket = null;
			if (sock != null) {
				tmpSocket = sock;
			} else {
				try {
					tmpSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
				} catch (IOException exception) {
					Log.e("TMG", "error", exception);
				}
			}

			socket = tmpSocket;
		}

		public void run() {
			this.setName("ConnectThread");
			try {
				// An already open socket is used as is; a failed connect closes it and reports
				// through connectionFailed.
				if (!socket.isConnected()) {
					socket.connect();
				}
			} catch (IOException exception) {
				try {
					socket.close();
				} catch (IOException exception0) {
				}
				connectionFailed();
				return;
			}
			// connectThread is cleared before onConnected runs; otherwise onConnected would cancel
			// this thread and close the socket the new reader is about to use.
			synchronized(this) {
				connectThread = null;
			}
			onConnected(socket, bluetoothDevice);
		}

		/**
		 * Closes the socket and drops to idle unless the controller has been shut down, so state 4
		 * survives shutdown's cleanup.
		 */
		public void cancel() {
			try {
				socket.close();
			} catch (IOException exception) {
				Log.e("TMG", "close() of connect socket failed", exception);
			}
			if (TmgController.this.getState() != 4)
				setState(1);
		}

	}

	/**
	 * Synchronized with connectionFailed on the controller, so a connect and a failure do not
	 * interleave their state changes; replaces any previous reader with one on the new socket.
	 */
	private synchronized void onConnected(BluetoothSocket socket, BluetoothDevice bluetoothDevice) {
		Log.d("TMG", "connected to "+bluetoothDevice.getName());
		connectedAddress = bluetoothDevice.getAddress();

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		this.connectedThread = new ConnectedThread(socket);
		// State 3 is set before the reader starts, since its loop runs only while the state is 3.
		this.setState(3);
		this.connectedThread.start();

		// A successful link restores the full retry budget for the next outage.
		this.retries = 10;
		this.broadcastConnected();
	}

	/**
	 * Ignored after shutdown; otherwise state 1 ends any reader loop, and handleDisconnected
	 * starts a reconnect.
	 */
	private synchronized void connectionFailed() {
		if (this.getState() != 4) {
			Log.d("TMG", "connection failed");
			this.setState(1);
			handleDisconnected();
		}
	}

	private int getState() {
		return this.state;
	}

	/**
	 * Packs each pair of hex digits into a byte, e.g. AAA15E gives 0xAA 0xA1 0x5E. An odd length
	 * throws, and a non-hex character counts as digit -1 without an error.
	 */
	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		if (len % 2 == 1)
			throw new IllegalArgumentException("Hex string must have even number of characters");
		byte[] result = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
				+ Character.digit(hex.charAt(i+1), 16));
		}
		return result;
	}

	boolean isConnectedState(){
		return ((this.state == 2)
			|| (this.state == 5));
	}

	/**
	 * Runs clearAlerts on its own thread because it can block for about 10 s.
	 */
	public void clearAlertsAsync(){
		new Thread(this::clearAlerts).start();
	}

	public void delayedResetAsync(long delay){
		new Thread(() -> delayedReset(delay)).start();
	}

	/**
	 * Sends the mute or unmute frame and records the new state locally; without a reader nothing
	 * is sent and muted stays as it was.
	 */
	public void setMuted(boolean mute) {
		if (this.connectedThread != null) {
			byte[] data = hexToBytes((mute) ? "AAA857" : "AAA956");
			this.connectedThread.write(data);
			this.muted = mute;
		}
	}

	/**
	 * What a button does depends on the status code. While sleeping, button 0 restarts and 2
	 * kills; while receiving, 0 kills and 1 restarts; in code 0, 1 restarts and 2 kills. Code 3
	 * and any other button do nothing.
	 */
	public void onButtonPress(int buttonNumber){
		switch (this.getStatusCode()) {
			case 1: //T:
				switch (buttonNumber) {
					case 0: //Restart
						this.sendRestart();
						break;
					case 2: //Kill
						this.sendKill();
						break;
				}
				break;
			case 2: //R:
				switch (buttonNumber) {
					case 0: //Kill
						this.sendKill();
						break;
					case 1: //Restart
						this.sendRestart();
						break;
				}
				break;
			case 0: //A:
				switch (buttonNumber) {
					case 1: //Restart
						this.sendRestart();
						break;
					case 2: //Kill
						this.sendKill();
						break;
				}
				break;
		}
	}

	public void sendKill() {
		if (this.connectedThread != null) {
			byte[] data = hexToBytes("AAA15E");
			this.connectedThread.write(data);
		}
	}

	public void sendRestart() {
		if (this.connectedThread != null) {
			byte[] data = hexToBytes("AAA25D");
			this.connectedThread.write(data);
		}
	}

	/**
	 * Owns the open socket: reads it byte by byte in run while the state is 3, and carries
	 * outgoing command frames through write.
	 */
	private class ConnectedThread extends Thread {

		private final BluetoothSocket socket;
		private final InputStream input;
		private final OutputStream output;

		/**
		 * This flag shadows the controller's receiving field. It tracks whether an alert frame
		 * arrived since the last clear, while the controller's flag changes only through status
		 * frames.
		 */
		private boolean receiving;

		public ConnectedThread(BluetoothSocket sock) {
			socket = sock;
			InputStream inTmp = null;
			OutputStream outTmp = null;

			try {
				inTmp = socket.getInputStream();
				outTmp = socket.getOutputStream();
			} catch (IOException exception) {
				Log.e("TMG", "temp sockets not created", exception);
			}

			input = inTmp;
			output = outTmp;
			
			statusText = "TMG A-15";

			receiving = false;
		}

		/**
		 * Dispatches one complete frame. A 6-char frame is checked against fixed auto-sleep and
		 * clear codes, then by prefix as status or volume, and otherwise counts as an alert; a
		 * 14-char frame is a status frame.
		 */
		private void processMessage2(String hexMessage) {
			if (hexMessage.length() == 6) {
				if ("AA29D6".equals(hexMessage)) {
					Log.d("TMG", " . . . . . auto sleep start");
					ready = false;
					broadcastAutoSleep(true);
				} else if ("AA2AD5".equals(hexMessage)) {
					Log.d("TMG", " . . . . . auto sleep end");
					ready = true;
					broadcastAutoSleep(false);
				} else if ("AA40BF".equals(hexMessage) ||
					"AAC03F".equals(hexMessage)) {
					// Either clear frame drops both alert flags, so the check at the end of this
					// branch can emit the clear event.
					if (frontAlert || rearAlert) {
						frontAlert = false;
						rearAlert = false;
					}
				} else  if (hexMessage.startsWith("AA2")) {
					// Short status frames share the AA2 prefix and are matched whole by
					// handleStatusMessage.
					handleStatusMessage(hexMessage);
					broadcastMode();
				} else if (hexMessage.startsWith("AAAE0")) {
					parseVolume(hexMessage);
					broadcastVolume();
				} else {
					// Any other short frame counts as an alert and sets this thread's receiving
					// flag.
					receiving = true;
					int hex = Integer.parseInt(hexMessage, 16);
					String gunName;
					String orientation;
					// Bit 15 is the top bit of the middle byte. AAD926 is 0xAAD926, whose middle
					// byte D9 has it set, so it is a rear alert; AA58A6 is a front alert.
					if ((hex & 0x8000) > 0) {
						rearAlert = true;
						rearAlertName = getGunName(hexMessage);
						gunName = rearAlertName;
						Log.d("TMG", " # # # # # REAR ALERT!");
						orientation = "rear";
					} else {
						frontAlert = true;
						frontAlertName = getGunName(hexMessage);
						gunName = frontAlertName;
						Log.d("TMG", " # # # # # FRONT ALERT!");
						orientation = "front";
					}
					broadcastAlert(orientation, gunName);
				}
				// Fires once when a clear frame follows an alert: the alert set receiving, the
				// clear frame dropped both alert flags, so this resets receiving and broadcasts.
				// Right after an alert, the alert flag keeps it from firing.
				if (receiving && !frontAlert && !rearAlert) {
					receiving = false;
					broadcastClear();
				}
			} else if (hexMessage.length() == 14) {
				Log.d("TMG", "processMessage(): mode message: " + hexMessage);
				// Only the first 10 chars select the status, e.g. A55A05E301 followed by any four
				// chars sets sleeping.
				handleStatusMessage(hexMessage.substring(0, 10));
				broadcastMode();
			} else {
				Log.d("TMG", "processMessage(): unknown message: " + hexMessage);
			}
		}

		public void run() {
			// One byte per read, so each pass appends exactly two hex chars.
			byte[] buffer = new byte[1];

			StringBuilder tmgMessage = new StringBuilder();
			long startMillis = 0;

			// 0 waiting for start byte, 1 short "AA" message (6 hex chars), 2 long "A5" message (14 hex chars)
			int hmmState = 0;

			while (TmgController.this.getState() == 3) {
				try {
					// At end of stream read returns -1, so the array size is negative and the
					// resulting exception takes the disconnect path below.
					int bytes = input.read(buffer);
					long currentTimeMillis = SystemClock.uptimeMillis();
					byte[] temp = new byte[bytes];
					System.arraycopy (buffer, 0, temp, 0, bytes);
					String hex = bytesToHex(temp);
					// A partial frame older than 1 s is discarded; the byte that just arrived is
					// then handled in state 0, so an AA or A5 starts a new frame.
					if (hmmState != 0 && (currentTimeMillis - startMillis > 1000L)) {
						Log.d("TMG", "timed out waiting to complete this message: " + tmgMessage);
						tmgMessage = new StringBuilder();
						hmmState = 0;
					}
					switch (hmmState) {
						case 0:
							// Bytes other than AA or A5 are skipped until a frame start appears.
							if ("AA".equals(hex)) {
								hmmState = 1;
								tmgMessage.append(hex);
								startMillis = currentTimeMillis;
							} else if ("A5".equals(hex)) {
								hmmState = 2;
								tmgMessage.append(hex);
								startMillis = currentTimeMillis;
							}
							break;
						case 1:
							tmgMessage.append(hex);
							// 6 hex chars are the AA byte plus two more.
							if (tmgMessage.length() == 6) {
								processMessage2(tmgMessage.toString());
								hmmState = 0;
								tmgMessage = new StringBuilder();
							}
							break;
						case 2:
							tmgMessage.append(hex);
							// 14 hex chars are the A5 byte plus six more.
							if (tmgMessage.length() == 14) {
								processMessage2(tmgMessage.toString());
								hmmState = 0;
								tmgMessage = new StringBuilder();
							}
					}
				} catch (Exception exception) {
					// After shutdown the closed socket's exception is expected, so it is not
					// logged and no reconnect is started.
					if (TmgController.this.getState() != 4)
						Log.e("TMG", "error in connectedThread", exception);
					try {
						socket.close();
					} catch (IOException exception0) {
					}
					Log.e("TMG", "disconnected");
					if (TmgController.this.getState() != 4)
						connectionFailed();
					break;
				}
			}
		}

		/**
		 * Write failures are only logged, so callers such as sendKill cannot tell that a command
		 * was lost.
		 */
		public void write(byte[] buffer) {
			try {
				output.write(buffer);
			} catch (IOException exception) {
				Log.e("TMG", "Exception during write", exception);
			}
		}

		/**
		 * Closing the socket makes the blocked read in run throw, which ends its loop.
		 */
		public void cancel() {
			try {
				statusText = "OFFLINE";
				socket.close();
			} catch (IOException exception) {
				Log.e("TMG", "close() of connect socket failed", exception);
			}
		}

	}

}
