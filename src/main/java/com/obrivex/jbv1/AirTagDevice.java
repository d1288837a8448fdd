/*
 * Represents one scanned Bluetooth LE tracker and runs a single GATT exchange with it. requestRing
 * marks the tracker busy through the inherited favorite flag and opens an LE connection. The
 * callback then discovers services, writes one byte to a sound characteristic, and disconnects
 * once that write succeeds. When the disconnect is reported, the callback closes the connection.
 * Clearing favorite on disconnect and on the failure branches lets a later requestRing start
 * again, and each step reports progress through the optional listener. toString decodes a battery
 * level from the advertised manufacturer data.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class AirTagDevice extends BleTracker {

	/**
	 * Holds the handle returned by connectGatt in requestRing; the callback methods use the
	 * BluetoothGatt passed to them, not this field.
	 */
	private BluetoothGatt gatt = null;

	/**
	 * The labels are fixed, so every instance gets the same name and display name whatever the
	 * scan result held.
	 */
	public AirTagDevice(final ScanResult result) {
		super(result);

		name = "Apple";
		displayName = "Apple AirTag";
		priorityLevel = R.drawable.battery_x;
	}

	/**
	 * Filters on manufacturer-specific data under identifier 0x4c, the same identifier toString
	 * reads back from the scan record.
	 */
	static ScanFilter createAppleFilter() {
		ScanFilter.Builder appleBuilder = new ScanFilter.Builder();
		byte[] manufacturerData = {};
		byte[] manufacturerDataMask = {};
		appleBuilder.setManufacturerData(0x4c, manufacturerData, manufacturerDataMask);
		return appleBuilder.build();
	}

	@Override
	boolean isTrackable() {
		return false;
	}

	@Override
	boolean isLegacy() {
		return true;
	}

	@Override
	String getTypeName() {
		return "";
	}

	/**
	 * Does nothing while favorite is true, so a repeat request during an exchange opens no second
	 * connection; favorite stays true until the callback clears it.
	 */
	@Override
	void requestRing(Context context) {
		if (!favorite) {
			favorite = true;
			if (listener != null) {
				listener.onSelected();
			}
			if (listener != null) {
				listener.onRingStopped();
			}
			try {
				// autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on
				// dual-mode devices.
				gatt = scanResult.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			} catch (SecurityException e) {
				Log.e("AirTag tracker", "security exception", e);
			} catch (Exception e) {
				Log.e("AirTag tracker", "error", e);
			}
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						if (listener != null) {
							listener.onRinging();
						}
						Log.d("AirTag tracker", "connected");
						Log.d("AirTag tracker", "discovering services");
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						favorite = false;
						if (listener != null) {
							listener.onUnmuted();
						}
						Log.d("AirTag tracker", "disconnected");
						// After close the handle can't be reused, so the next requestRing opens a
						// fresh connection.
						gatt.close();
					}
				} else if (status == 19) { // connection terminated by the remote device
					favorite = false;
					Log.e("AirTag tracker", "onConnectionStateChanged: action event completed");
					if (listener != null) {
						listener.onDeselected();
					}
					if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						if (listener != null) {
							listener.onUnmuted();
						}
						Log.d("AirTag tracker", "disconnected");
						gatt.close();
					}
				} else {
					favorite = false;
					Log.e("AirTag tracker", "event failed: " + status);
					if (listener != null) {
						listener.onMessage("event failed: " + status);
					}
					gatt.close();
				}
			} catch (SecurityException e) {
				Log.e("AirTag tracker", "security exception", e);
			} catch (Exception e) {
				Log.e("AirTag tracker", "error", e);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.d("AirTag tracker", "services discovered");
					UUID soundServiceUUID = UUID.fromString("");

					BluetoothGattCharacteristic soundCharacteristic;
					UUID soundCharacteristicUUID = UUID.fromString("");

					BluetoothGattService soundService = gatt.getService(soundServiceUUID);
					if (soundService != null) {
						soundCharacteristic = soundService.getCharacteristic(soundCharacteristicUUID);
						if (soundCharacteristic != null) {
							Log.d("AirTag tracker", "ringing");
							if (listener != null) {
								listener.onMuted();
							}
							// Puts 0xaf as one unsigned byte at offset 0 of the characteristic's
							// value; the write's result arrives in onCharacteristicWrite.
							soundCharacteristic.setValue(0xaf, BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
							gatt.writeCharacteristic(soundCharacteristic);
						} else {
							Log.e("AirTag tracker", "sound char not found");
							favorite = false;
							if (listener != null) {
								listener.onMessage("sound characteristic not found");
							}
						}
					} else {
						Log.e("AirTag tracker", "sound service not found");
						favorite = false;
						if (listener != null) {
							listener.onMessage("sound service not found");
						}
						gatt.disconnect();
					}
				} else {
					Log.e("AirTag tracker", "error discovering services: " + status);
					favorite = false;
					if (listener != null) {
						listener.onMessage("error discovering services");
					}
					gatt.disconnect();
				}
			} catch (SecurityException e) {
				Log.e("AirTag tracker", "security exception", e);
			} catch (Exception e) {
				Log.e("AirTag tracker", "error", e);
				favorite = false;
				if (listener != null) {
					listener.onMessage("finding sound service");
				}
				gatt.disconnect();
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("AirTag tracker", "onCharacteristicRead: char = " +
						characteristic.getUuid() + ", value = " + Arrays.toString(value));
			} else {
				Log.e("AirTag tracker", "error reading characteristic: " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d("AirTag tracker", "onCharacteristicWrite");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Disconnects only if the characteristic's property bits overlap mask 0x302. The
				// disconnect report then reaches onConnectionStateChange, which clears favorite
				// and closes the connection.
				if (characteristic != null && (characteristic.getProperties() & 0x302) != 0) {
					Log.d("AirTag tracker", "onCharacteristicWrite: action event completed");
					try {
						gatt.disconnect();
					} catch (SecurityException e) {
						Log.e("AirTag tracker", "security exception", e);
					} catch (Exception e) {
						Log.e("AirTag tracker", "error", e);
					}
				}
			}
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (scanResult != null) {
			ScanRecord sr = scanResult.getScanRecord();
			if (sr != null) {
				byte[] apple = sr.getManufacturerSpecificData(0x4c);
				if (apple != null && apple.length > 2) {
					sb.append("\nmanuf data = ").append(JBV1Util.bytesToHex(apple));
					// Takes the top two bits of the third byte. For example, 0x90 (1001 0000)
					// gives 2, which is low. The & 0x3 removes the sign bits a negative byte
					// brings in when shifted: 0xC0 is -64, >> 6 gives -1, and the mask turns that
					// into 3.
					switch ((apple[2] >> 6) & 0x3) {
						case 0:
							sb.append("\nbattery = full");
							break;
						case 1:
							sb.append("\nbattery = medium");
							break;
						case 2:
							sb.append("\nbattery = low");
							break;
						case 3:
							sb.append("\nbattery = very low");
							break;
					}
				}
			}
		}
		return sb.toString();
	}
}
