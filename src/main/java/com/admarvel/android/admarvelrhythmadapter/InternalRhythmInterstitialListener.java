/*
 * Forwards Rhythm events for an interstitial to an AdMarvelInterstitialAdapterListener, tagging
 * them with the RHYTHM network and the ad's pub id. Each AdView callback casts its view to
 * InterstitialAdView and hands off to an overload. An ad is reported as received when it is ready,
 * not when it arrives, and onAdReceived and onWillRequestAd do nothing.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.AdView;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

public class InternalRhythmInterstitialListener implements AdEventListener {
	private AdMarvelInterstitialAdapterListener listener;
	private AdMarvelAd ad;

	public InternalRhythmInterstitialListener(
			AdMarvelInterstitialAdapterListener l, AdMarvelAd ad) {
		super();
		this.listener = l;
		this.ad = ad;
	}

	@Override
	public void onAdReady(AdView view) {
		// The cast expects this listener to be attached only to an InterstitialAdView, as
		// requestIntersitialNewAd does.
		this.onAdReady((InterstitialAdView)view);

	}
	
	public void onAdReady(InterstitialAdView view) {
		if (listener != null) {
			listener.onReceiveInterstitialAd(
					AdMarvelUtils.SDKAdNetwork.RHYTHM, ad.getPubId(), ad);
		}
	}

	@Override
	public void onAdReceived(AdView view) {
		this.onAdReceived((InterstitialAdView)view);
	}
	
	public void onAdReceived(InterstitialAdView view) {
		
	}
	
	@Override
	public void onNoAdReceived(AdView view, NoAdReason reason) {
		this.onNoAdReceived((InterstitialAdView)view, reason);
	}
	
	/**
	 * Any NoAdReason is reported as code 205 with AdMarvelUtils' reason text for 205; Rhythm's own
	 * reason is dropped.
	 */
	public void onNoAdReceived(InterstitialAdView view, NoAdReason reason) {
		if (listener != null) {
			listener.onFailedToReceiveInterstitialAd(
					AdMarvelUtils.SDKAdNetwork.RHYTHM,
					ad.getPubId(),
					205,
					AdMarvelUtils
							.getErrorReason(205),
					ad);
		}
	}
	

	@Override
	public void onWillRequestAd(AdView view) {
		this.onWillRequestAd((InterstitialAdView)view);
	}
	
	public void onWillRequestAd(InterstitialAdView view) {
		
	}
}
