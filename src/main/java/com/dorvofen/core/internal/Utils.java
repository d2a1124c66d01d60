package com.dorvofen.core.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the MaaS modules.
 */
public final class Utils {

    private static final String CORE_RECEIVER = "com.dorvofen.core.CoreReceiver";

    private Utils() {
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // MODE_PRIVATE makes the file readable by this app only.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return the current UTC time as ISO-8601, e.g. 2014-03-01T12:30:00.000Z
     */
    public static String getCurrentTimeFormatted() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps ASCII digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern is only correct because the zone is forced to UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * @return true if the manifest declares a receiver named com.dorvofen.core.CoreReceiver
     */
    public static boolean isCoreRecieverRegisteredInManifest(Context context) {
        try {
            // Without the GET_RECEIVERS flag the receivers array is null.
            ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers != null) {
                for (ActivityInfo receiver : receivers) {
                    // Compares against the fully qualified class name, as the manifest entry
                    // resolves.
                    if (CORE_RECEIVER.equals(receiver.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: nothing registered
        }
        return false;
    }

    /**
     * Broadcasts a message to the receivers of the given action.
     */
    public static void displayMessage(String action, String extraKey, Context context,
            String message) {
        Intent intent = new Intent(action);
        intent.putExtra(extraKey, message);
        context.sendBroadcast(intent);
    }

    /**
     * @return one "key = value" line per entry of the bundle
     */
    public static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each value is printed through its toString, and a null value as "null".
                sb.append(key).append(" = ").append(bundle.get(key)).append('\n');
            }
        }
        return sb.toString();
    }
}
