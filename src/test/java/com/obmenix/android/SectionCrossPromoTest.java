/*
 * Drives the cross-promotion screens that RootActivity's menu opens. It checks the buttons they
 * show, the intents those buttons start, the Facebook sign-in flow, the more-apps list with its
 * retry, and when the rewards menu item appears. Each test clicks a menu item on a started app. It
 * then builds CrossPromoActivity from the intent the root started and reads the visible texts
 * under the promo fragment. It taps views found by their text and consumes each started intent in
 * turn, so every assertion sees only the intent its own tap produced. Server-side effects are read
 * from the shared server that SectionHost starts.
 */
package com.obmenix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.obmenix.android.view.activity.CrossPromoActivity;
import com.obmenix.android.view.activity.RootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The cross-promotion screens from RootActivity's menu: info, about, legal, settings, more apps; the rewards item. */
public class SectionCrossPromoTest extends SectionHost {
    /**
     * The info screen's buttons in layout order, written the way List.toString prints them, so it
     * can be compared with screen() directly.
     */
    private static final String INFO_ITEMS = "[Update, Rate This App, Send Feedback, Share This App, About ObmeNix, About Dorvofen, Legal]";
    /**
     * Name and price pairs for each listed app, flattened into one list because texts() collects
     * every TextView in turn.
     */
    private static final String APPS = "[Pocket Recipes, Free, Trail Weather, $1.99, Night Sky Notes, Free]";

    /**
     * The menu click only makes the root start an activity; started() waits for that intent, and
     * setup() takes the new activity through create, start and resume. The controller is returned
     * so that tests can recreate or pause the screen.
     */
    private static ActivityController<CrossPromoActivity> open(RootActivity root, int menuItem) {
        shadowOf(root).clickMenuItem(menuItem);
        return Robolectric.buildActivity(CrossPromoActivity.class, started(root)).setup();
    }

    /** The texts of the screen shown; of the info list, its buttons (its header shows the manifest's label and version). */
    private static String screen(Activity activity) {
        // Every texts() result is read from the promo fragment's root, so views outside that
        // fragment, such as the action bar, never reach the comparison.
        List<String> texts = texts(activity.findViewById(R.id.phunpromo__fragment));
        // The info list's header (label and version) sits above "Update". Cutting the list there,
        // for example [label, version, Update, ...] from index 2, keeps the header's values out of
        // the expected string. Screens without an "Update" button (index -1) are returned whole.
        int update = texts.indexOf("Update");
        return (update < 0 ? texts : texts.subList(update, texts.size())).toString();
    }

