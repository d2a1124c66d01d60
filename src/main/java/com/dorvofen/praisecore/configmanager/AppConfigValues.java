package com.dorvofen.praisecore.configmanager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the values of the app's configuration (PRAISEConfigManager.getConfigJSON()). Every getter
 * returns null (0 for the interval) while no configuration is loaded or the value is missing.
 */
public class AppConfigValues {

    /** Read when a value is asked for, so a configuration stored after construction is seen. */
    private static JSONObject config() {
        PRAISEConfigManager manager = PRAISEConfigManager.getConfigManager();
        return manager == null ? null : manager.getConfigJSON();
    }

    private String get(String section, String key) {
        JSONObject config = config(), object = config == null ? null : config.optJSONObject(section);
        // isNull covers both a missing key and a JSON null, which optString would otherwise return
        // as the text "null".
        return object == null || object.isNull(key) ? null : object.optString(key, null);
    }

    /** The newest entry of "versions". */
    private Integer version(String key) {
        JSONObject config = config();
        JSONArray versions = config == null ? null : config.optJSONArray("versions");
        // Only index 0 is read, so the newest release has to be listed first.
        JSONObject latest = versions == null ? null : versions.optJSONObject(0);
        try {
            // getInt also accepts numeric strings. Any other value is caught and gives null.
            return latest == null ? null : latest.getInt(key);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public String getStoreUrl() {
        return get("information", "storeUrl");
    }

    public String getAppName() {
        return get("information", "name");
    }

    public String getShareEmailSubject() {
        return get("sharekit", "shareEmailSubject");
    }

    /** A format string whose %s receives the store URL. */
    public String getShareEmailBody() {
        return get("sharekit", "shareEmailBody");
    }

    /** Where the upgrade alerts send the user. */
    public String getMarketUrl() {
        return get("information", "downloadUrl");
    }

    /** The version of the newest release, as a whole number. */
    public Integer getAppVersion() {
        return version("version");
    }

    /** The build number (versionCode) of the newest release. */
    public Integer getAvailableBuildNumber() {
        return version("buildNumber");
    }

    public JSONArray getTasks() {
        JSONObject config = config();
        return config == null ? null : config.optJSONArray("tasks");
    }

    public String getServerConfigUrl() {
        return get("services", "configurationURL");
    }

    public String getServerCacheUrl() {
        return get("services", "configurationCacheURL");
    }

    public String getDefaultUpgradeFlag() {
        return get("services", "defaultUpgrade");
    }

    /** "1" means the app must be upgraded. */
    public String getForceUpgradeFlag() {
        return get("services", "softwareUpdateServerEnabled");
    }

    /** Days between two upgrade checks. */
    public int getUpgradeIntervalDays() {
        String days = get("services", "upgradeInterval");
        try {
            // Trimmed, so " 7 " gives 7. Text that is not a number gives 0, the same as a missing
            // value.
            return days == null ? 0 : Integer.parseInt(days.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
