/*
 * Holds the session token and its expiry string, saves both in a private preferences file and
 * schedules the end of the session. Every construction writes the values back and posts an
 * AuthTimer on a Handler, delayed by the seconds left until expiry; this includes the reload done
 * by getAuthToken at start-up. When the timer fires, it asks the controller singleton to clear the
 * auth. getExpiration converts the stored expiry string into those remaining seconds.
 */
package com.dorvofen.universallogin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhunUniversalLoginAuthToken {

    private Context mContext;
    
    private String mToken;
    private String mExpires;

    private AuthTimer mTimer;
    /**
     * Bound to the Looper of the thread that constructs the token, so construction needs a thread
     * that has a Looper.
     */
    private Handler mHandler;
    
    private interface Keys {
        public static final String KEY = "phunULSessionKey";
        public static final String TOKEN = "phunULAccessToken";
        public static final String EXPIRES = "phunULExpires";
    }

    /**
     * Returns null when nothing is stored; otherwise it constructs a token, which rewrites the
     * same values and starts a new timer.
     */
    public static PhunUniversalLoginAuthToken getAuthToken(Context context){
        return readToken(context.getApplicationContext());
    }

    public PhunUniversalLoginAuthToken(Context context, String token, String expires){

        mContext = context.getApplicationContext();
        mToken = token;
        mExpires = expires;
        saveToken();
        
        mTimer = new AuthTimer(mContext);
        // Handler clamps negative delays to zero, so an expiry in the past, or a parse failure
        // returning -1, makes the timer run as soon as possible.
        mHandler = new Handler();
        // getExpiration() is in seconds, postDelayed expects milliseconds
        mHandler.postDelayed(mTimer, getExpiration() * 1000L);
    }
    
    /**
     * Clears every key in the token's own preferences file; the in-memory fields and the already
     * posted timer are left as they are.
     */
    public void clearToken(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(Keys.KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    private static PhunUniversalLoginAuthToken readToken (Context context){

        SharedPreferences prefs = context.getSharedPreferences(Keys.KEY, Context.MODE_PRIVATE);
        String accessToken = prefs.getString(Keys.TOKEN, null);
        String expires = prefs.getString(Keys.EXPIRES, null);
        
        // Both values are required, and either one missing yields no token.
        if (accessToken == null || expires == null) {
            // missing required information
            return null;
        } else {
            return new PhunUniversalLoginAuthToken (context, accessToken, expires);
        }
    }

    private void saveToken() {

        SharedPreferences.Editor editor = mContext.getSharedPreferences(Keys.KEY, Context.MODE_PRIVATE).edit();
        editor.putString(Keys.TOKEN, mToken);
        editor.putString(Keys.EXPIRES, mExpires);
        editor.commit();
    }
    
    @Override
    public String toString(){
        return mToken;
    }

    
    public long getExpiration (){
      
        // Stays 0 when the string is too short to cut, which schedules the timer immediately.
        long expiration = 0;
        
        try{
            String expiresTemp = mExpires;
            
            try {
                // For a value shaped like the pattern with its offset written "+hh:mm", index 22
                // is that offset's colon, so "+hh:mm" becomes "+hhmm", the form pattern Z reads;
                // strings of 22 characters or fewer fall into the catch.
                expiresTemp = expiresTemp.substring(0,22) + expiresTemp.substring(23);
            } catch (IndexOutOfBoundsException e) {
                expiresTemp = null;
            }

            if (expiresTemp != null) {
                SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    
                // Integer division truncates toward zero, so an expiry 90 minutes ahead gives 5400
                // and a past expiry gives a negative count.
                Date expiresDate = form.parse(expiresTemp);
                // The parsed instant already counts the offset the string carries.
                expiration = (expiresDate.getTime() - new Date().getTime()) / 1000; 
            }
        }
        catch(ParseException e){
            e.printStackTrace();
            // A parse failure gives -1, which the scheduling delay treats like an expiry already
            // past.
            expiration = -1;
        }
                
        return expiration;
    }    
    
    /**
     * Holds only the application context it is given, so a pending timer does not keep an activity
     * alive.
     */
    private static class AuthTimer implements Runnable {

        private Context mContext;
        
        public AuthTimer(Context context){
            mContext =  context;
        }
        
        /**
         * Goes through getSingleton, so if no controller exists yet this creates one, and that
         * controller loads the stored token.
         */
        @Override
        public void run() {
            //call clearAuth on the api if token has expired
            PhunUniversalLoginController.getSingleton(mContext).clearAuth();
        }
    }
}