    /** Taps the shown view with the given text; gives the activity it starts, if any. */
    private static Intent tap(Activity activity, String text) {
        // The text has to be on a view that is shown and whose text matches exactly. Views of a
        // screen that was replaced or hidden are skipped because find checks isShown.
        find(activity.findViewById(R.id.phunpromo__fragment), text).performClick();
        // Running the main looper lets the click's posted work happen, such as fragment
        // transactions or toasts, before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started. Taps that only switch the screen in place therefore return null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search in child order that returns the first matching view. This means duplicate
     * labels, such as "Facebook" on the about pages, resolve to whichever comes first in the
     * layout.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Share and feedback go through a system chooser, so the intent the user would pick from is
     * carried in the chooser's EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Back pops the screen's in-activity navigation. Idling afterwards lets the pop finish before
     * screen() reads the texts.
     */
    private static void back(Activity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoListsItsButtonsAndEachStartsItsApp() {
        CrossPromoActivity info = open(startApp(), R.id.menuRoot_info).get();
        assertEquals(INFO_ITEMS, screen(info));
        assertEquals("market://details?id=com.obmenix.android", tap(info, "Rate This App").getDataString());
        assertEquals("market://details?id=com.obmenix.android", tap(info, "Update").getDataString());
        Intent mail = chosen(tap(info, "Send Feedback"));
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@obmenix.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("ObmeNix Sections Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent share = chosen(tap(info, "Share This App"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I read the news with ObmeNix Sections. Get it at market://details?id=com.obmenix.android",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheCompanyAndTheDeveloperWithTheirPages() {
        CrossPromoActivity info = open(startApp(), R.id.menuRoot_info).get();
        // Opening an about page changes the content inside the same activity, so no activity is
        // started and tap gives null.
        assertNull(tap(info, "About ObmeNix"));
        assertEquals("[ObmeNix Sections brings the day's stories, videos and photos together., Facebook, Twitter, Website]",
                screen(info));
        assertEquals("https://www.facebook.com/obmenix", tap(info, "Facebook").getDataString());
        assertEquals("https://twitter.com/obmenix", tap(info, "Twitter").getDataString());
        assertEquals("http://localhost:8090/pages/obmenix", tap(info, "Website").getDataString());
        back(info);
        assertEquals(INFO_ITEMS, screen(info));

        tap(info, "About Dorvofen");
        assertEquals("[Built by Dorvofen., Facebook, Twitter, Website]", screen(info));
        assertEquals("https://www.facebook.com/dorvofen", tap(info, "Facebook").getDataString());
        // no app here opens a web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tap(info, "Website"));
        assertEquals("Bad URL", ShadowToast.getTextOfLatestToast());
        back(info);
        assertEquals(INFO_ITEMS, screen(info));
    }

    @Test
    public void legalOpensTheTermsAndThePrivacyPolicyAndBackReturnsAfterRotation() {
        ActivityController<CrossPromoActivity> controller = open(startApp(), R.id.menuRoot_info);
        tap(controller.get(), "Legal");
        assertEquals("[Terms of Use, Privacy Policy]", screen(controller.get()));
        assertEquals("http://www.publisher.example/legal/mobiletos_5613.pdf",
                tap(controller.get(), "Terms of Use").getDataString());
        assertEquals("http://www.publisher.example/legal/mobileprivpol_5613.pdf",
                tap(controller.get(), "Privacy Policy").getDataString());

        // recreate() destroys the activity and builds it again from its saved state. The Legal
        // page must come back, and Back must still return to the info list, so the screen's back
        // stack has to survive the rebuild.
        controller.recreate();
        assertEquals("[Terms of Use, Privacy Policy]", screen(controller.get()));
        back(controller.get());
        assertEquals(INFO_ITEMS, screen(controller.get()));
    }

    @Test
    public void settingsLogsInAndOutWithFacebookAndTellsTheActivity() {
        ActivityController<CrossPromoActivity> controller = open(startApp(), R.id.menuRoot_settings);
        CrossPromoActivity settings = controller.get();
        assertEquals("[Facebook, Not logged in, Log in]", screen(settings));
        tap(settings, "Log in");
        // Facebook's app hands its sign-in back to the activity
        shadowOf(settings).callOnActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token-ann").putExtra("expires_in", "5183999"));
        // The sign-in result is processed asynchronously (the token is checked with the server),
        // so the test waits for the label and button to change instead of asserting at once.
        waitUntil(() -> screen(settings).equals("[Facebook, Logged in, Log out]"));
        tap(settings, "Log out");
        waitUntil(() -> screen(settings).equals("[Facebook, Not logged in, Log in]"));

        // The app is paused before the test waits for the "Logged Out" event to reach the server.
        // The "Logged In" event is then only checked for, since it is already in the list.
        controller.pause();
        waitUntil(() -> server.pocketShareEvents().stream().anyMatch(e -> e.contains("\"name\":\"Logged Out\"")));
        assertTrue(server.pocketShareEvents().stream().anyMatch(e -> e.contains("\"name\":\"Logged In\"")));
    }

    @Test
    public void settingsSaysSoWhenFacebookSignInFails() {
        CrossPromoActivity settings = open(startApp(), R.id.menuRoot_settings).get();
        tap(settings, "Log in");
        shadowOf(settings).callOnActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_CANCELED,
                new Intent().putExtra("error", "net::ERR_INTERNET_DISCONNECTED"));
        // A cancelled result carrying an error extra must give the failure toast and leave the
        // screen logged out.
        assertEquals("Could not log in to Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Facebook, Not logged in, Log in]", screen(settings));
    }

    @Test
    public void settingsStaysLoggedOutWhenTheUniversalLoginRefusesAndLogInSignsInAgain() {
        CrossPromoActivity settings = open(startApp(), R.id.menuRoot_settings).get();
        tap(settings, "Log in");
        shadowOf(settings).callOnActivityResult(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token-unknown").putExtra("expires_in", "5183999"));
        waitUntil(() -> "Could not log in to Facebook.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[Facebook, Not logged in, Log in]", screen(settings));

        // Requests made so far are counted here so that the checks below look only at the requests
        // made by the second tap.
        int seen = server.requests().size();
        tap(settings, "Log in");
        // The second Log in must send a fresh auth request. The following assertion checks that it
        // does not first deauthorize a session that was never accepted.
        waitUntil(() -> requestsSince(seen).contains("POST /ul/v1/auth.json"));
        assertFalse(requestsSince(seen).contains("POST /ul/v1/deauth.json"));
    }

    /**
     * A view of the server's request list from index seen onward. seen must not be larger than the
     * list's current size.
     */
    private static List<String> requestsSince(int seen) {
        List<String> requests = server.requests();
        return requests.subList(seen, requests.size());
    }

    @Test
    public void moreAppsShowsTheErrorWhileTheServerFailsAndTheAppsAfterARetry() {
        RootActivity root = startApp();
        // The server is set to fail before the screen opens, so the very first load of the app
        // list fails and the error layout is shown.
        server.setFailing(true);
        CrossPromoActivity more = open(root, R.id.menuRoot_more_apps).get();
        waitUntil(() -> more.findViewById(R.id.phunpromo__errorLayout).isShown());
        server.setFailing(false);
        // "Try Again" repeats the load. It now succeeds because the server no longer fails.
        tap(more, "Try Again");
        // The list gets its adapter only once the apps have arrived, so a non-null adapter marks
        // the end of the load.
        waitUntil(() -> ((ListView) more.findViewById(R.id.phunpromo__moreappsList)).getAdapter() != null);
        // the fourth app has no store link yet and is left out
        assertEquals(APPS, screen(more));
        assertFalse(more.findViewById(R.id.phunpromo__errorLayout).isShown());
    }

    @Test
    public void anAppsPageOpensItsStoreLinkAndItsScreenshotsAndBackReturns() {
        CrossPromoActivity more = open(startApp(), R.id.menuRoot_more_apps).get();
        ListView list = (ListView) more.findViewById(R.id.phunpromo__moreappsList);
        waitUntil(() -> list.getAdapter() != null);
        // Position 1 is the second app in the list, the $1.99 one in APPS.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Trail Weather, $1.99, Hour-by-hour forecasts for the trail you are on.\n\nWorks offline., Share This App]",
                screen(more));
        // On an app's page the price acts as the store button. Its intent carries that app's store
        // link.
        assertEquals("market://details?id=com.dorvofen.trailweather", tap(more, "$1.99").getDataString());

        Gallery gallery = (Gallery) more.findViewById(R.id.phunpromo__moreappsItemGallery);
        // The app has two screenshots. Tapping gallery position 1 must open the screenshot pager
        // at page 1, not page 0.
        assertEquals(2, gallery.getCount());
        gallery.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) more.findViewById(R.id.phunpromo__screenshotsViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(more.findViewById(R.id.phunpromo__screenshotsPageIndicator).isShown());

        // The first Back closes the screenshot pager and returns to the app's page. The second
        // Back returns to the list.
        back(more);
        assertTrue(screen(more).startsWith("[Trail Weather, $1.99"));
        back(more);
        assertEquals(APPS, screen(more));
    }

    /** Whether RootActivity's menu, as the action bar prepares it, shows the rewards item. */
    private static boolean rewardsShown(RootActivity root) {
        // A fresh RoboMenu is taken through the same create and prepare calls the action bar uses.
        // This matters because visibility is decided in onPreparePanel, not when the menu is
        // inflated.
        RoboMenu menu = new RoboMenu(root);
        root.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        root.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.mPoints).isVisible();
    }

    @Test
    public void theRewardsItemShowsWhenTheConfigurationNamesASessionMAppAndOpensThePortal() {
        // With the default configuration there is no session app id, so the item stays hidden.
        assertFalse(rewardsShown(startApp()));
        // The configuration is read when the app starts, so a second startApp() is needed after
        // the server's value changes.
        server.setContentValue("sessionMAppIDAndroid", "sm-obmenix-sections");
        RootActivity root = startApp();
        assertTrue(rewardsShown(root));
        shadowOf(root).clickMenuItem(R.id.mPoints);
        // Opening the portal is seen only through the log lines written under the "SessionM" tag,
        // one of which must start with "PORTAL".
        assertTrue(ShadowLog.getLogsForTag("SessionM").stream().anyMatch(log -> log.msg.startsWith("PORTAL")));
    }
}
