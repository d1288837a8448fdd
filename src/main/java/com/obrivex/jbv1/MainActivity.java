/*
 * Runs the app's start screen, which sends the user on to an alert screen, either by connecting to
 * a V1 over Bluetooth, by starting standalone, or by playing a demo. onCreate first decides
 * whether to forward to LauncherActivity, jump straight to V1Screen, or build the UI. onStart then
 * picks one of three paths: a countdown to standalone, waiting for a button press, or an automatic
 * connect. A connect shows a modal dialog and runs an LE scan whose listener may claim a device. A
 * low-priority thread may also probe paired SPP units over RFCOMM. The first to claim
 * selectedDevice under deviceLock wins, startConnecting passes it to radarManager, and
 * radarManager's events return through onConnectionChanged, which retries or launches V1Screen.
 */
package com.obrivex.jbv1;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.location.LocationManagerCompat;
import androidx.preference.PreferenceManager;

import com.esplibrary.bluetooth.BTScanListener;
import com.esplibrary.bluetooth.BTUtil;
import com.esplibrary.bluetooth.BluetoothScanner;
import com.esplibrary.bluetooth.ConnectionEvent;
import com.esplibrary.bluetooth.ConnectionType;

import androidx.activity.SystemBarStyle;
import androidx.activity.EdgeToEdge;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Extends BaseActivity and makes itself the radarManager delegate while a connection or demo is
 * starting, so connection events arrive in onConnectionChanged. The delegate is cleared again
 * before a real connection hands over to V1Screen. Most boolean fields mirror preferences that
 * onCreate, onStart and onResume reread, or flags that tie lifecycle callbacks to the connect
 * flow.
 */
