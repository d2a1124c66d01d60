/*
 * Runs one shared controller for a comment feature: it reads app meta-data and a config JSON into
 * Facebook and site settings, signs the user in through Facebook and then a universal login, and
 * fetches and posts comments through PhunCommentAPICalls. Call setContext first, because the
 * queue, the stored application context and the login controller are created there. Call
 * updatePRAISEConfig before login, so the Facebook object and its permissions exist. Results come
 * back on this object's own listener methods, which forward them to the one stored listener of
 * each kind and mostly clear it afterwards. While a post is in flight, a requested fetch waits in
 * a single pending slot; a post rejected for bad auth is queued and a new login is started.
 */
package com.dorvofen.comments.ctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.FacebookData.FacebookSessionStore;
import com.dorvofen.comments.model.PhunCommentAPIRequest;
import com.dorvofen.comments.model.PhunCommentAPIResponse;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.model.queue.PhunCommentQueue;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthData;
import com.dorvofen.universallogin.model.PhunUniversalLoginDeauthData;
import com.dorvofen.universallogin.model.PhunUniversalLoginProviderData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.EventListener;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every callback it passes to the API, login and Facebook calls itself, so each result
 * lands here before reaching the matching stored listener.
 */
public final class PhunCommentDataController implements PhunCommentAPICalls.OnPhunCommentFetchListener, 
                                                        PhunCommentAPICalls.OnPhunCommentPostListener, 
                                                        PhunUniversalLoginController.OnUniversalLoginAuthCompleted,
														PhunUniversalLoginController.OnUniversalLoginDeauthCompleted,
                                                        Facebook.DialogListener,
														AsyncFacebookRunner.RequestListener {
    /**
     * Called at most once per stored listener: both onLoginFinished and onLoginFailed drop the
     * reference after calling it.
     */
    public static interface OnCommentLoginListener {
        public void onCommentLogin();
        public void onCommentLoginFailed();
    }
    
    public static interface OnCommentLogoutListener {
        public void onCommentLogout();
        public void onCommentLougoutFailed();
    }
    
    /**
     * After a successful fetch the stored listener is cleared; after a failed one it stays set.
     */
    public static interface OnPhunFetchCommentListener extends EventListener {
        public void onFetchCommentsFinished( List<PhunCommentData> list );
        public void onFetchCommentsFailed();
    }
    
    public static interface OnPhunPostCommentListener extends EventListener {
        public void onPostCommentFinished( String message, PhunCommentData item );
        public void onPostCommentFailed();
    }
    
    /**
     * Manifest meta-data name whose string value becomes the comment app ID returned by
     * getCommentID.
     */
    private static final String PHUNCOMMENT_KEY = "com.dorvofen.phuncomment.PHUNCOMMENT_SDK_KEY";
    
    /**
     * Page size used by the getComments overloads that take no limit.
     */
    private static final int DEFAULT_COMMENT_LIMIT = 25;
    
	/**
	 * Created lazily by getInstance and shared by the whole process.
	 */
	private static PhunCommentDataController mSingleTon = null;
    
	private String mCommentID;
    
    private String mCompanyURL;
    
    private String mFacebookKey;
    
    private String mFacebookSecret;
    
    /**
     * Filled by splitting the config's comma-separated permissions string, so "a,b" gives two
     * entries; passed to the Facebook authorize dialog.
     */
    private String[] mFacebookPermissions;
    
	private PhunCommentData.PhunCommentAuthor mCurrentUser;
    
    /**
     * Holds post requests that failed with INVALID_AUTH; onLoginFinished and setCommentActivity
     * call purgeQueue on it.
     */
    private PhunCommentQueue mQueue;
    
    private Context mContext;
	
    private Facebook mFacebook;
    
	private AsyncFacebookRunner mFacebookRunner;
    
    private OnPhunFetchCommentListener mFetchListener;
    
    private OnPhunPostCommentListener mPostListener;
    
    private OnCommentLoginListener mLoginListener;
    
    private OnCommentLogoutListener mLogoutListener;

    /**
     * Single pending fetch slot. A fetch requested during a post is kept here, and a later request
     * overwrites an earlier one. fetchComments sends it once the post ends.
     */
    private FetchCommentData mFetchCommentData;
	
    /**
     * True from a started postComment until onPostCommentFinished; while it is set, getComments
     * defers instead of fetching.
     */
    private boolean mIsPostingComment;
    
	private Activity mCommentActivity; 
    
    /**
     * Static copy of the application context, set in setContext.
     */
    public static Context appContext = null;
    
    private PhunCommentDataController() {
        
    }

	
    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized PhunCommentDataController getInstance() {
    	if (mSingleTon == null) {
    		mSingleTon = new PhunCommentDataController();
    	}
    	return mSingleTon;
    }
    
    /**
    * Sets the context used by the controller
    * @param context the context
    */
    public void setContext( Context context ) {
        // Keeps only the application context, so this long-lived singleton does not hold on to an
        // Activity.
        this.mContext = context.getApplicationContext();
        
        // Each call builds a new queue and drops the reference to any earlier one along with its
        // items.
        mQueue = new PhunCommentQueue( this.mContext );
        
        //Initialize the Universal Login Controller.
        PhunUniversalLoginController.getSingleton( this.mContext );
        
        //also set the application context
        appContext = this.mContext;
    }
    
	public void updatePRAISEConfig() {
	    
        // Every required config key is read with a getter that throws when the key is missing. The
        // JSONException is caught here, so fields after the failing key keep their old values and
        // mFacebook may stay null.
        try { 
    		JSONObject config = PRAISEConfigManager.getConfigManager().getConfigJSON(); 

            final String packageName = mContext.getPackageName();
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo ai = null;
            try {
                // A missing package or meta-data bundle leaves mCommentID unchanged.
                ai = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if(bundle != null) {
                    mCommentID = bundle.getString(PHUNCOMMENT_KEY);
                }
            } catch (PackageManager.NameNotFoundException e) {
                
            }

    		// Get the company URL
    		JSONObject information = config.getJSONObject( "information" );
    		mCompanyURL = information.getString( "websiteUrl" );
    		mCompanyURL = mCompanyURL.replaceAll("/+$", "");
    		mCompanyURL = mCompanyURL.replaceFirst("^https?://", "");

    		// Get facebook info
    		JSONObject social = config.getJSONObject( "social" );
    		JSONObject facebookData = social.getJSONObject( "facebook" );
    		mFacebookKey = facebookData.getString( "apiKey" );
    		mFacebookSecret = facebookData.getString( "apiSecret" );
    		String permissions = facebookData.getString( "permissions" );
    		mFacebookPermissions = permissions.split( "," );
            
            // Replaces any earlier Facebook object and runner, then loads the saved session into
            // the new object, so isLoggedIn can be true right after startup.
            this.mFacebook = new Facebook( mFacebookKey );
            this.mFacebookRunner = new AsyncFacebookRunner( this.mFacebook );
            
            FacebookSessionStore.restore(this.mFacebook, this.mContext);
        }
        catch ( JSONException jsonexp ) {
            
        }
	}
	
    /**
     * Does nothing if both Facebook and universal login already have a valid session. With a
     * valid Facebook session it replays onComplete to re-register with universal login, and
     * otherwise it starts the Facebook authorize dialog. The listener is told by onLoginFinished.
     */
    public void login( Activity currentActivity, OnCommentLoginListener listener ) {

        // Stored before the check. When both sessions are already valid, no callback follows and
        // the listener simply stays set.
        this.mLoginListener = listener;
        
        //If we already have a valid session, we don't need to do anything.
		if ( !this.isLoggedIn() || !PhunUniversalLoginController.getSingleton( this.mContext ).hasValidSession() ) {
		    
		    // A valid Facebook session without a universal login session skips the dialog and
		    // calls onComplete directly with a null bundle, which onComplete never reads.
		    if ( this.isLoggedIn() ) {
		        //We should still have a session at this point, just fake it and call onComplete.
		        this.onComplete( null );
		    }
		    else if ( this.getFacebook() != null ) {
		        // If getFacebook returns null, nothing starts and the listener is never called.
		        this.getFacebook().authorize( currentActivity, mFacebookPermissions, this );
		    }
		}
    }
    
    /**
     * Forward from the Activity's onActivityResult. This lets the Facebook SDK finish the
     * authorize flow and call onComplete, onFacebookError, onError or onCancel.
     */
    public void updateFacebook( int requestCode, int resultCode, Intent data ) {
        if ( this.getFacebook() != null ) {
    		this.getFacebook().authorizeCallback( requestCode, resultCode, data );
    	}
    }
    
    public void logout( Context context, OnCommentLogoutListener listener ) {

        this.mLogoutListener = listener;
        
        // Facebook logout runs only when its session is valid. Its result arrives on the
        // RequestListener methods below, which do nothing.
        if ( this.isLoggedIn() ) {
    		// Clear facebook authorization
    		this.mFacebookRunner.logout( mContext, this );
        }
        
        // The saved session is cleared in every case, even when no Facebook session was valid.
        FacebookSessionStore.clear( this.mContext );

		//Log out of platform.
        PhunUniversalLoginDeauthData data = new PhunUniversalLoginDeauthData( context );
        // Uses the caller's context rather than the stored one. The result reaches
        // onLogoutFinished or onLogoutFailed, which tell mLogoutListener.
        PhunUniversalLoginController.getSingleton( context ).logout( data, this );
    }
    
    public boolean isLoggedIn() {
        // getFacebook may rebuild the Facebook object from the saved session, so this check can
        // have that side effect.
        return (this.getFacebook() != null) && (this.getFacebook().isSessionValid());
    }
    
    public void getComments( PhunCommentConfig config, OnPhunFetchCommentListener listener ) {
    	getComments( config, DEFAULT_COMMENT_LIMIT, 0, listener );
    }
    
    public void getComments( PhunCommentConfig config, int offset, OnPhunFetchCommentListener listener ) {
    	getComments( config, DEFAULT_COMMENT_LIMIT, offset, listener );
    }

    /**
     * The listener is replaced even when the fetch is deferred, so only the latest caller hears
     * the result.
     */
    public void getComments( PhunCommentConfig config, int limit, int offset, OnPhunFetchCommentListener listener ) {
    	mFetchListener = listener;
    	if (mIsPostingComment) {
    		mFetchCommentData = new FetchCommentData();
    		mFetchCommentData.config = config;
    		mFetchCommentData.limit = limit;
    		mFetchCommentData.offset = offset;
    	} else {
    		PhunCommentAPICalls.fetchComments(mContext, config, limit, offset, this);
    	}
    }
    
    /**
     * Returns false without calling the listener when no Facebook session is valid. The listener
     * is still stored in that case.
     */
    public boolean postComment( PhunCommentConfig config, String comment, boolean shouldPostToFacebook, FacebookPostData fbPostData, OnPhunPostCommentListener listener ) {
    	boolean posted = false;
    	this.mPostListener = listener;
    	if ( this.isLoggedIn() ) {
    		posted = true;
    		PhunCommentAPICalls.postComment(mContext, config, comment, shouldPostToFacebook, fbPostData, this);
            // Set after the request is started and cleared again by onPostCommentFinished.
            mIsPostingComment = true;
    	}
    	return posted;
    }
    
    private static class FetchCommentData {
    	public PhunCommentConfig config;
    	public int limit;
    	public int offset;
    }

	/**
	 * Queues an auth-failed post. If a comment Activity is set, it starts login again with the
	 * stored login listener, and onLoginFinished then purges the queue.
	 */
	private void addRequestToPool(PhunCommentAPIRequest.PhunCommentAPIPostRequest request) {
        mQueue.addQueueItem(request);

        // Log in again so the queued request can be handled.
        if (mCommentActivity != null) {
            login(mCommentActivity, mLoginListener);
        }
	}
    
    /**
     * Replaces both listeners and calls purgeQueue, tying the controller to the Activity that
     * shows comments.
     */
    public void setCommentActivity(Activity activity, OnCommentLoginListener loginListener, OnPhunPostCommentListener postListener) {
        this.mCommentActivity = activity;
        this.mLoginListener = loginListener;
        this.mPostListener = postListener;

        mQueue.purgeQueue();
    }
	
	public String getCommentID() {
		return this.mCommentID;
	}
    
    public String getCompanyURL() {
        return mCompanyURL;
    }
	
	public PhunCommentData.PhunCommentAuthor getCurrentUser() {
	    return this.mCurrentUser;
	}
    
    public void setCurrentUser( PhunCommentData.PhunCommentAuthor user ) {
        this.mCurrentUser = user;
    }

	/**
	 * Lazily rebuilds the Facebook object and its runner from the saved session when
	 * updatePRAISEConfig has not created them.
	 */
	public Facebook getFacebook() {
	    if ( this.mFacebook == null ) {
	        this.mFacebook = FacebookSessionStore.restore( this.mContext );
	        this.mFacebookRunner = new AsyncFacebookRunner( this.mFacebook );
	    }
	    
	    return this.mFacebook;
	}
    
    public String getFacebookKey() {
        return this.mFacebookKey;
    }
    
    public String getFacebookSecret() {
        return this.mFacebookSecret;
    }
    
    public String[] getFacebookPermissions() {
        return this.mFacebookPermissions;
    }
    
    private void fetchComments() {
    	// Sends the pending fetch, if any, and empties the slot, so each deferred fetch goes out
    	// once.
    	if (mFetchCommentData != null) {
            PhunCommentAPICalls.fetchComments(mContext, mFetchCommentData.config, mFetchCommentData.limit, mFetchCommentData.offset, this);
            mFetchCommentData = null;
    	}
    }
    
    @Override
    public void onPostCommentFinished(PhunCommentAPIResponse.PhunCommentAPIPostResponse response) {
        if (mPostListener != null) {
            boolean handled = false;
            // On success the listener gets the response title and comment. Posting then ends, and
            // a deferred fetch is sent.
            if (response != null && response.success) {
                mPostListener.onPostCommentFinished(response.title, response.comment);
                mPostListener = null;
                mIsPostingComment = false;
                handled = true;
                fetchComments();
            } else {
                if (response != null && response.error != null && response.request != null) {
                    // Only INVALID_AUTH is handled here; every other code leaves handled false and
                    // falls through to the failure call below.
                    switch (response.error.code) {
                    // An auth failure is not reported to the listener. The post listener stays
                    // set, so the queued retry can notify it later; a deferred fetch is sent now.
                    case INVALID_AUTH:
                        addRequestToPool( (PhunCommentAPIRequest.PhunCommentAPIPostRequest) response.request );
                        handled = true;
                        mIsPostingComment = false;
                        fetchComments();
                    }
                }
                
                // Reached for a null response, a missing error or request, or any error other than
                // INVALID_AUTH.
                if (!handled) {
                    mPostListener.onPostCommentFailed();
                    mPostListener = null;
                    mIsPostingComment = false;
                    fetchComments();
                }
            }
        } else {
            // With no one to tell, the post still ends: release the lock and send any deferred fetch.
            mIsPostingComment = false;
            fetchComments();
        }
    }
	
	@Override
	public void onFetchFinished( PhunCommentAPIResponse.PhunCommentAPIListResponse response ) {
	    if ( this.mFetchListener != null ) {
	        // A null response counts as a failure.
	        if (response != null && response.success) {
    	        this.mFetchListener.onFetchCommentsFinished(response.comments);	            
    	        mFetchListener = null;
	        }
	        else {
	            // The listener is kept after a failure, so a retried fetch can still report to it.
	            this.mFetchListener.onFetchCommentsFailed();
	        }
	    }
	}

	@Override
	public void onLoginFinished() {
		// The queue is purged before the listener hears about the login.
		mQueue.purgeQueue();
        if ( this.mLoginListener != null ) {
            this.mLoginListener.onCommentLogin();
            this.mLoginListener = null;
        }
	}

	@Override
	public void onLoginFailed() {
        if ( this.mLoginListener != null ) {
            this.mLoginListener.onCommentLoginFailed();
            this.mLoginListener = null;
        }
	}

	@Override
	public void onLogoutFinished( boolean wasLoggedIn ) {
		if (this.mLogoutListener != null) {
		    this.mLogoutListener.onCommentLogout();
	        this.mLogoutListener = null;
		}
	}

	@Override
	public void onLogoutFailed() {
		if (this.mLogoutListener != null ) {
		    this.mLogoutListener.onCommentLougoutFailed();
		    this.mLogoutListener = null;
		}
	}

    
    //*****************************
    // Listener Interface Methods
    //*****************************
    
    @Override
    public void onComplete(Bundle values) {
        // Saves the session, then logs in to the universal login with the Facebook access token.
        // The result arrives on onLoginFinished or onLoginFailed.
        FacebookSessionStore.save( this.mFacebook, this.mContext, this.mFacebookKey );
        
        PhunUniversalLoginProviderData universalLoginData = PhunUniversalLoginProviderData.getFacebookData( this.mFacebook.getAccessToken() );
        
        //Create the authorization data for our Universal Login Account.
        PhunUniversalLoginAuthData data = new PhunUniversalLoginAuthData( this.mContext, universalLoginData );
        
        PhunUniversalLoginController.getSingleton( this.mContext ).login( data, this );
    }

    @Override
    public void onComplete(String response, Object state) {
    }

    @Override
    public void onFacebookError(FacebookError e) {
        // Logs the Facebook error message before reporting a failed login.
        Log.w("CommentSdk", e.getMessage());
        onLoginFailed();
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
    }

    @Override
    public void onError(DialogError e) {
        onLoginFailed();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onIOException(IOException e, Object state) {
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
    }
    
}
