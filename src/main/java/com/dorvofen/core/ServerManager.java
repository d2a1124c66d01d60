package com.dorvofen.core;

/**
 * Provides the analytics server urls.
 */
class ServerManager {

    /**
     * This should be used internally ONLY!
     *
     * @return the base url for our analytics servers
     */
    public static String getAnalyticsBaseUrl() {
        // The value comes entirely from Config, so the server depends on how Config is set up for
        // the build.
        return Config.BASE_ANALYTICS_URL;
    }

    /**
     * This should be used internally ONLY!
     *
     * @return the analytics events url (the base url followed by "/events")
     */
    public static String getAnalyticsUrl() {
        // Appends "/events" directly, so a base URL ending in a slash yields a double slash.
        return (getAnalyticsBaseUrl() + "/events");
    }

}
