package com.obrivex.jbv1;

/**
 * The detector that was connected when an alert was logged, from the serial number and firmware
 * version stored with the alert. The model (also given as part number) is the version's prefix
 * before the first '.', e.g. "V4" for "V4.1035". Null values read back as "".
 */
public class DeviceInfo {
    private final String serial;
    private final String version;
    private final String modelName;

    public DeviceInfo(String serial, String version) {
        this.serial = serial != null ? serial : "";
        this.version = version != null ? version : "";
        int dot = this.version.indexOf('.');
        this.modelName = dot >= 0 ? this.version.substring(0, dot) : this.version;
    }

    public String getSerial() {
        return serial;
    }

    public String getModelName() {
        return modelName;
    }

    public String getPartNumber() {
        return modelName;
    }

    public String getVersion() {
        return version;
    }
}
