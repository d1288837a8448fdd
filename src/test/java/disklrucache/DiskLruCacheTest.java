package disklrucache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void keepsFilesUpToTheCapAndEvictsTheLeastRecentlyUsed() throws Exception {
        DiskLruCache cache = DiskLruCache.open(tmp.newFolder("cache"), 10);
        cache.put("tile/1/2/3", file(new byte[]{1, 2, 3, 4}));
        cache.put("b", file(new byte[]{5, 6, 7, 8}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(cache.get("tile/1/2/3").toPath()));
        cache.put("c", file(new byte[]{9, 9, 9, 9})); // 12 bytes: "b" was used least recently
        assertNull(cache.get("b"));
        assertNotNull(cache.get("tile/1/2/3"));
        cache.remove("c");
        assertNull(cache.get("c"));
        try {
            cache.remove("c");
            fail();
        } catch (EntryNotFoundException expected) {
        }
    }
}
