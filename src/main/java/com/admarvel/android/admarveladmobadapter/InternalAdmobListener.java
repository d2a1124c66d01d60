package com.admarvel.android.admarveladmobadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * This class is passed to the AdMob SDK to receive event notifications
 * regarding the AdView. It is used internal to SDK to notify its listener
 * AdMarvelAdapterListener for any events received from the AdMob SDK.
 */
class InternalAdmobListener implements AdListener {

	private AdMarvelAdapterListener listener;
	private AdMarvelAd ad;

	public InternalAdmobListener(AdMarvelAdapterListener listener, AdMarvelAd ad) {
		this.listener = listener;
		this.ad = ad;
	}

	@Override
	public void onDismissScreen(Ad admobAd) {
	}

	@Override
	public void onFailedToReceiveAd(Ad admobAd, AdRequest.ErrorCode errorCode) {
		if (listener != null) {
			listener.onFailedToReceiveAd(
					205,
					AdMarvelUtils
							.getErrorReason(205),
					ad);
		}
	}

	@Override
	public void onLeaveApplication(Ad admobAd) {
	}

	@Override
	public void onPresentScreen(Ad admobAd) {
	}

	@Override
	public void onReceiveAd(Ad admobAd) {
		if (listener != null) {
			listener.onReceiveAd(ad);
		}
	}

}
