package com.dorvofen.praisecore.cache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The text entries of a {@link PhunCache}: holds twice the initial capacity less one, and drops
 * the least recently used entry together with its cache file when more are added.
 */
class LruLinkedMap extends LinkedHashMap<String, CacheEntry> {

    private static final long serialVersionUID = 1L;

    private final PhunCache cache;
    private final int maxEntries;

    LruLinkedMap(PhunCache cache, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.cache = cache;
        // Example: initialCapacity 16 allows (16 - 1) * 2 = 30 entries.
        this.maxEntries = (initialCapacity - 1) * 2;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        if (size() <= maxEntries) {
            return false;
        }
        // Deletes the evicted entry's file under text/, so the disk matches memory. The result of
        // the delete is ignored.
        new File(cache.cacheDir, "text/" + eldest.getKey()).delete();
        return true;
    }
}
