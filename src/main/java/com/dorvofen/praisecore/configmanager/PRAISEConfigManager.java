/*
 * Loads, fetches and stores the app's remote JSON configuration, and decides from it whether the
 * installed build must or may be upgraded. A static init builds the single shared instance, sets
 * logging from manifest metadata, fixes a device ID and restores the last saved config and upgrade
 * state from default SharedPreferences. register then starts a background task that tries up to
 * four configuration URLs in a fixed order and takes the first one that parses as JSON. On the
 * main thread the task saves the result, runs any ad task it lists, works out the upgrade type and
 * reports to the listener. The static alert helpers show the no-network and upgrade dialogs.
 */
package com.dorvofen.praisecore.configmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dorvofen.praisecore.cache.PhunCache;
import com.dorvofen.praisecore.common.PhunLog;
import com.dorvofen.praisecore.common.utilities.ResponseTransformer;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the configuration of app by grabbing configuration JSON files and accessing them.
 */
public final class PRAISEConfigManager {

    /**
     * SharedPreferences keys for state that applyConfig writes after a registration and that init
     * or the next registration reads back.
     */
    private static final String SERVER_JSON_KEY = "PRAISE_CONFIG_SPREF_SERVER_JSON";
    private static final String SDK_KEY_PREF_KEY = "PRAISE_CONFIG_SPREF_SDK_KEY";
    private static final String ENCRYPTION_KEY_PREF_KEY = "PRAISE_CONFIG_SPREF_ENCRYPTION_KEY";
    private static final String CONFIG_SERVER_URL_KEY = "PRAISE_CONFIG_SPREF_CONFIG_SERVER_URL";
    private static final String CONFIG_CACHE_URL_KEY = "PRAISE_CONFIG_SPREF_CONFIG_CACHE_URL";
    private static final String UPDATED_DATE_KEY = "PRAISE_CONFIG_SPREF_UPDATED_DATE";
    private static final String HAS_UPGRADEAPP_KEY = "PRAISE_CONFIG_SPREF_HAS_UPGRADEAPP";
    private static final String UPGRADEAPP_TYPE_KEY = "PRAISE_CONFIG_SPREF_UPGRADEAPP_TYPE";
    /**
     * Kept apart from the config keys because initDeviceId stores the ID once and reuses it on
     * every later launch.
     */
    private static final String DEVICE_ID_KEY = "com.dorvofen.praisecore.DEVICE_ID";

    /**
     * Built-in configuration endpoints, picked by getReleaseUrl from the manifest release type.
     */
    private static final String PRODUCTION_CONFIG_URL = "https://config.example/api/configuration/";
    private static final String STAGE_CONFIG_URL = "https://config-stage.example/api/configuration/";
    private static final String DEVELOPMENT_CONFIG_URL = "https://config-dev.example/api/configuration/";

    /**
     * Manifest metadata keys read through PackageManager.GET_META_DATA.
     */
    private static final String CUSTOM_RELEASE_URL_KEY = "com.dorvofen.praisecore.DORVOFEN_RELEASE_TYPE_CUSTOM_URL";
    private static final String RELEASE_TYPE_KEY = "com.dorvofen.praisecore.DORVOFEN_RELEASE_TYPE";
    private static final String TURN_ON_LOG_KEY = "com.dorvofen.praisecore.TURN_ON_LOG";

    static int initCount = 0;
    /**
     * Null until the first init call, and replaced with a fresh object by every later init.
     */
    static PRAISEConfigManager instance = null;

    /**
     * Set by register and used by UpdateConfigTask.applyConfig to report the result.
     */
    PRAISEConfigManagerListener listener = null;

    /**
     * Held weakly, so get() returns null once the Context is collected; the methods below
     * dereference it directly.
     */
    private WeakReference<Context> contextRef;
    private final PhunCache cache;
    private final String encryptionKey;
    private final String sdkKey;
    private String deviceId;

    /**
     * Restored from preferences in init and overwritten by applyConfig after each registration
     * that has a listener.
     */
    private boolean upgradeAvailable;
    private UpdateApp updateType;
    /**
     * Null until init restores a saved copy or a registration succeeds; applyConfig falls back to
     * it when every fetch fails.
     */
    private JSONObject configJson = null;

