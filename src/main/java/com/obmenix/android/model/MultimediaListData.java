/*
 * Holds one media entry for a detail screen: title, type, image, full-resolution image and video
 * URLs, and a description. It supports Parcel and has value-based equals and hashCode.
 */
package com.obmenix.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MultimediaListData implements Parcelable {
	private static final String DEFAULT_ITEM_TYPE = "Article";

	/**
	 * Combines title, type, image URL, video URL and description, starting from 11 with 31 *
	 * result + hash and 0 for null. fullResImageURL is left out of this and of equals, so two
	 * entries that differ only there are equal.
	 */
	@Override
	public int hashCode () {
		int prime = 31;
		int result = 11;

		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((imageURL == null) ? 0 : imageURL.hashCode());
		result = prime * result + ((videoURL == null) ? 0 : videoURL.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		
		return result;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean equal = false;
		// Requires exactly the same class, and TextUtils.equals treats two null fields as equal.
		if (object != null && this.getClass().equals(object.getClass())) {
			MultimediaListData compare = (MultimediaListData) object;
			equal = 
					TextUtils.equals(compare.title, this.title) &&
					TextUtils.equals(compare.type, this.type) &&
					TextUtils.equals(compare.imageURL, this.imageURL) &&
					TextUtils.equals(compare.videoURL, this.videoURL) &&
					TextUtils.equals(compare.description, this.description);
		}
		
		return equal;
	}
	
	public String title;
	public String type = DEFAULT_ITEM_TYPE;
	public String imageURL;
	public String videoURL;
	public String fullResImageURL;
	public String description;
	
	/*
	 * This part is for parcelable
	 */
	public static Parcelable.Creator<MultimediaListData> CREATOR = new Parcelable.Creator<MultimediaListData> () {
		// Reads fullResImageURL between imageURL and videoURL, in the order writeToParcel uses
		// rather than the order the fields are declared. The type read from the parcel replaces
		// the "Article" default.
		public MultimediaListData createFromParcel (Parcel in) {
			MultimediaListData data = new MultimediaListData();
			data.title = in.readString();
			data.type = in.readString();
			data.imageURL = in.readString();
			data.fullResImageURL = in.readString();
			data.videoURL = in.readString();
			data.description = in.readString();

			return data;
		}

		public MultimediaListData[] newArray (int size) {
			return new MultimediaListData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.type);
		dest.writeString(this.imageURL);
		dest.writeString(this.fullResImageURL);
		dest.writeString(this.videoURL);
		dest.writeString(this.description);
	}
}
