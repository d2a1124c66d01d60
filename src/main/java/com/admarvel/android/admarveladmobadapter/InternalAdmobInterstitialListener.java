package com.admarvel.android.admarveladmobadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * This class is passed to the AdMob SDK to receive event notifications
 * regarding the AdView. It is used internal to SDK to notify its listener
 * AdMarvelInterstitialAdapterListener for any events received from the AdMob SDK.
 * 
 * This class listens to the events from AdMob SDK related to Interstitials.
 */
class InternalAdmobInterstitialListener implements AdListener {

	private AdMarvelInterstitialAdapterListener listener;
	AdMarvelAd ad;

	public InternalAdmobInterstitialListener(
			AdMarvelInterstitialAdapterListener listener, AdMarvelAd ad) {
		this.listener = listener;
		this.ad = ad;
	}

	@Override
	public void onDismissScreen(Ad admobAd) {
		if (listener != null) {
			listener.onCloseInterstitialAd();
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad admobAd, AdRequest.ErrorCode errorCode) {
		if (listener != null) {
			listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMOB, ad
					.getPubId(),
					205,
					AdMarvelUtils
							.getErrorReason(205),
					ad);
		}
	}

	@Override
	public void onLeaveApplication(Ad admobAd) {
		if (listener != null) {
			listener.onCloseInterstitialAd();
		}
	}

	@Override
	public void onPresentScreen(Ad admobAd) {
	}

	@Override
	public void onReceiveAd(Ad admobAd) {
		if (listener != null) {
			listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMOB, ad.getPubId(),
					ad);
		}
	}

}
