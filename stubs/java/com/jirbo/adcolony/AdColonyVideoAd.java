/*
 * Stand-in for AdColony's com.jirbo.adcolony.AdColonyVideoAd (a vendor SDK no registry serves): a
 * video ad attempt in one zone. With no ad server no zone is ever ready, so show() plays nothing:
 * the attempt finishes, unshown, on the main thread, as a real attempt on an empty zone does.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd {
    private AdColonyAdListener mListener;

    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        final AdColonyAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
            }
        });
    }
}
