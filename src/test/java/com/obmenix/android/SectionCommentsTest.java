/*
 * Opens posts from the first tab of the started app and checks their comments: rows under a post
 * on its detail page, refresh, the empty-list message, adding a comment after a Facebook sign-in,
 * what survives a process restart, and the separate comment screen. Other users' comments are
 * posted over plain HTTP straight to the comment endpoints of the local server. They are addressed
 * by the same content id the app derives from DETAIL plus the post id, so they show up in the app.
 * Rows are read by rendering each adapter position and joining its texts, and sign-in is simulated
 * by delivering Facebook's result to onActivityResult.
 */
package com.obmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.utility.PhunCommentHelper;
import com.dorvofen.comments.views.PhunCommentAddCommentView;
import com.dorvofen.comments.views.PhunCommentListFragment;
import com.facebook.android.Facebook;
import com.obmenix.android.view.activity.CommentActivity;
import com.obmenix.android.view.activity.PostDetailActivity;
import com.obmenix.android.view.activity.RootActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The comments under a post on its detail page, adding one (signing in first), and the comment screen. */
public class SectionCommentsTest extends SectionHost {
    /**
     * Prefix of a post's detail URL; the post id is appended, and the result keys the post's
     * comments.
     */
    private static final String DETAIL = "http://localhost:8090/sections/detail/";

