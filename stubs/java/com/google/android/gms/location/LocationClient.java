/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationClient (the
 * play-services 4.x location API, not served by Maven Central): only the members the code calls.
 * There are no Location Services here, so a client is never connected, knows no location and
 * delivers no updates.
 */
package com.google.android.gms.location;

import android.location.Location;

public class LocationClient {

    public boolean isConnected() {
        return false;
    }

    public Location getLastLocation() {
        return null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
    }

    public void removeLocationUpdates(LocationListener listener) {
    }
}
