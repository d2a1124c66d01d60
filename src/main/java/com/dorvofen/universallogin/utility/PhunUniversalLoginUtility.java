package com.dorvofen.universallogin.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Settings and HTTP for the universal login API. The server is chosen by the manifest meta-data:
 * the custom URL when set, else the release type's server (development unless "production").
 */
public final class PhunUniversalLoginUtility {

    private static final String TAG = "PhunUniversalLogin";

    private static final String API_KEY = "com.dorvofen.core.ACCESS_KEY";
    private static final String RELEASE_TYPE_KEY = "com.dorvofen.phuncore.DORVOFEN_RELEASE_TYPE";
    private static final String CUSTOM_URL_KEY = "com.dorvofen.universallogin.DORVOFEN_RELEASE_TYPE_CUSTOM_URL";

    private static final String PRODUCTION_URL = "https://login.example/api/v1/";
    private static final String DEVELOPMENT_URL = "https://login-dev.example/api/v1/";

    private static final int TIMEOUT = 15000;

    private PhunUniversalLoginUtility() {
    }

    /** The API's base URL, ending in "/". */
    public static String getServer(Context context) {
        return getServer(context, CUSTOM_URL_KEY, PRODUCTION_URL, DEVELOPMENT_URL);
    }

    /**
     * A platform API's base URL: the meta-data's custom URL when set, else the release type's
     * server (development unless "production").
     */
    public static String getServer(Context context, String customUrlKey, String productionUrl,
            String developmentUrl) {
        Bundle meta = getMetaData(context);
        // A custom URL wins whatever the release type is.
        String server = meta.getString(customUrlKey);
        if (server == null) {
            // A missing release type makes equalsIgnoreCase false, so the development server is
            // used. Any case of "production" matches.
            server = "production".equalsIgnoreCase(meta.getString(RELEASE_TYPE_KEY)) ? productionUrl : developmentUrl;
        }
        return server;
    }

    /** The app's access key on the platform, sent as "api_key". */
    public static String getAPIKey(Context context) {
        return getMetaData(context).getString(API_KEY);
    }

    /** The device id that PRAISE keeps for this install. */
    public static String getDeviceId(Context context) {
        return PRAISEConfigManager.getConfigManager().getDeviceId();
    }

    /**
     * POSTs the JSON body to the url.
     *
     * @return the body of the answer, error answers included, or null when the server can't be
     *         reached
     */
    public static String getResponseForURL(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The 15 s limit applies separately to connecting and to reading.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Codes from 400 up are read from the error stream, so error bodies are returned too.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops at end of stream. A null stream gives an empty string, not null.
            for (int n; in != null && (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "POST " + url + " failed: " + e);
            // Null means no answer was had, which is distinct from an error answer.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bundle getMetaData(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No meta-data: " + e);
        }
        // An empty Bundle makes every lookup return null instead of failing.
        return meta == null ? new Bundle() : meta;
    }
}
