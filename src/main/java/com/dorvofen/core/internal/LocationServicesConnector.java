/*
 * Reads the device location through the Play services location client held by PwCoreModule and
 * passes results and failures to LocationConnector. A static flag stops a second update request
 * from being registered while one is active. getCurrentServicesLocation sets that flag after
 * requesting updates for the shared LocationServicesListener, and stopLocationListener clears it
 * after removing them.
 */
package com.dorvofen.core.internal;

import android.location.Location;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.dorvofen.core.PwCoreModule;

public class LocationServicesConnector {

    private static final String TAG = "LocationServicesConnector";
    private static boolean mIsLocationServicesListenerInUse = false;
    
    public static Location getLastKnownServicesLocation() throws NoClassDefFoundError {
        Location loc = null;
        final LocationClient locationClient = PwCoreModule.getInstance().getLocationClient();
        if (locationClient != null && locationClient.isConnected()) {
            try {
                // A SecurityException here means the device has no permission, so
                // LocationConnector is stopped with no location.
                loc = locationClient.getLastLocation();
            } catch (SecurityException e) {
                // No permissions on device to access Google Location Services
                LocationConnector.stopLocationListener(null);
            }
        }
        return loc;
    }
    
    public static void getCurrentServicesLocation(LocationConnector.OnLocationReceivedListener listener) throws NoClassDefFoundError {
        if (listener == null) {
            throw new IllegalArgumentException("OnLocationReceivedListener cannot be null");
        }
        boolean isPermissionSet = true;
        // While a request is already active, no new one is made; the caller's listener simply
        // joins the waiting ones below.
        if (!mIsLocationServicesListenerInUse) {
            try {
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Asks for updates every 5000 ms, accepting them as often as every 1000 ms.
                request.setInterval(5000);
                request.setFastestInterval(1000);
                final LocationClient locationClient = PwCoreModule.getInstance().getLocationClient();
                if (locationClient != null && locationClient.isConnected()) {
                    locationClient.requestLocationUpdates(request, LocationServicesListener.getInstance());
                    // The flag is set only when the client is connected; otherwise no request is
                    // made, but the listener is still added and its timer started.
                    mIsLocationServicesListenerInUse = true;
                }
            } catch (SecurityException e) {
                isPermissionSet = false;
                // No permissions on device to access Google Location Services
            }
        }
        LocationConnector.addNewListener(listener);
        if (isPermissionSet) {
            LocationConnector.startListenerTimer(listener);
        } else {
            LocationConnector.stopLocationListener(null);
        }
    }
    
    protected static void stopLocationListener() throws NoClassDefFoundError {
        final LocationClient locationClient = PwCoreModule.getInstance().getLocationClient();
        if (locationClient != null) {
            locationClient.removeLocationUpdates(LocationServicesListener.getInstance());
        }
        mIsLocationServicesListenerInUse = false;
    }
}
