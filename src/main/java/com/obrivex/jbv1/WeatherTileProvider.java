/*
 * Supplies weather radar tiles to a map overlay. getTile downloads the requested tile from one of
 * three sources chosen by product (0, 1 or any other value) and re-encodes it as PNG. For zooms
 * above that product's limit it crops and upscales a tile from a lower zoom. Each URL carries a
 * UTC time set 5 minutes back and rounded down to a 5-minute step. product is mutable state:
 * setProduct changes it, and fetchTileBytes switches it from 1 to 0 after an unauthorized
 * response, which also changes which zoom limit later tiles use.
 */
package com.obrivex.jbv1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class WeatherTileProvider implements TileProvider {
    int fallbackZoom = 13;
    /**
     * Requests below zoom 2 get NO_TILE without any network access.
     */
    int minZoom = 2;
    /**
     * Indexed by product, giving a maximum fetch zoom of 16, 13 and 15 for products 0, 1 and 2.
     * product must stay within 0 to 2 for this lookup.
     */
    int[] zoomLimits = {16, 13, 15};
    int product = 0;

    // given x, y, zoom requested of getTile, fetch the lower-zoom tile it lies in,
    // cut out the matching part and scale it up to a full tile
    private Tile fetchFallbackTile(int x, int y, int zoom) {
        // translate down the level requested, scale accordingly
        int newZoom = zoom;
        int newX = x;
        int newY = y;
        // Each step up one zoom level halves x and y. For example, with product 0 (limit 16), zoom
        // 18 and x = 101 give newZoom 16 and newX 101 → 50 → 25.
        while (newZoom > zoomLimits[product]) {
            --newZoom;
            newX /= 2;
            newY /= 2;
        }

        int zoomDiff = zoom - newZoom;
        // At 5 levels the source region is already 8 by 8 pixels; beyond that it would shrink
        // further, so no tile is produced.
        if (zoomDiff > 5) {
            return NO_TILE;
        }

        try {
            byte[] newBytes = fetchTileBytes(newX, newY, newZoom);
            if (newBytes == null) {
                return NO_TILE;
            }
            // Undecodable bytes give a null bitmap, and the next line then throws; the catch below
            // turns that into NO_TILE.
            Bitmap orig = BitmapFactory.decodeByteArray(newBytes, 0, newBytes.length);
            // A source bitmap only one pixel wide yields no tile.
            if (orig.getWidth() == 1) {
                return NO_TILE;
            }
            // copy from bitmap
            final int TILE_DIMENSION = 256;
            // The cut-out side is 256 >> zoomDiff, assuming a 256-pixel source; for zoomDiff 2
            // that is 1 << 6 = 64.
            int size = 1 << (8-zoomDiff);  // i.e. 5 zoom difference: 1<<3, or 2^3 or 8x8
            // The offset is the child's index within its parent times the cut-out size. In the
            // zoom-18 example, x = 101, newX = 25, 25 << 2 = 100, so srcX = (101 - 100) * 64 = 64.
            int srcX = (x - (newX << zoomDiff)) * size;  // left
            int srcY = (y - (newY << zoomDiff)) * size;  // top
            // A source smaller than 256 pixels can put this region out of bounds, and createBitmap
            // then throws into the catch.
            Bitmap sub = Bitmap.createBitmap(orig, srcX, srcY, size, size);
            // scale back up
            sub = Bitmap.createScaledBitmap(sub, TILE_DIMENSION, TILE_DIMENSION, true);
            // write it back to bytes and re-create
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            if (!sub.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, os2)) {
                return NO_TILE;
            }
            final byte[] newImage = os2.toByteArray();
            return new Tile(TILE_DIMENSION, TILE_DIMENSION, newImage);
        } catch (Exception ex) {
            // ignore problems, just fall through and don't show tile
        } catch (OutOfMemoryError oom) {
            // Out-of-memory from the bitmaps is logged with the product and ends in NO_TILE
            // instead of crashing the tile thread.
            ViewUtils.logEvent("tile error", "weather oom", product);
        }
        return NO_TILE;
    }

    // given x and y for tile, and zoom level, return URL pointing to the right tile
    private String buildTileUrl(int x, int y, int zoom) {
        long nowMillis = System.currentTimeMillis();
        // adjust it to UTC
        Date now = new Date();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));  // or GMT
        final long TILE_COMPENSATION = 5*60*1000;
        // The time is moved 5 minutes back, seconds and milliseconds are zeroed, and the minute is
        // rounded down to a multiple of 5. For example, 12:07:40 UTC becomes 12:02:40, then
        // 12:02:00, then 12:00:00.
        cal.setTime(new Date(now.getTime() - TILE_COMPENSATION));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final int GOES_INTERVAL = 5;
        int offset = cal.get(Calendar.MINUTE) % GOES_INTERVAL;
        cal.add(Calendar.MINUTE, -offset);

        DateFormat df;
        switch (product) {
            case 0:
                // use accuweather
                // 2020-07-09T03:45:00Z
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Product 0 puts the formatted UTC time and then zoom/x/y in the path.
                return "https://api.accuweather.com/maps/v1/radar/globalSIR/zxy/" +
                        df.format(cal.getTime()) + "/" +
                        zoom + "/" + x + "/" + y + ".png?apikey=YOUR_ACCUWEATHER_API_KEY";

            case 1:
                // use weather.com
                return "https://api.weather.com/v3/TileServer/tile?product=twcRadarMosaic&ts=" +
                        String.valueOf(cal.getTimeInMillis() / 1000) +
                        "&xyz=" + x + ":" + y + ":" + zoom + "&apiKey=YOUR_WEATHER_COM_API_KEY";

            default:
                // use aviation weather
                df = new SimpleDateFormat("yyyyMMddHHmmss");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                // This source counts rows from the bottom, so y is flipped: at zoom 3, row 2
                // becomes 8 - 2 - 1 = 5. The flip uses the local copy only, not the caller's
                // value.
                y = (1 << zoom) - y - 1;  // we calculate it differently

                return "https://aviationweather.gov/cgi-bin/tilecache/tc.php?product=rad_rala&date=" +
                        df.format(cal.getTime()) +
                        "&x=" + x + "&y=" + y + "&z=" + zoom;
        }
    }

    /**
     * Returns the response body for HTTP 200 and null for any other status or exception. The only
     * retry happens when product 1 gets an unauthorized reply; product is then set to 0 first, so
     * the recursion goes at most one level deep.
     */
    private byte[] fetchTileBytes(int x, int y, int zoom) {
        try {
            final int BUFFER_SIZE = 1024 * 4;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];

            String buildTileUrl = buildTileUrl(x, y, zoom);
            URL url;


            url = new URL(buildTileUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // A fixed browser User-Agent is sent for every product; the other headers depend on
            // product below.
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");

            switch (product) {
                case 0:
                    urlConnection.setRequestProperty("Accept", "image/webp,*/*");
                    urlConnection.setRequestProperty("Host", "api.accuweather.com");
                    urlConnection.setRequestProperty("Origin", "https://www.accuweather.com");
                    urlConnection.setRequestProperty("Referer", "https://www.accuweather.com/");
                    break;
                case 1:
                    urlConnection.setRequestProperty("Accept", "image/webp,*/*");
                    urlConnection.setRequestProperty("Referer", "https://weather.com/");
                    break;
                default:
                    urlConnection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,*/*");
                    urlConnection.setRequestProperty("Referer", "https://aviationweather.gov/radar");
                    break;
            }
            // Connect and read timeouts of 10 seconds each bound how long a single tile request
            // can block.
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            // Tags this thread's socket traffic so system network statistics can attribute it.
            TrafficStats.setThreadStatsTag(1234);
            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200) {
                InputStream inputStream = urlConnection.getInputStream();

                try {
                    int bytesRead = 0;
                    // The loop copies 4 KB chunks until read returns -1 at end of stream.
                    while ((bytesRead = inputStream.read(data)) > 0) {
                        buffer.write(data, 0, bytesRead);
                    }
                } finally {
                    // The stream and connection are released even if a read throws partway
                    // through.
                    inputStream.close();
                    urlConnection.disconnect();
                }
                buffer.close();
                return buffer.toByteArray();
            } else {
                // if weather.com rejects the request as unauthorized, fall back to accuweather
                String responseMessage = urlConnection.getResponseMessage();
                Log.e("WeatherTileProvider", "response was " + responseMessage);
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    errorStream.close();
                }
                urlConnection.disconnect();
                // The match on "nauthorized" covers both "Unauthorized" and "unauthorized". The
                // switch to product 0 is permanent for later calls, and zoomLimits then allows
                // zoom 16 instead of 13.
                if (product == 1 && responseMessage.contains("nauthorized")) {
                    product = 0;
                    try {
                        buffer.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                    // The retry rebuilds the URL, so the same x, y and zoom go to the product 0
                    // address.
                    return fetchTileBytes(x, y, zoom);  // retry immediately
                }
            }
        } catch (FileNotFoundException notFound) {
            // no tile available
        } catch (Exception ex) {
            // Other failures are logged and reported with the product and message, then fall
            // through to return null.
            Log.e("WeatherTileProvider", "Error getting tile data", ex);
            ViewUtils.logEventWithDetail("tile error", "weather exc", product, ex.getMessage());
        }
        return null;
    }

    void setProduct(int product) {
        this.product = product;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        try {
            // The zoom-limit check runs before the minZoom check, so any zoom above the limit goes
            // to the fallback path.
            if (zoom > zoomLimits[product]) {  // hard cut-off
                return fetchFallbackTile(x, y, zoom);
            }

            if (zoom < minZoom) {
                return NO_TILE;
            }

            byte[] bytes = fetchTileBytes(x, y, zoom);
            if (bytes == null) {
                return NO_TILE;
            }
            // Whatever image format the server sent is decoded and re-encoded as PNG, so the map
            // always gets PNG bytes. An undecodable body gives a null bitmap, and the exception it
            // causes is caught below.
            Bitmap mapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (!mapImage.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, os)) {
                return NO_TILE;
            }
            bytes = os.toByteArray();

            final int TILE_DIMENSION = 256;  // default size always used by Maps
            final Tile tile = new Tile(TILE_DIMENSION, TILE_DIMENSION, bytes);
            return tile;
        } catch (Exception ex) {
            // The log detail includes the tile coordinates, so a failing request can be matched to
            // its x, y and zoom.
            ViewUtils.logEventWithDetail("tile error", "weather", product, " x=" + x + " y=" + y + " z=" + zoom + "; " + ex.getMessage());
        } catch (OutOfMemoryError oom) {
            ViewUtils.logEvent("tile error",  "weather oom", product);
        }
        return NO_TILE;
    }
}
