/*
 * Holds what is known about one networked device: name, model, version, host, serial, token, an
 * enabled flag and temperature readings in both scales. Unset string fields stay null, which the
 * has methods test.
 */
package com.obrivex.jbv1;

public class DeviceInfo2 {

    private String name = null;
    private String model = null;
    private String host = null;
    private String version = null;
    private String serial = null;
    private String token = null;
    /**
     * False until setEnabled is called.
     */
    private boolean enabled = false;

    /**
     * Every temperature reading starts at -200 (missing) until package code assigns it directly,
     * since no setter exists.
     */
    float cpuTempC = -200f;
    float cpuTempF = -200f;
    float ambientTempC = -200f;
    float ambientTempF = -200f;
    float temp1090C = -200f;
    float temp1090F = -200f;
    float temp978C = -200f;
    float temp978F = -200f;

    public DeviceInfo2() {}

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getHost() {
        return host;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Builds the status page URL from host; check hasHost first, because a null host is
     * concatenated as the text null.
     */
    public String getStatusUrl() {
        return "http://" + host + "/status.php";
    }

    public String getToken() {
        return token;
    }

    public boolean hasName() {
        return name != null;
    }

    public boolean hasVersion() {
        return version != null;
    }

    public boolean hasHost() {
        return host != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasToken() {
        return token != null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
