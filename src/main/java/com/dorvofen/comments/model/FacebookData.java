package com.dorvofen.comments.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.android.Facebook;

/**
 * The Facebook side of commenting: the wall post that goes with a comment, and the saved Facebook
 * session.
 */
public final class FacebookData {

    /**
     * Holder for the two nested classes only; never instantiated.
     */
    private FacebookData() {
    }

    /**
     * What a comment posted to Facebook shows: the title, caption, picture, link and description
     * of the commented content.
     */
    public static class FacebookPostData implements Parcelable {
        /**
         * Android finds a Parcelable's creator through this public static CREATOR field; renaming
         * it breaks unparceling.
         */
        public static final Parcelable.Creator<FacebookPostData> CREATOR = new Parcelable.Creator<FacebookPostData>() {
            @Override
            public FacebookPostData createFromParcel(Parcel source) {
                FacebookPostData item = new FacebookPostData();

                // Read order must match writeToParcel.
                item.title = source.readString();
                item.caption = source.readString();
                item.iconURL = source.readString();
                item.link = source.readString();
                item.description = source.readString();

                return item;
            }

            @Override
            public FacebookPostData[] newArray(int size) {
                return new FacebookPostData[size];
            }
        };

        public String title;
        public String caption;
        public String iconURL;
        public String link;
        public String description;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Strings are read back by position, so this order must match createFromParcel; a null
            // field is written as null and read back as null.
            dest.writeString(this.title);
            dest.writeString(this.caption);
            dest.writeString(this.iconURL);
            dest.writeString(this.link);
            dest.writeString(this.description);
        }

        @Override
        public int describeContents() {
            // 0 because no file descriptors are written.
            return 0;
        }
    }

    /**
     * Keeps the Facebook access token, its expiry and the Facebook app key in private preferences,
     * so a session outlives the app.
     */
    public static class FacebookSessionStore {
        /**
         * Name of the preferences file; changing it loses every saved session.
         */
        private static final String KEY = "phunCommentFacebookSession";
        private static final String TOKEN = "access_token";
        private static final String EXPIRES = "expires_in";
        private static final String APP_KEY = "app_key";

        public static boolean save(Facebook session, Context context, String appKey) {
            SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            editor.putString(TOKEN, session.getAccessToken());
            editor.putLong(EXPIRES, session.getAccessExpires());
            editor.putString(APP_KEY, appKey);
            // commit writes synchronously and returns whether the values reached storage.
            return editor.commit();
        }

        /**
         * Puts the saved token into the session.
         *
         * @return whether the session is valid afterwards
         */
        public static boolean restore(Facebook session, Context context) {
            SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            // With nothing saved the token is null and the expiry 0, so the result rests on
            // isSessionValid alone.
            session.setAccessToken(prefs.getString(TOKEN, null));
            session.setAccessExpires(prefs.getLong(EXPIRES, 0));
            return session.isSessionValid();
        }

        /**
         * A session for the saved app key holding the saved token, or null when no app key was
         * saved.
         */
        public static Facebook restore(Context context) {
            String appKey = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(APP_KEY, null);
            Facebook session = null;
            if (appKey != null) {
                session = new Facebook(appKey);
                // The validity result is dropped: a session is returned even when its token is
                // missing or expired, so callers must check it.
                restore(session, context);
            }
            return session;
        }

        public static void clear(Context context) {
            // Removes token, expiry and app key together, so restore(Context) returns null
            // afterwards.
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
