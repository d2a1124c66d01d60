/*
 * Keeps entries in an access-ordered LinkedHashMap, so iteration starts at the least recently used
 * key. put stamps each entry with an absolute expiry time, then evicts from the front until the
 * size fits the capacity, and reports each evicted entry to the listener. Expired entries are
 * removed only when containsKey or get looks them up, and these are not reported. Every method is
 * synchronized on the cache.
 */
package com.dorvofen.praisecore.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe cache of at most capacity entries that drops the least recently used entry when
 * full, and treats entries past their time to live as absent.
 */
public class LruCache<K, V> {

    public static class LruEntry {
        public final Object key;
        public final Object value;
        final long expires;

        LruEntry(Object key, Object value, long expires) {
            this.key = key;
            this.value = value;
            this.expires = expires;
        }
    }

    private final RemovalListener listener;
    private final int capacity;
    /**
     * With accessOrder true, each get or put moves its key to the end, leaving the least recently
     * used key first.
     */
    private final LinkedHashMap<K, LruEntry> map = new LinkedHashMap<K, LruEntry>(16, 0.75f, true);

    public LruCache(RemovalListener listener, int capacity) {
        this.listener = listener;
        this.capacity = capacity;
    }

    public synchronized boolean containsKey(K key) {
        LruEntry entry = map.get(key);
        // The comparison is strict, so an entry whose expiry equals the current time still counts
        // as present.
        if (entry != null && entry.expires < System.currentTimeMillis()) {
            map.remove(key);
            entry = null;
        }
        return entry != null;
    }

    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        // The map.get inside containsKey has already moved the key to the end, and holding the
        // lock keeps the entry in place for the second lookup.
        return containsKey(key) ? (V) map.get(key).value : null;
    }

    /**
     * A ttlMillis of 60000 at time T gives an expiry of T+60000. A ttl large enough to overflow
     * the long wraps to a negative value, and the entry then counts as expired at once.
     */
    public synchronized void put(K key, V value, long ttlMillis) {
        map.put(key, new LruEntry(key, value, System.currentTimeMillis() + ttlMillis));
        Iterator<Map.Entry<K, LruEntry>> eldest = map.entrySet().iterator();
        // The new key sits last, so older keys go first: with capacity 2 and a third key, the key
        // used longest ago is dropped. With a capacity of 0, the new entry is dropped as well.
        while (map.size() > capacity && eldest.hasNext()) {
            LruEntry removed = eldest.next().getValue();
            eldest.remove();
            if (listener != null) {
                listener.onRemoveItem(removed);
            }
        }
    }

    public synchronized List<LruEntry> entries() {
        // Returns a copy, so callers can iterate without holding the lock; it may include expired
        // entries.
        return new ArrayList<LruEntry>(map.values());
    }

    public synchronized void clear() {
        map.clear();
    }
}
