package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.dorvofen.core.internal.CoreFactory;
import com.dorvofen.core.internal.LocationConnector;
import com.dorvofen.core.internal.Utils;

import java.util.UUID;

import org.json.JSONException;

/**
 * The session logic behind {@link PwCoreSession}: the application keys, the installed modules and
 * the analytics session that follows the hosting application's activities.
 * <p>
 * The first started activity opens a session (SESSION_START); when the last one stops the session
 * is paused (SESSION_PAUSE). A session paused for longer than
 * {@link Analytics#CORE_ANALYTICS_PAUSE_EXPIRATION} seconds is stopped (SESSION_STOP) when the next
 * activity starts, and a new session is opened.
 */
class CoreSessionImp {

    private static final String TAG = "CoreSession";

    /** Manifest meta-data names of the application keys. */
    static final String META_APPLICATION_ID = "com.dorvofen.core.APPLICATION_ID";
    static final String META_ACCESS_KEY = "com.dorvofen.core.ACCESS_KEY";
    static final String META_SIGNATURE_KEY = "com.dorvofen.core.SIGNATURE_KEY";
    static final String META_ENCRYPTION_KEY = "com.dorvofen.core.ENCRYPTION_KEY";

    /**
     * Holds the stored version code and device id; renaming it makes the next start look like a
     * fresh install with a new stored id.
     */
    private static final String PREFS_SESSION = "com.dorvofen.core.session";
    private static final String SP_VERSION_CODE = "versionCode";
    private static final String SP_DEVICE_ID = "deviceId";

    private final CoreModuleManager mModuleManager = new CoreModuleManager();

    private Context mContext;
    private String mApplicationId;
    private String mAccessKey;
    private String mSignatureKey;
    private String mEncryptionKey;
    private String mDeviceId;
    private SessionData mSessionData;

    private int mInstalledVersionCode;
    private boolean mIsFreshInstall;
    private boolean mIsAppUpdated;

    private String mSessionId;
    private boolean mIsSessionStarted;
    private int mActivityCount;
    /** elapsedRealtime of the last pause, -1 while an activity is started. */
    private long mPauseTime = -1;

    /**
     * Built only by a subclass; activityStartSession casts this to PwCoreSession.
     */
    protected CoreSessionImp() {
    }

