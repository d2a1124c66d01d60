/*
 * Keeps a device's push-notification registration in step across two services: the Google
 * messaging service on the device and the Alerts server. Each operation first records a pending
 * stage under one preferences key, then starts the device-side step. setRegisterAlerts later turns
 * that GCM stage into its server stage, posts the token and, on success, stores the registered
 * flag and the first-install flag. Because a stage stays stored until it is overwritten or
 * cleared, applicationLaunch can read it on the next start and resume an operation that was cut
 * off. A re-register is an unregister followed by a fresh register, chained through that same
 * stored stage.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.dorvofen.alerts.internal.AlertsFactory;
import com.dorvofen.alerts.internal.GCMRegister;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.LocationConnector;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles registration, re-registration, and deregistration on the Alerts and
 * Google Messaging backend services.
 *
 *         Key related method: <br>
 *         {@link PwAlertsRegister#register(Context)} <br>
 *         {@link PwAlertsRegister#unregister(Context)} <br>
 *         {@link PwAlertsRegister#hasRegistered(Context)} <br>
 */
public final class PwAlertsRegister {
    private static final String TAG = "PwAlertsRegister";

    /**
     * Name of the preferences file that holds every value below: the pending stage, the GCM token
     * and the two registration flags.
     */
    protected static final String PREFS_ALERTS_REGISTER = "com.dorvofen.alerts.register";

    /**
     * Set to true only after a server post in setRegisterAlerts succeeds; until then
     * applicationLaunch calls register on every start.
     */
    private static final String PREFS_ALERTS_REGISTER_FIRST_INSTALL = "com.dorvofen.alerts.register.registered_first_install";

    /**
     * Key for the stage of the operation in progress; applicationLaunch reads it to resume, and
     * setRegisterAlerts reads it to pick the matching server stage.
     */
    protected static final String PREFS_ALERTS_REGISTER_START_CALL = "com.dorvofen.alerts.register.start_call";

    /**
     * Server-stage states; setRegisterAlerts writes these in place of the matching GCM-stage state
     * before it posts, so a launch that finds one of them only has the server call left to redo.
     */
    protected static final String STATE_REGISTER = "com.dorvofen.alerts.register.STATE_REGISTER";

    protected static final String STATE_REREGISTER = "com.dorvofen.alerts.register.STATE_REREGISTER";
    /**
     * GCM-stage states, written before the device-side register or unregister starts; a launch
     * that finds one reruns the whole operation from the GCM step.
     */
    protected static final String STATE_REREGISTER_GCM = "com.dorvofen.alerts.register.STATE_REREGISTER_GCM";
    protected static final String STATE_UNREGISTER_GCM = "com.dorvofen.alerts.register.STATE_UNREGISTER_GCM";

    protected static final String STATE_UNREGISTER = "com.dorvofen.alerts.register.STATE_UNREGISTER";
    protected static final String STATE_REGISTER_GCM = "com.dorvofen.alerts.register.STATE_REGISTER_GCM";

    private static final String PREFS_ALERTS_REGISTER_GCM_TOKEN = "com.dorvofen.alerts.register.gcm_token";

    /**
     * Holds the register argument of the last successful server post, so a successful unregister
     * post sets it back to false.
     */
    private static final String PREFS_ALERTS_IS_REGISTERED = "com.dorvofen.alerts.register.is_registered";


    /**
     * Registers the device for push notifications
     *
     * @param context Application context
     * @see #unregister(Context)
     */
    public static void register(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be a null");
        }

        // The application context is what registerGCM's background thread keeps, rather than the
        // caller's context.
        final Context ctx = context.getApplicationContext();

