package com.dorvofen.alerts;

import android.content.Context;

import com.dorvofen.alerts.models.PwAlertExtras;
import com.dorvofen.alerts.models.PwSubscription;
import com.dorvofen.core.exceptions.PwException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The host app's GCMIntentService for the alerts module (see AlertsExample): once registered it
 * subscribes to every subscription group; it keeps a line for each thing that reaches it.
 */
public class ExampleAlertsService extends PwAlertsIntentService {

    /** What reached the service, in order. */
    static final List<String> log = new CopyOnWriteArrayList<>();

    @Override
    public void onRegistered(boolean isSuccess, String errMessage) {
        log.add("registered: " + (isSuccess ? "ok" : errMessage));
        if (isSuccess) {
            try {
                List<PwSubscription> groups = PwAlertsSubscriptions.getSubscriptionGroups(this);
                List<String> ids = new ArrayList<>();
                for (PwSubscription group : groups) {
                    group.setSubscribed(true);
                    ids.add(group.getId());
                }
                PwAlertsSubscriptions.saveSubscriptions(this, groups);
                log.add("subscribed: " + ids);
            } catch (PwException e) {
                log.add("subscribing failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void onUnregistered(boolean isSuccess, String errMessage) {
        log.add("unregistered: " + (isSuccess ? "ok" : errMessage));
    }

    @Override
    public void onMessageAlerts(Context context, PwAlertExtras extras, JSONObject data) {
        log.add("alert: " + extras.getAlertMessage() + " | " + data.optString("title"));
    }

    @Override
    public void onMessageAlertsError(Context context, PwAlertExtras extras, Exception e) {
        log.add("alert without data: " + extras.getAlertMessage() + " | " + e.getMessage());
    }
}