    /**
     * Package-private; callers go through init, which also fills deviceId and the restored state.
     */
    PRAISEConfigManager(Context context, String encryptionKey, String sdkKey) {
        this.contextRef = new WeakReference<Context>(context);
        this.cache = PhunCache.getCache(context);
        this.encryptionKey = encryptionKey;
        this.sdkKey = sdkKey;
    }

    /**
     * Initializes Praise Core, and hooks it up with the PRAISE Admin console and the Context.
     *
     * @param androidContext the Android context (ex. Application, or Activity)
     * @param encryptionKey the application's Encryption Key on Admin console (may be null)
     * @param sdkKey the application's SDK Key on Admin console
     */
    public static void init(Context androidContext, String encryptionKey, String sdkKey) {
        // The instance must exist before initDeviceId runs, because initDeviceId writes the ID
        // into instance.deviceId.
        instance = new PRAISEConfigManager(androidContext, encryptionKey, sdkKey);

        // Set whether logging is shown or not for all developer logging messages inside of Praise
        applyLogSetting(androidContext);
        initDeviceId(androidContext);
        AlertStrings.init();

        {
            // Restoring the last saved config lets the getters answer before register finishes,
            // and lets applyConfig fall back to it when the network is down.
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(instance.contextRef.get());

            String jsonString = sp.getString(SERVER_JSON_KEY, null);
            if (jsonString != null) {
                try {
                    // A malformed saved string is ignored, so configJson stays null as if nothing
                    // had been saved.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    instance.configJson = jsonObject;
                } catch (JSONException e) {
                    // JSON exception caught. Doesn't matter that they won't be set
                }
            }

            instance.upgradeAvailable = sp.getBoolean(HAS_UPGRADEAPP_KEY, false);
            // The stored value is an UpdateApp constant name written by applyConfig; valueOf needs
            // that exact name.
            jsonString = sp.getString(UPGRADEAPP_TYPE_KEY, null);
            if (jsonString != null) {
                instance.updateType = UpdateApp.valueOf(jsonString);
            }
        }
    }

    /**
     * Initializes Praise Core without an encryption key.
     *
     * @param androidContext the Android context (ex. Application, or Activity)
     * @param sdkKey the application's SDK Key on Admin console
     */
    public static void init(Context androidContext, String sdkKey) {
        // Passes a null encryption key, which applyConfig later stores under
        // ENCRYPTION_KEY_PREF_KEY.
        PRAISEConfigManager.init(androidContext, null, sdkKey);
    }

    /**
     * Registers the app to PRAISE services by fetching its configuration in the background. The
     * listener is told whether the registration succeeded and whether an upgrade is available.
     *
     * @param listener receives the registration result and the upgrade callbacks; must not be null
     */
    public static void register(PRAISEConfigManagerListener listener) {
        // A null listener throws a ClassCastException at once instead of returning a failure.
        if (listener != null) {
            if (instance == null) {
                // Without init the failure is reported right away on the caller's thread, and no
                // task is started.
                listener.onPRAISEConfigRegisterFailed("Please call initialize Praise Config Manager in the Application before making a register.");
                PhunLog.e("PRAISE_CORE",
                        "Please call initialize Praise Config Manager in the Application before making a register.");
            } else {
                instance.listener = listener;
                // The result comes later, from onPostExecute on the main thread, not from this
                // call.
                instance.startUpdateTask();
            }
        } else {
            throw new ClassCastException("Must implement PRAISEConfigManagerListener, it cannot be set to null. Note: All PRAISE modules should be called after PRAISEConfigManagerListener.onPRAISEConfigRegisterFinished() has been called. ");
        }
    }

    /**
     * Returns instance of Praise config manger.
     *
     * @return an instance of PRAISEConfigManager
     */
    public static PRAISEConfigManager getConfigManager() {
        // Returns null if init has not been called yet.
        return instance;
    }

