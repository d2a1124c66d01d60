/*
 * Adds a full-size SurfaceView and a centred spinner to the given layout, prepares a MediaPlayer
 * for the URL in the background, and gives the player to a MediaController that a tap on the
 * surface shows. mPrepared guards each call that needs a prepared player. mPlayWhenPrepared and
 * mPosition carry pause and resume requests into onPrepared. An end of playback and an error both
 * reach the MediaPlayer onCompletion, which releases the player and passes the position reached to
 * the abstract onCompletion(int).
 */
package com.obmenix.android.ctrl;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obmenix.android.R;

import java.io.IOException;

/**
 * Plays a video in the given root view: a surface with the player's controls, and a spinner
 * until the video is ready. Pausing keeps the position and resuming goes on from it. At the end
 * of the video, or when it cannot be played, {@link #onCompletion(int)} is called.
 */
public abstract class MovieViewControl implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback,
        MediaController.MediaPlayerControl {
    private final Activity mActivity;
    private final MediaPlayer mPlayer = new MediaPlayer();
    private final ProgressBar mProgress;
    private final MediaController mController;
    /**
     * This is true only between onPrepared and the release in onCompletion, so the getters never
     * touch an unprepared or released player.
     */
    private boolean mPrepared;
    /**
     * It starts true so playback begins once prepared, unless onPause came first.
     */
    private boolean mPlayWhenPrepared = true;
    /**
     * The position in milliseconds, saved by onPause and used by onResume to seek back.
     */
    private int mPosition;

    /**
     * @param intent the intent that started the player
     */
    public MovieViewControl(RelativeLayout rootView, Activity activity, String url, Intent intent) {
        mActivity = activity;
        SurfaceView surface = new SurfaceView(activity);
        RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(surface, fill);
        // The display is attached in surfaceCreated, which may come before or after preparation.
        surface.getHolder().addCallback(this);
        mProgress = new ProgressBar(activity);
        mProgress.setIndeterminate(true);
        RelativeLayout.LayoutParams centre = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centre.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.addView(mProgress, centre);
        mController = new MediaController(activity);
        mController.setMediaPlayer(this);
        mController.setAnchorView(rootView);
        surface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.show();
            }
        });
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            mPlayer.setDataSource(activity, Uri.parse(url));
            // prepareAsync returns at once, and onPrepared or onError follows later.
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source takes the same path as a playback error: a toast, the spinner hidden,
            // the player released, and position 0 reported.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Called when the video has ended or cannot be played, with the position reached. */
    public abstract void onCompletion(int currentPosition);

    public void onPause() {
        // This is cleared even before preparation, so onPrepared will not start playback.
        mPlayWhenPrepared = false;
        if (mPrepared) {
            mPosition = mPlayer.getCurrentPosition();
            mPlayer.pause();
        }
    }

    public void onResume() {
        mPlayWhenPrepared = true;
        if (mPrepared) {
            mPlayer.seekTo(mPosition);
            mPlayer.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mProgress.setVisibility(View.GONE);
        if (mPosition > 0) {
            mp.seekTo(mPosition);
        }
        // Playback starts only if no onPause has come since the last onResume.
        if (mPlayWhenPrepared) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The position is read before release, and is 0 if the player was never prepared.
        int position = mPrepared ? mp.getCurrentPosition() : 0;
        // This is cleared first so that the controller's getters return 0 or false instead of
        // calling the released player.
        mPrepared = false;
        mp.release();
        onCompletion(position);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(mActivity, R.string.video_error, Toast.LENGTH_LONG).show();
        mProgress.setVisibility(View.GONE);
        onCompletion(mp);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion a
        // second time after the explicit call above.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        mPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffering is reported as complete, so the controller shows a full secondary bar.
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }
}
