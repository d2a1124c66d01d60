/*
 * Groups configuration into plain public fields: version history, provisioning, app information,
 * social login, sharing and service URLs. The versions list and each section object are created up
 * front, so on a new instance none of them is null and each can be filled field by field.
 */
package com.obmenix.android.model;

import java.util.ArrayList;
import java.util.List;

public class PhunConfigData {
	public List<VersionsConfig> versions = new ArrayList<VersionsConfig> ();
	public ProvisioningConfig provisioning = new ProvisioningConfig();
	public InformationConfig information = new InformationConfig();
	public SocialConfig social = new SocialConfig();
	public SharekitConfig sharekit = new SharekitConfig();
	public ServicesConfig services = new ServicesConfig();
	
	public static class VersionsConfig {
		public String version;
		public int buildNumber;
		public long timestamp;
	}
	
	public static class ProvisioningConfig {
		public String appID;
		public String appKey;
		public String category1;
		public String category2;
		public String storeID;
	}
	
	public static class InformationConfig {
		public String name;
		public String company;
		public String platform;
		public String downloadURL;
		public String storeURL;
		public String websiteURL;
	}
	
	public static class SocialConfig {
		/**
		 * Created along with its parent, so social.facebook can be filled on a new instance
		 * without a null check.
		 */
		public FacebookConfig facebook = new FacebookConfig();
		
		public static class FacebookConfig {
			public boolean useWebViewer;
			public String apiKey;
			public String apiSecret;
			/**
			 * Unlike the section objects, this array stays null until it is assigned.
			 */
			public String[] permissions;
			public boolean autoLogin;
			public boolean displayTabbar;
			public boolean useLocalBtn;
			public String appID;
		}
	}
	
	public static class SharekitConfig {
		public String appInfo;
	}
	
	public static class ServicesConfig {
		public String cmsTestURL;
		public String cmsLiveURL;
		public String crossPromoURL;
		public String appID;
		public String appKey;
		public String cacheConfigURL;
		public String analyticsURL;
		public boolean forceUpgrade;
	}
}
