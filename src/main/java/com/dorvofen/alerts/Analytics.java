/*
 * Builds the analytics payload for an alert the user acknowledged, from the alerts session data,
 * and queues it as an event with the analytics code. getAnalyticsBody produces the base JSON, and
 * sendAnalyics adds the pid and hands it to AnalyticsUtils with the analytics events URL.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.location.Location;

import com.dorvofen.core.AnalyticsUtils;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.SessionData;
import com.dorvofen.core.internal.Event;
import com.dorvofen.core.internal.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to support MaaS Alerts Analytics.
 */
class Analytics {

    private static final String TAG = "Analytics";
    public static final String ALERTS_ANALYTICS_ACTION = "ALERT_ACKNOWLEDGED_BY_USER";
    private static final String ALERTS_ANALYTICS_TYPE = "MAAS_ALERTS";
    
    /**
     * The pid is added to the body before it is serialized; a null body ends the call without
     * queuing anything. The event's session id comes from PwCoreModule, while the body's comes
     * from PwAlertsModule.
     */
    public static void sendAnalyics(Context context, Location location, String pid) {

        AlertsManager alertsManager = new AlertsManager(context);
        SessionData sdata = PwAlertsModule.getInstance().getCoreSession().getSessionData();
        String endPoint = alertsManager.getAnalyticsUrl(); 
        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);

        JSONObject bodyJson = getAnalyticsBody(context, location);
        if (bodyJson == null) {
            return;
        }
        sdata.addAlertsPIDData(SessionData.SCHEMA_VERSION_1_0, bodyJson, pid);
        String body = bodyJson.toString();
        Event event = new Event(endPoint, body, sessionId);
        AnalyticsUtils.addEvent(context, event);
    }

    /*
     * Get analytics body payload.
     */

    public static JSONObject getAnalyticsBody(final Context context, final Location location) {
        try {
            SessionData sdata = PwAlertsModule.getInstance().getCoreSession().getSessionData();
            String jsonDataStr = sdata.getAllDataPayload(ALERTS_ANALYTICS_TYPE, 
            		PwAlertsModule.getInstance().getCoreSession().getSessionId(context), Utils.getCurrentTimeFormatted(), ALERTS_ANALYTICS_ACTION);
            // Returns null when the session data yields no payload or the payload is not valid
            // JSON; location data is added only when a location is given.
            if (jsonDataStr != null) {
                JSONObject object = new JSONObject(jsonDataStr);
                if (location != null) {
                    sdata.addLocationToData(SessionData.SCHEMA_VERSION_1_0, object, location);
                }
                return object;
            }
        } catch (JSONException e) {
            // Do nothing.
        }
        return null;
    }

    public static String getAnalyticsEndpoint(final Context context) {

        String endpoint = null;
        // A null context gives a null endpoint without building an AlertsManager.
        if (context != null) {
            AlertsManager alertsManager = new AlertsManager(context);
            endpoint = alertsManager.getAnalyticsUrl();
        }
        return endpoint;
    }
}
