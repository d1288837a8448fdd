/*
 * Matches Android location fixes to road segments from cached road-graph tiles and grows an
 * expected route ahead of the matched segment. setLocation drives each fix: it keeps the tile
 * under the fix loaded synchronously and its neighbours asynchronously in tileCache, then scores
 * nearby segments in matchLocation using the previous fix's weights as a prior. Throttled by speed
 * and time, it then calls lookAhead to extend the route and updateTurnHints to publish turn
 * options. The route, recent trail, turn hints and ramp overlays live in static MatchState fields,
 * which measure markers, alerts and targets against the route and call back into the registered
 * matcher to confirm matches. Debug tile overlays are posted to the main looper because GoogleMap
 * objects must be used on the main thread.
 */
package com.obrivex.jbv1;

import geo.GeoDistance;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obrivex.jbv1.RoadGraphTiles.RoadSegment;
import com.obrivex.jbv1.RoadGraphTiles.Tile2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import com.google.maps.android.ui.IconGenerator;

public class MapMatcher {

    /**
     * Route look-ahead cap in metres: lookAhead stops extending once MatchState.getRouteLength()
     * reaches it, and the MatchState distance scans stop walking past it. setSearchLimit replaces
     * it for every instance since the field is static.
     */
    static float searchLimit = 8000.0f;
    /**
     * Length cap in metres for the MatchState recent-edge trail, used by addRecentEdge when
     * trimming and by distanceToRecent when scanning.
     */
    static float trailLimit = 5000.0f;
    /**
     * Sentinel compared against RoadSegment.nameHash throughout; segments carrying it form a
     * separate class that the existing comments call unnamed: walkForward skips them,
     * findSegmentAhead walks through them, and the speed-change searches stop at them.
     */
    static final int NO_EDGE_ID = 321440614;
    private final Context context; // used to lookup cache directory
    /**
     * Last fix accepted by setLocation; trimTiles reads its speed and bearing, and lookAhead reads
     * its bearing without a null check, relying on setLocation having stored a fix first.
     */
    Location lastLocation = null;

    /**
     * Coordinates of the tile holding lastLocation; a change in either one makes setLocation
     * reload currentTile and request its neighbours.
     */
    int tileX = 0;
    int tileY = 0;
    /**
     * Raw map from tileKey strings to Tile2. A key mapped to null marks a load in flight, or one
     * that returned nothing, so getTile never starts a second load for it. Every access is
     * synchronized on the map itself because loader threads write to it.
     */
    private final HashMap tileCache; // tiles keyed by tile key
    RoadGraphTiles.Tile2 currentTile = null;
    RoadGraphTiles.RoadSegment currentEdge = null;
    /**
     * Candidates kept from the last successful matchLocation call; their biasB values act as the
     * prior for the next fix. Null means no prior, so the next fix is scored on distance and
     * heading alone.
     */
    List previousEdges = null; // previous candidates for current edge
    /**
     * Edge passed to the last completed updateTurnHints call, or null after clearState or a
     * failure there.
     */
    RoadGraphTiles.RoadSegment matchedEdge = null;
    /**
     * Throttle stamp for lookAhead, set one second into the future; the check in setLocation then
     * also needs 200 ms more, so look-ahead runs at most once per 1.2 s of elapsed realtime.
     */
    long lastAdvanceTime = 0;
    private boolean skipDiagonals = false; // skip loading of diagonal tiles
    boolean showTiles = false; // for debugging, show tile map
    GoogleMap map = null;
    /**
     * Label generator for tile markers, built by initPopup on the main looper once setMap receives
     * a map.
     */
    IconGenerator popup = null;
    /**
     * When false, setLocation clears the turn hints after every call and updateTurnHints is never
     * called.
     */
    boolean matching = false;
    /**
     * Flips the preferred same-name turn in lookAhead: the threshold starts at -90 instead of 90
     * and the comparison direction is inverted.
     */
    boolean reversed = false;

    /**
     * Cache retention and size come from string preferences, so a non-numeric value makes
     * Integer.parseInt throw out of the constructor. Registering with MatchState lets its static
     * matchVehicle and matchNav reach acceptsCandidate on this instance.
     */
    MapMatcher(Context context) {
        this.context = context;
        // initialize cache
        int retention = Integer.parseInt(JBV1App.defaultPrefs.getString("graphCacheRetention", "30"));
        int maxSize = Integer.parseInt(JBV1App.defaultPrefs.getString("graphCacheLimit", "250"));
        RoadGraphTiles.initCache(cacheFile(context), retention, maxSize);
        // initialize tile cache
        tileCache = new HashMap();
        // initialize match state
        MatchState.setMatcher(this);
    }

    /**
     * Asks the tile for segments whose bounds meet a box of maxDistance around the fix, then
     * measures each one exactly and keeps those strictly closer than maxDistance. The measured
     * distance is written into every returned segment's cachedDelta, rejected ones included, and
     * matchLocation builds its scoring on that value, so this must run before the scoring loops. A
     * null tile yields an empty list.
     */
    List edgesNear(Tile2 tile, Location location, float maxDistance) {
        List candidates = new ArrayList<>();
        if (tile != null) {
            ArrayList edges = tile.edgesInBounds(new GeoBox(location.getLatitude(), location.getLongitude(), maxDistance));
            for (int i = 0; i < edges.size(); i++) {
                RoadSegment edge = (RoadSegment) edges.get(i);
                float distance = edge.distanceToLocation(location);
                edge.cachedDelta = distance;
                if (distance < maxDistance) candidates.add(edge);
            }
        }

        return candidates;
    }

    void setMatching(boolean value) { matching = value; }
    void setReversed(boolean value) { reversed = value; }

    /** process a new location */
    void setLocation(Location location) {
        try {
            // Fixes that compare equal to the previous one skip tile and match work; the
            // look-ahead block below still runs for them.
            if (location != null && (lastLocation == null || !lastLocation.equals(location))) {
                // remember location
                lastLocation = location;

                // calculate map tile -----------------------------------------------------------------------
                int newTileX = RoadGraphTiles.locationToTileX(location);
                int newTileY = RoadGraphTiles.locationToTileY(lastLocation);
                boolean loadTiles = false;
                if (newTileX != tileX) {
                    tileX = newTileX;
                    loadTiles = true;
                }
                if (newTileY != tileY) {
                    tileY = newTileY;
                    loadTiles = true;
                }
                // On a tile change the tile under the fix is loaded synchronously because matching
                // needs it now, while its neighbours load on worker threads and help only on later
                // fixes. If an async load of the same tile is still pending, getTile returns null
                // here and matching waits for a later fix. Example: moving from tile (10,5) to
                // (11,5) loads (11,5) and requests its eight surrounding tiles.
                if (loadTiles) {
                    currentTile = getTile(tileX, tileY, false);
                    if (currentTile == null)
                        Log.e("MapMatcher", "tile is null: " + RoadGraphTiles.tileKey(tileX, tileY));
                    loadNeighbourTiles();
                }
                // end tile calculations --------------------------------------------------------------------

                // match location
                if (currentTile != null) {
                    matchLocation(location);
                } else
                    Log.e("MapMatcher", "currentTile is null");

            }
            // look ahead along the route at most about once a second
            if (currentTile != null && currentEdge != null && location != null && (location.getSpeed() > 2.5f)) {
                long now = JBV1Util.getElapsedRealtime();
                if (lastAdvanceTime < (now - 200)) {
                    lastAdvanceTime = now + 1000;
                    lookAhead(currentEdge);
                    if (matching) updateTurnHints(lastLocation, currentEdge);
                }
            }
            // clearState only clears the turn hints and matchedEdge; the route itself is kept, so
            // lookAhead keeps extending it whether matching is on or not.
            if (!matching) clearState();
        }
        catch (Exception e) { Log.e("MapMatcher", "setLocation error", e); }
    }

    /** set map */
    void setMap(GoogleMap map) {
        // Only the first map is taken; later calls are ignored until reset() sets map back to
        // null. The popup generator is created through the main looper, like the overlay work.
        if (this.map == null) {
            this.map = map;
            if (map != null)
                new Handler(Looper.getMainLooper()).post(this::initPopup);
        }
    }

    /** remove tiles that were last used over 15 seconds ago and which are roughly behind the current direction of travel */
    void trimTiles() {
        // Runs only above 5 m/s so tiles are dropped only while clearly moving. A tile is evicted
        // when all four hold: it is not dirty, the bearing toward it is more than 90 degrees off
        // the travel bearing, it lies outside the 3x3 block around the current tile, and its
        // lastUsedMs is older than 15 s. Example: at tileX 10 a tile at X 12 passes the block
        // test, one at X 11 does not.
        if (this.lastLocation != null) {
            if (this.lastLocation.getSpeed() > 5) { // must be going at least 5 m/s
                try {
                    long expire = JBV1Util.getElapsedRealtime() - 15000L;
                    float bearing = lastLocation.getBearing();
                    synchronized (tileCache) {
                    // Keys are collected first and removed after the loop, because removing from
                    // the map while iterating its entry set would throw
                    // ConcurrentModificationException. The whole pass holds the tileCache lock so
                    // loader threads cannot insert meanwhile.
                    List keys = new ArrayList();
                    Tile2 tile;
                    for (HashMap.Entry entry : (Set<HashMap.Entry>) this.tileCache.entrySet()) {
                        tile = (Tile2) entry.getValue();
                        // Null placeholders for loads in flight are skipped, so trimming never
                        // removes a pending entry.
                        if (tile != null && !tile.dirty) {
                            if (angleDifference(bearing, tile.bearingFromLocation(lastLocation)) > 90) {
                                if ((Math.abs(tileX - tile.getX()) > 1 || Math.abs(tileY - tile.getY()) > 1)) {
                                    if (tile.lastUsedMs < expire) {
                                        keys.add(entry.getKey());
                                        hideTileOverlay(tile);
                                        tile.clear();
                                    }
                                }
                            }
                        }
                    }
                    if (keys.size() > 0) {
                        for (Object key : keys) this.tileCache.remove(key);
                    }
                    }
                } catch (Exception e) {
                    Log.e("MapMatcher", "trimMap error", e);
                }
            }
        }
    }

    /** clear edges matched in previous check */
    void clearState() {
        // Only the published names are nulled; the distance and angle fields keep their last
        // values, so a reader must test the name for null before using them.
        MatchState.forwardEdgeId = null;
        MatchState.rightEdgeId = null;
        MatchState.backEdgeId = null;
        MatchState.leftEdgeId = null;
        matchedEdge = null;
    }

    void reset() {
        // Drops every cached tile, pending placeholders included, and clears the MatchState route
        // and matcher reference; clearing map lets a later setMap accept a new map.
        if(tileCache!=null) synchronized (tileCache) { tileCache.clear(); }
        MatchState.resetAll();
        map = null;
    }

    // load tile ----------------------------------------------------------------------------------

    private void loadTileAsync(int x, int y, String key) {
        // Runs on a worker thread started by getTile. On failure the placeholder key is removed so
        // a later getTile starts a fresh attempt; on success, even with a null result, the key
        // stays and no further load is made.
        try {
            Tile2 tile = RoadGraphTiles.loadTile(x, y);
            synchronized (tileCache) { this.tileCache.put(key, tile); }
            if (showTiles) showTileOverlay(tile);
        } catch (Exception e) {
            Log.e("MapMatcher", "error getting tile " + key + " asynchronously: ");
            synchronized (tileCache) { this.tileCache.remove(key); }
        }
    }

