/*
 * Holds the content of one detail screen and moves it through a Parcel: title, author, date, media
 * URLs, description, share link and a list of MultimediaListData entries. getFacebookData copies
 * the title, image, description and share link into a FacebookPostData for sharing. shouldUpdate
 * compares the time since lastUpdated with ttl to decide whether the data is stale.
 */
package com.obmenix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.comments.model.FacebookData.FacebookPostData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailData implements Parcelable {
	private final List<MultimediaListData> mItems = new ArrayList<MultimediaListData> ();
	public String title;
	public String author;
	public String date;

	/*
	 * This is used for sharing
	 */
	public String shareLink;
	public String mType;
	public String mImageURL;
	public String mDescription;
	public String mVideoURL;
	public String mFullResImageURL;
	
	public String configURL;

	public List<MultimediaListData> getItems () {
		return mItems;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when index is negative or not below getListCount().
	 */
	public MultimediaListData getListItem (int index) {
		return mItems.get(index);
	}
	
	public void addListItems (List<MultimediaListData> multimediaItems) {
		mItems.addAll(multimediaItems);
	}
	
	public void addListItem (MultimediaListData multimediaItem) {
		mItems.add(multimediaItem);
	}
	
	public int getListCount () {
		return mItems.size();
	}
	
	public FacebookPostData getFacebookData () {
		FacebookPostData data = new FacebookPostData();
		data.title = this.title;
		data.iconURL = this.mImageURL;
		data.description = this.mDescription;
		data.link = this.shareLink;

		return data;
	}
	
	/*
	 * Used to decide when the data should be refreshed.
	 */
	public long lastUpdated;
	/**
	 * lastUpdated and ttl both default to 0. By shouldUpdate's test, a new object is therefore
	 * stale as soon as any time has passed since the epoch.
	 */
	public long ttl;
	
	/*
	 * This part is for parcelable
	 */
	public static Parcelable.Creator<DetailData> CREATOR = new Parcelable.Creator<DetailData> () {
		public DetailData createFromParcel (Parcel in) {
			DetailData data = new DetailData();
			data.title = in.readString();
			data.author = in.readString();
			data.date = in.readString();
			
			// writeParcelableArray stores each element's class name, so the class loader is needed
			// to recreate the MultimediaListData entries.
			Parcelable[] parcelables = in.readParcelableArray(MultimediaListData.class.getClassLoader());
			for (Parcelable p : parcelables) {
				MultimediaListData listData = (MultimediaListData) p;
				data.mItems.add(listData);
			}
			
			data.lastUpdated = in.readLong();
			data.ttl = in.readLong();
			data.shareLink = in.readString();
			data.mType = in.readString();
			data.mImageURL = in.readString();
			data.mDescription = in.readString();
			data.mVideoURL = in.readString();
			data.mFullResImageURL = in.readString();
			data.configURL = in.readString();

			return data;
		}

		public DetailData[] newArray (int size) {
			return new DetailData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.author);
		dest.writeString(this.date);
		
		// Copies the list into an array because writeParcelableArray takes an array; the reading
		// side must follow the same field order.
		MultimediaListData[] listData = new MultimediaListData[this.mItems.size()];
		for (int i = 0; i < this.mItems.size(); ++i) {
			listData[i] = this.mItems.get(i);
		}
		dest.writeParcelableArray(listData, flags);
		
		dest.writeLong(this.lastUpdated);
		dest.writeLong(this.ttl);
		dest.writeString(this.shareLink);
		dest.writeString(this.mType);
		dest.writeString(this.mImageURL);
		dest.writeString(this.mDescription);
		dest.writeString(this.mVideoURL);
		dest.writeString(this.mFullResImageURL);
		dest.writeString(this.configURL);

	}
	
	/**
	 * Returns true only when lastUpdated is not negative and more than ttl milliseconds have
	 * passed. For example, lastUpdated 1,000 and ttl 60,000 at time 70,000 give 69,000 elapsed, so
	 * the result is true.
	 */
	public boolean shouldUpdate () {
		if (lastUpdated >= 0) {
			Date now = new Date();
			
			long elapsed = now.getTime() - lastUpdated;
			if (elapsed > ttl) {
				return true;
			}
		}
		
		return false;
	}
}
