/*
 * Describes one configured section, including its title, URL, icon, navigation mode, current
 * navigation stage and search flag, and can be sent through a Parcel. Icon strings become
 * IconTypes, whose shared static counters give each successive news, photos or videos item the
 * next icon version, so items of one kind get varied icons in the order they are parsed. Section
 * strings become SectionType values, and a type's start index resets the navigation stage.
 */
package com.obmenix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obmenix.android.R;

public class ConfigItem implements Parcelable {
	public String section;
	public String title;
	public String configURL;
	private IconTypes mIconType = IconTypes.UNKNOWN;
	private int mIconVersion;
	private SectionType mSectionType = SectionType.DEFAULT;
	/**
	 * Starts from the default section type's start index, which is 0; this works because
	 * mSectionType is declared and set first.
	 */
	private int mCurrentNavStage = mSectionType.getStartIndex();
	private boolean mIsSearch;
	
	public int getIcon () {
		return mIconType.getIcon(mIconVersion);
	}
	
	public int getMoreIcon () {
		return mIconType.getMoreIcon();
	}
	
	/**
	 * IconTypes.type advances that kind's shared counter, and the counter's new value becomes this
	 * item's version; after a reset, the first "news" item gets version 0 and the second gets 1.
	 */
	public void setIconType (String type) {
		mIconType = IconTypes.type(type);
		mIconVersion = mIconType.getCurrentVersion();
	}
	
	public SectionType getSectionType () {
		return mSectionType;
	}
	
	/**
	 * Changing the section type always resets the navigation stage to that type's start index and
	 * discards any stage set earlier.
	 */
	public void setSectionType (SectionType type) {
		mSectionType = type;
		mCurrentNavStage = mSectionType.getStartIndex();
	}
	
	public void setSectionType (String type) {
		mSectionType = SectionType.type(type);
		mCurrentNavStage = mSectionType.getStartIndex();
	}
	
	public int getCurrentNavStage () {
		return mCurrentNavStage;
	}
	
	public void setCurrentNavStage (int index) {
		mCurrentNavStage = index;
	}
	
	public boolean getIsSearch () {
		return mIsSearch;
	}
	
	public void setIsSearch (boolean isSearchView) {
		mIsSearch = isSearchView;
	}
	
	public enum IconTypes {
		FEATURED (0),
		NEWS (1),
		PHOTOS (2),
		VIDEO (3),
		UNKNOWN (4);
		
		private int mType;
		/**
		 * The counters start at -1, so the first match moves them to 0. They are static and shared
		 * by every item, and they keep counting until resetVersionCounts is called.
		 */
		private static int mNewsCount = -1;
    	private static int mPhotoCount = -1;
    	private static int mVideoCount = -1;

    	private IconTypes (int x) {
    		mType = x;
    	}

    	public String getType () {
    		String type = "unknown";
    		
    		switch (mType) {
    			case 0:
    				type = "featured";
    				break;
    			case 1:
    				type = "news";
    				break;
    			case 2:
    				type = "photos";
    				break;
    			case 3:
    				type = "videos";
    				break;
    		}
    		
    		return type;
    	}
    	
    	/**
    	 * FEATURED always reports version 1 and UNKNOWN reports 0; the other kinds report how many
    	 * items of that kind have been matched, minus one.
    	 */
    	public int getCurrentVersion () {
    		int version = 0;
    		
    		switch (mType) {
    			case 0:
    				version = 1;
    				break;
    			case 1:
    				version = mNewsCount;
    				break;
    			case 2:
    				version = mPhotoCount;
    				break;
    			case 3:
    				version = mVideoCount;
    				break;
    		}
    		
    		return version;
    	}
    	
    	public int getMaxNewsVersion () {
    		return mNewsCount;
    	}
    	
    	public int getMaxPhotoVersion () {
    		return mPhotoCount;
    	}
    	
    	public int getMaxVideoVersion () {
    		return mVideoCount;
    	}
    	
    	public static void resetVersionCounts () {
    		mNewsCount = -1;
    		mPhotoCount = -1;
    		mVideoCount = -1;
    	}
    	
