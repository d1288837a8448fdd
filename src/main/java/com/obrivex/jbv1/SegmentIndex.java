package com.obrivex.jbv1;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Spatial index of one tile's road segments by their bounding boxes. Segments are kept in
 * buckets of a fixed grid laid over the boxes seen so far; a search visits only the buckets the
 * query box covers. Boxes may be given with either corner first.
 */
class SegmentIndex {
    private static final int GRID = 16;
    private final ArrayList<RoadGraphTiles.RoadSegment> all = new ArrayList<>();
    private ArrayList<RoadGraphTiles.RoadSegment>[] buckets = null;
    private float minX, minY, maxX, maxY;

    void insert(RoadGraphTiles.RoadSegment segment) {
        all.add(segment);
        // the grid is rebuilt on the next search, over the boxes of every segment inserted
        buckets = null;
    }

    /** Adds to out every segment whose box touches box (edges included), each once. */
    void search(ArrayList<RoadGraphTiles.RoadSegment> out, RectF box) {
        if (all.isEmpty()) return;
        if (buckets == null) build();
        float l = Math.min(box.left, box.right), r = Math.max(box.left, box.right);
        float t = Math.min(box.top, box.bottom), b = Math.max(box.top, box.bottom);
        if (r < minX || l > maxX || b < minY || t > maxY) return;
        int x0 = cell(l, minX, maxX), x1 = cell(r, minX, maxX);
        int y0 = cell(t, minY, maxY), y1 = cell(b, minY, maxY);
        java.util.IdentityHashMap<RoadGraphTiles.RoadSegment, Boolean> seen = new java.util.IdentityHashMap<>();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                ArrayList<RoadGraphTiles.RoadSegment> bucket = buckets[x * GRID + y];
                if (bucket == null) continue;
                for (RoadGraphTiles.RoadSegment s : bucket) {
                    RectF sb = s.getBounds();
                    if (Math.max(sb.left, sb.right) >= l && Math.min(sb.left, sb.right) <= r
                            && Math.max(sb.top, sb.bottom) >= t && Math.min(sb.top, sb.bottom) <= b
                            && seen.put(s, Boolean.TRUE) == null) {
                        out.add(s);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void build() {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        for (RoadGraphTiles.RoadSegment s : all) {
            RectF sb = s.getBounds();
            minX = Math.min(minX, Math.min(sb.left, sb.right));
            maxX = Math.max(maxX, Math.max(sb.left, sb.right));
            minY = Math.min(minY, Math.min(sb.top, sb.bottom));
            maxY = Math.max(maxY, Math.max(sb.top, sb.bottom));
        }
        buckets = new ArrayList[GRID * GRID];
        for (RoadGraphTiles.RoadSegment s : all) {
            RectF sb = s.getBounds();
            int x0 = cell(Math.min(sb.left, sb.right), minX, maxX), x1 = cell(Math.max(sb.left, sb.right), minX, maxX);
            int y0 = cell(Math.min(sb.top, sb.bottom), minY, maxY), y1 = cell(Math.max(sb.top, sb.bottom), minY, maxY);
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    int i = x * GRID + y;
                    if (buckets[i] == null) buckets[i] = new ArrayList<>();
                    buckets[i].add(s);
                }
            }
        }
    }

    private static int cell(float v, float min, float max) {
        if (max <= min) return 0;
        int c = (int) ((v - min) / (max - min) * GRID);
        return Math.max(0, Math.min(GRID - 1, c));
    }
}
