/*
 * Tests the app's list screens through MainActivity against the FilmSite that TrailerHost starts
 * and resets before each test. Each test opens a screen from the drawer or the toolbar search and
 * lets waitUntil idle the main looper until the adapter has rows. It then reads each row as the
 * list of its visible texts through rows(). Failure cases turn on site.setFailing and wait for an
 * error view, and paging cases scroll to the last row and compare counts and duplicate-free sets.
 */
package trailer.obmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;

/** The list screens of the trailer app, each opened from MainActivity against the stand-in site. */
public class TrailerListsTest extends TrailerHost {

    @Test
    public void startShowsFeaturedTrailers() throws Exception {
        // Each entry is a row's visible texts printed as a list, so a trailer row reads "[title,
        // description]".
        List<String> rows = rows(loaded(activity, R.id.recycler_featured));
        PackageManager manager = activity.getPackageManager();
        // The label comes from the manifest entry of the running activity, resolved through
        // PackageManager.
        assertEquals("ObmeNix Trailers",
                manager.getActivityInfo(activity.getComponentName(), 0).loadLabel(manager).toString());
        assertEquals("Featured", activity.getTitle());
        assertEquals("[Amber Horizon - Official Trailer, The first full look at the desert crossing.]", rows.get(0));
        // Row 10 binds with no visible text, so its entry prints as "[]"; rows() keeps such
        // entries, and the paging tests remove them before counting.
        assertEquals("[]", rows.get(10));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWithEveryFilmOnce() {
        RecyclerView list = loaded(activity, R.id.recycler_featured);
        // The first page's size is only taken from the adapter here, so the test does not depend
        // on the site's page length.
        int firstPage = list.getAdapter().getItemCount();
        // Bringing the last row into view is what asks for the next page; the wait below passes
        // only once the adapter has grown.
        list.scrollToPosition(firstPage - 1);
        waitUntil(() -> list.getAdapter().getItemCount() > firstPage);
        List<String> rows = rows(list);
        // Rows without visible text are dropped so that only film rows are counted.
        rows.removeIf(row -> row.equals("[]"));
        assertEquals(30, rows.size());
        // A set of the same size as the list proves that no film came back on both pages.
        assertEquals(30, new HashSet<>(rows).size());
        assertTrue(rows.contains("[7 Days in Varnholm - Teaser]"));
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScrollToTheEnd() {
        open(activity, R.id.nav_view, R.id.nav_top_films);
        RecyclerView list = loaded(activity, R.id.recycler_top_film);
        int firstPage = list.getAdapter().getItemCount();
        // Failing is switched on after the first page, so only the request for the second page
        // fails.
        site.setFailing(true);
        list.scrollToPosition(firstPage - 1);
        waitUntil(() -> activity.findViewById(R.id.text_error).getVisibility() == View.VISIBLE);
        site.setFailing(false);
        // Scrolling back to the top and waiting until row 0 is bound makes the next scroll to the
        // end a real move, which again reaches the end of the list.
        list.scrollToPosition(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.scrollToPosition(firstPage - 1);
        // A larger count shows that the page which failed was requested once more and arrived.
        waitUntil(() -> list.getAdapter().getItemCount() > firstPage);
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() {
        RecyclerView list = loaded(activity, R.id.recycler_featured);
        int count = list.getAdapter().getItemCount();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // The private listener is taken by reflection and called directly, since no swipe gesture
        // is simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The refresh empties the adapter before the new request returns, so the count is 0 right
        // away.
        assertEquals(0, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Coming back to the same count as the first load shows that only the first page was
        // reloaded.
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        assertEquals("Featured", activity.getTitle());
    }

    @Test
    public void aFailingServerShowsTheErrorText() {
        loaded(activity, R.id.recycler_featured);
        TrailerHost.site.setFailing(true);
        // The screen is opened after failing is on, so its very first load fails.
        open(activity, R.id.nav_view, R.id.nav_out_now);
        // The null check covers the time before the new screen's layout is attached.
        waitUntil(() -> activity.findViewById(R.id.text_error) != null
                && activity.findViewById(R.id.text_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eachFilmListOpensFromTheDrawer() {
        // Each pair is a drawer item and the id of the list it shows; Recently added and Coming
        // soon both reuse the featured list's id.
        int[][] screens = {{R.id.nav_recent, R.id.recycler_featured}, {R.id.nav_coming_soon, R.id.recycler_featured},
                {R.id.nav_out_now, R.id.recycler_out_now}, {R.id.nav_top_films, R.id.recycler_top_film}};
        String[] titles = {"Recently added", "Coming soon", "Out now", "Top films"};
        String[] first = {"Silver Thread - Clip: First Flight", "Crimson Tideway", "Amber Horizon", "Dust of Orion"};
        for (int i = 0; i < screens.length; i++) {
            open(activity, R.id.nav_view, screens[i][0]);
            String top = rows(loaded(activity, screens[i][1])).get(0);
            assertEquals(titles[i], activity.getTitle());
            // A row's first text is the title followed by further texts, hence the comma after the
            // expected title.
            assertTrue(top, top.startsWith("[" + first[i] + ","));
        }
    }

    @Test
    public void filmDatabaseOpensTheFilmsOfALetter() {
        open(activity, R.id.nav_view, R.id.nav_film_database);
        RecyclerView letters = loaded(activity, R.id.recycler_data_base_film);
        List<String> rows = rows(letters);
        // A letter row shows the letter twice and its film count, so this row stands for the
        // letter S with two films.
        int letterS = rows.indexOf("[S, S, 2 films]");
        assertTrue(rows.toString(), letterS > 0);
        tap(letters, letterS);
        // The same list id now holds the films of the tapped letter, which start with "Silver
        // Thread".
        waitUntil(() -> rows(activity.findViewById(R.id.recycler_data_base_film)).toString().startsWith("[[Silver Thread"));
        // Two rows match the "2 films" of the letter row.
        assertEquals(2, rows(activity.findViewById(R.id.recycler_data_base_film)).size());

        RecyclerView films = activity.findViewById(R.id.recycler_data_base_film);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        site.setFailing(true);
        // The spinner is turned on by hand as a swipe would, so the wait can see it turned off
        // again when the failing reload ends.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        films.getChildAt(0).performClick();
        // Both conditions are needed: the spinner has to stop and the error text has to show.
        waitUntil(() -> !swipe.isRefreshing() && activity.findViewById(R.id.text_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void byGenreOpensTheFilmsOfAGenreWhichStayAfterBack() {
        open(activity, R.id.nav_view, R.id.nav_by_genre);
        // The genre list uses the top-films list id, and each row shows the genre twice and its
        // film count.
        List<String> genres = rows(loaded(activity, R.id.recycler_top_film));
        int western = genres.indexOf("[Western, Western, 1 film]");
        assertTrue(genres.toString(), western >= 0);
        tap(activity.findViewById(R.id.recycler_top_film), western);
        // The title of a genre's films is the genre name in capitals.
        waitUntil(() -> "WESTERN".contentEquals(activity.getTitle()));
        waitUntil(() -> rows(activity.findViewById(R.id.recycler_top_film)).toString().startsWith("[[Hollow Crown Road"));
        // Tapping the first film opens its page, which takes the film's title.
        tap(activity.findViewById(R.id.recycler_top_film), 0);
        waitUntil(() -> "Hollow Crown Road".contentEquals(activity.getTitle()));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // After back, the list shows the genre's films again rather than the list of genres.
        waitUntil(() -> rows(activity.findViewById(R.id.recycler_top_film)).toString().startsWith("[[Hollow Crown Road"));
    }

    static void search(MainActivity activity, String query) {
        // The search item lives in the toolbar's menu.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view is expanded first so that the SearchView exists; setQuery with submit
        // true runs the search as a press of the search key would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    @Test
    public void searchShowsResultsOrTheEmptyText() {
        search(activity, "harbor");
        List<String> rows = rows(loaded(activity, R.id.recycler_search));
        // The title is "Search: " followed by the query.
        assertEquals("Search: harbor", activity.getTitle());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("[Silent Harbor,"));

        search(activity, "no such film");
        // A query with no results shows the search_error view, and the title still follows the new
        // query.
        waitUntil(() -> activity.findViewById(R.id.search_error).getVisibility() == View.VISIBLE
                && "Search: no such film".contentEquals(activity.getTitle()));
    }

    @Test
    public void searchScrolledToTheEndShowsEachResultOnce() {
        search(activity, "e");
        RecyclerView list = loaded(activity, R.id.recycler_search);
        int firstPage = list.getAdapter().getItemCount();
        list.scrollToPosition(firstPage - 1);
        waitUntil(() -> list.getAdapter().getItemCount() > firstPage);
        List<String> rows = rows(list);
        rows.removeIf(row -> row.equals("[]"));
        // The one-letter query "e" spans more than one page; 52 rows with text, all different,
        // shows that every result appears exactly once after paging.
        assertEquals(52, rows.size());
        assertEquals(52, new HashSet<>(rows).size());
    }

    @Test
    public void aboutOpensFromTheInfoDrawer() {
        // About is in the second drawer, nav_info, not the main one.
        open(activity, R.id.nav_info, R.id.nav_about);
        // The wait covers the time until the about layout is attached.
        waitUntil(() -> activity.findViewById(R.id.about_info_1) != null);
        assertEquals("About ObmeNix", activity.getTitle());
        assertEquals(activity.getString(R.string.about_app_2), ((TextView) activity.findViewById(R.id.about_info_2)).getText().toString());
    }

    @Test
    public void losingTheNetworkShowsAToast() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network the connectivity manager reports the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast is what makes the app check connectivity again, and the toast text is read
        // from Robolectric's record of the latest toast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> "No internet connection. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
