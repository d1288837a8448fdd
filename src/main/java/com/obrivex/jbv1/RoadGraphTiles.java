/*
 * Loads, caches and decodes zoom-14 road graph tiles into nodes and directed road segments.
 * loadTile builds a key with tileKey and reads the TileCache set up by initCache. If there is no
 * usable cache entry, it fetches over HTTPS with downloadTile, which shares a retry window after
 * HTTP 429. The bytes then go to TileDecoder.decode, which reads a little-endian header followed
 * by zlib-compressed column arrays. It yields a Tile2 whose forward and reverse multimaps index
 * RoadSegments by endpoint node id, with a spatial index for box queries.
 */
package com.obrivex.jbv1;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;

public abstract class RoadGraphTiles
{
	/**
	 * Filled with zoom, x and y in that order; loadTile always passes zoom 14.
	 */
	private final static String tileUrlFormat = JBV1App.tilesUrl + "/roads_graph/jbv1/%d/%d/%d.rgt";
	/**
	 * A single byte is cached for tiles the server reports as missing; any buffer shorter than 3
	 * bytes later loads as null without a network request.
	 */
	private final static byte[] EMPTY_TILE = {0};
	static File cacheDir = null;
	/**
	 * Set by initCache; while it is null, tiles are downloaded on every load and never stored.
	 */
	static TileCache tileCache = null;
	/**
	 * Elapsed-realtime instant before which downloadTile returns null without connecting; it is
	 * pushed forward after an HTTP 429.
	 */
	private static long retryAfterMs = 0;

	/**
	 * A graph vertex; every distance, bearing and LatLng method reads mercY and mercX as latitude
	 * and longitude.
	 */
	public static class RoadNode
	{
		public float bearingFromLatLng(LatLng ll)
		{
			return (float) AlertMarker.bearing(ll.latitude, ll.longitude, mercY, mercX);
		}

		/**
		 * Haversine distance from the given point to this node; the sibling methods differ only in
		 * how the point is passed.
		 */
		public float planarDistanceToCoords(double lat, double lon)
		{
			return AngleUtil.haversineDistance(lat, lon, mercY, mercX);
		}

		public float planarDistanceToLocation(Location loc)
		{
			return AngleUtil.haversineDistance(loc.getLatitude(), loc.getLongitude(), mercY, mercX);
		}

		public float planarDistanceToLatLng(LatLng ll)
		{
			return AngleUtil.haversineDistance(ll.latitude, ll.longitude, mercY, mercX);
		}

		public float planarDistanceToNode(RoadNode n)
		{
			return AngleUtil.haversineDistance(n.mercY, n.mercX, mercY, mercX);
		}

		public float planarDistanceToPoint(double pt[])
		{
			return AngleUtil.haversineDistance(pt[0], pt[1], mercY, mercX);
		}

		public LatLng toLatLng()
		{
			// The LatLng is created on first use and reused afterwards.
			if (latLng == null)
				latLng = new LatLng(mercY, mercX);
			return latLng;
		}

		private LatLng latLng;
		final long nodeId;
		final double lon;
		final double lat;
		final double mercX;
		final double mercY;

		RoadNode(long id, double ln, double lt)
		{
			nodeId = id;
			lon = ln;
			lat = lt;
			// Derived once from the raw decoded lat/lon through Mercator; RoadSegment's box still
			// uses the raw lon/lat fields.
			mercY = Mercator.yToLat(lat);
			mercX = Mercator.xToLon(lon);
			latLng = null;
		}
	}

	/*
		A decoded road graph tile at zoom 14.
	 */
	public static class Tile2
	{
		final GeoBox bounds;
		final double centerLon;
		final double centerLat;
		boolean dirty = false;
		/**
		 * Stamped with elapsed realtime on every edgesInBounds call.
		 */
		long lastUsedMs = 0;
		Polygon polygon = null;
		Marker marker = null;
		private final int x;
		private final int y;
		private final int zoom;
		/**
		 * Keyed by from-node id, while reverseEdges is keyed by to-node id; a node with several
		 * edges has several entries.
		 */
		private final Multimap forwardEdges;
		private final Multimap reverseEdges;
		private final SegmentIndex segmentIndex;

