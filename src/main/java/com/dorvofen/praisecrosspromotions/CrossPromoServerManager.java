package com.dorvofen.praisecrosspromotions;

import com.dorvofen.praisecore.common.PhunLog;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default source of the cross promotion server address. getCrossPromoServerUrl is public and
 * non-final, so a subclass can supply the address another way.
 */
public class CrossPromoServerManager {
	
	public boolean hasAboutFacebookUrl(){
		return false;
	}
		
	public JSONObject getServerJsonConfig(){
	    return PRAISEConfigManager.getConfigManager().getConfigJSON();
	}
	
    public String getCrossPromoServerUrl(){
    	//if you want to retrieve your cross promotion server from different module, you can overwrite this method in your own CrossPromoServerManager class.
    	return getServicesCrossPromotionServerUrl();
    }

	private String getServicesCrossPromotionServerUrl() {
		String servicesCrossPromoServer = null;
		try {
			// getServerJsonConfig is called twice. A null config skips the lookup and the method
			// returns null.
			if (getServerJsonConfig() != null) {
				// try services module root
				servicesCrossPromoServer = getServerJsonConfig().getJSONObject("services").getString(
						"crossPromotionsServer");
			}
		} catch (JSONException e) {
			// A missing "services" object or "crossPromotionsServer" key is only logged at debug
			// level. The caller then receives null, so callers must handle a null URL.
			PhunLog.d("PRAISE", "JSONManager[getServicesCrossPromotionServerUrl] exception:"+e.toString());
		}
		return servicesCrossPromoServer;
	}

}
