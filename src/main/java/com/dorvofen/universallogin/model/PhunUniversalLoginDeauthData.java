/*
 * Builds the logout request body from the base API key and the current session token, which it
 * puts under "token". The constructor takes the token from the controller singleton, so the token
 * in use when the data is created is the one sent. If the controller holds no token, the field
 * stays null.
 */
package com.dorvofen.universallogin.model;

import android.content.Context;

import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;

import org.json.JSONException;
import org.json.JSONObject;

public class PhunUniversalLoginDeauthData extends PhunULRequestData {
    
    public String token;
    
    private interface JSONKeys {
        public static final String TOKEN =  "token";
    }
    
    public PhunUniversalLoginDeauthData(Context context) {
        // The base constructor receives the application context, the same context used to reach
        // the controller below.
        super(context.getApplicationContext());
        Context applicationContext = context.getApplicationContext();
        PhunUniversalLoginController controller = PhunUniversalLoginController.getSingleton(applicationContext);
        PhunUniversalLoginAuthToken auth = controller.getAuth();
        if (auth != null) {
            // toString returns the raw token string.
            this.token = auth.toString();
        }
    }
    
    @Override
    public JSONObject getJSONObject() {
        
        JSONObject data = null;
        try {
            data = super.getJSONObject();
            // With a null token, org.json's put removes the key, so the body then holds only
            // "api_key".
            data.put(JSONKeys.TOKEN, token);
        }
        catch (JSONException e) {
            data = null;
        }
        return data;
    }
}
