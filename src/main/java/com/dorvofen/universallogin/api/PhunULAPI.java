/*
 * Sends login and logout requests to the server in the background and passes each result to a
 * listener held on a lazily created singleton. authUser and deauthUser store the listener, wrap
 * the data in a PhunULRequest, choose a parser and start an AsyncTask. The task sends the data's
 * JSON to a URL built from the server and the request type, then parses the reply. On the main
 * thread, onPostExecute looks up the singleton's listener for that type. Each kind has only one
 * listener slot, so a second call made before the first finishes redirects both results to the
 * newer listener.
 */
package com.dorvofen.universallogin.api;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvofen.universallogin.api.parsers.PhunULParser;
import com.dorvofen.universallogin.model.PhunULRequest;
import com.dorvofen.universallogin.model.PhunULResponse;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthData;
import com.dorvofen.universallogin.model.PhunUniversalLoginDeauthData;
import com.dorvofen.universallogin.utility.PhunUniversalLoginUtility;

public class PhunULAPI {

    /**
     * Created on first use; it only holds the two listeners between starting a request and
     * handling its result.
     */
    private static PhunULAPI instance_ = null;
    
    /**
     * Overwritten by every authUser call and read when any AUTH task completes, not when it
     * starts.
     */
    private PhunULAPILoginListener mLoginListener;
    private PhunULAPILogoutListener mLogoutListener;

    /**
     * Synchronized so that racing first calls still create only one instance.
     */
    private static synchronized PhunULAPI getInstance() {
        if (instance_ == null)
            instance_ = new PhunULAPI();
        return instance_;
    }

    /**
     * Authorize a user
     */
    public static void authUser(Context context, PhunUniversalLoginAuthData data, PhunULAPILoginListener listener) {
        PhunULAPI api = getInstance();
        api.mLoginListener = listener;
        PhunULRequest request = new PhunULRequest();
        request.requestData = data;
        PhunULParser parser = new PhunULParser.PhunULLoginParser();
        PhunULAsyncTask task = new PhunULAsyncTask(context, request, parser, PhunULAPIType.AUTH);
        // AsyncTask runs doInBackground off the main thread and onPostExecute on it, so authUser
        // returns before any reply arrives.
        task.execute();
    }

    /**
     * Deauthorize a user
     */
    public static void deauthUser(Context context, PhunUniversalLoginDeauthData data, PhunULAPILogoutListener listener) {
        PhunULAPI api = getInstance();
        api.mLogoutListener = listener;
        PhunULRequest request = new PhunULRequest();
        request.requestData = data;
        PhunULParser parser = new PhunULParser.PhunULLogoutParser();
        PhunULAsyncTask task = new PhunULAsyncTask(context, request, parser, PhunULAPIType.DEAUTH);
        task.execute();
        
    }
    
    /**
     * Static, so it keeps no reference to an API object and reaches the listeners through
     * getInstance when it finishes.
     */
    private static class PhunULAsyncTask extends AsyncTask<Void, Void, PhunULResponse> {
        
        private Context mContext;
        private PhunULRequest mRequest;
        private PhunULParser mParser;
        private PhunULAPIType mType;

        public PhunULAsyncTask(Context context, 
                               PhunULRequest request, 
                               PhunULParser parser, 
                               PhunULAPIType type) {
            mContext = context;
            mRequest = request;
            mParser = parser;
            mType = type;
        }
        
        @Override
        protected PhunULResponse doInBackground(Void... nothing) {
            
            String server = PhunUniversalLoginUtility.getServer(mContext);
            // For AUTH the URL is the server string directly followed by "auth.json"; no separator
            // is inserted, so any needed slash must come from the server value.
            String urlString = String.format("%s%s.json", server, mType.getValue());
            
            // The JSON comes from the data subclass: auth data adds app, device and provider
            // fields, while deauth data adds the token.
            String requestData = mRequest.requestData.getJSON();
            String response = PhunUniversalLoginUtility.getResponseForURL(urlString, requestData);
            
            // The parsers catch their own parse errors and always return a response object, so
            // failures surface as success false rather than as an exception.
            return mParser.parse(response);
        }
        
        @Override
        protected void onPostExecute(PhunULResponse response) {
            
            PhunULAPI api = PhunULAPI.getInstance();
            
            switch (mType) {
            
                case AUTH:{
                    if(api.mLoginListener != null) {
                        // A server-reported failure and an unreadable reply both arrive here as
                        // success false, and the listener receives no detail about which one
                        // happened.
                        if (response.success) {
                            api.mLoginListener.onLoginFinished(response);
                        } else {
                            api.mLoginListener.onLoginFailed();
                        }
                    }}
                    break;
                case DEAUTH:{
                    if(api.mLogoutListener != null)     {
                        if (response.success){
                            api.mLogoutListener.onLogoutFinished(response);
                        } else  {
                            api.mLogoutListener.onLogoutFailed();
                        }
                    }}
                    break;
                // Only AUTH and DEAUTH tasks are started by this class, so these cases do nothing.
                case VALIDATE:
                    break;
                case USER:
                    break;
            }
        }
    }

    /**
     * Listener for login requests
     */
    public interface PhunULAPILoginListener {
        public void onLoginFinished(PhunULResponse response);
        public void onLoginFailed();
    }
    
    /**
     * Listener for logout requests
     */
    public interface PhunULAPILogoutListener {
        public void onLogoutFinished(PhunULResponse response);
        public void onLogoutFailed();
    }
    
    /**
     * Each value is the endpoint path segment placed before ".json" in the request URL.
     */
    private enum PhunULAPIType {

        AUTH("auth"),
        DEAUTH("deauth"),
        VALIDATE("validate"),
        USER("user");

        private String mType;

        private PhunULAPIType(String type) {
            mType =  type;
        }

        public String getValue() {
            return mType;
        }
    }
}
