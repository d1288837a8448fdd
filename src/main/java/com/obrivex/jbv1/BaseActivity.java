/*
 * Gives activities empty default handlers for the three V1Manager.V1Listener callbacks, so a
 * subclass overrides only the events it needs.
 */
package com.obrivex.jbv1;

import androidx.appcompat.app.AppCompatActivity;

import com.esplibrary.bluetooth.ConnectionEvent;
import com.esplibrary.packets.InfDisplayData;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements V1Manager.V1Listener {

    @Override
    public void onDisplayData(InfDisplayData data) { }

    @Override
    public void onConnectionChanged(ConnectionEvent event) { }

    @Override
    public void onAlertTableReceived(List list) { }
}
