package com.dorvofen.universallogin.ctrl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvofen.universallogin.api.PhunULAPI;
import com.dorvofen.universallogin.model.PhunULResponse;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthData;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthToken;
import com.dorvofen.universallogin.model.PhunUniversalLoginDeauthData;

import java.util.EventListener;

/**
 * Bridges the API callbacks to app-level listeners and keeps the login flag and token in memory
 * and in preferences.
 */
public class PhunUniversalLoginController 
    implements PhunULAPI.PhunULAPILoginListener, 
               PhunULAPI.PhunULAPILogoutListener {
    
    private static PhunUniversalLoginController _singleton = null;    
    
    private Context mContext;
    private PhunUniversalLoginAuthToken mAuthToken;
    private OnUniversalLoginAuthCompleted mLoginListener;
    private OnUniversalLoginDeauthCompleted mLogOutListener;
    private boolean mIsLoggedIn;
    
    private static final String LOGIN_KEY = "phunUniversalLogin";
    private static final String IS_LOGGED_IN_KEY = "phunUniversalIsLoggedInKey";

    /** 
    	* Returns the shared controller instance
    	*/
    public static synchronized PhunUniversalLoginController getSingleton(Context context) {
        if(_singleton==null) {
        	_singleton=new PhunUniversalLoginController(context);
        }
        return _singleton;
    }

    public PhunUniversalLoginController(Context context) {
    	// The application context is kept, so this long-lived singleton does not hold on to an
    	// activity.
    	mContext = context.getApplicationContext();
    	// Reading a stored token creates a new token object, which also schedules its own expiry
    	// timer.
    	mAuthToken = PhunUniversalLoginAuthToken.getAuthToken(mContext);
        //read shared preference indicating is user is logged in or out;
        mIsLoggedIn = context.getSharedPreferences(LOGIN_KEY, Context.MODE_PRIVATE)
        		.getBoolean(IS_LOGGED_IN_KEY, false);
    }
    
    /**
    	* The authorization method
    	*/
    public void login (PhunUniversalLoginAuthData authData, OnUniversalLoginAuthCompleted listener){
        mLoginListener = listener;
        PhunULAPI.authUser(mContext, authData, this);
    }
    
    /**
    	* The deauthorization method
    	*/
    public void logout (PhunUniversalLoginDeauthData deauthData,
            OnUniversalLoginDeauthCompleted listener){
        mLogOutListener = listener;
        PhunULAPI.deauthUser(mContext, deauthData, this);
    }
    
    /**
     * Method to check login status
     * 
     * @return a boolean status
     */
    public boolean isLoggedIn(){
        return mIsLoggedIn;
    }
    
    /**
    	* A boolean return method for determining valid token
    	*
    	*@return true or false
    	*/
    public boolean hasValidSession (){
        // Only checks that a token object exists; its expiry time is not compared here.
        if (mAuthToken != null)
            return true;
        else
            return false;
    }
    
    /**
     * This method returns the stored Auth Token
     
     * @return PhunUniversalLoginAuthToken
     */
    public PhunUniversalLoginAuthToken getAuth (){
        return mAuthToken;
    }
    
    /**
     * This method removes an expired authToken
     */
    public void clearAuth() {
        // The token is cleared only while the login flag is true; a logout clears the stored
        // token itself.
        if (isLoggedIn()) {
            if (mAuthToken != null) {
                mAuthToken.clearToken();
                mAuthToken = null;
            }
        }
    }
    
    /**
     * Login complete callback for api calls
     */
    @Override
    public void onLoginFinished(PhunULResponse response) {
        mAuthToken = new PhunUniversalLoginAuthToken(mContext, response.token, response.expires);
        if(mLoginListener != null) {
            mLoginListener.onLoginFinished();
        }
        mIsLoggedIn = true;
        //store login
        mContext.getSharedPreferences(LOGIN_KEY, Context.MODE_PRIVATE).edit()
        	.putBoolean(IS_LOGGED_IN_KEY, true).commit();
    }
    
    /**
     * Login failed callback for api calls
     */
    @Override
    public void onLoginFailed() {
        if (mLoginListener != null) {
            mLoginListener.onLoginFailed();
        }
    }

    /**
     * Logout complete callback for api calls
     */
    @Override
    public void onLogoutFinished(PhunULResponse response) {
        if (mAuthToken != null) {
            mAuthToken.clearToken();
        }
        mAuthToken = null;
        mIsLoggedIn = false;
       //clear stored login
        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(LOGIN_KEY, Context.MODE_PRIVATE).edit();
        // Clears every key in this preferences file, not just the login flag; the token's own
        // file is cleared above.
        prefsEditor.clear().commit();
        if(mLogOutListener != null){
            mLogOutListener.onLogoutFinished(response.success);
        }
        
    }
    
    /**
     * Logout failed callback for api calls
     */
    @Override
    public void onLogoutFailed() {
        // The session stays as it was: the token is kept, so a later logout or clearAuth can end it.
        if (mLogOutListener != null)
            mLogOutListener.onLogoutFailed();
    }
    

    /**
     * Listener for authorization results
     */
    public interface OnUniversalLoginAuthCompleted extends EventListener {
        /** Method called if user authorization succeeded.
         */
        void onLoginFinished();
        
        /** Method called if user authorization failed
         *
         */
        void onLoginFailed();
        
    }

    /**
     * Listener for de-authorization results
     */
    public interface OnUniversalLoginDeauthCompleted extends EventListener {
        /** Method called if user de-authorization finished
         *
         */
        void onLogoutFinished(boolean success);
        
        /** Method called if user de-authorization failed
         *
         */
        void onLogoutFailed();
        
    }
}
