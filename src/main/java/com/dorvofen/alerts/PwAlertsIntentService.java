package com.dorvofen.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.dorvofen.alerts.models.PwAlertExtras;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Entry point for the custom implementation of the GCMBaseIntentService for
 * MaaS Alerts.
 * 
 * You need to extend this class into your project.
 * <p>Example:<pre>
 * public class MyAlertsIntentService extends PwAlertsIntentService {
 *     public void onMessageAlerts(Context context, PwAlertExtras extras, JSONObject data) {
 *         // Create notification. Send analytics.
 *     }
 *   
 *     public void onMessageAlertsError(Context context, PwAlertExtras extras, Exception e) {
 *         // Handle all possible errors
 *     }
 *   
 *     public void onRegistered(boolean isSuccess, String errMessage) {
 *         // Register to subscriptions group
 *     }
 *   
 *     public void onUnregistered(boolean isSuccess, String errMessage) {
 *         // Unregister to subscriptions group
 *     }
 * }
 * </pre><p>For every message, Alerts will send a request to the server for additional data based on the PID
 * in the extras. If fetching the data fails, <code>onMessageAlertsError</code> is called with the
 * parsed extras and the exception, so the notification can still be displayed from its parameters.
 * <p>Since this class is based on the GCMBaseIntentService, refering to the parent class will help speeding up
 * your understanding how to implement.  
 */
public abstract class PwAlertsIntentService extends GCMBaseIntentService {

    /**
     * Called internally when the GCM registration is completed.
     * 
     * @param context Application context
     *            
     * @param regId Registered id for GCM.
     */
    @Override
    protected final void onRegistered(Context context, String regId) {
        Utils.displayMessage("com.dorvofen.core.BROADCAST_MESSAGE_ACTION",
                "com.dorvofen.core.BROADCAST_MESSAGE_KEY",
                context, 
                "Register GCM Finished! RegisteredID is " + regId);
        // The success message and the host callback both come from setRegisterAlerts.
        setRegisterAlerts(context, regId, true);
        
    }

    /**
     * Called internally when the GCM unregistration is completed.
     * 
     * @param context Application context
     *            
     * @param regId Unregistered id for GCM.
     */
    @Override
    protected final void onUnregistered(Context context, String regId) {
        Utils.displayMessage("com.dorvofen.core.BROADCAST_MESSAGE_ACTION",
                "com.dorvofen.core.BROADCAST_MESSAGE_KEY",
                context, 
                "Unregister Finished! RegisteredID is " + regId);
        setRegisterAlerts(context, regId, false);
    }
    
    /**
     * Shared method for onRegistered() and onUnregistered(), both
     * of which are called from internally on a GCM callback.
     * @param context Application context
     * @param token GCM registration token
     * @param register If true, performs registration; otherwise, unregisters.
     */
    private void setRegisterAlerts(Context context, String token, boolean register) {
        
        String regUnreg = (register) ? "register" : "unregister";
        String messageDisplay =  null;
        boolean success = true;
        // read before the call below moves the state on
        String startCalls = PwAlertsRegister.getStartCalls(context);
        
        try {
            // If this throws, the subscription reset below is skipped and success becomes false.
            PwAlertsRegister.setRegisterAlerts(context, token, register);
            messageDisplay = "Successfully " + regUnreg + "ed Dorvofen Alerts.";
            try {
                // The subscription list is emptied on a fresh install only after a successful
                // call. A failure to save it is logged but does not turn success to false.
                if ( PwAlertsModule.getInstance().getCoreSession().isFreshInstall() ) {
                    PwAlertsSubscriptions.saveSubscriptions(context, new ArrayList<>());
                }
            } catch (PwException e) {
                PwLog.e("GCMBaseIntentService", "Failed to reset subscription list! ");
            }
        } catch (IOException e) {
            messageDisplay = "Failed to " + regUnreg + " Dorvofen Alerts.";
            e.printStackTrace();
            success = false;
        } catch (EncryptionException e) {
            messageDisplay = "Failed to " + regUnreg + " Dorvofen Alerts.";
            e.printStackTrace();
            success = false;
        } catch (Exception e) {
            messageDisplay = "Failed to " + regUnreg + " Dorvofen Alerts.";
            e.printStackTrace();
            success = false;
        }
        
        Utils.displayMessage("com.dorvofen.core.BROADCAST_MESSAGE_ACTION",
                "com.dorvofen.core.BROADCAST_MESSAGE_KEY",
                context, 
                messageDisplay);
        
        // Host callbacks fire only when a start call was recorded and it is not the re-register
        // state. Start calls are cleared only on success, so after a failure the state remains for
        // onError or a later attempt.
        if(startCalls != null) {
            if(!startCalls.equals("com.dorvofen.alerts.register.STATE_REREGISTER_GCM")) {
                if (register) {
                    onRegistered(success, (success) ? null : messageDisplay);
                } else {
                    onUnregistered(success, (success) ? null : messageDisplay);
                }
                if (success) {
                    PwAlertsRegister.clearSharedPrefsStartCalls(context);
                }
            }
        }

    }
    
