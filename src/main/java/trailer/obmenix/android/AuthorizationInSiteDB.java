/*
 * Logs into the site by sending a Facebook user id and token. It stores the user id parsed from
 * the XML answer in a local SQLite table and reads it back whenever an action needs it. LogIn
 * writes that row, getCurrentDataUser and isLoggedIn read it, and favoriteOrSubscribe needs it
 * before it sends anything. Network calls run through AsyncHttpClient and report only through
 * their handlers: failures are logged, and action answers go to the optional listener.
 */
package trailer.obmenix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.facebook.AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

import cz.msebera.android.httpclient.Header;

/**
 * The site login made from a Facebook access token. The site user is kept in a one-row table, so
 * every instance (and the polling threads of Favorites and Following) sees the same login.
 */
public class AuthorizationInSiteDB {
    /**
     * Base address of the site's scripts; each request appends a script name.
     */
    private static final String SITE = "http://www.filmhub.example/app/";
    private final Context ctx;
    /**
     * May be null, in which case action answers are dropped.
     */
    private final ListenerActionButton listenerActionButton;
    private final SQLiteOpenHelper helper;

    public static class UserData {
        public String id;
        public String fbId;
    }

    public interface ListenerActionButton {
        void getActionResult(String result);
    }

    public AuthorizationInSiteDB(Context ctx) {
        this(ctx, null);
    }

    public AuthorizationInSiteDB(Context ctx, ListenerActionButton listenerActionButton) {
        // The application context is used so the helper does not hold on to an activity.
        this.ctx = ctx.getApplicationContext();
        this.listenerActionButton = listenerActionButton;
        helper = new SQLiteOpenHelper(this.ctx, "site_user.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No key constraint; LogIn keeps it to a single row by deleting before it inserts.
                db.execSQL("CREATE TABLE user (id TEXT NOT NULL, fb_id TEXT, token TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * True as soon as a site row exists; the Facebook token itself is not checked here.
     */
    public boolean isLoggedIn() {
        return getCurrentDataUser() != null;
    }

    /**
     * Returns null when the table is empty. Reads take the same monitor as the write in LogIn, and
     * the finally block closes both the cursor and the helper, so every read opens the database
     * again.
     */
    public synchronized UserData getCurrentDataUser() {
        Cursor cursor = helper.getReadableDatabase().query("user", new String[]{"id", "fb_id"},
                null, null, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) return null;
            UserData user = new UserData();
            user.id = cursor.getString(0);
            user.fbId = cursor.getString(1);
            return user;
        } finally {
            cursor.close();
            helper.close();
        }
    }

    /** Asks the site for the user that belongs to this Facebook token and keeps it. */
    public void LogIn(final AccessToken accessToken) {
        RequestParams params = new RequestParams();
        params.put("fbid", accessToken.getUserId());
        params.put("token", accessToken.getToken());
        new AsyncHttpClient().get(SITE + "user-login.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // When the answer has no id element, nothing is stored and any earlier login stays
                // in place.
                String id = readId(new String(responseBody));
                if (id == null) return;
                ContentValues row = new ContentValues();
                row.put("id", id);
                row.put("fb_id", accessToken.getUserId());
                row.put("token", accessToken.getToken());
                // Delete and insert happen together under the instance monitor, so a read on this
                // instance never sees an empty table between them.
                synchronized (AuthorizationInSiteDB.this) {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    db.delete("user", null, null);
                    db.insert("user", null, row);
                    helper.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure is only logged; no caller is told that the login did not happen.
                Log.d("LoginHttp", "login failed " + statusCode);
            }
        });
    }

    /**
     * Toggles on the site for the logged-in user: kind 0 follows the film id, kind 1 makes the
     * trailer id a favourite. The listener gets the site's answer ("subbed"/"unsub" or
     * "liked"/"unlike").
     */
    public void favoriteOrSubscribe(int kind, String id) {
        // Without a stored user it returns quietly and sends nothing. Any kind other than 0 is
        // treated as a favourite request.
        UserData user = getCurrentDataUser();
        if (user == null) return;
        RequestParams params = new RequestParams();
        params.put("userid", user.id);
        params.put(kind == 0 ? "filmid" : "trailerid", id);
        String url = SITE + (kind == 0 ? "user-subscribe.php" : "user-favorite.php");
        new AsyncHttpClient().get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listenerActionButton != null) {
                    // The body is trimmed so the listener can compare it with the plain answer
                    // words.
                    listenerActionButton.getActionResult(new String(responseBody).trim());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("LoginHttp", "action failed " + statusCode);
            }
        });
    }

    /**
     * Returns the trimmed text of the first id element anywhere in the document, for example "42"
     * from "<user><id> 42 </id></user>". It returns null when there is no such element or parsing
     * throws.
     */
    private static String readId(String xml) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("id")) {
                    return parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Log.d("LoginHttp", "bad login answer " + e);
        }
        return null;
    }
}
