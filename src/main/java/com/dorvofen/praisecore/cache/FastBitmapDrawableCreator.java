/*
 * Parcelable.Creator for FastBitmapDrawable: createFromParcel rebuilds one through its Parcel
 * constructor, and newArray gives an array of the asked size with null slots.
 */
package com.dorvofen.praisecore.cache;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a {@link FastBitmapDrawable} back from a Parcel.
 */
class FastBitmapDrawableCreator implements Parcelable.Creator<FastBitmapDrawable> {

    @Override
    public FastBitmapDrawable createFromParcel(Parcel source) {
        return new FastBitmapDrawable(source);
    }

    @Override
    public FastBitmapDrawable[] newArray(int size) {
        return new FastBitmapDrawable[size];
    }
}