    /**
     * Callback method for errors.
     * <p>To display the notification anyway, please override this method.</p> 
     * {@inheritDoc}
     */
    @Override
    protected void onError(Context context, String errorId) {
        
        // Failures are routed to the host according to the recorded start call; re-register
        // failures also go through onRegistered. Start calls are not cleared here.
        Utils.displayMessage("com.dorvofen.core.BROADCAST_MESSAGE_ACTION",
                "com.dorvofen.core.BROADCAST_MESSAGE_KEY",
                context, 
                "Error! ErrorID is " + errorId);

        // call onRegistered() so the host app knows something went wrong
        // during registration
        String startCalls = PwAlertsRegister.getStartCalls(context);
        if (startCalls != null && startCalls.equals("com.dorvofen.alerts.register.STATE_REGISTER_GCM")) {
            onRegistered(false, errorId);
        } else if (startCalls != null && startCalls.equals("com.dorvofen.alerts.register.STATE_UNREGISTER_GCM")) {
            onUnregistered(false, errorId);
        } else if (startCalls != null && startCalls.equals("com.dorvofen.alerts.register.STATE_REREGISTER_GCM")) {
            onRegistered(false, errorId);
        } 
        // errorId is dereferenced here, so it must not be null. Unknown error ids are only
        // broadcast, not logged.
        if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
            PwLog.e("DORVOFEN_ALERTS", "Cannot register Alerts, Internal server error. Please retry at another time.");
        } else if (errorId.equals("ACCOUNT_MISSING")) {
            PwLog.e("DORVOFEN_ALERTS", "Cannot register Alerts, Google Account is not setup.");
        } else if (errorId.equals("AUTHENTICATION_FAILED")) {
            PwLog.e("DORVOFEN_ALERTS", "Cannot register Alerts, Google account password is invalid. Retry is correct password.");
        } else if (errorId.equals("INVALID_SENDER")) {
            PwLog.e("DORVOFEN_ALERTS", "Cannot register Alerts, sender account is not recognized. Please validate your senderId.");
        } else if (errorId.equals("PHONE_REGISTRATION_ERROR")) {
            PwLog.e("DORVOFEN_ALERTS", "Cannot register Alerts, this phone doesn't currently support GCM.");
        } else if (errorId.equals("INVALID_PARAMETERS")) {
            PwLog.e("DORVOFEN_ALERTS", "Cannot register Alerts, this phone doesn't currently support GCM.");
        }
    }

    /**
     * Callback method for message handling.
     * Do not override this.
     * Instead, implement {@link #onMessageAlerts(Context, PwAlertExtras, JSONObject)}
     * and {@link #onMessageAlertsError(Context, PwAlertExtras, Exception)}.
     * {@inheritDoc}
     */
    @Override
    protected void onMessage(Context context, Intent intent) {

        // A null bundle is only logged; neither callback runs.
        Bundle bundle = intent.getExtras();
        PwAlertExtras extras = getAlertsExtras(bundle);
        if (extras == null) {
            PwLog.d("DORVOFEN_ALERTS", "Incoming alert's data is not recognized.");
        } else {
            String pid = extras.getDataPID();
            Log.d("AlertsDebug", "pid is " + pid);
            // Exceptions thrown by onMessageAlerts itself are caught as well and delivered to
            // onMessageAlertsError with the same extras.
            try {
                JSONObject data = getAlertsData(context, pid);
                onMessageAlerts(context, extras, data);
            } catch (Exception e) {
                if (com.dorvofen.core.Config.DEBUG) {
                    e.printStackTrace();
                }
                onMessageAlertsError(context, extras, e);
            }
        }
    }

    /**
     * Callback if there's a message received and be handled by Alerts.
     * @param extras Extras that is parsed
     * @param data Data from the link provided within extras
     */
    public abstract void onMessageAlerts(Context context, final PwAlertExtras extras, final JSONObject data);

    /**
     * Callback if there's a message received and could not be handled by
     * Alerts.
     * 
     * @param extras Extras that is parsed. 
     * @param e Throws exception that caught within Alerts
     */
    public abstract void onMessageAlertsError(Context context, final PwAlertExtras extras, final Exception e);

    /**
     * Callback telling whether the Alerts registration succeeded.
     * 
     * @param isSuccess True if the registration succeeded.
     * @param errMessage Error description, or null on success.
     */
    public abstract void onRegistered(boolean isSuccess, String errMessage);

    /**
     * Callback telling whether the Alerts unregistration succeeded.
     * 
     * @param isSuccess True if the unregistration succeeded.
     * @param errMessage Error description, or null on success.
     */
    public abstract void onUnregistered(boolean isSuccess, String errMessage);

    /**
     * Get the Alerts data.
     * 
     * @param pid
     *            PID passed in the push message
     * @return The data fetched for the pid.
     * @throws PwException If pid or url is invalid or the data could not be fetched.
     */
    public JSONObject getAlertsData(Context context, String pid) throws PwException {
        JSONObject json = null;
        // A null pid becomes "", so the URL ends in "/events/.json" and the fetch for it decides
        // the outcome.
        pid = (pid == null) ? "" : pid;

        AlertsManager alertsManager = new AlertsManager(context);
        String url = alertsManager.getAlertsExtraDataUrl(pid);
        Log.d("AlertsDebug", "getAlertsData url is " + url);
        // A null URL, a null or unparseable response, and fetch errors all end in PwException.
        // Fetch errors are wrapped as its cause.
        if (url != null) {
            try {
                json = alertsManager.getAlertsExtras(url);
            } catch (Exception e) {
                throw new PwException(e);
            }
        }
        if (json == null) {
            throw new PwException("Either extra's pid is not found or url is wrong");
        }

        return json;
    }
    
    /* Parse the alerts within push message. */ 
    private PwAlertExtras getAlertsExtras(Bundle bundle) {
        // Null only for a null bundle; parsing problems are left to PwAlertExtras.parseExtra.
        PwAlertExtras alertExtras = null;
        if (bundle != null) {  

            PwLog.d("DORVOFEN_ALERTS", "Alerts header info:\n" + Utils.printBundle(bundle));
            alertExtras = new PwAlertExtras();
            alertExtras.parseExtra(bundle);                
        } else {
            PwLog.d("DORVOFEN_ALERTS", "Alerts header info:\n bundle is null");
        }
        return alertExtras;
    }

}
