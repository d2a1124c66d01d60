/*
 * Full-screen player for one video URL, taken from startActivity's extra or, failing that, from
 * the intent's data string. The MovieViewControl is built lazily the first time the window gains
 * focus while the activity is resumed. After that it is paused and resumed with the activity, and
 * mIsControlResumed keeps those calls paired. When playback completes the activity finishes and,
 * if SessionM is in use, logs trailer actions. PwCoreSession start and stop calls follow onStart
 * and onStop.
 */
package com.obmenix.android.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvofen.core.PwCoreSession;
import com.sessionm.api.SessionM;
import com.obmenix.android.R;
import com.obmenix.android.ctrl.MovieViewControl;
import com.obmenix.android.model.DetailData;
import com.obmenix.android.utility.Utility;

import java.util.Random;

public class VideoPlayer extends SherlockFragmentActivity {
    private interface BundleKeys {
        static final String URL = "demandMedia_url_video_url_key";
    }

    /**
     * Launches the player with the URL in the extra, which takes precedence over any intent data
     * in onCreate.
     */
    public static void startActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, VideoPlayer.class);
        intent.putExtra(BundleKeys.URL, url);
        activity.startActivity(intent);
    }

  	Intent intent;
  	
    private RelativeLayout mRootLayout;
    private MovieViewControl mMovieControl;
    private DetailData mData;
    private String videoid;
    private String mURL;
    private String VideoURL;
    private String videoDetailurl;
    private boolean mHasFocus;
    private boolean mIsControlResumed;
    private boolean mIsResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);
        getSupportActionBar().hide();
        mRootLayout = (RelativeLayout)findViewById(R.id.moviePlayer_root);
        // The layout stays hidden until initVideoPlayer makes it visible.
        mRootLayout.setVisibility(View.INVISIBLE);
        intent = getIntent();
        if (intent.getStringExtra(BundleKeys.URL) != null) {
            mURL = intent.getStringExtra(BundleKeys.URL);
        } else {
            mURL = intent.getDataString();
            Log.d(getClass().getSimpleName(), mURL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        // The control is paused only when it was resumed, so each pause matches an earlier resume.
        if (mMovieControl != null && mIsControlResumed) {
            mMovieControl.onPause();
            mIsControlResumed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        // Resuming here needs window focus; if focus arrives later, onWindowFocusChanged resumes
        // the control instead.
        if (mHasFocus && !mIsControlResumed && mMovieControl != null) {
            mMovieControl.onResume();
            mIsControlResumed = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mHasFocus = hasFocus;
        // Creating the control on the first focus after resume avoids doing it before the window
        // is ready. The null check limits this to a single creation; later, the focus that comes
        // back after onResume resumes the control.
        if (mHasFocus && mIsResumed && !mIsControlResumed) {
            if (mMovieControl == null) {
                initVideoPlayer();
            } else {
                mMovieControl.onResume();
            }
            // A new control plays as soon as it is prepared, as a resumed one does.
            mIsControlResumed = true;
        }
    }

    private void initVideoPlayer() {
        mRootLayout.setVisibility(View.VISIBLE);
        
        mMovieControl = new MovieViewControl(mRootLayout, this, mURL, intent){
        @Override
        public void onCompletion(int currentPosition) {
            // The activity finishes first, and the reward actions are logged afterwards.
            VideoPlayer.this.finish();
            if (Utility.usingSessionM()) {
                SessionM.getInstance().logAction("watch_trailer");
                // check the probability of lucky.
                if ((new Random()).nextInt(100) < 20) {
                    // nextInt(100) yields 0 to 99, and only 0 to 19 pass, so about one completion
                    // in five logs this action.
                    SessionM.getInstance().logAction("lucky_trailer");
                }
            }
        }};
    }

    @Override
    protected void onStart() {
        super.onStart();
        PwCoreSession.getInstance().activityStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PwCoreSession.getInstance().activityStopSession(this);
    }

    @Override
    public void onBackPressed() {
    	// When started from a data URI rather than the extra, back opens RootActivity before
    	// finishing; with the extra, it simply returns to the caller.
    	if(intent.getStringExtra(BundleKeys.URL) == null)
		{
		Intent intentobj = new Intent(this, RootActivity.class);
		startActivity(intentobj);
		}
    	this.finish();
    }
}
