/*
 * Tests the site login that follows a Facebook login, and the favourite and follow actions that
 * need it. Facebook's own login screen is never run: logInThroughThePopup clicks the popup's
 * button, takes the login request from the intent the app started, and hands a made-up AccessToken
 * back as that activity's result. The site login that follows is checked by polling
 * AuthorizationInSiteDB. Since TrailerHost clears the current token before each test, every test
 * starts logged out and has to open the popup, either by a logged-out tap or by posting
 * EventForPopUp.
 */
package trailer.obmenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Site login from a Facebook token, favourites, follows, and the Favorites and Following lists. */
public class TrailerLoginTest extends TrailerHost {

    private boolean loggedIn() {
        return new AuthorizationInSiteDB(activity).isLoggedIn();
    }

    /** The popup's Facebook button, then Facebook's answer with a token, as its activity would give it. */
    private void logInThroughThePopup() {
        // The caller must already have opened the popup; the latest dialog is taken to be it.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.popup_login_button).performClick();
        // The login activity is only recorded by Robolectric, so its start intent can be read back
        // here.
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        // The request is taken from that intent so that the result built below answers the same
        // request.
        LoginClient.Request request = facebook.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("token-7", FacebookSdk.getApplicationId(), "fb-7",
                Arrays.asList("public_profile", "email"), null, null, null, null, null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        // The result goes back to the activity as RESULT_OK, as the login activity would return
        // it.
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_OK, answer);
        waitUntil(this::loggedIn);
        // Once the site login is done the popup is closed.
        assertFalse(popup.isShowing());
    }

    private static int icon(View view) {
        // The resource id the drawable was loaded from lets the tests compare an icon with
        // R.drawable values.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loggedOutFavouriteOpensThePopupWhoseLoginLogsTheSiteIn() {
        tap(loaded(activity, R.id.recycler_featured), 0);
        waitUntil(() -> "Amber Horizon - Official Trailer".contentEquals(activity.getTitle()));
        activity.findViewById(R.id.favorite_image_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(loggedIn());
        logInThroughThePopup();
        // After the login the stored site user has the id "42".
        assertEquals("42", new AuthorizationInSiteDB(activity).getCurrentDataUser().id);
    }

    @Test
    public void leavingFavoritesOrFollowingLoggedOutEndsItsWaitForALogin() {
        for (int screen : new int[]{R.id.nav_favorite, R.id.nav_following}) {
            open(activity, R.id.nav_view, screen);
            // Both screens show their list under the featured list's id; this wait means the
            // screen is attached.
            waitUntil(() -> activity.findViewById(R.id.recycler_featured) != null);
            // The screen's waiting thread is read by reflection from the fragment in the
            // container.
            Thread wait = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "threadLoad");
            open(activity, R.id.nav_view, R.id.nav_featured);
            // Opening another screen must end that thread; isAlive is polled until it returns.
            waitUntil(() -> !wait.isAlive());
        }
    }

    @Test
    public void favouriteTogglesAndFavoritesListsIt() {
        open(activity, R.id.nav_view, R.id.nav_favorite);
        waitUntil(() -> activity.findViewById(R.id.recycler_featured) != null);
        // Posting this event on the default EventBus opens the login popup without a favourite
        // tap.
        org.greenrobot.eventbus.EventBus.getDefault().post(new MainActivity.EventForPopUp());
        logInThroughThePopup();
        // When logged in with no favourites, the no_videos_have_been text shows.
        waitUntil(() -> activity.findViewById(R.id.no_videos_have_been).getVisibility() == View.VISIBLE);

        open(activity, R.id.nav_view, R.id.nav_featured);
        // Row 1 of Featured is the teaser of Amber Horizon.
        tap(loaded(activity, R.id.recycler_featured), 1);
        waitUntil(() -> "Amber Horizon - Teaser".contentEquals(activity.getTitle()));
        View favourite = activity.findViewById(R.id.favorite_image_btn);
        favourite.performClick();
        // The icon turning to fav_on marks the favourite as set.
        waitUntil(() -> icon(favourite) == R.drawable.fav_on);

        open(activity, R.id.nav_view, R.id.nav_favorite);
        // The favourites list now starts with that teaser.
        assertTrue(rows(loaded(activity, R.id.recycler_featured)).get(0).startsWith("[Amber Horizon - Teaser,"));
    }

    @Test
    public void followTogglesAndFollowingListsTheFilmsVideos() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new MainActivity.EventForPopUp());
        logInThroughThePopup();
        open(activity, R.id.nav_view, R.id.nav_coming_soon);
        tap(loaded(activity, R.id.recycler_featured), 0);
        waitUntil(() -> "Crimson Tideway".contentEquals(activity.getTitle()));
        View follow = activity.findViewById(R.id.subscribe_image_btn);
        // The film starts unfollowed; three clicks check both directions and leave it followed.
        assertEquals(R.drawable.sub_off, icon(follow));
        follow.performClick();
        waitUntil(() -> icon(follow) == R.drawable.sub_on);
        follow.performClick();
        waitUntil(() -> icon(follow) == R.drawable.sub_off);
        follow.performClick();
        waitUntil(() -> icon(follow) == R.drawable.sub_on);

        open(activity, R.id.nav_view, R.id.nav_following);
        // Following lists the three videos of the followed film, the same count as the film page's
        // video tab.
        waitUntil(() -> rows(activity.findViewById(R.id.recycler_featured)).size() == 3);
        assertTrue(rows(activity.findViewById(R.id.recycler_featured)).get(0).startsWith("[Crimson Tideway - Clip: Pier Nine,"));
    }
}