    /** get tile by x,y coordinates and asynchronous flag */
    private Tile2 getTile(int x, int y, boolean async) {
        // A present key returns its value directly, so a pending placeholder also returns null.
        // Otherwise a null placeholder is stored under the lock before loading, so two threads
        // asking for the same key start only one load. Async callers always get null on a first
        // request and must ask again later; sync callers block on RoadGraphTiles.loadTile.
        // OutOfMemoryError is caught too and yields null.
        try {

            String key = RoadGraphTiles.tileKey(x, y);
            synchronized (tileCache) {
            if (this.tileCache.containsKey(key)) {
                Tile2 tile = (Tile2)this.tileCache.get(key);
                return tile;
            }
            // indicate that we are trying to grab this tile
            this.tileCache.put(key, null);
            }
            if (async) {
                // load asynchronously
                new Thread(() -> loadTileAsync(x, y, key)).start();
                return null;
            } else {
                // load synchronously
                try {
                    Tile2 tile = RoadGraphTiles.loadTile(x, y);
                    synchronized (tileCache) { this.tileCache.put(key, tile); }
                    if (showTiles) showTileOverlay(tile);
                    return tile;
                } catch (Exception e) {
                    Log.e("MapMatcher", "error getting tile " + key + " synchronously: ");
                    synchronized (tileCache) { this.tileCache.remove(key); }
                    return null;
                }
            }
        }
        catch (Exception | OutOfMemoryError e) {
            Log.e("MapMatcher", "error", e);
            return null;
        }
    }

    private Tile2 getTileAt(LatLng location, boolean async) {
        // Tile X comes from longitude and tile Y from latitude, the same split the mercX and mercY
        // lookups use elsewhere.
        return getTile(RoadGraphTiles.lonToTileX(location.longitude), RoadGraphTiles.latToTileY(location.latitude), async);
    }

    /** road graph cache directory */
    static File cacheFile(Context context) {
        // The road-graph cache lives in a roadGraph directory under the app cache directory, which
        // Android may clear when storage runs low.
        return new File(context.getCacheDir(), "/roadGraph");
    }

    /** grab neighbour tiles around current tile */
    private void loadNeighbourTiles() {
        // All eight requests are async, so this returns at once, and tiles already present or
        // pending cost only a map lookup. skipDiagonals limits it to the four edge-adjacent tiles.
        getTile(tileX, this.tileY - 1, true);
        getTile(tileX + 1, this.tileY, true);
        getTile(tileX, this.tileY + 1, true);
        getTile(tileX - 1, this.tileY, true);
        if (!skipDiagonals) {
            // grab diagonal tiles as well
            getTile(tileX + 1, this.tileY - 1, true);
            getTile(tileX + 1, this.tileY + 1, true);
            getTile(tileX - 1, this.tileY + 1, true);
            getTile(tileX - 1, this.tileY - 1, true);
        }
    }

    private void showTileOverlay(RoadGraphTiles.Tile2 tile) {
        // Skips tiles that already have a polygon, so a tile shown again does not get a second
        // overlay.
        if (this.map ==  null || tile == null || tile.polygon != null) return;
        new Handler(Looper.getMainLooper()).post(() -> addTileOverlay(tile));
    }

