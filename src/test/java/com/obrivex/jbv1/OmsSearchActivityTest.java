/*
 * Checks the GeoJSON helpers of OmsSearchActivity and one parsing helper of OverrideActivity.
 * hasArea accepts a Polygon or MultiPolygon but not a Point, and rings turns the coordinate arrays
 * into LatLng lists, taking outer rings when the flag is true and inner rings (holes) when it is
 * false.
 */
package com.obrivex.jbv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

public class OmsSearchActivityTest {

    @Test
    public void boundaryRingsBecomeOuterAndInnerPolygons() throws Exception {
        JSONObject polygon = new JSONObject("{\"type\":\"Polygon\",\"coordinates\":["
                + "[[-75,40],[-74,40],[-74,41],[-75,40]],[[-74.6,40.4],[-74.5,40.4],[-74.5,40.5],[-74.6,40.4]]]}");
        assertTrue(OmsSearchActivity.hasArea(polygon));
        ArrayList<ArrayList<LatLng>> outer = OmsSearchActivity.rings(polygon, true);
        assertEquals(1, outer.size());
        assertEquals(4, outer.get(0).size());
        // GeoJSON lists longitude first, so the third point [-74,41] must come out with latitude
        // 41 and longitude -74.
        assertEquals(41.0, outer.get(0).get(2).latitude, 0.0);
        assertEquals(-74.0, outer.get(0).get(2).longitude, 0.0);
        // The second ring of the Polygon is its hole, and its third point [-74.5,40.5] gives
        // latitude 40.5.
        assertEquals(40.5, OmsSearchActivity.rings(polygon, false).get(0).get(2).latitude, 0.0);

        JSONObject multi = new JSONObject("{\"type\":\"MultiPolygon\",\"coordinates\":["
                + "[[[1,2],[3,2],[3,4],[1,2]]],[[[5,6],[7,6],[7,8],[5,6]]]]}");
        assertEquals(2, OmsSearchActivity.rings(multi, true).size());
        // Neither polygon of the MultiPolygon has a second ring, so asking for holes gives an
        // empty list and not an error.
        assertEquals(0, OmsSearchActivity.rings(multi, false).size());
        assertFalse(OmsSearchActivity.hasArea(new JSONObject("{\"type\":\"Point\",\"coordinates\":[1,2]}")));

        // override fields: blank means "no change"
        assertEquals(-2, OverrideActivity.parseOr(" ", -2));
        assertEquals(55, OverrideActivity.parseOr("55", -2));
    }
}
