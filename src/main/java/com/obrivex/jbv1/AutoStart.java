/*
 * Starts the app's foreground service after the device boots or the app is updated, unless
 * something rules it out. It does not start when the EULA has never been accepted, when Bluetooth
 * is already connected, when the alert screen is running, or when auto-start is switched off. The
 * service receives an app-specific action naming the trigger, and every failure is only logged, so
 * a broken start never surfaces as an exception from the receiver.
 */
package com.obrivex.jbv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AutoStart extends BroadcastReceiver
{
	/**
	 * Log tag shared by every message from this receiver.
	 */
	private static String tag = "JBV1.AutoStart";

	private void startServiceWithAction(Context context, String action)
	{
		try
		{
			// An acceptance date of 0 means the EULA was never accepted, so nothing may start.
			if (JBV1App.getEulaAcceptanceDate() == 0)
				return;
			if (JBV1App.bluetoothConnected || JBV1App.alertScreenRunning || !JBV1Util.isAutoStartActive())
				return;
			try
			{
				final Intent mainActivity = new Intent(context, ForegroundService.class);
				mainActivity.setAction(action);
				// From Android O on, a background start must go through startForegroundService;
				// older releases use plain startService.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					context.startForegroundService(mainActivity);
				else
					context.startService(mainActivity);
				Log.i(tag, "started fg service with action = " + action);
			}
			catch (Exception e)
			{
				Log.e(tag, "error starting fg service with action = " + action, e);
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "error", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// A switch on a null String throws NullPointerException, so a missing action becomes ""
		// and falls to the default branch.
		if (action == null)
			action = "";
		switch (action)
		{
			case "android.intent.action.BOOT_COMPLETED":
				Log.i(tag, "boot completed");
				startServiceWithAction(context, "com.obrivex.jbv1.action.boot_completed");
				break;
			case "android.intent.action.MY_PACKAGE_REPLACED":
				Log.i(tag, "package replaced");
				startServiceWithAction(context, "com.obrivex.jbv1.action.package_replaced");
				break;
			default:
				Log.w(tag, "received unknown action: " + action);
		}
	}
}
