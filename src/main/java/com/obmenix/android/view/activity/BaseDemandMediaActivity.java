/*
 * Base activity that the app's screens extend. It applies the configured theme and action bar
 * background, and takes the config item list and current index from the launching intent or from
 * saved state. It also ties several analytics and engagement sessions to the lifecycle: onStart
 * starts the Flurry, PwCoreSession, pocket share and optional SessionM sessions. onStop ends
 * Flurry, SessionM and PwCoreSession, while onPause closes and uploads the pocket share session.
 * onResume and onPause also start and cancel the banner ad refresh timer. The log helpers send
 * each event to Flurry and to the one lazily created pocket share session, and some also record a
 * SessionM action.
 */
package com.obmenix.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.flurry.android.FlurryAgent;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.praisepocketshare.PocketShareSession;
import com.sessionm.api.SessionM;
import com.obmenix.android.R;
import com.obmenix.android.core.DmApplication;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.AppTheme;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.custom.ActionBarBackground;
import com.obmenix.android.view.custom.DMViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses inherit the ad listener role: getAdView registers this activity on the banner, so the
 * AdMarvelView callbacks at the bottom fire here for every subclass screen.
 */
public abstract class BaseDemandMediaActivity extends SherlockFragmentActivity implements AdMarvelView.AdMarvelViewListener{
	
	/**
	 * Intent extra keys that callers use to pass the starting index and the ConfigItem list;
	 * onCreate reads them only when there is no saved state.
	 */
	public static final String START_INDEX_KEY = "bundleIndexKey";
	public static final String CONFIG_ITEM_KEY = "bungleConfigKey";
	
	/**
	 * Ad reload delay in milliseconds: 1000 * 30 = 30000, so a new banner is requested 30 seconds
	 * after resume or after each received ad.
	 */
	private static final int AD_REFRESH_RATE = 1000 * 30;
	
	/**
	 * Keys for this activity's own saved-state bundle, which are different strings from the intent
	 * extra keys above.
	 */
	private interface BundleKeys
	{
		public static final String CURRENT_INDEX = "baseActivityCurrentIndex";
		public static final String CONFIG_ITEM = "baseActivityConfigItem"; 
		public static final String SKIP_ANALYTIC = "rootActivity_shouldSkipAnaytic";
	}
	
	/**
	 * Shared with subclasses; it comes from the intent on first creation and from saved state
	 * afterwards. onSaveInstanceState casts it to ArrayList, so any list assigned here must be an
	 * ArrayList.
	 */
	protected List<ConfigItem> mConfigItems;
	protected int mCurrentIndex;
	protected DMViewPager mViewPager;
	/**
	 * True only when onCreate received a saved state, that is when the activity was recreated;
	 * mIsFirstLoad is always set to its opposite.
	 */
	protected boolean mIsFromRotation;
	protected boolean mIsFirstLoad;
	/**
	 * Saved in onSaveInstanceState and read back in onRestoreInstanceState, which the platform
	 * calls after onStart, so it still holds its default while onCreate runs.
	 */
	protected boolean mHasSkippedAnalytic;
	private PocketShareSession mPocketShareSession;
	/**
	 * Created in onCreate; onResume, onPause and onReceiveAd use it to post or cancel mReloadAd on
	 * the thread that created it.
	 */
	private Handler mHandler;
	/**
	 * Running it requests one ad but does not post itself again, so the reload cycle continues
	 * only when onReceiveAd re-posts it.
	 */
	private final Runnable mReloadAd = new Runnable() {
		
		@Override
		public void run() {
			requestAd();
		}
	};
	