    /**
     * Utility method to show an alert to the end user that they do not have a network connection.
     *
     * @param activity the activity
     */
    public static void showNoNetworkAlert(Activity activity) {
        // The dialog cannot be cancelled, so the user can leave it only through the OK button,
        // whose listener receives the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Please return here when you have a network connection.")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new NoNetworkAlertListener(activity))
                .setTitle("Network Connection Needed");
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method will display upgrade notification alerts to the user.
     *
     * @param activity the activity that calls the upgrade dialog
     */
    public static void showUpgradeAlertNotification(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo appInfo = activity.getApplicationInfo();
        String appName = pm.getApplicationLabel(appInfo).toString();
        if (appName == null) {
            appName = AlertStrings.defaultAppName;
        }

        // Every "NNN" in the template becomes the app label, so a template "Update NNN" with the
        // label "Notes" gives "Update Notes".
        String alertMessage = AlertStrings.upgradeMessageTemplate.replace("NNN", appName);

        // Without a market URL nothing is shown and only an error is logged.
        String marketUrl = new AppConfigValues().getMarketUrl();
        if (marketUrl != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            // The positive button opens the market listener and the negative button dismisses;
            // both dialogs share the settings applied in showUpgradeDialog.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AlertStrings.upgradeButtonLabel,
                    new UpgradeMarketClickListener());
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AlertStrings.dismissButtonLabel,
                    new UpgradeDismissClickListener());

            showUpgradeDialog(alertDialog, activity, alertMessage);
        } else {
            PhunLog.e(
                    "PRAISE_CORE",
                    "Cannot show upgrade alert because MarketUrl is not found.");
        }
    }

    /**
     * This method will show an alert asking the user to update to the latest version.
     *
     * @param activity the activity that calls the upgrade dialog
     */
    public static void showUpgradeAlertForceUpdate(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo appInfo = activity.getApplicationInfo();
        String appName = pm.getApplicationLabel(appInfo).toString();

        if (appName == null) {
            appName = AlertStrings.defaultAppName;
        }

        String alertMessage = AlertStrings.forceUpdateMessageTemplate.replace("NNN", appName);
        String marketUrl = new AppConfigValues().getMarketUrl();
        if (marketUrl != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            // This dialog has only one button, and showUpgradeDialog makes it non-cancellable, so
            // it offers no way back to the app.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    AlertStrings.forceUpdateButtonLabel, new ForceUpdateClickListener());

            showUpgradeDialog(alertDialog, activity, alertMessage);
        } else {
            PhunLog.e(
                    "PRAISE_CORE",
                    "Cannot show upgrade alert because MarketUrl is not found.");
        }
    }

    /**
     * Checks whether the configuration JSON has been loaded.
     *
     * @return true or false, depending if the JSON has been downloaded or not
     */
    public boolean hasConfigJSON() {
        // True after init restores a saved config or after any successful registration, even when
        // the current one fell back to saved data.
        return (configJson != null);
    }

    /**
     * Checks whether the last registration found an upgrade for this app.
     *
     * @return true means there is an upgrade with this app (server side)
     */
    public boolean hasUpgradeApp() {
        return upgradeAvailable;
    }

    /**
     * @deprecated Replaced by {@link #hasUpgradeApp()}
     *
     * @return the result of {@link #hasUpgradeApp()}
     */
    @Deprecated
    public boolean checkForUpgrade() {
        return hasUpgradeApp();
    }

    /**
     * Returns the upgrade type found by the last registration.
     *
     * @return the update enum type: FORCE_UPGRADE, UPGRADE_NOTIFY, or null
     */
    public UpdateApp getUpdateType() {
        // Null when the last registration found no upgrade, or when no type has been stored yet.
        return updateType;
    }

    /**
     * Returns the SDK key found on PRAISE Admin console.
     *
     * @return the SDK key found on PRAISE Admin console
     */
    public String getSdkKey() {
        return sdkKey;
    }

    /**
     * Grabs the device ID.
     *
     * @return the device id
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the encryption key found on PRAISE Admin console.
     *
     * @return the encryption key for the developer
     */
    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Fetches the JSON config file for the developer.
     *
     * @return the JSON config file for the developer
     */
    public JSONObject getConfigJSON() {
        return configJson;
    }

    /**
     * Will determine what type of update to use, if there is an update.
     *
     * @param forceUpgrade the current force upgrade status
     * @param requireUpgrade the current scheduled update
     * @return the update type to apply, {@code null} if no update
     */
    protected UpdateApp resolveUpgradeType(boolean forceUpgrade, boolean requireUpgrade) {
        // Every number defaults to 0. A missing available build or an unreadable installed build
        // sets error and returns null, while a missing app version only leaves versionAvail at 0
        // and the check goes on.
        boolean error = false;
        AppConfigValues configValues = new AppConfigValues();
        UpdateApp upgradeResult = null;
        if (configJson != null) {
            int versionAvail = 0;
            Integer availableBuild;
            int availableBuildNumber = 0;
            int appBuildNumber = 0;

            Integer availVer = configValues.getAppVersion();
            if (availVer != null) {
                versionAvail = availVer;
            } else {
                PhunLog.d(
                        "PRAISE_CORE",
                        "PRAISEConfigManager[checkForUpgradeResult]: Update -  Couldn't find app version, setting to 0");
            }

            availableBuild = configValues.getAvailableBuildNumber();
            if (availableBuild != null) {
                availableBuildNumber = availableBuild;
            } else {
                PhunLog.d(
                        "PRAISE_CORE",
                        "PRAISEConfigManager[checkForUpgradeResult]: Update -  Couldn't find available build number, setting to 0");
                error = true;
            }

            try {
                // The installed versionCode; a collected Context makes contextRef.get() null, and
                // the NullPointerException branch below handles that.
                appBuildNumber = contextRef.get().getPackageManager().getPackageInfo(contextRef.get().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                PhunLog.d(
                        "PRAISE_CORE",
                        "PRAISEConfigManager[checkForUpgradeResult]: Update - Couldn't access app build number, setting to 0");
                error = true;
            } catch (NullPointerException e) {
                PhunLog.d(
                        "PRAISE_CORE",
                        "PRAISEConfigManager[checkForUpgradeResult]: Update - checkForUpgrade gets called before getPackageInfo is finished.");
                error = true;
            }

            if (!error) {
                PhunLog.i("PRAISE_CORE",
                        "PRAISEConfigManager[checkForUpgradeResult]: Update - No error.");
                // Force wins first; for example, with force on, versionAvail 12 and installed
                // build 10, the result is FORCE_UPGRADE, and with versionAvail 9 it falls through
                // to the notify checks.
                if (forceUpgrade && versionAvail >= appBuildNumber) {
                    PhunLog.i("PRAISE_CORE",
                            "PRAISEConfigManager[checkForUpgradeResult]: Update - FORCE_UPGRADE");
                    upgradeResult = UpdateApp.FORCE_UPGRADE;
                } else if (requireUpgrade && versionAvail <= appBuildNumber
                        && appBuildNumber < availableBuildNumber) {
                    PhunLog.i("PRAISE_CORE",
                            "PRAISEConfigManager[checkForUpgradeResult]: Update - UPGRADE_NOTIFY");
                    upgradeResult = UpdateApp.UPGRADE_NOTIFY;
                } else if (requireUpgrade && appBuildNumber < availableBuildNumber) {
                    PhunLog.i("PRAISE_CORE",
                            "PRAISEConfigManager[checkForUpgradeResult]: Update - appBuildNum < availBuildNum");
                    upgradeResult = UpdateApp.UPGRADE_NOTIFY;
                }
            }
        } else {
            PhunLog.d(
                    "PRAISE_CORE",
                    "PRAISEConfigManager[checkForUpgradeResult]: Update - checkForUpgrade gets called before jsonConfig is finished.");
        }

        // Null means no upgrade, including every error case and the case where no config is
        // loaded.
        return upgradeResult;
    }

    /**
     * Forces a GET from the cache to the inputed string URL.
     * The response string will be converted to JSON and returned.
     *
     * @param url the inputed string URL
     * @return JSON config a JSON object or {@code null} if unable to get it from the cache
     */
    protected JSONObject urlToJson(String url) {
        // The request is the given base URL with "?sdk=" and the SDK key appended, fetched through
        // PhunCache.
        PhunLog.i("PRAISE_CORE", "Config URL:" + url + "?sdk=" + instance.sdkKey);
        String configResponse = cache.phunCacheHttpGet(url + "?sdk=" + instance.sdkKey);
        JSONObject jsonConfig = null;
        // The transformed response is parsed when transform returns non-null; otherwise the raw
        // response is parsed as it is.
        String decodedResponse = ResponseTransformer.transform(configResponse);
        if (decodedResponse != null) {
            try {
                jsonConfig = new JSONObject(decodedResponse);
            } catch (JSONException e) {
                PhunLog.d("PRAISE_CORE",
                        "PRAISEConfigManager[urlToJSON]: Exception - " + e.toString());
            }
        } else {
            try {
                jsonConfig = new JSONObject(configResponse);
            } catch (JSONException e) {
                PhunLog.d("PRAISE_CORE",
                        "PRAISEConfigManager[urlToJSON]: Exception - " + e.toString());
            }
        }
        return jsonConfig;
    }

    /**
     * The server URL saved by applyConfig from the last applied config; null before any config has
     * named one.
     */
    protected String getConfigServerUrl() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
        String serverUrl = sp.getString(CONFIG_SERVER_URL_KEY, null);
        return serverUrl;
    }

    /**
     * The cache URL saved by applyConfig; doInBackground tries it first.
     */
    protected String getConfigCacheUrl() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
        String serverUrl = sp.getString(CONFIG_CACHE_URL_KEY, null);
        return serverUrl;
    }

    /**
     * Gets the config URL set in the application's metadata.
     *
     * @return the override config URL, or {@code null} if none is set
     */
    protected String getOverrideUrl() {
        // Read from the DORVOFEN_CONFIG_URL manifest metadata entry; null when there is no
        // metadata or no such entry.
        String currentUrl = null;
        String packageName = contextRef.get().getPackageName();
        PackageManager pm = contextRef.get().getPackageManager();

        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;

            if (bundle != null) {
                currentUrl = bundle
                        .getString("com.dorvofen.praisecore.DORVOFEN_CONFIG_URL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            PhunLog.d("PRAISE_CORE",
                    "PRAISEConfigManager[getOverrideUrl]: Update - " + e.toString());
        }

        return currentUrl;
    }

    /**
     * Never returns null: every branch ends on one of the built-in URLs or on a non-null custom
     * URL, and the catch returns the production default set here.
     */
    private String getReleaseUrl() {
        String packageName = contextRef.get().getPackageName();
        PackageManager pm = contextRef.get().getPackageManager();
        String currentUrl = PRODUCTION_CONFIG_URL;

        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            String releaseType = null;
            if (bundle != null) {
                releaseType = bundle.getString(RELEASE_TYPE_KEY);
                // The custom URL is read here but is used only when a release type is also
                // present.
                currentUrl = bundle.getString(CUSTOM_RELEASE_URL_KEY);
            } else {
                currentUrl = null;
            }

            // Example: release type "stage" with a custom URL gives the custom URL; "stage" alone
            // gives the stage URL; a custom URL with no release type gives production.
            if (releaseType != null && currentUrl != null) {
                // currentURL is already the custom URL
                // Do nothing here
            } else if (releaseType != null && releaseType.equalsIgnoreCase("development")) {
                currentUrl = DEVELOPMENT_CONFIG_URL;
            } else if (releaseType != null && releaseType.equalsIgnoreCase("stage")) {
                currentUrl = STAGE_CONFIG_URL;
            } else if (releaseType != null && releaseType.equalsIgnoreCase("production")) {
                currentUrl = PRODUCTION_CONFIG_URL;
            } else {
                // default to production if no known release type is set
                currentUrl = PRODUCTION_CONFIG_URL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception comes from getApplicationInfo before currentUrl is reassigned, so this
            // returns the production URL.
            return currentUrl;
        }
        return currentUrl;
    }

    /**
     * Application Metadata will enable or disable the logging in PhunLog.
     */
    private static void applyLogSetting(Context context) {
        // Logging is on only when the TURN_ON_LOG metadata is a boolean true; missing metadata, a
        // missing key or false turn it off, and a missing package leaves the setting unchanged.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                PhunLog.setShowLog(false);
            } else {
                // Get developer's prefer debug setting
                Object metaDataValue = info.metaData.get(TURN_ON_LOG_KEY);
                // The cast expects a boolean metadata value, as android:value="true" gives.
                Boolean showLogObj = (Boolean) metaDataValue;
                if (showLogObj != null && showLogObj) {
                    PhunLog.setShowLog(true);
                } else {
                    PhunLog.setShowLog(false);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
    }

    /**
     * Sets up the initial device ID on start up.
     */
    private static void initDeviceId(Context androidContext) {
        // Uses the application context's default preferences, so the ID is shared by every
        // component of the app.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(androidContext
                        .getApplicationContext());
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        // Lookup order: stored ID, then Settings.Secure.ANDROID_ID, then a random UUID; a new ID
        // is saved with commit so later launches get the same value.
        if (deviceId == null) {

            // First return the ANDROID_ID, which might be null
            deviceId = Settings.Secure.getString(androidContext.getApplicationContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

            // Secondly use a UUID
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }

            // Lastly set the Id and commit it to the SharedPreferences
            prefs.edit().putString(DEVICE_ID_KEY, deviceId)
                    .commit();
        }
        // Requires instance to be set already, which init ensures by creating it first.
        instance.deviceId = deviceId;
    }

    /**
     * Configures and shows the upgrade dialog.
     */
    private static void showUpgradeDialog(
            AlertDialog alertDialog,
            Activity activity,
            String alertMessage) {
        // Shared by both upgrade dialogs; setCancelable(false) blocks the back key, so the dialog
        // closes only through its buttons.
        alertDialog.setOnDismissListener(new AlertDismissListener());
        alertDialog.setTitle(AlertStrings.alertTitle);
        alertDialog.setMessage(alertMessage);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Start the AsyncTask UpdateConfigTask.
     */
    private void startUpdateTask() {
        PhunLog.d("PRAISE_CORE", "Start ASYNCTASK");
        // Every register call starts a new task, so repeated calls can run several fetches, and
        // each one calls applyConfig.
        new UpdateConfigTask().execute();
    }

    /**
     * Fetches the config on a background thread in doInBackground, then applies it on the main
     * thread in onPostExecute.
     */
    private class UpdateConfigTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Try order: cache URL and server URL saved from the last config, then the manifest
            // override, then the built-in release URL; the first response that parses as JSON
            // wins.
            String configCacheUrl = getConfigCacheUrl();
            String configUrl = getConfigServerUrl();
            String overrideUrl = getOverrideUrl();
            String hardUrl = getReleaseUrl();

            PhunLog.i("PRAISE_CORE", "configCacheUrl:" + configCacheUrl);
            PhunLog.i("PRAISE_CORE", "configUrl:" + configUrl);
            PhunLog.i("PRAISE_CORE", "overrideUrl:" + overrideUrl);
            PhunLog.i("PRAISE_CORE", "hardUrl:" + hardUrl);

            JSONObject result = null;
            if (configCacheUrl != null) {
                result = PRAISEConfigManager.this.urlToJson(configCacheUrl);
                if (result != null) {
                    return result;
                }
            }

            if (configUrl != null) {
                result = PRAISEConfigManager.this.urlToJson(configUrl);
                if (result != null) {
                    return result;
                }
            }

            if (overrideUrl != null) {
                result = PRAISEConfigManager.this.urlToJson(overrideUrl);
                if (result != null) {
                    return result;
                }
            }

            // getReleaseUrl never returns null, so this last attempt always runs when the earlier
            // ones fail.
            if (hardUrl != null) {
                result = PRAISEConfigManager.this.urlToJson(hardUrl);
                if (result != null) {
                    return result;
                }
            }

            // Null only when every candidate URL failed to give JSON; applyConfig then falls back
            // or reports failure.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonConfig) {
            // Runs on the main thread, so the listener callbacks and the preference commit below
            // happen there.
            applyConfig(jsonConfig);
        }

        protected void applyConfig(JSONObject jsonConfig) {
            // With no fetched config and no saved one, the failure is reported and the method
            // returns before anything is written to preferences.
            if (jsonConfig == null) {
                if (PRAISEConfigManager.this.configJson == null) {
                    if (PRAISEConfigManager.this.listener != null) {
                        PRAISEConfigManager.this.listener
                                .onPRAISEConfigRegisterFailed("Failed to register PRAISE Core, please check if the following: \n\n"
                                        + " Internet connection is enable, Internet permissions is enable, app is created on the right PRAISE server, the SDK App Id is correct.");
                    } else {
                        PhunLog.e("PRAISE_CORE", "Error Listener is not set.");
                    }
                    return;
                } else {
                    // Falling back to the saved config counts as success: the listener still gets
                    // onPRAISEConfigRegisterFinished and the upgrade check runs on the old data.
                    jsonConfig = PRAISEConfigManager.this.configJson;
                    PhunLog.e(
                            "PRAISE_CORE",
                            "Fallback to saved configuration file. Failed to register PRAISE Core, please check if the following: \n\n"
                                    + " Internet connection is enable, Internet permissions is enable, app is created on the right PRAISE server, the SDK App Id is correct.");
                }
            }

            AppConfigValues configValues = new AppConfigValues();
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(PRAISEConfigManager.this.contextRef.get());
            SharedPreferences.Editor editor = sp.edit();

            // Must be set before computeUpgradeType, because resolveUpgradeType returns null
            // whenever configJson is null.
            PRAISEConfigManager.this.configJson = jsonConfig;
            editor.putString(SERVER_JSON_KEY, jsonConfig.toString());
            editor.putString(SDK_KEY_PREF_KEY, sdkKey);
            editor.putString(ENCRYPTION_KEY_PREF_KEY, encryptionKey);
            // computeUpgradeType may add the last-check time to this editor, so that write is
            // saved by the same commit at the end.
            UpdateApp upgradeResult = computeUpgradeType(sp, editor);

            JSONArray tasks = configValues.getTasks();
            if (tasks != null) {
                JSONObject adTask = null;

                // Scans every task; the last valid entry of type 100 is the one used, and entries
                // that fail to parse are logged and skipped.
                for (int i = 0; i < tasks.length(); i += 1) {
                    try {
                        JSONObject task = tasks.getJSONObject(i);
                        switch (task.getInt("type")) {
                            case 100: // Initialize TremorVideo SDK
                                adTask = task;
                                break;
                            default:
                        }
                    } catch (JSONException e) {
                        PhunLog.d("PRAISE_CORE",
                                "PRAISEConfigManager[UpdateConfigTask]: Task - " + e.toString());
                    }
                }

                if (adTask != null) {
                    String appId = null;

                    try {
                        // Expects the task shaped as {"key": {"appID": "..."}}; any other shape
                        // leaves appId null and the task is skipped.
                        appId = adTask.getJSONObject("key").getString("appID");
                    } catch (JSONException e) {
                        PhunLog.d("PRAISE_CORE",
                                "PRAISEConfigManager[UpdateConfigTask]: Task - " + e.toString());
                    }

                    if (appId != null) {
                        try {
                            // The ad SDK class is looked up by name, so an app without it only
                            // logs ClassNotFoundException and registration goes on.
                            Class<?> tremorVideo = Class
                                    .forName("com.tremorvideo.sdk.android.videoad.TremorVideo");

                            // TremorVideo.initialize(Context context, String appId);
                            Method initialize = tremorVideo.getDeclaredMethod("initialize",
                                    Context.class,
                                    String.class);
                            // TremorVideo.start();
                            Method start = tremorVideo.getDeclaredMethod("start",
                                    (Class[]) null);

                            // Both methods are static, so they are invoked with a null receiver;
                            // the Context passed in may be null if it was collected.
                            initialize.invoke(null,
                                    PRAISEConfigManager.this.contextRef.get(),
                                    appId);
                            start.invoke(null, (Object[]) null);
                        } catch (ClassNotFoundException e) {
                            // TremorVideo SDK not found
                            PhunLog.d("PRAISE_CORE",
                                    "PRAISEConfigManager[UpdateConfigTask]: Task - "
                                            + e.toString());
                        } catch (NoSuchMethodException e) {
                            PhunLog.d("PRAISE_CORE",
                                    "PRAISEConfigManager[UpdateConfigTask]: Task - "
                                            + e.toString());
                        } catch (IllegalArgumentException e) {
                            PhunLog.d("PRAISE_CORE",
                                    "PRAISEConfigManager[UpdateConfigTask]: Task - "
                                            + e.toString());
                        } catch (IllegalAccessException e) {
                            PhunLog.d("PRAISE_CORE",
                                    "PRAISEConfigManager[UpdateConfigTask]: Task - "
                                            + e.toString());
                        } catch (InvocationTargetException e) {
                            PhunLog.d("PRAISE_CORE",
                                    "PRAISEConfigManager[UpdateConfigTask]: Task - "
                                            + e.toString());
                        }
                    }
                }
            }

            // Saving these URLs makes the next registration try them before the manifest and
            // built-in URLs.
            String configServerUrl = configValues.getServerConfigUrl();
            if (configServerUrl != null) {
                editor.putString(CONFIG_SERVER_URL_KEY, configServerUrl);
            }

            String configCacheUrl = configValues.getServerCacheUrl();
            if (configCacheUrl != null) {
                editor.putString(CONFIG_CACHE_URL_KEY, configCacheUrl);
            }

            // upgradeAvailable, updateType and their preference values change only when a listener
            // is set; the updated date from computeUpgradeType is written either way.
            if (PRAISEConfigManager.this.listener != null) {
                if (upgradeResult == UpdateApp.FORCE_UPGRADE) {
                    PRAISEConfigManager.this.upgradeAvailable = true;
                    // onPRAISEConfigRegisterFinished always comes first, followed by the force or
                    // notify callback when one applies.
                    PRAISEConfigManager.this.listener
                            .onPRAISEConfigRegisterFinished(
                                    PRAISEConfigManager.this.upgradeAvailable);
                    PRAISEConfigManager.this.listener
                            .onPRAISEConfigHasForceUpdate();
                } else if (upgradeResult == UpdateApp.UPGRADE_NOTIFY) {
                    PRAISEConfigManager.this.upgradeAvailable = true;
                    PRAISEConfigManager.this.listener
                            .onPRAISEConfigRegisterFinished(
                                    PRAISEConfigManager.this.upgradeAvailable);
                    PRAISEConfigManager.this.listener
                            .onPRAISEConfigHasUpdateNotification();
                } else {
                    PRAISEConfigManager.this.upgradeAvailable = false;
                    PRAISEConfigManager.this.listener
                            .onPRAISEConfigRegisterFinished(
                                    PRAISEConfigManager.this.upgradeAvailable);
                }
                editor.putBoolean(HAS_UPGRADEAPP_KEY, PRAISEConfigManager.this.upgradeAvailable);

                PRAISEConfigManager.this.updateType = upgradeResult;
                // The constant name, or null when there is no upgrade, which init turns back into
                // an UpdateApp with valueOf.
                editor.putString(UPGRADEAPP_TYPE_KEY,
                        upgradeResult != null ? upgradeResult.name()
                                .toString() : null);
            }

            // One synchronous commit saves all staged values together: config, keys, URLs, upgrade
            // state and the last-check time.
            editor.commit();
        }

        /**
         * Returns null without calling resolveUpgradeType unless the force flag is set or the
         * check interval has passed.
         */
        private UpdateApp computeUpgradeType(SharedPreferences sp, SharedPreferences.Editor editor) {
            AppConfigValues configValues = new AppConfigValues();
            boolean forceUpgrade = false;
            if (configValues.getDefaultUpgradeFlag() != null) {
                if (configValues.getDefaultUpgradeFlag().equalsIgnoreCase("1")) {
                    // At this point praise's sdk does nothing
                }
            }

            if (configValues.getForceUpgradeFlag() != null) {
                // Only the string "1", in any case, turns on forced upgrade; a missing or other
                // value leaves it off.
                if (configValues.getForceUpgradeFlag().equalsIgnoreCase("1")) {
                    forceUpgrade = true;
                }
            }

            boolean requireUpgrade = false;
            int upgradeInterval = configValues.getUpgradeIntervalDays();
            long currentTime = new Date().getTime();

            // The 24L literal makes the product a long, so large day counts do not overflow; for
            // example, 7 days is 604,800,000 ms, and a stored time of 0 (never checked) makes the
            // first check pass at once.
            if (currentTime - (upgradeInterval * 24L * 60
                    * 60 * 1000) > sp.getLong(UPDATED_DATE_KEY, 0)) {
                requireUpgrade = true;
                // The time is recorded only when the interval has passed, so the next notify check
                // waits a full interval from now.
                editor.putLong(UPDATED_DATE_KEY, currentTime);
            }

            PhunLog.i("PRAISE_CORE",
                    "PRAISEConfigManager[UpdateConfigTask]: Task - forceUpgrade is "
                            + forceUpgrade);
            PhunLog.i("PRAISE_CORE",
                    "PRAISEConfigManager[UpdateConfigTask]: Task - requireUpgrades is "
                            + requireUpgrade);

            UpdateApp upgradeResult = null;
            // FORCE_UPGRADE needs the force flag, and UPGRADE_NOTIFY needs requireUpgrade, as
            // resolveUpgradeType checks.
            if (forceUpgrade || requireUpgrade) {
                upgradeResult = resolveUpgradeType(forceUpgrade, requireUpgrade);
                PhunLog.i("PRAISE_CORE",
                        "PRAISEConfigManager[UpdateConfigTask]: Task - upgradeResult is "
                                + upgradeResult);
            }
            return upgradeResult;
        }
    }

    /**
     * This enum shows the type the update app is. There are 2 type of update: force update or soft
     * update.
     */
    public enum UpdateApp {

        /** App needs to update in order to be used */
        FORCE_UPGRADE,

        /** Apps update can wait, since this is a soft update */
        UPGRADE_NOTIFY;
    }
}
