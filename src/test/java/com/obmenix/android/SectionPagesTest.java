/*
 * Exercises the screens reached beyond the root's tabs: the swipeable post detail, sharing, the
 * full-screen photo gallery with zoom, video playback, sub-sections and search with its
 * suggestions. It also covers rules these screens depend on, such as paging, cache use, saved
 * state and how photos are mapped to posts. Helpers wait for asynchronous loads with waitUntil and
 * locate pager pages by the tag FragmentPagerAdapter gives them ("android:switcher:<pager
 * id>:<position>"). Gallery results are handed back to the detail by hand. The server's request
 * log is shared by the whole class, so each test counts only the requests made after markRequests
 * noted the log's size.
 */
package com.obmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.ctrl.parsers.DetailParser;
import com.obmenix.android.ctrl.parsers.SectionParser;
import com.obmenix.android.model.DetailData;
import com.obmenix.android.model.ListData;
import com.obmenix.android.model.MultimediaListData;
import com.obmenix.android.model.SectionData;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.activity.BaseSectionActivity;
import com.obmenix.android.view.activity.MultiMediaItemFullScreenActivity;
import com.obmenix.android.view.activity.PostDetailActivity;
import com.obmenix.android.view.activity.RootActivity;
import com.obmenix.android.view.activity.SearchActivity;
import com.obmenix.android.view.activity.VideoPlayer;
import com.obmenix.android.view.custom.pinchzoom.PhotoView;
import com.obmenix.android.view.fragment.PostDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** The section app's pages past its tabs: post detail, share, gallery, video, sub-sections, search. */
public class SectionPagesTest extends SectionHost {
    /**
     * SectionHost registers this URL with ShadowMediaPlayer as lasting 2000 ms with a 50 ms
     * preparation delay. A player given it therefore finishes once the looper's clock has run for
     * about two seconds.
     */
    private static final String VIDEO = "http://localhost:8090/sections/media/trailer.mp4";

    /**
     * Size of the server's request log when this test started. The log keeps earlier tests'
     * requests because the server is started once per class.
     */
    private int mFirstRequest;

    @Before
    public void markRequests() {
        // JUnit runs SectionHost's @Before first, so the mark is taken after the device setup and
        // before the app starts.
        mFirstRequest = server.requests().size();
    }

    /** The requests of this test that start so. */
    private long requests(String prefix) {
        // Counts prefix matches among this test's requests only. For example, "GET
        // /sections/feed/featured?startIndex=26" matches that request whatever count parameter
        // follows.
        List<String> all = server.requests();
        return all.subList(mFirstRequest, all.size()).stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static void waitFor(long ms) {
        // Waits in real time while the main looper keeps running. This gives a request time to
        // complete, or an append time to happen, before a test asserts that nothing changed.
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static ViewPager pager(Activity activity, int id) {
        return (ViewPager) activity.findViewById(id);
    }

    /** The list of the root's tab, once loaded. */
    private static ListView tabList(RootActivity root, int tab) {
        // Selecting the tab makes the pager create its fragment, which can then be found by tag.
        // The list is returned only once it has rows.
        pager(root, R.id.rootActivity_viewPager).setCurrentItem(tab);
        return loadedList(root.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.rootActivity_viewPager + ":" + tab).getView());
    }

    /** Taps a list's row; gives the screen it opens. */
    private static <T extends Activity> ActivityController<T> tap(ListView list, int position, Class<T> screen) {
        // The click goes through the adapter's row view as the list would pass it. The list's
        // context must be the activity that starts the next screen, so that started() sees the
        // intent.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Robolectric.buildActivity(screen, started((Activity) list.getContext())).setup();
    }

    private static ActivityController<PostDetailActivity> openPost(RootActivity root, int tab, int position) {
        return tap(tabList(root, tab), position, PostDetailActivity.class);
    }

    /** A detail page's view, once its detail has arrived. */
    private static View loaded(PostDetailActivity detail, int index) {
        // One-element array so the lambda can hand out the fragment it found. Waiting needs both
        // the page to exist (the pager creates pages near the current one) and its detail to have
        // arrived.
        PostDetailFragment[] page = new PostDetailFragment[1];
        waitUntil(() -> (page[0] = (PostDetailFragment) detail.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.detailActivity_viewPager + ":" + index)) != null && page[0].hasData());
        return page[0].getView();
    }

