/*
 * Holds a subscription's id, name and subscribed flag and moves them through a Parcel.
 * writeToParcel and CREATOR must keep the same order, two strings and then one byte, with the flag
 * stored as 1 for true and 0 for false.
 */
package com.dorvofen.alerts.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @exclude
 * Represents a subscription data object
 *
 */

public class PwSubscription implements Parcelable {

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setSubscribed(boolean subscribed) {
        this.mSubscribed = subscribed;
    }

    private String mId;
    private String mName;
    /**
     * Both the no-argument constructor and CREATOR start from false until the flag is set or read.
     */
    private boolean mSubscribed = false;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PwSubscription> CREATOR = new Creator<PwSubscription>() {

        @Override
        public PwSubscription[] newArray(int size) {
            return new PwSubscription[size];
        }

        @Override
        public PwSubscription createFromParcel(Parcel source) {
            final PwSubscription subscription = new PwSubscription();
            subscription.mId = source.readString();
            subscription.mName = source.readString();
            // Any byte other than 1 reads back as false.
            subscription.mSubscribed = source.readByte() == 1;
            return subscription;
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel, since Parcel values are read back by position,
        // not by name.
        dest.writeString(this.mId);
        dest.writeString(this.mName);
        dest.writeByte((byte) (this.mSubscribed ? 1 : 0));
    }

    @Override
    public String toString() {
        return "PwSubscription [mId=" + mId + ", mName=" + mName + ", mSubscribed=" + mSubscribed
                + "]";
    }
}
