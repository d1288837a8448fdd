/*
 * Holds one override area: descriptive fields, a time window, and a set of polygon outlines loaded
 * on demand from the primary database. loadPolygons fetches the Outer polygons once, unless told
 * to refresh, and derives a latitude and longitude bounding box from all of their points.
 * containsPoint first rejects points outside that box and then tests each polygon with PolyUtil.
 * It can return true only after ensurePolygons or loadPolygons has run. writeToDatabase saves the
 * object and keeps the id the database returns.
 */
package com.obrivex.jbv1;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ProfileOverride
{
    /**
     * Positive once stored. loadPolygons does nothing while it is zero or negative, and
     * writeToDatabase overwrites it with the saved id.
     */
    long databaseId;
    public String name;
    public String type;
    public String description;
    public String notes;
    public String label;
    public String sourceUrl;
    public String region;
    public String owner;
    public String category;
    public int count;
    public int level;
    public int colorCode;
    public int priority;
    public int strokeWidth;
    public int fillAlpha;
    public String extraInfo;
    public long createdTime;
    public int sequence;
    public long startTime;
    public long endTime;
    public long updatedTime;
    /**
     * The bounds stay 0.0 until loadPolygons computes them from the polygon points.
     */
    public double minLatitude = 0.0;
    public double maxLatitude = 0.0;
    public double minLongitude = 0.0;
    public double maxLongitude = 0.0;
    /**
     * Each element is a list of LatLng points, and null means the polygons are not loaded yet.
     */
    public ArrayList polygons;
    public ArrayList cachedPolygonsCopy = null;
    public boolean active = false;
    public long activeTime = 0;
    public boolean notified = false;

    public ProfileOverride(long databaseId, String name, String type, String description, String notes, String label, String sourceUrl, String region, String owner, String category, int level, int colorCode, int priority, int strokeWidth, int fillAlpha, String extraInfo, long createdTime, int sequence, long startTime, long endTime, long updatedTime)
    {
        this.databaseId = databaseId;
        this.name = name;
        this.type = type;
        this.description = description;
        this.notes = notes;
        this.label = label;
        this.sourceUrl = sourceUrl;
        this.region = region;
        this.owner = owner;
        this.category = category;
        // count is not a constructor argument and starts at zero.
        this.count = 0;
        this.level = level;
        this.colorCode = colorCode;
        this.priority = priority;
        this.strokeWidth = strokeWidth;
        this.fillAlpha = fillAlpha;
        this.extraInfo = extraInfo;
        this.createdTime = createdTime;
        this.sequence = sequence;
        this.startTime = startTime;
        this.endTime = endTime;
        this.updatedTime = updatedTime;
        polygons = null;
        return;
    }

    public boolean isInBounds(double lat, double lon)
    {
        // Inclusive on all four edges, compared as plain number ranges.
        boolean inBounds = (lat >= minLatitude && lat <= maxLatitude && lon >= minLongitude && lon <= maxLongitude);
        return inBounds;
    }

    public boolean containsPoint(double lat, double lon)
    {
        boolean inside = false;
        // Unloaded polygons give false without triggering a load.
        if (polygons != null)
        {
            if (isInBounds(lat, lon))
            {
                try {
                    for (Iterator i = polygons.iterator(); i.hasNext(); )
                    {
                        ArrayList polygon = (ArrayList)i.next();
                        // The last argument requests geodesic edges, and the first polygon that
                        // matches ends the search.
                        boolean b = PolyUtil.containsLocation(lat, lon, polygon, true);
                        if (b)
                        {
                            inside = true;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure is logged and the point counts as outside.
                    Log.e("JBV1", "Override.contains", e);
                }
            }
        }
        return inside;
    }

    public void ensurePolygons()
    {
        loadPolygons(false);
    }

    public void loadPolygons(boolean alwaysRefresh)
    {
        if (databaseId <= 0)
        {
            return;
        }

        if (alwaysRefresh)
        {
            // Dropping the cache forces the database read below.
            polygons = null;
        }

        if (polygons != null)
        {
            return;
        }

        polygons = JBV1App.primaryDatabase.getOverridePolygons(databaseId, "Outer");
        // 0.0 marks a bound that has not been set yet
        double calcMinLat = 0.0;
        double calcMaxLat = 0.0;
        double calcMinLon = 0.0;
        double calcMaxLon = 0.0;
        // Example: points (10, 20) and (12, 18) give latitude 10 to 12 and longitude 18 to 20. An
        // empty list leaves all four bounds at 0.0.
        for (Iterator i = polygons.iterator(); i.hasNext(); )
        {
            ArrayList polygon = (ArrayList)i.next();
            for (Iterator i2 = polygon.iterator(); i2.hasNext(); )
            {
                LatLng location = (LatLng)i2.next();
                double thisLat = location.latitude;
                if (thisLat > calcMaxLat || calcMaxLat == 0.0)
                {
                    calcMaxLat = thisLat;
                }
                if (thisLat < calcMinLat || calcMinLat == 0.0)
                {
                    calcMinLat = thisLat;
                }

                double thisLon = location.longitude;
                if (thisLon > calcMaxLon || calcMaxLon == 0.0)
                {
                    calcMaxLon = thisLon;
                }
                if (thisLon < calcMinLon || calcMinLon == 0.0)
                {
                    calcMinLon = thisLon;
                }
            }
        }
        // The fields change only after every point has been scanned.
        maxLatitude = calcMaxLat;
        minLatitude = calcMinLat;
        maxLongitude = calcMaxLon;
        minLongitude = calcMinLon;
        return;
    }

    public boolean writeToDatabase()
    {
        boolean success = false;
        try {
            databaseId = JBV1App.primaryDatabase.saveProfileOverride(this);
            // An id of zero or less counts as a failed save. Exceptions are logged and also return
            // false, leaving databaseId unchanged.
            success = (databaseId > 0);
        }
        catch (Exception e)
        {
           Log.e("JBV1", "ProfileOverride.writeToDatabase error", e);
        }
        return success;
    }
}
