package trailer.obmenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.filmsite.FilmSite;

/**
 * The host's part, shared by the tests and the start launcher: the stand-in film site on the
 * code's own host name (port 80, hosts file), the Facebook SDK's init provider that Robolectric
 * does not create (and no token left from an earlier run), the media player's knowledge of the stand-in video, and main-looper idling.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrailerHost {
    /**
     * The only media source registered in launch(). Robolectric's media player rejects a data
     * source it has no MediaInfo for.
     */
    public static final String VIDEO = "http://www.filmhub.example/media/trailer.mp4";
    public static FilmSite site;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startSite() throws IOException {
        // Port 80 because the app's URLs name no port. The site is static and shared by every test
        // of the class, so launch() resets it.
        site = FilmSite.start(80);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /** Launches the app's start with fresh site state and the device's parts set up as Android would. */
    @Before
    public void launch() {
        // The site outlives each test, so state and a failing flag left by the last test are
        // cleared first.
        site.reset();
        site.setFailing(false);
        // Each authority is the app id plus the library's suffix, as the merged manifest declares
        // it.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "trailer.obmenix.android.FacebookInitProvider");
        Robolectric.setupContentProvider(PicassoProvider.class, "trailer.obmenix.android.com.squareup.picasso");
        // The current token is static and can outlive a test, so each test starts with no Facebook
        // login.
        AccessToken.setCurrentAccessToken(null);
        // 2000 ms long and ready 50 ms after prepare. It is added before the activity is built, so
        // a player made during setup finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(2000, 50));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds (network callbacks arrive on it). */
    public static void waitUntil(BooleanSupplier condition) {
        // Wall-clock limit of 15 s. Each round advances the looper's clock 16 ms and runs what is
        // due. It then sleeps 20 ms of real time so network threads can post their callbacks.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Checked after idling, so a callback posted during the last sleep has already run.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the list exists and has at least one item; a list that stays empty fails by
     * timeout.
     */
    public static RecyclerView loaded(MainActivity activity, int listId) {
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return activity.findViewById(listId);
    }

    /**
     * Calls the activity's listener directly; the drawer is never opened.
     */
    public static void open(MainActivity activity, int navViewId, int itemId) {
        NavigationView nav = activity.findViewById(navViewId);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
    }

    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // A holder exists only for a laid-out row, and the layout runs on the looper.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Row centre. getX and getY are relative to the list, which is the frame
        // dispatchTouchEvent expects.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Up comes 50 ms after down, well under the long-press timeout, so the list sees a tap.
        // The click itself is posted to the looper, so callers wait afterwards.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lays a list out at full length so that every row is bound, and gives the rows' titles. */
    public static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        if (list.getAdapter() == null) return titles;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder per position, never attached, so rows off screen are bound too. Each
            // entry reads like "[Title, Description]"; a row with no visible text gives "[]".
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(texts(holder.itemView).toString());
        }
        return titles;
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree. The order is depth-first, parent
        // before children.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
