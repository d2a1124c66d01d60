package com.dorvofen.praisecrosspromotions.info;

import com.dorvofen.praisecore.common.PhunLog;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for the PhunPromo feature
 *
 */
class Helper {

    public static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
                    "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
                    "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Helper method to parse the config file
     *
     * @param param- the parameter value to return
     * @param child- the node in the JSON to get the parameter value
     * @return the parameter value, or null if it cannot be read
     */
    public static String getConfigInfo(String param, String child) {
        String ConfigResult = null;
        // The config is read on every call, so values reflect whatever the config manager holds at
        // that moment.
        PRAISEConfigManager cm = PRAISEConfigManager.getConfigManager();

        JSONObject jsonConfig = cm.getConfigJSON();
        JSONObject innerJson = null;
        try {
            // A null config JSON throws NullPointerException here, which is caught below. A
            // missing or non-object child key throws JSONException. Either way innerJson stays
            // null and the result is null.
            innerJson = jsonConfig.getJSONObject(child);
        } catch (JSONException jex) {
            PhunLog.d("PRAISE_PHUNPROMO", "Helper[getConfigInfo]: JSONException, Cannot retrieve JSON-getJSONObject" + child + ". Msg:" + jex.getMessage());
        } catch (NullPointerException nle) {
            PhunLog.d("PRAISE_PHUNPROMO", "Helper[getConfigInfo]: NullPointerException, Cannot retrieve JSON-getJSONObject" + child + ". Msg:" + nle.getMessage());
        }
        // Reading the parameter is skipped when the child node could not be read, so the method
        // never throws; it returns null instead.
        if (innerJson != null) {
            try {
                ConfigResult = innerJson.getString(param);
            } catch (JSONException jex) {
                PhunLog.d("PRAISE_PHUNPROMO", "Helper[getConfigInfo]: JSONException, Cannot retrieve JSON-getString" + child + " <" + param + "> tags. Msg:" + jex.getMessage());
                ConfigResult = null;
            } catch (NullPointerException nle) {
                PhunLog.d("PRAISE_PHUNPROMO", "Helper[getConfigInfo]: NullPointerException, Cannot retrieve JSON-getString" + child + ". Msg:" + nle.getMessage());
            }
        }

        // Null means "not configured": a missing child, a missing param or a null config. Callers
        // treat null as "hide this item".
        return ConfigResult;
    }

}
