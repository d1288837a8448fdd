// Stand-in for gpsd4java's SATObject (see ObjectListener): one satellite of a gpsd SKY report.
package de.taimos.gpsd4java.types;

public class SATObject {

    private final boolean used;

    public SATObject(boolean used) {
        this.used = used;
    }

    /** Whether the satellite is used in the current fix. */
    public boolean isUsed() {
        return used;
    }
}
