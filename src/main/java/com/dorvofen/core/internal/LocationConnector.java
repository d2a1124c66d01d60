package com.dorvofen.core.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwLog;

import java.util.ArrayList;

/**
 * Finds the device's location for the modules: from Google Location Services when a connected
 * LocationClient is registered on {@link PwCoreModule}, otherwise from the LocationManager's last
 * known fixes.
 */
public final class LocationConnector {

    private static final String TAG = "LocationConnector";
    /** How long a listener waits for a fix before it gets the best location known. */
    private static final long LISTENER_TIMEOUT = 10000;

    public interface OnLocationReceivedListener {
        void onLocationReceived(Location location);
    }

    private static final ArrayList<OnLocationReceivedListener> sListeners =
            new ArrayList<OnLocationReceivedListener>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread after LISTENER_TIMEOUT. It gives every waiting listener the last fix
     * known to Location Services.
     */
    private static final Runnable sTimeout = new Runnable() {
        @Override
        public void run() {
            stopLocationListener(LocationServicesConnector.getLastKnownServicesLocation());
        }
    };

    private LocationConnector() {
    }

    /**
     * Hands the best location to the listener: a fresh fix from Location Services when they are
     * connected (or the last one known after a timeout), otherwise the last known location, which
     * may be null.
     */
    public static void getBestLocation(Context context, OnLocationReceivedListener listener) {
        // When Location Services are connected, the listener is answered later. Otherwise it is
        // called at once on the caller's thread.
        if (isServicesConnected()) {
            LocationServicesConnector.getCurrentServicesLocation(listener);
        } else {
            listener.onLocationReceived(getLastKnownLocation(context));
        }
    }

    /**
     * @return the newest location known to Location Services or the LocationManager, or null
     */
    public static Location getLastKnownLocation(Context context) {
        Location best = isServicesConnected()
                ? LocationServicesConnector.getLastKnownServicesLocation() : null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (best == null && lm != null) {
            // getProviders(false) includes disabled providers too, because their last fixes may
            // still be the newest.
            for (String provider : lm.getProviders(false)) {
                // A provider without permission is skipped, so it cannot fail the whole lookup.
                try {
                    Location location = lm.getLastKnownLocation(provider);
                    // Keeps the fix with the latest timestamp across all providers.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    PwLog.d(TAG, "No permission for " + provider);
                }
            }
        }
        return best;
    }

    private static boolean isServicesConnected() {
        try {
            return PwCoreModule.getInstance().getLocationClient() != null
                    && PwCoreModule.getInstance().getLocationClient().isConnected();
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    static synchronized void addNewListener(OnLocationReceivedListener listener) {
        sListeners.add(listener);
    }

    static void startListenerTimer(OnLocationReceivedListener listener) {
        // Only one timeout is ever pending: each call restarts the 10 s wait for every waiting
        // listener.
        sHandler.removeCallbacks(sTimeout);
        sHandler.postDelayed(sTimeout, LISTENER_TIMEOUT);
    }

    /**
     * Ends the wait for a fix: every waiting listener gets the location (null if there is none).
     */
    static void stopLocationListener(Location location) {
        ArrayList<OnLocationReceivedListener> listeners;
        // Copies and clears the list under the lock, then calls the listeners outside it. A
        // listener can register again without blocking or changing the list while it is being
        // iterated.
        synchronized (LocationConnector.class) {
            listeners = new ArrayList<OnLocationReceivedListener>(sListeners);
            sListeners.clear();
        }
        sHandler.removeCallbacks(sTimeout);
        LocationServicesConnector.stopLocationListener();
        for (OnLocationReceivedListener listener : listeners) {
            listener.onLocationReceived(location);
        }
    }
}
