package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvofen.core.exceptions.DependencyCheckException;
import com.dorvofen.core.internal.Utils;

/**
 * This class represents a MaaS Core based module and is used to connect it
 * with the MaaS SDK. Each module carries its own version, the MaaS Core
 * version it requires and the environment it was built for.
 * 
 */
public class CoreModule {

    /**
     * Names are the decimal text of String.hashCode of fixed strings. hashCode is defined by the
     * language, so the same file and key are found on every run.
     */
    private static final String PREFS_MODULE_DATA = String.valueOf("com.dorvofen.core.CoreModule!"
            .hashCode());
    private static final String SP_MODULE_VERSION = String
            .valueOf("com.dorvofen.core.CoreModule!_moduleVersion".hashCode());

    private String mPackageName;
    private String mModuleVersionCode;
    private String mCoreRequiredVersion;
    private String mBuiltFor;
    private CoreModuleManager mCoreModuleManager;
    private PwCoreSession mCoreSession;
    private boolean mIsFreshModuleInstall;
    private boolean mModuleUpdated;
    private boolean mIsInstalled;

    /**
     * @param packageName Base Java package path of the module. For example, com.dorvofen.geo
     * @param moduleVersionCode The installed version of the module formatted '#.#.#' where # represents a positive
     *            integer.
     * @param coreRequiredVersion Version of the MaaS Core required for the module formatted '#.#.#' where # represents
     *            a positive integer.
     * @param builtFor Build environment
     */
    public CoreModule(String packageName, String moduleVersionCode, String coreRequiredVersion,
            String builtFor) {
        this.mPackageName = packageName;
        this.mModuleVersionCode = moduleVersionCode;
        this.mCoreRequiredVersion = coreRequiredVersion;
        this.mBuiltFor = builtFor;

        /*
         * This confirms that the required Maas Core version for the CoreModule
         * is not newer than the version provided by the MaaS Android SDK.
         */
        int compareVal = compareVersions(mCoreRequiredVersion, Config.SDK_VERSION);
        // Only a required version newer than the SDK fails. Equal or older passes. Example:
        // required "1.3.0" against SDK "1.2.1" compares to 1 and throws.
        if (compareVal == 1) {
            throw new DependencyCheckException("The MaaS module " + packageName
                    + " requires MaaS Core version " + mCoreRequiredVersion
                    + " but found version " + Config.SDK_VERSION);
        }
    }

