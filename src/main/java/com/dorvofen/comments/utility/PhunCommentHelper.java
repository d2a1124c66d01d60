package com.dorvofen.comments.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.model.PhunCommentJSONKeys;
import com.dorvofen.praisecore.common.utilities.HashingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings and HTTP for the comments API. The server is chosen by the manifest meta-data: the
 * custom URL when set, else the release type's server (development unless "production").
 */
public final class PhunCommentHelper {

    private static final String TAG = "PhunComment";

    private static final String API_KEY = "com.dorvofen.core.ACCESS_KEY";
    private static final String RELEASE_TYPE_KEY = "com.dorvofen.phuncore.DORVOFEN_RELEASE_TYPE";
    private static final String CUSTOM_URL_KEY = "com.dorvofen.phuncomment.DORVOFEN_RELEASE_TYPE_CUSTOM_URL";

    private static final String PRODUCTION_URL = "https://comments.example/api/v1/";
    private static final String DEVELOPMENT_URL = "https://comments-dev.example/api/v1/";

    private static final int TIMEOUT = 15000;

    private PhunCommentHelper() {
    }

    /** The app's access key on the platform, sent as "api_key". */
    public static String getAPIKey(Context context) {
        return getMetaData(context).getString(API_KEY);
    }

    /** The content id sent to the API: the hex md5 of the id, prefixed by the type when given. */
    public static String toMD5(Context context, String contentId, String contentType) {
        return HashingUtils.md5(contentType == null ? contentId : contentType + ":" + contentId);
    }

    /** The API's URL for "list" or "post". */
    public static String urlForType(Context context, String type) {
        Bundle meta = getMetaData(context);
        String base = meta.getString(CUSTOM_URL_KEY);
        if (base == null) {
            base = "production".equalsIgnoreCase(meta.getString(RELEASE_TYPE_KEY)) ? PRODUCTION_URL : DEVELOPMENT_URL;
        }
        return base + type + ".json";
    }

    /**
     * POSTs the JSON body to the url.
     *
     * @return the body of the answer, error answers included, or null when the server can't be
     *         reached
     */
    public static String getResponseForURL(String url, String jsonBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "POST " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A comment of the API: id, body, date, likes, dislikes and the author with its thumbnail. */
    public static PhunCommentData getData(JSONObject json) throws JSONException {
        PhunCommentData data = new PhunCommentData();
        data.id = json.getString(PhunCommentJSONKeys.ID);
        data.comment = json.getString(PhunCommentJSONKeys.BODY);
        data.date = json.optString(PhunCommentJSONKeys.DATE, null);
        data.likes = json.optInt(PhunCommentJSONKeys.LIKES);
        data.dislikes = json.optInt(PhunCommentJSONKeys.DISLIKES);

        JSONObject author = json.getJSONObject(PhunCommentJSONKeys.AUTHOR);
        data.author.id = author.getString(PhunCommentJSONKeys.ID);
        data.author.name = author.getString(PhunCommentJSONKeys.NAME);
        JSONObject image = author.optJSONObject(PhunCommentJSONKeys.IMAGE);
        data.author.thumbnailURL = image == null ? null : image.optString(PhunCommentJSONKeys.THUMBNAIL, null);
        return data;
    }

    private static Bundle getMetaData(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No meta-data: " + e);
        }
        return meta == null ? new Bundle() : meta;
    }
}
