/*
 * Builds analytics Events for the core analytics type and queues them through
 * AnalyticsUtils.addEvent. Each builder takes the JSON payload from the current session's
 * SessionData, enriches it, and wraps it in an Event that targets ServerManager's analytics URL
 * together with the session id. The installed-module registration adds the installed module list
 * to the payload. Once that event is queued, a boolean flag is written to shared preferences:
 * isAnalyticsSentInstalledModules reads the flag, and clearStoredSentInstalledModulesAnalyics
 * removes it. Session start, pause and stop go through one private builder that adds the location
 * instead.
 */
package com.dorvofen.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorvofen.core.internal.Event;
import com.dorvofen.core.internal.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for constructing Events that are necessary for
 * existing analytics to fully work with this SDK
 * 
 */
class Analytics {

	public static final int CORE_ANALYTICS_PAUSE_EXPIRATION = 60;

	private static final String CORE_ANALYTICS_TYPE = "MAAS_CORE";
	private static final String ACTION_INSTALLED_MODULE_REGISTRATION = "INSTALLED_MODULE_REGISTRATION";
	private static final String ACTION_SESSION_PAUSE = "SESSION_PAUSE";
	private static final String ACTION_SESSION_START = "SESSION_START";
	private static final String ACTION_SESSION_STOP = "SESSION_STOP";
	private static final String TAG = "Analytics";
	private static final String PREFS_CORE_ANALYTICS = "com.dorvofen.core.analytics";
	/**
	 * Key of the boolean flag in the PREFS_CORE_ANALYTICS file. When the key is absent it reads as
	 * false.
	 */
	private static final String PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE = "com.dorvofen.core.analytics.sent";

	public static Event buildAnalyticsInstalledModules(Context context,
			Location location) throws JSONException {
		PwLog.p(TAG, "buildAnalyticsInstalledModules");
		String payload = "";
		String session = PwCoreModule.getInstance().getCoreSession()
				.getSessionId(context);

		SessionData data = PwCoreModule.getInstance().getCoreSession()
				.getSessionData();
		String dataPayload = data.getAllDataPayload(CORE_ANALYTICS_TYPE, session,
				Utils.getCurrentTimeFormatted(),
				ACTION_INSTALLED_MODULE_REGISTRATION);

		// When SessionData yields no payload, no Event is built and null is returned. A malformed
		// payload throws JSONException to the caller, unlike the session builder, which swallows
		// it.
		if (dataPayload != null) {
			JSONObject bodyObj = new JSONObject(dataPayload);

			data.addModulesToData(SessionData.SCHEMA_VERSION_1_0, bodyObj, PwCoreModule.getInstance()
					.getCoreModuleManager().getInstallModules());

			payload = bodyObj.toString();
		}

		return dataPayload == null ? null : new Event(ServerManager.getAnalyticsUrl(), payload, session);
	}

	public static void sendAnalyticsInstalledModules(Context context, Event e) {
		PwLog.p(TAG, "sendAnalyticsInstalledModules: " + e);
		if (e != null) {
			AnalyticsUtils.addEvent(context, e);
			// The flag is set only for a non-null event, right after the event is handed to the
			// service. It therefore records that the event was queued, not that it was delivered.
			storeAnalyticsSentInstalledModules(context);
		}
	}

	public static boolean isAnalyticsSentInstalledModules(Context context) {
		SharedPreferences prefs = Utils.getSharedPreferences(context,
				PREFS_CORE_ANALYTICS);
		boolean isSent = prefs.getBoolean(
				PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE, false);
		return isSent;
	}

	public static Event buildAnalyticSessionStop(Context context,
			String session, Location location) {
		return buildAnalyticSessionEvent(context, session, ACTION_SESSION_STOP,
				location);
	}

	public static Event buildAnalyticSessionPause(Context context,
			String session, Location location) {
		return buildAnalyticSessionEvent(context, session,
				ACTION_SESSION_PAUSE, location);
	}

	public static Event buildAnalyticSessionStart(Context context,
			String session, Location location) {
		return buildAnalyticSessionEvent(context, session,
				ACTION_SESSION_START, location);
	}

	private static Event buildAnalyticSessionEvent(Context context,
			String session, String action, Location location) {
		PwLog.p(TAG, "buildAnalyticSessionEvent");

		// Location is not checked here; a null location is passed unchanged to addLocationToData.
		if (session == null || context == null || action == null) {
			throw new IllegalArgumentException("Arguments cannot be null");
		}

		Event event = null;
		String payload = null;

		String currentTimeFormatted = Utils.getCurrentTimeFormatted();
		SessionData data = PwCoreModule.getInstance().getCoreSession()
				.getSessionData();
		payload = data.getAllDataPayload(CORE_ANALYTICS_TYPE, session,
				currentTimeFormatted, action);

		// A null payload or a JSON parse failure leaves event null. sendAnalyticEvent ignores a
		// null event, so nothing is queued in that case.
		if (payload != null) {
			try {
				JSONObject bodyObj = new JSONObject(payload);

				data.addLocationToData(SessionData.SCHEMA_VERSION_1_0, bodyObj, location);

				event = new Event(ServerManager.getAnalyticsUrl(),
						bodyObj.toString(), session);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return event;
	}

	public static void sendAnalyticEvent(Context context, Event e) {
		PwLog.p(TAG, "sendAnalyticEvent: " + e);
		if (e != null) {
			AnalyticsUtils.addEvent(context, e);
		}
	}

	private static void storeAnalyticsSentInstalledModules(Context context) {
		SharedPreferences prefs = Utils.getSharedPreferences(context,
				PREFS_CORE_ANALYTICS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE, true);
		// commit writes synchronously, so an isAnalyticsSentInstalledModules call made afterwards
		// already sees true.
		editor.commit();
	}

	static void clearStoredSentInstalledModulesAnalyics(Context context) {
		SharedPreferences prefs = Utils.getSharedPreferences(context,
				PREFS_CORE_ANALYTICS);
		SharedPreferences.Editor editor = prefs.edit();
		// Removing the key makes isAnalyticsSentInstalledModules return its default of false
		// again.
		editor.remove(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE);
		editor.commit();
	}

}
