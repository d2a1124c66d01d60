/*
 * Builds the login request body from several parts: the API key from the base class, an app id
 * taken from the config manager's SDK key, a device id, a "with_user" flag and the provider object
 * nested under "provider". All values are captured in the constructor, and getJSONObject only
 * serializes them. The constructor sets the flag to true, and because the flag is protected,
 * subclasses can change it.
 */
package com.dorvofen.universallogin.model;

import android.content.Context;

import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.universallogin.utility.PhunUniversalLoginUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class PhunUniversalLoginAuthData extends PhunULRequestData {
    
    private String mAppID;
    private String mDeviceID;
    protected boolean mWithUserData;
    
    public PhunUniversalLoginProviderData providerData;
    
    private interface JSONKeys {
        public static final String APPID =  "app_id";
        public static final String DEVICEID =  "device_id";
        public static final String PROVIDER =  "provider";
        public static final String USER_DATA = "with_user";
    }

    public PhunUniversalLoginAuthData(Context context, PhunUniversalLoginProviderData providerData){
        super(context);
        mAppID = PRAISEConfigManager.getConfigManager().getSdkKey();
        mDeviceID = PhunUniversalLoginUtility.getDeviceId(context);
        this.providerData = providerData;
        mWithUserData = true;
    }

    @Override
    public JSONObject getJSONObject(){
        JSONObject data = null;
        try {
            // Starting from the base object keeps "api_key" in the body; any JSONException
            // discards everything and returns null.
            data = super.getJSONObject();
            
            data.put(JSONKeys.APPID, mAppID);
            data.put(JSONKeys.DEVICEID, mDeviceID);
            data.put(JSONKeys.USER_DATA, mWithUserData);
            
            // The provider is nested as an object rather than a string, for example
            // {"api_key":…,"app_id":…,"device_id":…,"with_user":true,"provider":{"name":"Facebook","token":…}}.
            JSONObject providerObject = providerData.getJSONObject();
            data.put(JSONKeys.PROVIDER, providerObject);
            
        }
        catch (JSONException e) {
            data = null;
        }
        return data; 
    }
}
