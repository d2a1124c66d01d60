/*
 * Tests the film page, with its info and its video tab, and the trailer page, with its video,
 * share, comments and film row. Pages are opened by tapping list rows, and each test waits on the
 * page title or on views that appear once a page is ready. openFirstTrailer treats a visible play
 * thumbnail as a sign that the trailer page is set up. Playback relies on the media info that
 * TrailerHost registers for VIDEO, so the shadow player prepares with a 2000 ms duration and no
 * network is needed.
 */
package trailer.obmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The film page (info and videos) and the trailer page (video, share, comments, film row). */
public class TrailerPagesTest extends TrailerHost {

    /** Featured's first row: the trailer page of "Amber Horizon - Official Trailer", prepared. */
    private void openFirstTrailer() {
        tap(loaded(activity, R.id.recycler_featured), 0);
        // The null check covers the time before the trailer page is attached.
        waitUntil(() -> activity.findViewById(R.id.video_thumb_play) != null
                && activity.findViewById(R.id.video_thumb_play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void filmPageShowsItsInfoAndVideosAndAVideoOpensItsTrailer() {
        open(activity, R.id.nav_view, R.id.nav_coming_soon);
        tap(loaded(activity, R.id.recycler_featured), 0);
        waitUntil(() -> "Crimson Tideway".contentEquals(activity.getTitle()));
        // texts() collects every visible text of the credits view, so a single credit line can be
        // found with contains.
        waitUntil(() -> texts(activity.findViewById(R.id.list_authors)).contains("Director: Dario Kest"));
        assertTrue(texts(activity.findViewById(R.id.list_authors)).contains("Release: August 8, 2025"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager was just moved to its second page, the videos, and three of them are expected.
        waitUntil(() -> rows(activity.findViewById(R.id.recycler_videos)).size() == 3);
        // A video row shows the video's kind and its date.
        assertEquals("[Official Trailer, May 12, 2025]", rows(activity.findViewById(R.id.recycler_videos)).get(0));
        tap(activity.findViewById(R.id.recycler_videos), 0);
        waitUntil(() -> "Crimson Tideway - Official Trailer".contentEquals(activity.getTitle()));
    }

    @Test
    public void trailerPageShowsItsTextsAndPlaysTheVideo() {
        openFirstTrailer();
        assertEquals("Amber Horizon - Official Trailer", activity.getTitle());
        assertTrue(texts(activity.findViewById(R.id.id_info_film_container)).toString().startsWith(
                "[Amber Horizon - Official Trailer, Jan 10, 2025, The first full look at the desert crossing."));
        FullScreenVideoCustom video = activity.findViewById(R.id.videoview_film);
        activity.findViewById(R.id.video_thumb).performClick();
        // The player is a private field of the view, read by reflection so its shadow state can be
        // checked.
        MediaPlayer player = ReflectionHelpers.getField(video, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Once playback starts the thumbnail is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.video_thumb).getVisibility());
        // 2000 is the duration given to VIDEO in TrailerHost's MediaInfo.
        assertEquals(2000, video.getDuration());
    }

    @Test
    public void aRecreatedTrailerPageShowsItsTextsAgain() {
        openFirstTrailer();
        // recreate rebuilds the activity, so the field is pointed at the new instance before any
        // view is looked up.
        activity = controller.recreate().get();
        waitUntil(() -> texts(activity.findViewById(R.id.id_info_film_container)).contains("Amber Horizon - Official Trailer"));
        assertEquals("Amber Horizon - Official Trailer", activity.getTitle());
    }

    @Test
    public void turningToLandscapeFillsTheScreenWithTheVideoAndBack() {
        openFirstTrailer();
        // The view is looked up before the change, so the checks below are made on that same
        // instance.
        View info = activity.findViewById(R.id.id_info_film_container);
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The qualifiers make resources resolve as landscape, and configurationChange then hands
        // the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(land);
        // In landscape the info part is hidden and the action bar too, leaving the screen to the
        // video.
        assertEquals(View.GONE, info.getVisibility());
        assertTrue(!activity.getSupportActionBar().isShowing());
        RuntimeEnvironment.setQualifiers("+port");
        Configuration port = new Configuration(activity.getResources().getConfiguration());
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(port);
        // Turning back to portrait shows the info part and the action bar again.
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void shareSendsTheTitleAndTheLink() {
        openFirstTrailer();
        activity.findViewById(R.id.id_film_share).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the trailer title, two spaces, and the trailer's link on the site.
        assertEquals("Amber Horizon - Official Trailer  http://www.moviesite.example/trailer/amber-horizon/101",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsShowThisTrailersCommentsPage() {
        openFirstTrailer();
        WebView comments = activity.findViewById(R.id.webViewComments);
        // Comments are loaded as HTML with a base URL, and the data must point at this trailer's
        // link.
        assertEquals("http://www.moviesite.example", shadowOf(comments).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(comments).getLastLoadDataWithBaseURL().data.contains(
                "data-href=\"http://www.moviesite.example/trailer/amber-horizon/101\""));
    }

    @Test
    public void theFilmRowOpensTheFilmPage() {
        openFirstTrailer();
        activity.findViewById(R.id.id_film_page).performClick();
        // The film row opens the film page, whose title is the film's name without the video kind.
        waitUntil(() -> "Amber Horizon".contentEquals(activity.getTitle()));
    }
}
