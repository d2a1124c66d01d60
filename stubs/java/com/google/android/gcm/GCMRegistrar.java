/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (Google Cloud
 * Messaging, a push service that was shut down and is not rebuilt here; its gcm.jar is not on
 * Maven Central): only the members the alerts module calls. Registering and unregistering go to
 * the stand-in push service stubs.gcm.GcmService, whose answer comes back as a REGISTRATION
 * broadcast that GCMBroadcastReceiver hands to the app's GCMIntentService; GCMBaseIntentService
 * keeps the registration id here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import stubs.gcm.GcmService;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /** Asks the push service for a registration id for the given senders; the answer comes later. */
    public static void register(Context context, String... senderIds) {
        GcmService.register(context.getApplicationContext(), senderIds);
    }

    /** Asks the push service to drop this app's registration; the answer comes later. */
    public static void unregister(Context context) {
        GcmService.unregister(context.getApplicationContext(), getRegistrationId(context));
    }

    /** @return the registration id kept for this app, or "" if it is not registered */
    public static String getRegistrationId(Context context) {
        // The GCM library also gives "" after an app version change; this stub keeps the id.
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Keeps the registration id; "" forgets it. */
    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
