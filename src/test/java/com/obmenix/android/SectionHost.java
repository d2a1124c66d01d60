package com.obmenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.core.DorvofenHost;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.provider.SearchSuggestionProvider;
import com.obmenix.android.view.activity.RootActivity;
import com.obmenix.android.view.activity.SplashActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.dorvofen.DorvofenServer;

/**
 * The host's part for the section app, shared by its tests and its start launcher: the stand-in
 * servers on the code's own settings (port 8090), the manifest's permissions granted as Android
 * grants them at install, the search suggestions provider that Robolectric does not create,
 * the media player's shadow told of the stand-in's video, and main-looper idling
 * (DorvofenHost.runCoreService runs CoreService for the intents the app starts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SectionHost {
    /**
     * One server per test class, started before its first test and stopped after its last. State
     * set by one test carries into the next unless it is reset.
     */
    public static DorvofenServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The port must be DorvofenHost.PORT (8090), because the tests' expected URLs name
        // localhost:8090.
        server = DorvofenServer.start(DorvofenHost.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() throws Exception {
        // The server outlives each test, so a failing mode or delay left by an earlier test is
        // cleared here.
        server.setFailing(false);
        server.setDelay(0);
        DorvofenHost.grantManifestPermissions();
        // The provider is registered again for every test, since Robolectric builds a fresh
        // application for each one.
        Robolectric.setupContentProvider(SearchSuggestionProvider.class,
                "com.obmenix.android.provider.SearchSuggestionProvider");
        // MediaInfo(duration, preparationDelay) gives a 2000 ms video that is ready after 50 ms.
        // Tests rely on it ending so that the player closes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "http://localhost:" + DorvofenHost.PORT + "/sections/media/trailer.mp4"),
                new ShadowMediaPlayer.MediaInfo(2000, 50));
    }

    /** Ends the test's process: the next test starts the app in a new one, as Android would. */
    @After
    public void endProcess() {
        // The app's requests still under way end first, so that none calls back into the next test.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            // waitUntil idles the main looper, so callbacks posted by finishing tasks run here and
            // not in the next test.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        }
        // These static instances would otherwise carry this test's sessions, configuration and
        // activities into the next test.
        ReflectionHelpers.setStaticField(PwCoreSession.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PwCoreModule.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PhunCommentDataController.class, "mSingleTon", null);
        ReflectionHelpers.setStaticField(PhunUniversalLoginController.class, "_singleton", null);
        ReflectionHelpers.setStaticField(DataController.class, "sConfigData", null);
        ReflectionHelpers.setStaticField(DataController.class, "sAppTheme", null);
        DataController.phunConfigData = null;
    }

    /** Starts the app at its splash, with the given deep link or none; gives the splash. */
    public static ActivityController<SplashActivity> launch(Uri link) {
        // A null link gives a plain launch with no data.
        Intent intent = new Intent(Intent.ACTION_MAIN).setData(link);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** Waits for the splash to hand over to RootActivity, and shows that screen. */
    public static ActivityController<RootActivity> root(SplashActivity splash) {
        return Robolectric.buildActivity(RootActivity.class, started(splash)).setup();
    }

    /** Launches the app and goes through the splash to its first screen. */
    public static RootActivity startApp() {
        return root(launch(null).get()).get();
    }

    /** The next activity the given one starts, waited for. */
    public static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda. getNextStartedActivity consumes it, so
        // it must be kept on the call that finds it.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; gives up after 15 s of
     * real time (the app's clock is the looper's).
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, whatever the looper's clock has reached.
        long end = Instant.now().toEpochMilli() + 15000;
        while (true) {
            // Each step moves the looper clock 16 ms, about one frame, so delayed posts fall due
            // as the loop goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            if (Instant.now().toEpochMilli() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Sleeping gives background threads and the server real time to progress between
                // checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The post list of a tab or screen, once it shows posts. */
    public static ListView loadedList(View page) {
        waitUntil(() -> {
            ListView list = page.findViewById(R.id.postsList_list);
            // The wait needs at least one row. A list that stays empty waits until the timeout.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return page.findViewById(R.id.postsList_list);
    }

    /** The titles of a list's rows. */
    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a new row for each position, whatever is currently on
            // screen.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.postsListItem_title)).getText().toString());
        }
        return titles;
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // INVISIBLE and GONE both skip the whole subtree. Empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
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