		Tile2(int x_, int y_, int zoom_, Multimap forwardEdges_, Multimap reverseEdges_)
		{
			x = x_;
			y = y_;
			zoom = zoom_;
			forwardEdges = forwardEdges_;
			reverseEdges = reverseEdges_;
			bounds = new GeoBox(x, y, zoom);
			// 16384 is 2^14 tiles across; +0.5 picks the tile centre, e.g. x=8192 gives
			// 8192.5/16384*360-180 ≈ 0.011°.
			centerLon = ((x + 0.5) / 16384.0 * 360.0) - 180.0;
			// Inverse Web Mercator for the tile's centre row, e.g. y=8192 gives about -0.011°.
			centerLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 0.5) / 16384.0))));
			// Only forward edges are indexed, so each segment appears once in the index.
			segmentIndex = new SegmentIndex();
			for (RoadSegment rs : (Collection<RoadSegment>) forwardEdges.values())
				segmentIndex.insert(rs);
		}

		public float bearingFromLocation(Location loc)
		{
			return (float) AlertMarker.bearing(loc.getLatitude(), loc.getLongitude(), centerLat, centerLon);
		}

		public void clear()
		{
			// Empties only the forward map; reverseEdges and the segment index keep their entries.
			forwardEdges.clear();
		}

		public Multimap getForwardEdges()
		{
			return forwardEdges;
		}

		public Multimap getReverseEdges()
		{
			return reverseEdges;
		}

		public String getKey()
		{
			return RoadGraphTiles.tileKey(x, y);
		}

		public int getX()
		{
			return x;
		}

		public int getY()
		{
			return y;
		}

		public ArrayList<RoadSegment> edgesInBounds(GeoBox bounds)
		{
			ArrayList<RoadSegment> rval = new ArrayList<>();
			// The query rectangle is built in Mercator x/y, with north as top and south as bottom,
			// and matched against each segment's getBounds rectangle.
			RectF rf = new RectF((float) Mercator.lonToX(bounds.west),
				(float) Mercator.latToY(bounds.north),
				(float) Mercator.lonToX(bounds.east),
				(float) Mercator.latToY(bounds.south));
			segmentIndex.search(rval, rf);
			lastUsedMs =  JBV1Util.getElapsedRealtime();
			return rval;
		}
	}

	public static class RoadSegment implements BoundsProvider
	{
		final RoadNode from;
		final RoadNode to;
		final String name;
		/**
		 * A null name hashes to 0, so segments with null names compare equal by hash.
		 */
		final int nameHash;
		private final RectF box;
		private GeoBox boundsCache = null;
		/**
		 * 0 marks "not yet computed", so a zero-length segment is recomputed on each getLength
		 * call.
		 */
		private float lengthCache = 0;
		float cachedDelta = 0;
		/**
		 * -1 marks "not yet computed", since real bearings lie in [0, 360).
		 */
		private float bearingCache = -1;
		float offsetLat = 0;
		float offsetLon = 0;
		float biasA = 0, biasB = 0;
		long lastSeenMs = 0;
		long lastCheckedMs = 0;
		long lastAlertMs = 0;
		long lastSpokenMs = 0;
		long lastUpdatedMs = 0;
		boolean alerted = false;
		boolean announced = false;
		private short speedLimitKph;

		RoadSegment(RoadNode from_, RoadNode to_, short speedKph_, String name_)
		{
			from = from_;
			to = to_;
			speedLimitKph = speedKph_;
			name = name_;
			nameHash = (name != null) ? name.hashCode() : 0;
			// Left/top hold the minimum lon/lat and right/bottom the maximum, so the rectangle is
			// normalised whichever way the segment runs.
			box = new RectF((float) Math.min(from_.lon, to_.lon),
							(float) Math.min(from_.lat, to_.lat),
							(float) Math.max(from_.lon, to_.lon),
							(float) Math.max(from_.lat, to_.lat));
		}

		private void buildBounds()
		{
			// Built lazily from both endpoints' LatLng; containsLatLng and getBounds2 share the
			// cached box.
			boundsCache = new GeoBox.GeoBoxBuilder().setBearing(250.0).addPoint(from.toLatLng()).addPoint(to.toLatLng()).build();
		}

		@Override
		public RectF getBounds()
		{
			return box;
		}

		public boolean containsLatLng(LatLng ll)
		{
			if (boundsCache == null)
				buildBounds();
			return boundsCache != null && boundsCache.contains(ll);
		}

		/**
		 * Distance from the point to the segment between the two nodes, computed by
		 * AngleUtil.distanceToSegment.
		 */
		public float distanceToPoint(double lat, double lng)
		{
			return planarDistanceBetween(lat, lng, from, to);
		}
		/**
		 * Writes the closest point's lat/lon into ptOut[0] and ptOut[1], so ptOut needs at least
		 * two slots, and returns the haversine distance to it.
		 */
		public float nearestPoint(double lat, double lng, double ptOut[])
		{
			return nearestPlanarDistance(lat, lng, from, to, ptOut);
		}

		public float distanceToLocation(Location loc)
		{
			return planarDistanceFromLocation(loc, from, to);
		}

		public float distanceToLatLng(LatLng ll)
		{
			return planarDistanceBetween(ll.latitude, ll.longitude, from, to);
		}

		public boolean sameDirectedEndpoints(RoadSegment other)
		{
			// Direction matters here: A→B does not match B→A, unlike sameEndpoints.
			return (other != null && from.nodeId == other.from.nodeId && to.nodeId == other.to.nodeId);
		}

		public boolean sameEndpoints(RoadSegment other)
		{
			boolean rval = (other != null &&
				((from.nodeId == other.from.nodeId && to.nodeId == other.to.nodeId) ||
					(from.nodeId == other.to.nodeId && to.nodeId == other.from.nodeId)));
			return rval;
		}

		public GeoBox getBounds2()
		{
			if (boundsCache == null)
				buildBounds();
			return boundsCache;
		}

		/**
		 * The from-to node distance is cached after the first call.
		 */
		public float getLength()
		{
			if (lengthCache == 0)
				lengthCache = from.planarDistanceToNode(this.to);
			return lengthCache;
		}

		public int getSpeed(boolean useMph)
		{
			// 0.6213712 mph per kph, rounded, e.g. 100 kph gives 62.137, which rounds to 62.
			return (useMph) ? Math.round(speedLimitKph * 0.6213712f) : speedLimitKph;
		}

		public int getSpeedKph()
		{
			return speedLimitKph;
		}

		public int getSpeedMph()
		{
			return Math.round(speedLimitKph * 0.6213712f);
		}

		public String getName()
		{
			return name;
		}
		public float getBearing()
		{
			// The initial great-circle bearing from → to is computed once and cached.
			if (bearingCache == -1)
				bearingCache = bearingBetweenNodes(this.from, this.to);
			return bearingCache;
		}

		public boolean sameNameHash(RoadSegment other)
		{
			return other != null && this.nameHash == other.nameHash;
		}

		public boolean sharesEndpoint(RoadSegment other)
		{
			// False for null, or for a segment with the same endpoint pair in either direction;
			// otherwise true when any endpoint id is shared.
			boolean rval = false;
			if (other != null && !this.sameEndpoints(other))
			{
				rval = (from.nodeId == other.to.nodeId ||
					to.nodeId == other.from.nodeId ||
					from.nodeId == other.from.nodeId ||
					to.nodeId == other.to.nodeId);
			}
			return rval;
		}

		public boolean matchesName(RoadSegment other)
		{
			// True on equal hashes, including two unnamed segments; otherwise, when both hashes
			// are non-zero, true if either name is a prefix of the other, e.g. "Main St" and "Main
			// St N".
			return other != null &&
				(this.nameHash == other.nameHash
					|| ((this.nameHash != 0 && other.nameHash != 0)
					&& (name.startsWith(other.name) || other.name.startsWith(name))));
		}

		public boolean hasSameNameHash(RoadSegment other)
		{
			return (other != null && this.nameHash == other.nameHash);
		}

		public void setSpeedKph(int kph)
		{
			// Narrowed to short, so values outside -32768..32767 wrap.
			speedLimitKph = (short) kph;
		}
	}

	static float planarDistanceBetween(double lat, double lng, RoadNode n0, RoadNode n1)
	{
		return AngleUtil.distanceToSegment(lat, lng, n0.mercY, n0.mercX, n1.mercY, n1.mercX);
	}

	static float nearestPlanarDistance(double lat, double lng, RoadNode n0, RoadNode n1, double ptOut[])
	{
		// The returned point is in lat/lon order, and the distance to it is measured with
		// haversine.
		double pt[] = AngleUtil.nearestPointOnSegment(lat, lng, n0, n1);
		float rval = AngleUtil.haversineDistance(lat, lng, pt[0], pt[1]);
		ptOut[0] = pt[0];
		ptOut[1] = pt[1];
		return rval;
	}

	static float planarDistanceFromLocation(Location loc, RoadNode n0, RoadNode n1)
	{
		return planarDistanceBetween(loc.getLatitude(), loc.getLongitude(), n0, n1);
	}

	/*
		Convert tile coordinates to a cache key.
	 */
	static String tileKey(int x, int y)
	{
		// The zoom is fixed at 14 in every key, e.g. x=10, y=20 gives "r_10_20_14".
		return "r_" + x + "_" + y + "_" + 14;
	}

	/*
		Download and create graph data for a single tile
	 */
	static Tile2 loadTile(int x, int y) throws Exception
	{
		// A fresh cache entry (status 1) is read directly; otherwise the tile is downloaded and
		// cached. A 404 caches EMPTY_TILE and returns null. Any other failure falls back to an
		// expired entry (status 2), or else rethrows.
		byte[] buffer = null;
		int cacheStatus = -1;
		String key = tileKey(x, y);

		if (tileCache != null)
			cacheStatus = tileCache.getEntryStatus(key);
		// status 1: the cached tile can be used as is
		if (cacheStatus == 1)
			buffer = tileCache.get(key, true);
		if (buffer == null)
		{
			String url = String.format(Locale.US, tileUrlFormat, 14, x, y);
			try
			{
				Log.d("RoadGraph", key + ": download");
				buffer = downloadTile(url);
				// Null means downloadTile was throttled or got a status other than 200 or 404; it
				// is turned into an exception so the fallback below applies.
				if (buffer != null && buffer.length > 0)
				{
					if (tileCache != null)
					{
						Log.d("RoadGraph", key + ": caching");
						tileCache.put(key, buffer);
					}
					else
					{
						Log.e("RoadGraph", "unable to cache");
					}
				}
				else
				{
					Log.e("RoadGraph", key + ": download failed");
					throw new Exception();
				}
			}
			catch (FileNotFoundException e)
			{
				Log.e("RoadGraph", key + ": 404");
				if (tileCache != null)
				{
					Log.d("RoadGraph", key + ": caching no_data");
					// Later loads find this one-byte entry and return null without asking the
					// server again.
					tileCache.put(key, EMPTY_TILE);
				}
				else
				{
					Log.e("RoadGraph", "unable to cache");
				}
				return null;
			}
			catch (Exception | OutOfMemoryError e)
			{
				Log.e("RoadGraph", key + ": error: ", e);
				// status 2: the cached tile has expired
				if (cacheStatus != 2)
				{
					Log.e("RoadGraph", key + ": tile not loaded wasn't cached");
					// Without an expired entry to fall back on, the error (including
					// OutOfMemoryError) propagates to the caller.
					throw e;
				}
				else
				{
					Log.d("RoadGraph", key + ": cache status = expired, retrieving anyway");
					buffer = tileCache.get(key, true);
					// An expired entry that is just the EMPTY_TILE marker holds no graph, so the
					// original error is rethrown.
					if (buffer == null || buffer.length < 3)
					{
						Log.e("RoadGraph", key + ": no data in cached tile");
						throw e;
					}
				}
			}
		}
		else
		{
			Log.d("RoadGraph", key + ": using cached tile");
		}
		// Buffers under 3 bytes, such as EMPTY_TILE, mean "no road data" and give null.
		return (buffer.length < 3) ? null : TileDecoder.decode(buffer, x, y, 14);
	}

	/*
		Convert a longitude to a tile X coordinate
	 */
	static int lonToTileX(double lon)
	{
		// Columns are 360/16384 degrees wide, e.g. lon 0 gives 8192; lon 180 gives 16384, which is
		// clamped to 16383.
		int x = (int) Math.floor((lon + 180.0) * ((1 << 14) / 360.0));
		int maxTile = 1 << 14;
		if (x >= maxTile)
			x = maxTile - 1;
		else if (x < 0)
			x = 0;
		return x;
	}

	static int locationToTileX(Location loc)
	{
		return lonToTileX(loc.getLongitude());
	}

	/*
		Convert a latitude to a tile Y coordinate
	 */
	static int latToTileY(double lat)
	{
		// Slippy-map row formula, (1 - ln(tan φ + sec φ)/π) * 2^13, e.g. lat 0 gives 8192; rows
		// past the Mercator limits are clamped to 0 or 16383.
		int y = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(lat))
			+ 1.0 / Math.cos(Math.toRadians(lat))) / Math.PI) * (1 << (14 - 1)));
		int maxTile = 1 << 14;
		if (y >= maxTile)
			y = maxTile - 1;
		else if (y < 0)
			y = 0;
		return y;
	}

	static int locationToTileY(Location loc)
	{
		return latToTileY(loc.getLatitude());
	}

	static float bearingBetween(double lat0, double lng0, double lat1, double lng1)
	{
		double phi0 = Math.toRadians(lat0);
		double phi1 = Math.toRadians(lat1);
		double deltaLambda = Math.toRadians(lng1 - lng0);
		double y = Math.sin(deltaLambda) * Math.cos(phi1);
		double x = Math.cos(phi0) * Math.sin(phi1) - Math.sin(phi0) * Math.cos(phi1) * Math.cos(deltaLambda);
		// atan2 yields -180..180; adding 360 and taking the remainder maps it into [0, 360), e.g.
		// due east gives 90.
		return (float) (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0f;
	}

	static float bearingBetweenNodes(RoadNode n0, RoadNode n1)
	{
		return bearingBetween(n0.mercY, n0.mercX, n1.mercY, n1.mercX);
	}

	static byte[] downloadTile(String urlStr) throws IOException
	{
		// Returns null without connecting while the 429 retry window is open.
		long tNow =  JBV1Util.getElapsedRealtime();
		if (tNow < retryAfterMs)
			return null;
		HttpsURLConnection conn = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int c;
			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = conn.getInputStream();
				try
				{
					// read returns -1 at end of stream, which ends the loop.
					while ((c = inputStream.read(buffer)) > 0)
					{
						baos.write(buffer, 0, c);
					}
				}
				finally
				{
					inputStream.close();
				}
				baos.close();
				return baos.toByteArray();
			}
			else
			{
				baos.close();
				if (responseCode == 404)
				{
					// Thrown inside the try, so the catch below logs it and rethrows it, and
					// loadTile then sees the 404.
					throw new FileNotFoundException();
				}
				else if (responseCode == 429)
				{
					// The window is only moved when the previous one has already passed, so
					// repeated 429s do not keep extending it.
					if (retryAfterMs < tNow)
						retryAfterMs = tNow + (long) (5 * 60e3);
				}
			}
			// Reached only for statuses other than 200 and 404, after which null is returned.
			Log.e("RoadGraph", "response was (" + responseCode + ") " + conn.getResponseMessage() + " for " + urlStr);
		}
		catch (Exception | OutOfMemoryError e)
		{
			Log.e("RoadGraph", "error loading road graph tile " + urlStr, e);
			throw e;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	static void initCache(File cacheDir_, int maxAgeHours, int maxQuotaMBytes)
	{
		try
		{
			cacheDir = cacheDir_;
			// If construction fails, tileCache stays null and loadTile downloads without caching;
			// cacheDir is kept either way.
			tileCache = new TileCache(cacheDir_, maxAgeHours, maxQuotaMBytes);
		}
		catch (Exception e)
		{
			Log.e("RoadGraph", "error creating cache instance", e);
			tileCache = null;
		}
	}

	/*
		Utility class to decode the encoded graph tiles
	 */
	public static abstract class TileDecoder
	{
		/*
			Calculate the interpolated coordinate for a node based on its grid
			coordinate
		 */
		private static double gridCoord(int gridCoord, double min, double max,
										int numCells)
		{
			// Maps a grid index to its cell centre, e.g. index 0 of 65535 cells gives min + (max -
			// min) * 0.5/65535.
			return min + ((max - min) * (gridCoord + 0.5) / (double) numCells);
		}

		/*
			Inflate a compressed stream of data
		 */
		private static byte[] inflate(byte[] compressedData, int uncompressedSize) throws DataFormatException
		{
			if (uncompressedSize < 0)
				throw new DataFormatException("invalid uncompressed size");
			// The initial capacity is capped by the expected size and the compressed size, so a
			// huge declared size does not preallocate memory.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(uncompressedSize, Math.max(compressedData.length, 64)));
			byte[] chunk = new byte[8192];
			Inflater decompresser = new Inflater();
			try
			{
				decompresser.setInput(compressedData);
				while (out.size() < uncompressedSize && !decompresser.finished())
				{
					// Each request is capped at the bytes still expected, so the output never
					// grows past uncompressedSize.
					int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, uncompressedSize - out.size()));
					// A stalled inflater on truncated input or a preset dictionary would return 0
					// forever, so the loop ends; callers check the length.
					if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
						break;
					out.write(chunk, 0, n);
				}
			}
			finally
			{
				// Releases the Inflater's native memory even when inflate throws.
				decompresser.end();
			}
			return out.toByteArray();
		}

		/*
			Read a block of compressed bytes of the given length
		 */
		private static byte[] readCompressed(ByteBuffer bb, int numCompressedBytes) throws DataFormatException
		{
			// Checked before allocating, so a bad header length cannot over-read or allocate
			// beyond the buffer; bb advances past the block.
			if (numCompressedBytes < 0 || numCompressedBytes > bb.remaining())
				throw new DataFormatException("invalid compressed length");
			byte[] buffer = new byte[numCompressedBytes];
			bb.get(buffer);
			return buffer;
		}

		/*
			Inflate a compressed array of fixed size values
		 */
		private static byte[] inflateValues(byte[] compressedData, int numValues, int valueSize) throws DataFormatException
		{
			// The product is formed in long so that a large count cannot overflow int before the
			// range check.
			long size = (long) numValues * valueSize;
			if (numValues < 0 || size > Integer.MAX_VALUE)
				throw new DataFormatException("invalid value count");
			byte[] data = inflate(compressedData, (int) size);
			if (data.length < size)
				throw new DataFormatException("truncated data");
			return data;
		}

		/**
		 * Sections follow the header back to back, and each read consumes exactly its header-given
		 * byte count, so the read order must match the file layout. Any inconsistency raises
		 * DataFormatException rather than yielding a partial tile.
		 */
		public static Tile2 decode(byte[] compressed, final int tx, final int ty, final int zoom) throws DataFormatException
		{
			/*
				In case no data was found for a tile, return an empty tile instance.
			*/
			if (compressed == null)
				return new Tile2(tx, ty, zoom, ArrayListMultimap.create(), ArrayListMultimap.create());
			// The header and all inflated arrays are little-endian.
			ByteBuffer bb = ByteBuffer.wrap(compressed).order(ByteOrder.LITTLE_ENDIAN);
			// Parse header and decompress each field. Create Collections of each type
			TileHeader th = readHeader(bb);
			ArrayList<Long> nodeIds = readLongArray(bb, th.nodeCount, th.nodeIdBytes);
			ArrayList<Integer> nodeLatsGrid = readShortArray(bb, th.nodeCount, th.nodeLatBytes);
			ArrayList<Integer> nodeLonsGrid = readShortArray(bb, th.nodeCount, th.nodeLonBytes);
			ArrayList<Long> edgeFromIds = readLongArray(bb, th.edgeCount, th.edgeFromBytes);
			ArrayList<Long> edgeToIds = readLongArray(bb, th.edgeCount, th.edgeToBytes);
			ArrayList<Short> edgeFlags = readByteArray(bb, th.edgeCount, th.edgeFlagBytes);
			ArrayList<Integer> edgeNameIndexes = readIntArray(bb, th.edgeCount, th.edgeNameBytes);
			ArrayList<Short> nameLengths = readByteArray(bb, th.nameCount, th.nameLengthBytes);
			String allNames = readString(bb, th.stringChars, th.stringBytes);
			Multimap forwardEdges = ArrayListMultimap.create();
			Multimap reverseEdges = ArrayListMultimap.create();
			/*
				Unpack the delta arrays by calculating the partial sums
			 */
			for (int i = 1; i < nodeIds.size(); i++)
			{
				// Prefix sums undo the delta coding, e.g. [5, 2, 3] becomes [5, 7, 10]; edgeToIds
				// are not delta-coded and are used as read.
				nodeIds.set(i, nodeIds.get(i) + nodeIds.get(i - 1));
			}
			for (int i = 1; i < edgeFromIds.size(); i++)
			{
				edgeFromIds.set(i, edgeFromIds.get(i) + edgeFromIds.get(i - 1));
			}
			/*
				Split the string buffer into its components
			 */
			ArrayList<String> names = new ArrayList<>();
			names.ensureCapacity(th.nameCount);
			int nameStart = 0;
			// Lengths are unsigned bytes slicing one concatenated string, e.g. lengths [4, 3] over
			// "MainElm" give "Main" and "Elm".
			for (int length : nameLengths)
			{
				int nameEnd = nameStart + length;
				if (nameEnd > allNames.length())
					throw new DataFormatException("invalid name length");
				names.add(allNames.substring(nameStart, nameEnd));
				nameStart = nameEnd;
			}
			/*
				Create the nodes and edges
			 */
			HashMap<Long, RoadNode> nodes = new HashMap<>();
			/*
				Node grid coordinates span the 3x3 block of tiles around this tile.
			 */
			double pow = Math.pow(2.0, zoom);
			// Bounds are fractions of the 2^zoom world width, one tile beyond this tile on each
			// side, e.g. tx=8192 gives 8191/16384 to 8194/16384.
			double minGridLon = (tx  - 1) / pow;
			double minGridLat = (ty  - 1) / pow;
			double maxGridLon = (tx  + 2) / pow;
			double maxGridLat = (ty  + 2) / pow;
			for (int i = 0; i < th.nodeCount; i++)
			{
				final long nodeId = nodeIds.get(i);
				// the first grid array holds the x (longitude) coordinate, the second the y (latitude) coordinate
				final int lonGrid = nodeLatsGrid.get(i);
				final int latGrid = nodeLonsGrid.get(i);
				final double lon = gridCoord(lonGrid, minGridLon, maxGridLon, 65535);
				final double lat = gridCoord(latGrid, minGridLat, maxGridLat, 65535);
				RoadNode node = new RoadNode(nodeId, lon, lat);
				nodes.put(nodeId, node);
			}
			for (int i = 0; i < th.edgeCount; i++)
			{
				RoadNode fromNode = nodes.get(edgeFromIds.get(i));
				RoadNode toNode = nodes.get(edgeToIds.get(i));
				int nameIndex = edgeNameIndexes.get(i);
				// One edge pointing at an unknown node or a name index out of range rejects the
				// whole tile.
				if (fromNode == null || toNode == null || nameIndex < 0 || nameIndex >= names.size())
					throw new DataFormatException("invalid edge");
				RoadSegment rs = new RoadSegment(fromNode,
										toNode,
										edgeFlags.get(i),
										names.get(nameIndex));//edge flags contains speed limit
				forwardEdges.put(rs.from.nodeId, rs);
				reverseEdges.put(rs.to.nodeId, rs);
			}
			return new Tile2(tx, ty, zoom, forwardEdges, reverseEdges);
		}

		/*
			Extract the tile header
		 */
		public static TileHeader readHeader(ByteBuffer bb)
		{
			// Java evaluates arguments left to right, so the thirteen ints are consumed in the
			// constructor's parameter order.
			TileHeader th = new TileHeader(bb.getInt(), bb.getInt(), bb.getInt(),
				bb.getInt(), bb.getInt(), bb.getInt(),
				bb.getInt(), bb.getInt(), bb.getInt(),
				bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt());
			return th;
		}

		/*
			Read a compressed array of integers
		 */
		private static ArrayList<Integer> readIntArray(ByteBuffer bb, int numValues,
													   int numCompressedBytes) throws DataFormatException
		{
			byte[] buffer = readCompressed(bb, numCompressedBytes);
			ByteBuffer bb2 = ByteBuffer.wrap(inflateValues(buffer, numValues, 4)).order(ByteOrder.LITTLE_ENDIAN);
			ArrayList<Integer> rval = new ArrayList<>();
			rval.ensureCapacity(numValues);
			for (int i = 0; i < numValues; i++)
			{
				rval.add(bb2.getInt());
			}
			return rval;
		}

		/*
			Read a compressed array of longs
		 */
		private static ArrayList<Long> readLongArray(ByteBuffer bb, int numValues,
													 int numCompressedBytes) throws DataFormatException
		{
			byte[] buffer = readCompressed(bb, numCompressedBytes);
			ByteBuffer bb2 = ByteBuffer.wrap(inflateValues(buffer, numValues, 8)).order(ByteOrder.LITTLE_ENDIAN);
			ArrayList<Long> rval = new ArrayList<>();
			rval.ensureCapacity(numValues);
			for (int i = 0; i < numValues; i++)
			{
				rval.add(bb2.getLong());
			}
			return rval;
		}

		/*
			Read a compressed array of bytes
		 */
		private static ArrayList<Short> readByteArray(ByteBuffer bb, int numValues,
													  int numCompressedBytes) throws DataFormatException
		{
			byte[] buffer = readCompressed(bb, numCompressedBytes);
			ByteBuffer bb2 = ByteBuffer.wrap(inflateValues(buffer, numValues, 1)).order(ByteOrder.LITTLE_ENDIAN);
			ArrayList<Short> rval = new ArrayList<>();
			rval.ensureCapacity(numValues);
			for (int i = 0; i < numValues; i++)
			{
				// Masking yields 0..255 instead of a signed byte.
				short b = (short) (bb2.get() & 0xff);
				rval.add(b);
			}
			return rval;
		}

		/*
			Read and uncompress an array of unsigned shorts
		 */
		private static ArrayList<Integer> readShortArray(ByteBuffer bb, int numValues,
														 int numCompressedBytes) throws DataFormatException
		{
			byte[] buffer = readCompressed(bb, numCompressedBytes);
			ByteBuffer bb2 = ByteBuffer.wrap(inflateValues(buffer, numValues, 2)).order(ByteOrder.LITTLE_ENDIAN);
			ArrayList<Integer> rval = new ArrayList<>();
			rval.ensureCapacity(numValues);
			for (int i = 0; i < numValues; i++)
			{
				// Masking yields 0..65535 instead of a signed short.
				rval.add((int) bb2.getShort() & 0xffff);
			}
			return rval;
		}

		/*
			Read a compressed string
		 */
		private static String readString(ByteBuffer bb, int numValues,
										 int numCompressedBytes) throws DataFormatException
		{
			byte[] buffer = readCompressed(bb, numCompressedBytes);
			// Up to two bytes are inflated per declared character, and whatever is inflated is
			// decoded as UTF-8.
			long size = (long) numValues * 2;
			if (numValues < 0 || size > Integer.MAX_VALUE)
				throw new DataFormatException("invalid string length");
			return new String(inflate(buffer, (int) size), StandardCharsets.UTF_8);
		}

		public static class TileHeader
		{
			/**
			 * nodeCount, edgeCount and nameCount size the arrays; the *Bytes fields are the
			 * compressed lengths of each section in read order.
			 */
			public int nodeCount;
			public int edgeCount;
			/*
				Num unique names, NOT num edges in the tile.
			 */
			public int nameCount;
			public int nodeIdBytes;
			public int nodeLatBytes;
			public int nodeLonBytes;
			public int edgeFromBytes;
			public int edgeToBytes;
			public int edgeFlagBytes; // speed value
			public int edgeNameBytes; // road name
			public int nameLengthBytes; // individual name string length
			public int stringBytes;
			public int stringChars;

			TileHeader(int nodeCount_, int edgeCount_, int nameCount_,
					   int nodeIdBytes_, int nodeLatBytes_, int nodeLonBytes_,
					   int edgeFromBytes_, int edgeToBytes_,
					   int edgeFlagBytes_, int edgeNameBytes_,
					   int nameLengthBytes_, int stringBytes_, int stringChars_)
			{
				nodeCount = nodeCount_;
				edgeCount = edgeCount_;
				nameCount = nameCount_;
				nodeIdBytes = nodeIdBytes_;
				nodeLatBytes = nodeLatBytes_;
				nodeLonBytes = nodeLonBytes_;
				edgeFromBytes = edgeFromBytes_;
				edgeToBytes = edgeToBytes_;
				edgeFlagBytes = edgeFlagBytes_;
				edgeNameBytes = edgeNameBytes_;
				nameLengthBytes = nameLengthBytes_;
				stringBytes = stringBytes_;
				stringChars = stringChars_;
			}
		}
	}
}