        // Registration is skipped only when both the stored flag and the GCM registration hold;
        // the else branch only broadcasts a message.
        if (!hasRegistered(ctx)) {
            PwLog.d(TAG, "Attempting to register Alerts.");

            // Written with commit before the thread starts, so if the process dies during
            // registerGCM, a later launch finds STATE_REGISTER_GCM and calls register again.
            saveToSharedPrefsStartCalls(ctx, STATE_REGISTER_GCM);

            registerGCM(ctx);


        } else {
            PwLog.d(TAG, "Alerts has been registered");
            Utils.displayMessage("com.dorvofen.core.BROADCAST_MESSAGE_ACTION", "com.dorvofen.core.BROADCAST_MESSAGE_KEY", ctx, "Registered Alert Service already.");
        }
    }


    /**
     * Whether or not the current device is registered for push notifications
     *
     * @param context Application context
     */
    public static boolean hasRegistered(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be a null");
        }


        boolean hasRegisteredAlerts;

        // In test mode the factory's value replaces both checks, so no preferences or GCM state
        // are read.
        if (AlertsFactory.getInstance().isTestEnabled()) {
            Log.d("pwdebug", "hasRegistered in test mode " + AlertsFactory.getInstance().hasRegisteredAlerts());
            hasRegisteredAlerts = AlertsFactory.getInstance().hasRegisteredAlerts();
        } else {
            Context ctx = context.getApplicationContext();
            SharedPreferences sp = Utils.getSharedPreferences(ctx,
                    PREFS_ALERTS_REGISTER);

            // Both must hold: a stored true flag with a lost GCM registration gives false, which
            // lets register run again.
            hasRegisteredAlerts = sp.getBoolean(PREFS_ALERTS_IS_REGISTERED, false) && hasRegisteredGCM(ctx);

            Log.d("pwdebug", "hasRegistered is " + sp.getBoolean(PREFS_ALERTS_IS_REGISTERED, false) + " hasRegisteredGCm is " + hasRegisteredGCM(ctx));
        }

        return hasRegisteredAlerts;

    }


    /**
     * Looks up a location asynchronously and sends the analytics event for pid only from the
     * listener, so the call returns at once and nothing is sent before a location is delivered.
     */
    public static void sendPositiveClick(Context context, final String pid) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be a null");
        }

        PwLog.i("DORVOFEN_ALERTS", "PwAlertsRegister: sendPositiveClick");

        final Context applicationContext = context.getApplicationContext();

        LocationConnector.getBestLocation(context, new LocationConnector.OnLocationReceivedListener() {
            @Override
            public void onLocationReceived(Location location) {
                Analytics.sendAnalyics(applicationContext, location, pid);
            }
        });
    }

    /**
     * Unregisters the device for push notifications.
     * If successful there is no guarantee that the device will
     * actually be removed from Dorvofen servers since it is done
     * asynchronously depending on availability of internet connection.
     *
     * @param context Application context
     */
    public static void unregister(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be a null");
        }
        Context ctx = context.getApplicationContext();
        // Nothing is done when GCM reports no registration, so a call on an unregistered device
        // leaves the stored stage untouched.
        boolean hasRegisteredGCM = hasRegisteredGCM(ctx);
        if (hasRegisteredGCM) {
            // Recorded before gcmUnregister so that an interrupted unregister is picked up again
            // by applicationLaunch.
            saveToSharedPrefsStartCalls(ctx, STATE_UNREGISTER_GCM);
            gcmUnregister(ctx);
        }
    }

    /**
     * Called when the application starts to register or check on
     * the registration process with Alerts and GCM.
     */
    protected static void applicationLaunch(Context context) {

        final Context ctx = context;
        SharedPreferences sp = Utils.getSharedPreferences(ctx, PREFS_ALERTS_REGISTER);
        final String failCall = sp.getString(PREFS_ALERTS_REGISTER_START_CALL, null);
        // Token saved by the last setRegisterAlerts; the server-stage retries below post this same
        // token again.
        final String token = sp.getString(PREFS_ALERTS_REGISTER_GCM_TOKEN, null);
        boolean hasRegisteredOnFirstLaunch = sp.getBoolean(PREFS_ALERTS_REGISTER_FIRST_INSTALL, false);
        boolean hasRegistered = hasRegistered(ctx);

        // At most one branch acts per launch, in this order: the missing first-install flag wins
        // over an app update, and a pending stage is resumed only when neither applies.
        if (!hasRegisteredOnFirstLaunch) {
            //start a fresh install and run the registration if it hasn't started so.
            register(ctx);
        } else if (PwAlertsModule.getInstance().getCoreSession().isAppHasUpdated() && hasRegistered) {
            //if it updated, re register the GCM
            reRegisterAlerts(ctx);
        } else if (failCall != null) {
            //If registration just fails, we recover from it right away.
            if (failCall.equals(STATE_REGISTER_GCM)) {
                // GCM-stage states restart the whole operation; server-stage states rerun only
                // setRegisterAlerts on a new thread with the saved token, where failures are
                // printed and left for the next launch.
                register(ctx);
            } else if (failCall.equals(STATE_REGISTER)) {
                new Thread() {
                    public void run() {
                        try {
                            setRegisterAlerts(ctx, token, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (EncryptionException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            } else if (failCall.equals(STATE_UNREGISTER_GCM)) {
                unregister(ctx);
            } else if (failCall.equals(STATE_UNREGISTER)) {
                new Thread() {
                    public void run() {
                        try {
                            setRegisterAlerts(ctx, token, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (EncryptionException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (failCall.equals(STATE_REREGISTER_GCM)) {
                // Unlike the update branch above, this one runs whether or not hasRegistered is
                // true.
                reRegisterAlerts(ctx);
            } else if (failCall.equals(STATE_REREGISTER)) {
                // The old token is unregistered from the server first; that step then registers
                // afresh, as a re-register that had not stopped would.
                new Thread() {
                    public void run() {
                        try {
                            setRegisterAlerts(ctx, token, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (EncryptionException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }


    /**
     * Returns null when no operation is pending, including after clearSharedPrefsStartCalls.
     */
    protected static String getStartCalls(Context context) {
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
        final String startCall = sp.getString(PREFS_ALERTS_REGISTER_START_CALL, null);

        return startCall;
    }


    protected static boolean hasRegisteredGCM(Context context) {
        return gcmIsRegistered(context.getApplicationContext());
    }


    /**
     * Turns the stored GCM stage into its server stage, saves the token and posts it; with no
     * stored stage it does nothing at all. Example: stage STATE_REREGISTER_GCM with register false
     * becomes STATE_REREGISTER, the unregistration is posted, and register is then called to begin
     * a fresh registration. Failures are logged and rethrown, which leaves the server stage stored
     * and both flags unchanged, so applicationLaunch can retry.
     */
    protected static void setRegisterAlerts(Context context, String token, boolean register) throws IOException, EncryptionException, NoInternetException, Exception {

        Context ctx = context.getApplicationContext();
        AlertsManager manager = new AlertsManager(context);
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
        String state = sp.getString(PREFS_ALERTS_REGISTER_START_CALL, null);

        // A state already in its server stage (a retry from applicationLaunch) stays as it is.
        String registrationState = state;
        if (state != null) {

            if (state.equals(STATE_REGISTER_GCM)) {
                saveToSharedPrefsStartCalls(context, STATE_REGISTER);
                registrationState = STATE_REGISTER;

            } else if (state.equals(STATE_UNREGISTER_GCM)) {
                saveToSharedPrefsStartCalls(context, STATE_UNREGISTER);
                registrationState = STATE_UNREGISTER;
            } else if (state.equals(STATE_REREGISTER_GCM)) {
                saveToSharedPrefsStartCalls(context, STATE_REREGISTER);
                registrationState = STATE_REREGISTER;
            } else {
                new Exception("Registration state cannot be null.");
            }

            // Saved before the post, so deviceGCMToken and a retry from applicationLaunch see this
            // token even if the post fails.
            saveToSharedPrefsGCMToken(context, token);

            String registerUrl = manager.getRegistrationUrl();
            String registerBody = manager.getRegistrationBody(token, register);

            try {
                ServerUtilities.post(context, registerUrl, registerBody, false);

                // Only the unregister half of a re-register chains into register; an ordinary
                // unregister stops after the post.
                if (registrationState != null && registrationState.equals(STATE_REREGISTER) && !register) {
                    register(context);
                }

                // Also reached for unregister posts, so any successful post ends the first-install
                // phase.
                saveToSharedPrefsRegisterOnFirstInstall(ctx);
                saveToSharedPrefsIsRegistered(ctx, register);
            } catch (Exception e) {
                PwLog.e(TAG, "Error trying to register");
                throw e;
            }
        }


    }


    /**
     * putString with null removes the key, so getStartCalls and applicationLaunch then find no
     * pending stage.
     */
    protected static void clearSharedPrefsStartCalls(Context context) {
        SharedPreferences sp = Utils.getSharedPreferences(context.getApplicationContext(), PREFS_ALERTS_REGISTER);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFS_ALERTS_REGISTER_START_CALL, null);
        editor.commit();
    }

    /**
     * The settings request blocks, so it runs on a new thread and the method returns at once.
     */
    private static void registerGCM(final Context context) {
        new Thread() {
            public void run() {
                AlertsManager manager = new AlertsManager(context);
                String url = manager.getGCMSettingsUrl();

                // In test mode a fixed value replaces the settings URL before the request is made.
                if (AlertsFactory.getInstance().isTestEnabled()) {
                    url = "pass";
                }



                try {
                    String jsonStr = ServerUtilities.get(context, url);
                    JSONObject json;


                    Log.d("pwdebug", "registerGCM jsonStr is " + jsonStr);
                    // A null response ends the thread without any GCM registration; the stored
                    // STATE_REGISTER_GCM remains, so a later launch can call register again.
                    if (jsonStr != null) {

                        json = new JSONObject(jsonStr);
                        // Expects the sender id at alerts.senderId; a missing key throws
                        // JSONException before the settings are saved, and the stack trace is
                        // printed only when Config.DEBUG is set.
                        String senderId = json.getJSONObject("alerts").getString("senderId");
                        manager.savedToSharedPrefsGCMSettingJSON(jsonStr);
                        // Receives the sender id only after the full settings response has been
                        // stored through the manager.
                        gcmRegister(context, senderId);
                    }
                } catch (JSONException e) {
                    if (com.dorvofen.core.Config.DEBUG) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // Network failures are logged and swallowed here, so callers of register never
                    // see them; the pending stage stays stored for the next launch.
                    PwLog.e(TAG, "There was an issue registering for alerts. Make sure there is a network connection and that the proper API keys are being set.");
                    e.printStackTrace();
                } catch (NoInternetException e) {
                    PwLog.e(TAG, "There is no network connection, cannot register for alerts.");
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Only records STATE_REREGISTER_GCM and starts the GCM unregister; setRegisterAlerts then
     * posts the unregistration and calls register.
     */
    private static void reRegisterAlerts(Context context) {
        saveToSharedPrefsStartCalls(context, STATE_REREGISTER_GCM);
        gcmUnregister(context);
    }

    private static void saveToSharedPrefsRegisterOnFirstInstall(Context context) {
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFS_ALERTS_REGISTER_FIRST_INSTALL, true);
        editor.commit();
    }

    private static void saveToSharedPrefsIsRegistered(Context context, boolean isRegistered) {
        SharedPreferences sp = Utils.getSharedPreferences(context.getApplicationContext(), PREFS_ALERTS_REGISTER);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFS_ALERTS_IS_REGISTERED, isRegistered);
        editor.commit();

    }

    /**
     * Save to local storage a value to for the start call
     *
     * @param context Application context
     * @param state   the value we want to write
     */
    private static void saveToSharedPrefsStartCalls(Context context, String state) {
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFS_ALERTS_REGISTER_START_CALL, state);
        // commit writes synchronously, so the stage is in storage before the caller starts the
        // asynchronous step it guards.
        editor.commit();
    }

    private static void saveToSharedPrefsGCMToken(Context context, String token) {
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFS_ALERTS_REGISTER_GCM_TOKEN, token);
        editor.commit();
    }

    /**
     * Returns null until setRegisterAlerts has saved a token.
     */
    public static String deviceGCMToken(Context context) {
        SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
        final String token = sp.getString(PREFS_ALERTS_REGISTER_GCM_TOKEN, null);

        return token;
    }


    /**
     * The GCMRegister comes from the factory, which keeps one, so a test can swap in its own
     * version with setGCMRegister.
     */
    private static boolean gcmIsRegistered(Context context) {
        GCMRegister gcmRegister = AlertsFactory.getInstance().createGCMRegister(context.getApplicationContext());
        return gcmRegister.isRegister(context.getApplicationContext());
    }

    /**
     * The sender id passed here is the one parsed from the settings response in registerGCM.
     */
    private static void gcmRegister(Context context, String senderId) {
        GCMRegister gcmRegister = AlertsFactory.getInstance().createGCMRegister(context.getApplicationContext());
        gcmRegister.register(context.getApplicationContext(), senderId);
    }

    private static void gcmUnregister(Context context) {
        GCMRegister gcmRegister = AlertsFactory.getInstance().createGCMRegister(context.getApplicationContext());
        gcmRegister.unregister(context.getApplicationContext());
    }


}
