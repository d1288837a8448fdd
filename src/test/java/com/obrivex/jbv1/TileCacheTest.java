package com.obrivex.jbv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The map tile cache: tiles come back until they age out, and the size cap drops the least recently used. */
public class TileCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTilesUntilTheyAgeOutOrTheCapDropsTheOldest() throws Exception {
        File dir = tmp.newFolder("tiles");
        TileCache cache = new TileCache(dir, 1, 1);
        byte[] tile = new byte[600 * 1024];
        tile[0] = 7;
        cache.put("tile-1-2-3", tile);
        assertArrayEquals(tile, cache.get("tile-1-2-3", false));
        assertEquals(1, cache.getEntryStatus("tile-1-2-3"));

        cache.put("tile-1-2-4", new byte[600 * 1024]);   // 1.2 MB: over the 1 MB cap
        assertNull(cache.get("tile-1-2-3", false));
        assertEquals(0, cache.getEntryStatus("tile-1-2-3"));

        File[] cached = dir.listFiles();
        for (File f : cached) f.setLastModified(System.currentTimeMillis() - 2 * 86400000L);   // two days old
        assertEquals(2, cache.getEntryStatus("tile-1-2-4"));
        assertEquals(600 * 1024, cache.get("tile-1-2-4", true).length);   // kept when the age is ignored
        assertNull(cache.get("tile-1-2-4", false));                       // else dropped
        assertEquals(0, cache.getEntryStatus("tile-1-2-4"));
    }
}
