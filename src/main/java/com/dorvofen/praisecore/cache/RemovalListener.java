package com.dorvofen.praisecore.cache;

/**
 * Told when an {@link LruCache} drops an entry to stay within its capacity.
 */
public interface RemovalListener {
    /**
     * Called while the cache's lock is held. Never called for entries dropped because they
     * expired.
     */
    void onRemoveItem(LruCache.LruEntry entry);
}
