package com.dorvofen.core.internal;

import android.os.Parcelable;

/**
 * A task that a module hands to {@link CoreService} to run on its worker thread, passed in the
 * intent extra {@link CoreService#ARG_CORE_RUNNABLE}. Subclasses supply the Parcelable CREATOR.
 */
public abstract class CoreRunnable implements Runnable, Parcelable {

    /**
     * A subclass that writes file descriptors into the parcel has to override this.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