	/**
	 * Order matters: the window feature and theme must be set before super.onCreate, and
	 * subclasses call super.onCreate before setContentView, because a window feature must be
	 * requested before content is set.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Long overload so the Sherlock implementation handles the feature
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
				
		// Set context & theme
		DataController.getInstance().setContext(this);
		// The theme is applied before super.onCreate so the window and action bar are built with
		// it.
		setTheme(DataController.getTheme());
		super.onCreate(savedInstanceState);
		
		// Get App Theme
		getSupportActionBar().setIcon(R.drawable.small_logo);
		AppTheme theme = DataController.getAppTheme();
		// The action bar background is rebuilt from the app theme's two colors each time the
		// activity is created.
		ActionBarBackground background = new ActionBarBackground(this, theme.actionBarColor, theme.actionBarAccentColor);
		getSupportActionBar().setBackgroundDrawable(background);

		// A null bundle means a fresh launch and a non-null one means recreation; this choice sets
		// both load flags and picks where the data is read from.
		if(savedInstanceState == null)
		{
			mIsFirstLoad = true;
			mIsFromRotation = false;
			
			// Grab the data from the intent
			Intent intent = getIntent();
			// The index defaults to 0 when the extra is absent, and the list is null when the
			// caller passed none.
			mCurrentIndex = intent.getIntExtra(START_INDEX_KEY, 0);
			mConfigItems = intent.getParcelableArrayListExtra(CONFIG_ITEM_KEY);
		}
		else
		{
			mIsFirstLoad = false;
			mIsFromRotation = true;
			
			// Grab from the saved state 
			mCurrentIndex = savedInstanceState.getInt(BundleKeys.CURRENT_INDEX);
			// The intent is not read here, so values changed since launch, such as the current
			// index, survive recreation.
			mConfigItems = savedInstanceState.getParcelableArrayList(BundleKeys.CONFIG_ITEM);
		}
		
		// Get a Handler
		mHandler = new Handler();
	}

	/**
	 * Saves the index, the list and the analytic-skip flag under BundleKeys; onCreate and
	 * onRestoreInstanceState both read the first two back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(BundleKeys.CURRENT_INDEX, mCurrentIndex);
		outState.putParcelableArrayList(BundleKeys.CONFIG_ITEM, (ArrayList<ConfigItem>) mConfigItems);
		outState.putBoolean(BundleKeys.SKIP_ANALYTIC, mHasSkippedAnalytic);
	}

	/**
	 * On recreation this runs after onStart, re-reading the two values onCreate already took and
	 * adding mHasSkippedAnalytic, which onCreate does not restore.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mCurrentIndex = savedInstanceState.getInt(BundleKeys.CURRENT_INDEX);
		mConfigItems = savedInstanceState.getParcelableArrayList(BundleKeys.CONFIG_ITEM);  
		mHasSkippedAnalytic = savedInstanceState.getBoolean(BundleKeys.SKIP_ANALYTIC);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Pw start session, paired with the stop in onStop
		PwCoreSession.getInstance().activityStartSession(this);
		
		// The Flurry API key comes from DataController's config data, and a page view is counted
		// on every start, including a return from another activity.
		FlurryAgent.onStartSession(this, DataController.getConfigData().flurryAPIKey);
		FlurryAgent.onPageView();
		
		// Start praise pocket share session
		getPocketShareSession();
		
		// SessionM calls are made only when Utility.usingSessionM() is true, and the same check
		// guards every SessionM call in this class.
		if(Utility.usingSessionM()) {
		    SessionM.getInstance().onActivityStart(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Resume our PPS session
		getPocketShareSession().openSession();
		
		// Request a Ad
		requestAd();
		// Any pending reload is cancelled before a new one is posted, so repeated resumes never
		// stack two timers; the first reload follows 30 seconds after the immediate request above.
		mHandler.removeCallbacks(mReloadAd);
		mHandler.postDelayed(mReloadAd, AD_REFRESH_RATE);
		
		if(Utility.usingSessionM()) {
            SessionM.getInstance().onActivityResume(this);
            SessionM.getInstance().presentActivity(SessionM.ActivityType.ACHIEVEMENT);
        }
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Pause our PPS session
		getPocketShareSession().closeSession();
		// On each pause the session is closed and then uploaded, and onResume opens it again.
		getPocketShareSession().upload();
		
		// Stops the ad refresh while paused; onResume requests a fresh ad and restarts the timer.
		mHandler.removeCallbacks(mReloadAd);
		
		if(Utility.usingSessionM()) {
		    SessionM.getInstance().onActivityPause(this);
		}
	}

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
        
        if(Utility.usingSessionM()) {
            SessionM.getInstance().onActivityStop(this);
        }
        // This PwCoreSession stop pairs with the start at the top of onStart and runs last here.
        PwCoreSession.getInstance().activityStopSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // getAdView returns null when the subclass layout has no R.id.ad view, hence the check
        // before destroy.
        if(getAdView() != null) {
            getAdView().destroy();
        }
    }
    		
	/**
	 * The Home item finishes this activity and reports the item as handled; every other item
	 * returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;
		
		switch(item.getItemId())
		{
		case android.R.id.home:
			itemSelected = true;
			this.finish();
			break;
			
		default:
			itemSelected = super.onOptionsItemSelected(item);
			break;
		}
		
		return itemSelected;
	}
	
	/**
	 * Creates and opens the session on first use, with the application context and the analytic
	 * URL from Utility; later calls return the same instance, so the lifecycle methods and log
	 * helpers all share one session.
	 */
	private PocketShareSession getPocketShareSession(){
        if (null == mPocketShareSession){
            // Initialize PPS
            Context context = getApplicationContext();
            String url = Utility.getAnalyticURL(context);
            mPocketShareSession = new PocketShareSession(context, null, url);
            mPocketShareSession.openSession();
        }
        return mPocketShareSession;
    }
	
