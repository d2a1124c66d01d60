/*
 * Drives the section app under Robolectric against a test server that records request lines and
 * can be made to fail or answer slowly. The tests check the splash and configuration, the tabs and
 * their pages, paging and refresh, the more menu, deep links, analytics, caching and error
 * dialogs. The helpers find views in a started RootActivity. Pager pages are fetched as fragments
 * by the tag the fragment pager adapter gives them, built from the pager id and the page index.
 * Server failure and connectivity are switched before the launch or call each test is about.
 */
package com.obmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvofen.core.DorvofenHost;
import com.obmenix.android.view.activity.RootActivity;
import com.obmenix.android.view.activity.SplashActivity;
import com.obmenix.android.view.fragment.PostsListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The section app's start: the splash, the configuration, the tabs of posts and their menus. */
public class SectionStartTest extends SectionHost {
    private static final String FEATURED_ONLY = "Photos: festival opening night";
    private static final String COMING_SOON_ONLY = "Northbound adds two to its cast";

    /**
     * Looks the page up by the tag "android:switcher:<pager id>:<index>", the name
     * FragmentPagerAdapter gives each page it creates; a page not yet created comes back as null.
     */
    private static PostsListFragment page(RootActivity root, int index) {
        return (PostsListFragment) root.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.rootActivity_viewPager + ":" + index);
    }

    private static ViewPager pager(RootActivity root) {
        return (ViewPager) root.findViewById(R.id.rootActivity_viewPager);
    }

    private static ViewGroup tabs(RootActivity root) {
        return (ViewGroup) root.findViewById(R.id.rootActivity_viewPagerTitle);
    }

    /**
     * Matches by prefix, so a prefix without query parameters counts every request to that path,
     * including those from earlier in the same test.
     */
    private static long requests(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** The progress spinners shown in a view tree. */
    private static int spinners(View view) {
        // A ProgressBar counts only while isShown, meaning it and each ancestor are visible and
        // attached, so hidden spinners add nothing.
        int count = view instanceof ProgressBar && view.isShown() ? 1 : 0;
        // Only ViewGroups are recursed into; for a plain view the condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += spinners(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static void waitFor(long ms) {
        // Uses wall-clock time, and the deadline is fixed once before the lambda keeps checking
        // it.
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void splashWaitsForTheConfigurationThenEachSectionHasATabOfPosts() {
        // The server fails before launch, so 1.5 s later the splash must still not have started
        // another activity.
        server.setFailing(true);
        SplashActivity splash = launch(null).get();
        waitFor(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Once the server answers, the splash hands over to RootActivity and finishes.
        server.setFailing(false);
        RootActivity root = root(splash).get();
        assertTrue(splash.isFinishing());
        assertEquals(List.of("FEATURED", "COMING SOON", "OUT NOW", "TOP FILMS", "MORE"), texts(tabs(root)));
        // Seven pages but five tab titles: MORE opens a menu of further sections, and its Videos
        // row selects page 5.
        assertEquals(7, pager(root).getAdapter().getCount());
        ListView list = loadedList(page(root, 0).getView());
        assertEquals(25, list.getCount());
        assertTrue(titles(list).contains(FEATURED_ONLY));
    }

    @Test
    public void withoutNetworkTheSplashSaysSoAndWaits() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = launch(null).get();
        TextView message = splash.findViewById(R.id.splash_noNetwork);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains(splash.getString(R.string.app_name)));
        waitFor(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void aTabShowsItsOwnSection() {
        RootActivity root = startApp();
        tabs(root).getChildAt(1).performClick();
        assertEquals(1, pager(root).getCurrentItem());
        List<String> titles = titles(loadedList(page(root, 1).getView()));
        assertTrue(titles.contains(COMING_SOON_ONLY));
        assertFalse(titles.contains(FEATURED_ONLY));
        assertEquals("Coming Soon", root.getSupportActionBar().getTitle());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        RootActivity root = startApp();
        ListView list = loadedList(page(root, 0).getView());
        // Selecting the last of the 25 rows should fetch the next page, after which the list holds
        // 29 rows.
        list.setSelection(24);
        waitUntil(() -> list.getCount() == 29);
        // Indices are 1-based: the first page is startIndex=1 with count 25, so the next page
        // starts at 26.
        assertEquals(1, requests("GET /sections/feed/featured?startIndex=26&count=25"));
    }

    @Test
    public void refreshReloadsTheCurrentTabWithItsSpinner() {
        ActivityController<RootActivity> controller = root(launch(null).get());
        RootActivity root = controller.get();
        loadedList(page(root, 0).getView());
        // The first-page requests made so far, so the refresh shows up as exactly one more.
        long before = requests("GET /sections/feed/featured?startIndex=1");
        // The 500 ms delay keeps the refresh open long enough for its spinner to be seen.
        server.setDelay(500);
        shadowOf(root).clickMenuItem(R.id.menuRoot_refresh);
        // Exactly one spinner on the whole window while the refresh runs.
        waitUntil(() -> spinners(root.getWindow().getDecorView()) == 1);
        waitUntil(() -> requests("GET /sections/feed/featured?startIndex=1") == before + 1
                && spinners(root.getWindow().getDecorView()) == 0);
    }

    @Test
    public void theMoreMenuPicksATabAndBackClosesItFirst() {
        RootActivity root = startApp();
        View more = root.findViewById(R.id.rootActivity_more);
        // Tab 4 is MORE; clicking it shows the menu.
        tabs(root).getChildAt(4).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(List.of("Photos", "Videos", "Genres"), texts(more));
        // Back with the menu open only hides it, and the activity keeps running.
        root.onBackPressed();
        assertEquals(View.GONE, more.getVisibility());
        assertFalse(root.isFinishing());

        tabs(root).getChildAt(4).performClick();
        ViewGroup rows = (ViewGroup) more;
        // The more view itself holds the rows, so the child whose texts include Videos is the one
        // clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("Videos")) {
                rows.getChildAt(i).performClick();
            }
        }
        assertEquals(5, pager(root).getCurrentItem());
        assertEquals(View.GONE, more.getVisibility());
        root.onBackPressed();
        // With the menu closed, back finishes the activity.
        assertTrue(root.isFinishing());
    }

    @Test
    public void aDeepLinkOpensItsTab() {
        // The comingsoon link opens on page 1, the COMING SOON tab.
        RootActivity root = root(launch(Uri.parse("obmenix://comingsoon")).get()).get();
        assertEquals(1, pager(root).getCurrentItem());
    }

    @Test
    public void analyticsAndTheSessionReachTheirServers() {
        ActivityController<RootActivity> controller = root(launch(null).get());
        loadedList(page(controller.get(), 0).getView());
        controller.pause();
        // Waits for the Featured navigation event after the pause, then also expects the launch
        // event.
        waitUntil(() -> server.pocketShareEvents().stream().anyMatch(e -> e.contains("Nav <Featured>")));
        assertTrue(server.pocketShareEvents().stream().anyMatch(e -> e.contains("App Launched")));
        // Session events are awaited only after the core service is run explicitly.
        DorvofenHost.runCoreService();
        waitUntil(() -> server.events().stream().anyMatch(e -> e.contains("SESSION_START")));
    }

    @Test
    public void aFreshFirstPageComesFromTheCache() {
        RootActivity first = startApp();
        loadedList(page(first, 0).getView());
        // All featured-feed requests so far; the second start must add none yet still show 25
        // posts.
        long fetched = requests("GET /sections/feed/featured");
        RootActivity again = startApp();
        assertEquals(25, loadedList(page(again, 0).getView()).getCount());
        assertEquals(fetched, requests("GET /sections/feed/featured"));
    }

    @Test
    public void whenTheServersFailTheKeptConfigurationIsUsed() {
        // A first successful start gives the app a configuration to keep; the second start, with
        // failing servers, still builds all 7 pages.
        loadedList(page(startApp(), 0).getView());
        server.setFailing(true);
        RootActivity root = startApp();
        assertEquals(7, pager(root).getAdapter().getCount());
    }

    @Test
    public void anErrorDialogClosedWithBackLetsTheNextOneShow() {
        RootActivity root = startApp();
        loadedList(page(root, 0).getView());
        ConnectivityManager connectivity = (ConnectivityManager) root.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, update(true) should show an error dialog.
        page(root, 0).update(true);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // cancel is what back does on a dialog; idling the main looper runs its cancel handling
        // before the next update.
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        page(root, 0).update(true);
        // The next error must show a new dialog rather than the cancelled one.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }
}
