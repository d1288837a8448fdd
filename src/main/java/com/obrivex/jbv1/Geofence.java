/*
 * Provides two static location tests: a plain inclusive latitude/longitude rectangle, and a
 * polygon test against shapes taken from an embedded GeoJSON FeatureCollection. The polygon list
 * is static state built lazily on the first inUsaCanada call and then reused for the rest of the
 * process. Parsing copies each feature's outer ring into a list of LatLng. Each later query asks
 * PolyUtil whether the point falls inside any of those rings. Parse errors are logged and leave
 * the list holding only the rings read before the failure.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class is abstract and every member is static, so callers use it through the class name and
 * never create an instance.
 */
public abstract class Geofence {
    /**
     * Holds the parsed rings as a raw list of raw lists of LatLng. It is null until the first
     * inUsaCanada call and is never reset afterwards, so the GeoJSON is parsed at most once.
     */
    private static ArrayList polygons;

    // simple lat/lng bounding box
    private static double minLat = 29.45, maxLat = 33.35, minLng = 34.25, maxLng = 35.95;

    /**
     * All four limits are inclusive and independent of the polygons. For example, lat 31.0, lng
     * 35.0 returns true; lat 33.36 fails the maxLat test and returns false; lat exactly 29.45
     * counts as inside.
     */
    static boolean inBoundingBox(double lat, double lng) {
        return lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng;
    }

