/*
 * Stand-in for AdMarvel's banner view com.admarvel.android.ads.AdMarvelView (a vendor SDK no
 * registry serves): only the members the code calls, and the XML constructor. There is no ad
 * server here, so no banner is ever served: each request is answered on the main thread with
 * onFailedToReceiveAd, and the view stays empty (no height when wrap_content).
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {
    private static final String TAG = "AdMarvelView";

    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onClickAd(AdMarvelView view, String url);

        void onRequestAd(AdMarvelView view);

        void onExpand();

        void onClose();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener mListener;
    private boolean mClickRedirect;
    private boolean mAnimationDisabled;
    private boolean mAutoScaling;
    private boolean mDestroyed;

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableClickRedirect(boolean enable) {
        mClickRedirect = enable;
    }

    public void setDisableAnimation(boolean disable) {
        mAnimationDisabled = disable;
    }

    public void setEnableAutoScaling(boolean enable) {
        mAutoScaling = enable;
    }

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        final AdMarvelViewListener listener = mListener;
        if (mDestroyed || listener == null) {
            return;
        }
        final AdMarvelUtils.ErrorReason reason = (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId))
                ? AdMarvelUtils.ErrorReason.SITE_OR_PARTNER_ID_MISSING : AdMarvelUtils.ErrorReason.NO_AD_FOUND;
        Log.i(TAG, "request partner " + partnerId + " site " + siteId + " " + targetParams + " (click redirect "
                + mClickRedirect + ", animation " + !mAnimationDisabled + ", auto scaling " + mAutoScaling + "): " + reason);
        listener.onRequestAd(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, reason.code, reason);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
