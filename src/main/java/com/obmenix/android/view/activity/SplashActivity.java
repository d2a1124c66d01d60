/*
 * Shows a splash screen while the config is fetched and moves to the next activity only when both
 * the fetch has finished and a full SPLASH_DURATION has passed. Whichever of the two happens last
 * makes startNextActivity go ahead. The timer restarts on every resume and is cancelled on pause.
 * Without a network, only the no-connection message is shown and nothing starts until a later
 * resume finds a connection.
 */
package com.obmenix.android.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.utility.Utility;

public class SplashActivity extends Activity implements DataController.OnConfigFetchListener {
    /**
     * Minimum time in milliseconds the splash stays up, counted from the last resume.
     */
    private static final long SPLASH_DURATION = 1000;

    private class SplashRunnable implements Runnable {
        @Override
        public void run() {
            mIsTimerFinished = true;
            startNextActivity();
        }
    }
    
    private Handler mHandler;
    private final Runnable mRunnable = new SplashRunnable();
    private TextView mNoNetconnView;
    /**
     * Keeps repeated resumes from starting a second config fetch while one is running.
     */
    private boolean mIsFetchingConfig;
    private boolean mIsConfigFetchFinished;
    private boolean mIsTimerFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        mNoNetconnView = (TextView)findViewById(R.id.splash_noNetwork);
        mNoNetconnView.setText(Utility.getNoNetconnMessage(this));
        mHandler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the timer keeps it from launching the next activity while paused; the next
        // resume posts a fresh, full delay.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.isNetworkAvailable(this)) {
            if (!mIsFetchingConfig) {
                DataController controller = DataController.getInstance();
                controller.fetchDorvofenConfig(this);
                mIsFetchingConfig = true;
            }
            mHandler.removeCallbacks(mRunnable);
            // If the config arrives after 300 ms, its flag is set but nothing starts; at 1000 ms
            // the runnable sets the timer flag and the launch goes ahead.
            mHandler.postDelayed(mRunnable, SPLASH_DURATION);
            showNoNetconnErorr(false);
        } else {
            showNoNetconnErorr(true);
        }
    }
    
    protected Intent getIntentToStart() {
        Intent i = new Intent(this, RootActivity.class);
        // A deep link's host names the tab RootActivity opens on.
        i.setData(getIntent().getData());
        return i;
    }
    
    private void startNextActivity() {
        if (mIsConfigFetchFinished && mIsTimerFinished) {
            // The listener is cleared before leaving, so the controller stops calling back into
            // the finished splash.
            DataController.getInstance().setOnConfigFetchListener(null);
            Intent i = getIntentToStart();
            startActivity(i);
            finish();
        }
    }
    
    private void showNoNetconnErorr(boolean show) {
        mNoNetconnView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigFetchStart() {
    }

    @Override
    public void onConfigFetchFinish() {
        mIsConfigFetchFinished = true;
        mIsFetchingConfig = false;
        startNextActivity();
    }
}
