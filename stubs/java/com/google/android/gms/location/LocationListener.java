/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener
 * (play-services 4.x, not served by Maven Central).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
