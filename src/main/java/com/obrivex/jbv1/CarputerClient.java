package com.obrivex.jbv1;

import android.content.Context;

import org.json.JSONObject;

/**
 * Reads the carputer's data feeds over HTTP: dump1090 (1090 MHz ADS-B) and dump978 (978 MHz UAT)
 * aircraft.json in their standard places, and the temperature report. A feed that fails is
 * skipped for a minute before it is tried again.
 */
public class CarputerClient extends ListUpdater {
    static final String AIRCRAFT_1090_PATH = "/dump1090/data/aircraft.json";
    static final String AIRCRAFT_978_PATH = "/skyaware978/data/aircraft.json";
    static final String TEMPERATURES_PATH = "/temps.php";
    static final long RETRY_MS = 60000L;

    private final DeviceInfo2 deviceInfo = new DeviceInfo2();
    private volatile long uatFailedAt = 0L;
    private volatile long tempsFailedAt = 0L;

    public CarputerClient(Context context) {
        this(hostSetting());
    }

    CarputerClient(String hostSetting) {
        super(hostSetting);
        deviceInfo.setName("Carputer");
        deviceInfo.setHost(port == 80 ? host : host + ":" + port);
    }

    public JSONObject get1090Json() {
        return fetchJson(AIRCRAFT_1090_PATH);
    }

    public JSONObject get978Json() {
        JSONObject json = fetchJson(AIRCRAFT_978_PATH);
        uatFailedAt = json == null ? System.currentTimeMillis() : 0L;
        return json;
    }

    /** {now, cpu_c, cpu_f, amb_c, amb_f, 1090_c, 1090_f, 978_c, 978_f} */
    public JSONObject getTemperaturesJson() {
        JSONObject json = fetchJson(TEMPERATURES_PATH);
        tempsFailedAt = json == null ? System.currentTimeMillis() : 0L;
        return json;
    }

    public boolean hasUat() {
        return isConnected() && System.currentTimeMillis() - uatFailedAt > RETRY_MS;
    }

    public boolean hasTemperatures() {
        return isConnected() && System.currentTimeMillis() - tempsFailedAt > RETRY_MS;
    }

    /** The carputer's device record; AircraftClient writes the temperatures it reads into it. */
    public DeviceInfo2 getDeviceInfo() {
        deviceInfo.setEnabled(isConnected());
        return deviceInfo;
    }
}
