package com.dorvofen.praisecore.cache;

import com.dorvofen.praisecore.common.utilities.HashingUtils;

/**
 * Cache keys, used both in memory and as cache file names.
 */
class CacheKeys {

    /**
     * @return the MD5 of the url, or null for a null url
     */
    static String forUrl(String url) {
        // The same hash is both the memory key and the file name, so the two stay in step.
        return url == null ? null : HashingUtils.md5(url);
    }
}
