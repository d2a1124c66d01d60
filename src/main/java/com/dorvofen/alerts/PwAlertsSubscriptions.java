package com.dorvofen.alerts;

import android.content.Context;

import com.dorvofen.alerts.models.PwSubscription;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.ServerUtilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages getting and saving subscriptions on the Alerts backend service.
 *
 */
public final class PwAlertsSubscriptions {

	private static final String TAG = "PwAlertsSubscriptions";
	
	protected static final String PREFS_ALERTS_SUBSCRIPTION = "com.dorvofen.alerts.subscription";
	
	protected static final String PREFS_ALERTS_SUBSCRIPTION_KEY = "com.dorvofen.alerts.subscription.key";
	
	protected static final String PREFS_ALERTS_SUBSCRIPTION_DELIMITER = ",";
	
	
	private static final String KEY_SUBSCRIPTION_GROUPS = "subscriptionGroups";
	private static final String KEY_SUBSCRIPTION_ID = "id";
	private static final String KEY_SUBSCRIPTION_NAME = "name";
	
	/**
	 * Calls GET on Alerts service to download subscriptions
	 * @param context Application context
	 * @return ArrayList<Subscription> all subscriptions for your given Alerts configuration,
	 *         or null if the response could not be parsed.
	 * @throws PwException Thrown when the request fails; wraps the original exception.
     */
	public static ArrayList<PwSubscription> getSubscriptionGroups(Context context) throws PwException {
		// The list is returned only when the response has subscriptionGroups; an empty array gives
		// an empty list, not null.
		ArrayList<PwSubscription> subscriptions = new ArrayList<PwSubscription>();
		AlertsManager manager = new AlertsManager(context);
		String url = manager.getSubscriptionsGroupUrl();
		String jsonStr;

		try {
			jsonStr = ServerUtilities.get(context, url);
		} catch (Exception e) {
			throw new PwException(e);
		}
		

		JSONObject json = null;

		// A null or unparseable body is not an error here; the method then returns null and does
		// not throw.
		if (jsonStr != null) {
			try {
				json = new JSONObject(jsonStr);
			} catch (JSONException e) {
			}
		}

		if (json != null && json.has(KEY_SUBSCRIPTION_GROUPS)) {
			try {
				JSONArray list = json.getJSONArray(KEY_SUBSCRIPTION_GROUPS);

				for (int i = 0; i < list.length(); i++) {
					PwSubscription sub = new PwSubscription();
					JSONObject item = list.getJSONObject(i);

					

					// Missing id or name fields leave those values unset on the subscription, and
					// the entry is still added.
					if (item.has(KEY_SUBSCRIPTION_ID)) {
						sub.setId(item.getString(KEY_SUBSCRIPTION_ID));
					}

					if (item.has(KEY_SUBSCRIPTION_NAME)) {
						sub.setName(item.getString(KEY_SUBSCRIPTION_NAME));
					}
					
					PwLog.d(TAG, "Debug item name=" + sub.getName() + " id="
							+ sub.getId());

					subscriptions.add(sub);
				}
				// If any item fails to parse, the partial list is dropped and null is returned.
				return subscriptions;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	

	/**
	 * Posts the ids of the subscribed subscriptions to the Alerts service
     *
     * @throws PwException Thrown when the request fails; wraps the original exception.
	 */
	public static void saveSubscriptions(Context context,
			List<PwSubscription> subscriptions) throws PwException {

		// A null list posts nothing and throws nothing; an empty list still posts an empty array,
		// which leaves no subscriptions on the server.
		if (subscriptions == null) {
			PwLog.d(TAG, "Cannot save. Subscription list is null");
		} else {

			JSONArray jsonArr = convertSubscriptionListToJSONArray(subscriptions);

			if (jsonArr == null) {
				jsonArr = new JSONArray();
			}

			AlertsManager manager = new AlertsManager(context);
			String url = manager.getSubscribedListUrl();
			String jsonBody = manager.getSubscribedListBody(jsonArr);
			try {
				ServerUtilities.post(context, url, jsonBody, false);
			} catch (Exception e) {
				throw new PwException(e);
			}
		}
	}
	

	/**
	 * Only subscribed entries are sent, by id. For example, three subscriptions where the second
	 * is unsubscribed give [id1, id3]. A subscription without an id adds a null element.
	 */
	private static JSONArray convertSubscriptionListToJSONArray(List<PwSubscription> subscriptions) {

		JSONArray arr = new JSONArray();

		if (subscriptions != null) {
			for (PwSubscription subscription : subscriptions) {
				if (subscription.isSubscribed()) {
					arr.put(subscription.getId());
				}
			}

			PwLog.d(TAG, "Debug convert: " + arr.toString());
		}

		return arr;
	}
}
