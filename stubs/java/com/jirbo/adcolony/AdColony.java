/*
 * Stand-in for AdColony's video ad SDK, com.jirbo.adcolony.AdColony (a vendor SDK no registry
 * serves): only the members the code calls. There is no ad server here: configure() registers the
 * app's zones, which then wait for ads that never arrive, so no zone ever reports "active".
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdColony {
    private static final String TAG = "AdColony";
    /** A configured zone waits for an ad to be fetched. */
    static final String STATUS_LOADING = "loading";
    /** A zone the app never configured. */
    static final String STATUS_UNKNOWN = "unknown";

    private static final Set<String> sZones = new HashSet<String>();

    public static synchronized void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        for (String zone : zoneIds) {
            if (zone != null) {
                sZones.add(zone);
            }
        }
        Log.i(TAG, "configured app " + appId + " (" + clientOptions + "), zones " + sZones + "; no ad server, no ads");
    }

    public static synchronized String statusForZone(String zoneId) {
        return sZones.contains(zoneId) ? STATUS_LOADING : STATUS_UNKNOWN;
    }
}
