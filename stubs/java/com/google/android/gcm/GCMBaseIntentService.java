/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService: the base of
 * the app's GCMIntentService, which runs the intents that GCMBroadcastReceiver hands over. A
 * REGISTRATION intent carries either the new "registration_id", kept by GCMRegistrar, or the
 * "unregistered" id, forgotten; a RECEIVE intent is a push message.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(context, intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            // An "error" extra is ignored, so onError is never called; the GCM library passes it
            // to onError.
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            }
        }
    }

    /** The push service gave this app a registration id. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The push service dropped this app's registration id. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** The push service could not register or unregister this app (this stand-in always can). */
    protected abstract void onError(Context context, String errorId);

    /** A push message arrived; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);
}
