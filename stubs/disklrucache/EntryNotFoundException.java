// Part of the stand-in disk LRU file cache (see DiskLruCache): thrown when a key to remove is not
// in the cache.
package disklrucache;

import java.io.IOException;

public class EntryNotFoundException extends IOException {
    public EntryNotFoundException(String key) {
        super("no cache entry for " + key);
    }
}