	/**
	 * True only for a recreated activity whose mHasSkippedAnalytic is false. A first load gives
	 * false; recreation with the flag false gives !false && (false || true) = true; recreation
	 * with it true gives !false && (false || false) = false.
	 */
	protected boolean shouldSkipAnalytic()
	{
		boolean value = !mIsFirstLoad && (!mIsFromRotation || !mHasSkippedAnalytic);
		return value;
	}

	/**
	 * The fullscreen and video helpers label the pocket share event with a verb plus the content
	 * in angle brackets; for example, content "Beach" gives "Watch <Beach>".
	 */
	public void logFullscreenEvent(final String content, final Map<String, String> params){
		FlurryAgent.logEvent("Fullscreen Photo", params);
		getPocketShareSession().sendMediaEvent("Fullscreen <"+content+">", "Photo", 0);
	}
	
	public void logVideoEvent(final String content, final Map<String, String> params){
		FlurryAgent.logEvent("Video", params);
		getPocketShareSession().sendMediaEvent("Watch <"+content+">", "Video", 0);
	}
	
	public void logViewComments(final String content, final Map<String, String> params){
		if(Utility.usingSessionM()) {
            SessionM.getInstance().logAction("view_comments");
        }
		FlurryAgent.logEvent("View Comments", params);
		getPocketShareSession().sendEngageEvent("View Comments <"+content+">", "View Comments");
	}
	
	protected void logAppLaunch() {
		Map<String, String> eventMap = new HashMap<String,String>();
		eventMap.put("eventType", "Engage");
		FlurryAgent.logEvent("App Launched", eventMap);
		getPocketShareSession().sendEngageEvent("App Launched", "App Launched");
	}
	
	protected void logListView(final String title){
		Map<String, String> eventMap = new HashMap<String,String>();
		eventMap.put("title", title);
		FlurryAgent.logEvent("Section View", eventMap);
		getPocketShareSession().sendEngageEvent("Nav <"+title+">", "Section Selected");
	}

	protected void logMoreView(final String title){
		Map<String, String> eventMap = new HashMap<String,String>();
		eventMap.put("title", title);
		eventMap.put("eventType", "Engage");
		FlurryAgent.logEvent("More View", eventMap);
		getPocketShareSession().sendEngageEvent("More <"+title+">", "Section Selected");

	}

	protected void logRewardsView() {
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("eventType", "Engage");
		FlurryAgent.logEvent("Rewards", eventMap);
		getPocketShareSession().sendEngageEvent("Rewards", "Item Selected");
	}
	
	
	
	protected void logDetailView(final String type, final String title){
		Map<String, String> eventMap = new HashMap<String,String>();
		eventMap.put("type", type);
		eventMap.put("title", title);
		FlurryAgent.logEvent("Detail View", eventMap);
		getPocketShareSession().sendEngageEvent(title, "Post Selected <"+type+">");
	}
	
	/**
	 * The stage is turned into a string once and used both as the Flurry "stage" value and as the
	 * featured-event argument; for example, stage 2 becomes "2" in both.
	 */
	protected void logMultiStageEvent(final String title, final String section,  final int stage) {
		Map<String, String> eventMap = new HashMap<String,String>();
		String stageString = Integer.toString(stage);
		eventMap.put("title", title);
		eventMap.put("stage", stageString);
		eventMap.put("section", section);
		FlurryAgent.logEvent("Multi Stage", eventMap);
		getPocketShareSession().sendFeaturedEvent(title, section, stageString);
	}
	
	/**
	 * Passes null type and section, so callers without those values reach the same Flurry and
	 * pocket share events.
	 */
	protected void logCrossPromoView(final String title){
		logCrossPromoView(title, null, null);
	}
	
	
	protected void logCrossPromoView(final String title, final String type, final String section){
		FlurryAgent.logEvent(title);
		getPocketShareSession().sendEngageEvent(title, "Item Selected");
	}
	
	/**
	 * A null network falls back to PRAISE_FACEBOOK, which is also the network the share and
	 * comment helpers always send.
	 */
	protected void logCrossPromoSocial(final String title, final String type, final PocketShareSession.PraisePocketShareNetwork network){
		
		Map<String, String> params = new HashMap<String,String>();
		params.put("eventType", "Social");
		FlurryAgent.logEvent(title, params);
		getPocketShareSession().sendSocialEvent(title, type, ( null != network) ? network : PocketShareSession.PraisePocketShareNetwork.PRAISE_FACEBOOK);
	}
	
