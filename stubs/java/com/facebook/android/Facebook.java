/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook (sign-in and Graph
 * requests), which no registry serves. Only what the comments module calls, plus the session
 * setters its session store uses. Sign-in is not rebuilt: Facebook can't be reached from here, so
 * authorize opens nothing. It completes at once when the session is already valid; otherwise it
 * waits for the result that the Facebook app hands back to the calling activity, which the
 * activity forwards to authorizeCallback (an Intent with "access_token" and "expires_in"). A run
 * or a test gives the session that way, or through setAccessToken/setAccessExpires as a restored
 * session would. request() reaches no Graph server: a post goes nowhere.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";

    private final String mAppId;
    private String mAccessToken;
    /** Expiry in ms since the epoch; 0 means the token does not expire. */
    private long mAccessExpires;
    private DialogListener mAuthDialogListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** Sets the expiry from a number of seconds from now; "0" means it does not expire. */
    private void setAccessExpiresIn(String expiresIn) {
        if (expiresIn != null) {
            long seconds = Long.parseLong(expiresIn);
            setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
        }
    }

    public boolean isSessionValid() {
        return getAccessToken() != null
                && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAuthDialogListener = listener;
        if (isSessionValid()) {
            mAuthDialogListener = null;
            listener.onComplete(sessionValues());
        } else {
            // The SDK starts the Facebook app's sign-in activity for a result, or a login dialog;
            // this stub starts neither, so the listener waits for authorizeCallback.
            Log.i("Facebook", "Facebook sign-in can't be reached here; waiting for authorizeCallback");
        }
    }

    /** Finishes a pending authorize with the result the Facebook app returned to the activity. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = mAuthDialogListener;
        if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || listener == null) {
            return;
        }
        mAuthDialogListener = null;
        String error = data == null ? null : data.getStringExtra("error");
        if (resultCode == Activity.RESULT_OK && error == null) {
            setAccessToken(data == null ? null : data.getStringExtra(TOKEN));
            setAccessExpiresIn(data == null ? null : data.getStringExtra(EXPIRES));
            if (isSessionValid()) {
                listener.onComplete(sessionValues());
            } else {
                listener.onFacebookError(new FacebookError("Failed to receive access token."));
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onFacebookError(new FacebookError(error));
        } else if (error != null) {
            listener.onError(new DialogError(error));
        } else {
            listener.onCancel();
        }
    }

    /**
     * A Graph API call. There is no Graph server here: nothing is sent, and the answer is the
     * empty JSON object; without a session it is Graph's OAuth error.
     */
    public String request(String graphPath, Bundle params, String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        String token = params.containsKey(TOKEN) ? params.getString(TOKEN) : getAccessToken();
        if (token == null) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
        }
        // The SDK sends the call to the Graph API and returns its response; here it is only
        // logged.
        Log.i("Facebook", httpMethod + " " + graphPath + " not sent: no Graph server here");
        return "{}";
    }

    private Bundle sessionValues() {
        Bundle values = new Bundle();
        values.putString(TOKEN, getAccessToken());
        values.putString(EXPIRES, String.valueOf(getAccessExpires() == 0 ? 0
                : (getAccessExpires() - System.currentTimeMillis()) / 1000L));
        return values;
    }

    /** Callbacks of authorize. */
    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
