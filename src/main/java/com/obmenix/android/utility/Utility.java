/*
 * Static helpers used across the app: parsing a configuration JSON into a PhunConfigData, building
 * paginated and search request URLs, reading an asset or a URL body into a String, and answering
 * questions about the device, network and build. parseConfig depends on the private getString,
 * getInt, getLong and getBool readers, which turn a missing or mistyped leaf field into null, 0 or
 * false, while a missing section aborts the whole parse. getSearchURL, getAnalyticURL and
 * usingSessionM read static configuration held by DataController, so they depend on that state.
 * getAnalyticURL falls back to getDevType and ReleaseType when no parsed config is loaded.
 */
package com.obmenix.android.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.ConfigData;
import com.obmenix.android.model.PhunConfigData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    /**
     * Default page size, used by the pagination and search URL overloads that take no maxAmt
     * argument.
     */
    private static final int MAX_FETCH_LEN = 25;

    /**
     * Shows the parse-error toast near the top of the fragment's view; nothing is shown when the
     * fragment has no view, for example after it has been detached.
     */
    public static void displayParseError(Fragment f, String requrlStr) {
        // send user error message
        Toast parseError = Toast.makeText(f.getActivity(), R.string.parse_error_message, Toast.LENGTH_LONG);
        if (parseError != null && f.getView() != null) {
            // The toast sits 20% of the view height below the top edge; a view 1000 pixels high
            // gives a y offset of 200.
            int heightScaler = (int)(f.getView().getHeight() * .20);
            parseError.setGravity(Gravity.TOP, 0, heightScaler);
            parseError.show();
        }
    }

    /**
     * Builds a PhunConfigData from the full config response and returns null when a required
     * section is absent or has the wrong type. Absent leaf keys inside a section only leave that
     * field at null, 0 or false.
     */
    public static PhunConfigData parseConfig(JSONObject resObj) {
        PhunConfigData data = new PhunConfigData();
        try {
            // fill out the version objects
            JSONArray versions = resObj.getJSONArray(JSONKeys.VERSIONS);
            final int count = versions.length();
            // Each array entry becomes one VersionsConfig, in array order; an empty array leaves
            // data.versions with no entries added.
            for(int i=0; i<count; i++) {
                JSONObject versionEntry = (JSONObject)versions.get(i);

                PhunConfigData.VersionsConfig entry = new PhunConfigData.VersionsConfig();
                entry.version = Utility.getString(versionEntry, JSONKeys.VERSION);
                entry.buildNumber = Utility.getInt(versionEntry, JSONKeys.BUILD);
                entry.timestamp = Utility.getLong(versionEntry, JSONKeys.TIMESTAMP);

                data.versions.add(entry);
            }

            // fill out the provisioning object
            JSONObject provisioning = resObj.getJSONObject(JSONKeys.PROVISIONING);
            data.provisioning.appID = Utility.getString(provisioning, JSONKeys.APPID);
            data.provisioning.appKey = Utility.getString(provisioning, JSONKeys.APPKEY);
            data.provisioning.category1 = Utility.getString(provisioning, JSONKeys.CATEGORY1);
            data.provisioning.storeID = Utility.getString(provisioning, JSONKeys.STOREID);

            // fill out the informational object
            JSONObject info = resObj.getJSONObject(JSONKeys.INFORMATION);
            data.information.name = Utility.getString(info, JSONKeys.NAME);
            data.information.platform = Utility.getString(info, JSONKeys.PLATFORM);
            data.information.company = Utility.getString(info, JSONKeys.COMPANY);
            data.information.websiteURL = Utility.getString(info, JSONKeys.WEBURL);
            data.information.storeURL = Utility.getString(info, JSONKeys.STORE_URL);
            data.information.downloadURL = Utility.getString(info, JSONKeys.DOWNLOAD_URL);

            // fill out the social config object
            JSONObject social = resObj.getJSONObject(JSONKeys.SOCIAL);
            JSONObject facebook = social.getJSONObject(JSONKeys.FACEBOOK);
            data.social.facebook.apiKey = Utility.getString(facebook, JSONKeys.APIKEY);
            data.social.facebook.apiSecret = Utility.getString(facebook, JSONKeys.APISECRET);
            // The permissions are stored as one comma-separated string and split into an array, so
            // "email,public_profile" becomes two elements with no trimming of spaces. When the key
            // is absent, the field keeps whatever default PhunConfigData gives it.
            String permissions = Utility.getString(facebook, JSONKeys.PERMISSIONS);
            if (permissions != null)
                data.social.facebook.permissions = permissions.split(",");
            // The flags are read through getBool, so only a value whose string form is "1" counts
            // as true.
            data.social.facebook.autoLogin = Utility.getBool(facebook, JSONKeys.AUTOLOGIN);
            data.social.facebook.displayTabbar = Utility.getBool(facebook, JSONKeys.DISPLAY_VIEW_TABBAR);
            data.social.facebook.useWebViewer = Utility.getBool(facebook, JSONKeys.USE_IN_WEBVIEW);
            data.social.facebook.useLocalBtn = Utility.getBool(facebook, JSONKeys.USE_LOCAL_BTN);
            data.social.facebook.appID = Utility.getString(facebook, JSONKeys.APPID);

            // fill out the services config object
            JSONObject services = resObj.getJSONObject(JSONKeys.SERVICES);
            data.services.forceUpgrade = Utility.getBool(services, JSONKeys.UPDATE);
            data.services.analyticsURL = Utility.getString(services, JSONKeys.ANALYTICS);
            data.services.cacheConfigURL = Utility.getString(services, JSONKeys.CACHE_CONFIG);
            data.services.crossPromoURL = Utility.getString(services, JSONKeys.CROSSPROMO);
            data.services.cmsTestURL = Utility.getString(services, JSONKeys.CMS_TEST);
            data.services.cmsLiveURL = Utility.getString(services, JSONKeys.CMS_LIVE);
            data.services.appID = Utility.getString(services, JSONKeys.APPID);
            data.services.appKey = Utility.getString(services, JSONKeys.APPKEY);

            // NOTE: legacy support.  newer configs should have the value in the service object.
            if (data.services.cmsLiveURL == null) {
                JSONObject advanced = resObj.getJSONObject(JSONKeys.ADVANCED);
                data.services.cmsLiveURL = Utility.getString(advanced, JSONKeys.CONFIGURL);
            }
        } catch (JSONException e) {
            // Any failure to read a required section or array discards the partially filled
            // object, so callers must handle a null result.
            data = null;
        }

        return data;
    }

    /**
     * Returns null instead of throwing when the key is missing. Because org.json coerces values to
     * strings, a number such as 5 comes back as "5".
     */
    private static String getString(JSONObject jsonObj, final String key) {
        String val = null;
        try {
            val = jsonObj.getString(key);
        } catch (JSONException e) {
            // just fail quietly
        }

        return val;
    }

    /**
     * Returns 0 when the key is missing or the value can't be read as an int, so a real 0 and an
     * absent value look the same.
     */
    private static int getInt(JSONObject jsonObj, final String key) {
        int val = 0;
        try {
            val = jsonObj.getInt(key);
        } catch (JSONException e) {
            // just fail quietly
        }

        return val;

    }

    /**
     * Same rule as getInt, with 0L as the fallback for a missing or unreadable value.
     */
    private static long getLong(JSONObject jsonObj, final String key) {
        long val = 0;
        try {
            val = jsonObj.getLong(key);
        } catch (JSONException e) {
            // just fail quietly
        }

        return val;

    }

    /**
     * The flag is read as a string and then parsed as an integer, so 1 or "1" gives true, while 0,
     * "true", text or a missing key all give false.
     */
    private static boolean getBool(JSONObject jsonObj, final String key) {
        try {
            int val = Integer.parseInt(jsonObj.getString(key));
            return (val == 1);
        } catch (JSONException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Holds the JSON key names used by parseConfig; interface fields are implicitly public static
     * final constants.
     */
    private interface JSONKeys {
        String VERSION = "version";
        String BUILD = "buildNumber";
        String TIMESTAMP = "timestamp";
        String APPID = "appId";
        String APPKEY = "appKey";
        String APIKEY = "apiKey";
        String NAME = "name";
        String COMPANY = "company";
        String APISECRET = "apiSecret";
        String STOREID = "storeId";
        String WEBURL = "websiteUrl";
        String STORE_URL = "storeUrl";
        String DOWNLOAD_URL = "downloadUrl";
        String PLATFORM = "platform";
        String CONFIGURL = "configURL";
        String AUTOLOGIN = "autoLogin";
        String DISPLAY_VIEW_TABBAR = "displayViewTabBar";
        String USE_IN_WEBVIEW = "useInAppWebViewer";
        String ANALYTICS = "analyticsServer";
        String CACHE_CONFIG = "configurationCacheURL";
        String CROSSPROMO = "crossPromotionsServer";
        String CMS_TEST = "contentManagementTestURL";
        String CMS_LIVE = "contentManagementLiveURL";
        String UPDATE = "softwareUpdateServerEnabled";
        String CATEGORY1 = "category1";
        String USE_LOCAL_BTN = "useLocalBtnImage";
        String PERMISSIONS = "permissions";
        String VERSIONS = "versions";
        String PROVISIONING = "provisioning";
        String INFORMATION = "information";
        String SERVICES = "services";
        String SOCIAL = "social";
        String FACEBOOK = "facebook";
        String ADVANCED = "advanced";
    }

    /**
     * Reads a whole asset into a String through the application context's AssetManager and returns
     * null on an IOException. The buffer is sized from available() and decoded with the platform's
     * default charset.
     */
    public static String readAssetFile(Context context, String filepath) {
        // watch that context actually exists...
        AssetManager am = context.getApplicationContext().getAssets();
        String stringFileContents = null;

        try {
            InputStream is = am.open(filepath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // byte buffer into a string
            stringFileContents = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringFileContents;
    }

    /**
     * Fetches the body at urlString and joins its lines with no line separators, so "a\nb" becomes
     * "ab". The result is null when the URL is malformed or fails before reading starts;
     * try-with-resources closes the reader on every path.
     */
    public static String readStreamFromURL(String urlString) {
        String content = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urlString).openStream()))) {
            String readline;
            // Set to "" only once the stream has opened. A failure partway through the read then
            // returns the lines read so far rather than null.
            content = "";

            while ((readline = in.readLine()) != null) {
                content += readline;
            }

            return content;

        } catch (MalformedURLException e) {
            Log.e("Content URL Reader", "Malformed URL: " + urlString);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Content URL Reader", "IOException");
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Uses the default page size; for example, offset 50 adds startIndex=50&count=25.
     */
    public static String appendPagination(String baseURL, int offset) {
        return appendPagination(baseURL, offset, MAX_FETCH_LEN);
    }

    public static String appendPagination(String baseURL, int offset, int maxAmt) {
        String paginationStr = "startIndex=" + offset + "&count=" + maxAmt;
        if (!baseURL.contains("?")) {
            baseURL += "?";
        } else {
            baseURL += "&";
        }
        baseURL += paginationStr;
        return baseURL;
    }

    public static String getSearchURL(String query) {
        return getSearchURL(query, 0, MAX_FETCH_LEN);
    }

    public static String getSearchURL(String query, int offset) {
        return getSearchURL(query, offset, MAX_FETCH_LEN);
    }

    /**
     * Builds the search request from the configured search URL, which must be non-null because
     * contains is called on it. The query is URL-encoded as UTF-8, so "red shoes" becomes
     * "red+shoes". If that encoding is unsupported, the raw query is used unchanged.
     */
    public static String getSearchURL(String query, int offset, int maxAmt) {
        String encQuery = query;
        try {
            encQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String baseURL = DataController.getConfigData().searchURL;
        StringBuilder builder = new StringBuilder(baseURL);

        // Same separator choice as appendPagination, so a base URL that already has parameters
        // keeps them.
        if (!baseURL.contains("?")) {
            builder.append("?");
        } else {
            builder.append('&');
        }
        // Only the parameters go through String.format, so a "%" in the base URL stays as it is.
        builder.append(String.format("query=%s&startIndex=%d&count=%d", encQuery, offset, maxAmt));
        baseURL = builder.toString();

        Log.d(Utility.class.getSimpleName(), baseURL);
        return baseURL;
    }

    /**
     * The comparison is inclusive: passing the device's own SDK level returns true.
     */
    public static boolean isOSGreaterThen(int buildvers) {
        return (Build.VERSION.SDK_INT >= buildvers);
    }

    public static boolean supportsAlpha() {
        // True on API level 11 (HONEYCOMB) and above.
        return isOSGreaterThen(Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean allowSessionM() {
        // Always returns true regardless of device or configuration.
        return true;
    }

    /**
     * Returns a simple boolean saying if the user has a network connection they can use.
     * @param context context used to reach the connectivity service
     * @return true if there is an active network
     */
    public static boolean isNetworkAvailable(Context context) {
        // Only checks that an active network entry exists; it does not ask whether that network is
        // connected.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null;
    }

    /**
     * The no-network format string gets the app name as its argument, so a pattern like "%s needs
     * a connection" is filled with R.string.app_name.
     */
    public static String getNoNetconnMessage(Context context) {
        Resources res = context.getResources();
        String msgFrmt = res.getString(R.string.no_network_error_message);
        String appName = res.getString(R.string.app_name);

        return String.format(msgFrmt, appName);
    }

    /**
     * Starts from DEVELOPMENT and changes only when the manifest's application meta-data has the
     * release-type key. A missing bundle, missing key or unknown value all keep DEVELOPMENT.
     */
    public static ReleaseType getDevType(Context context) {
        ReleaseType type = ReleaseType.DEVELOPMENT;
        // check the application metadata for a value
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                type = ReleaseType.getType(metaData.getString("com.dorvofen.phuncore.DORVOFEN_RELEASE_TYPE"));
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name is expected to succeed, so this path just logs
            // and keeps the default.
            Log.w("PhunUniversalLogin", "Missing development type in Manifest.  Defaulting to development server.");
        }

        return type;
    }

    /**
     * Maps the manifest string to a release type, where each constant keeps the string that
     * selects it.
     */
    private enum ReleaseType {
        DEVELOPMENT("development"),
        RELEASE("production");

        private final String mValue;
        private ReleaseType(String val) {
            mValue = val;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Compares case-insensitively against "production", so "Production" gives RELEASE. null
         * and any other text give DEVELOPMENT.
         */
        public static ReleaseType getType(String type) {
            if (type == null)
                return DEVELOPMENT;
            else {
                if (type.equalsIgnoreCase(RELEASE.getValue()))
                    return RELEASE;
                else
                    return DEVELOPMENT;
            }
        }
    }

    /**
     * Prefers the analytics URL from the parsed config whenever that config exists, even if the
     * URL field itself is null. Only when no config has been parsed does it choose a built-in URL
     * by release type.
     */
    public static String getAnalyticURL(Context context) {

        String url;
        if (DataController.phunConfigData != null) {
            // first try the verbose config object
            url = DataController.phunConfigData.services.analyticsURL;
        }
        else {
            // fall back to a hard-coded value
            switch (getDevType(context)) {
                case RELEASE:
                    url = "http://analytics.api.vendor.example/api/analytics";
                    break;
                default:
                    url = "http://anaapi-dev.vendor.example/api/analytics/";
                    break;
            }
        }

        return url;
    }

    /**
     * True only when DataController's config is loaded and carries a non-null sessionMAPIKey.
     */
    public static boolean usingSessionM() {
        ConfigData config = DataController.getConfigData();
        return (config != null && config.sessionMAPIKey != null);
    }
}
