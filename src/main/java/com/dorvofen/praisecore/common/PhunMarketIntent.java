package com.dorvofen.praisecore.common;

import android.content.Intent;
import android.net.Uri;

import com.dorvofen.praisecore.configmanager.AppConfigValues;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;

public class PhunMarketIntent extends Intent {

	public PhunMarketIntent(String logTag) {
		super(Intent.ACTION_VIEW);
		
		if (PRAISEConfigManager.getConfigManager() != null)
		{
			// use the setting for store url, if it exists
			String storeUrlValue = new AppConfigValues().getStoreUrl();
			
			if (storeUrlValue != null && storeUrlValue.length() > 0)
			{
				setData(Uri.parse(storeUrlValue));
			}
			else
			{
				// no url set--fall back to the generic market:// url
				setData(Uri.parse("market://details"));
				PhunLog.w(logTag,  "Cannot retrieve store url. Redirecting to Google Play.");
			}
		}
		else
		{
			// no config values at all--fall back to the generic market:// url
			setData(Uri.parse("market://details"));
			PhunLog.w(logTag,  "Cannot launch store url. PRAISEConfigManager is null");
		}
	}
	
	/**
	 * Opens the given URL as is, with no config lookup. logTag is not used here.
	 */
	public PhunMarketIntent(String logTag, String appShareUrl) {
		super(Intent.ACTION_VIEW);
		
		setData(Uri.parse(appShareUrl));
	}
}