    /** Opens the post with the given title from the first tab. */
    private static PostDetailActivity openPost(String title) {
        RootActivity root = startApp();
        // "android:switcher:<pager id>:<position>" is the tag the support FragmentPagerAdapter
        // gives its pages, here the one at position 0.
        ListView posts = loadedList(root.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.rootActivity_viewPager + ":0").getView());
        // The click only records a started intent; Robolectric launches no activity, so
        // PostDetailActivity is built and set up from that intent here.
        posts.performItemClick(null, titles(posts).indexOf(title), 0);
        return Robolectric.buildActivity(PostDetailActivity.class, started(root)).setup().get();
    }

    /** The texts of each row under the shown post. */
    private static List<String> rows(PostDetailActivity detail) {
        // Finds the pager page currently shown. It is null before the page exists, and then no
        // rows are returned.
        Fragment page = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.detailActivity_viewPager + ":"
                + ((ViewPager) detail.findViewById(R.id.detailActivity_viewPager)).getCurrentItem());
        return rows(page == null ? null : (ListView) page.getView().findViewById(R.id.listView_post_detail));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts after the header views. A null list yields an empty list, and every row is
        // rendered fresh through getView with no recycled view.
        for (int i = list == null ? 0 : list.getHeaderViewsCount(); list != null && i < list.getCount(); i++) {
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static boolean shows(List<String> rows, String text) {
        return rows.stream().anyMatch(row -> row.contains(text));
    }

    /** Facebook's sign-in result, as the Facebook app returns it to the activity. */
    private static void facebookSignsIn(Activity activity, String token) {
        // Called by reflection on the activity's onActivityResult with Facebook's auth request
        // code, RESULT_OK and the token.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, Facebook.DEFAULT_AUTH_ACTIVITY_CODE),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra(Facebook.TOKEN, token)
                        .putExtra(Facebook.EXPIRES, "5183999")));
    }

    /** Signed out, taps the comment box below the post: the box opens once Facebook signs Ann in. */
    private static PhunCommentAddCommentView openCommentBox(PostDetailActivity detail) {
        PhunCommentAddCommentView input = (PhunCommentAddCommentView) detail.findViewById(R.id.detailActivity_addComments);
        input.getCommentView().performClick();
        // While signed out, the first tap does not open the box; it opens only after the sign-in
        // result arrives.
        assertFalse(input.findViewById(R.id.addComment_facebookLayout).isShown());
        facebookSignsIn(detail, "fb-token-ann");
        waitUntil(() -> input.findViewById(R.id.addComment_facebookLayout).isShown());
        return input;
    }

    /** Ben comments on a post from his own phone, straight to the comments server. */
    private static void commentElsewhere(String postId, String text) throws Exception {
        String key = PhunCommentHelper.getAPIKey(RuntimeEnvironment.getApplication());
        // Signs in a different app and device with Ben's Facebook token, then posts with the token
        // from that answer. The content id is toMD5 of DETAIL plus the post id, matching the app.
        JSONObject auth = post("/ul/v1/auth.json", new JSONObject().put("api_key", key).put("app_id", "other")
                .put("device_id", "bens-phone").put("provider", new JSONObject().put("name", "Facebook")
                        .put("token", "fb-token-ben")));
        post("/comments/v1/post.json", new JSONObject().put("api_key", key).put("app_id", "other")
                .put("auth", new JSONObject().put("token", auth.getJSONObject("auth").getString("token")))
                .put("content_id", PhunCommentHelper.toMD5(null, DETAIL + postId, null)).put("comment", text));
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8090" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, which fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aPostsCommentsShowUnderIt() throws Exception {
        commentElsewhere("awards-preview", "Glass Meridian deserves it.");
        PostDetailActivity detail = openPost("Critics awards: the nominees");
        waitUntil(() -> !rows(detail).isEmpty());
        // Ben's comment is the only row, so the "no comments" row is not shown alongside it.
        assertEquals(1, rows(detail).size());
        assertTrue(shows(rows(detail), "Ben Ortiz") && shows(rows(detail), "Glass Meridian deserves it."));
    }

    @Test
    public void refreshShowsNewComments() throws Exception {
        commentElsewhere("glass-meridian-review", "Slow but worth it.");
        PostDetailActivity detail = openPost("Review: Glass Meridian");
        waitUntil(() -> shows(rows(detail), "Slow but worth it."));
        commentElsewhere("glass-meridian-review", "The ending!");
        shadowOf(detail).clickMenuItem(R.id.menuComment_refresh);
        waitUntil(() -> rows(detail).size() == 2);
        // After the refresh, the newest comment comes first.
        assertTrue(rows(detail).get(0).contains("The ending!"));
    }

    @Test
    public void aPostWithoutCommentsSaysSo() {
        PostDetailActivity detail = openPost("Spring film festival announces its lineup");
        waitUntil(() -> !rows(detail).isEmpty());
        // A post without comments shows exactly one row, holding the phuncomment_no_comments text.
        assertEquals(List.of(detail.getString(R.string.phuncomment_no_comments)), rows(detail));
    }

    @Test
    public void signedOutAddingACommentSignsInThenPostsIt() {
        PostDetailActivity detail = openPost("The top ten films this month");
        waitUntil(() -> !rows(detail).isEmpty());
        PhunCommentAddCommentView input = openCommentBox(detail);
        input.getCommentView().setText("Great list.");
        shadowOf(detail).clickMenuItem(R.id.menuComment_send);
        waitUntil(() -> shows(rows(detail), "Great list."));
        assertTrue(shows(rows(detail), "Ann Lee"));
        assertEquals(1, rows(detail).size());
    }

    @Test
    public void aNewStartStillShowsTheCommentAndTheSignIn() {
        PostDetailActivity detail = openPost("Box office: Copper Sky holds the top spot");
        openCommentBox(detail).getCommentView().setText("Deserved.");
        shadowOf(detail).clickMenuItem(R.id.menuComment_send);
        waitUntil(() -> shows(rows(detail), "Deserved."));

        // Ending the process and re-running the application's onCreate imitates a fresh start. The
        // comment is loaded again, and the box opens on a tap without a new Facebook result, so
        // the sign-in was kept.
        endProcess();
        RuntimeEnvironment.getApplication().onCreate();
        PostDetailActivity again = openPost("Box office: Copper Sky holds the top spot");
        waitUntil(() -> shows(rows(again), "Deserved."));
        PhunCommentAddCommentView input = (PhunCommentAddCommentView) again.findViewById(R.id.detailActivity_addComments);
        input.getCommentView().performClick();
        waitUntil(() -> input.findViewById(R.id.addComment_facebookLayout).isShown());
    }

    @Test
    public void theCommentScreenShowsAPostsCommentsAndAddsOne() throws Exception {
        commentElsewhere("copper-sky-review", "Loud indeed.");
        startApp();
        FacebookPostData facebook = new FacebookPostData();
        facebook.title = "Review: Copper Sky";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra(CommentActivity.Keys.CONFIG_KEY,
                        PhunCommentConfig.getInstance(RuntimeEnvironment.getApplication(), DETAIL + "copper-sky-review"))
                .putExtra(CommentActivity.Keys.FACEBOOK_KEY, facebook);
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, intent).setup();
        CommentActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // CommentActivity gets its content key and post title only from the intent extras.
        waitUntil(() -> shows(rows(list), "Loud indeed."));

        PhunCommentAddCommentView input = (PhunCommentAddCommentView) screen.findViewById(R.id.commentUI_commentInput);
        input.getCommentView().performClick();
        facebookSignsIn(screen, "fb-token-ann");
        waitUntil(() -> input.findViewById(R.id.addComment_facebookLayout).isShown());
        // tapping the box again keeps the keyboard up
        input.getCommentView().performClick();
        // A second tap on the open box keeps the soft keyboard visible.
        assertTrue(shadowOf((InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        input.getCommentView().setText("Agreed.");
        shadowOf(screen).clickMenuItem(R.id.menuComment_send);
        // Ann's comment is added above Ben's, giving two rows.
        waitUntil(() -> shows(rows(list), "Ann Lee") && rows(list).size() == 2);
        assertTrue(rows(list).get(0).contains("Agreed."));

        // sending an empty box sends nothing, so a refresh's spinner stops again
        PhunCommentListFragment comments = (PhunCommentListFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(CommentActivity.Keys.FRAG_KEY);
        List<String> network = new ArrayList<>();
        // Registered only after the earlier send, so the record holds just the blank send and the
        // refresh. Exactly one start and one stop means the blank send made no request.
        comments.setOnCommentNetworkActivity(new PhunCommentListFragment.OnCommentNetworkActivity() {
            public void onCommentNetworkStart() {
                network.add("start");
            }

            public void onCommentNetworkStop() {
                network.add("stop");
            }
        });
        input.getCommentView().setText(" ");
        shadowOf(screen).clickMenuItem(R.id.menuComment_send);
        shadowOf(screen).clickMenuItem(R.id.menuComment_refresh);
        waitUntil(() -> network.contains("stop"));
        assertEquals(List.of("start", "stop"), network);
        // an empty answer leaves the comments shown
        comments.onFetchCommentsFinished(new ArrayList<>());
        assertTrue(rows(list).get(0).contains("Agreed."));
        // Pausing the screen leads to a share event naming the post title from the Facebook extra.
        controller.pause();
        waitUntil(() -> server.pocketShareEvents().stream().anyMatch(e -> e.contains("Comment <Review: Copper Sky>")));
    }
}
