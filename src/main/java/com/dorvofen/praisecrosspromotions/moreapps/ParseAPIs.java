/*
 * Fetches the promoted-app list as JSON text through a cached HTTP GET and turns each array
 * element into a MoreApp. getJSONUrl returns null when there is no config manager, no server URL,
 * or no cached or fetched response, and getAppListFromAPI then returns null too. A top-level JSON
 * error also gives null, while an element missing a required field is skipped, so the result can
 * be an empty list. The fragment reads null as an error and an empty list as "no apps".
 */
package com.dorvofen.praisecrosspromotions.moreapps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorvofen.praisecore.cache.PhunCache;
import com.dorvofen.praisecore.common.PhunLog;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.praisecrosspromotions.CrossPromoServerManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class that let the program able to parse JSON object from the API.
 * 
 */
class ParseAPIs {

    public ArrayList<MoreApp> getAppListFromAPI(
            String packageName, //The name of the package
            PackageManager pm,
            Context context
            ) {
        
        //make an empty array to store the result
        ArrayList<MoreApp> moreAppList = new ArrayList<MoreApp>();
        int len;
        // A null here covers both a missing server configuration and a failed request.
        String jsonString = getJSONUrl(packageName, pm, context);

        // There are time outs or there are no more applications:
        // null out the result here.
        if (jsonString == null)
            return null;
        
        JSONArray jArray;
        
        try {
            jArray = new JSONArray(jsonString);
            len = jArray.length();
            String failedScreenShots = "";
        
            for (int i = 0; i < len; i++) {
                MoreApp moreApp = new MoreApp();
                JSONObject jo = (JSONObject) jArray.get(i);

                // Tries the keys screenshot0 up to screenshot(n-1), where n is the object's total
                // key count. For example, an object with 12 keys, two of them screenshot0 and
                // screenshot1, adds two screenshots and records screenshot2 through screenshot11
                // as failed.
                for(int j = 0 ; j < jo.length(); j++) {
                    try {
                        moreApp.addScreenshot(jo.get("screenshot"+j).toString());
                    }catch(JSONException e) {
                        // Failed keys are gathered into one string and logged together after the
                        // loop, instead of once per key.
                        failedScreenShots += " <screenshots"+j+">";
                    }
                }
                
                if (!failedScreenShots.equals("")) {
                    PhunLog.d("PRAISE_PHUNPROMO","Cannot retreive JSON CrossPromo MoreApps screenshots:");
                    PhunLog.d("PRAISE_PHUNPROMO",failedScreenShots);
                }
                
                // All nine fields are required. Any missing key throws JSONException before add,
                // so that app is left out and the loop goes on to the next element.
                try {
                    moreApp.setOrder(Integer.parseInt(jo.get("order").toString()));
                    moreApp.setAppName(jo.get("name").toString());
                    moreApp.setCompany(jo.get("company").toString());
                    moreApp.setPrice(jo.get("price").toString());
                    moreApp.setDescription(jo.get("description").toString());
                    moreApp.setAppPackage(jo.get("package").toString());
                    moreApp.setIconUrl(jo.get("thumbnail").toString());
                    moreApp.setLastSynced(jo.get("last_synced").toString());
                    moreApp.setMarketUrl(jo.get("callURL").toString());
                    moreAppList.add(moreApp);
                }catch(JSONException e) {
                    PhunLog.d("PRAISE_PHUNPROMO", "ParseAPIs[getAppListFromAPI]: Cannot retreive JSON CrossPromo MoreApps. " + e.getMessage());
                }
                
                
            }
        } catch (JSONException e) {
            // If the top-level array cannot be parsed, the result is null, the same as a failed
            // fetch, so the fragment shows the error view with retry.
            PhunLog.d("PRAISE_PHUNPROMO", "ParseAPIs[getAppListFromAPI]: Cannot retreive JSON CrossPromo MoreApps. " + e.getMessage());
            moreAppList = null;
        }

        return moreAppList;
    }

    public String getJSONUrl(
            String packageName, PackageManager pm, Context context) {
        
        String result = null;

        // The server URL is looked up only when a config manager instance is available.
        final PRAISEConfigManager cm = PRAISEConfigManager.getConfigManager();
        if (cm != null) {
            
            final CrossPromoServerManager cpsm = new CrossPromoServerManager();
            String crossPromoServer = cpsm.getCrossPromoServerUrl();
            if (crossPromoServer != null) {
                PhunCache cache = PhunCache.getCache(context);
                // The response goes through the app's cache, so a previously fetched list may be
                // returned without a new network request.
                result = cache.phunCacheHttpGet(crossPromoServer);
            }
        }
        
        return result;
    }
}
