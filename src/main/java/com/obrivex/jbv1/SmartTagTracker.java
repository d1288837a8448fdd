/*
 * Reads a tag's BLE service-data advertisement and reports its id, battery and connection state.
 * buildScanFilter supplies the scan filter that selects these advertisements. toString decodes the
 * service data, and in doing so sets the offline flag that isVisible returns. isVisible therefore
 * reflects the most recent toString call.
 */
package com.obrivex.jbv1;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;

/**
 * This tracker class processes advertisements from Samsung SmartTag devices.
 */
public class SmartTagTracker extends BleTracker {
	/**
	 * Service-data UUID used both by the scan filter and to look up the payload in the scan
	 * record.
	 */
	final static ParcelUuid smartTagUuid = ParcelUuid.fromString("0000FD5A-0000-1000-8000-00805F9B34FB");
	boolean offline = false;

	public SmartTagTracker(ScanResult scanResult) {
		super(scanResult);
		name = "Samsung";
		displayName = "Samsung SmartTag";
		priorityLevel = R.drawable.ic_alert_info_24px;
	}

	static ScanFilter buildScanFilter() {
		ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
		// Only the bits set in the mask are compared against the first service-data byte. Bits
		// outside the mask may take any value.
		final byte[] filterData = {0x10};
		final byte[] mask = {(byte)0xF8};
		filterBuilder.setServiceData(smartTagUuid, filterData, mask);
		return filterBuilder.build();
	}

	@Override
	String getTypeName() {
		return "SmartTag";
	}

	@Override
	boolean isVisible() {
		// Starts false and changes only inside toString, so it stays false until a description has
		// been built.
		return offline;
	}

	@Override
	boolean isTrackable() {
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		ScanRecord scanRecord = scanResult.getScanRecord();
		byte[] svcData = scanRecord != null ? scanRecord.getServiceData(smartTagUuid) : null;
		if (svcData != null) {
			try {
				sb.append("\nservice data = ");
				sb.append(JBV1Util.bytesToHex(svcData));

				// Byte 0 holds status flags and bytes 4 to 11 hold the unique id. A payload
				// shorter than 12 bytes shows only the hex dump and leaves offline unchanged.
				if (svcData.length >= 12) {
					byte[] uniqueIdBytes = Arrays.copyOfRange(svcData, 4, 12);
					sb.append("\nunique id = ");
					sb.append(JBV1Util.bytesToHex(uniqueIdBytes));

					byte statusFlags = svcData[0];
					// Twelve bytes carry no battery byte, so only the id and status are shown then.
					if (svcData.length > 12) {
						byte batteryFlags = svcData[12];
						// Two bits give four levels. For example, bit 1 set and bit 0 clear reads
						// as medium.
						boolean batteryFull = JBV1Util.testBit(batteryFlags, 1);
						boolean batteryGood = JBV1Util.testBit(batteryFlags, 0);
						if (batteryFull && batteryGood) {
							sb.append("\nbattery = full");
						}
						else if (batteryFull) {
							sb.append("\nbattery = medium");
						}
						else if (batteryGood) {
							sb.append("\nbattery = low");
						}
						else {
							sb.append("\nbattery = very low");
						}
					}

					boolean connected = JBV1Util.testBit(statusFlags, 2);
					boolean older = JBV1Util.testBit(statusFlags, 1);
					boolean factoryReset = JBV1Util.testBit(statusFlags, 0);

					if (connected) {
						offline = false;
						sb.append("\nconnected");
					}
					else {
						offline = true;
						// Without the connected bit, the tag counts as offline only when bit 1 or
						// bit 0 is set. With both clear it is shown as connected.
						if (factoryReset && older) {
							sb.append("\novermature offline");
						}
						else if (older) {
							sb.append("\noffline");
						}
						else if (factoryReset) {
							sb.append("\npremature offline");
						}
						else {
							sb.append("\nconnected");
							offline = false;
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("SmartTag tracker", "error", e);
				// A decoding failure counts as not offline, the same as missing service data.
				offline = false;
			}
		}
		else {
			offline = false;
		}
		return sb.toString();
	}
}
