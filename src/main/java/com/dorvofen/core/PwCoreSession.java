package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;

/**
 * Implementation of the session.
 */
public final class PwCoreSession extends CoreSessionImp {
    /**
     * Holds a reference to our singleton.
     */
    private static PwCoreSession mInstance;

    /**
     * TAG for logging.
     */
    private static final String TAG = "PwCoreSession";

    /**
     * Session timer value.
     */
    public static final int SESSION_TIMER = 20;

    /**
     * Default empty constructor.
     */
    protected PwCoreSession() {
        super();
    }

    /**
     * Get the singleton instance of this class, creating it on first use.
     *
     * @return singleton instance
     */
    public static PwCoreSession getInstance() {
        // Lazily created on first call; later calls return the same object, kept apart from the
        // test instance.
        if (mInstance == null) {
            mInstance = new PwCoreSession();
        }
        return mInstance;
    }

    /**
     * Get the test instance, creating it on first use. Use only in tests.
     *
     * @param code
     *            must match the test code, otherwise null is returned
     * @return the test instance or null
     */
    public static PwCoreSession getTestInstance(final int code) {
        // Only this exact code, Integer.MIN_VALUE + 1, returns the test instance; any other value
        // returns null.
        if (code == Integer.MIN_VALUE + 1) {
            // Created once and reused until killTestSession clears it.
            if (mTestInstance == null) {
                mTestInstance = new PwCoreSession();
            }
            return mTestInstance;
        } else {
            return null;
        }
    }

    /**
     * Drops the test session instance.
     */
    public static void killTestSession() {
        PwLog.w(TAG, "Killing Session");
        // Only the test reference is cleared; the instance from getInstance is untouched, and the
        // next getTestInstance call builds a fresh session.
        mTestInstance = null;
    }

    /**
     * Holds a reference to our test singleton.
     */
    private static PwCoreSession mTestInstance;

    /**
     * The overrides below only delegate to the parent and change no behaviour.
     */
    @Override
    public void activityStartSession(android.app.Activity activity) {
        super.activityStartSession(activity);
    }

    @Override
    public void activityStopSession(android.app.Activity activity) {
        super.activityStopSession(activity);
    }

    @Override
    public boolean pauseCheck(Context context, long timeSession, int code) {

        // The parent decides the pause outcome from the elapsed session time and code passed
        // through here.
        return super.pauseCheck(context, timeSession, code);
    }

    @Override
    public String getAccessKey() {

        return super.getAccessKey();
    }

    @Override
    public String getApplicationId() {

        return super.getApplicationId();
    }

    @Override
    public String getEncryptionKey() {

        return super.getEncryptionKey();
    }

    @Override
    public String getSignatureKey() {

        return super.getSignatureKey();
    }

    @Override
    public String getSessionId(Context context) {

        return super.getSessionId(context);
    }

    @Override
    public String getDeviceId() {

        return super.getDeviceId();
    }

    @Override
    public SessionData getSessionData() {

        return super.getSessionData();
    }

    @Override
    public int getInstalledVersionCode() {

        return super.getInstalledVersionCode();
    }

    @Override
    public boolean isAppHasUpdated() {

        return super.isAppHasUpdated();
    }

    @Override
    public boolean isFreshInstall() {

        return super.isFreshInstall();
    }

    @Override
    public boolean isSessionStarted() {

        return super.isSessionStarted();
    }

    /**
     * Installs the given {@link CoreModule}s on this session.
     *
     * @param moduleList
     *            a list of modules we need to register
     */
    public void installModules(final CoreModule... moduleList) {

        // Passes this session as the owner, so modules are installed against the same object the
        // caller holds.
        super.installModules(this, moduleList);
    }

    /**
     * Registers the keys read from the manifest.
     *
     * @param context
     *            the parent's context
     */
    public final void registerKeys(final Context context) {

        // The session passes itself so the parent stores keys on this instance.
        super.registerKeys(this, context);
    }

    /**
     * Manually set up the keys to bypass manifest and associate directly in the
     * code.
     *
     * @param context
     *            the parent's context
     * @param applicationId
     *            the hosting application's application id
     * @param accessKey
     *            the hosting application's access key
     * @param signatureKey
     *            the hosting application's signature key
     * @param encryptionKey
     *            the hosting application's encryption key
     */
    public final void registerKeys(final Context context, final String applicationId,
            final String accessKey, final String signatureKey, final String encryptionKey) {

        // Keys given here are passed straight to the parent along with this session, without
        // reading the manifest.
        super.registerKeys(this, context, applicationId, accessKey, signatureKey, encryptionKey);
    }

    @Override
    public String getEnvironmentString() {
        return super.getEnvironmentString();
    }

}
