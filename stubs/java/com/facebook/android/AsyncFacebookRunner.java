/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: Facebook
 * calls run off the caller's thread. Only logout, the call the comments module makes: it ends the
 * session of the Facebook object (there is no Facebook server to tell, see Facebook.java) and
 * reports "true" to the listener from a background thread, as the SDK does.
 */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                fb.setAccessToken(null);
                fb.setAccessExpires(0);
                listener.onComplete("true", null);
            }
        }.start();
    }

    /** Callbacks of the calls; they run on the background thread. */
    public static interface RequestListener {
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }
}
