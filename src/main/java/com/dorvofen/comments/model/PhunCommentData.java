/*
 * Represents one comment and its author, and lets both travel in a Parcel. copy overwrites this
 * comment's fields from another and writes the author fields into the existing author object
 * rather than sharing it.
 */
package com.dorvofen.comments.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhunCommentData implements Parcelable  {

	public String id;
	public String comment;
	public String date;
	public int likes;
	public int dislikes;
	public PhunCommentAuthor author;
	
	public PhunCommentData() {
		// The author is created here so copy can write into it; a comment read from a Parcel
		// instead gets whatever readParcelable returns.
		this.author = new PhunCommentAuthor();
	}

	/**
	 * Throws NullPointerException if item or its author is null, or if this comment's author has
	 * been set to null.
	 */
	public void copy( PhunCommentData item ) {
		this.id = item.id;
		this.comment = item.comment;
		this.date = item.date;
		this.likes = item.likes;
		this.dislikes = item.dislikes;
		this.author.id = item.author.id;
		this.author.name = item.author.name;
		this.author.thumbnailURL = item.author.thumbnailURL;
	}
	
	public static class PhunCommentAuthor implements Parcelable {
		public String id;
		public String name;
		public String thumbnailURL;
        
        public static Parcelable.Creator<PhunCommentAuthor> CREATOR = new Parcelable.Creator<PhunCommentAuthor>() {
            @Override
            public PhunCommentAuthor createFromParcel(Parcel source) {
                PhunCommentAuthor item = new PhunCommentAuthor();
                
                item.id = source.readString();
                item.name = source.readString();
                item.thumbnailURL = source.readString();

                return item;
            }

            @Override
            public PhunCommentAuthor[] newArray( int size ) {
                return new PhunCommentAuthor[size];
            }
        };
        
        public boolean isValid() {
            // A thumbnail URL is not required for an author to count as valid.
            return id != null && name != null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.thumbnailURL);
        }

        @Override
        public int describeContents() {
            return 0;
        }
	};
    
    public static Parcelable.Creator<PhunCommentData> CREATOR = new Parcelable.Creator<PhunCommentData>() {
        @Override
        public PhunCommentData createFromParcel(Parcel source) {
            PhunCommentData item = new PhunCommentData();
            
            // Order must match writeToParcel: three strings, two ints, then the author.
            item.id = source.readString();
            item.comment = source.readString();
            item.date = source.readString();
            item.likes = source.readInt();
            item.dislikes = source.readInt();
            item.author = source.readParcelable(PhunCommentAuthor.class.getClassLoader());
            
            return item;
        }

        @Override
        public PhunCommentData[] newArray( int size ) {
            return new PhunCommentData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.comment);
        dest.writeString(this.date);
        dest.writeInt(this.likes);
        dest.writeInt(this.dislikes);
        // writeParcelable records the author's class name, and readParcelable uses the given class
        // loader to find its CREATOR.
        dest.writeParcelable(this.author, flags);
    }

    @Override
    public int describeContents() { return 0; }
}