    /** Taps the image of a detail page's media row; gives the gallery it opens. */
    private static ActivityController<MultiMediaItemFullScreenActivity> openGallery(PostDetailActivity detail,
            int index, int row) {
        // row is the child index within the page's media rows, and the tap goes to that row's
        // thumbnail.
        ViewGroup rows = (ViewGroup) loaded(detail, index).findViewById(R.id.multimedia_content);
        rows.getChildAt(row).findViewById(R.id.img_thumbnail).performClick();
        // The intent is only peeked, so it stays queued. Tests that hand the gallery's result back
        // later take it with getNextStartedActivityForResult and pass it to receiveResult.
        return Robolectric.buildActivity(MultiMediaItemFullScreenActivity.class,
                shadowOf(detail).peekNextStartedActivityForResult().intent).setup();
    }

    /** The detail index a gallery hands back on Back. */
    private static int backFrom(MultiMediaItemFullScreenActivity gallery) {
        gallery.onBackPressed();
        // The extra names the detail pager index the gallery wants shown. -1 means the gallery set
        // no index.
        return shadowOf(gallery).getResultIntent().getIntExtra(PostDetailActivity.EXTRA_INDEX, -1);
    }

    private static View galleryPage(FragmentActivity gallery, int index) {
        return gallery.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.fullscreen_viewPager + ":" + index).getView();
    }

    /**
     * Gives the first page whose image URL contains the name, or -1 if there is none. Because the
     * gallery's list fills as later details arrive, callers retry this inside waitUntil.
     */
    private static int indexOfImage(List<MultimediaListData> pages, String name) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).imageURL.contains(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Plays the video a screen starts, until the player closes. */
    private static void play(Activity from) {
        // Takes the intent the screen started for the video and checks that it carries the
        // registered video URL.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VIDEO, intent.getStringExtra("demandMedia_url_video_url_key"));
        // The player is given window focus as a shown screen would have.
        // theVideoPausesWithItsScreen shows that playback follows focus.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().windowFocusChanged(true).get();
        ViewGroup screen = (ViewGroup) player.findViewById(R.id.moviePlayer_root);
        // Playback counts as started once the player's root has children and none of them is a
        // shown ProgressBar.
        waitUntil(() -> screen.getChildCount() > 0 && spinners(screen) == 0);
        // Closing must happen only when the media ends, so the player has to still be open just
        // after it starts.
        assertFalse(player.isFinishing());
        waitUntil(player::isFinishing);
        // A toast here would come from a playback failure, so none may have appeared by the time
        // the player closes.
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Counts direct children that are ProgressBars and currently shown. Spinners nested deeper are
     * not counted.
     */
    private static int spinners(ViewGroup screen) {
        int shown = 0;
        for (int i = 0; i < screen.getChildCount(); i++) {
            shown += screen.getChildAt(i) instanceof ProgressBar && screen.getChildAt(i).isShown() ? 1 : 0;
        }
        return shown;
    }

    /** The search screen as the system starts it for a query typed in the search box. */
    private static SearchActivity search(String query) {
        // Built like the intent the search box sends: ACTION_SEARCH with the query in
        // SearchManager.QUERY, aimed at SearchActivity.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** A touch on a view, one pointer per x, all at the same height. */
    private static void touch(View view, long downTime, long time, int action, float... xs) {
        // Pointer i gets id i and x value xs[i], with every pointer at y 200. One x gives a
        // single-finger event, and two give a pinch.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 200;
        }
        // The full obtain form: metaState and buttonState 0, precision 1 on both axes, and
        // deviceId, edgeFlags, source and flags 0. The event goes through dispatchTouchEvent so
        // the view's own gesture handling sees it.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aTappedPostShowsItsDetailAndSwipesOnThroughTheSection() {
        RootActivity root = startApp();
        PostDetailActivity detail = openPost(root, 0, 0).get();
        // The first six visible texts are the post's title, byline and date lines followed by its
        // three photo captions.
        assertEquals(List.of("Photos: festival opening night", "By: Priya Raman", "Published: Sun, 16 Mar 2014",
                "The opening night crowd", "The jury on the red carpet", "The festival poster on the theatre front"),
                texts(loaded(detail, 0)).subList(0, 6));
        ViewPager pager = pager(detail, R.id.detailActivity_viewPager);
        pager.setCurrentItem(1);
        assertEquals(List.of("Critics awards: the nominees", "By: Tom Kessler"), texts(loaded(detail, 1)).subList(0, 2));
        // a page given another post shows that post's rows alone
        PostDetailFragment first = (PostDetailFragment) detail.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.detailActivity_viewPager + ":0");
        // Giving the first page the second post's list data must replace its rows. The second post
        // has one media row, so the count drops to one.
        first.setListData((ListData) tabList(root, 0).getAdapter().getItem(1));
        assertEquals(1, ((ViewGroup) loaded(detail, 0).findViewById(R.id.multimedia_content)).getChildCount());
        // The first page holds posts 0 to 24, and going to 23 nears its end, so the detail asks
        // for the next page starting at 26. The adapter grows from 25 to 29 once the four posts on
        // that page are appended, and the request is made exactly once.
        pager.setCurrentItem(23);
        waitUntil(() -> pager.getAdapter().getCount() == 29);
        assertEquals(1, requests("GET /sections/feed/featured?startIndex=26&count=25"));

        // a detail seen before comes from the cache
        loaded(openPost(root, 0, 0).get(), 0);
        assertEquals(1, requests("GET /sections/detail/festival-red-carpet"));
    }

    @Test
    public void shareSendsThePostsTitleAndLink() {
        PostDetailActivity detail = openPost(startApp(), 0, 0).get();
        loaded(detail, 0);
        shadowOf(detail).clickMenuItem(R.id.menuDetail_share);
        // The share menu item starts a chooser. The ACTION_SEND it wraps carries a text built from
        // the post's title and its page link.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out Photos: festival opening night on the ObmeNix Sections app for Android. "
                + "http://localhost:8090/pages/festival-red-carpet",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPhotoOpensTheGalleryWhichZoomsAndGoesBackToThePostOfThePhotoLeftOff() {
        ActivityController<PostDetailActivity> detailScreen = openPost(startApp(), 0, 0);
        PostDetailActivity detail = detailScreen.get();
        // Waiting for page 1's detail first means the next post's photos are known before the
        // gallery opens. The gallery's pages then run on past the first post.
        loaded(detail, 1);
        MultiMediaItemFullScreenActivity gallery = openGallery(detail, 0, 1).get();
        ViewPager pager = pager(gallery, R.id.fullscreen_viewPager);
        // Row 1 of post 0 is that post's second photo, so the gallery opens at page 1.
        assertEquals(1, pager.getCurrentItem());

        PhotoView photo = (PhotoView) ((ViewGroup) galleryPage(gallery, 1).findViewById(R.id.detail_fullscreen_image))
                .getChildAt(0);
        waitUntil(() -> photo.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each lasting 50 ms, form a double tap, which must zoom the photo
        // to scale 2.
        touch(photo, t, t, MotionEvent.ACTION_DOWN, 100);
        touch(photo, t, t + 50, MotionEvent.ACTION_UP, 100);
        touch(photo, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100);
        touch(photo, t + 150, t + 200, MotionEvent.ACTION_UP, 100);
        assertEquals(2f, photo.getScale(), 0.01f);
        touch(photo, t + 1000, t + 1000, MotionEvent.ACTION_DOWN, 100);
        // Pinch: the second finger goes down at x 200 while the first is at 100, so the span is
        // 100. The moves widen it to 200 and then 250, and the photo must end at scale 2.5.
        touch(photo, t + 1000, t + 1000, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        touch(photo, t + 1000, t + 1050, MotionEvent.ACTION_MOVE, 50, 250);
        touch(photo, t + 1000, t + 1100, MotionEvent.ACTION_MOVE, 25, 275);
        assertEquals(2.5f, photo.getScale(), 0.01f);

        // Page 3 is a photo of the next post, so Back must report detail index 1.
        pager.setCurrentItem(3);
        gallery.onBackPressed();
        // The result is delivered as Android would: the detail is paused, then receives the
        // gallery's result code and intent for the request it made, then resumes.
        detailScreen.pause();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        detailScreen.resume();
        assertEquals(1, pager(detail, R.id.detailActivity_viewPager).getCurrentItem());
    }

    @Test
    public void aVideoPostPlaysItsVideoAndTheScreenClosesAtItsEnd() {
        // Post 2 of the first tab is a video post, so its detail shows a play image.
        PostDetailActivity detail = openPost(startApp(), 0, 2).get();
        loaded(detail, 2).findViewById(R.id.detail_videoPlay_image).performClick();
        play(detail);
    }

    @Test
    public void aVideoPostsImageInTheGalleryPlaysItsVideo() {
        PostDetailActivity detail = openPost(startApp(), 0, 0).get();
        loaded(detail, 1);
        MultiMediaItemFullScreenActivity gallery = openGallery(detail, 0, 0).get();
        ViewPager pager = pager(gallery, R.id.fullscreen_viewPager);
        // the details of later posts arrive in any order, so the video post's page is found by its image
        List<MultimediaListData> pages = ReflectionHelpers.getField(gallery, "mData");
        int[] video = {-1};
        waitUntil(() -> (video[0] = indexOfImage(pages, "/velvet-static-trailer-")) >= 0);
        pager.setCurrentItem(video[0]);
        galleryPage(gallery, video[0]).findViewById(R.id.detail_videoPlay_image).performClick();
        play(gallery);
    }

    @Test
    public void aMultiStageSectionOpensItsSubSectionsDownToAPost() {
        RootActivity root = startApp();
        // Tab 6 is a multi-stage section. Its list shows sub-sections (genres) instead of posts,
        // and each opens a BaseSectionActivity titled with that sub-section's name.
        ListView genres = tabList(root, 6);
        assertEquals(List.of("Action", "Comedy", "Drama", "Animation", "Documentary"), titles(genres));
        BaseSectionActivity action = tap(genres, 0, BaseSectionActivity.class).get();
        assertEquals("Action", action.getSupportActionBar().getTitle());
        ListView posts = loadedList(action.findViewById(R.id.baseSectionContentView));
        assertEquals("Northbound: teaser trailer", titles(posts).get(0));
        PostDetailActivity detail = tap(posts, 0, PostDetailActivity.class).get();
        assertEquals("Northbound: teaser trailer", texts(loaded(detail, 0)).get(0));
    }

    @Test
    public void searchListsTheMatchingPostsAndOpensThem() {
        RootActivity root = startApp();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(root).clickMenuItem(R.id.menuRoot_search));  // the search box then sends:
        SearchActivity search = search("northbound");
        assertEquals(search.getString(R.string.search_activity_name), search.getSupportActionBar().getTitle());
        ListView results = loadedList(search.findViewById(R.id.searchActivity_layout));
        assertEquals(List.of("Northbound: teaser trailer", "Northbound director on shooting in a moving train",
                "Northbound adds two to its cast"), titles(results));
        PostDetailActivity detail = tap(results, 2, PostDetailActivity.class).get();
        assertEquals("Northbound adds two to its cast", texts(loaded(detail, 2)).get(0));

        // A search URL that already contains a percent escape must be kept as given. The query is
        // appended with spaces as "+", followed by startIndex and the fixed count of 25.
        DataController.getConfigData().searchURL = "http://localhost:8090/sections/search%2Dresults.php";
        assertEquals("http://localhost:8090/sections/search%2Dresults.php?query=copper+sky&startIndex=1&count=25",
                Utility.getSearchURL("copper sky", 1));
    }

    @Test
    public void aSearchWithNoMatchSaysSo() {
        startApp();
        SearchActivity search = search("zeppelin");
        TextView empty = (TextView) search.findViewById(R.id.postsList_empty);
        // The empty view may show before its text is set, so the wait needs both conditions.
        waitUntil(() -> empty.isShown() && empty.getText().length() > 0);
        assertEquals(search.getString(R.string.posts_list_empty), empty.getText().toString());
    }

    @Test
    public void aSearchedQueryIsSuggestedInTheSearchBox() {
        startApp();
        search("copper sky");
        Uri suggestions = Uri.parse("content://com.obmenix.android.provider.SearchSuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        String[] typed = {"copper"};
        waitUntil(() -> {
            // Matches the suggestion provider's query form: selection " ?" with the typed prefix
            // as its argument. A query typed earlier must come back in SUGGEST_COLUMN_TEXT_1, once
            // the search has saved it.
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(suggestions, null, " ?", typed, null)) {
                return c.moveToFirst() && "copper sky".equals(
                        c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        });
    }

    // The rules the pages rest on

    /** Photos that arrive later are mapped to their own post; the pages grow before the pager fills them. */
    @Test
    public void theGalleryPagesInTheNextPostsEachPhotoUnderItsOwnPost() {
        RootActivity root = startApp();
        // Opening tab 4's post 6 caches its detail first. That post is also on Featured's next
        // page, so its photos are known when that page arrives.
        loaded(openPost(root, 4, 6).get(), 6);  // a Photos post that is also on the next page of Featured
        PostDetailActivity detail = openPost(root, 0, 17).get();
        loaded(detail, 18);
        MultiMediaItemFullScreenActivity gallery = openGallery(detail, 17, 0).get();
        ViewPager pager = pager(gallery, R.id.fullscreen_viewPager);
        // The gallery starts from post 17 and grows as later details arrive, reaching 37 pages by
        // the end of the first page of posts.
        waitUntil(() -> pager.getAdapter().getCount() == 37);
        // Settling on the last page without a scroll animation triggers the next page of posts.
        // That page's photos take the count from 37 to 43.
        pager.setCurrentItem(36, false);  // settled on the last photo
        waitUntil(() -> pager.getAdapter().getCount() == 43);
        pager.setCurrentItem(40);
        // Page 40 is a photo on the new page. Posts 0 to 24 come from the first page, so its post
        // is index 25, the first post of the appended page.
        assertEquals(25, backFrom(gallery));
    }

    /** A failed next page is not appended, in the detail and in the gallery. */
    @Test
    public void aNextPageThatFailsLeavesTheDetailAndTheGalleryAsTheyAre() {
        PostDetailActivity detail = openPost(startApp(), 0, 0).get();
        loaded(detail, 1);
        server.setFailing(true);
        // With the server failing, moving to page 3, the last of the four photos known, asks for
        // the next page of posts once. The failed page must add nothing, so the count stays at 4.
        ViewPager photos = pager(openGallery(detail, 0, 0).get(), R.id.fullscreen_viewPager);
        photos.setCurrentItem(3);
        waitUntil(() -> requests("GET /sections/feed/featured?startIndex=26") == 1);
        waitFor(500);
        assertEquals(4, photos.getAdapter().getCount());
        ViewPager posts = pager(detail, R.id.detailActivity_viewPager);
        // The detail makes its own next-page request, which is the second one counted, and its
        // pager must also stay at the first page's 25 posts.
        posts.setCurrentItem(23);
        waitUntil(() -> requests("GET /sections/feed/featured?startIndex=26") == 2);
        waitFor(500);
        assertEquals(25, posts.getAdapter().getCount());
    }

    /** The start photo counts the rows without an image before the one tapped. */
    @Test
    public void aPhotoAfterTextOnlyRowsOpensTheGalleryAtThatPhoto() {
        // Post 5 of tab 4 has the rows photo, text, text, photo. Row 3 is the second photo, and
        // the detail index handed back on Back must be 5.
        PostDetailActivity detail = openPost(startApp(), 4, 5).get();  // photo, two text rows, photo
        loaded(detail, 6);
        assertEquals(5, backFrom(openGallery(detail, 5, 3).get()));
    }

    /** A detail keeps its video and share link through its saved state. */
    @Test
    public void aDetailRestoredFromItsSavedStateStillPlaysAndShares() {
        ActivityController<PostDetailActivity> first = openPost(startApp(), 0, 2);
        loaded(first.get(), 2);
        Bundle saved = new Bundle();
        // The full pause, save, stop and destroy sequence is run so that nothing but the saved
        // Bundle carries over to the new activity.
        first.pause().saveInstanceState(saved).stop().destroy();
        Parcel kept = Parcel.obtain();  // the system keeps the state of a stopped process as a parcel
        // Passing the state through a Parcel forces every value in it to be written and read back,
        // as a process restart would.
        saved.writeToParcel(kept, 0);
        kept.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(kept);
        // Parcelable values inside the bundle are unpacked with the class loader set on the
        // Bundle, so it must be able to load the app's model classes.
        state.setClassLoader(PostDetailActivity.class.getClassLoader());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, first.getIntent())
                .setup(state).get();
        loaded(detail, 2).findViewById(R.id.detail_videoPlay_image).performClick();
        // The restored detail must still start the video player and share the post's page link, so
        // both values have to be part of the saved state.
        assertEquals(VideoPlayer.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        shadowOf(detail).clickMenuItem(R.id.menuDetail_share);
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/pages/velvet-static-trailer"));
    }

    /** Search results are not paged through the bare search URL, in the detail and in the gallery. */
    @Test
    public void searchResultsPageInNothingWithoutTheQuery() {
        startApp();
        ListView results = loadedList(search("quiet harbor").findViewById(R.id.searchActivity_layout));
        // The query matches three posts. Paging must not request the search URL without the query,
        // so no "search-results.php?startIndex" request may appear from either the detail or the
        // gallery.
        assertEquals(3, results.getCount());
        PostDetailActivity detail = tap(results, 0, PostDetailActivity.class).get();
        MultiMediaItemFullScreenActivity gallery = openGallery(detail, 0, 0).get();
        // The gallery shows the four photos of the results it was given. The half-second wait
        // gives any further request time to show up in the log.
        waitUntil(() -> pager(gallery, R.id.fullscreen_viewPager).getAdapter().getCount() == 4);
        waitFor(500);
        assertEquals(0, requests("GET /sections/search-results.php?startIndex"));
    }

    /** A detail keeps the screen's image of its imageURL, a URL given as text, and text split by an entity. */
    @Test
    public void theParsersKeepTheScreensImageTheURLsAndTheSpacesAroundAnEntity() {
        // The image element under imageURL is named after the current screen type, lower-cased.
        // The parser must take that element's text as the screen image and fullres as the
        // full-resolution image.
        String screen = DataController.SCREENTYPE.name().toLowerCase();
        DetailData detail = DetailParser.parseResponse("<detail><description>Cats &amp; dogs</description>"
                + "<imageURL><" + screen + ">s.png</" + screen + "><fullres>f.png</fullres></imageURL>"
                + "<videoURL>v.mp4</videoURL></detail>");
        // "&amp;" must decode to "&" with the spaces on both sides kept, both in a detail's
        // description and in a section item's title and description.
        assertEquals("Cats & dogs", detail.mDescription);
        assertEquals("s.png", detail.mImageURL);
        assertEquals("f.png", detail.mFullResImageURL);
        assertEquals("v.mp4", detail.mVideoURL);
        SectionData section = SectionParser.parseResponse("<section><item><title>Salt &amp; Road</title>"
                + "<shortDescription>A road &amp; the sea</shortDescription></item></section>");
        assertEquals("Salt & Road", section.getItems().get(0).title);
        assertEquals("A road & the sea", section.getItems().get(0).description);
    }

    /** A next page that repeats a post already there maps the new post's photos to that post. */
    @Test
    public void aNextPageRepeatingAPostMapsTheNewPhotosToTheirPost() {
        RootActivity root = startApp();
        loaded(openPost(root, 4, 6).get(), 6);  // a Photos post not among Featured's first 25
        // A next page made by hand: Featured's post 0, which the pager already holds, and tab 4's
        // post 6, whose detail is cached.
        SectionData page = new SectionData();
        page.addListItem((ListData) tabList(root, 0).getAdapter().getItem(0));
        page.addListItem((ListData) tabList(root, 4).getAdapter().getItem(6));
        PostDetailActivity detail = openPost(root, 0, 0).get();
        loaded(detail, 0);
        // The server fails from here on, so the only page the gallery receives is the one passed
        // to its adapter below.
        server.setFailing(true);
        MultiMediaItemFullScreenActivity gallery = openGallery(detail, 0, 0).get();
        ViewPager pager = pager(gallery, R.id.fullscreen_viewPager);
        ((SectionParser.OnSectionParsedListener) pager.getAdapter()).onSectionParseFinished(page, true);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(25, backFrom(gallery));
    }

    /** A gallery opened while no detail is kept shows no page and goes back to its post. */
    @Test
    public void aGalleryWithNoKeptDetailGoesBackToItsPost() {
        PostDetailActivity detail = openPost(startApp(), 0, 1).get();
        loaded(detail, 1);
        server.setFailing(true);
        // Fetches still running could put entries back into the cache, so they are allowed to
        // finish before it is emptied.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;  // the fetches under way end
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Cacher.class, "sEntries")).clear();
        for (File kept : new File(detail.getCacheDir(), "responses").listFiles()) {
            kept.delete();
        }
        MultiMediaItemFullScreenActivity gallery = openGallery(detail, 1, 0).get();
        // With no kept detail the gallery has no pages. Back must still hand back index 1, the
        // post it was opened from.
        assertEquals(0, pager(gallery, R.id.fullscreen_viewPager).getAdapter().getCount());
        assertEquals(1, backFrom(gallery));
    }

    /** Closing the gallery leaves the list's thumbnail of its image whole. */
    @Test
    public void closingTheGalleryLeavesTheListsThumbnailWhole() {
        RootActivity root = startApp();
        ListView list = tabList(root, 0);
        String thumbnail = ((ListData) list.getAdapter().getItem(1)).thumbnailURL;
        // Building the row view starts the thumbnail's load, and the wait below lasts until the
        // bitmap is in the in-memory cache.
        list.getAdapter().getView(1, null, list);
        waitUntil(() -> BitmapAjaxCallback.getMemoryCached(thumbnail, 0) != null);
        PostDetailActivity detail = openPost(root, 0, 1).get();
        ActivityController<MultiMediaItemFullScreenActivity> gallery = openGallery(detail, 1, 0);
        PhotoView photo = (PhotoView) ((ViewGroup) galleryPage(gallery.get(), pager(gallery.get(),
                R.id.fullscreen_viewPager).getCurrentItem()).findViewById(R.id.detail_fullscreen_image)).getChildAt(0);
        waitUntil(() -> photo.getDrawable() != null);
        gallery.pause().stop().destroy();
        // Destroying the gallery must not recycle a bitmap the list still gets from the memory
        // cache.
        assertFalse(BitmapAjaxCallback.getMemoryCached(thumbnail, 0).isRecycled());
    }

    /** The video pauses with its screen and plays on when the screen is back. */
    @Test
    public void theVideoPausesWithItsScreen() {
        PostDetailActivity detail = openPost(startApp(), 0, 2).get();
        loaded(detail, 2).findViewById(R.id.detail_videoPlay_image).performClick();
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class,
                shadowOf(detail).getNextStartedActivity()).setup().windowFocusChanged(true);
        // The player's media control is read from its private field so the test can ask directly
        // whether it is playing.
        MediaController.MediaPlayerControl control = ReflectionHelpers.getField(player.get(), "mMovieControl");
        waitUntil(control::isPlaying);
        // Pausing the activity and taking away focus must stop playback. Resuming and giving focus
        // back must start it again.
        player.pause().windowFocusChanged(false);
        assertFalse(control.isPlaying());
        player.resume().windowFocusChanged(true);
        assertTrue(control.isPlaying());
    }
}