@SuppressWarnings("ALL")
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	private TextView deviceText;
	private TextView statusText;
	/**
	 * Points at the status view inside the connect dialog built most recently. It stays null until
	 * a dialog exists, and setStatusOnUi then skips the write through its catch.
	 */
	private TextView dialogStatusText;

	private Button alertLogButton;
	private Button connectButton;
	private Button menuButton;

	private ImageView logoImage;
	private TextView versionText;

	private Dialog connectDialog;
	private Dialog menuDialog;

	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Compared only in onActivityResult; the Bluetooth enable prompt itself goes through
	 * enableBluetoothLauncher.
	 */
	public static int bluetoothRequestCode = 1;

	/**
	 * The device chosen for the connection. The LE scan callback, the paired-device thread and the
	 * UI thread all read or write it, so access goes through deviceLock; the paired-device thread
	 * claims it only while it is still null.
	 */
	private BluetoothDevice selectedDevice = null;

	private HandlerThread dbHandlerThread = null;
	/**
	 * Looper of a background HandlerThread started in onCreate. logEvent and logDetailedEvent post
	 * their writes here so event logging stays off the calling thread, and they call JBV1Util
	 * directly while this is null.
	 */
	private Handler dbHandler = null;

	String[] requiredPermissions = new String[]{
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.MODIFY_AUDIO_SETTINGS,
			Manifest.permission.RECEIVE_BOOT_COMPLETED,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.INTERNET,
			};

	/**
	 * Passed to V1Screen as the WAKE_SCREEN extra. It starts from the incoming intent and is
	 * cleared when the proximity check reads something near or when the wakeDisplay preference is
	 * off.
	 */
	private boolean wakeScreen = true;

	private SensorManager sensorManager = null;

	/**
	 * Used only by scanPairedDevices to test whether a paired unit answers; it is closed right
	 * after a successful connect.
	 */
	private BluetoothSocket rfcommSocket = null;

	/**
	 * Set when onCreate forwards to LauncherActivity and finishes. onDestroy then returns at once,
	 * because none of the state it tears down was set up.
	 */
	private boolean redirectingToLauncher = false;

	// sample texts whose glyph heights decide which arrow characters are used
	private TextView versionTextLauncher;
	private TextView versionTextLauncher2;

	private boolean useG2Demo = false;

	private NotificationManager notificationManager = null;

	/**
	 * True when JBV1App.runningCount is above zero and the intent is not a return from a demo or a
	 * failed connection; onCreate and onStart then go straight to the alert screen.
	 */
	private boolean alreadyRunning = false;

	/**
	 * onUserLeaveHint finishes the activity while this is true. Each method that opens another
	 * screen or the Bluetooth enable prompt clears it so the activity survives the switch.
	 * onResume and handleEnableResult set it back.
	 */
	private boolean finishOnLeave = true;

	/**
	 * Set when the intent carries MODE 0. It keeps onStart out of the idle branch and stops
	 * onPause from cancelling the search.
	 */
	private boolean connectModeRequested = false;

	ActivityResultLauncher<String[]> permissionsLauncher;
	ActivityResultLauncher<String> singlePermissionLauncher;
	/**
	 * Registered in a field initializer, so it exists before the activity reaches STARTED, which
	 * the activity result API requires.
	 */
	ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this:: handleEnableResult);

	/**
	 * Records in resultOk whether the user turned Bluetooth on. The activity result arrives before
	 * onResume, and onResume reads the flag to post connectToV1 or launchStandaloneAlert one
	 * second later, then clears it.
	 */
	private void handleEnableResult(ActivityResult result) {
		try {
			// The result will be RESULT_OK if the user enabled Bluetooth
			// and RESULT_CANCELED if the user declined to enable Bluetooth
			if (result.getResultCode() == RESULT_OK) {
				Log.d(TAG, "result was OK");
				resultOk = true;
			} else {
				Log.e(TAG, "result was not OK");
			}
		} catch (Exception | OutOfMemoryError e) {
			Log.e(TAG, "error", e);
		}
		// requestBluetoothEnable cleared this flag so the prompt would not finish the activity;
		// restoring it lets leaving the app finish it again.
		finishOnLeave = true;
	}

	/**
	 * Runs on a plain thread started from onCreate. The two steps have separate try blocks, so a
	 * failure in app initialization does not skip the file copy; the error toast goes through
	 * runOnUiThread because this is not the main thread.
	 */
	void initDatabase() {
		try {
			JBV1App.initialize(getApplicationContext());
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
		try {
			copyPorcupineFiles();
		} catch (Exception e) {
			Log.e(TAG, "error copying porcupine files", e);
			runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error!!!", Toast.LENGTH_SHORT).show());
		}
	}

	@Override
	public void onConnectionChanged(ConnectionEvent event) {
		super.onConnectionChanged(event);

		Log.e(TAG, "event = " + event);
		switch (event) {
			case Connected:
				if (JBV1App.radarManager.isConnected()) {
					setStatus("Connected");
					synchronized (deviceLock) {
						if (selectedDevice != null) {
							logDetailedEvent("v1 connected", JBV1App.v1DeviceName, rssi, "act");
							long now = System.currentTimeMillis();
							try {
								if (0 == JBV1App.primaryDatabase.setV1Mru(
										selectedDevice.getName(), now, selectedDevice.getAddress())) {
									JBV1App.primaryDatabase.insertV1(new V1Device(selectedDevice, false, now,
											null));
								}
							} catch (SecurityException se) {
								Log.e(TAG, "security", se);
							} catch (Exception e) {
								// ignore
							}
						}
					}
					JBV1App.radarManager.setDelegate(null);
					launchAlertScreen();
				} else {
					Log.e(TAG, "valentine client reports NOT connected after connected event");
					logDetailedEvent("v1 conn failed", JBV1App.v1DeviceName, rssi,
							"act; valentine client reports not connected after connected event");
					setStatus("Not connected!");
					startForegroundNotification();
				}
				break;
			case Connecting:
				if (retryCount >= 0) {
					setStatus("Connecting...");
					logDetailedEvent("v1 connecting", JBV1App.v1DeviceName, rssi, "act");
				}
				break;
			case ConnectionFailed:
			case ConnectionLost:
				// retryCount starts at 0 and is raised on each failure while it is 2 or less.
				// Failures one to three each trigger a new attempt, taking the count to 1, 2 and
				// 3. The fourth failure finds 3, gives up and resets the count to 0.
				if (retryCount <= 2) {
					retryCount++;
					logDetailedEvent("v1 conn failed", JBV1App.v1DeviceName, rssi, "act; retrying");
					startConnecting("Connecting...");
				} else {
					logDetailedEvent("v1 conn failed", JBV1App.v1DeviceName, rssi,
							"act; could not connect");
					retryCount = 0;

					setStatus("Could not connect");
					startForegroundNotification();
					resetConnectionState();

					// For an automatic restart the app closes 7.5 seconds after giving up.
					// Clearing every pending post first leaves this quit as the only scheduled
					// work.
					if (restartRequested) {
						autoConnectHandler.removeCallbacksAndMessages(null);
						autoConnectHandler.postDelayed(quitRunnable, 7500);
					}
				}
				break;
			default:
				Log.e(TAG, "event ignored");
				break;
		}
	}

	/**
	 * Created during construction with no looper argument, so it posts to the main thread. It
	 * carries the idle quit and the delayed connect or standalone starts that onResume schedules.
	 */
	private final Handler autoConnectHandler = new Handler();

	/**
	 * Held as one instance so that removeCallbacks(quitRunnable) in the click handlers and
	 * lifecycle methods can match and cancel it.
	 */
	private final Runnable quitRunnable = this::quitApp;

	private LocationManager locationManager = null;

	boolean connecting = false;

	private void stopForegroundService() {
		// Only records the stop action through JBV1Util.saveAction; onDestroy posts this call to
		// dbHandler and stops the service itself.
		JBV1Util.saveAction(this, "com.obrivex.jbv1.action.stopforeground");
	}

	/**
	 * Set by either cancel button and by onPause, and cleared when a connect or countdown begins.
	 * scanForV1, startBondedScan and the paired-device thread check it between steps, and
	 * countdownStep checks it before each tick.
	 */
	private boolean cancelRequested = false;

	private boolean hasSelectedDevice() {
		return getSelectedDevice() != null;
	}

	private void setSelectedDevice(BluetoothDevice device) {
		synchronized (deviceLock) {
			selectedDevice = device;
		}
	}

	private final Object deviceLock = new Object();
	private final Object scanLock = new Object();

	/**
	 * Ends a connect attempt from any thread: it clears autoConnect and the chosen device,
	 * re-enables the buttons and dismisses the dialog. Off the main thread only the view work is
	 * handed to resetButtons. The connect button is re-enabled only when there is an adapter or
	 * when Connect starts offline, because otherwise it would have nothing to do.
	 */
	public void resetConnectionState() {
		autoConnect = false;
		setSelectedDevice(null);
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			try {
				alertLogButton.setEnabled(true);
				menuButton.setEnabled(true);
				if (bluetoothAdapter != null || connectStartsOffline)
					connectButton.setEnabled(true);
				if (connectDialog != null) connectDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "error", e);
			}
		} else {
			runOnUiThread(this::resetButtons);
		}
	}

	private void resetButtons() {
		try {
			alertLogButton.setEnabled(true);
			menuButton.setEnabled(true);
			if (bluetoothAdapter != null || connectStartsOffline)
				connectButton.setEnabled(true);
			if (connectDialog != null) connectDialog.dismiss();
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
	}

	/**
	 * Elapsed realtime when the LE scan started. The scan listener uses it to stop waiting for a
	 * preferred device after 5 seconds.
	 */
	private long scanStartMillis = 0;

	/**
	 * Signal strength of the chosen device, taken from the scan result or the RSSI_EXTRA intent
	 * extra. It is shown next to the name and written to the event log.
	 */
	private int rssi = 0;
	/**
	 * Parsed from the leDevicePriority preference with Integer.parseInt, so a value that is not a
	 * number throws in onCreate or onStart. The value 1 favours names starting "V1C-LE", 2 favours
	 * "V1G2", and 0 takes the first allowed device.
	 */
	private int lePriority = 0;

	private final BTScanListener scanListener = new BTScanListener() {
		@Override
		public void onScanCompleted(BluetoothScanner scanner) {
			setStatus("V1C not found");
			resetConnectionState();
			logEvent("v1 scan main", "v1c not found", 0);
		}

		@Override
		public void onDeviceScanned(BluetoothScanner scanner, BluetoothDevice device,
				ConnectionType conn_type, int rssi) {
			if (device == null) return;
			// The name falls back to the address when the device reports none, and to "Unknown"
			// when reading it throws, for example a SecurityException without the connect
			// permission.
			String name = "Unknown";
			try {
				name = device.getName();
				if (name == null) name = device.getAddress();
			} catch (SecurityException se) {
				Log.e(TAG, "security", se);
				name = "Unknown";
			} catch (Exception e) {
				name = "Unknown";
			}

			Log.e(TAG, "found device " + name);
			boolean allowed = JBV1App.primaryDatabase.isAllowedDevice(device);
			// A device the database does not allow is shown with a marker but is never chosen.
			if (!allowed) {
				showDeviceText(name + " (disallowed)");
				logDetailedEvent("v1 scan main", "v1c disallowed", 0,
						"device name = " + name + ", type = " + conn_type);
			} else if (conn_type != ConnectionType.LE && !leDisabled) {
				logDetailedEvent("v1 scan main", "unexpected result", MainActivity.this.rssi,
						"device name = " + name + ", type = " + conn_type);
			} else {
				String address = device.getAddress();
				if (address != null) {
					showDeviceText(name + " " + rssi + " dBm");
					try {
						V1Device d = JBV1App.primaryDatabase.getV1Record(address);
						// take the device if it matches the LE priority or the priority wait is over
						if (conn_type == ConnectionType.SPP ||
								0 == lePriority ||
								(2 == lePriority && (name.startsWith("V1G2") ||
										(null != d && d.name.startsWith("V1G2")))) ||
								(1 == lePriority && (name.startsWith("V1C-LE") ||
										(null != d && d.name.startsWith("V1C-LE")))) ||
								JBV1Util.getElapsedRealtime() > scanStartMillis + 5000) {
							Log.e(TAG, "starting with " + name);
							MainActivity.this.rssi = rssi;
							// The scan stops and the active flag drops before the device is set,
							// so the paired-device thread sees the search end at its next check.
							// retryConnection then hands the device to startConnecting.
							scanner.stopScan();
							setLeScanActive(false);
							setSelectedDevice(device);
							JBV1App.setV1Device(device, conn_type);
							logDetailedEvent("v1 scan main", "v1c found", MainActivity.this.rssi,
									"device name = " + name + ", type = " + conn_type);
							retryConnection();
						}
					} catch (Exception e) {
						Log.e(TAG, "error", e);
						logDetailedEvent("v1 scan main", "exception", MainActivity.this.rssi,
								"device name = " + name + ", type = " + conn_type + "; " +
										e.getMessage());
					}
				} else {
					logDetailedEvent("v1 scan main", "address is null", MainActivity.this.rssi,
							"device name = " + name + ", type = " + conn_type);
				}
			}
		}
	};

	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_OFF) {
					unregisterReceiver(this);
					connectToV1();
				}
			}
		}
	};

	/**
	 * Runs on the UI thread once the proximity check has settled wakeScreen. With launchMode 1 it
	 * starts standalone; otherwise it shows the device name and signal, for example "NAME -60
	 * dBm", and connects. When no device was set, getName throws, the name stays "Unknown" and
	 * retryConnection does nothing.
	 */
	private void updateDeviceName() {
		String name = "Unknown";
		if (launchMode == 1)
			launchStandaloneAlert();
		else {
			try {
				name = selectedDevice.getName();
			} catch (SecurityException se) {
				Log.e(TAG, "security", se);
			} catch (Exception e) {
				Log.e(TAG, "error", e);
			}
			if (rssi != 0) name += " " + rssi + " dBm";
			deviceText.setText(name);
			retryConnection();
		}
	}

	/**
	 * Set once, when a far reading starts the confirmation thread, and never reset. Later readings
	 * therefore start no second thread, and they leave unregistering to it.
	 */
	Thread sensorThread = null;

	float proximityValue = 0.0f;
	/**
	 * The latest proximity reading and the sensor's maximum range. A reading equal to the maximum
	 * is treated as nothing near the screen.
	 */
	float proximityMax = 100.0f;

	SensorEventListener proximityListener = new SensorEventListener() {
		// waits briefly and keeps the screen wake request only if the sensor still reads far
		private void confirmProximity() {
			try {
				Thread.sleep(250);
				if (proximityValue != proximityMax) {
					wakeScreen = false;
				}
			} catch (Exception e) {
				// ignore
			}
			// Unregistering makes the check one-shot. postUpdateDeviceName moves the follow-up to
			// the UI thread, since this runs on the confirmation thread.
			sensorManager.unregisterListener(proximityListener);
			postUpdateDeviceName();
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					proximityValue = event.values[0];
					proximityMax = event.sensor.getMaximumRange();
					if (proximityValue == proximityMax) {
						if (sensorThread == null) {
							sensorThread = new Thread(this::confirmProximity);
							sensorThread.start();
						}
					} else {
						wakeScreen = false;
						// A started confirmation thread unregisters and posts on its own.
						if (sensorThread == null) {
							sensorManager.unregisterListener(proximityListener);
							postUpdateDeviceName();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "onSensorChanged error", e);
				wakeScreen = true;
				try {
					sensorManager.unregisterListener(proximityListener);
				} catch (Exception ignored) {
				}
				postUpdateDeviceName();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Does nothing until a device is chosen, and nothing once the alert screen has been launched.
	 * The scan is stopped first so startConnecting does not find the scanner still running.
	 */
	private void retryConnection() {
		if (hasSelectedDevice() && !alertScreenLaunched) {
			stopScan();
			startConnecting("Connecting...");
		}
	}

	/**
	 * demoRunning makes launchAlertScreen keep this activity alive and makes onDestroy stop the
	 * scan. The demo data comes from an asset, and a failed read yields an empty string for
	 * connectDemo.
	 */
	private void startDemo() {
		demoRunning = true;
		stopScan();
		JBV1App.radarManager.setDelegate(this);
		if (!JBV1App.radarManager.connectDemo(this, readAssetText("demo/demo_v2.dat"))) {
			Toast.makeText(this, "Demo not available", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Joins the file's lines, ending each one with "\n", so the result always ends with a newline
	 * even when the file does not. Any failure returns an empty string instead of throwing.
	 */
	private String readAssetText(String path) {
		String result = "";
		try {
			InputStream is = getAssets().open(path);
			InputStreamReader is_reader = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(is_reader);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "demo activity", e);
		}
		return result;
	}

	private void showDeviceText(String text) {
		// The scan callbacks call this from other threads, so off the main thread the text change
		// is posted to the UI.
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			try {
				deviceText.setText(text);
			} catch (Exception e) {
				Log.e(TAG, "error", e);
			}
		} else {
			runOnUiThread(() -> setDeviceTextOnUi(text));
		}
	}

	private void setDeviceTextDirect(String text) {
		try {
			deviceText.setText(text);
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
	}

	private void setDeviceTextOnUi(String text) {
		try {
			deviceText.setText(text);
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
	}

	/**
	 * A new scanner is built on each scanForV1 call; it is null until the first search, and
	 * stopScan swallows the resulting failure.
	 */
	private BluetoothScanner bluetoothScanner;

	/**
	 * True when the leDisabled preference is set or the device has no Bluetooth LE, according to
	 * JBV1App.hasBluetoothLe.
	 */
	private boolean leDisabled = false;

	/**
	 * Despite its name, it stays true for the whole search in both LE and SPP modes, and drops
	 * when a device is taken or the user cancels. The paired-device thread polls it to know when
	 * to stop.
	 */
	private boolean leScanActive = false;

	private void setLeScanActive(boolean leScanActive) {
		synchronized (scanLock) {
			this.leScanActive = leScanActive;
		}
	}

	private boolean isLeScanActive() {
		synchronized (scanLock) {
			return this.leScanActive;
		}
	}

	/**
	 * Runs on a low-priority worker thread. For each bonded device whose name passes
	 * isV1Connection, it opens an RFCOMM socket to the SPP UUID and keeps retrying for up to 3
	 * seconds. A unit that answers has its socket closed and claims selectedDevice, but only if
	 * nothing else has claimed it yet. When LE is enabled the thread sleeps 2 seconds first, which
	 * gives the LE scan a head start.
	 */
	private void scanPairedDevices() {
		if (!leDisabled) try {
			Thread.sleep(2000);
		} catch (Exception e) {
			// Ignore
		}
		BluetoothDevice foundDevice = null;
		int spp_devices = 0;
		boolean ret = false;
		boolean taken = false;
		try {
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				String name = device.getName();
				if (BluetoothScanner.isV1Connection(name) && !cancelRequested) {
					if (isLeScanActive()) {
						spp_devices++;
						try {
							UUID uuid = BTUtil.SPP_UUID;
							if (isLeScanActive()) {
								rfcommSocket = device.createRfcommSocketToServiceRecord(uuid);
								Log.d(TAG, "socket will connect to uuid " + uuid);
								long connect_millis = JBV1Util.getElapsedRealtime();
								boolean socket_ok = false;
								// connect() is retried immediately after each failure. With a
								// start at 10000 ms elapsed, the first failure after 13000 ms ends
								// the loop and the next paired device is tried.
								do {
									try {
										Log.d(TAG, "socket connecting");
										rfcommSocket.connect();
										Log.d(TAG, "socket connected");
										rfcommSocket.close();
										socket_ok = true;
										ret = true;
										try {
											if (Looper.getMainLooper().equals(
													Looper.myLooper())) {
												deviceText.setText(name);
											} else {
												runOnUiThread(() -> setDeviceTextDirect(name));
											}
										} catch (Exception e) {
											Log.e(TAG, "error", e);
										}
									} catch (Exception e) {
										Log.e(TAG, "error connecting", e);
										if (JBV1Util.getElapsedRealtime() > connect_millis +
												3000) {   // 3 seconds
											Log.e(TAG, "giving up on this spp device");
											break;
										}
									}
								} while (!socket_ok);
							}
						} catch (Exception e) {
							Log.e(TAG, "socket did not connect", e);
						}
						if (ret && isLeScanActive()) {
							synchronized (deviceLock) {
								if (selectedDevice == null) {
									stopScan();
									selectedDevice = device;
									taken = true;
								}
							}
						}
						foundDevice = device;
					}
				}
				// The loop ends after a successful socket, a cancel, or the end of the search. A
				// device that failed lets it go on to the next paired unit.
				if (ret || cancelRequested || !isLeScanActive()) break;
			}
		} catch (SecurityException se) {
			Log.e(TAG, "security", se);
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
		synchronized (deviceLock) {
			// with LE disabled a single paired V1C is taken even if the socket test failed
			if (!ret && leDisabled && spp_devices == 1 && selectedDevice == null) {
				stopScan();
				selectedDevice = foundDevice;
				ret = true;
				taken = true;
			}
		}
		// A device claimed here is recorded as SPP before connecting, because the scan listener's
		// call to setV1Device never ran for it.
		if (taken) {
			JBV1App.setV1Device(selectedDevice, ConnectionType.SPP);
			retryConnection();
		} else if (isLeScanActive() && leDisabled) {
			if (cancelRequested)
				setStatus("Canceled");
			else
				setStatus("V1C not found");
			runOnUiThread(this::resetConnectionState);
		}
	}

	/**
	 * Socket connects block, so they run on their own minimum-priority thread. A cancel that
	 * arrives before the start ends the search right away.
	 */
	private void startBondedScan() {
		if (!cancelRequested) {
			Thread thread = new Thread(this::scanPairedDevices);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} else {
			stopScan();
			setStatus("Canceled");
			resetConnectionState();
		}
	}

	private void logEvent(String tag, String event, int rssi) {
		if (dbHandler != null)
			dbHandler.post(() -> writeScanLog(tag, event, rssi));
		else
			JBV1Util.logEvent(tag, event, rssi);
	}

	private void logDetailedEvent(String tag, String event, int rssi, String detail) {
		if (dbHandler != null)
			dbHandler.post(() -> writeDetailedLog(tag, event, rssi, detail));
		else
			JBV1Util.logEventWithDetail(tag, event, rssi, detail);
	}

	private void stopScan() {
		try {
			bluetoothScanner.stopScan();
		} catch (Exception ignored) {
		}
	}

	private static void writeScanLog(String tag, String event, int rssi) {
		JBV1Util.logEvent(tag, event, rssi);
	}

	private static void writeDetailedLog(String tag, String event, int rssi, String detail) {
		JBV1Util.logEventWithDetail(tag, event, rssi, detail);
	}

	private void startForegroundNotification() {
		updateForegroundService("com.obrivex.jbv1.action.startforeground");
	}

	private boolean eventLogOpen = true;

	private void updateForegroundService(String action) {
		// Consecutive identical actions are sent only once; for example, two calls to
		// startForegroundNotification in a row produce one service intent. lastAction is set
		// before the start, so a failed start is not retried with the same action. On API 26 and
		// above the service is started with startForegroundService.
		if (!action.equals(lastAction)) {
			try {
				lastAction = action;
				Intent serviceIntent = new Intent(this, ForegroundService.class);
				serviceIntent.setAction(action);
				if (Build.VERSION.SDK_INT >= 26) {
					startForegroundService(serviceIntent);
				} else {
					startService(serviceIntent);
				}
			} catch (Exception e) {
				Log.e(TAG, "setNotification", e);
			}
		}
	}

	/**
	 * Missing basic permissions are only logged. permissionsGranted becomes false only when a
	 * notification permission request is outstanding, so onStart takes its plain button-enabling
	 * branch while the system prompt is up.
	 */
	public void checkPermissions(boolean jump) {
		if (!Permissions.hasBasicPermissions(getApplicationContext())) {
			Log.w(TAG, "essential permissions are missing");
		}
		checkNotificationPermission(false);
		permissionsGranted = !permissionRequested;
	}

	/**
	 * The prompt is shown once per activity instance unless force is set. permissionRequested is
	 * cleared only when the permission turns out to be granted.
	 */
	public void checkNotificationPermission(boolean force) {
		if (!Permissions.hasNotificationPermission(getApplicationContext(), false)) {
			notificationPermissionGranted = false;
			if (!permissionRequested || force) {
				permissionRequested = true;
				permissionsLauncher.launch(Permissions.getNotificationPermissions());
			}
		} else {
			notificationPermissionGranted = true;
			permissionRequested = false;
		}
	}

	private boolean permissionsGranted = true;

	private boolean notificationPermissionGranted = true;

	private boolean useOverlay = true;

	private boolean autoBright = false;

	/**
	 * cancelRequested is set first so the paired-device thread stops at its next check. The button
	 * is disabled to prevent a second press, then the scan is stopped and the screen unlocked.
	 */
	private void onCancelClick(View v) {
		cancelRequested = true;
		try {
			v.setEnabled(false);
			dialogStatusText.setText("Cancelling...");
		} catch (Exception e) {
			// Ignore
		}
		setStatus("Canceled");
		stopScan();
		setLeScanActive(false);
		resetConnectionState();
		startForegroundNotification();
		connecting = false;
	}

	private void setStatus(String text) {
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			setStatusOnUi(text);
		} else {
			runOnUiThread(() -> setStatusOnUi(text));
		}
	}

	/**
	 * Also keeps the text in lastStatusMessage. Writing to the dialog fails harmlessly when no
	 * dialog exists, and the catch skips it.
	 */
	private void setStatusOnUi(String text) {
		lastStatusMessage = text;
		statusText.setText(text);
		try {
			dialogStatusText.setText(text);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Needs a chosen device. The delegate is set so radarManager's events come back to
	 * onConnectionChanged. When JBV1App.v1Device was never set, as for a device passed in
	 * DEVICE_EXTRA with no scan, the connection type is detected from the device itself.
	 */
	private void startConnecting(String message) {
		if (hasSelectedDevice()) {
			if (message != null) setStatus(message);
			JBV1App.radarManager.setDelegate(this);
			if (bluetoothScanner != null && bluetoothScanner.isScanning()) {
				Log.e(TAG, "scanner not stopped!");
				bluetoothScanner.stopScan();
			}
			if (JBV1App.v1Device == null) JBV1App.setV1DeviceDetectType(getSelectedDevice());
			JBV1App.radarManager.connect2(getApplicationContext(), JBV1App.v1Device,
					JBV1App.connectionType);
		}
	}

	/**
	 * countdownSeconds starts at 6, so the first call shows "Starting in 5...". Each later tick,
	 * one second apart, counts down to 1, and the tick that reaches 0 launches standalone, about
	 * five seconds after the dialog appears. A cancel flag stops the chain at the next tick.
	 */
	void countdownStep() {
		if (!cancelRequested) {
			countdownSeconds--;
			if (countdownSeconds > 0) {
				setStatus("Starting in " + countdownSeconds + "...");
				countdownHandler.postDelayed(countdownRunnable, 1000);
			} else {
				setStatus("Starting...");
				resetConnectionState();
				launchStandaloneAlert();
			}
		}
	}

	private boolean resultOk = false;

	private BluetoothDevice getSelectedDevice() {
		synchronized (deviceLock) {
			return selectedDevice;
		}
	}

	/**
	 * Set only when launchStandaloneAlert asks to turn Bluetooth on. onResume then goes to
	 * standalone whatever the user answered, and the flag stops the prompt from being asked twice.
	 */
	private boolean bluetoothEnableRequested = false;

	/**
	 * finishOnLeave is cleared so the leave hook does not finish the activity while the system
	 * prompt is in front.
	 */
	private void requestBluetoothEnable() {
		finishOnLeave = false;
		Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		try {
			enableBluetoothLauncher.launch(turnBTon);
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
	}

	private boolean permissionRequested = false;

	/**
	 * With Bluetooth off it only asks to enable it and returns; after the user accepts, onResume
	 * calls this method again. Otherwise it locks the buttons and shows a dialog that cannot be
	 * dismissed except through Cancel. It then starts the search, and a failure while showing the
	 * dialog unlocks the buttons again.
	 */
	public void connectToV1() {
		if (bluetoothAdapter == null) {
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			if (Permissions.hasNearbyDevicesPermission(getApplicationContext(), false)) {
				requestBluetoothEnable();
			} else {
				Toast.makeText(MainActivity.this, "No Bluetooth permission", Toast.LENGTH_SHORT)
						.show();
			}
			return;
		}
		demoRunning = false;
		autoConnect = false;
		alertLogButton.setEnabled(false);
		menuButton.setEnabled(false);
		connectButton.setEnabled(false);
		cancelRequested = false;
		try {
			connectDialog = new Dialog(this);
			try {
				connectDialog.getWindow().getAttributes().windowAnimations =
						R.style.DialogFade;
			} catch (Exception e) {
				// ignore
			}
			connectDialog.setContentView(R.layout.connect_dialog);
			connectDialog.setCanceledOnTouchOutside(false);
			connectDialog.setCancelable(false);
			dialogStatusText = (TextView) connectDialog.findViewById(R.id.connectStatus);
			Button cancelButton = (Button) connectDialog.findViewById(R.id.buttonCancel);
			cancelButton.setOnClickListener(this::onCancelClick);
		} catch (Exception e) {
			Log.e("Connect", " > > > > Exception in connect", e);
		}
		try {
			connectDialog.show();
			setStatus("Finding a V1C...");
			scanForV1();
		} catch (Exception ex) {
			alertLogButton.setEnabled(true);
			menuButton.setEnabled(true);
			connectButton.setEnabled(true);
		}
	}

	/**
	 * First counts bonded devices with V1 names. With LE enabled, an LE scan starts, and the
	 * paired-device probe also runs if that count is above zero. With LE disabled, an SPP scan
	 * runs if there are paired units, otherwise "not found" is reported at once. For example, one
	 * bonded V1 with LE enabled starts the LE scan, and the probe's first socket attempt follows 2
	 * seconds later.
	 */
	public void scanForV1() {
		if (!cancelRequested) {
			int spp_count = 0;
			try {
				for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
					if (BluetoothScanner.isV1Connection(device.getName())) {
						spp_count++;
					}
				}
			} catch (SecurityException se) {
				Log.e(TAG, "security", se);
				logDetailedEvent("v1 scan main", "exception", 0, se.getMessage());
			} catch (Exception e) {
				logDetailedEvent("v1 scan main", "exception", 0, e.getMessage());
			}
			Log.d(TAG, "socket: spp count = " + spp_count);
			logEvent("v1 scan main", "spp count", spp_count);
			bluetoothScanner = new BluetoothScanner(getApplicationContext());
			bluetoothScanner.setScanCallback(scanListener);
			bluetoothScanner.setTimeout(30000);
			bluetoothScanner.setScanMode(1);
			if (!leDisabled) {
				setStatus("Finding a V1C...");
				if (bluetoothScanner != null) {
					scanStartMillis = JBV1Util.getElapsedRealtime();
					setLeScanActive(true);
					logEvent("v1 scan main", "for le", spp_count);
					bluetoothScanner.scanForType(ConnectionType.LE);
					if (spp_count > 0) {
						logEvent("v1 scan main", "for spp", spp_count);
						startBondedScan();
					}
				}
			} else {
				logEvent("v1 scan main", "le disabled", 0);
				if (spp_count > 0) {
					setStatus("Finding a V1C...");
					setLeScanActive(true);
					logEvent("v1 scan main", "for spp", spp_count);
					bluetoothScanner.scanForType(ConnectionType.SPP);
				} else {
					setStatus("V1C not found");
					logEvent("v1 scan main", "no spp", 0);
				}
			}
		}
	}

	private void onDemoClick(View view) {
		startDemo();
	}

	private int countdownSeconds = 6;

	private void openBackupRestore() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, BackupRestoreRestActivity.class);
		startActivity(intent);
	}

	private void onBackupClick(View view) {
		openBackupRestore();
	}

	/**
	 * Taken from the MODE extra in onCreate: 1 starts standalone after the proximity check, and 0
	 * means a connect was requested.
	 */
	private int launchMode = 0;

	private long startTimeMillis = 0;

	/**
	 * Clears countdownEnabled so a later onStart does not start a second countdown. It uses the
	 * same dialog layout as connectToV1 but wires Cancel to the standalone handler, and the first
	 * countdownStep runs immediately.
	 */
	public void createCountdownDialog() {
		demoRunning = false;
		autoConnect = false;
		countdownEnabled = false;
		alertLogButton.setEnabled(false);
		menuButton.setEnabled(false);
		connectButton.setEnabled(false);

		cancelRequested = false;
		try {
			connectDialog = new Dialog(this);
			try {
				connectDialog.getWindow().getAttributes().windowAnimations =
						R.style.DialogFade;
			} catch (Exception e) {
				// ignore
			}
			connectDialog.setContentView(R.layout.connect_dialog);
			connectDialog.setCanceledOnTouchOutside(false);
			connectDialog.setCancelable(false);
			dialogStatusText = (TextView) connectDialog.findViewById(R.id.connectStatus);
			Button cancelButton = (Button) connectDialog.findViewById(R.id.buttonCancel);
			cancelButton.setOnClickListener(this::onStandaloneCancelClick);
		} catch (Exception e) {
			Log.e(TAG, " > > > > Exception in standalone", e);
		}
		try {
			connectDialog.show();
			countdownStep();
		} catch (Exception ignored) {
			alertLogButton.setEnabled(true);
			menuButton.setEnabled(true);
			connectButton.setEnabled(true);
		}
	}

	private void onStandaloneCancelClick(View view) {
		// Removing the queued tick stops the countdown before its next message, and the flag also
		// stops any tick that is already posted.
		countdownHandler.removeCallbacks(countdownRunnable);
		cancelRequested = true;
		try {
			view.setEnabled(false);
		} catch (Exception ignored) {
		}
		setStatus("Canceled");
		resetConnectionState();
		connecting = false;
	}

	/**
	 * Set in onCreate when a device came in the intent together with a RESTART extra or the
	 * autoStart preference. onStart then leaves the connect to the proximity path, and a final
	 * connection failure quits the app.
	 */
	private boolean restartRequested = false;

	/**
	 * Initially countdownAutoStart combined with connectStartsOffline, so the countdown runs only
	 * when the Connect button would start offline anyway.
	 */
	private boolean countdownEnabled = true;

	private void onConnectClick(View view) {
		// Any button press cancels the pending idle quit. The press starts standalone or a connect
		// according to the connectStartsOffline preference.
		autoConnectHandler.removeCallbacks(quitRunnable);
		if (connectStartsOffline) launchStandaloneAlert();
		else connectToV1();
	}

	private boolean onConnectLongClick(View view) {
		launchStandaloneAlert();
		return true;
	}

	private void onStandaloneClick(View view) {
		launchStandaloneAlert();
	}

	private void onMenuClick(View view) {
		showMenuDialog();
	}

	private void onV1SettingsClick(View view) {
		openV1Settings();
	}

	private void onCustomSweepsClick(View view) {
		openCustomSweeps();
	}

	private void onAircraftLogClick(View view) {
		openAircraftLog();
	}

	private boolean onEventLogLongClick(View view) {
		openEventLog();
		return true;
	}

	private void onAlertLogClick(View view) {
		openAlertLog();
	}

	private boolean onAlertLogLongClick(View view) {
		openAircraftLog();
		return true;
	}

	private boolean onLogoLongClick(View view) {
		openEventLog();
		return true;
	}

	private void onLogoClick(View view) {
		openPreferences();
	}

	/**
	 * A single instance so that onStandaloneCancelClick can remove exactly the queued tick.
	 */
	private final Runnable countdownRunnable = this::countdownStep;

	private boolean autoConnect = true;

	private boolean autoStart = false;

	private boolean scanPaused = false;
	private boolean offlineStartPending = false;

	public void dismissConnectDialog() {
		autoConnect = false;
		try {
			if (connectDialog != null) connectDialog.dismiss();
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
	}

	private void onForumClick(View view) {
		openForum();
	}

	public void openForum() {
		finishOnLeave = false;
		String url = "https://www.rdforum.org/index.php?forums/210/";
		openUrl(url);
	}

	/**
	 * Starts a viewer only if some activity resolves the intent, and otherwise does nothing; the
	 * transition animation is suppressed.
	 */
	public void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	private void onHelpClick(View view) {
		openHelp();
	}

	private void onTestClick(View view) {
		openTestScreen();
	}

	private void onQuitClick(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Like the other open methods, it clears finishOnLeave so this activity survives the new
	 * screen coming up, and closes the menu first so it is not left showing behind.
	 */
	private void openHelp() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	private void openTestScreen() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, TestActivity.class);
		startActivity(intent);
	}

	private final int retryLimit = 10;

	private void openAircraftLog() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, AircraftLogActivity.class);
		startActivity(intent);
	}

	private void openAlertLog() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, AlertLogActivity.class);
		startActivity(intent);
	}

	private void openV1Settings() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, V1SettingsListActivity.class);
		startActivity(intent);
	}

	private void openCustomSweeps() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, CustomSweepsListActivity.class);
		startActivity(intent);
	}

	private void openPreferences() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, PrefsActivity.class);
		startActivity(intent);
	}

	private boolean gpsRequired = false;

	private void openEventLog() {
		finishOnLeave = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, EventLogActivity.class);
		startActivity(intent);
	}

	private boolean locationDenied = true;

	private String lastAction = "";

	private int screenWidthDp = 0;

	private String lastStatusMessage = "";

	private boolean alertScreenLaunched = false;

	private boolean demoRunning = false;

	private boolean connectionFailed = false;

	private boolean demoMode = false;

	private boolean connectStartsOffline = false;

	private boolean autoScanOnStart = true;

	private final Handler countdownHandler = new Handler();

	private boolean countdownAutoStart = true;

	private boolean autoScanOffline = false;

	private int delaySeconds = 15;

	/**
	 * Each menu entry reuses a main-screen handler; the preferences entry shares onLogoClick,
	 * which opens preferences.
	 */
	private void setupMenuClickListeners(Dialog dialog) {
		TextView textView = (TextView) dialog.findViewById(R.id.menuPreferences);
		textView.setOnClickListener(this::onLogoClick);

		textView = (TextView) dialog.findViewById(R.id.menuStandalone);
		textView.setOnClickListener(this::onStandaloneClick);

		textView = (TextView) dialog.findViewById(R.id.menuV1Settings);
		textView.setOnClickListener(this::onV1SettingsClick);

		textView = (TextView) dialog.findViewById(R.id.menuCustomSweeps);
		textView.setOnClickListener(this::onCustomSweepsClick);

		textView = (TextView) dialog.findViewById(R.id.menuAircraftLog);
		textView.setOnClickListener(this::onAircraftLogClick);

		textView = (TextView) dialog.findViewById(R.id.menuDemo);
		textView.setOnClickListener(this::onDemoClick);

		textView = (TextView) dialog.findViewById(R.id.menuBackup);
		textView.setOnClickListener(this::onBackupClick);

		textView = (TextView) dialog.findViewById(R.id.menuForum);
		textView.setOnClickListener(this::onForumClick);

		textView = (TextView) dialog.findViewById(R.id.menuHelp);
		textView.setOnClickListener(this::onHelpClick);

		textView = (TextView) dialog.findViewById(R.id.menuTest);
		textView.setOnClickListener(this::onTestClick);

		textView = (TextView) dialog.findViewById(R.id.menuQuit);
		textView.setOnClickListener(this::onQuitClick);
	}

	/**
	 * The dialog is built once and reused, transparent and without dimming. If building it fails
	 * it stays null, show() throws into the outer catch, and the next call tries to build it
	 * again.
	 */
	void showMenuDialog() {

		try {
			autoConnectHandler.removeCallbacks(quitRunnable);
			if (menuDialog == null) {
				try {
					menuDialog = new Dialog(this);
					menuDialog.getWindow().setDimAmount(0.0f);
					menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					menuDialog.setContentView(R.layout.main_menu_dialog);
					menuDialog.setCanceledOnTouchOutside(true);
					menuDialog.setCancelable(true);
					setupMenuClickListeners(menuDialog);
				} catch (Exception | OutOfMemoryError e) {
					Log.e(TAG, "menu error", e);
					menuDialog = null;
				}
			}
			try {
				if (menuDialog != null) {
					// the standalone entry is hidden when Connect already starts offline
					menuDialog.findViewById(R.id.menuStandalone).setVisibility(
							connectStartsOffline ? View.GONE : View.VISIBLE);
				}
			} catch (Exception ignored) {
			}
			menuDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
	}

	private boolean notificationOff;

	/**
	 * The params file acts as a marker: when it exists, nothing is copied. It is copied last, so
	 * an interrupted copy leaves it missing and the whole set is copied again on the next start.
	 * Each file takes its resource entry name plus an extension, for example keyword_1 becomes
	 * keyword_1.ppn.
	 */
	private void copyPorcupineFiles() throws IOException {
		File file2 = new File(getFilesDir(), "porcupine_params_19.pv");
		if (!file2.exists()) {
			Log.d(TAG, "copying porcupine files");
			Resources res = getResources();
			int resourceId = R.raw.keyword_1;
			String resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.keyword_2;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.keyword_3;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.keyword_4;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.keyword_5;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.keyword_6;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.keyword_7;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".ppn");
			resourceId = R.raw.porcupine_params_19;
			resourceName = res.getResourceEntryName(resourceId);
			JBV1Util.copyRawResource(this, resourceId, resourceName + ".pv");
		}
	}

	private void quitApp() {
		Log.d(TAG, "quitting");
		finish();
	}

	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;

	private boolean locationEnabled = false;

	private boolean manualMode = false;

	private boolean bluetoothAutoEnable = false;

	private LinearLayout mainLayout;

	int retryCount = 0;

	private boolean proximityOnly = false;

	private boolean rememberedSensor = true;

	private boolean overlayHint = false;

	private boolean lastAppState = true;
	private boolean lastEstablished = false;

	private boolean soundEnabled = true;
	private boolean vibrateEnabled = false;

	private boolean batterySaver = true;

	private boolean nightMode = false;

	/**
	 * Marks the alert screen as launched so onDestroy leaves the scan and foreground service
	 * alone, then starts V1Screen in a cleared task. For a demo this activity stays open with
	 * finishOnLeave off; a later return with a DEMO extra is shown as "Demo completed" in onStart.
	 * Otherwise it finishes at once.
	 */
	public void launchAlertScreen() {
		autoConnectHandler.removeCallbacks(quitRunnable);
		dismissConnectDialog();
		alertScreenLaunched = true;
		autoConnect = false;
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		if (demoRunning) {
			statusText.setText("Starting...");
			deviceText.setText("DEMO");
		}
		Intent intent = new Intent(this, V1Screen.class);
		intent.putExtra("WAKE_SCREEN", wakeScreen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (demoRunning) {
			finishOnLeave = false;
			startActivity(intent);
		} else {
			startActivity(intent);
			Log.d(TAG, "finishing because V1 alert screen launched");
			finish();
		}
	}

	/**
	 * On the first call with Bluetooth off, autoScanOnStart set and the permission held, it asks
	 * to enable Bluetooth and returns. onResume then calls it again with bluetoothEnableRequested
	 * set, so the second pass continues whatever the answer was. Without the permission it only
	 * shows a toast and continues.
	 */
	public void launchStandaloneAlert() {
		autoConnectHandler.removeCallbacks(quitRunnable);
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && autoScanOnStart
				&& !bluetoothEnableRequested) {
			if (Permissions.hasNearbyDevicesPermission(getApplicationContext(), false)) {
				bluetoothEnableRequested = true;
				requestBluetoothEnable();
				return;
			} else {
				Toast.makeText(MainActivity.this, "No Bluetooth permission", Toast.LENGTH_SHORT)
						.show();
			}
		}
		alertScreenLaunched = true;
		autoConnect = false;
		statusText.setText("Starting...");
		deviceText.setText("STANDALONE");
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		Intent intent = new Intent(this, V1Screen.class);
		intent.putExtra("MODE", 1);
		intent.putExtra("WAKE_SCREEN", wakeScreen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		Log.d(TAG, "finishing because offline alert screen launched");
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	void postUpdateDeviceName() {
		runOnUiThread(this::updateDeviceName);
	}

	private static void logPermissionResults(Map<String, Boolean> results) {
		for (Map.Entry<String, Boolean> entry : results.entrySet()) {
			String key = entry.getKey();
			// Boolean.TRUE.equals reports a missing value as false instead of throwing.
			Log.d(TAG, "permission " + key + " = " + Boolean.TRUE.equals(entry.getValue()));
		}
	}

	private static void logPermissionResult(Boolean granted) {
		if (granted) {
			Log.d(TAG, "permission granted");
		} else {
			Log.e(TAG, "permission denied");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only answers the older request-code path; it clears the status when that request
		// succeeded.
		if (requestCode == bluetoothRequestCode && resultCode == RESULT_OK) {
			setStatus("");
		}
	}

	/**
	 * Clearing both flags makes onDestroy stop the scan and update the foreground service as for a
	 * plain exit.
	 */
	@Override
	public void onBackPressed() {
		stopScan();
		alertScreenLaunched = false;
		demoRunning = false;
		Log.d(TAG, "finishing because back pressed");
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
			Log.i(TAG, "sswdp = " + screenWidthDp);
			// The landscape logo is used only on small screens. A phone with a smallest width of
			// 411 dp gets logo_land when rotated, while an 800 dp tablet keeps logo_port.
			if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT && screenWidthDp < 600) {
				logoImage.setImageResource(R.drawable.logo_land);
			} else {
				logoImage.setImageResource(R.drawable.logo_port);
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this, SystemBarStyle.dark(-16777216));
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");
		Intent intent = getIntent();
		Bundle extras = null;
		// Unless the intent came from LauncherActivity or the app is already initialized, it
		// forwards there with the original extras plus a FROM marker and finishes; onDestroy sees
		// redirectingToLauncher and skips teardown.
		if (!"LauncherActivity".equals(intent != null ? intent.getStringExtra("FROM") : null)
				&& !JBV1App.isInitialized()) {
			redirectingToLauncher = true;
			Log.d(TAG, "redirecting to launcher activity");
			if (intent != null) {
				extras = intent.getExtras();
			}
			Intent launcherIntent = new Intent(this, LauncherActivity.class);
			launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (extras != null) {
				launcherIntent.putExtras(extras);
			}
			launcherIntent.putExtra("FROM", "MainActivity");
			startActivity(launcherIntent);
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		// Whichever activity runs first creates the shared preference objects; the lock keeps two
		// creators from racing.
		synchronized (JBV1App.prefsLock) {
			if (JBV1App.defaultPrefs == null) {
				Log.d(TAG, "getting default shared preferences from main activity");
				JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				Log.d(TAG, "default shared preferences loaded");
			}
			if (JBV1App.privatePrefs == null) {
				Log.d(TAG, "getting private shared preferences from main activity");
				JBV1App.privatePrefs = getSharedPreferences("jbv1PrivatePrefFile", 0);
				Log.d(TAG, "private shared preferences loaded");
			}
		}
		dbHandlerThread = new HandlerThread("MaDbHandlerThread");
		dbHandlerThread.start();
		dbHandler = new Handler(dbHandlerThread.getLooper());
		screenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		Log.i(TAG, "sswdp = " + screenWidthDp);
		if (intent != null) {
			demoMode = intent.getBooleanExtra("DEMO", false);
			connectionFailed = intent.getBooleanExtra("FAIL", false);
			wakeScreen = intent.getBooleanExtra("WAKE_SCREEN", true);
		}
		alreadyRunning = JBV1App.runningCount.get() > 0 && !demoMode && !connectionFailed;
		// An existing connection goes straight to the alert screen. finish() is called here only
		// when launchAlertScreen has not already finished the activity.
		if (JBV1App.radarManager.isConnected() && !demoMode && !connectionFailed) {
			launchAlertScreen();
			if (!isFinishing()) {
				Log.d(TAG, "finishing because already connected and V1 alert screen launched");
				finish();
			}
			return;
		}
		try {
			if (Permissions.isAlwaysFinishActivities(getApplicationContext())) {
				Log.e(TAG, "Don't keep activities is enabled");
				Toast.makeText(this, "Warning: 'Don't keep activities' is enabled", Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception ignored) {
		}
		if (alreadyRunning) {
			Log.d(TAG, "already running");
			// When another activity is below this one and the launch came from LauncherActivity,
			// this copy just finishes, and its flags are set so no connect or countdown starts
			// first.
			if (!isTaskRoot() && intent != null && intent.hasExtra("FROM")
					&& "LauncherActivity".equals(intent.getStringExtra("FROM"))) {
				Log.w(TAG, "MainActivity is not the root.  Finishing MainActivity instead of launching.");
				alertScreenLaunched = true;
				autoConnect = false;
				countdownEnabled = false;
				finish();
				return;
			}
			launchAlertScreen();
			return;
		}
		AlertDatabase db = JBV1App.primaryDatabase;
		if (db == null || db.getDatabase() == null) {
			Toast.makeText(this, "Error opening database", Toast.LENGTH_LONG).show();
			Log.d(TAG, "finishing because database not available");
			finish();
			return;
		}
		JBV1App.mainActivityActive = true;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null
				&& (locationEnabled = LocationManagerCompat.isLocationEnabled(locationManager))) {
			gpsEnabled = locationManager.isProviderEnabled("gps");
			networkEnabled = locationManager.isProviderEnabled("network");
		}
		// The database and file setup runs off the main thread while the layout is built.
		new Thread(this::initDatabase).start();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		setContentView(R.layout.activity_main);

		View v = findViewById(R.id.main);
		JBV1Util.applyWindowInsets(v, true);

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		logoImage = (ImageView) findViewById(R.id.logoImage);
		logoImage.setOnClickListener(this::onLogoClick);
		logoImage.setOnLongClickListener(this::onLogoLongClick);

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
				&& screenWidthDp < 600)
			logoImage.setImageResource(R.drawable.logo_land);
		else
			logoImage.setImageResource(R.drawable.logo_port);

		statusText = (TextView) findViewById(R.id.statusText);
		statusText.setText(lastStatusMessage);
		deviceText = (TextView) findViewById(R.id.deviceText);
		versionText = (TextView) findViewById(R.id.versionText);

		try {
			String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "error", e);
		}

		alertLogButton = (Button) findViewById(R.id.buttonAlertLog);
		alertLogButton.setEnabled(false);
		alertLogButton.setOnClickListener(this::onAlertLogClick);
		alertLogButton.setOnLongClickListener(this::onAlertLogLongClick);

		menuButton = (Button) findViewById(R.id.buttonMenu);
		menuButton.setEnabled(false);
		menuButton.setOnClickListener(this::onMenuClick);
		menuButton.setOnLongClickListener(this::onEventLogLongClick);

		connectButton = (Button) findViewById(R.id.buttonConnect);
		connectButton.setEnabled(false);
		connectButton.setOnClickListener(this::onConnectClick);
		connectButton.setOnLongClickListener(this::onConnectLongClick);

		useG2Demo = JBV1App.defaultPrefs.getBoolean("demoIsG2", false);
		connectStartsOffline = JBV1App.defaultPrefs.getBoolean("connectStartsOffline", false);
		autoScanOnStart = JBV1App.defaultPrefs.getBoolean("autoScanOnStart", true);
		countdownAutoStart = JBV1App.defaultPrefs.getBoolean("countdownAutoStart", true);
		countdownEnabled = countdownAutoStart && connectStartsOffline;
		autoConnect = JBV1App.defaultPrefs.getBoolean("autoConnect", false);
		autoStart = JBV1App.defaultPrefs.getBoolean("autoStart", false);
		leDisabled = JBV1App.defaultPrefs.getBoolean("leDisabled", false) || !JBV1App.hasBluetoothLe;
		lePriority = Integer.parseInt(JBV1App.defaultPrefs.getString("leDevicePriority", "0"));
		boolean wakeDisplay = JBV1App.defaultPrefs.getBoolean("wakeDisplay", true);
		if (Build.VERSION.SDK_INT >= 28) {
			try {
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				attributes.layoutInDisplayCutoutMode = 1;
				getWindow().setAttributes(attributes);
			} catch (Exception ignored) {
			}
		}
		synchronized (deviceLock) {
			// The assignment inside the condition runs only when MODE is present. Without MODE,
			// launchMode stays 0 and connectModeRequested stays false; MODE 1 sets launchMode 1
			// and disables the device extra below.
			if (intent.hasExtra("MODE") && (launchMode = intent.getIntExtra("MODE", 0)) == 0) {
				connectModeRequested = true;
			}
			if (intent.hasExtra("DEVICE_EXTRA") && launchMode == 0) {
				if (selectedDevice != null) {
					return;
				}
				try {
					selectedDevice = (BluetoothDevice) intent.getParcelableExtra("DEVICE_EXTRA");
					try {
						if (intent.hasExtra("RSSI_EXTRA")) {
							rssi = intent.getIntExtra("RSSI_EXTRA", 0);
						}
					} catch (Exception e) {
						rssi = 0;
					}
				} catch (Exception e) {
					selectedDevice = null;
				}
			} else {
				selectedDevice = null;
			}
			// An automatic restart needs a device; a RESTART extra or the autoStart preference
			// without a device sets nothing.
			restartRequested = selectedDevice != null && (intent.hasExtra("RESTART") || autoStart);
		}
		versionTextLauncher = (TextView) findViewById(R.id.arrowProbe1);
		versionTextLauncher2 = (TextView) findViewById(R.id.arrowProbe2);
		Rect bounds = new Rect();
		Rect bounds2 = new Rect();
		versionTextLauncher.getPaint().getTextBounds(versionTextLauncher.getText().toString(), 0,
				versionTextLauncher.getText().length(), bounds);
		versionTextLauncher2.getPaint().getTextBounds(versionTextLauncher2.getText().toString(), 0,
				versionTextLauncher2.getText().length(), bounds2);
		// Measures two probe texts from the layout; when the first renders taller than the second,
		// the shared arrow strings switch to the Unicode up and down arrows.
		if (bounds.height() > bounds2.height()) {
			JBV1App.upArrow = "\u2191";
			JBV1App.downArrow = "\u2193";
		}
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Only restarts and standalone launches run the proximity check. Each branch except a
		// failed registration ends in postUpdateDeviceName, which continues the flow on the UI
		// thread.
		if (restartRequested || launchMode == 1) {
			if (wakeDisplay) {
				try {
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
						try {
							Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
							if (proximitySensor != null) {
								sensorManager.registerListener(proximityListener, proximitySensor,
										SensorManager.SENSOR_DELAY_FASTEST);
							} else {
								postUpdateDeviceName();
							}
						} catch (Exception e) {
							Log.e(TAG, "error registering proximity sensor listener", e);
						}
					} else {
						Log.e(TAG, "no proximity sensor");
						postUpdateDeviceName();
					}
				} catch (Exception e) {
					Log.e(TAG, "error determining proximity sensor exists", e);
				}
			} else {
				wakeScreen = false;
				postUpdateDeviceName();
			}
		}
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Log.d(TAG, "Memory class = " + activityManager.getMemoryClass() + ",  large memory class = "
				+ activityManager.getLargeMemoryClass());
		Log.d(TAG, "isLowRamDevice = " + activityManager.isLowRamDevice());
		if (JBV1App.defaultPrefs.getBoolean("databaseUpdatesAutoCheck", true)) {
			DatabaseUpdater.checkAllInBackground(new DatabaseUpdater.UpdateListener() {
				@Override
				public void onSourceResult(int progress, boolean done) {
				}

				@Override
				public void onAllResult(boolean available) {
					if (available && JBV1App.defaultPrefs.getBoolean("databaseUpdatesNotify", true)) {
						try {
							Toast.makeText(MainActivity.this, "Database updates available",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Log.e(TAG, "error", e);
						}
					}
				}
			});
		}
		// Registered here, still before STARTED, because onStart's checkPermissions may launch the
		// notification request.
		permissionsLauncher = registerForActivityResult(
				new ActivityResultContracts.RequestMultiplePermissions(),
				MainActivity::logPermissionResults);
		singlePermissionLauncher = registerForActivityResult(
				new ActivityResultContracts.RequestPermission(),
				MainActivity::logPermissionResult);
	}

	/**
	 * A scan is stopped unless the alert screen took over, except that a demo still stops it. A
	 * plain exit without an alert screen either tells the foreground service that the V1
	 * disconnected or stops the service, depending on JBV1Util.isServiceEnabled. quitSafely still
	 * delivers log writes that are already due before the thread ends.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
		if (redirectingToLauncher) {
			return;
		}
		if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
		JBV1App.mainActivityActive = false;
		autoConnectHandler.removeCallbacks(quitRunnable);
		if (!alertScreenLaunched || demoRunning) {
			stopScan();
		}
		if (!alertScreenLaunched && !demoRunning) {
			if (JBV1Util.isServiceEnabled()) {
				updateForegroundService("com.obrivex.jbv1.action.disconnected");
			} else {
				if (dbHandler != null) {
					dbHandler.post(this::stopForegroundService);
				} else {
					JBV1Util.saveAction(this, "com.obrivex.jbv1.action.stopforeground");
				}
				stopService(new Intent(this, ForegroundService.class));
			}
		}
		DatabaseUpdater.clearCache();
		if (dbHandlerThread != null) {
			dbHandlerThread.quitSafely();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes onStart read the new FAIL and DEMO extras. A failure clears
		// alertScreenLaunched so a new attempt can start.
		setIntent(intent);
		connectionFailed = intent.getBooleanExtra("FAIL", false);
		demoMode = intent.getBooleanExtra("DEMO", false);
		if (connectionFailed) {
			alertScreenLaunched = false;
		}
		if (demoMode) {
			demoRunning = false;
		}
	}

	/**
	 * When no device has been chosen yet, leaving the screen closes the dialog and, outside
	 * connect mode, cancels the search so the paired-device thread stops. The idle quit is always
	 * removed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (!hasSelectedDevice()) {
			if (connectDialog != null) {
				try {
					if (connectDialog.isShowing()) {
						connectDialog.dismiss();
					}
				} catch (Exception ignored) {
				}
			}
			if (!connectModeRequested) {
				cancelRequested = true;
			}
		}
		autoConnectHandler.removeCallbacks(quitRunnable);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Handles the legacy request codes 100 and 101; only 101 is also passed to
		// EasyPermissions. The first denial shows one toast and ends the check. The PERM extra
		// makes the relaunch happen at most once per intent, and only when everything was granted.
		if (requestCode == 100 || requestCode == 101) {
			if (requestCode == 101) {
				EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
			}
			boolean allGranted = true;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Not all required permissions are granted", Toast.LENGTH_LONG)
							.show();
					Log.e(TAG, "Missing permission: " + permissions[i]);
					allGranted = false;
					break;
				}
			}
			permissionsGranted = allGranted;
			Intent intent = getIntent();
			// restart once with the granted permissions
			if (!intent.hasExtra("PERM")) {
				intent.putExtra("PERM", true);
				if (allGranted) {
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Without an accepted EULA the activity finishes. Otherwise it rereads the start preferences,
	 * relabels the connect button, and after a Bluetooth enable result it posts the follow-up one
	 * second later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (JBV1App.getEulaAcceptanceDate() == 0L) {
			Log.e(TAG, "finishing because no eula agreement");
			finish();
			return;
		}
		connectStartsOffline = JBV1App.defaultPrefs.getBoolean("connectStartsOffline", false);
		autoScanOnStart = JBV1App.defaultPrefs.getBoolean("autoScanOnStart", true);
		countdownAutoStart = JBV1App.defaultPrefs.getBoolean("countdownAutoStart", false);
		if (connectStartsOffline) {
			connectButton.setText("Start");
			connectButton.setEnabled(true);
		} else {
			connectButton.setText("Connect");
			if (bluetoothAdapter == null) {
				connectButton.setEnabled(false);
			}
		}
		try {
			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isEnabled()) {
					// onStart's "Demo completed" and "V1 did not respond" stay.
					if (!demoMode && !connectionFailed) setStatus("");
					connectButton.setEnabled(true);
					connectButton.setBackgroundTintList(ColorStateList.valueOf(-16744193));
					if (resultOk) {
						if (bluetoothEnableRequested) {
							autoConnectHandler.postDelayed(this::launchStandaloneAlert, 1000);
						} else {
							autoConnectHandler.postDelayed(this::connectToV1, 1000);
						}
					}
				} else if (bluetoothEnableRequested) {
					autoConnectHandler.postDelayed(this::launchStandaloneAlert, 1000);
				} else {
					setStatus("Bluetooth disabled");
					connectButton.setBackgroundTintList(ColorStateList.valueOf(-8388368));
				}
			}
		} catch (Exception e) {
			setStatus("Bluetooth error (permissions?)");
			Log.e(TAG, "bluetooth error", e);
		}
		resultOk = false;
		finishOnLeave = true;
	}

	/**
	 * Runs the start-up decision. It forwards to the alert screen when already running; otherwise
	 * it handles a return from a demo or from a failed connection, which quits after 5 seconds.
	 * Failing both, it runs the countdown, waits idle, or connects automatically, unless a restart
	 * is pending.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		Intent intent = getIntent();
		demoMode = intent.getBooleanExtra("DEMO", false);
		connectionFailed = intent.getBooleanExtra("FAIL", false);
		alreadyRunning = JBV1App.runningCount.get() > 0 && !demoMode && !connectionFailed;
		if (alreadyRunning) {
			Log.d(TAG, "already running");
			if (JBV1App.radarManager.isDemoMode()) {
				demoRunning = true;
			}
			launchAlertScreen();
			return;
		}
		autoConnect = JBV1App.defaultPrefs.getBoolean("autoConnect", false);
		autoStart = JBV1App.defaultPrefs.getBoolean("autoStart", false);
		leDisabled = JBV1App.defaultPrefs.getBoolean("leDisabled", false) || !JBV1App.hasBluetoothLe;
		useOverlay = JBV1App.defaultPrefs.getBoolean("useOverlay", true);
		autoBright = JBV1App.defaultPrefs.getBoolean("autoBright", false);
		lePriority = Integer.parseInt(JBV1App.defaultPrefs.getString("leDevicePriority", "0"));
		useG2Demo = JBV1App.defaultPrefs.getBoolean("demoIsG2", false);
		try {
			bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		} catch (Exception e) {
			Log.e("JBV1", "Error getting BT adapter", e);
		}
		demoRunning = false;
		alertScreenLaunched = false;
		if (demoMode) {
			alertLogButton.setEnabled(true);
			menuButton.setEnabled(true);
			if (bluetoothAdapter != null || connectStartsOffline) {
				connectButton.setEnabled(true);
			}
			setStatus("Demo completed");
			deviceText.setText(null);
			startForegroundNotification();
		} else if (connectionFailed) {
			alertLogButton.setEnabled(true);
			menuButton.setEnabled(true);
			if (bluetoothAdapter != null || connectStartsOffline) {
				connectButton.setEnabled(true);
			}
			setStatus("V1 did not respond");
			startForegroundNotification();
			autoConnectHandler.removeCallbacksAndMessages(null);
			autoConnectHandler.postDelayed(quitRunnable, 5000);
		} else {
			// A pending restart is driven by the proximity check that onCreate started, so nothing
			// else starts here.
			if (restartRequested) {
				return;
			}
			startForegroundNotification();
			checkPermissions(false);
			if (permissionsGranted) {
				if (!locationEnabled) {
					setStatus("Warning: Location disabled");
				} else if (!gpsEnabled) {
					setStatus("Warning: No GPS");
				}
				if (countdownEnabled) {
					createCountdownDialog();
				} else if (!autoConnect && !connectModeRequested) {
					alertLogButton.setEnabled(true);
					menuButton.setEnabled(true);
					if (!Permissions.hasNearbyDevicesPermission(getApplicationContext(), false)) {
						connectButton.setEnabled(false);
						setStatus("No Bluetooth permission");
						return;
					}
					connectButton.setEnabled(true);
					setStatus("");
					try {
						if (bluetoothAdapter != null) {
							if (bluetoothAdapter.isEnabled()) {
								// When the user does nothing, the app quits after 60 seconds; any
								// button press, the menu or onPause removes this quit.
								autoConnectHandler.postDelayed(quitRunnable, 60000);
								setStatus("");
								connectButton.setEnabled(true);
							} else {
								setStatus("Bluetooth disabled");
							}
						}
					} catch (Exception e) {
						setStatus("Bluetooth error (permissions?)");
						Log.e(TAG, "bluetooth error", e);
					}
				} else {
					if (bluetoothAdapter == null) {
						alertLogButton.setEnabled(true);
						menuButton.setEnabled(true);
						connectButton.setEnabled(false);
						setStatus("No Bluetooth");
						return;
					}
					if (!Permissions.hasNearbyDevicesPermission(getApplicationContext(), false)) {
						alertLogButton.setEnabled(true);
						menuButton.setEnabled(true);
						connectButton.setEnabled(false);
						setStatus("No Bluetooth permission");
						return;
					}
					if (!bluetoothAdapter.isEnabled()) {
						setStatus("Bluetooth disabled");
						return;
					}
					// An automatic connect also arms the 60-second quit; a successful launch
					// removes it, and a failed search leaves it running.
					if (!cancelRequested) {
						autoConnectHandler.postDelayed(quitRunnable, 60000);
						connectToV1();
					}
				}
			} else {
				alertLogButton.setEnabled(true);
				menuButton.setEnabled(true);
				try {
					connectButton.setEnabled(bluetoothAdapter != null && bluetoothAdapter.isEnabled()
							|| connectStartsOffline);
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app through the user's own action finishes this screen, unless a method that
		// opens another screen has turned finishOnLeave off.
		if (finishOnLeave && !isFinishing()) {
			finish();
		}
	}
}
