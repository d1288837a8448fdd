/*
 * Holds a file's modified, checked, downloaded and installed times together with its size in
 * bytes. The format methods turn these into display strings. Each time formatter returns null when
 * its time is 0 or negative; otherwise it calls JBV1Util.formatDateTime, using a default pattern
 * when none or null is given. isStale compares modifiedTime with the current
 * System.currentTimeMillis clock, so modifiedTime is read as milliseconds on that clock.
 */
package com.obrivex.jbv1;

import java.util.Locale;

public class OptimizationRecord
{
	long modifiedTime;
	long sizeBytes;
	long checkedTime;
	long downloadedTime;
	long installedTime;

	/**
	 * downloadedTime and installedTime stay 0 here, so formatDownloaded and formatInstalled return
	 * null for such a record.
	 */
	public OptimizationRecord(
		long modifiedTime, long sizeBytes, long checkedTime)
	{
		this.modifiedTime = modifiedTime;
		this.sizeBytes = sizeBytes;
		this.checkedTime = checkedTime;
	}

	public OptimizationRecord(
		long modifiedTime, long sizeBytes, long checkedTime,
		long downloadedTime, long installedTime
	)
	{
		this.modifiedTime = modifiedTime;
		this.sizeBytes = sizeBytes;
		this.checkedTime = checkedTime;
		this.downloadedTime = downloadedTime;
		this.installedTime = installedTime;
	}

	String formatDownloaded(String dateFormat)
	{
		// An unset time yields null rather than an empty string, so callers must check for null
		// before display.
		if (downloadedTime > 0) {
			if (dateFormat == null)
				dateFormat = "EEE yyyy-MM-dd HH:mm:ss";
			return JBV1Util.formatDateTime(downloadedTime, dateFormat);
		} else {
			return null;
		}
	}

	String formatDownloaded()
	{
		return formatDownloaded("EEE yyyy-MM-dd HH:mm:ss");
	}

	String formatInstalled()
	{
		return formatInstalled("EEE yyyy-MM-dd HH:mm:ss");
	}

	String formatInstalled(String dateFormat)
	{
		if (installedTime > 0) {
			if (dateFormat == null)
				dateFormat = "EEE yyyy-MM-dd HH:mm:ss";
			return JBV1Util.formatDateTime(installedTime, dateFormat);
		} else {
			return null;
		}
	}

	String formatModified()
	{
		return formatModified("EEE yyyy-MM-dd HH:mm:ss");
	}

	String formatModified(String dateFormat)
	{
		if (modifiedTime > 0) {
			if (dateFormat == null)
				dateFormat = "EEE yyyy-MM-dd HH:mm:ss";
			return JBV1Util.formatDateTime(modifiedTime, dateFormat);
		} else {
			return null;
		}
	}

	String formatSizeMb(String sizeFormat)
	{
		if (sizeFormat == null)
			sizeFormat = "%.2f MB";
		// Divides by 1024 twice: 5,242,880 bytes gives 5.00 MB. The default locale picks the
		// decimal separator, so some locales produce "5,00 MB".
		return String.format(
			Locale.getDefault(),
			sizeFormat,
			(float) sizeBytes / 1024.0f / 1024.0f);
	}

	String formatSizeMb()
	{
		return formatSizeMb("%.2f MB");
	}

	boolean isStale()
	{
		// 7*24*3600*1000 = 604,800,000, which still fits in an int before it is widened. Because
		// the test is <=, a file exactly one week old counts as stale, and a modifiedTime of 0 is
		// always stale.
		long oneWeekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;

		return modifiedTime <= oneWeekAgo;
	}

	void setModifiedAndSize(long modifiedTime, long sizeBytes)
	{
		// Leaves the checked, downloaded and installed times unchanged.
		this.modifiedTime = modifiedTime;
		this.sizeBytes = sizeBytes;
	}
};
