/*
 * Stand-in for the road-graph tile host that RoadGraphTiles downloads from
 * (/roads_graph/jbv1/{zoom}/{x}/{y}.rgt). From the roads given by the run it builds the requested
 * tile: the directed edges that cross the tile, their nodes on a 65535-cell grid over the 3x3
 * block of tiles around it, speed limits and names, each array zlib-compressed behind a header of
 * 13 little-endian ints. A tile with no road answers 404.
 */
package com.obrivex.jbv1.hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class RoadTileStandIn implements HttpHandler {
    private static final Pattern TILE = Pattern.compile("/roads_graph/jbv1/(\\d+)/(\\d+)/(\\d+)\\.rgt");

    private static class Edge {
        final long from, to;
        final int speedKph;
        final String name;

        Edge(long from, long to, int speedKph, String name) {
            this.from = from;
            this.to = to;
            this.speedKph = speedKph;
            this.name = name;
        }
    }

    // node id -> {x, y} in Web Mercator tile space (0 to 1); a point given twice is one node
    private final Map<Long, double[]> nodes = new TreeMap<>();
    private final Map<String, Long> nodeIds = new LinkedHashMap<>();
    private final List<Edge> edges = new ArrayList<>();

    /**
     * A road through the points lat0, lon0, lat1, lon1, ...; both ways unless oneWay. A stretch longer
     * than a tile at zoom 14 (the app's) is cut into pieces of at most a tile, so that both ends of
     * each piece lie in the 3x3 block around every tile it crosses.
     */
    public synchronized RoadTileStandIn addRoad(String name, int speedKph, boolean oneWay, double... latLon) {
        long previous = -1;
        double[] last = null;
        for (int i = 0; i + 1 < latLon.length; i += 2) {
            double phi = Math.toRadians(latLon[i]);
            double[] point = {(latLon[i + 1] + 180.0) / 360.0, (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0};
            int pieces = last == null ? 1 : Math.max(1, (int) Math.ceil(Math.max(Math.abs(point[0] - last[0]), Math.abs(point[1] - last[1])) * 16384));
            for (int k = 1; k <= pieces; k++) {
                long id = k == pieces ? node(point) : node(new double[] {last[0] + (point[0] - last[0]) * k / pieces, last[1] + (point[1] - last[1]) * k / pieces});
                if (previous >= 0) {
                    edges.add(new Edge(previous, id, speedKph, name));
                    if (!oneWay) edges.add(new Edge(id, previous, speedKph, name));
                }
                previous = id;
            }
            last = point;
        }
        return this;
    }

    private long node(double[] point) {
        String key = point[0] + "," + point[1];
        Long id = nodeIds.get(key);
        if (id == null) {
            id = 1000L + nodeIds.size() * 7L;
            nodeIds.put(key, id);
            nodes.put(id, point);
        }
        return id;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        byte[] tile = m.matches() ? encode(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
        if (tile == null) StandInHost.send(exchange, 404, new byte[0], "text/plain");
        else StandInHost.send(exchange, 200, tile, "application/octet-stream");
    }

    private byte[] encode(int zoom, int tx, int ty) {
        double size = Math.pow(2.0, zoom);
        double minX = (tx - 1) / size, maxX = (tx + 2) / size, minY = (ty - 1) / size, maxY = (ty + 2) / size;
        List<Edge> inTile = new ArrayList<>();
        TreeMap<Long, double[]> used = new TreeMap<>();
        for (Edge e : edges) {
            double[] a = nodes.get(e.from), b = nodes.get(e.to);
            // filed under every tile that the edge's extent covers
            boolean crosses = Math.floor(Math.min(a[0], b[0]) * size) <= tx && Math.floor(Math.max(a[0], b[0]) * size) >= tx
                    && Math.floor(Math.min(a[1], b[1]) * size) <= ty && Math.floor(Math.max(a[1], b[1]) * size) >= ty;
            if (crosses) {
                inTile.add(e);
                used.put(e.from, a);
                used.put(e.to, b);
            }
        }
        if (inTile.isEmpty()) return null;
        inTile.sort((e1, e2) -> Long.compare(e1.from, e2.from));

        List<String> names = new ArrayList<>();
        for (Edge e : inTile) if (!names.contains(e.name)) names.add(e.name);
        StringBuilder allNames = new StringBuilder();
        for (String n : names) allNames.append(n);

        ByteBuffer ids = values(used.size(), 8), xs = values(used.size(), 2), ys = values(used.size(), 2);
        long last = 0;
        for (Map.Entry<Long, double[]> n : used.entrySet()) {
            ids.putLong(n.getKey() - last);
            last = n.getKey();
            xs.putShort(grid(n.getValue()[0], minX, maxX));
            ys.putShort(grid(n.getValue()[1], minY, maxY));
        }
        ByteBuffer from = values(inTile.size(), 8), to = values(inTile.size(), 8), speeds = values(inTile.size(), 1), nameIndex = values(inTile.size(), 4);
        last = 0;
        for (Edge e : inTile) {
            from.putLong(e.from - last);
            last = e.from;
            to.putLong(e.to);
            speeds.put((byte) e.speedKph);
            nameIndex.putInt(names.indexOf(e.name));
        }
        ByteBuffer lengths = values(names.size(), 1);
        for (String n : names) lengths.put((byte) n.length());

        byte[][] blocks = {deflate(ids), deflate(xs), deflate(ys), deflate(from), deflate(to), deflate(speeds),
                deflate(nameIndex), deflate(lengths), deflate(ByteBuffer.wrap(allNames.toString().getBytes(StandardCharsets.UTF_8)))};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = values(13, 4);
        header.putInt(used.size()).putInt(inTile.size()).putInt(names.size());
        for (byte[] block : blocks) header.putInt(block.length);
        header.putInt(allNames.length());
        out.write(header.array(), 0, header.capacity());
        for (byte[] block : blocks) out.write(block, 0, block.length);
        return out.toByteArray();
    }

    private static ByteBuffer values(int count, int size) {
        return ByteBuffer.allocate(count * size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short grid(double v, double min, double max) {
        return (short) Math.max(0, Math.min(65534, (int) Math.floor((v - min) / (max - min) * 65535)));
    }

    private static byte[] deflate(ByteBuffer values) {
        Deflater deflater = new Deflater();
        deflater.setInput(values.array());
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }
}
