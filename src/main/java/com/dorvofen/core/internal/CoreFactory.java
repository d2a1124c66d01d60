/*
 * Holds the one AnalyticsCache of the process, created on the first request. The method is
 * synchronized, so concurrent first calls still share one instance.
 */
package com.dorvofen.core.internal;

/**
 * Gives the core's shared internal objects.
 */
public final class CoreFactory {

    private static AnalyticsCache sAnalyticsCache;

    private CoreFactory() {
    }

    public static synchronized AnalyticsCache getAnalyticsCache() {
        if (sAnalyticsCache == null) {
            sAnalyticsCache = new AnalyticsCache();
        }
        return sAnalyticsCache;
    }
}
