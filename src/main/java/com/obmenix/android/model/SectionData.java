/*
 * Holds the ListData entries of one section, a flag for more results and freshness data, and moves
 * them through a Parcel. shouldUpdate uses lastUpdated and ttl to decide when a refresh is due,
 * and merge takes newer freshness values from another instance.
 */
package com.obmenix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SectionData implements Parcelable {
	private final List<ListData> mItems = new ArrayList<ListData> ();
	public boolean hasMoreResults;
	
	/*
	 * Used to decide when the data should be refreshed.
	 */
	public long lastUpdated = -1;
	public long ttl = 60000; //Not -1 because it creates infinite update.
	
	public List<ListData> getItems () {
		return mItems;
	}
	
	public ListData getListItem (int index) {
		return mItems.get(index);
	}
	
	public void addListItems (List<ListData> items) {
		mItems.addAll(items);
	}
	
	public void addListItem (ListData item) {
		mItems.add(item);
	}
	
	public int getListCount () {
		return mItems.size();
	}
	
	/**
	 * Returns false while lastUpdated is negative, as it is by default. Otherwise it returns true
	 * once more than ttl ms have passed since lastUpdated; with ttl 60,000, data updated 61,000 ms
	 * ago is due.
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
	
	/*
	 * Under section data, we only want to update
	 * lastUpdated and ttl
	 */
	public void merge (SectionData sectionData) {
		// Negative incoming values are ignored: merging lastUpdated -1 and ttl 30,000 keeps the
		// current lastUpdated and takes the new ttl. A null argument changes nothing.
		if (sectionData != null) {
			lastUpdated = sectionData.lastUpdated >= 0 
					? sectionData.lastUpdated 
					: lastUpdated;
			
			ttl = sectionData.ttl >= 0 
					? sectionData.ttl 
					: ttl;
		}
	}
	
	/*
	 * This part is for parcel
	 */
	public static Parcelable.Creator<SectionData> CREATOR = new Parcelable.Creator<SectionData> () {
		public SectionData[] newArray (int size) {
			return new SectionData[size];
		}

		public SectionData createFromParcel (Parcel in) {
			SectionData sectionData = new SectionData();
			sectionData.lastUpdated = in.readLong();
			sectionData.ttl = in.readLong();
			// The freshness fields come first, then the flag as 1 or 0, then the items, in the
			// same order writeToParcel uses.
			sectionData.hasMoreResults = in.readInt() == 1;

			Parcelable[] parcelables = in.readParcelableArray(ListData.class.getClassLoader());
			for (Parcelable p : parcelables) {
				ListData data = (ListData) p;
				sectionData.mItems.add(data);
			}

			return sectionData;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.lastUpdated);
		dest.writeLong(this.ttl);
		dest.writeInt(hasMoreResults ? 1 : 0);

		ListData[] listData = new ListData[mItems.size()];
		for (int i = 0; i < mItems.size(); ++i) {
			listData[i] = mItems.get(i);
		}
		dest.writeParcelableArray(listData, flags);
	}
}
