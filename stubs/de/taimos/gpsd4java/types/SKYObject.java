// Stand-in for gpsd4java's SKYObject (see ObjectListener): a gpsd SKY report.
package de.taimos.gpsd4java.types;

import java.util.List;

public class SKYObject {

    private final double horizontalDOP;
    private final List<SATObject> satellites;

    public SKYObject(double horizontalDOP, List<SATObject> satellites) {
        this.horizontalDOP = horizontalDOP;
        this.satellites = satellites;
    }

    /** Horizontal dilution of precision ("hdop"), NaN when gpsd sent none. */
    public double getHorizontalDOP() {
        return horizontalDOP;
    }

    /** The satellites listed in the report; empty when gpsd sent none. */
    public List<SATObject> getSatellites() {
        return satellites;
    }
}