    /**
     * This method compares two versions to determine which version is larger and
     * return corresponding value
     * 
     * @param newVersion - new version
     * @param oldVersion - old version
     * @return 0 if newVersion is equal to oldVersion; -1 if newVersion is less
     *         than oldVersion; return 1 if newVersion is greater than oldVersion
     */
    private int compareVersions(String newVersion, String oldVersion) {

        // A null or blank version ranks below any non-blank one. Two blank versions are equal.
        if ((newVersion == null || newVersion.trim().length() == 0)
                && (oldVersion == null || oldVersion.trim().length() == 0)) {
            return 0;
        }
        else if (newVersion == null || newVersion.trim().length() == 0) {
            return -1;
        }
        else if (oldVersion == null || oldVersion.trim().length() == 0) {
            return 1;
        }

        final String[] newOne = newVersion.split("\\.");
        final String[] oldOne = oldVersion.split("\\.");

        // compare each part of the new version with the old one
        for (int i = 0, size = newOne.length; i < size; i++) {
            int newVal = -1;
            int oldVal = -1;

            // A part that is not an integer counts as -1, so "1.x" ranks below "1.0".
            try {
                newVal = Integer.parseInt(newOne[i]);
            } catch (NumberFormatException e) {
                newVal = -1;
            }

            try {
                oldVal = Integer.parseInt(oldOne[i]);
            } catch (NumberFormatException e) {
                oldVal = -1;
            }

            // The first differing part decides, and parts are compared as numbers. Example:
            // "1.10.0" against "1.9.9" gives 1, because 10 > 9.
            if (newVal > oldVal) {
                return 1;
            }
            else if (newVal < oldVal) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * @return The packageName of the CoreModule
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Called when an activity is loaded and active.  An example would be a call in
     * onStart() within an activity.  This is used to determine when the Core
     * Application has an activity that is active.  This method will be called
     * by the CoreApplication when it detects an activity is active.
     * 
     * @param a Currently active activity for the coreApplication
     */
    protected void onActivityStart(Activity a) {

    }

    /**
     * Called when an activity is no longer visible for any time.  An example would
     * be a call in onStop().  This is used to determine if the Core Application
     * has an activity that is active.  This method will be called by the Core
     * Application when it detects that the activity is no longer active.
     * 
     * @param a Currently active activity for the core Application
     */
    protected void onActivityStop(Activity a) {

    }

    /**
     * Called when the session is ready within MaaS CoreService
     */
    protected void onSessionReady() {

    }

    /**
     * Called when the Core Application -> CoreModule is initialized
     * 
     * @param isFreshCoreInstall - true if first time running core library
     * @param isCoreUpdate - true if an update of the core lib is happening
     *            instead of fresh core install
     */
    protected void onCoreInitialized(Context context, boolean isFreshCoreInstall,
            boolean isCoreUpdate) {
        // Subclasses that override this must call super, or the fresh-install and update flags
        // stay false.
        checkForAppUpdate(context);
    }

    protected void onReceive(Context context, Intent intent) {

    }

    /**
     * @return the moduleVersionCode
     */
    public String getInstalledVersionCode() {
        return mModuleVersionCode;
    }

    /**
     * @return the coreRequiredVersion
     */
    public String getCoreVersionRequirement() {
        return mCoreRequiredVersion;
    }

    /**
     * @return true if the module has been updated.
     */
    public boolean isModuleUpdated() {
        return mModuleUpdated;
    }

    /**
     * @return True if this is a fresh install. False otherwise
     */
    public boolean isFreshModuleInstall() {
        return mIsFreshModuleInstall;
    }

    private void checkForAppUpdate(Context context) {
        boolean storedVerExists = false;
        boolean moduleVerExists = false;

        // The stored version must be read before it is overwritten on the next step. Otherwise the
        // current version would be compared with itself.
        final String appStoredVersionCode = getStoredApplicationVersionCode(context);

        // Always store current installed app version
        storeApplicationVersionCode(context);

        // No stored version for this package means a fresh install, which also counts as an
        // update.
        if (appStoredVersionCode == null) {
            // Fresh Install
            mIsFreshModuleInstall = true;
            mModuleUpdated = true;
        }
        else {
            storedVerExists = appStoredVersionCode != null;
            moduleVerExists = mModuleVersionCode != null;

            mModuleUpdated = false;

            // If we have both a stored version and the new module version
            // we can check for a module update.
            if (storedVerExists && moduleVerExists) {
                // Split must escape since the '.' character by default is the
                // 'any' sign in regular expressions.
                final String[] arrayStoredVersion = appStoredVersionCode.split("\\.");
                final String[] arrayCurrentVersion = mModuleVersionCode.split("\\.");
                final int length = arrayStoredVersion.length;

                // Cycle through the version numbers; the first part that
                // differs decides whether the module was updated.
                for (int i = 0; i < Math.min(length, arrayCurrentVersion.length); i++) {
                    // Here every part must be an integer. A non-numeric part throws
                    // NumberFormatException out of onCoreInitialized.
                    int current = Integer.parseInt(arrayCurrentVersion[i]);
                    // A lower part means a downgrade, so the module is not marked updated.
                    // Example: stored "1.2.0" against current "1.3.0" is updated, while current
                    // "1.1.5" is not.
                    if (current < Integer.parseInt(arrayStoredVersion[i])) {
                        break;
                    }
                    if (current > Integer.parseInt(arrayStoredVersion[i])) {
                        // Store new application version to protect against old
                        // values.
                        storeApplicationVersionCode(context);

                        mModuleUpdated = true;
                        break;
                    }
                }
            }
        }
    }

    private String getStoredApplicationVersionCode(Context context) {
        String versionCode;
        SharedPreferences prefs = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
        // The key is the hashed prefix plus the package name, so each module keeps its own entry
        // in the shared file.
        versionCode = prefs.getString(SP_MODULE_VERSION + mPackageName, null);
        return versionCode;
    }

    private void storeApplicationVersionCode(Context context) {
        SharedPreferences prefs = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_MODULE_VERSION + mPackageName, mModuleVersionCode);
        // commit() writes synchronously, so the version is stored before the update check
        // continues.
        editor.commit();
    }

    public CoreModuleManager getCoreModuleManager() {
        return mCoreModuleManager;
    }

    protected void setCoreModuleManager(CoreModuleManager coreModuleManager) {
        this.mCoreModuleManager = coreModuleManager;
    }

    public PwCoreSession getCoreSession() {
        return mCoreSession;
    }

    protected void setCoreSession(PwCoreSession coreSession) {
        this.mCoreSession = coreSession;
    }

    protected void setInstalled(boolean isInstalled) {
        this.mIsInstalled = isInstalled;
    }

    public boolean isInstalled() {
        return mIsInstalled;
    }

    public String getBuildEnvironment() {
        return mBuiltFor;
    }

    @Override
    public String toString() {
        return getPackageName() + ": " + getInstalledVersionCode() + " - " + getBuildEnvironment();
    }

}
