/*
 * Holds one record's values as passed to a single constructor and derives two fields at
 * construction: the boolean enabled from the integer flag, and displayName from the three name
 * options. The fields are package-private and mutable, so displayName is not recomputed if
 * customName, altName or defaultName change later.
 */
package com.obrivex.jbv1;

public class AlertRecord {

    boolean acknowledged = false;
    int hitCount = 0;
    String displayName;
    String label;
    int kind;
    boolean enabled;
    int enabledFlag;
    long createdAt;
    long updatedAt;
    long lastSeen;
    String address;
    String ownerKey;

    int flags = 0;
    String notes;
    String serial;
    String model;

    // Options for displaying name
    String defaultName;
    String customName;
    String altName;

    String region;

    public AlertRecord(long createdAt, int kind, String address, String label, String defaultName, String customName, String altName, String model, String serial, long updatedAt, String notes, int enabledFlag, long lastSeen, String region, String ownerKey) {
        this.createdAt = createdAt;
        this.kind = kind;
        this.address = address;
        this.label = label;
        this.defaultName = defaultName;
        this.customName = customName;
        this.altName = altName;
        this.model = model;
        this.serial = serial;
        this.updatedAt = updatedAt;
        this.notes = notes;
        this.enabledFlag = enabledFlag;
        // Only the value 1 counts as enabled; 0, 2 or -1 all give false.
        this.enabled = enabledFlag == 1;
        // Must run after the three name fields are assigned, since chooseDisplayName reads them;
        // called earlier, it would see nulls and return null.
        this.displayName = chooseDisplayName();
        this.lastSeen = lastSeen;
        this.region = region;
        this.ownerKey = ownerKey;
    }


    /**
     *
     * @return a display name - use default name if no custom or alt name
     */
    public String chooseDisplayName() {
        // An empty custom name falls through, so customName "" with altName "X" yields "X".
        // defaultName may itself be null and is then returned as is.
        if (this.customName != null && !this.customName.isEmpty()) {
            return this.customName;
        } else if (this.altName != null && !this.altName.isEmpty()) {
            return this.altName;
        }
        return this.defaultName;
    }
}
