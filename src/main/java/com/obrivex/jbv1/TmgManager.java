/*
 * Process-wide singleton around one TmgController, with each method except isConnected and
 * isConnecting holding the static lock. connect creates the controller on its first call. Later
 * calls retry only when the client reports neither isModelTmgA15 nor isConnectedState. destroy
 * shuts the client down but keeps the reference, so the next connect reuses it. Because the client
 * field is static, it is shared by the whole process.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public final class TmgManager
{
  // Singleton stuff
  private static TmgManager instance = null;
  private final static Object lock = new Object();

  private final Context context;
  private static TmgController client = null;
  private BluetoothDevice device = null;

  private TmgManager(Context context) {
    this.context = context;
  }

  static TmgManager getInstance(Context context)
  {
    synchronized (lock) {
      if (instance == null) {
        // Only the application context is kept, so the long-lived instance holds no reference to
        // the caller's activity or service.
        instance = new TmgManager(context.getApplicationContext());
      }
      return instance;
    }
  }

  void connect(int delayMillis)
  {
    synchronized (lock) {
      if (client == null) {
        Log.e("TmgManager", "new TMG client");
        client = new TmgController(context);
        client.retryConnect(delayMillis);
      }
      else if (!client.isModelTmgA15() && !client.isConnectedState()) {
        client.retryConnect(delayMillis);
      }
      else {
        Log.e("TmgManager", "already connected or connecting");
      }
    }
  }

  void connect(BluetoothDevice device_, int delayMillis)
  {
    synchronized (lock) {
      // The device is recorded even when the call ends up doing nothing because a connection is
      // already active.
      device = device_;
      if (client == null) {
        Log.e("TmgManager", "new TMG client");
        // The first call binds the new controller to the device; later calls pass the device to
        // connectWithRetries instead.
        client = new TmgController(context, device);
        client.retryConnect(delayMillis);
      }
      else if (!client.isModelTmgA15() && !client.isConnectedState()) {
        client.connectWithRetries(device, delayMillis);
      }
      else {
        Log.e("TmgManager", "already connected or connecting");
      }
    }
  }

  void destroy()
  {
    synchronized (lock) {
      if (client != null) {
        Log.d("TmgManager", "destroy: mClient disconnecting");
        client.shutdown();
      }
      else Log.d("TmgManager", "destroy: mClient was null");
      // The client is not cleared, so a later connect takes the retry branch on the same
      // controller rather than creating a new one.
      device = null;
    }
  }

  TmgController getClient()
  {
    synchronized (lock) {
      if (client == null) {
        // Creates the controller without connecting it, unlike connect.
        client = new TmgController(context);
      }
      else Log.e("TmgManager", "already initialized");
      return client;
    }
  }

  boolean isConnected()
  {
    // Read without the lock, so it can race with connect or destroy. It is true only when a client
    // exists and reports isModelTmgA15, the same check connect uses to skip reconnecting.
    return client != null && client.isModelTmgA15();
  }

  boolean isConnecting()
  {
    return client != null && client.isConnectedState();
  }
}
