package com.dorvofen.praisecore.cache;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached response text with its expiry; json is the form written to the cache file.
 */
class CacheEntry {

    /** How long a response stays fresh: one hour. */
    static final long TTL = 3600000L;

    final JSONObject json;
    final String content;
    final Date expiration;

    CacheEntry(String content) {
        this.content = content;
        // The expiry is fixed at creation: one hour from now, in epoch milliseconds.
        this.expiration = new Date(System.currentTimeMillis() + TTL);
        JSONObject object = new JSONObject();
        try {
            object.put("content", content).put("expiration", expiration.getTime());
        } catch (JSONException e) {
            // only thrown for a null key
        }
        this.json = object;
    }

    /**
     * Reads the form written by the other constructor. Throws if content or expiration is missing.
     */
    CacheEntry(JSONObject json) throws JSONException {
        this.json = json;
        this.content = json.getString("content");
        this.expiration = new Date(json.getLong("expiration"));
    }
}
