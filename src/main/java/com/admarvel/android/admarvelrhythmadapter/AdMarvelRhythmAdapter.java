/*
 * Connects AdMarvel's ad requests to the Rhythm SDK. loadAd copies the pubid, targetting and test
 * attributes from the parsed server XML into the AdMarvelAd, and maps adunit onto the adUnit
 * field. A later requestNewAd (banner) or requestIntersitialNewAd call pushes the pub id, test
 * flag and gender into the static AdParameters. It then builds a Rhythm view, attaches an internal
 * listener that turns Rhythm events into AdMarvel callbacks, and starts the request. The banner
 * view is held only weakly, for cleanupView to close, while the interstitial view is held strongly
 * so displayInterstitial can show it later.
 */
package com.admarvel.android.admarvelrhythmadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.display.AdUnit;
import com.rhythmnewmedia.sdk.display.AdView;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AdMarvelRhythmAdapter extends AdMarvelAdapter {
	private InternalRhythmListener rhythmListener;
	/**
	 * Holds the banner AdView that requestNewAd returns, without keeping it alive on its own;
	 * cleanupView reads it back.
	 */
	private WeakReference adViewReference;
	/**
	 * Set by loadAd and read by requestIntersitialNewAd, so loadAd has to run first. It stays null
	 * until a recognised adunit value appears, and a missing or unknown value keeps whatever an
	 * earlier loadAd on this instance set.
	 */
	private AdUnit adUnit = null;
	
	private InternalRhythmInterstitialListener rhythmInterstitialListener;
	/**
	 * Created by requestIntersitialNewAd; stays null until then, which makes displayInterstitial
	 * do nothing.
	 */
	private InterstitialAdView interstitialAdView;

	@Override
	public String getAdapterVersion() {
		return Version.ADAPTER_VERSION;
	}
	
	@Override
	protected void cleanupView(View adView) {
		try {
			if (adViewReference != null) {
				AdView rhythmAdView = (AdView) adViewReference.get();
				if (rhythmAdView != null) {
					rhythmAdView.close();
				}
			}
		} catch (Exception e) {

		}
	}

	protected void forceCloseFullScreenAd(Activity activity) {
		throw new AbstractMethodError();
	}
	
	@Override
	protected void displayInterstitial(Activity activity, String interstitialId) {
		if (interstitialAdView != null) {
			interstitialAdView.showAsTakeover();
		}
	}
	
	private String getAdNetworkSDKVersion() {
		return AdParameters.getVersion();
	}
	
	private String getAdNetworkSDKDate() {
		return "01-30-2012";
	}
	
	@Override
	protected String getAdnetworkSDKVersionInfo() {
		// Joins the adapter version, the version reported by AdParameters and the constant from
		// getAdNetworkSDKDate into one semicolon-separated string.
		String versionInfo = "admarvel_version: " + Version.ADAPTER_VERSION + "; rhythm_sdk_version: " + getAdNetworkSDKVersion()  + " date: " + getAdNetworkSDKDate();
		
		return versionInfo;
	}

	@Override
	protected void initialize(Activity activity, Map extraParams) {
	}

	@Override
	protected void uninitialize(Activity activity, Map extraParams) {
	}

	@Override
	protected AdMarvelAd loadAd(AdMarvelAd marvelAd, AdMarvelXMLReader reader) {
		AdMarvelXMLElement rhythmXMLElement = reader.getParsedXMLData();
		String appId = (String) (rhythmXMLElement).getAttributes().get("pubid");

		// An empty or missing pubid marks the ad as an ERROR with code 306, but parsing carries
		// on, so the test and adunit values are still read.
		if (appId != null && appId.length() > 0) {
			marvelAd.setPubId(appId);
		} else {
			marvelAd.setAdType(AdMarvelAd.AdType.ERROR);
			marvelAd.setErrorCode(306);
			marvelAd.setErrorReason("Missing SDK publisher id");
		}
			
		String targetting = (String) (rhythmXMLElement).getAttributes().get("targetting");
		if (targetting != null && targetting.length() > 0) {
			// The targetting value is stored as the creative type; both request methods later pass
			// it to setTargeting.
			marvelAd.setCreativeType(targetting);
		}
				
		String test = (String) (rhythmXMLElement).getAttributes().get("test");

		// Matching ignores case, so "TRUE" counts as true; a missing attribute or any other value
		// sets test to false.
		if (test != null && test.equalsIgnoreCase("true")) {
			marvelAd.setTest(true);
		} else {
			marvelAd.setTest(false);
		}
		
		
		String adUnitStr = (String) (rhythmXMLElement).getAttributes().get("adunit");
		if (adUnitStr != null) {
			// Matching is case-sensitive, so "banner" matches no branch and leaves adUnit
			// unchanged.
			if (adUnitStr.equals("Badge")) {
				adUnit = AdUnit.badge;
			} else if(adUnitStr.equals("Banner")) {
				adUnit = AdUnit.banner;
			} else if(adUnitStr.equals("FullPageGlossy")) {
				adUnit = AdUnit.fullPageGlossy;
			} else if(adUnitStr.equals("Interstitial")) {
				adUnit = AdUnit.interstitial;
			} else if(adUnitStr.equals("LargeRectangle")) {
				adUnit = AdUnit.largeRectangle;
			} else if(adUnitStr.equals("Leaderboard")) {
				adUnit = AdUnit.leaderboard;
			} else if(adUnitStr.equals("MediumRectangle")) {
				adUnit = AdUnit.mediumRectangle;
			} else if(adUnitStr.equals("WideSkyscraper")) {
				adUnit = AdUnit.wideSkyscraper;
			}
		}

		return marvelAd;

	}

	@Override
	protected void pause(Activity activity, Map extraParams) {
	}

	@Override
	protected void resume(Activity activity, Map extraParams) {
	}

	protected void requestIntersitialNewAd(
			AdMarvelInterstitialAdapterListener listener, Activity context,
			AdMarvelAd adMarvelAd, Map extraParams, int timeout,
			int isAdvertServerResponse) {
		this.rhythmInterstitialListener = new InternalRhythmInterstitialListener(listener,
				adMarvelAd);
		
		// AdParameters is set through static calls, so these settings are shared with every Rhythm
		// request, not just this view.
		AdParameters.setAppId(adMarvelAd.getPubId());
		AdParameters.setTestMode(adMarvelAd.isTest());
		
		if (extraParams != null) {
			String gender = (String) extraParams.get("GENDER");
			if (gender != null && gender.length() > 0) {
				gender = gender.toLowerCase();
				// Only the first letter of the lowercased GENDER value counts, so "Male" gives
				// male and "F" gives female; any other value makes no setGender call.
				if (gender.startsWith("m")) {
					AdParameters.setGender(AdParameters.Gender.male);
				} else if (gender.startsWith("f")) {
					AdParameters.setGender(AdParameters.Gender.female);
				}

			}
		}
		
		// With no adunit mapped by loadAd, the view is built without a unit.
		if (adUnit != null) {
			interstitialAdView = new InterstitialAdView(context, adUnit);
		} else {
			interstitialAdView = new InterstitialAdView(context);
		}
		
		if (adMarvelAd.getCreativeType() != null) {
			interstitialAdView.setTargeting(adMarvelAd.getCreativeType());
		}
		
		// add listener and request ad
		interstitialAdView.setAdEventListener(rhythmInterstitialListener);
		// The outcome comes back through rhythmInterstitialListener rather than a return value;
		// displayInterstitial is the step that shows the ad afterwards.
		interstitialAdView.requestNewAd();
    }
	

	/**
	 * Returns the banner view at once, before any ad has loaded; success or failure reaches
	 * listener through rhythmListener.
	 */
	public View requestNewAd(AdMarvelAdapterListener listener,
			 Activity context, AdMarvelAd adMarvelAd,
			Map extraParams, int timeout, int isAdvertServerResponse) {
		this.rhythmListener = new InternalRhythmListener(listener,
				adMarvelAd);
		

		AdParameters.setAppId(adMarvelAd.getPubId());
		AdParameters.setTestMode(adMarvelAd.isTest());

		if (extraParams != null) {
			String gender = (String) extraParams.get("GENDER");
			if (gender != null && gender.length() > 0) {
				gender = gender.toLowerCase();
				if (gender.startsWith("m")) {
					AdParameters.setGender(AdParameters.Gender.male);
				} else if (gender.startsWith("f")) {
					AdParameters.setGender(AdParameters.Gender.female);
				}

			}
		}
		AdView rhythmAdView = new AdView(context);
		rhythmAdView.setBackgroundColor(timeout);
		// The banner fills its parent's width, and its height follows its content.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		rhythmAdView.setLayoutParams(layoutParams);

		rhythmAdView.setAdEventListener(rhythmListener);
		rhythmAdView.requestNewAd();
		// Keeping only a weak reference lets the view be released with the layout that holds it;
		// cleanupView then finds null and does nothing.
		adViewReference = new WeakReference<AdView>(rhythmAdView);
		return rhythmAdView;

	}

	/**
	 * Calls that pass a plain Context instead of an Activity land on this overload and its banner
	 * counterpart, and both throw.
	 */
	protected void requestIntersitialNewAd(
			AdMarvelInterstitialAdapterListener listener, Context context,
			AdMarvelAd adMarvelAd, Map extraParams, int timeout,
			int isAdvertServerResponse) {
		throw new AbstractMethodError();
	}

	protected View requestNewAd(AdMarvelAdapterListener listener,
			Context context, AdMarvelAd adMarvelAd,
			Map extraParams, int timeout, int isAdvertServerResponse) {
		throw new AbstractMethodError();
	}
}
