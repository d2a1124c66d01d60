/*
 * Collects analytics events as JSON objects in an in-memory list and posts them as one batch from
 * a single background thread. openSession picks a random session id that each later event carries.
 * closeSession only clears the open flag, so events queued after it still carry the last id.
 * upload copies and empties the queue under the instance lock, and post wraps the copy in the
 * envelope and sends it. A failed batch is put back at the head of the queue.
 */
package com.dorvofen.praisepocketshare;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PRAISE pocket-share analytics session. Events are queued in memory and posted to the analytics
 * URL as one JSON document on {@link #upload()}:
 * {"sessionId":id,"userId":id,"package":name,"events":[{"type":..,"name":..,"category":..,"time":ms,..}]}.
 * Events that fail to upload stay queued for the next upload.
 */
public class PocketShareSession {
    private static final String TAG = "PocketShareSession";
    /** One upload at a time, in the order asked for. */
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();

    public enum PraisePocketShareNetwork {
        PRAISE_FACEBOOK("facebook"),
        PRAISE_TWITTER("twitter");

        /**
         * This is the value sent as the event's "network" field.
         */
        private final String mName;

        PraisePocketShareNetwork(String name) {
            mName = name;
        }
    }

    private final String mPackageName;
    private final String mUserId;
    private final String mAnalyticsUrl;
    private final List<JSONObject> mQueue = new ArrayList<JSONObject>();
    /**
     * This stays null until the first openSession, and it is kept after closeSession.
     */
    private String mSessionId;
    private boolean mIsOpen;

    /**
     * @param userId the user the events belong to, or null for an anonymous user
     * @param analyticsUrl where {@link #upload()} posts the queued events
     */
    public PocketShareSession(Context context, String userId, String analyticsUrl) {
        mPackageName = context.getPackageName();
        mUserId = userId;
        mAnalyticsUrl = analyticsUrl;
    }

    /** Starts a new session unless one is open; the events that follow belong to it. */
    public synchronized void openSession() {
        // Opening while a session is open keeps the current id rather than starting a new one.
        if (!mIsOpen) {
            mSessionId = UUID.randomUUID().toString();
            mIsOpen = true;
        }
    }

    public synchronized void closeSession() {
        mIsOpen = false;
    }

    public void sendMediaEvent(String content, String mediaType, int count) {
        // For example, sendMediaEvent("clip", "video", 3) queues
        // {"type":"media","name":"clip","category":"video","session":id,"time":ms,"count":3}.
        queue(event("media", content, mediaType, "count", count));
    }

    public void sendEngageEvent(String content, String category) {
        // A null key adds no extra field to the event.
        queue(event("engage", content, category, null, null));
    }

    public void sendFeaturedEvent(String title, String section, String stage) {
        queue(event("featured", title, section, "stage", stage));
    }

    public void sendSocialEvent(String content, String category, PraisePocketShareNetwork network) {
        queue(event("social", content, category, "network", network.mName));
    }

    /** Posts the queued events in the background; does nothing when none are queued. */
    public void upload() {
        final List<JSONObject> events;
        final String sessionId;
        synchronized (this) {
            // With no URL the events stay queued and nothing is posted.
            if (mQueue.isEmpty() || mAnalyticsUrl == null) {
                return;
            }
            // The batch is copied before clearing so the background task owns its own list while
            // new events keep arriving in mQueue.
            events = new ArrayList<JSONObject>(mQueue);
            mQueue.clear();
            // The envelope's sessionId is the one current at upload time, even where queued events
            // carry an older id.
            sessionId = mSessionId;
        }
        UPLOADER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    post(sessionId, events);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Upload failed, the events stay queued: " + e);
                    synchronized (PocketShareSession.this) {
                        // Putting the batch back at index 0 keeps it ahead of events queued while
                        // the post was running, so the order survives a retry.
                        mQueue.addAll(0, events);
                    }
                }
            }
        });
    }

    private void post(String sessionId, List<JSONObject> events) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("sessionId", sessionId);
        // Under org.json, putting a null value removes the key, so an anonymous user's body has no
        // "userId".
        body.put("userId", mUserId);
        body.put("package", mPackageName);
        body.put("events", new JSONArray(events));
        HttpURLConnection connection = (HttpURLConnection) new URL(mAnalyticsUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status outside 2xx is raised as an IOException, so the caller puts the batch
            // back.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * This is synchronized so the session id read here is consistent with openSession.
     */
    private synchronized JSONObject event(String type, String name, String category, String key,
            Object value) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("name", name);
            event.put("category", category);
            // Before any openSession the id is null, so the event has no "session" key.
            event.put("session", mSessionId);
            event.put("time", System.currentTimeMillis());
            if (key != null) {
                event.put(key, value);
            }
        } catch (JSONException e) {
            // The checked exception is wrapped so the send methods need not declare it.
            throw new IllegalStateException(e);
        }
        return event;
    }

    private synchronized void queue(JSONObject event) {
        mQueue.add(event);
    }
}
