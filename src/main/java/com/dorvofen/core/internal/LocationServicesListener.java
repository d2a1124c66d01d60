package com.dorvofen.core.internal;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

public class LocationServicesListener implements LocationListener {

    private static LocationServicesListener mInstance = null;
    private LocationServicesListener() {
        
    }
    
    /**
     * The same instance must be passed both when requesting and when removing updates, since
     * removal matches the listener object.
     */
    public static LocationServicesListener getInstance() {
        if (mInstance == null) {
            mInstance = new LocationServicesListener();
        }
        return mInstance;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Each location it receives is handed straight to LocationConnector.stopLocationListener.
        LocationConnector.stopLocationListener(location);
    } 
}
