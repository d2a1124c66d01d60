/*
 * Wraps the extras Bundle of a push message: parseExtra copies five string values out by their
 * keys and keeps a copy of the whole bundle. Parceling writes only that raw bundle, and CREATOR
 * rebuilds an instance by parsing it again, so the typed fields travel through a Parcel only
 * inside the raw bundle. A null bundle leaves every field null.
 */
package com.dorvofen.alerts.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * @exclude
 * Represents a AlertExtra data object
 *
 */

public class PwAlertExtras implements Parcelable {

    /**
     * Bundle keys looked up by parseExtra, one for each string field below.
     */
    public static final String DATA_ALERT = "data.alert";
    public static final String DATA_COLLAPSEKEY = "data.collapseKey";
    public static final String COLLAPSEKEY = "collapse_key";
    public static final String FROM = "from";
    public static final String DATA_PID = "data.pid";

    private String mDataAlert;
    private String mDataCollapseKey;
    private String mCollapseKey;
    private String mFrom;
    private String mDataPID;

    private Bundle mRawBundle;

    public PwAlertExtras() {
    }

    public PwAlertExtras(Bundle rawBundle) {
        parseExtra(rawBundle);
    }

    /**
     * Can be called again on an existing instance: a non-null bundle overwrites every field, even
     * with null for absent keys, while a null bundle leaves the earlier values in place.
     */
    public void parseExtra(Bundle rawBundle) {
        if (rawBundle != null) {
            this.mDataAlert = rawBundle.getString(DATA_ALERT);
            this.mDataCollapseKey = rawBundle.getString(DATA_COLLAPSEKEY);
            this.mCollapseKey = rawBundle.getString(COLLAPSEKEY);
            this.mFrom = rawBundle.getString(FROM);
            this.mDataPID = rawBundle.getString(DATA_PID);
            // Keeps a separate Bundle, so later puts or removes on the caller's bundle don't
            // change what this object returns or writes to a parcel.
            this.mRawBundle = new Bundle(rawBundle);
        }
    }

    public String getAlertMessage() {
        return mDataAlert;
    }

    public String getDataCollapseKey() {
        return mDataCollapseKey;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getDataPID() {
        return mDataPID;
    }

    /**
     * Get the raw <code>Bundle</code> object that's received along with the
     * Google Push Notification Dictionary.
     * <p>
     * Kept this raw <code>Bundle</code> in case user need to parse extra as its
     * own logic
     * 
     * @return a <code>Bundle</code> which holds the Google Push Notification
     * dictionary
     */
    public Bundle getRawBundle() {
        return mRawBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PwAlertExtras> CREATOR = new Creator<PwAlertExtras>() {

        @Override
        public PwAlertExtras[] newArray(int size) {
            return new PwAlertExtras[size];
        }

        @Override
        public PwAlertExtras createFromParcel(Parcel source) {
            // If a null bundle was written, readBundle returns null and the new instance keeps
            // every field null.
            return new PwAlertExtras(source.readBundle());
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw bundle is written; an instance that never parsed a bundle writes null here.
        dest.writeBundle(mRawBundle);
    }

    @Override
    public String toString() {
        return "PwAlertExtras [mDataAlert=" + mDataAlert + ", mDataCollapseKey=" + mDataCollapseKey
                + ", mCollapseKey=" + mCollapseKey + ", mFrom=" + mFrom + ", mDataPID=" + mDataPID
                + ", mRawBundle=" + mRawBundle + "]";
    }

}
