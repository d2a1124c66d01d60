/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver: the receiver
 * that the app's manifest declares for the push service's broadcasts (REGISTRATION, RECEIVE). It
 * hands each one to the app's intent service, <app package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        // No wake lock held, unlike GCM's receiver.
        context.startService(service);
    }
}
