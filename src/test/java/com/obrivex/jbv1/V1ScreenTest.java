package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.esplibrary.data.AlertData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Opens the live alert screen standalone and hands it one alert table through its V1 listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class V1ScreenTest {
    private ActivityController<V1Screen> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        JBV1App.radarManager = V1Manager.getInstance();
        Intent intent = new Intent(app, V1Screen.class).putExtra("MODE", 1);
        controller = Robolectric.buildActivity(V1Screen.class, intent).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        JBV1App.primaryDatabase.closeDatabase();
    }

    @Test
    public void priorityAlertFromTheAlertTableShows() {
        V1Screen screen = controller.get();
        assertFalse(screen.isFinishing());
        assertNotNull(screen.priorityFreqText);

        // one Ka alert at 34.700 GHz, front, strong, priority: index 1 of 1
        byte[] row = {0x11, (byte) 0x87, (byte) 0x8C, (byte) 0xC2, (byte) 0x88, 0x22, (byte) 0x80};
        List<AlertData> table = new ArrayList<>();
        table.add(new AlertData(row));
        screen.onAlertTableReceived(table);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(screen.priorityAlert);
        assertEquals(34700, screen.priorityAlert.frequency);
        assertEquals(screen.priorityAlert.frequencyText, screen.priorityFreqText.getText().toString());
        assertEquals(1, screen.tableContainer.getChildCount());
    }
}
