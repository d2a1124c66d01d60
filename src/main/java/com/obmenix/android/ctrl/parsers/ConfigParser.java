package com.obmenix.android.ctrl.parsers;

import android.os.AsyncTask;

import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.model.ConfigData;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.utility.Utility;

import java.util.EventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON response from the given API URL into 
 * {@link ConfigData}.  This class is thread-safe.
 */
public class ConfigParser {
	/** Listener to handle results from the {@link ConfigParser} */
	public interface OnConfigParseListener extends EventListener {
		public void onParseFinished(ConfigData data);
	}
	
	private interface Keys {
		String BASE_NAME = "configJSON";
		String TYPE = "androidType";
		String APP_NAME = "appName";
		String ACCENT_COLOR = "accentColor";
		String FLURRY_API_KEY = "flurryAPIKeyAndroid";
		String SESSION_M_API_KEY = "sessionMAppIDAndroid";
		String SEARCH_URL = "searchURL";
		String SEARCH_TYPE = "searchType";
		String ADMARVEL_PARTNERID = "adMarvelPartnerID";
		String ADMARVEL_SITEID = "adMarvelSiteIDs";
		String SITEID_TYPE = "android";
		String TABS = "tabs";
		String TITLE = "title";
		String CONFIG_URL = "configUrl";
		String ICON_TYPE = "iconType";
		String SECTION_TYPE = "sectionType";
	}
	
	private static class ParseConfigAsyncTask extends AsyncTask<Void, Void, ConfigData> {
		private final String mURL;
		private final OnConfigParseListener mListener;
		
		public ParseConfigAsyncTask(String configURL, OnConfigParseListener listener) {
			mURL = configURL;
			mListener = listener;
		}

		@Override
		protected ConfigData doInBackground(Void... params) {
			// Parsing runs before caching, so the raw response is cached even when parsing yields
			// null.
			final String response = Utility.readStreamFromURL(mURL);
			final ConfigData data = parseResponse(response);
			Cacher.cacheConfigResponse(response);
			return data;
		}
		
		@Override
		protected void onPostExecute(ConfigData result) {
			if (mListener != null) {
				mListener.onParseFinished(result);
			}
		}
	}
	
	/**
	 * Parses the given API URL into a new {@link ConfigData} object.
	 * This executes asynchronously via {@link AsyncTask} and will notify
	 * the listener when parsing has finished.
	 * @param configURL
	 * @param listener Can be null.
	 */
	public static void parseConfig(final String configURL, final OnConfigParseListener listener) {
		final AsyncTask<Void, Void, ConfigData> task = new ParseConfigAsyncTask(configURL, listener);
		task.execute();
	}
	
	/**
	 * Parses the given JSON response into a new {@link ConfigData} object.
	 * This executes synchronously and will return the new object.
	 * @param response
	 * @return {@link ConfigData} object, or null if
	 * unsuccessful.
	 */
	public static ConfigData parseResponse(final String response) {
		if (response == null) {
			return null;
		}
		
		ConfigData data = null;
		try {
			// A missing "configJSON" object or "tabs" array throws and leaves data null.
			final JSONObject jsonObject = new JSONObject(response).getJSONObject(Keys.BASE_NAME);
			final int type = getJSONInt(jsonObject, Keys.TYPE);
			final JSONArray tabs = jsonObject.getJSONArray(Keys.TABS);
			
			data = new ConfigData();
			// Any value other than 1, including a missing key read as 0, selects OPTION2.
			data.type = (type != 1) ? ConfigData.AppType.OPTION2 : ConfigData.AppType.OPTION1;
			data.appName = getJSONString(jsonObject, Keys.APP_NAME);
			data.accentColorValue = getJSONString(jsonObject, Keys.ACCENT_COLOR);
			data.searchURL = getJSONString(jsonObject, Keys.SEARCH_URL);
			data.searchType = ConfigData.SearchType.typeFromString(getJSONString(jsonObject, Keys.SEARCH_TYPE));
			data.adMarvelPartnerID = getJSONString(jsonObject, Keys.ADMARVEL_PARTNERID);
			data.flurryAPIKey = getJSONString(jsonObject, Keys.FLURRY_API_KEY);
			if (Utility.allowSessionM()) {
				data.sessionMAPIKey = getJSONString(jsonObject, Keys.SESSION_M_API_KEY);
				// An empty key is treated as no key
				if (data.sessionMAPIKey != null && data.sessionMAPIKey.equals("")) {
					data.sessionMAPIKey = null;
				}
			}
			// The site ID object is optional; its absence is logged and leaves adMarvelSiteID
			// unset without discarding the rest of the config.
			try {
				data.adMarvelSiteID = getJSONString(
						jsonObject.getJSONObject(Keys.ADMARVEL_SITEID), Keys.SITEID_TYPE);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Counts are reset before the tabs are read so each parse starts its version counts
			// from zero.
			ConfigItem.IconTypes.resetVersionCounts();
			for (int i = 0; i < tabs.length(); i++) {
				final JSONObject tabObject = tabs.getJSONObject(i);
				
				ConfigItem item = new ConfigItem();
				item.title = getJSONString(tabObject, Keys.TITLE);
				item.configURL = getJSONString(tabObject, Keys.CONFIG_URL);
				item.setIconType(getJSONString(tabObject, Keys.ICON_TYPE));
				item.setSectionType(getJSONString(tabObject, Keys.SECTION_TYPE));
				
				data.addItem(item);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	// Returns null instead of throwing an exception, if the key does not exist.
	private static String getJSONString(final JSONObject origObj, final String key) {
		// A value of another JSON type is coerced to its string form by getString rather than
		// treated as missing.
		String ret = null;
		try {
			ret = origObj.getString(key);
		}
		catch (JSONException e) {
			// Do nothing
		}
		return ret;
	}
	
	// Returns 0 instead of throwing an exception, if the key does not exist.
	private static int getJSONInt(final JSONObject origObj, final String key) {
		int ret = 0;
		try {
			ret = origObj.getInt(key);
		}
		catch (JSONException e) {
			//Do nothing
		}
		return ret;
	}
}
