/*
 * Identifies the content a comment thread belongs to. It is built from a content ID and an
 * optional type, keeps both along with a value from PhunCommentHelper.toMD5, and can be passed
 * through a Parcel.
 */
package com.dorvofen.comments.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.comments.utility.PhunCommentHelper;

public class PhunCommentConfig implements Parcelable {
    /**
     * Reads the three strings in the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    public static Parcelable.Creator<PhunCommentConfig> CREATOR = new Parcelable.Creator<PhunCommentConfig>() {
        @Override
        public PhunCommentConfig createFromParcel(Parcel source) {
            PhunCommentConfig item = new PhunCommentConfig();
            
            item.mContentID = source.readString();
            item.mContentType = source.readString();
            item.mMD5String = source.readString();

            return item;
        }

        @Override
        public PhunCommentConfig[] newArray( int size ) {
            return new PhunCommentConfig[size];
        }
    };
    
	private String mContentID;
    private String mContentType;
	private String mMD5String;
    
    /**
     * The two-argument form passes a null content type.
     */
    public static PhunCommentConfig getInstance(Context context, String contentID) {
        return getInstance(context, contentID, null);
    }
	
	public static PhunCommentConfig getInstance(Context context, String contentID, String contentType) {
		PhunCommentConfig config = new PhunCommentConfig();
		
		config.setContentID(context, contentID, contentType);
		
		return config;
	}

	/**
	 * Returns the toMD5 value, not the raw ID, so that value is what reaches the API as the
	 * content ID.
	 */
	public String getContentID() {
		return this.mMD5String;
	}
	
	/**
	 * Stores the content ID and type and builds the hashed content ID from them.
	 * @param context
	 * @param baseName
	 * @param contentType
	 */
	private void setContentID(Context context, String baseName, String contentType) {
	    this.mContentID = baseName;
	    this.mContentType = contentType;
		this.mMD5String = PhunCommentHelper.toMD5(context, baseName, contentType);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the raw ID, type and hashed value, so a config rebuilt from a Parcel needs no
        // context to recompute the hash.
        dest.writeString(this.mContentID);
        dest.writeString(this.mContentType);
        dest.writeString(this.mMD5String);
    }

    @Override
    public int describeContents() { return 0; }
}
