// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.constants;

/** ESP bus ids (low nibble of a packet's destination and origin bytes). */
public enum DeviceId {
    CONCEALED_DISPLAY(0x00), SAVVY(0x02), V1CONNECTION(0x06), TECH_DISPLAY(0x07),
    GENERAL_BROADCAST(0x08), VALENTINE_ONE(0x0A);

    private final int id;

    DeviceId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
