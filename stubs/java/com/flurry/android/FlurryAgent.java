/*
 * Stand-in for Flurry's analytics agent com.flurry.android.FlurryAgent (a vendor SDK no registry
 * serves): only the members the code calls. It sends nothing anywhere. It keeps the session state
 * in memory (the API key and how many activities hold the session open) and writes each page view
 * and event to the log, tagged with the session's key.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** Activities between onStartSession and onEndSession; the session is open while above 0. */
    private static int sOpenCount;
    private static String sApiKey;

    private FlurryAgent() {
    }

    /** Each activity opens the session in onStart; the first one starts it with its key. */
    public static synchronized void onStartSession(Context context, String apiKey) {
        if (sOpenCount == 0) {
            sApiKey = apiKey;
            Log.i(TAG, "session start, key " + apiKey);
        }
        sOpenCount++;
    }

    /** Each activity closes it in onStop; the session ends when the last one has. */
    public static synchronized void onEndSession(Context context) {
        if (sOpenCount == 0) {
            return;
        }
        sOpenCount--;
        if (sOpenCount == 0) {
            Log.i(TAG, "session end, key " + sApiKey);
            sApiKey = null;
        }
    }

    public static void onPageView() {
        record("page view");
    }

    public static void logEvent(String eventId) {
        record("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("event " + eventId + " " + parameters);
    }

    /** Outside a session there is no key to report under, so the entry is dropped. */
    private static synchronized void record(String entry) {
        if (sOpenCount == 0) {
            Log.w(TAG, "no session, dropped: " + entry);
        } else {
            // Flurry reports the entry to its servers; this stub only logs it.
            Log.i(TAG, "[" + sApiKey + "] " + entry);
        }
    }
}
