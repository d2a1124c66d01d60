/*
 * Base request body that carries the API key under "api_key". Subclasses extend getJSONObject by
 * calling super and adding their own fields. If a put fails, the method returns null instead of a
 * partial object, and getJSON calls toString directly on that result.
 */
package com.dorvofen.universallogin.model;

import android.content.Context;

import com.dorvofen.universallogin.model.interfaces.PhunULRequestInterface;
import com.dorvofen.universallogin.utility.PhunUniversalLoginUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class PhunULRequestData implements PhunULRequestInterface {

    public String apiKey;
    
    private interface JSONKeys {
        public static final String APIKEY =  "api_key";
    }
    
    /**
     * Leaves apiKey null; the provider data factory builds its objects through this constructor.
     */
    public PhunULRequestData(){
    }

    public PhunULRequestData(Context context){
        apiKey = PhunUniversalLoginUtility.getAPIKey(context);
    }
    
    @Override
    public JSONObject getJSONObject(){
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put(JSONKeys.APIKEY, apiKey);
        }
        catch (JSONException e) {
            data = null;
        }
        return data;
    }
    
    @Override
    public String getJSON(){
        return getJSONObject().toString();
    }

}
