/*
 * Holds the app configuration and moves it between components as a Parcel: name, accent color,
 * search settings, theme option, ad and analytics keys, and an ordered list of ConfigItem
 * sections. writeToParcel and CREATOR handle the fields in one fixed order. The two enums turn int
 * codes and strings back into constants, and any unknown value falls back to a default.
 */
package com.obmenix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ConfigData implements Parcelable {
	private final List<ConfigItem> mItems = new ArrayList<ConfigItem> ();
	public String appName;
	public String accentColorValue;
	public String searchURL;
	public SearchType searchType = SearchType.DEFAULT;
	public AppType type;
	
	//Ads ID
	public String adMarvelPartnerID;
	public String adMarvelSiteID;
	public String flurryAPIKey;
	
	//Session M API Key
	public String sessionMAPIKey;
	
	/*This is the theme switch.
	 * Anything other than option 2 is treated as option 1.
	 */
	public enum AppType {
		OPTION1(1),
		OPTION2(2);
		
    	private int value_;

    	private AppType (int x) {
    		value_ = x;
    	}

    	public int getValue () {
    		return value_;
    	}

    	public void setValue (int x) {
    		value_ = x;
    	}
    	
    	/**
    	 * Maps a parceled code back to a theme: 2 gives OPTION2, and any other number, such as 0
    	 * or 3, gives OPTION1.
    	 */
    	public static AppType type (int x) {
    		switch (x) {
    			case 2:
    				return OPTION2;
    			default:
    				return OPTION1;
    		}
    	}
	}
	
	/**
	 * Returns null instead of throwing when index is negative or not below the item count; with
	 * three items, index 3 gives null.
	 */
	public ConfigItem getConfigItem (int index) {
		return (index >= 0 && index < getConfigCount()) ? mItems.get(index) : null;
	}
	
	/**
	 * Returns the backing list itself, so changes made through it alter this config.
	 */
	public List<ConfigItem> getConfigItems () {
		return mItems;
	}
	
	public void addItem (ConfigItem item) {
		mItems.add(item);
	}
	
	public int getConfigCount () {
		return mItems.size();
	}
	
	public enum SearchType {
		DEFAULT (0),
		MULTI_NAV_3 (1);
		
    	private int mType;

    	private SearchType (int type) {
    		mType = type;
    	}

    	public int getType () {
    		return mType;
    	}
    	
    	private String getStringType () {
    		String result = "default";
    		switch (mType) {
    			case 1:
    				result = "3StageNav";
    				break;
    		}
    		
    		return result;
    	}
    	
    	public int getStartIndex () {
    		int result = 0;
    		switch (mType) {
    			case 1:
    				result = 2;
    				break;
    				
    			case 2:
    				result = 3;
    				break;
    		}
    		
    		return result;
    	}
    	
    	/**
    	 * Compares the input with each constant's string form; a null or unmatched string gives
    	 * DEFAULT.
    	 */
    	public static SearchType typeFromString (String type) {
    		for (SearchType searchType : SearchType.values()) {
    			if (searchType.getStringType().equals(type)) {
    				return searchType;
    			}
    		}
    		
    		return SearchType.DEFAULT;
    	}
    	
    	public static SearchType type (int type) {
    		SearchType result = DEFAULT;
    		switch (type) {
    			case 1:
    				result = MULTI_NAV_3;
    				break;
    		}
    		
    		return result;
    	}
	}
	
	/*
	 * Parcel part
	 */
	public static Parcelable.Creator<ConfigData> CREATOR = new Parcelable.Creator<ConfigData> () {
		// Reads the fields in exactly the order writeToParcel wrote them; a read or write out of
		// step shifts every later value.
		public ConfigData createFromParcel (Parcel in) {
			ConfigData configData = new ConfigData();
			configData.appName = in.readString();
			in.readTypedList(configData.mItems, 
					ConfigItem.CREATOR);
			configData.accentColorValue = in.readString();
			configData.searchURL = in.readString();
			// Enum values travel as their int codes and are rebuilt here, so an unknown code
			// becomes DEFAULT or OPTION1.
			configData.searchType = SearchType.type(in.readInt());
			configData.type = AppType.type(in.readInt());
			configData.adMarvelPartnerID = in.readString();
			configData.adMarvelSiteID = in.readString();
			configData.flurryAPIKey = in.readString();
			configData.sessionMAPIKey = in.readString();
			return configData;
		}

		public ConfigData[] newArray (int size) {
			return new ConfigData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.appName);
		dest.writeTypedList(this.mItems);
		dest.writeString(this.accentColorValue);
		dest.writeString(this.searchURL);
		dest.writeInt(this.searchType.getType());
		// type has no default value, so it must be set before this object is written.
		dest.writeInt(this.type.getValue());
		dest.writeString(this.adMarvelPartnerID);
		dest.writeString(this.adMarvelSiteID);
		dest.writeString(this.flurryAPIKey);
		dest.writeString(this.sessionMAPIKey);
	}
}