    	/**
    	 * Only versions 0 to 2 have images for news, photos and videos; any other version, such as
    	 * 3 for a fourth news item, leaves the result at 0. UNKNOWN falls to the default branch
    	 * and gets the more icon.
    	 */
    	public int getIcon (int version) {
    		int icon = 0;
    		
    		switch (mType) {
    			case 0:
    				icon = R.drawable.dm002_shared_icon_featured;
    				break;
    			case 1:
    				switch (version) {
	    				case 0:
	    					icon = R.drawable.dm002_shared_icon_articles1;
	    					break;
	    				case 1:
	    					icon = R.drawable.dm002_shared_icon_articles2;
	    					break;
	    				case 2:
	    					icon = R.drawable.dm002_shared_icon_articles3;
	    					break;
    				}
    				break;
    			case 2:
    				switch (version) {
    					case 0:
    						icon = R.drawable.dm002_shared_icon_photos1;
    						break;
    					case 1:
    						icon = R.drawable.dm002_shared_icon_photos2;
    						break;
    					case 2:
    						icon = R.drawable.dm002_shared_icon_photos3;
    						break;
    				}
    				break;
    			case 3:
    				switch (version) {
						case 0:
							icon = R.drawable.dm002_shared_icon_videos1;
							break;
						case 1:
							icon = R.drawable.dm002_shared_icon_videos2;
							break;
						case 2:
							icon = R.drawable.dm002_shared_icon_videos3;
							break;
    				}
    				break;
    			default:
    				icon = getMoreIcon();
    				break;
    		}
    		
    		return icon;
    	}
    	
    	public int getMoreIcon () {
    		return R.drawable.dm002_shared_icon_more;
    	}
    	
    	/**
    	 * Matches case-insensitively against each constant's string form, so "News" gives NEWS; a
    	 * null or unmatched string gives UNKNOWN without touching the counters.
    	 */
    	public static IconTypes type (String type) {
    		for (IconTypes iconTypes : IconTypes.values()) {
    			String typeName = iconTypes.getType();
    			if (typeName.equalsIgnoreCase(type)) {
	    			switch (iconTypes) {
						case NEWS:
							mNewsCount++;
							break;
						case PHOTOS:
							mPhotoCount++;
							break;
						case VIDEO:
							mVideoCount++;
							break;
	    			}
    				
    				return iconTypes;
    			}
    		}
    		
    		return UNKNOWN;
    	}
	}
	
	public enum SectionType {
		DEFAULT (0),
		MULTI_NAV_3 (1),
		MULTI_NAV_4 (2);
		
    	private int mType;

    	private SectionType (int type) {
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
    				
    			case 2:
    				result = "4StageNavA-Z";
    				break;
    		}
    		
    		return result;
    	}
    	
    	public int getStartIndex () {
    		int result = 0;
    		switch (mType) {
    			case 1:
    				result = 1;
    				break;
    				
    			case 2:
    				result = 2;
    				break;
    		}
    		
    		return result;
    	}
    	
    	/**
    	 * The comparison is case-sensitive. Null, empty input and any string that matches no known
    	 * form, such as "3stagenav", give DEFAULT.
    	 */
    	public static SectionType type (String type) {
    		if (type == null || type.equals("")) {
    			return SectionType.DEFAULT;
    		}

    		for (SectionType sectionType : SectionType.values()) {
    			if (sectionType.getStringType().equals(type)) {
    				return sectionType;
    			}
    		}
    		
    		return SectionType.DEFAULT;
    	}
	}
	
	
	/*
	 * Parcel part
	 */
	public static Parcelable.Creator<ConfigItem> CREATOR = new Parcelable.Creator<ConfigItem> () {
		public ConfigItem[] newArray (int size) {
			return new ConfigItem[size];
		}

		// Reads in the same order writeToParcel writes. IconTypes.type here also advances the
		// shared counters, but the parceled version then replaces the computed one.
		public ConfigItem createFromParcel (Parcel in) {
			String section = in.readString();
			String title = in.readString();
			String configURL = in.readString();
			String iconType = in.readString();
			int iconVersion = in.readInt();
			String sectionType = in.readString();
			boolean isSearch = in.readInt() == 1;
			int navStage = in.readInt();

			ConfigItem item = new ConfigItem();
			item.section = section;
			item.title = title;
			item.configURL = configURL;
			item.mIconType = IconTypes.type(iconType);
			item.mIconVersion = iconVersion;
			item.mSectionType = SectionType.type(sectionType);
			item.mIsSearch = isSearch;
			// The saved stage is restored after the section type is assigned directly, so the
			// start-index reset in setSectionType does not overwrite it.
			item.setCurrentNavStage(navStage);

			return item;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String section = this.section;
		String title = this.title;
		String configURL = this.configURL;
		String iconType = this.mIconType.getType();
		int iconVersion = this.mIconVersion;
		String sectionType = this.mSectionType.getStringType();
		// The boolean travels as 1 or 0 and both enums as their string forms, which the reading
		// side maps back.
		int isSearch = this.mIsSearch ? 1 : 0;
		int navStage = this.mCurrentNavStage;

		dest.writeString(section);
		dest.writeString(title);
		dest.writeString(configURL);
		dest.writeString(iconType);
		dest.writeInt(iconVersion);
		dest.writeString(sectionType);
		dest.writeInt(isSearch);
		dest.writeInt(navStage);
	}
}
