// Stand-in for gpsd4java's ObjectListener (de.taimos:gpsd4java, not served by any registry reachable
// here): receives the reports that GPSdEndpoint reads from gpsd.
package de.taimos.gpsd4java.api;

import de.taimos.gpsd4java.types.SKYObject;
import de.taimos.gpsd4java.types.TPVObject;

public interface ObjectListener {

    /** A SKY report: satellites in view and dilution of precision. */
    void handleSKY(SKYObject sky);

    /** A TPV report: time, position and velocity. */
    void handleTPV(TPVObject tpv);
}
