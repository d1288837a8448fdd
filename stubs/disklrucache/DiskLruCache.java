// Stand-in for the disk LRU file cache library that TileCache was built against (shipped shrunk
// inside the app; no registry reachable here serves a cache with this API). Entries are whole
// files kept in one directory, one file per key; when the total size passes the cap, the least
// recently used entries are deleted. Access order lives in memory only, so a file's modified time
// stays the time it was put, which TileCache reads as the entry's age.
package disklrucache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiskLruCache {

    private final File directory;
    private final long maxSize;
    private final LinkedHashMap<String, File> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long size;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /** Opens the cache in directory, creating it if needed, and indexes the files already there. */
    public static DiskLruCache open(File directory, long maxSize) throws IOException {
        if (maxSize <= 0) throw new IllegalArgumentException("maxSize <= 0");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        File[] files = directory.listFiles(File::isFile);
        if (files != null) {
            // Oldest first, so the most recently written files are the last to be evicted.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File f : files) {
                cache.entries.put(f.getName(), f);
                cache.size += f.length();
            }
        }
        cache.trimToSize();
        return cache;
    }

    /** The cached file for key, or null when there is none. */
    public synchronized File get(String key) {
        File f = entries.get(fileName(key));
        return (f != null && f.exists()) ? f : null;
    }

    /** Moves file into the cache under key, replacing any earlier entry. */
    public synchronized void put(String key, File file) throws IOException {
        String name = fileName(key);
        File target = new File(directory, name);
        File old = entries.remove(name);
        if (old != null) {
            size -= old.length();
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!file.renameTo(target)) {
            copy(file, target);
            file.delete();
        }
        entries.put(name, target);
        size += target.length();
        trimToSize();
    }

    /** Deletes the entry for key; throws EntryNotFoundException when there is none. */
    public synchronized void remove(String key) throws IOException {
        File f = entries.remove(fileName(key));
        if (f == null) {
            throw new EntryNotFoundException(key);
        }
        size -= f.length();
        if (f.exists() && !f.delete()) {
            throw new IOException("cannot delete " + f);
        }
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, File>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            File f = it.next().getValue();
            size -= f.length();
            f.delete();
            it.remove();
        }
    }

    // Keys are used as file names; characters a file name can't hold are hex-escaped.
    private static String fileName(String key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