    /**
     * Returns true when the point lies inside at least one parsed ring. The first call pays for
     * parsing the embedded text; later calls only run the containment loop.
     */
    static boolean inUsaCanada(double lat, double lng) {
        // A null list is the only trigger for parsing. An empty list left by a failed parse is not
        // null, so parsing is not retried.
        if (polygons == null) {
            // The list is created before any parsing so that it stays non-null even if the parse
            // throws. This is what stops later calls from parsing again.
            polygons = new ArrayList();
            // The text is a FeatureCollection of seven Feature objects, each a Polygon whose
            // coordinates hold a single ring. Each ring repeats its first position as its last.
            // Positions are [longitude, latitude] in GeoJSON order. The empty properties objects
            // are never read.
            String jsonData = "{\n" +
                    "  \"type\": \"FeatureCollection\",\n" +
                    "  \"features\": [\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              -67.45803743197698,\n" +
                    "              18.658819996743276\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -67.39503927148112,\n" +
                    "              17.766264117439704\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.50649243550173,\n" +
                    "              17.74598912424753\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.35344272990562,\n" +
                    "              18.486596513896956\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -67.45803743197698,\n" +
                    "              18.658819996743276\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              -80.16596644189801,\n" +
                    "              24.102085936147404\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -74.51954094859286,\n" +
                    "              35.989142138285445\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -49.031799793892674,\n" +
                    "              46.51553710686511\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -60.42112125201625,\n" +
                    "              58.96199143896666\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -80.55964188363099,\n" +
                    "              68.44663958093221\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -131.3194153070512,\n" +
                    "              71.24247319788583\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -173.33981805146175,\n" +
                    "              71.6191054167362\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -166.73776140632438,\n" +
                    "              63.159594899305546\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -170.79762756560547,\n" +
                    "              51.95855615622429\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -143.579103642811,\n" +
                    "              57.778233153639235\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -126.57827152033838,\n" +
                    "              38.733999993449515\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -119.35111592984707,\n" +
                    "              32.362610210610484\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -114.8366558758092,\n" +
                    "              32.70839314255764\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -114.86628830607283,\n" +
                    "              32.48506899206765\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -111.20655482029404,\n" +
                    "              31.28235878225432\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -108.27646996406092,\n" +
                    "              31.251369199645467\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -108.27715185292804,\n" +
                    "              31.727458920840746\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -106.56176731852575,\n" +
                    "              31.796463652037204\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -105.5973731673253,\n" +
                    "              31.00430009922718\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -104.92220958256682,\n" +
                    "              30.601928707389348\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -104.54502473020504,\n" +
                    "              29.583752692272597\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -103.48890714359166,\n" +
                    "              29.050977739507374\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -103.11926598827709,\n" +
                    "              28.952011198778067\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -102.53840131563997,\n" +
                    "              29.760724162626303\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -101.51245851721553,\n" +
                    "              29.747625850573357\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -100.85615687410605,\n" +
                    "              29.268369922683092\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -100.3130106867051,\n" +
                    "              28.25660657680004\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -99.53600989083941,\n" +
                    "              27.529881054021857\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -99.14373764438317,\n" +
                    "              26.400349522177862\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -98.26866878690386,\n" +
                    "              26.062008658448917\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -97.710435205408,\n" +
                    "              26.02812052465748\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -97.4086873235186,\n" +
                    "              25.81100500699948\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -97.197463806196,\n" +
                    "              25.946749074080245\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -80.16596644189801,\n" +
                    "              24.102085936147404\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              -159.28636681929845,\n" +
                    "              22.9271960392025\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -160.78573570378788,\n" +
                    "              22.599870305828418\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -156.00148780820842,\n" +
                    "              17.73703302400409\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -153.01103594037258,\n" +
                    "              19.54435995480077\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -159.28636681929845,\n" +
                    "              22.9271960392025\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              144.2933488773217,\n" +
                    "              13.192151284540202\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              144.84111975536376,\n" +
                    "              12.880014560617852\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              146.37074409404727,\n" +
                    "              15.902933508213266\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              145.64727312304836,\n" +
                    "              19.515524366735036\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              144.2933488773217,\n" +
                    "              13.192151284540202\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              -64.94454595985918,\n" +
                    "              17.842494512256806\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.9422051752459,\n" +
                    "              17.655227732789\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.52671590639243,\n" +
                    "              17.663034421203392\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.520863944859,\n" +
                    "              17.845836778634947\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.94454595985918,\n" +
                    "              17.842494512256806\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              -65.095041879959,\n" +
                    "              18.418353669308743\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.10252417867414,\n" +
                    "              18.26328882237999\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.65732740512145,\n" +
                    "              18.231311629589086\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.65545683044252,\n" +
                    "              18.375162567301402\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.80385575496025,\n" +
                    "              18.37457083320973\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -64.80385575496025,\n" +
                    "              18.41480412427441\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.095041879959,\n" +
                    "              18.418353669308743\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"Feature\",\n" +
                    "      \"properties\": {},\n" +
                    "      \"geometry\": {\n" +
                    "        \"coordinates\": [\n" +
                    "          [\n" +
                    "            [\n" +
                    "              -65.35436649840906,\n" +
                    "              18.486604076989977\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.44219344648769,\n" +
                    "              18.056780943620197\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.25377836983986,\n" +
                    "              18.088893951554184\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.18546852133399,\n" +
                    "              18.30283002344214\n" +
                    "            ],\n" +
                    "            [\n" +
                    "              -65.35436649840906,\n" +
                    "              18.486604076989977\n" +
                    "            ]\n" +
                    "          ]\n" +
                    "        ],\n" +
                    "        \"type\": \"Polygon\"\n" +
                    "      }\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}";

            // A single try covers the whole parse, so any JSONException from a wrong type or a bad
            // number ends parsing at that point. Rings already added stay in the list.
            try {

                // A malformed string throws here, before any ring is added, which leaves the list
                // empty.
                JSONObject data = new JSONObject(jsonData);

                // The has checks here and below let a feature without geometry or coordinates be
                // skipped rather than throw.
                if (data.has("features")) {
                    JSONArray features = data.getJSONArray("features");
                    // An empty features array adds nothing, which makes the later empty-list
                    // branch log on every call.
                    if (features.length() > 0) {
                        // Features are added in document order. Order does not change the result,
                        // because containment in any one ring is enough.
                        for (int ii=0; ii<features.length(); ++ii) {
                            JSONObject feature = features.getJSONObject(ii);
                            if (feature.has("geometry")) {
                                JSONObject geometry = feature.getJSONObject("geometry");
                                // A feature whose geometry has no coordinates key is skipped, and
                                // the loop moves on to the next feature.
                                if (geometry.has("coordinates")) {
                                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                                    // An empty coordinates array is skipped, so a polygon with no
                                    // rings adds nothing.
                                    if (coordinates.length() > 0) {
                                        // Only the first ring is read. Any inner rings (holes) are
                                        // ignored, so a point inside a hole still tests as inside.
                                        JSONArray shape = coordinates.getJSONArray(0);  // take just outer ring
                                        // Each ring gets its own list, so rings are never joined
                                        // into one shape.
                                        ArrayList polygon = new ArrayList();
                                        // Every position in the ring is copied, including the
                                        // closing repeat of the first point.
                                        for (int jj=0; jj<shape.length(); ++jj) {
                                            JSONArray point = shape.getJSONArray(jj);
                                            // The GeoJSON order is swapped into LatLng(latitude,
                                            // longitude). For example, [-67.45803743197698,
                                            // 18.658819996743276] becomes
                                            // LatLng(18.658819996743276, -67.45803743197698).
                                            // Passing them unswapped would place every vertex
                                            // wrongly.
                                            polygon.add(new LatLng(point.getDouble(1), point.getDouble(0)));
                                        }
                                        // A ring is added only after all its points have parsed,
                                        // so a failure midway through a ring drops that whole
                                        // ring.
                                        polygons.add(polygon);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Errors are logged and swallowed, so callers never see an exception from parsing;
                // they just get fewer rings.
                Log.e("USACanadaGeoJSON", "error", ex);
            }
        }

        // After the lazy block the list is never null. This branch separates at least one loaded
        // ring from an empty list.
        if (polygons != null && !polygons.isEmpty()) {
            for (Object polygonObj : polygons) {
                // The cast is needed because the lists are raw; each element was added above as a
                // list of LatLng.
                ArrayList polygon = (ArrayList) polygonObj;
                // With geodesic set to true, PolyUtil treats each edge as a great-circle segment
                // rather than a straight line on the map projection.
                if (PolyUtil.containsLocation(lat, lng, polygon, true)) {
                    // The search stops at the first ring that contains the point.
                    return true;
                }
            }
        }
        else {
            // This runs on every call while the list is empty, because an empty list never
            // triggers another parse.
            Log.e("USACanadaGeoJSON", "polygons not loaded");
        }
        // False covers both a point outside every ring and the case where no rings loaded.
        return false;
    }
}
