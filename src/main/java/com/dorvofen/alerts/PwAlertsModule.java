package com.dorvofen.alerts;

import android.content.Context;

/**
 * Module for Alerts.
 * 
 */
public final class PwAlertsModule extends AlertsModule {

    /**
     * Created on the first getInstance call, without locking.
     */
    private static PwAlertsModule mInstance;

    /**
     * Returns the singleton instance of the {@link PwAlertsModule}.
     * 
     * @return the PwAlertsModule
     */
    public static PwAlertsModule getInstance() {
        if (mInstance == null) {
            mInstance = new PwAlertsModule();
        }
        return mInstance;
    }

    // Throws IllegalStateException if the manifest is not set up for GCM
    public static final void validateManifestAlertsSetup(final Context context) {
        // An empty string means every check passed; otherwise the exception message lists all the
        // problems found.
        String errorGCMMsg = AlertsModule.checkManifest(context);
        if (errorGCMMsg.length() > 0) {
            throw new IllegalStateException(errorGCMMsg);
        }
    }
}
