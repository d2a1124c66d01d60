/*
 * Stand-in for SessionM's engagement and rewards SDK, com.sessionm.api.SessionM (a vendor SDK no
 * registry serves): only the members the code calls. There is no rewards service here: it keeps the
 * session open while any activity is started, follows which one is in front, counts the actions
 * logged in a session, and has no portal or achievement to present, so presentActivity starts
 * nothing and answers false.
 */
package com.sessionm.api;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SessionM {
    private static final String TAG = "SessionM";
    private static final SessionM sInstance = new SessionM();

    public enum ActivityType {
        PORTAL, ACHIEVEMENT
    }

    private final Map<String, Integer> mActionCounts = new HashMap<String, Integer>();
    private int mStartedCount;
    private Activity mResumed;

    public static SessionM getInstance() {
        return sInstance;
    }

    public synchronized void onActivityStart(Activity activity) {
        mStartedCount++;
    }

    public synchronized void onActivityResume(Activity activity) {
        mResumed = activity;
    }

    public synchronized void onActivityPause(Activity activity) {
        if (mResumed == activity) {
            mResumed = null;
        }
    }

    public synchronized void onActivityStop(Activity activity) {
        if (mStartedCount > 0) {
            mStartedCount--;
        }
    }

    /** Returns whether it presented the screen: never, as there is no service to show. */
    public synchronized boolean presentActivity(ActivityType type) {
        Log.i(TAG, type + " not presented: " + (mResumed == null ? "no activity in front" : "no rewards service"));
        return false;
    }

    public synchronized void logAction(String action) {
        if (mStartedCount == 0) {
            Log.w(TAG, "no session, dropped action " + action);
            return;
        }
        Integer count = mActionCounts.get(action);
        int now = (count == null) ? 1 : count + 1;
        mActionCounts.put(action, now);
        Log.i(TAG, "action " + action + " (" + now + ")");
    }
}
