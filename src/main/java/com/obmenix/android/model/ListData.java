/*
 * Holds one list entry: title, type, config URL, thumbnail URL and description. equals and
 * hashCode compare by value over all five fields, and the Parcel code writes and reads them in the
 * same order.
 */
package com.obmenix.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ListData implements Parcelable {
	private static final String DEFAULT_ITEM_TYPE = "Article";
	
	/**
	 * Starts at 19 and folds in each field's hash as 31 * result + hash, with 0 for null. equals
	 * compares the same fields, so equal objects hash alike. The fields are public and mutable, so
	 * changing one after the object is placed in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode () {
		int prime = 31;
		int result = 19;

		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((configURL == null) ? 0 : configURL.hashCode());
		result = prime * result + ((thumbnailURL == null) ? 0 : thumbnailURL.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		
		return result;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean equal = false;
		// Requires exactly the same class, so an instance never equals an instance of a subclass;
		// TextUtils.equals treats two nulls as equal.
		if (object != null && this.getClass().equals(object.getClass())) {
			ListData compare = (ListData) object;
			equal = 
					TextUtils.equals(compare.title, this.title) &&
					TextUtils.equals(compare.type, this.type) &&
					TextUtils.equals(compare.configURL, this.configURL) &&
					TextUtils.equals(compare.thumbnailURL, this.thumbnailURL) &&
					TextUtils.equals(compare.description, this.description);
		}
		
		return equal;
	}
	
	public String title;
	public String type = DEFAULT_ITEM_TYPE;
	public String configURL;
	
	public String thumbnailURL;
	public String description;
	
	/*
	 * This part is for parcelable
	 */
	public static Parcelable.Creator<ListData> CREATOR = new Parcelable.Creator<ListData> () {
		public ListData createFromParcel (Parcel in) {
			ListData data = new ListData();
			data.title = in.readString();
			data.type = in.readString();
			data.configURL = in.readString();
			data.thumbnailURL = in.readString();
			data.description = in.readString();

			return data;
		}

		public ListData[] newArray (int size) {
			return new ListData[size];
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
		dest.writeString(this.configURL);
		dest.writeString(this.thumbnailURL);
		dest.writeString(this.description);
	}
}
