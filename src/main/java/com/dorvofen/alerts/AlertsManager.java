/*
 * Builds the URLs and JSON request bodies the alerts code sends, fetches per-alert extra data, and
 * keeps the GCM settings JSON in shared preferences so the sender id can be read from it later.
 * Application, session and device ids all come from the core session of the PwAlertsModule
 * singleton, which getInstance creates on first use. Storage URLs join the storage root, the
 * application id and a fixed path, and service URLs add a path to the alerts or analytics base.
 * The context passed to the constructor is the only instance state and is used for network,
 * preference and GCM calls.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AlertsManager {

    public static final String DEVICE_TYPE = "android";

    /* Constants from JSON */
    private static final String JSON_KEY_ALERTS = "alerts";
    /**
     * Path alerts.senderId inside the stored GCM settings JSON, read by getSenderId.
     */
    private static final String JSON_KEY_SENDERID = "senderId";
    
    /*
     * Constants for Registration. 
     */
    public static final String SCHEMA_VERSION = "1.0";
    /**
     * The registration body uses these keys; the subscriptions body reuses the schema,
     * application, session and device id keys.
     */
    public static final String KEY_SCHEMA = "schemaVersion";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_APPLICATION_ID = "applicationId";
    public static final String KEY_IS_OPT_IN = "isOptIn";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_TOKEN = "deviceToken";
    public static final String KEY_DEVICE_TYPE = "deviceType";
    public static final String KEY_SUBSCRIPTIONS = "subscriptions";
    public static final String KEY_IS_SAND_BOX = "isSandBox";
    
    /**
     * Preference file name; the GCM settings JSON is stored in it under the next constant as its
     * key.
     */
    private static final String PREFS_ALERTMANAGER = "com.dorvofen.alerts.AlertsManager";
    private static final String PREFS_ALERTMANAGER_PUSH_CONFIG_FILE = "com.dorvofen.alerts.AlertsManager.pushconfigfile";

    private Context mContext;

    public AlertsManager(Context context) {
        mContext = context;
    }
    
    /**
     * Fetches the URL through ServerUtilities and parses the reply; a null reply or one that is
     * not a JSON object yields null, while IOException and NoInternetException reach the caller.
     */
    public JSONObject getAlertsExtras(final String url) throws IOException, NoInternetException {
        JSONObject object = null;
        String result = ServerUtilities.get(mContext, url);
        if (result != null) {
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return object;
    }

    public String getAlertsExtraDataUrl(final String pid) {

        String dataUrl = getS3Url();
        if (dataUrl != null) {
            // With storage root S, application id A and pid 42 the result is S/A/events/42.json; a
            // null root gives null.
            dataUrl = dataUrl + "/" + getApplicationId() + "/events/" + pid + ".json";
        }
        return dataUrl;
    }

    public String getAlertsBaseUrl() {
        return Config.BASE_URL;
    }

    public String getAnalyticsBaseUrl() {
        return com.dorvofen.core.Config.BASE_ANALYTICS_URL;
    }
    
    public String getS3Url() {
        return Config.S3_URL;
    }


    public String getGCMSettingsUrl() {
        String s3Url = getS3Url();
        String appId = getApplicationId();
        String endpoint = "config/gcmsettings.json";
        // With storage root S and application id A this yields S/A/config/gcmsettings.json.
        String url = s3Url + "/" + appId + "/" + endpoint;
        return url;
    }

    public String getRegistrationUrl() {
        String url = getAlertsBaseUrl();
        if (url != null) {
            url = url + "/registrations";
        }
        return url;
    }
    
    /**
     * json is assigned before the first put, so if a put throws, the text of the keys added so far
     * is returned rather than null.
     */
    public String getRegistrationBody(final String regId, boolean optIn) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(KEY_SCHEMA, SCHEMA_VERSION);
            json.put(KEY_APPLICATION_ID, getApplicationId());
            json.put(KEY_SESSION_ID, getSessionId());
            // A null regId falls back to the registration id GCMRegistrar has stored for this
            // context.
            json.put(KEY_DEVICE_TOKEN, (regId == null) ? GCMRegistrar.getRegistrationId(mContext) : regId);
            json.put(KEY_DEVICE_ID, getDeviceId());
            json.put(KEY_DEVICE_TYPE, DEVICE_TYPE);
            json.put(KEY_IS_OPT_IN, optIn);
        } catch (JSONException e) {
            // Do nothing.
        }
        return (json == null) ? null : json.toString();        
    }

    public String getAnalyticsUrl() {
        return getAnalyticsBaseUrl() + "/events";
    }
    
    public String getSubscribedListUrl() {
        String url = getAlertsBaseUrl();
        if (url != null) {
            url = url + "/subscriptions";
        }
        return url;
    }

    public String getSubscribedListBody(JSONArray jarray) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(KEY_SCHEMA, SCHEMA_VERSION);
            json.put(KEY_APPLICATION_ID, getApplicationId());
            json.put(KEY_SESSION_ID, getSessionId());
            json.put(KEY_SUBSCRIPTIONS, jarray);
            json.put(KEY_DEVICE_ID, getDeviceId());
        } catch (JSONException e) {
            // Do nothing.
        }
        return (json == null) ? null : json.toString();        
    }

    public String getSubscriptionsGroupUrl() {
        String subscriptionUrl = getS3Url();
        if (subscriptionUrl != null) {
            subscriptionUrl = subscriptionUrl + "/" + getApplicationId() + "/config/subscriptions.json";
        }
        return subscriptionUrl;
    }

    public String getSenderId() {
        String senderId = null;
        // Reads the JSON saved by savedToSharedPrefsGCMSettingJSON; until that has run there is
        // nothing to parse and null is returned.
        String jsonStr = Utils.getSharedPreferences(mContext, PREFS_ALERTMANAGER).getString(PREFS_ALERTMANAGER_PUSH_CONFIG_FILE, null);
        if (jsonStr != null) {
            try {
                // getJSONObject and getString throw JSONException when a key is missing or of the
                // wrong type, so a malformed document or an absent path also yields null.
                senderId = new JSONObject(jsonStr).getJSONObject(JSON_KEY_ALERTS).getString(JSON_KEY_SENDERID);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return senderId;
    }
    
    public void savedToSharedPrefsGCMSettingJSON(String jsonStr) {

        // A null string or context leaves any saved settings unchanged; commit writes
        // synchronously before returning.
        if (jsonStr != null && mContext != null) {
            SharedPreferences sp = Utils.getSharedPreferences(mContext, PREFS_ALERTMANAGER);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PREFS_ALERTMANAGER_PUSH_CONFIG_FILE, jsonStr);
            edit.commit();
        }
    }

    public String retreiveSharedPrefsGCMSettingJSON() {
        return Utils.getSharedPreferences(mContext, PREFS_ALERTMANAGER).getString(PREFS_ALERTMANAGER_PUSH_CONFIG_FILE, null);
    }        

    public String getDeviceId() {
        return PwAlertsModule.getInstance().getCoreSession().getSessionData().getDeviceId();
    }

    public String getApplicationId() {
        return PwAlertsModule.getInstance().getCoreSession().getApplicationId();        
    }

    public String getSessionId() {
        return PwAlertsModule.getInstance().getCoreSession().getSessionId(mContext);        
    }
    
    /**
     * Uses the application context of the context passed in rather than the stored mContext.
     */
    protected String getRegistrationGCMId(Context context) {
        return GCMRegistrar.getRegistrationId(context.getApplicationContext());
    }
}