    /**
     * Reads the application keys from the manifest meta-data and registers them.
     */
    final void registerKeys(PwCoreSession owner, Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            PwLog.e(TAG, "Cannot read the manifest: " + e);
        }
        // A missing manifest entry or no meta-data leaves every key null, which the check below
        // reports.
        if (meta == null) {
            meta = new Bundle();
        }
        registerKeys(owner, context, meta.getString(META_APPLICATION_ID),
                meta.getString(META_ACCESS_KEY), meta.getString(META_SIGNATURE_KEY),
                meta.getString(META_ENCRYPTION_KEY));
    }

    /**
     * Registers the application keys, checks the manifest setup, works out whether the
     * application is freshly installed or updated and initializes the installed modules.
     */
    final void registerKeys(PwCoreSession owner, Context context, String applicationId,
            String accessKey, String signatureKey, String encryptionKey) {
        // Only logged: registration goes on with the null keys.
        if (applicationId == null || accessKey == null) {
            PwLog.e(TAG, "The application id and access key must be set (manifest meta-data "
                    + META_APPLICATION_ID + " and " + META_ACCESS_KEY + ").");
        }
        Context appContext = context.getApplicationContext();
        PwCoreModule.validateManifestCoreSetup(appContext);
        synchronized (this) {
            mContext = appContext;
            mApplicationId = applicationId;
            mAccessKey = accessKey;
            mSignatureKey = signatureKey;
            mEncryptionKey = encryptionKey;
            mSessionData = new CoreSessionData(appContext, this);
        }
        // Must run before the clear below and before installModules, which hands the fresh and
        // updated flags to the modules.
        checkAppVersion(appContext);
        if (mIsFreshInstall || mIsAppUpdated) {
            // Lets the installed modules event be sent again after an install or update.
            Analytics.clearStoredSentInstalledModulesAnalyics(appContext);
        }
        installModules(owner);
    }

    /**
     * Installs the core module and the given modules on the owner session. Once the keys are
     * registered the new modules are initialized.
     */
    final void installModules(PwCoreSession owner, CoreModule... modules) {
        // The core module is always installed first; repeating it only re-sets its session and
        // manager, since the manager adds a module once.
        install(owner, PwCoreModule.getInstance());
        if (modules != null) {
            for (CoreModule module : modules) {
                install(owner, module);
            }
        }
        // mContext is null until the keys are registered; modules installed before that wait in
        // the manager and are initialized at registration.
        if (mContext != null) {
            mModuleManager.initialize(mContext, mIsFreshInstall, mIsAppUpdated);
        }
    }

    private void install(PwCoreSession owner, CoreModule module) {
        module.setCoreSession(owner);
        module.setCoreModuleManager(mModuleManager);
        module.setInstalled(true);
        mModuleManager.install(module);
    }

    private void checkAppVersion(Context context) {
        try {
            mInstalledVersionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            mInstalledVersionCode = 0;
        }
        SharedPreferences prefs = Utils.getSharedPreferences(context, PREFS_SESSION);
        // Examples: nothing stored (-1) means a fresh install; stored 5 and installed 6 means
        // updated; a downgrade is neither. Storing the current code right away makes "updated"
        // true only at the first registration after an update.
        int stored = prefs.getInt(SP_VERSION_CODE, -1);
        mIsFreshInstall = stored == -1;
        mIsAppUpdated = !mIsFreshInstall && mInstalledVersionCode > stored;
        prefs.edit().putInt(SP_VERSION_CODE, mInstalledVersionCode).commit();
    }

    public void activityStartSession(Activity activity) {
        if (mContext == null) {
            // The first started activity registers the keys from the manifest if the app did not.
            registerKeys((PwCoreSession) this, activity);
        }
        Context context = mContext;
        // Modules see every activity start, not only the ones that open a session.
        mModuleManager.activityStarted(activity);
        // Only when no activity was started: stop the session if its pause expired, then open one
        // if none is running.
        if (mActivityCount == 0) {
            pauseCheck(context, Analytics.CORE_ANALYTICS_PAUSE_EXPIRATION, 0);
            if (!mIsSessionStarted) {
                startSession(context);
            }
            // Clearing the pause time keeps pauseCheck from stopping a session while activities
            // run.
            mPauseTime = -1;
        }
        mActivityCount++;
    }

    private void startSession(Context context) {
        // Replaces any id made earlier by getSessionId.
        mSessionId = UUID.randomUUID().toString();
        mIsSessionStarted = true;
        PwLog.i(TAG, "Session started: " + mSessionId);
        // events kept after a failed upload go up with the new session
        if (CoreFactory.getAnalyticsCache().getEventsSize(context) > 0) {
            AnalyticsUtils.flushEvents(context);
        }
        Location location = LocationConnector.getLastKnownLocation(context);
        Analytics.sendAnalyticEvent(context,
                Analytics.buildAnalyticSessionStart(context, mSessionId, location));
        // Sent once, until registration after a fresh install or update clears the flag.
        if (!Analytics.isAnalyticsSentInstalledModules(context)) {
            try {
                Analytics.sendAnalyticsInstalledModules(context,
                        Analytics.buildAnalyticsInstalledModules(context, location));
            } catch (JSONException e) {
                PwLog.e(TAG, "Cannot build the installed modules event: " + e);
            }
        }
        // Modules are told after the session start event is sent.
        mModuleManager.sessionReady();
    }

    public void activityStopSession(Activity activity) {
        mModuleManager.activityStopped(activity);
        // The count never goes below 0, so a stop without a matching start is ignored; only the
        // last stop of a running session pauses it.
        if (mActivityCount == 0 || --mActivityCount > 0 || !mIsSessionStarted) {
            return;
        }
        // elapsedRealtime keeps counting while the device sleeps, so sleep counts toward the pause
        // expiry.
        mPauseTime = SystemClock.elapsedRealtime();
        Analytics.sendAnalyticEvent(mContext, Analytics.buildAnalyticSessionPause(mContext,
                mSessionId, LocationConnector.getLastKnownLocation(mContext)));
    }

    /**
     * Stops the session when it has been paused for at least timeSession seconds.
     *
     * @param code identifies the caller in the log
     * @return true if the session was stopped
     */
    public boolean pauseCheck(Context context, long timeSession, int code) {
        if (!mIsSessionStarted || mActivityCount > 0 || mPauseTime < 0
                || SystemClock.elapsedRealtime() - mPauseTime < timeSession * 1000) {
            return false;
        }
        PwLog.i(TAG, "Session stopped after a pause (" + code + "): " + mSessionId);
        // mPauseTime is left as is; the next activity start clears it.
        mIsSessionStarted = false;
        Analytics.sendAnalyticEvent(context, Analytics.buildAnalyticSessionStop(context,
                mSessionId, LocationConnector.getLastKnownLocation(context)));
        return true;
    }

    public String getAccessKey() {
        return mAccessKey;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getEncryptionKey() {
        return mEncryptionKey;
    }

    public String getSignatureKey() {
        return mSignatureKey;
    }

    /**
     * @return the current (or last) session id; one is made if no session was opened yet
     */
    public synchronized String getSessionId(Context context) {
        // An id made here before any session start is replaced when the session starts.
        if (mSessionId == null) {
            mSessionId = UUID.randomUUID().toString();
        }
        return mSessionId;
    }

    /**
     * @return the device id: the ANDROID_ID, or a random id kept for this install
     */
    public synchronized String getDeviceId() {
        // Null until the keys are registered; after that read once and cached.
        if (mDeviceId == null && mContext != null) {
            SharedPreferences prefs = Utils.getSharedPreferences(mContext, PREFS_SESSION);
            mDeviceId = prefs.getString(SP_DEVICE_ID, null);
            if (mDeviceId == null) {
                // The ANDROID_ID is stored on first use, so the id stays fixed for this install; a
                // random UUID stands in when none is available.
                mDeviceId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (mDeviceId == null) {
                    mDeviceId = UUID.randomUUID().toString();
                }
                prefs.edit().putString(SP_DEVICE_ID, mDeviceId).commit();
            }
        }
        return mDeviceId;
    }

    public synchronized SessionData getSessionData() {
        return mSessionData;
    }

    public int getInstalledVersionCode() {
        return mInstalledVersionCode;
    }

    public boolean isAppHasUpdated() {
        return mIsAppUpdated;
    }

    public boolean isFreshInstall() {
        return mIsFreshInstall;
    }

    public boolean isSessionStarted() {
        return mIsSessionStarted;
    }

    public String getEnvironmentString() {
        return Config.ENVIRONMENT;
    }
}
