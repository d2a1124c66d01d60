/*
 * Passes Rhythm banner events to an AdMarvelAdapterListener. onAdReceived becomes onReceiveAd, and
 * onNoAdReceived becomes a failure with code 205 whatever Rhythm's reason. Ready and will-request
 * events are ignored, and a null listener drops every event.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.AdView;

public class InternalRhythmListener implements AdEventListener {
	private AdMarvelAdapterListener listener;
	private AdMarvelAd ad;
	
	public InternalRhythmListener(AdMarvelAdapterListener l, AdMarvelAd ad) {
		super();
		this.listener = l;
		this.ad = ad;
	}

	@Override
	public void onAdReady(AdView view) {

	}

	@Override
	public void onAdReceived(AdView view) {

		if (listener != null) {
			listener.onReceiveAd(ad);
		}
	}

	@Override
	public void onNoAdReceived(AdView view, NoAdReason reason) {
		
		if (listener != null) {
			listener.onFailedToReceiveAd(
					205,
					AdMarvelUtils
							.getErrorReason(205),
					ad);
		}

	}

	@Override
	public void onWillRequestAd(AdView view) {

	}
}