	protected void logSearchEvent(final String searchString){
		if(Utility.usingSessionM()) {
            SessionM.getInstance().logAction("search");
        }
		
		Map<String, String> params = new HashMap<String,String>();
		params.put("searchString", searchString);
		params.put("eventType", "Engage");
		FlurryAgent.logEvent("Search", params);
		getPocketShareSession().sendEngageEvent("Search <"+searchString+">", "Text Entry");
	}
	
	protected void logShareEvent(final String type, final String title){
		if(Utility.usingSessionM()) {
		    SessionM.getInstance().logAction("share_article");
		}
		
		Map<String, String> params = new HashMap<String,String>();
		params.put("type", type);
		params.put("title", title);
		params.put("eventType", "Social");
		FlurryAgent.logEvent("Shared Post", params);
		getPocketShareSession().sendSocialEvent("Share <"+title+">", "Shared Post", PocketShareSession.PraisePocketShareNetwork.PRAISE_FACEBOOK);
	}
	
	protected void logCommentAddedEvent(final String title, final boolean usedFacebook){
		if(Utility.usingSessionM()) {
		    SessionM.getInstance().logAction("add_comment");
		}
		
		// Example: usedFacebook true gives withFacebook "true" in the Flurry params and the label
		// "Comment With Facebook"; false gives "false" and a plain "Comment".
		final String facebookString = (usedFacebook) ? "true" : "false";
		Map<String, String> params = new HashMap<String,String>();
		params.put("title", title);
		params.put("withFacebook", facebookString);
		params.put("eventType", "Social");
		FlurryAgent.logEvent("Commented on Post", params);
		final String socialString = (usedFacebook) ? " With Facebook" : "";
		getPocketShareSession().sendSocialEvent("Comment <"+title+">", "Comment"+socialString, PocketShareSession.PraisePocketShareNetwork.PRAISE_FACEBOOK);
	}
	
	/**
	 * Looks up R.id.ad on every call and reapplies the click redirect, animation, auto scaling and
	 * this listener each time; returns null when the current layout has no such view.
	 */
	protected AdMarvelView getAdView() {
		AdMarvelView adBanner = (AdMarvelView) findViewById(R.id.ad);
		
		if(adBanner != null) {
		    adBanner.setEnableClickRedirect(true); 
		    adBanner.setDisableAnimation(false);
			adBanner.setEnableAutoScaling(true);
			adBanner.setListener(this);
		}

		return adBanner;
	}
	
	/**
	 * Sends the app version as a targeting param together with partner and site ids from
	 * DataController. Nothing is requested when there is no ad view, and any exception is logged
	 * instead of passed up to onResume or the handler.
	 */
	protected void requestAd()
	{
	    try {   
	        if(getAdView() != null)
	        {
	            String version = ((DmApplication)getApplication()).getVersion();   
	            Map<String, Object> targetParams = new HashMap<String, Object>();   
	            targetParams.put("APP_VERSION", version);   
	          
	            DataController controller = DataController.getInstance();
	            
	            String adMarvelPartnerID = controller.getAdMarvelPartnerID();
	            String adMarvelSiteID = controller.getAdMarvelSiteID();
	            
	            Log.d( DmApplication.TAG, "Requesting ad marvel partner id (" + adMarvelPartnerID + ") site id (" + adMarvelSiteID + ")" );
	            
	            getAdView().requestNewAd(targetParams, adMarvelPartnerID, adMarvelSiteID, this);
	        }
	    } catch (Exception e) {
	        Log.d( DmApplication.TAG, Log.getStackTraceString(e) );
	    }
	}
	
	protected String getResourceString(
			final int resourceId) {
		return getResources().getString(resourceId);
	}

	protected Drawable getResourceDrawable(
			final int resourceId) {
		return getResources().getDrawable(resourceId);
	}
		
	@Override
	public void onClickAd(AdMarvelView view, String url) {
		String title = "Clicked Banner Ad";
		Map<String, String> params = new HashMap<String,String>();
		params.put("eventType", "Engage");
		FlurryAgent.logEvent(title, params);
		getPocketShareSession().sendEngageEvent("Banner Ad", "Ad Selected");
		
	}
	@Override
	public void onClose() {
	}
	
	@Override
	public void onExpand() {
	}
	
	/**
	 * A failed ad does not post mReloadAd again; after a failure, the next request comes only from
	 * a reload already pending or from the next onResume.
	 */
	@Override
	public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
			AdMarvelUtils.ErrorReason reason) {
	}
	
	/**
	 * Each received ad restarts the 30-second countdown, so reloads follow successful loads and
	 * not a fixed clock.
	 */
	@Override
	public void onReceiveAd(AdMarvelView view) {
		mHandler.removeCallbacks(mReloadAd);
		mHandler.postDelayed(mReloadAd, AD_REFRESH_RATE);		
	}
	
	@Override
	public void onRequestAd(AdMarvelView view) {
	}
}