    /** call from main ui thread only */
    private void addTileOverlay(RoadGraphTiles.Tile2 tile) {
        try {
            // The label shows the tile coordinates and forward-edge count. If popup has not been
            // built yet, makeIcon throws, the exception is swallowed and the polygon stays without
            // a label.
            tile.polygon = this.map.addPolygon(tile.bounds.toPolygonOptions()
                    .strokeColor(0x9000f000)
                    .strokeWidth(JBV1Util.dpToPx(0.5f))
                    .fillColor(0x2000f000)
            );
            String tileKey = tile.getX() + ", " + tile.getY() + "\n" + tile.getForwardEdges().size() + " edges";
            tile.marker = this.map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(popup.makeIcon(tileKey)))
                    .position(new LatLng(tile.centerLat, tile.centerLon))
                    .anchor(0.5f, 0.5f)
            );
        } catch (Exception ignored) {}
    }

    private void hideTileOverlay(final Tile2 tile) {
        if (map == null || tile == null || tile.polygon == null) return;
        new Handler(Looper.getMainLooper()).post(() -> removeTileOverlay(tile));
    }

    private static void removeTileOverlay(final Tile2 tile) {
        try {
            // polygon is nulled after the try even if removal throws, so showTileOverlay can draw
            // the tile again later.
            tile.polygon.remove();
            if (tile.marker != null) {
                tile.marker.remove();
                tile.marker = null;
            }
        } catch (Exception ignored) {}
        tile.polygon = null;
    }

    private void initPopup() {
        try {
            // The generator draws text with no background and rotated content; it is created once,
            // when setMap receives its first map.
            popup = new IconGenerator(context);
            popup.setBackground(null);
            popup.setTextAppearance(R.style.PolyTheme);
            popup.setContentPadding(16, 0, 16, 2);
            popup.setRotation(90);
            popup.setContentRotation(-90);
        } catch (Exception ignored) {}
    }

    /** change tile fill color */
    private void setTileHighlight(final Tile2 tile, boolean highlight) {
        if (map == null || tile == null || tile.polygon == null) return;
        // The highlight marks a tile where matchLocation found no edges; the other colour equals
        // the default fill set in addTileOverlay.
        final int color = highlight? 0x50ff0000 : 0x2000f000;
        new Handler(Looper.getMainLooper()).post(() -> setTileFillColor(tile, color));
    }

    /** call from main thread only */
    private static void setTileFillColor(Tile2 tile, int color) {
        try {
            // Compares first so repeated highlights of the same tile do not reassign an unchanged
            // fill.
            if(tile.polygon.getFillColor()!=color) tile.polygon.setFillColor(color);
        } catch (Exception ignored) {}
    }

    // check route ----------------------------------------------------------------------------------

    /** extend the expected route from the given segment, refresh ramp overlays and correct short speed limit anomalies along the route */
    private void lookAhead(RoadSegment segment) {
        RoadSegment nextEdge = segment;
        try {
            int startTileX = RoadGraphTiles.lonToTileX(segment.from.mercX);
            int startTileY = RoadGraphTiles.latToTileY(segment.from.mercY);
            String startTileKey = RoadGraphTiles.tileKey(startTileX, startTileY);
            Tile2 tile;
            // The start tile is read from the cache without loading; if it is absent or pending,
            // the extension loop below does not run, but the route bookkeeping and the speed-limit
            // pass still do.
            synchronized (tileCache) { tile = (Tile2) this.tileCache.get(startTileKey); }
            RoadSegment alertEdge;
            int routeLen;

            // When the matched edge is already on the route, the edges before it move to the
            // recent trail and extension resumes from the route's last edge, so routeLen starts at
            // the number removed. Otherwise a new route starts at the matched edge, unless that
            // edge points more than 90 degrees away from the current travel bearing, in which case
            // nothing changes.
            if (MatchState.isOnRoute(segment, 0)) {
                routeLen = MatchState.removeEdgesUntil(segment);
                alertEdge = MatchState.getLastEdge();
                nextEdge = alertEdge;
            } else {
                if (angleDifference(segment.getBearing(), this.lastLocation.getBearing()) > 90) return;
                MatchState.clearRoute();
                MatchState.addRouteEdge(segment);
                alertEdge = nextEdge;
                routeLen = 1;
            }

            // Each pass appends at most one edge. The loop ends when the route reaches searchLimit
            // metres, when the tile for the next node is not loaded yet (an async request is
            // made), or when no continuation is found.
            while (MatchState.getRouteLength() < searchLimit && tile != null && nextEdge != null) {
                int nextTileX = RoadGraphTiles.lonToTileX(nextEdge.to.mercX);
                int nextTileY = RoadGraphTiles.latToTileY(nextEdge.to.mercY);
                // A tile lookup happens only when the next node lies outside the tile of the last
                // appended edge; inside it the tile already held is reused.
                if (nextTileX != startTileX || nextTileY != startTileY)
                    tile = getTile(nextTileX, nextTileY, true);
                RoadSegment candidate;
                if (tile != null) {
                    // Ramp overlays are keyed by the node id where the opposite edge ends. An
                    // existing overlay is only marked updated; a new one is built when
                    // buildGeometry returns at least 50 m of connected geometry. This runs under
                    // queueLock, which also guards the route pass at the end of this method.
                    if (MatchState.enabled) {
                        synchronized (MatchState.queueLock) {
                            if (MatchState.edgeCache != null) {
                                RoadSegment opposite = findOppositeEdge(tile, nextEdge);
                                if (opposite != null) {
                                    SameRoadRampOverlay refresh = (SameRoadRampOverlay)MatchState.edgeCache.get(opposite.to.nodeId);
                                    if (refresh != null) {
                                        refresh.markUpdated();
                                    } else {
                                        List ramp = buildGeometry(tile, opposite);
                                        if (ramp != null) {
                                            refresh = new SameRoadRampOverlay(opposite.to);
                                            refresh.setPoints(ramp);
                                            MatchState.edgeCache.put(opposite.to.nodeId, refresh);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // saveTurnDelta is the threshold a same-name contender must beat; starting at
                    // plus or minus 90 admits only contenders on one side, and each better
                    // contender tightens it.
                    float saveTurnDelta = reversed? -90f : 90f;
                    List nextList = getNextEdges(nextEdge);
                    if (nextList != null && !nextList.isEmpty()) {
                        if (nextList.size() > 1) {
                            float bearing = nextEdge.getBearing();
                            float savedDelta = 200f;
                            candidate = null;
                            RoadSegment saveTurn = null;
                            // Contenders more than 90 degrees off, or whose end node already
                            // starts a route edge and would close a loop, are ignored. Of the rest
                            // two picks are kept: saveTurn, the same-name contender with the
                            // lowest signed difference (the highest when reversed), and candidate,
                            // the one with the smallest absolute difference.
                            for (int i = 0; i < nextList.size(); i++) {
                                RoadSegment contender = (RoadSegment) nextList.get(i);
                                float deltaAngle = AlertMarker.signedAngularDifference(contender.getBearing(), bearing);
                                float deltaAngleAbs = Math.abs(deltaAngle);
                                if (!(deltaAngleAbs > 90) && !MatchState.isEdgeInIndex(contender.to.nodeId)) {
                                    // most likely turn for the side of the road traffic drives on
                                    if (NO_EDGE_ID != contender.nameHash && contender.sameNameHash(nextEdge)) {
                                        if (reversed && deltaAngle > saveTurnDelta || !reversed && deltaAngle < saveTurnDelta) {
                                            saveTurnDelta = deltaAngle;
                                            saveTurn = contender;
                                        }
                                    }
                                    // straightest continuation
                                    if (deltaAngleAbs < savedDelta) {
                                        candidate = contender;
                                        savedDelta = deltaAngleAbs;
                                    }
                                }
                            }
                            // A current edge with a real name prefers the same-name pick; failing
                            // that, the straightest pick must lie within 45 degrees. Example: a
                            // +10 degree contender with another name and a -30 one with the same
                            // name give the -30 one; with only a +60 contender the route ends
                            // here. A NO_EDGE_ID current edge keeps the straightest pick at any
                            // angle up to 90.
                            if (NO_EDGE_ID != nextEdge.nameHash) {
                                if (saveTurn != null) candidate = saveTurn;
                                else if (!(savedDelta <= 45)) candidate = null;
                            }
                        } else {
                            // A single continuation is taken at any angle unless its end node
                            // already starts a route edge.
                            candidate = (RoadSegment)nextList.get(0);
                            if (MatchState.isEdgeInIndex(candidate.to.nodeId)) candidate = null;
                        }
                    }
                    else {
                        // dead end
                        nextEdge.alerted = true;
                        candidate = null;
                    }
                } else {
                    candidate = null;
                }
                if (candidate != null) {
                    // addRouteEdge refuses an edge ending at a node that already starts a route
                    // edge, which ends the walk instead of letting it loop.
                    if (!MatchState.addRouteEdge(candidate)) break;
                    routeLen++;
                    nextEdge = candidate;
                    alertEdge = nextEdge;
                    startTileY = nextTileY;
                    startTileX = nextTileX;
                } else {
                    // at a dead end, look for an unconnected segment continuing in the same direction
                    if ((MatchState.getRouteLength() < searchLimit) && alertEdge != null && alertEdge.alerted && !alertEdge.announced) {
                        float bearing = alertEdge.getBearing();
                        double radius = 75.0;
                        LatLng lookAhead = GeoDistance.offsetPoint(alertEdge.to.toLatLng(), radius, bearing);
                        Tile2 bearTile = getTileAt(lookAhead, true);
                        if (bearTile != null) {
                            ArrayList edges = bearTile.edgesInBounds(new GeoBox(lookAhead, radius));
                            float nearestDistance = 500f;
                            for (int i = 0; i < edges.size(); i++) {
                                RoadSegment edge = (RoadSegment)edges.get(i);
                                if (!alertEdge.sharesEndpoint(edge) && !alertEdge.sameEndpoints(edge) && angleDifference(bearing, edge.getBearing()) < 15f
                                        && angleDifference(bearing, (float)GeoDistance.distanceBetween(alertEdge.to.toLatLng(), edge.from.toLatLng())) < 30f) {
                                    float distance = alertEdge.to.planarDistanceToNode(edge.from);
                                    if (distance < nearestDistance) {
                                        candidate = edge;
                                        nearestDistance = distance;
                                    }
                                }
                            }
                            if (candidate == null) {
                                alertEdge.announced = true;
                                break;
                            }
                            if (!MatchState.addRouteEdge(candidate)) break;
                            routeLen++;
                        }
                    }
                    // After a bridge, alertEdge still names the dead-end edge while the walk
                    // continues from the bridged edge; a null candidate ends the loop.
                    nextEdge = candidate;
                }
            }

            // only if we actually added stuff...
            if (routeLen > 0) {
                MatchState.lastMatchTime = JBV1Util.getElapsedRealtime();
                MatchState.rebuildRouteArea();
            }

            // The tile at the end of alertEdge is requested in the background when it differs from
            // the last tile walked, so the next pass finds it loaded.
            if (alertEdge != null) {
                // preload the tile at the end of the route
                int endTileX = RoadGraphTiles.lonToTileX(alertEdge.to.mercX);
                int endTileY = RoadGraphTiles.latToTileY(alertEdge.to.mercY);
                if (endTileX != startTileX || endTileY != startTileY)
                    getTile(endTileX, endTileY, true);
            }

            synchronized(MatchState.queueLock) {
                List route = MatchState.getRoute();
                if (!route.isEmpty()) {
                    boolean hasEdgeCache = MatchState.edgeCache != null;
                    RoadGraphTiles.RoadSegment prevRoute = null;
                    for (int i = 0; i < route.size(); i++) {
                        RoadGraphTiles.RoadSegment routeEdge = (RoadGraphTiles.RoadSegment) route.get(i);
                        try {
                            // a short run of low speed limit segments inside a faster road is treated as bad data
                            if (NO_EDGE_ID != routeEdge.nameHash && routeEdge.getSpeedMph() < 30 && prevRoute != null && prevRoute.sharesEndpoint(routeEdge) && prevRoute.getSpeedMph() > 35) {
                                float anomalySize = routeEdge.getLength();
                                int labelSpeed = routeEdge.getSpeedMph();
                                int label = i;
                                boolean bounded = false;
                                for (int ii = i + 1; ii < route.size(); ii++) {
                                    RoadGraphTiles.RoadSegment nextRoute = (RoadGraphTiles.RoadSegment) route.get(ii);
                                    if (!prevRoute.sharesEndpoint(nextRoute)) break;
                                    int speed = nextRoute.getSpeedMph();
                                    if (speed == labelSpeed) {
                                        anomalySize += nextRoute.getLength();
                                        label = ii;
                                        continue;
                                    }
                                    bounded = true;
                                    if (speed != prevRoute.getSpeedMph()) {
                                        anomalySize = 0; // some other speed is in play here, leave this one be
                                    }
                                    break;
                                }
                                // A corrected run must be bounded or consist of edge i alone, and
                                // a run of several edges must total under 400 m. A single-edge run
                                // is corrected at any length, even with no edge after it. Example:
                                // two 25 mph edges totalling 500 m between 45 mph edges are only
                                // logged.
                                if ((bounded || i == label) && anomalySize > 0) {
                                    if (!(anomalySize < 400) && i != label) {
                                        Log.d("MapMatcher", "lookAhead: speed limit anomaly too long: " + Math.round(anomalySize) + " meters");
                                    } else {
                                        Log.d("MapMatcher", "lookAhead: speed limit anomaly of length " + Math.round(anomalySize) + " meters");
                                        for (int ii = i; ii <= label; ii++) {
                                            RoadGraphTiles.RoadSegment anomaly = (RoadGraphTiles.RoadSegment) route.get(ii);
                                            Log.d("MapMatcher", "lookAhead: correcting segment speed limit from " + anomaly.getSpeedMph() + " to " + prevRoute.getSpeedMph());
                                            // The limit is copied in kph from the preceding edge
                                            // and changes the shared segment; prevRoute later
                                            // becomes the corrected edge, so later checks compare
                                            // against the new value.
                                            anomaly.setSpeedKph(prevRoute.getSpeedKph());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MapMatcher", "lookAhead speed limit analysis error", e);
                        }
                        // Overlays keyed by a route edge's end node keep being marked updated
                        // while that node stays on the route.
                        if (hasEdgeCache) {
                            SameRoadRampOverlay edgeCacheEntry = (SameRoadRampOverlay)MatchState.edgeCache.get(routeEdge.to.nodeId);
                            if (edgeCacheEntry != null) edgeCacheEntry.markUpdated();
                        }
                        prevRoute = routeEdge;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MapMatcher", "lookAhead error", e);
        }

    }

    /** check whether destination can be reached from start within two steps shorter than maxDistance */
    private boolean hasRouteBetween(RoadSegment start, RoadSegment destination, float maxDistance) {
        // The direct case is destination starting where start ends, excluding an edge leading
        // straight back to start's start node. Otherwise up to two hops are walked over
        // currentTile's forward edges only, each hop shorter than maxDistance and both together
        // shorter, looking for a hop that ends at destination's start node. Example with 200 m:
        // start, a 120 m edge, then a 70 m edge ending at destination.from totals 190 m and gives
        // true; a 150 m second hop gives false.
        if (destination.from.nodeId == start.to.nodeId && destination.to.nodeId != start.from.nodeId) return true;
        RoadSegment next = null;
        boolean detected = false;
        try {
            List starts = edgesFrom(currentTile, start);
            if (starts != null && !starts.isEmpty()) {
                List secondLevel = new ArrayList(starts.size());
                for (int i = 0; i < starts.size(); i++) {
                    next = (RoadSegment) starts.get(i);
                    if (next.getLength() < maxDistance) {
                        // detect direct connection, if there are no direct connections, save to search further
                        if (next.to.nodeId == destination.from.nodeId) {
                            detected = true;
                            break;
                        } else
                            secondLevel.add(next);
                    }
                }
                if (!detected) {
                    // try 2nd level walking along edges less than maxDistance in total length
                    for (int i = 0; i < secondLevel.size(); i++) {
                        next = (RoadSegment) secondLevel.get(i);
                        List fromNexts = edgesFrom(currentTile, next);
                        if (fromNexts == null || fromNexts.isEmpty()) continue;
                        for (int ii = 0; ii < fromNexts.size(); ii++) {
                            RoadSegment fromNext = (RoadSegment) fromNexts.get(ii);
                            if ((fromNext.getLength() + next.getLength()) < maxDistance) {
                                if (fromNext.to.nodeId == destination.from.nodeId) {
                                    detected = true;
                                    break;
                                }
                            }
                        }
                        if (detected) break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MapMatcher", "routeBetween", e);
        }
        return detected;
    }

    // static helpers --------------------------------------------------------------------------------

    static void setSearchLimit(float value) { MapMatcher.searchLimit = value; }

    static float toRadians(float degrees) {
        // Uses pi truncated to 3.141592, so 180 degrees gives 3.141592 and 90 gives about 1.5708.
        return (degrees / 180.0f) * 3.141592f;
    }

    /** convert difference between two angles to absolute degrees of difference */
    private float angleDifference(float angle1, float angle2) {
        // Folds the difference into 0 to 180 for inputs between 0 and 360. Example: 350 and 10
        // give 340, folded to 20.
        float difference = Math.abs(angle1 - angle2);
        return difference > 180 ? 360 - difference : difference;
    }

    // match location logic -------------------------------------------------------------------------------------

    /** find next match candidates by using feedback from previous locations */
    private void matchLocation(Location location) {

        // The radius starts at four times the reported accuracy with a 20 m floor and doubles
        // while nothing is found, up to the local 60 m cap, which is separate from the static
        // searchLimit. Example: accuracy 3 m gives 12, raised to 20, then 40, then 60. Accuracy 20
        // m gives 80, already above 60, so only one search is made.
        float searchDistance = location.getAccuracy() * 4;
        if (searchDistance < 20f) searchDistance = 20f;
        float searchLimit = 60f;
        List candidates = findNearbyEdges(location, searchDistance);
        while (candidates.isEmpty() && searchDistance < searchLimit) {
            searchDistance = searchDistance * 2;
            if (searchDistance > searchLimit) searchDistance = searchLimit;
            candidates = findNearbyEdges(location, searchDistance);
        }
        // With no edges nearby, the first failing fix after a match only drops the prior and keeps
        // the current edge. A further failure keeps the current edge only if the fix is within 20
        // m of it, heads within 45 degrees of it and is no farther from its start node than its
        // length; otherwise the edge and the whole route are cleared.
        if (candidates.isEmpty()) {
            Log.e("MapMatcher", "no edges in vicinity of location " + location.getLatitude() + ", " + location.getLongitude());
            if (currentTile != null) {
                Log.e("MapMatcher", "tile " + currentTile.getKey() + ": " + currentTile.getForwardEdges().size() + " edges but none in vicinity");
                if (showTiles && currentTile.polygon != null) setTileHighlight(currentTile, true);
            }
            if (previousEdges == null) {
                // keep the current edge if the location still fits it
                if (currentEdge != null && currentEdge.distanceToLocation(location) < 20f && angleDifference(currentEdge.getBearing(), location.getBearing()) < 45f && currentEdge.from.planarDistanceToLocation(location) < currentEdge.getLength())
                    return;
                currentEdge = null;
                MatchState.clearRoute();
            } else
                previousEdges = null;
            return;
        }
        float bestWeight = 0f;
        RoadSegment bestEdge = null;
        // penalize candidates whose heading differs from the location bearing
        float locationBearing = location.getBearing();
        // Adds a heading penalty to the distance edgesNear stored: 10 times the difference in
        // radians minus 10, with the sum clamped at 0. A 0 degree difference subtracts 10 m, about
        // 57 degrees adds nothing, 90 adds 5.7 and 180 adds 21.4.
        for (int i = 0; i < candidates.size(); i++) {
            RoadSegment edge = (RoadSegment) candidates.get(i);
            float edgeHeading = edge.getBearing();
            float angleDelta = toRadians(angleDifference(edgeHeading, locationBearing)) * 10f - 10f;
            edge.cachedDelta += angleDelta;
            if (edge.cachedDelta < 0) edge.cachedDelta = 0f;
        }
        float weights = 0;
        // now eliminate candidates that are too far over our distance threshold and set match weights
        for (Iterator iterator = candidates.iterator(); iterator.hasNext(); ) {
            RoadSegment edge = (RoadSegment) iterator.next();
            if (edge.cachedDelta > searchDistance) {
                iterator.remove();
            } else {
                edge.offsetLat = searchDistance + 1f - edge.cachedDelta;
                weights += edge.offsetLat;
            }
        }
        // no more nearby candidates found, abort
        if (candidates.isEmpty() || weights == 0f) {
            Log.w("MapMatcher", "no edges remain, offroading?");
            if (previousEdges == null) currentEdge = null;
            else previousEdges = null;
            return;
        }
        for (int i = 0; i < candidates.size(); i++) {
            RoadSegment edge = (RoadSegment) candidates.get(i);
            edge.offsetLon = edge.offsetLat / weights;
        }
        // With a prior, each candidate takes the best over previous candidates of prev.biasB times
        // its share times a factor. The factor is 1 for an equal nameHash (0.85 when the
        // candidate's is NO_EDGE_ID), 0.8 when hasRouteBetween finds a path within 200 m to a
        // named candidate, and 0.01 otherwise. These fields live on the shared segment objects.
        if (previousEdges != null) {
            float total = 0f;
            for (int i = 0; i < candidates.size(); i++) {
                RoadSegment edge = (RoadSegment) candidates.get(i);
                edge.biasA = 0;
                for (int ii = 0; ii < previousEdges.size(); ii++) {
                    RoadSegment prev = (RoadSegment) previousEdges.get(ii);
                    float addBias;
                    if (edge.sameNameHash(prev)) addBias = edge.nameHash != NO_EDGE_ID? 1f : 0.85f;
                    else if (hasRouteBetween(prev, edge, 200f)) addBias = edge.nameHash != NO_EDGE_ID? 0.8f : 0.4f - Math.min(toRadians(angleDifference(prev.getBearing(), edge.getBearing())) * 0.6366199f, 0.395f);
                    else addBias = 0.01f;
                    addBias = prev.biasB * edge.offsetLon * addBias;
                    if (addBias > edge.biasA)
                        edge.biasA = addBias;
                }
                total += edge.biasA;
            }
            // normalize bias and pick the best candidate
            for (int i = 0; i < candidates.size(); i++) {
                RoadSegment edge = (RoadSegment) candidates.get(i);
                edge.biasB = total > 0f ? edge.biasA / total : 0f;
                if (edge.biasB > bestWeight) { bestWeight = edge.biasB; bestEdge = edge; }
            }
            currentEdge = bestEdge;
        } else {
            // Without a prior the share alone decides, and it seeds biasB for the next fix.
            for (int i = 0; i < candidates.size(); i++) {
                RoadSegment edge = (RoadSegment) candidates.get(i);
                edge.biasB = edge.offsetLon;
                if (edge.biasB > bestWeight) { bestWeight = edge.biasB; bestEdge = edge; }
            }
            currentEdge = bestEdge;
        }

        // ensure the tile of the next node is loaded as well
        if (currentEdge != null) {
            try {
                getTile(RoadGraphTiles.lonToTileX(currentEdge.to.mercX), RoadGraphTiles.latToTileY(currentEdge.to.mercY), true);
            } catch (Exception e) {
                Log.e("MapMatcher", "error grabbing tile for next node outside of current tile", e);
            }
        } else
            Log.e("MapMatcher", "currentEdge is null");

        MatchState.setLastMatched(currentEdge);
        previousEdges = candidates;
    }

    /** walk forward along the straightest named segments until distance is covered */
    RoadSegment walkForward(RoadSegment edge, float distance) {
        // Starts from the given edge's length and keeps stepping to the named successor with the
        // smallest bearing change up to 90 degrees until the walked total reaches distance. It
        // returns the edge reached, the current edge when getNextEdges gives nothing, or null when
        // successors exist but none is named within 90 degrees. Example with distance 80: a 30 m
        // branch followed by a 60 m edge returns the 60 m edge after 90 m.
        float travelled = edge.getLength();
        while (travelled < distance && edge != null) {
            List nextList = getNextEdges(edge);
            if (nextList == null || nextList.isEmpty()) break;
            float bearing = edge.getBearing();
            RoadSegment nextEdge = null;
            float savedDelta = 200;
            for (int i = 0; i < nextList.size(); i++) {
                RoadSegment contender = (RoadSegment) nextList.get(i);
                if (NO_EDGE_ID == contender.nameHash) continue;
                float contenderHeading = contender.getBearing();
                float deltaAngle = Math.abs(AlertMarker.signedAngularDifference(contenderHeading, bearing));
                if (!(deltaAngle > 90) && deltaAngle < savedDelta) {
                    savedDelta = deltaAngle;
                    nextEdge = contender;
                }
            }
            edge = nextEdge;
            if (edge != null) travelled += edge.getLength();
        }
        return edge;
    }

    /** compute turn options along the route ahead of the given edge */
    void updateTurnHints(Location location, RoadSegment edge) {
        try {
            List route = MatchState.getRoute();
            if (route != null && !route.isEmpty()) {
                int index = 0;
                boolean started = false;
                float distance = 0f;
                float forwardDistance = 0f;
                float rightDistance = 0f;
                float backDistance = 0f;
                float leftDistance = 0f;
                float forwardAngle = 0f;
                float rightAngle = 0f;
                float backAngle = 0f;
                float leftAngle = 0f;
                RoadSegment forwardEdge = null;
                RoadSegment rightEdge = null;
                RoadSegment backEdge = null;
                RoadSegment leftEdge = null;
                while (index < route.size()) {
                    RoadSegment routeEdge = (RoadSegment) route.get(index);
                    // Route edges before the one matching edge are skipped. The first distance is
                    // the gap from the fix to that edge's end minus one second of travel (20 m/s
                    // when no speed is reported); if it is under two seconds of travel and more
                    // edges follow, that junction is too close and the next is used. Example at 20
                    // m/s with 50 m to go: 30 is under 40, so the next junction is examined at 30
                    // plus its edge length.
                    if (started) {
                        distance += routeEdge.getLength();
                    } else {
                        if (!routeEdge.sameEndpoints(edge)) {
                            index++;
                            continue;
                        }
                        float speed = location.hasSpeed() ? location.getSpeed() : 20f;
                        distance = routeEdge.to.planarDistanceToLocation(location) - speed;
                        started = true;
                        if (distance < speed * 2f && index < route.size() - 1) {
                            index++;
                            continue;
                        }
                    }
                    // Branches come from the cached tile of the junction node only; a tile not in
                    // the cache gives no branches here.
                    String key = RoadGraphTiles.tileKey(RoadGraphTiles.lonToTileX(routeEdge.to.mercX), RoadGraphTiles.latToTileY(routeEdge.to.mercY));
                    Tile2 branchTile;
                    synchronized (tileCache) { branchTile = (Tile2) tileCache.get(key); }
                    List branches = edgesFrom(branchTile, routeEdge);
                    if (branches != null && !branches.isEmpty()) {
                        RoadSegment nextRouteEdge = index < route.size() - 1 ? (RoadSegment) route.get(index + 1) : null;
                        for (Object branchObj : branches) {
                            RoadSegment branch = (RoadSegment) branchObj;
                            // Branches on the route are skipped. A NO_EDGE_ID branch is followed
                            // to its first named segment, dropped if that has the route edge's
                            // name hash; a differently named branch under 40 m is extended about
                            // 80 m with walkForward; a same-name branch is dropped. The turn angle
                            // still uses the bearing of the branch leaving the junction, taken
                            // before these substitutions.
                            if (MatchState.isOnRoute(branch, 0f)) continue;
                            float branchBearing = branch.getBearing();
                            float routeBearing = nextRouteEdge != null ? nextRouteEdge.getBearing() : routeEdge.getBearing();
                            if (NO_EDGE_ID == branch.nameHash) {
                                // follow unnamed connectors to the next named segment
                                branch = findSegmentAhead(branch, new float[]{0f});
                                if (branch != null && branch.nameHash == routeEdge.nameHash) branch = null;
                            } else if (branch.nameHash != routeEdge.nameHash) {
                                if (branch.getLength() < 40f) {
                                    RoadSegment further = walkForward(branch, 80f);
                                    if (further != null) branch = further;
                                }
                            } else {
                                branch = null;
                            }
                            if (branch == null) continue;
                            float turnAngle = AlertMarker.signedAngularDifference(branchBearing, routeBearing);
                            // A branch whose name equals the route edge's name must turn less than
                            // 99 degrees, others less than 150. Negative angles fill forwardEdge
                            // then backEdge, others rightEdge then leftEdge; the second slot of a
                            // pair needs a different name hash or a start more than 75 m from the
                            // first, so one road seen twice does not fill both.
                            if (Math.abs(turnAngle) < (branch.name.equals(routeEdge.name) ? 99f : 150f)) {
                                if (turnAngle < 0f) {
                                    if (forwardEdge == null) {
                                        forwardEdge = branch;
                                        forwardAngle = turnAngle;
                                        forwardDistance = distance;
                                    } else if (backEdge == null && (forwardEdge.nameHash != branch.nameHash || forwardEdge.from.planarDistanceToNode(branch.from) > 75f)) {
                                        backEdge = branch;
                                        backAngle = turnAngle;
                                        backDistance = distance;
                                    }
                                } else if (rightEdge == null) {
                                    rightEdge = branch;
                                    rightAngle = turnAngle;
                                    rightDistance = distance;
                                } else if (leftEdge == null && (rightEdge.nameHash != branch.nameHash || rightEdge.from.planarDistanceToNode(branch.from) > 75f)) {
                                    leftEdge = branch;
                                    leftAngle = turnAngle;
                                    leftDistance = distance;
                                }
                            }
                        }
                    }
                    // The scan moves to the next junction until all four slots are filled or the
                    // accumulated distance passes 800 m.
                    if ((forwardEdge == null || rightEdge == null || backEdge == null || leftEdge == null) && !(distance > 800f)) {
                        index++;
                        continue;
                    }
                    break;
                }
                // Each filled slot publishes its branch name, distance and angle; an empty slot
                // publishes a null name and leaves its old distance and angle in place.
                if (forwardEdge != null) {
                    MatchState.forwardEdgeId = forwardEdge.name;
                    MatchState.forwardDistance = forwardDistance;
                    MatchState.forwardAngle = forwardAngle;
                } else
                    MatchState.forwardEdgeId = null;
                if (rightEdge != null) {
                    MatchState.rightEdgeId = rightEdge.name;
                    MatchState.rightDistance = rightDistance;
                    MatchState.rightAngle = rightAngle;
                } else
                    MatchState.rightEdgeId = null;
                if (backEdge != null) {
                    MatchState.backEdgeId = backEdge.name;
                    MatchState.backDistance = backDistance;
                    MatchState.backAngle = backAngle;
                } else
                    MatchState.backEdgeId = null;
                if (leftEdge != null) {
                    MatchState.leftEdgeId = leftEdge.name;
                    MatchState.leftDistance = leftDistance;
                    MatchState.leftAngle = leftAngle;
                } else
                    MatchState.leftEdgeId = null;
            } else {
                MatchState.forwardEdgeId = null;
                MatchState.rightEdgeId = null;
                MatchState.backEdgeId = null;
                MatchState.leftEdgeId = null;
            }
            this.matchedEdge = edge;
            return;
        } catch (Exception | OutOfMemoryError e) {
            Log.e("MapMatcher", "error", e);
        }
        // Reached only after an exception or OutOfMemoryError: every hint is cleared and
        // matchedEdge reset.
        MatchState.forwardEdgeId = null;
        MatchState.rightEdgeId = null;
        MatchState.backEdgeId = null;
        MatchState.leftEdgeId = null;
        this.matchedEdge = null;
    }

    // edge traversal --------------------------------------------------------------------------------

    /** follow connections until a named segment is found */
    RoadSegment findSegmentAhead(RoadSegment edgeFrom, float[] indexDistanceOut) {
        // Walks forward up to 800 m, returning the first successor with a real name and writing
        // the distance walked before it into indexDistanceOut[0]. When every successor at a node
        // is NO_EDGE_ID, the walk continues from the last one listed and other branches are not
        // explored. Null comes back when a node has no successors or 800 m is passed.
        for (float distanceWalked = edgeFrom.getLength(); distanceWalked < 800; distanceWalked += edgeFrom.getLength()) {
            List nextList = getNextEdges(edgeFrom);
            if (nextList == null || nextList.isEmpty()) break;
            for (Iterator it = nextList.iterator(); it.hasNext();) {
                edgeFrom = (RoadSegment) it.next();
                if (edgeFrom.nameHash != NO_EDGE_ID) {
                    indexDistanceOut[0] = distanceWalked;
                    return edgeFrom;
                }
            }
        }
        return null;
    }

    /** find an unnamed reverse edge ending at the end of the specified edge */
    RoadSegment findOppositeEdge(Tile2 tile, RoadSegment edge) {
        // Only named edges get an opposite. Among edges entering edge's end node, it returns the
        // first NO_EDGE_ID one whose endpoints differ from edge's and whose bearing is within 45
        // degrees of it. Touching lastUsedMs keeps the tile from being trimmed while in use.
        if (tile == null || edge == null || edge.nameHash == NO_EDGE_ID) return null;
        tile.lastUsedMs = JBV1Util.getElapsedRealtime();
        Object[] reverseEdges = tile.getReverseEdges().get(edge.to.nodeId).toArray();
        for (Object revEdgeFromObj : reverseEdges) {
            RoadSegment revEdgeFrom = (RoadSegment) revEdgeFromObj;
            if (!revEdgeFrom.sameEndpoints(edge) && revEdgeFrom.nameHash == NO_EDGE_ID
                    && angleDifference(revEdgeFrom.getBearing(), edge.getBearing()) < 45f) {
                return revEdgeFrom;
            }
        }
        return null;
    }

    /** fetch next road segments from given edge */
    List getNextEdges(RoadSegment edge) {
        // Requests the tile of the edge's end node asynchronously, so null means that tile is not
        // loaded yet or the node has no outgoing edges. Successors leading straight back to the
        // edge's start node are left out, so a U-turn never counts as a continuation and the
        // result can be empty.
        int tileX = RoadGraphTiles.lonToTileX(edge.to.mercX);
        int tileY = RoadGraphTiles.latToTileY(edge.to.mercY);
        Tile2 tile = getTile(tileX, tileY, true);
        if (tile != null) {
            tile.lastUsedMs = JBV1Util.getElapsedRealtime();
            Object[] segmentArray = tile.getForwardEdges().get(edge.to.nodeId).toArray();
            if (segmentArray.length > 0) {
                List result = new ArrayList(segmentArray.length);
                for (int i = 0; i < segmentArray.length; i++) {
                    RoadSegment segment = (RoadSegment) segmentArray[i];
                    if (segment.to.nodeId != edge.from.nodeId) result.add(segment);
                }
                return result;
            }
        }
        return null;
    }

    RoadSegment getCurrentEdge() {
        return currentEdge;
    }

    /** fetch next road segments from given edge within the given tile */
    List edgesFrom(Tile2 tile, RoadSegment edge) {
        // Same successor rule as getNextEdges but on a given tile with no loading, which keeps
        // hasRouteBetween inside currentTile and updateTurnHints on cached tiles only.
        if (tile == null || edge == null) return null;
        tile.lastUsedMs = JBV1Util.getElapsedRealtime();
        Object[] segmentArray = tile.getForwardEdges().get(edge.to.nodeId).toArray();
        if (segmentArray.length > 0) {
            List result = new ArrayList(segmentArray.length);
            for (int i = 0, length = segmentArray.length; i < length; i++) {
                RoadSegment segment = (RoadSegment) segmentArray[i];
                if (segment.to.nodeId != edge.from.nodeId) result.add(segment);
            }
            return result;
        }
        return null;
    }

    // edge searching --------------------------------------------------------------------------------

    /** collect candidate edges near a location from the current and neighbouring tiles */
    List findNearbyEdges(Location location, float searchDistance) {
        // Neighbour tiles are requested asynchronously, so only those already loaded add
        // candidates; diagonal tiles are searched only when the current tile and its four
        // neighbours gave nothing. Each returned segment carries its distance in cachedDelta from
        // edgesNear.
        List candidates = new ArrayList();
        if (currentTile == null || location == null) return candidates;
        candidates = nearbyEdgesInTile(currentTile, location, searchDistance);
        int x = currentTile.getX();
        int y = currentTile.getY();
        Tile2 south = getTile(x, y - 1, true);
        Tile2 east = getTile(x + 1, y, true);
        Tile2 north = getTile(x, y + 1, true);
        Tile2 west = getTile(x - 1, y, true);
        candidates.addAll(nearbyEdgesInTile(south, location, searchDistance));
        candidates.addAll(nearbyEdgesInTile(east, location, searchDistance));
        candidates.addAll(nearbyEdgesInTile(north, location, searchDistance));
        candidates.addAll(nearbyEdgesInTile(west, location, searchDistance));

        // pick up diagonals if nothing was found so far
        if (candidates.isEmpty()) {
            Tile2 southEast = getTile(x + 1, y - 1, true);
            Tile2 eastNorth = getTile(x + 1, y + 1, true);
            Tile2 westNorth = getTile(x - 1, y + 1, true);
            Tile2 westSouth = getTile(x - 1, y - 1, true);
            candidates.addAll(nearbyEdgesInTile(southEast, location, searchDistance));
            candidates.addAll(nearbyEdgesInTile(eastNorth, location, searchDistance));
            candidates.addAll(nearbyEdgesInTile(westNorth, location, searchDistance));
            candidates.addAll(nearbyEdgesInTile(westSouth, location, searchDistance));
        }
        return candidates;
    }

    List nearbyEdgesInTile(Tile2 tile, Location location, float searchDistance) {
        return edgesNear(tile, location, searchDistance);
    }

    /** walk backward along unnamed single connections and collect the ramp geometry */
    List buildGeometry(Tile2 tile, RoadSegment segment) {
        // Walks backward from segment through nodes entered by exactly one edge, while that edge
        // is NO_EDGE_ID, has endpoints different from the current one and bears within 120 degrees
        // of the start; a sharper bend returns null. Points run from segment's end backward, the
        // walk stops past 400 m, and under 50 m returns null. Example: a 30 m segment alone gives
        // null; with a 40 m predecessor its 70 m of points are returned.
        if (tile == null || segment == null) return null;
        tile.lastUsedMs = JBV1Util.getElapsedRealtime();
        List points = new ArrayList();
        points.add(segment.to.toLatLng());
        points.add(segment.from.toLatLng());
        float startBearing = segment.getBearing();
        float angle;
        float length = segment.getLength();
        while (length < 400) {
            Object[] segmentArray = tile.getReverseEdges().get(segment.from.nodeId).toArray();
            if (segmentArray.length != 1) break;
            boolean done = false;
            for (int i = 0; i < segmentArray.length; i++) {
                RoadSegment service = (RoadSegment)segmentArray[i];
                if (service.sameEndpoints(segment) || service.nameHash != NO_EDGE_ID) continue;
                angle = angleDifference(service.getBearing(), startBearing);
                if (angle > 120) return null;
                LatLng from = service.from.toLatLng();
                length += service.getLength();
                points.add(from);
                segment = service;
                done = true;
                break;
            }
            if (!done) break;
        }
        if (length >= 50)
            return points;
        return null;
    }

    int getSpeedLimit(boolean useMph) {
        try {
            // Returns 0 when no edge is matched or reading the limit throws.
            if (currentEdge != null) return useMph ? currentEdge.getSpeedMph() : currentEdge.getSpeedKph();
        } catch (Exception ignored) {}
        return 0;
    }

    boolean isNewLocation(Location location) {
        // Compares references, so a new Location object with equal contents counts as new, unlike
        // the equals check in setLocation.
        return location != null && lastLocation != location;
    }

    /** decide whether a marker matched to the given route edge really belongs to it */
    boolean acceptsCandidate(AlertMarker match, RoadSegment edge, float distance, int side, float maxDistance) {
        // The nearest segment to the marker within its search box, in the tile under it, is
        // computed once and cached on the marker, with -1 marking it unknown. With a side and
        // speedValues, the route edge wins if it is no farther than the closest segment aligned
        // with it (within 30 degrees, or beyond 150 when side is 2) or is that same directed
        // segment.
        LatLng position = match.position;
        Tile2 tile = getTileAt(position, true);
        RoadSegment closestEdge = null;
        if (tile != null) {
            if (match.searchBox == null) match.searchBox = new GeoBox(match.position, maxDistance);
            ArrayList edges = tile.edgesInBounds(match.searchBox);
            float closestDistance = 999f;
            if (match.nearestDistance == -1f) {
                RoadSegment nearestEdge = null;
                float nearestDistance = 999f;
                for (int i = 0; i < edges.size(); i++) {
                    RoadSegment candidate = (RoadSegment) edges.get(i);
                    float candidateDistance = candidate.distanceToLatLng(match.position);
                    if (candidateDistance < nearestDistance) {
                        nearestEdge = candidate;
                        nearestDistance = candidateDistance;
                    }
                }
                match.nearestEdge = nearestEdge;
                match.nearestDistance = nearestDistance;
            }
            if (side != 0 && match.speedValues != null) {
                float bearing = edge.getBearing();
                for (int i = 0; i < edges.size(); i++) {
                    RoadSegment candidate = (RoadSegment) edges.get(i);
                    float dif = AlertMarker.angularDifference(candidate.getBearing(), bearing);
                    if (dif < 30f || side == 2 && dif > 150f) {
                        float candidateDistance = candidate.distanceToLatLng(match.position);
                        if (candidateDistance < closestDistance) {
                            closestEdge = candidate;
                            closestDistance = candidateDistance;
                        }
                    }
                }
                return distance <= closestDistance || edge.sameDirectedEndpoints(closestEdge);
            }
            // Without a side, acceptance needs the route edge to be no farther than the nearest
            // segment, be it, share an endpoint with it, or match its name while it lies within
            // maxDistance. A rejection, or a tile still loading, clears the cached nearest segment
            // so it is computed again next time. Example: route edge 12 m away, an unrelated
            // segment 8 m away: rejected.
            if (distance <= match.nearestDistance) return true;
            if (edge.sameDirectedEndpoints(match.nearestEdge)) return true;
            if (edge.sharesEndpoint(match.nearestEdge)) return true;
            if (edge.matchesName(match.nearestEdge)) return match.nearestDistance < maxDistance;
        }
        match.nearestEdge = null;
        match.nearestDistance = -1f;
        return false;
    }

    /** decide whether an alert matched to the given route edge really belongs to it */
    boolean acceptsCandidateNav(MapAlert alert, RoadSegment edge, float distance, float maxDistance) {
        // Same cached nearest-segment test as acceptsCandidate without the side and name rules:
        // accepted when the route edge is no farther than the nearest segment or is that directed
        // segment.
        LatLng position = alert.position;
        Tile2 tile = getTileAt(position, true);
        RoadSegment nearestEdge = null;
        if (tile != null) {
            if (alert.searchBox == null) alert.searchBox = new GeoBox(alert.position, maxDistance);
            ArrayList edges = tile.edgesInBounds(alert.searchBox);
            if (alert.nearestDistance == -1f) {
                float nearestDistance = 999f;
                for (int i = 0; i < edges.size(); i++) {
                    RoadSegment candidate = (RoadSegment) edges.get(i);
                    float candidateDistance = candidate.distanceToLatLng(alert.position);
                    if (candidateDistance < nearestDistance) {
                        nearestEdge = candidate;
                        nearestDistance = candidateDistance;
                    }
                }
                alert.nearestEdge = nearestEdge;
                alert.nearestDistance = nearestDistance;
            }
            return distance <= alert.nearestDistance || edge.sameDirectedEndpoints(alert.nearestEdge);
        }
        alert.nearestEdge = null;
        alert.nearestDistance = -1f;
        return false;
    }

    /** cached state from last check */
    abstract static class MatchState {

        /**
         * Published by updateTurnHints: name, distance along the route in metres and signed turn
         * angle for up to two branches on each side.
         */
        static String forwardEdgeId;
        static float forwardDistance;
        static float forwardAngle;
        static String rightEdgeId;
        static float rightDistance;
        static float rightAngle;
        static String backEdgeId;
        static float backDistance;
        static float backAngle;
        static String leftEdgeId;
        static float leftDistance;
        static float leftAngle;

        /**
         * Dash patterns for the three route-line styles, chosen through the select methods; null
         * selects no pattern.
         */
        private static List routeEdgesNormal;
        private static List routeEdgesWarn;
        private static List routeEdgesAlert;
        private static int normalColor = 0xa000c000;
        private static int warnColor = 0xa0e00000;
        private static int alertColor = 0xa0e87400;
        private static int normalLabelColor = JBV1Util.DP_8_B;
        private static int warnLabelColor = JBV1Util.DP_8_B;
        private static int alertLabelColor = JBV1Util.DP_8_B;
        private static int normalLabelColorAlt = JBV1Util.DEFAULT_COLOR;
        private static int warnLabelColorAlt = JBV1Util.DEFAULT_COLOR;
        private static int alertLabelColorAlt = JBV1Util.DEFAULT_COLOR;
        /**
         * addRouteEdge checks new edges' end nodes against these start-node keys to stop the route
         * looping back. removeEdgesUntil leaves entries in place, so nodes already passed stay
         * blocked until clearRoute.
         */
        private static LongSparseArray<RoadGraphTiles.RoadSegment> edgeIndex; // route edges keyed by start node
        private static List<RoadGraphTiles.RoadSegment> route; // a list of edges we expect to travel
        /**
         * Passed edges, oldest first, trimmed to about trailLimit metres by addRecentEdge.
         */
        private static List<RoadGraphTiles.RoadSegment> recentEdges;
        /**
         * The edge matchLocation picked for the latest fix; the distance scans re-measure from the
         * user's position when they reach it, the matchers only when the car heading agrees.
         */
        private static RoadGraphTiles.RoadSegment lastMatched;
        private static float routeLength;
        private static float recentLength;
        static long lastMatchTime;
        private static GeoBox routeArea;
        /**
         * queueLock guards edgeCache updates and the speed pass in lookAhead; tileLock guards
         * routeArea.
         */
        static final Object queueLock = new Object();
        static final Object tileLock = new Object();
        /**
         * Instance whose acceptsCandidate methods matchVehicle and matchNav call; resetAll sets it
         * to null.
         */
        static MapMatcher matcher;

        private static boolean enabled = true;
        /**
         * Ramp overlays keyed by node id, built in lookAhead while enabled; null stops them being
         * built.
         */
        static HashMap edgeCache = null;

        static void setEnabled(boolean state) { enabled = state; }
        static void setNormalColor(int color) { normalColor = color; }
        static void setWarnColor(int color) { warnColor = color; }
        static void setWarnLabelColor(int color) { warnLabelColor = JBV1Util.dpToPxInt(color); }
        static void setWarnLabelColorAlt(int color) { warnLabelColorAlt = JBV1Util.dpToPxInt(color); }
        static void setAlertColor(int color) { alertColor = color; }
        static void setNormalLabelColor(int color) { normalLabelColor = JBV1Util.dpToPxInt(color); }
        static void setAlertLabelColor(int color) { alertLabelColor = JBV1Util.dpToPxInt(color); }
        static void setNormalLabelColorAlt(int color) { normalLabelColorAlt = JBV1Util.dpToPxInt(color); }
        static void setAlertLabelColorAlt(int color) { alertLabelColorAlt = JBV1Util.dpToPxInt(color); }

        static void setLastMatched(RoadGraphTiles.RoadSegment edge) { lastMatched = edge; }

        static void setMatcher(MapMatcher mapMatcher) { matcher = mapMatcher; }

        static void selectPrimaryEdges(int index) {
            // Index 1 and 2 choose the two dash patterns, any other index no pattern.
            routeEdgesNormal = index == 1? JBV1Util.PATTERN_GAP12_DASH12 : index == 2? JBV1Util.PATTERN_GAP_SHORT_DOT : null;
        }

        static void selectSecondaryEdges(int index) {
            routeEdgesWarn = index == 1? JBV1Util.PATTERN_GAP12_DASH12 : index == 2? JBV1Util.PATTERN_GAP_SHORT_DOT : null;
        }

        static void selectTertiaryEdges(int index) {
            routeEdgesAlert = index == 1? JBV1Util.PATTERN_GAP12_DASH12 : index == 2? JBV1Util.PATTERN_GAP_SHORT_DOT : null;
        }

        /** fill the route lines from the end of the route back to the given position, styled by recent activity */
        static boolean buildRouteLines(SameRoadPath[] lines, int[] counts, LatLng position, boolean alt) {
            // Walks the route from its far end toward the vehicle, adding points to one of three
            // lines: 2 once any edge was seen in the last 3 s, 1 once one was checked, else 0. The
            // switch is sticky, so after an edge counts as seen every nearer edge uses that style
            // too. lines needs at least three entries. counts receives how many edges had alert,
            // spoken and update marks in the last 3 s.
            List list = getRoute();
            for (SameRoadPath line : lines) {
                line.reset();
            }
            if (list != null && !list.isEmpty()) {
                int width = alt ? JBV1Util.DEFAULT_ROUTE_WIDTH : normalLabelColor;
                long since = JBV1Util.getElapsedRealtime() - 3000L;
                int color = normalColor;
                List pattern = routeEdgesNormal;
                int lastLine = -1;
                int alertCount = 0;
                int spokenCount = 0;
                int updatedCount = 0;
                boolean warned = false;
                boolean alerted = false;
                int line = 0;
                for (int i = list.size() - 1; i >= 0; i--) {
                    RoadSegment edge = (RoadSegment) list.get(i);
                    if (edge.lastAlertMs > since) alertCount++;
                    if (edge.lastSpokenMs > since) spokenCount++;
                    if (edge.lastUpdatedMs > since) updatedCount++;
                    if (edge.lastSeenMs > since) {
                        color = warnColor;
                        pattern = routeEdgesWarn;
                        width = alt ? warnLabelColorAlt : warnLabelColor;
                        warned = true;
                        line = 2;
                    } else if (!warned && edge.lastCheckedMs > since) {
                        color = alertColor;
                        pattern = routeEdgesAlert;
                        width = alt ? alertLabelColorAlt : alertLabelColor;
                        alerted = true;
                        line = 1;
                    } else if (!warned && !alerted) {
                        color = normalColor;
                        pattern = routeEdgesNormal;
                        width = alt ? normalLabelColorAlt : normalLabelColor;
                        line = 0;
                    }
                    // When the style changes, the new line starts at the current edge's end node
                    // so it joins the previous line.
                    if (lastLine != line) {
                        lines[line].setWidth(width);
                        lines[line].setColor(color);
                        lines[line].setPattern(pattern);
                        lines[line].addPoint(edge.to.toLatLng());
                        lastLine = line;
                    }
                    // Route index 0 is drawn only up to the given position projected onto it, or
                    // to its start node if building the projected point throws.
                    if (i <= 0 && position != null) {
                        // the first edge ends at the given position projected onto it
                        double[] projected = GeoMath.projectOntoSegment(position.latitude, position.longitude, edge.from, edge.to);
                        try {
                            lines[line].addPoint(new LatLng(projected[0], projected[1]));
                        } catch (Exception e) {
                            lines[line].addPoint(edge.from.toLatLng());
                        }
                    } else {
                        lines[line].addPoint(edge.from.toLatLng());
                    }
                }
                counts[0] = alertCount;
                counts[1] = spokenCount;
                counts[2] = updatedCount;
                return true;
            }
            counts[0] = 0;
            counts[1] = 0;
            counts[2] = 0;
            return false;
        }

        /**
         * The first edge is always accepted. Later edges are refused when their end node already
         * starts a route edge, and callers treat false as the end of the walk. Example: with A to
         * B and B to C on the route, an edge C to A is refused because A is indexed.
         */
        static boolean addRouteEdge(RoadGraphTiles.RoadSegment edge) {
            if (route == null) {
                route = new ArrayList<>();
                edgeIndex = new LongSparseArray<>();
                route.add(edge);
                edgeIndex.put(edge.from.nodeId, edge);
                routeLength += edge.getLength();
            } else {
                if (edgeIndex.indexOfKey(edge.to.nodeId) < 0) {
                    route.add(edge);
                    edgeIndex.put(edge.from.nodeId, edge);
                    routeLength += edge.getLength();
                } else
                    return false;
            }
            return true;
        }

        /**
         * Appends unless the edge has the same endpoints as the newest entry, then drops the
         * oldest while the rest alone still exceed trailLimit, always keeping one. Example at 5000
         * m: entries 300, 2000, 2900 plus a new 200 total 5400; without the 300 it is 5100, still
         * over, so it goes; the 2000 stays since dropping it would leave 3100.
         */
        static boolean addRecentEdge(RoadGraphTiles.RoadSegment edge) {
            if (recentEdges == null) {
                recentEdges = new ArrayList<>();
                recentLength = 0f;
            } else {
                try {
                    if (edge.sameEndpoints(recentEdges.get(recentEdges.size() - 1))) return false;
                } catch (Exception e) {
                    Log.e("MapMatcher", "error", e);
                }
            }
            recentEdges.add(edge);
            recentLength += edge.getLength();
            try {
                float subtract = recentEdges.get(0).getLength();
                while ((recentLength - subtract) > trailLimit && recentEdges.size() > 1) {
                    recentEdges.remove(0);
                    recentLength -= subtract;
                    subtract = recentEdges.get(0).getLength();
                }
            } catch(Exception | OutOfMemoryError e) {
                Log.e("MapMatcher", "error", e);
            }
            return true;
        }

        /**
         * Reads the box under tileLock to pair with rebuildRouteArea's write; false when no area
         * exists.
         */
        static boolean isInRouteArea(LatLng latLng) {
            GeoBox area;
            synchronized (tileLock) {
                area = routeArea;
            }
            return area != null && area.contains(latLng);
        }

        /**
         * The area is the union of all route edges' bounds, rebuilt whenever lookAhead changes the
         * route.
         */
        static void rebuildRouteArea() {
            if (route == null || route.isEmpty()) return;
            GeoBox.GeoBoxBuilder builder = new GeoBox.GeoBoxBuilder();
            for (RoadSegment edge : route) {
                builder.addBox(edge.getBounds2());
            }
            synchronized (tileLock) {
                routeArea = builder.build();
            }
        }

        /**
         * Drops the route, trail, edge index and lengths, and nulls the route area so
         * isInRouteArea answers false until the next rebuild.
         */
        static void clearRoute() {
            route = null;
            recentEdges = null;
            if (edgeIndex != null) {
                edgeIndex.clear();
                edgeIndex = null;
            }
            routeLength = 0f;
            recentLength = 0f;
            routeArea = null;
        }

        /**
         * A distance of 0 searches the whole route; otherwise edges are checked until their
         * running length passes distance, the crossing edge included. Example with distance 100
         * and 60 m edges: the first two are checked, the third is not.
         */
        static boolean isOnRoute(RoadSegment edge, float distance) {
            if (edge == null) return false;
            try {
                if (route != null && !route.isEmpty()) {
                    float totalDistance = 0f;
                    if (distance == 0) {
                        for (int i = 0; i < route.size(); i++) {
                            RoadSegment subEdge = (RoadSegment) route.get(i);
                            if (subEdge.sameEndpoints(edge)) return true;
                        }
                    }
                    else {
                        for (int i = 0; i < route.size(); i++) {
                            RoadSegment subEdge = (RoadSegment) route.get(i);
                            if (subEdge.sameEndpoints(edge)) return true;
                            totalDistance += subEdge.getLength();
                            if (totalDistance > distance) return false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MapMatcher", "error", e);
            }
            return false;
        }

        static void resetAll() {
            matcher = null;
            clearRoute();
        }

        static float getRouteLength() { return routeLength; }
        static List getRoute() { return route; }
        static List getRecentEdges() { return recentEdges; }

        /** find the first route segment ahead with a higher speed limit over a long enough stretch */
        static RoadSegment findSpeedIncreaseAhead(Location location, RoadSegment edge, int speed, boolean useMph, float range) {
            // The scan begins after the route edge with edge's endpoints, with walked set to the
            // distance from the fix to that edge's end, and gives up at any NO_EDGE_ID edge. A
            // zero limit inherits the last one. The first faster edge sets the required stretch:
            // 200 m for a rise under 20, 500 m (600 when the new limit is 25) for 30 or more, else
            // 400 m. It stops when that stretch is reached, when a slower edge ends a short one,
            // or after range without a change.
            try {
                List list = getRoute();
                if (list != null && !list.isEmpty()) {
                    int lastSpeed = speed;
                    RoadSegment found = null;
                    float walked = 0f;
                    float changedLength = 0f;
                    float minLength = 400f;
                    boolean started = false;
                    for (int i = 0; i < list.size(); i++) {
                        RoadSegment routeEdge = (RoadSegment) list.get(i);
                        if (routeEdge.nameHash == NO_EDGE_ID) return null;
                        if (started) {
                            walked += routeEdge.getLength();
                            int limit = useMph ? routeEdge.getSpeedMph() : routeEdge.getSpeedKph();
                            if (limit == 0) limit = lastSpeed;
                            if (limit > 0) {
                                if (limit > speed) {
                                    changedLength += routeEdge.getLength();
                                    if (found == null) {
                                        int difference = limit - speed;
                                        if (difference < 20) {
                                            minLength = 200f;
                                        } else if (difference >= 30) {
                                            minLength = limit == 25 ? 600f : 500f;
                                        }
                                        found = routeEdge;
                                    }
                                    lastSpeed = limit;
                                } else if (changedLength > 0f) {
                                    if (changedLength < minLength) {
                                        found = null;
                                        changedLength = 0f;
                                    }
                                    break;
                                }
                            }
                        } else if (routeEdge.sameEndpoints(edge)) {
                            walked = edge.to.planarDistanceToLocation(location);
                            started = true;
                        }
                        if (changedLength == 0f && walked >= range || changedLength >= minLength) break;
                    }
                    // Example: at 35 with 150 m of 45 and then 35 again, the 200 m requirement
                    // fails and null is returned; 250 m of 45 returns the first 45 edge.
                    if (changedLength > 0f && changedLength < minLength && found != null) return null;
                    return found;
                }
            } catch (Exception e) {
                Log.e("MapMatcher", "error", e);
            }
            return null;
        }

        static RoadGraphTiles.RoadSegment getLastEdge() {
            if (route != null && !route.isEmpty()) return (RoadGraphTiles.RoadSegment) route.get(route.size() - 1);
            else return null;
        }

        /** find the first route segment ahead with a lower speed limit over a long enough stretch */
        static RoadSegment findSpeedDecreaseAhead(Location location, RoadSegment edge, int speed, boolean useMph, float range) {
            // Mirror of findSpeedIncreaseAhead for lower limits, with the difference taken as
            // speed minus limit. Example: going from 55 to 25 the drop is 30 and the new limit is
            // 25, so 600 m at 25 are needed before the first 25 edge is returned.
            try {
                List list = getRoute();
                if (list != null && !list.isEmpty()) {
                    int lastSpeed = speed;
                    RoadSegment found = null;
                    float walked = 0f;
                    float changedLength = 0f;
                    float minLength = 400f;
                    boolean started = false;
                    for (int i = 0; i < list.size(); i++) {
                        RoadSegment routeEdge = (RoadSegment) list.get(i);
                        if (routeEdge.nameHash == NO_EDGE_ID) return null;
                        if (started) {
                            walked += routeEdge.getLength();
                            int limit = useMph ? routeEdge.getSpeedMph() : routeEdge.getSpeedKph();
                            if (limit == 0) limit = lastSpeed;
                            if (limit > 0) {
                                if (limit < speed) {
                                    changedLength += routeEdge.getLength();
                                    if (found == null) {
                                        int difference = speed - limit;
                                        if (difference < 20) {
                                            minLength = 200f;
                                        } else if (difference >= 30) {
                                            minLength = limit == 25 ? 600f : 500f;
                                        }
                                        found = routeEdge;
                                    }
                                    lastSpeed = limit;
                                } else if (changedLength > 0f) {
                                    if (changedLength < minLength) {
                                        found = null;
                                        changedLength = 0f;
                                    }
                                    break;
                                }
                            }
                        } else if (routeEdge.sameEndpoints(edge)) {
                            walked = edge.to.planarDistanceToLocation(location);
                            started = true;
                        }
                        if (changedLength == 0f && walked >= range || changedLength >= minLength) break;
                    }
                    if (changedLength > 0f && changedLength < minLength && found != null) return null;
                    return found;
                }
            } catch (Exception e) {
                Log.e("MapMatcher", "error", e);
            }
            return null;
        }

        /**
         * Moves every route edge before the first one with edge's endpoints into the recent trail,
         * subtracting their lengths from routeLength, and returns how many moved. The matching
         * edge stays on the route and is also offered to the trail, where addRecentEdge ignores it
         * if it is already newest. If nothing matches, the whole route moves.
         */
        static int removeEdgesUntil(RoadGraphTiles.RoadSegment edge) {
            int removed = 0;
            if (route != null) {
                RoadGraphTiles.RoadSegment subEdge;
                for (ListIterator it = route.listIterator(); it.hasNext(); ) {
                    subEdge = (RoadGraphTiles.RoadSegment) it.next();
                    if (subEdge.sameEndpoints(edge)) {
                        addRecentEdge(subEdge);
                        return removed;
                    }
                    it.remove();
                    // subtract length from routeLength
                    routeLength -= subEdge.getLength();
                    // and add it to recent edges list
                    addRecentEdge(subEdge);
                    removed++;
                }
            }
            return removed;
        }

        static boolean isEnabled() { return enabled; }

        /**
         * Looks up start-node keys, so lookAhead passes end-node ids to ask whether a contender
         * would close a loop.
         */
        static boolean isEdgeInIndex(long id) { return edgeIndex != null && edgeIndex.indexOfKey(id) >= 0; }

        /**
         * Move a point that lies on the route forward along the route by maxDistance.
         * Returns the moved point and, via {@code bearingOut[0]}, the bearing of the segment it lies on.
         * Returns the original point when it cannot be placed on the route.
         */
        static LatLng snapToRoute(LatLng point, float maxDistance, float[] bearingOut) {
            // The point is placed on the first route edge it lies within 30 m of while its bearing
            // toward the edge's end is within 30 degrees of the edge; edges with a difference over
            // 150 are skipped, and any other mismatch returns the point unchanged. Example with
            // maxDistance 100: 40 m left on its edge and an 80 m next edge give 120 over 100, so
            // the result is 60 m along the next edge. A route too short returns the point.
            if (route == null || route.isEmpty()) return point;
            float walked = 0f;
            boolean pastSnapEdge = false;
            for (int i = 0; i < route.size(); i++) {
                RoadSegment seg = route.get(i);
                float segLength;
                if (pastSnapEdge) {
                    segLength = seg.getLength();
                    if (walked + segLength > maxDistance) {
                        bearingOut[0] = seg.getBearing();
                        return GeoDistance.offsetPoint(seg.from.toLatLng(), maxDistance - walked, bearingOut[0]);
                    }
                } else {
                    float bearingDiff = AlertMarker.angularDifference(seg.to.bearingFromLatLng(point), seg.getBearing());
                    if (!(bearingDiff < 30f) || !(seg.distanceToLatLng(point) < 30f)) {
                        if (bearingDiff > 150f) continue;
                        return point;
                    }
                    segLength = seg.to.planarDistanceToLatLng(point);
                    if (segLength > maxDistance) {
                        return GeoDistance.offsetPoint(point, maxDistance, bearingOut[0] = seg.getBearing());
                    }
                    pastSnapEdge = true;
                }
                walked += segLength;
            }
            return point;
        }

        /**
         * Scans from the route start for the first edge within maxDistance of the point, stamping
         * it seen and alerted and/or checked, and returns that distance. Once some distance has
         * been walked, an edge farther than the best so far ends the scan with the best. The
         * walked distance restarts at the last matched edge and the scan stops past searchLimit;
         * -1 means no route.
         */
        static int distanceToRoute(final double latitude, final double longitude, final float maxDistance, boolean markSeen, boolean markChecked) {
            if (route == null || route.isEmpty()) return -1;
            long now = JBV1Util.getElapsedRealtime();
            float nearest = 99999.0f;
            float distance = 0.0f;
            RoadSegment subEdge;
            for (int i = 0; i < route.size(); i++) {
                subEdge = (RoadSegment) route.get(i);
                final double[] closestPoint = {0, 0};
                float edgeDistance = subEdge.nearestPoint(latitude, longitude, closestPoint);
                if (edgeDistance < nearest) {
                    nearest = edgeDistance;
                } else if (edgeDistance > nearest && distance > 0) {
                    return Math.round(nearest);
                }
                if (edgeDistance <= maxDistance) {
                    if (markSeen) {
                        subEdge.lastSeenMs = now;
                        subEdge.lastAlertMs = now;
                    }
                    if (markChecked) subEdge.lastCheckedMs = now;
                    return Math.round(edgeDistance);
                }
                // on the last matched edge, measure from the current position instead
                if (!(subEdge.sameEndpoints(lastMatched)))
                    distance += subEdge.getLength();
                else
                    distance = GeoMath.distanceMeters(JBV1App.currentLatitude, JBV1App.currentLongitude, subEdge.to.mercY, subEdge.to.mercX);

                if (distance > searchLimit) break;
            }
            return Math.round(nearest);
        }

        static int distanceToRouteFor(final Aircraft aircraft, final float maxDistance) {
            // Aircraft positions stamp edges as seen, never as checked.
            return distanceToRoute(aircraft.latitude, aircraft.longitude, maxDistance, true, false);
        }

        /**
         * Scans route edges whose area contains the marker; with bearing matching on (type not 25,
         * speedValues present, side above 0) an edge counts only if one value in speedValues is
         * within 30 degrees of it, or beyond 150 when side is 2. The closest counting edge is
         * kept, and once travel has begun a farther one ends the scan. Returns -1 without a route,
         * 999 when nothing is accepted, else the rounded distance.
         */
        static int matchVehicle(AlertMarker match, float maxDistance, int side) {
            if (route == null || route.isEmpty()) {
                match.startPoint = null;
                match.isInvalid = false;
                match.distanceAlong = 0d;
                return -1;
            }
            final LatLng currentUser = JBV1App.lastLatLng;
            RoadSegment subEdge;
            float travelled = 0.0f;
            float nearest = 99999.0f;
            final double[] closestPoint = {0, 0};
            RoadSegment closestEdge = null;
            final boolean matchBearing = match.typeCode != 25 && match.speedValues != null && side > 0;

            long now = JBV1Util.getElapsedRealtime();
            for (int i = 0; i < route.size(); i++) {
                subEdge = (RoadSegment) route.get(i);
                boolean exitEarly = subEdge.sameEndpoints(lastMatched);
                if (subEdge.containsLatLng(match.position)) {
                    boolean allowMatch = false;
                    if (matchBearing) {
                        float lastBearing = subEdge.getBearing();
                        try {
                            for (float sideBearing : match.speedValues) {
                                float dif = AlertMarker.angularDifference(sideBearing, lastBearing);
                                if (dif <= 30f || side == 2 && dif >= 150f) {
                                    allowMatch = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MapMatcher", "error", e);
                            allowMatch = true;
                        }
                    } else
                        allowMatch = true;
                    if (allowMatch) {
                        double[] subEdgePoint = {0, 0};
                        float distance = subEdge.nearestPoint(match.latitude, match.longitude, subEdgePoint);
                        if (distance < nearest) {
                            closestPoint[0] = subEdgePoint[0];
                            closestPoint[1] = subEdgePoint[1];
                            nearest = distance;
                            closestEdge = subEdge;
                        } else if (travelled > 0)
                            break;
                    }
                }
                // on the last matched edge, measure from the current position when heading the same way
                if (!exitEarly)
                    travelled += subEdge.getLength();
                else if (AlertMarker.angularDifference(JBV1App.carHeading, subEdge.to.bearingFromLatLng(currentUser)) < 45f) {
                    travelled = subEdge.to.planarDistanceToLatLng(currentUser);
                }
                // Past searchLimit with no candidate the marker fields are reset and 999 returned;
                // with one, the scan stops and it is judged below.
                if (travelled > searchLimit) {
                    if (closestEdge == null) {
                        match.startPoint = null;
                        match.isInvalid = false;
                        match.distanceAlong = 0d;
                        return 999;
                    } else
                        break;
                }
            }

            // isInvalid acts as sticky acceptance: once a marker was accepted on an edge, later
            // calls on that edge skip acceptsCandidate, and a different edge resets it. Type 25 is
            // always accepted. Accepted markers stamp their edge by typeCode group and get
            // distanceAlong as travelled minus the gap from the closest point to the edge's end.
            if (nearest <= maxDistance && closestEdge != null) {
                if (match.isInvalid && !closestEdge.sameEndpoints(match.startPoint))
                    match.isInvalid = false;
                if (match.isInvalid || matcher.acceptsCandidate(match, closestEdge, nearest, side, maxDistance) || match.typeCode == 25) {
                    switch (match.typeCode) {
                        case 3:
                        case 5:
                        case 10:
                        case 11:
                        case 23:
                        case 24:
                        case 40:
                            closestEdge.lastSeenMs = now;
                            closestEdge.lastUpdatedMs = now;
                            break;
                    }
                    switch (match.typeCode) {
                        case 2:
                        case 6:
                        case 22:
                        case 25:
                            closestEdge.lastCheckedMs = now;
                            break;
                    }
                    match.distanceAlong = travelled - closestEdge.to.planarDistanceToPoint(closestPoint);
                    match.startPoint = closestEdge;
                    match.isInvalid = true;
                    return Math.round(nearest);
                }
            }
            match.startPoint = null;
            match.isInvalid = false;
            match.distanceAlong = 0d;
            return 999;
        }

        /**
         * Same scan as matchVehicle without bearing gating; isSorted plays the sticky-acceptance
         * role with listenerB as the accepted edge and speedValue holding the along-route
         * distance, and isPolice alerts skip acceptsCandidateNav.
         */
        static int matchNav(MapAlert alert, float maxDistance, boolean markSeen, boolean markChecked) {
            if (route == null || route.isEmpty()) {
                alert.speedValue = 0.0;
                alert.isSorted = false;
                alert.listenerB = null;
                return -1;
            }
            final LatLng currentUser = JBV1App.lastLatLng;
            RoadSegment subEdge;
            float travelled = 0.0f;
            float nearest = 99999.0f;
            final double[] closestPoint = {0, 0};
            RoadSegment closestEdge = null;

            long now = JBV1Util.getElapsedRealtime();
            for (int i = 0; i < route.size(); i++) {
                subEdge = (RoadSegment) route.get(i);
                boolean exitEarly = subEdge.sameEndpoints(lastMatched);
                if (subEdge.containsLatLng(alert.position)) {
                    double[] subEdgePoint = {0, 0};
                    float distance = subEdge.nearestPoint(alert.latitude, alert.longitude, subEdgePoint);
                    if (distance < nearest) {
                        closestPoint[0] = subEdgePoint[0];
                        closestPoint[1] = subEdgePoint[1];
                        nearest = distance;
                        closestEdge = subEdge;
                    } else if (travelled > 0)
                        break;
                }
                // on the last matched edge, measure from the current position when heading the same way
                if (!exitEarly)
                    travelled += subEdge.getLength();
                else if (AlertMarker.angularDifference(JBV1App.carHeading, subEdge.to.bearingFromLatLng(currentUser)) < 45f) {
                    travelled = subEdge.to.planarDistanceToLatLng(currentUser);
                }
                if (travelled > searchLimit) {
                    if (closestEdge == null) {
                        alert.speedValue = 0.0;
                        alert.isSorted = false;
                        alert.listenerB = null;
                        return 999;
                    } else
                        break;
                }
            }

            if (nearest <= maxDistance && closestEdge != null) {
                if (alert.isSorted && !closestEdge.sameEndpoints(alert.listenerB))
                    alert.isSorted = false;
                // isBlinking is set when the closest edge's bearing and alert.altitude differ by
                // more than 135 degrees, before acceptance is decided.
                alert.isBlinking = AlertMarker.angularSeparation(closestEdge.getBearing(), alert.altitude) > 135.0d;
                if (alert.isPolice || alert.isSorted || matcher.acceptsCandidateNav(alert, closestEdge, nearest, maxDistance)) {
                    if (markSeen) {
                        closestEdge.lastSeenMs = now;
                        closestEdge.lastSpokenMs = now;
                    }
                    if (markChecked) closestEdge.lastCheckedMs = now;
                    alert.speedValue = travelled - closestEdge.to.planarDistanceToPoint(closestPoint);
                    alert.listenerB = closestEdge;
                    alert.isSorted = true;
                    return Math.round(nearest);
                }
            }
            alert.speedValue = 0.0;
            alert.isSorted = false;
            alert.listenerB = null;
            return 999;
        }

        /**
         * Returns on the first route edge containing the target within maxDistance, setting
         * target.distance to the walked length plus the distance from that edge's start to the
         * closest point, or on the last matched edge the straight distance from the user. A
         * distance rise after travel has begun returns the best so far; -1 means no route.
         */
        static int matchSimple(MapTarget target, float maxDistance) {
            if (route == null || route.isEmpty()) {
                target.distance = 0d;
                return -1;
            }
            final LatLng currentUser = JBV1App.lastLatLng;
            JBV1Util.getElapsedRealtime();

            RoadSegment subEdge;
            float travelled = 0.0f;
            float nearest = 99999.0f;
            for (int i = 0; i < route.size(); i++) {
                subEdge = (RoadSegment) route.get(i);
                boolean exitEarly = subEdge.sameEndpoints(lastMatched);
                if (subEdge.containsLatLng(target.position)) {
                    final double[] closestPoint = {0, 0};
                    float distance = subEdge.nearestPoint(target.latitude, target.longitude, closestPoint);
                    if (distance < nearest)
                        nearest = distance;
                    else if (distance > nearest && travelled > 0)
                        return Math.round(nearest);
                    if (distance <= maxDistance) {
                        target.distance = !exitEarly ? travelled + subEdge.from.planarDistanceToCoords(closestPoint[0], closestPoint[1])
                                : (float) AlertMarker.distanceBetweenMeters(currentUser, target.position);
                        return Math.round(distance);
                    }
                }
                // on the last matched edge, measure from the current position when heading the same way
                if (!exitEarly)
                    travelled += subEdge.getLength();
                else if (AlertMarker.angularDifference(JBV1App.carHeading, subEdge.to.bearingFromLatLng(currentUser)) < 45f) {
                    travelled = subEdge.to.planarDistanceToLatLng(currentUser);
                }
                if (travelled > searchLimit) break;
            }
            target.distance = 0d;
            return Math.round(nearest);
        }

        /**
         * Scans the trail oldest first for the nearest distance to the point; once some edge was
         * within maxDistance, the first edge outside it ends the scan, as does passing trailLimit
         * metres. Returns -1 with no trail, else the rounded nearest distance, even when above
         * maxDistance.
         */
        static int distanceToRecent(final double latitude, final double longitude, final float maxDistance) {
            if (recentEdges == null || recentEdges.isEmpty()) return -1;
            float nearest = 99999.0f;
            float distance = 0.0f;
            boolean onRoute = false;
            for (int i = 0; i < recentEdges.size(); i++) {
                RoadSegment subEdge = (RoadSegment) recentEdges.get(i);
                float edgeDistance = subEdge.distanceToPoint(latitude, longitude);
                if (edgeDistance < nearest) {
                    nearest = edgeDistance;
                }
                if (edgeDistance <= maxDistance) {
                    if (!onRoute) onRoute = true;
                } else if (onRoute) {
                    break;
                }
                distance += subEdge.getLength();
                if (distance > trailLimit)
                    break;
            }
            return Math.round(nearest);
        }

    }

}
