package com.dorvofen.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.OpenUDID.OpenUDID_service;
import com.google.android.gms.location.LocationClient;
import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the core module.
 */
public final class PwCoreModule extends CoreModule {
    /**
     * Log TAG.
     */
    private static final String TAG = "PwCoreModule";
    /**
     * Package name for this module.
     */
    private static String mPackageName = "MaaSCore";
    /**
     * A reference to our current PwCoreModule object
     */
    private static PwCoreModule mInstance;
    /**
     * List of registered {@link LocationClient}s for use by Location SDK.
     */
    private ArrayList<LocationClient> mLocationClients = new ArrayList<LocationClient>(2);

    /**
     * Get a reference to our PwCoreModule with the internal package name.
     *
     * @return a reference to our singleton PwCoreModule
     */
    public static PwCoreModule getInstance() {
        // Created lazily on first call, so every caller shares one instance and with it one list
        // of location clients.
        if (mInstance == null) {
            mInstance = new PwCoreModule();
        }
        return mInstance;
    }

    /**
     * Create our {@link PwCoreModule}.
     */
    protected PwCoreModule() {
        // The SDK version is passed twice, once for each of the two version arguments the parent
        // constructor takes.
        super(mPackageName, Config.SDK_VERSION, Config.SDK_VERSION, Config.ENVIRONMENT);
    }

    /**
     * Check the manifest for the internet permission, {@link CoreService}, the OpenUDID service,
     * the CoreReceiver and the network state permission.
     *
     * @param context
     *            the parent's context
     */
    public static void validateManifestCoreSetup(final Context context) {
        // The service result is appended after a space; either part may be empty, so only a
        // message that is not blank once trimmed is an error.
        String errorMsg = testInternetConnection(context);
        errorMsg += " " + testCoreService(context);
        // A missing CoreReceiver only logs a warning and adds nothing to errorMsg.
        if (!Utils.isCoreRecieverRegisteredInManifest(context)) {
            PwLog.w(TAG, "CoreReceiver is not registered in the manifest. Register so "
                    + "that MaaS SDKs can run more efficiently.");
        } else {
            PwLog.i(TAG, "CoreReceiver is registered in manifest.");
        }
        // Missing network state permission is also only logged, never collected into errorMsg.
        testAccessNetworkState(context);
        if (errorMsg.trim().length() > 0) {
            throw new IllegalStateException(errorMsg.trim());
        }
    }

    /**
     * Check if internet permission is granted to the application.
     *
     * @param context
     *            the parent's context
     * @return an empty string if permission is granted otherwise an error message
     */
    private static String testInternetConnection(final Context context) {
        final String msg = "#Missing internet permission.";
        int res = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        // An empty string means granted, so the caller can concatenate results without null
        // checks.
        return (res == PackageManager.PERMISSION_GRANTED ? "" : msg);
    }

    /**
     * Check if network state permissions are enabled.
     *
     * @param context
     *            the parent's context
     */
    private static void testAccessNetworkState(final Context context) {
        int res = context
                .checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            PwLog.w(
                    TAG,
                    "Permission ACCESS_NETWORK_STATE is not registered in the manifest. Register so that MaaS API calls can run more"
                            + " efficiently.");
        } else {
            PwLog.i(TAG, "Permission ACCESS_NETWORK_STATE is registered in manifest.");
        }
    }

    /**
     * Check that {@link CoreService} and OpenUDID {@link com.OpenUDID.OpenUDID_service} are registered.
     *
     * @param context
     *            the parent's context
     * @return an error message if a service is missing otherwise an empty string
     */
    private static String testCoreService(final Context context) {
        // Stays empty when both services resolve.
        String result = "";
        final PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(context, CoreService.class);
        // MATCH_DEFAULT_ONLY limits results to components that can be started with an intent built
        // for this class; an empty list means no matching service tag in the manifest.
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(testIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (intentServices.size() < 1) {
            result = "#Missing service tag for CoreService.";
        } else {
            // OpenUDID_service is checked only once CoreService resolves, so at most one missing
            // service is reported per call.
            testIntent = new Intent(context, OpenUDID_service.class);
            intentServices = packageManager.queryIntentServices(testIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (intentServices.size() < 1) {
                result = "#Missing service tag for OpenUDID_service.";
            }
        }
        return result;
    }

    /**
     * Register a new {@link LocationClient} for updates from the location SDK.
     *
     * @param locationClient
     *            the new location client instance to add
     * @throws IllegalArgumentException
     *             if the client is null
     */
    public void registerLocationClient(LocationClient locationClient) {
        // Null is rejected here, so the list holds only what callers added through this method.
        if (locationClient == null) {
            throw new IllegalArgumentException("Attempting to register a null LocationClient");
        }

        // The list is locked on every add, remove and read, so registration from several threads
        // does not corrupt it during iteration.
        synchronized (mLocationClients) {
            // Duplicates are not filtered; the same client added twice stays twice until removed
            // twice.
            mLocationClients.add(locationClient);
        }
    }

    /**
     * Unregister the specified {@link LocationClient}.
     *
     * @param locationClient
     *            the location client to unregister
     */
    public void unregisterLocationClient(LocationClient locationClient) {
        // A null argument is ignored instead of throwing, unlike registration.
        if (locationClient != null) {
            synchronized (mLocationClients) {
                // Removes only the first equal entry.
                mLocationClients.remove(locationClient);
            }
        }
    }

    /**
     * Returns the first registered LocationClient.
     *
     * @return the first non-null registered client, or null if there is none
     * @throws NoClassDefFoundError
     */
    public LocationClient getLocationClient() throws NoClassDefFoundError {
        synchronized (mLocationClients) {
            // Returns the earliest registered client still present, so registration order decides
            // which client callers receive.
            for (LocationClient locationClient : mLocationClients) {
                if (locationClient != null) {
                    return locationClient;
                }
            }
        }

        // Null when no client is registered or all were removed.
        return null;
    }
}
