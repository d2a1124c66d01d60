package trailer.obmenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

/**
 * A video view that owns its MediaPlayer: it prepares the video without playing it, plays on
 * start(), toggles pause with a tap (showing a play control while paused) and fills the screen in
 * landscape, hiding the info container and the action bar.
 */
public class FullScreenVideoCustom extends FrameLayout implements SurfaceHolder.Callback {
    private final MediaPlayer player = new MediaPlayer();
    private final ImageView playControl;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private View container;
    private Activity activity;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private int pendingSeek;
    private int portraitHeight = -1;

    public FullScreenVideoCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surface.getHolder().addCallback(this);
        playControl = new ImageView(context);
        playControl.setImageResource(R.drawable.play);
        playControl.setVisibility(GONE);
        addView(playControl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek > 0) mp.seekTo(pendingSeek);
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    pause();
                    playControl.setVisibility(VISIBLE);
                } else if (prepared) {
                    start();
                }
            }
        });
    }

    public void setContainer(View container) {
        this.container = container;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void hideControls() {
        playControl.setVisibility(GONE);
    }

    /** Starts preparing the video; it plays only when start() is called. */
    public void setVideoURI(Uri uri) throws IOException {
        prepared = false;
        playing = false;
        player.reset();
        player.setDataSource(getContext(), uri);
        player.prepareAsync();
    }

    /** Called at once when the video is already prepared. */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
        if (prepared) listener.onPrepared(player);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        player.setOnInfoListener(listener);
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (prepared) player.seekTo(ms);
        else pendingSeek = ms;
    }

    public void start() {
        if (!prepared || released) return;
        hideControls();
        player.start();
        playing = true;
    }

    public void pause() {
        if (playing && !released) player.pause();
        playing = false;
    }

    /** Stops playback and goes back to the beginning; the video stays prepared. */
    public void stop() {
        pause();
        seekTo(0);
    }

    /** Lays the video out for the current orientation, so calling it twice changes nothing. */
    public void fullscreen() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ViewGroup parent = (ViewGroup) getParent();
        ViewGroup.LayoutParams params = parent.getLayoutParams();
        if (portraitHeight == -1) portraitHeight = params.height;
        params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : portraitHeight;
        parent.setLayoutParams(params);
        if (container != null) container.setVisibility(landscape ? GONE : VISIBLE);
        if (activity != null) {
            if (landscape) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (activity instanceof AppCompatActivity) {
                ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
                if (bar != null && landscape) bar.hide();
                else if (bar != null) bar.show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!released) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!released) player.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        released = true;
        player.release();
    }
}
