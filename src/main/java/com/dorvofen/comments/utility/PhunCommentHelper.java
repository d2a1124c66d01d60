package com.dorvofen.comments.utility;

import android.content.Context;

import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.model.PhunCommentJSONKeys;
import com.dorvofen.praisecore.common.utilities.HashingUtils;
import com.dorvofen.universallogin.utility.PhunUniversalLoginUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings and HTTP for the comments API, through the platform's own (universal login's): the
 * server is chosen by the manifest meta-data, the custom URL when set, else the release type's
 * server (development unless "production").
 */
public final class PhunCommentHelper {

    /**
     * Manifest meta-data name; when set, its value replaces both server URLs below.
     */
    private static final String CUSTOM_URL_KEY = "com.dorvofen.phuncomment.DORVOFEN_RELEASE_TYPE_CUSTOM_URL";

    /**
     * Both bases end in "/", so a type passed to urlForType must not start with one.
     */
    private static final String PRODUCTION_URL = "https://comments.example/api/v1/";
    private static final String DEVELOPMENT_URL = "https://comments-dev.example/api/v1/";

    private PhunCommentHelper() {
    }

    /** The app's access key on the platform, sent as "api_key". */
    public static String getAPIKey(Context context) {
        return PhunUniversalLoginUtility.getAPIKey(context);
    }

    /** The content id sent to the API: the hex md5 of the id, prefixed by the type when given. */
    public static String toMD5(Context context, String contentId, String contentType) {
        // Example: type "video" and id "42" hash "video:42", while a null type hashes "42" alone,
        // so one id under two types gives two API ids.
        return HashingUtils.md5(contentType == null ? contentId : contentType + ":" + contentId);
    }

    /** The API's URL for "list" or "post". */
    public static String urlForType(Context context, String type) {
        // Example: type "list" on the production server gives PRODUCTION_URL + "list.json".
        return PhunUniversalLoginUtility.getServer(context, CUSTOM_URL_KEY, PRODUCTION_URL, DEVELOPMENT_URL)
                + type + ".json";
    }

    /**
     * POSTs the JSON body to the url.
     *
     * @return the body of the answer, error answers included, or null when the server can't be
     *         reached
     */
    public static String getResponseForURL(String url, String jsonBody) {
        return PhunUniversalLoginUtility.getResponseForURL(url, jsonBody);
    }

    /** A comment of the API: id, body, date, likes, dislikes and the author with its thumbnail. */
    public static PhunCommentData getData(JSONObject json) throws JSONException {
        PhunCommentData data = new PhunCommentData();
        // getString throws when the id or body is missing, failing the whole comment; date, likes
        // and dislikes are optional, giving null and 0.
        data.id = json.getString(PhunCommentJSONKeys.ID);
        data.comment = json.getString(PhunCommentJSONKeys.BODY);
        data.date = json.optString(PhunCommentJSONKeys.DATE, null);
        data.likes = json.optInt(PhunCommentJSONKeys.LIKES);
        data.dislikes = json.optInt(PhunCommentJSONKeys.DISLIKES);

        // The author with its id and name is required; the image and its thumbnail may be absent,
        // leaving thumbnailURL null.
        JSONObject author = json.getJSONObject(PhunCommentJSONKeys.AUTHOR);
        data.author.id = author.getString(PhunCommentJSONKeys.ID);
        data.author.name = author.getString(PhunCommentJSONKeys.NAME);
        JSONObject image = author.optJSONObject(PhunCommentJSONKeys.IMAGE);
        data.author.thumbnailURL = image == null ? null : image.optString(PhunCommentJSONKeys.THUMBNAIL, null);
        return data;
    }
}
