/*
 * Disk cache for byte arrays built on a DiskLruCache with a size limit and an age limit. put
 * writes the bytes to a temp file and hands that file to the cache under the key. get reads the
 * cached file back unless it is older than the age limit, and getEntryStatus reports an entry's
 * state without reading it. When the cache cannot be opened, diskCache stays null: get returns
 * null, getEntryStatus returns -1 and put only logs.
 */
package com.obrivex.jbv1;

import disklrucache.DiskLruCache;
import disklrucache.EntryNotFoundException;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TileCache {

    private DiskLruCache diskCache;

    private final long maxAgeMillis;

    TileCache(Context context, int maxAgeDays, long maxSizeMB) {

        long maxSizeBytes = maxSizeMB * 1024 * 1024;

        // Multiplying by 86400000L widens the day count to long, so 30 days gives 2,592,000,000
        // ms, a value that would overflow an int.
        this.maxAgeMillis = maxAgeDays * 86400000L;

        try {
            this.diskCache = DiskLruCache.open(context.getCacheDir(), maxSizeBytes);
        } catch (Exception ex) {
            // No cache
            this.diskCache = null;
        }
    }

    // Cache kept in the given directory
    TileCache(File cacheDir, int maxAgeDays, long maxSizeMB) {

        // Same size and age arithmetic as the Context constructor, but the cache lives in
        // cacheDir.
        long maxSizeBytes = maxSizeMB * 1024 * 1024;
        this.maxAgeMillis = maxAgeDays * 86400000L;

        try {
            this.diskCache = DiskLruCache.open(cacheDir, maxSizeBytes);
        } catch (Exception ex) {
            // No cache
            this.diskCache = null;
        }
    }

    void put(String key, byte [] data) {
        FileOutputStream outputStream = null;
        File tmpFile = null;
        // The key is the temp file's prefix, so File.createTempFile throws for keys shorter than
        // three characters. That failure, like any write error or OutOfMemoryError, is logged and
        // the temp file is deleted.
        try {
            try {
                // If the entry is already cached, remove it.
                this.diskCache.remove(key);
            } catch (Exception ignored) {
                // Nothing to remove, or no cache
            }
            // Write to a temp file first, then hand it to the cache
            tmpFile = File.createTempFile(key, ".dat");
            outputStream = new FileOutputStream(tmpFile);
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            if (this.diskCache != null) {
                // The temp file now belongs to the cache and is not deleted here.
                this.diskCache.put(key, tmpFile);
            } else {
                Log.e("TileCacheManager", "cache is null");
                tmpFile.delete();
            }
        } catch (Exception | OutOfMemoryError ex) {
            Log.e("TileCacheManager", "error adding data to cache", ex);
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception ex2) {
                // ignore
            }
            if (tmpFile != null) tmpFile.delete();
        }
    }

    byte[] get(String key, boolean ignoreGeneration) {

        byte[] data = null;

        // Retrieve file from disk cache, if it exists (it might be evicted, or not there).
        File file = this.diskCache != null ? this.diskCache.get(key) : null;

        if (file != null && file.exists()) {

            // Expiration is judged by the file's modified time.
            boolean expired = file.lastModified() < (System.currentTimeMillis() - this.maxAgeMillis);
            // With a 7-day limit, a file last modified 8 days ago is expired, so it is removed and
            // null is returned. If ignoreGeneration is true, its stale bytes are returned instead.
            if (expired && !ignoreGeneration) {
                try {
                    this.diskCache.remove(key);
                } catch (EntryNotFoundException ex) {
                    Log.e("TileCacheManager", "not found error deleting from lru cache");
                } catch (Exception ex) {
                    Log.e("TileCacheManager", "other error deleting from lru cache", ex);
                }
            } else {
                ByteArrayOutputStream outputStream = null;
                FileInputStream inputStream = null;
                try {
                    outputStream = new ByteArrayOutputStream();
                    int bufferSize = 8192;
                    byte[] buffer = new byte[bufferSize];
                    inputStream = new FileInputStream(file);
                    // Reads in 8192-byte chunks until read returns -1 at the end of the file.
                    for (; ; ) {
                        int cnt = inputStream.read(buffer);
                        if (cnt <= 0) break;
                        outputStream.write(buffer, 0, cnt);
                    }
                    outputStream.close();
                    inputStream.close();
                    // data is set only after a full read, so any read error leaves the result
                    // null.
                    data = outputStream.toByteArray();
                } catch (Exception | OutOfMemoryError ex) {
                    Log.e("TileCacheManager", "error getting data from cache", ex);
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (Exception ignore) {
                        // ignore
                    }
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }
        }
        return data;
    }

    // -1: no cache, 0: not cached, 1: cached, 2: cached but expired
    int getEntryStatus(String key) {
        int retval = -1;
        File file = this.diskCache != null ? this.diskCache.get(key) : null;
        if (file != null && file.exists()) {
            // Uses the same age test as get but never removes or reads the entry.
            boolean obsoleted = file.lastModified() < (System.currentTimeMillis() - this.maxAgeMillis);
            if (obsoleted) {
                retval = 2;
            } else {
                retval = 1;
            }
        } else {
            // A missing entry reports 0 only when the cache opened, and -1 otherwise.
            retval = this.diskCache != null ? 0 : -1;
        }
        return retval;
    }
}
