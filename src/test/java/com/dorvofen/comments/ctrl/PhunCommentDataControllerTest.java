package com.dorvofen.comments.ctrl;

import static com.dorvofen.core.DorvofenHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.views.PhunCommentListFragment.CommentListAdapter;
import com.dorvofen.core.DorvofenHost;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManagerListener;
import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthData;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthToken;
import com.dorvofen.universallogin.model.PhunUniversalLoginDeauthData;
import com.dorvofen.universallogin.model.PhunUniversalLoginProviderData;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubs.dorvofen.DorvofenServer;

/** Comments as the section app drives them: Facebook sign-in, universal login, list and post. */
@RunWith(RobolectricTestRunner.class)
public class PhunCommentDataControllerTest {
    private DorvofenServer server;
    private PhunCommentDataController controller;
    private Activity activity;
    private final Listener listener = new Listener();

    static class Listener implements PhunCommentDataController.OnCommentLoginListener,
            PhunCommentDataController.OnPhunPostCommentListener, PhunCommentDataController.OnPhunFetchCommentListener,
            PhunCommentDataController.OnCommentLogoutListener, PhunUniversalLoginController.OnUniversalLoginDeauthCompleted {
        int logins;
        int logouts;
        boolean logoutFailed;
        PhunCommentData posted;
        List<PhunCommentData> comments;

        public void onCommentLogin() {
            logins++;
        }

        public void onCommentLoginFailed() {
        }

        public void onPostCommentFinished(String message, PhunCommentData item) {
            posted = item;
        }

        public void onPostCommentFailed() {
        }

        public void onFetchCommentsFinished(List<PhunCommentData> list) {
            comments = list;
        }

        public void onFetchCommentsFailed() {
        }

        public void onCommentLogout() {
            logouts++;
        }

        public void onCommentLougoutFailed() {
        }

        public void onLogoutFinished(boolean success) {
            logouts++;
        }

        public void onLogoutFailed() {
            logoutFailed = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = DorvofenServer.start(DorvofenHost.PORT);
        // a fresh process: the modules' singletons start empty
        ReflectionHelpers.setStaticField(PhunCommentDataController.class, "mSingleTon", null);
        ReflectionHelpers.setStaticField(PhunUniversalLoginController.class, "_singleton", null);
        // what the app does at start: the comments' context, the PRAISE configuration, then the
        // comments' settings from it
        Context app = RuntimeEnvironment.getApplication();
        controller = PhunCommentDataController.getInstance();
        controller.setContext(app);
        PRAISEConfigManager.init(app, "sdk-comments");
        boolean[] registered = new boolean[1];
        PRAISEConfigManager.register(new PRAISEConfigManagerListener() {
            public void onPRAISEConfigRegisterFailed(String errorMessage) {
            }

            public void onPRAISEConfigRegisterFinished(boolean hasUpgradeApp) {
                registered[0] = true;
            }

            public void onPRAISEConfigHasUpdateNotification() {
            }

            public void onPRAISEConfigUpdateAlertDismissedToApp() {
            }

            public void onPRAISEConfigUpdateAlertDismissedToMarket(String marketUrl) {
            }

            public void onPRAISEConfigHasForceUpdate() {
            }
        });
        waitUntil(() -> registered[0]);
        controller.updatePRAISEConfig();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in: Facebook's result as its app hands it back, forwarded by the activity. */
    private void signIn(String facebookToken) {
        int before = listener.logins;
        controller.login(activity, listener);
        controller.updateFacebook(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, Activity.RESULT_OK,
                new Intent().putExtra("access_token", facebookToken).putExtra("expires_in", "5183999"));
        waitUntil(() -> listener.logins > before);
    }

    private PhunCommentConfig post(String text) {
        PhunCommentConfig config = PhunCommentConfig.getInstance(activity, "http://feeds.example/post/1");
        FacebookPostData facebook = new FacebookPostData();
        facebook.title = "Post one";
        assertTrue(controller.postComment(config, text, true, facebook, listener));
        waitUntil(() -> listener.posted != null);
        return config;
    }

    @Test
    public void aPostRefusedForAuthIsSentAgainAfterLogin() {
        signIn("fb-token-ann");
        controller.setCommentActivity(activity, listener, listener);
        // the universal login token ran out (its timer clears it); Facebook's session stays
        PhunUniversalLoginController.getSingleton(activity).clearAuth();

        PhunCommentConfig config = PhunCommentConfig.getInstance(activity, "http://feeds.example/post/1");
        assertTrue(controller.postComment(config, "Second thoughts.", true, new FacebookPostData(), listener));
        // asked during the post: sent when the server refuses it, not after the post sent again
        controller.getComments(config, listener);
        waitUntil(() -> listener.posted != null && listener.comments != null);
        assertEquals("Second thoughts.", listener.posted.comment);
        List<String> requests = server.requests();
        assertEquals(2, requests.stream().filter(r -> r.equals("POST /comments/v1/post.json")).count());
        assertTrue(requests.indexOf("POST /comments/v1/list.json") < requests.lastIndexOf("POST /comments/v1/post.json"));
        assertEquals(2, listener.logins);
    }

    @Test
    public void aFetchAskedDuringAPostNoOneListensToIsSentWhenItEnds() {
        signIn("fb-token-ann");
        PhunCommentConfig config = PhunCommentConfig.getInstance(activity, "http://feeds.example/post/1");
        assertTrue(controller.postComment(config, "Nobody waits.", false, new FacebookPostData(), null));
        controller.getComments(config, listener);
        waitUntil(() -> listener.comments != null);
        assertEquals("Nobody waits.", listener.comments.get(0).comment);
    }

    @Test
    public void aNewStartSignsOutOfTheSavedSessionBeforeTheConfigurationComes() {
        assertEquals("localhost:8090/pages/obmenix", controller.getCompanyURL());
        signIn("fb-token-ann");
        ReflectionHelpers.setStaticField(PhunCommentDataController.class, "mSingleTon", null);
        PhunCommentDataController again = PhunCommentDataController.getInstance();
        again.setContext(RuntimeEnvironment.getApplication());
        assertTrue(again.isLoggedIn());
        again.logout(activity, listener);
        waitUntil(() -> listener.logouts == 1);
    }

    @Test
    public void universalLoginKeepsItsTokenUntilItsServerEndsIt() {
        Context app = RuntimeEnvironment.getApplication();
        PhunUniversalLoginController login = PhunUniversalLoginController.getSingleton(app);
        login.login(new PhunUniversalLoginAuthData(app, PhunUniversalLoginProviderData.getFacebookData("fb-token-ann")), null);
        waitUntil(login::isLoggedIn);
        assertTrue(login.hasValidSession());
        // the server refuses a logout for a token it does not know: still signed in
        PhunUniversalLoginDeauthData stale = new PhunUniversalLoginDeauthData(app);
        stale.token = "stale";
        login.logout(stale, listener);
        waitUntil(() -> listener.logoutFailed);
        assertTrue(login.hasValidSession());
        login.logout(new PhunUniversalLoginDeauthData(app), listener);
        waitUntil(() -> listener.logouts == 1);
        ReflectionHelpers.setStaticField(PhunUniversalLoginController.class, "_singleton", null);
        assertFalse(PhunUniversalLoginController.getSingleton(app).hasValidSession());

        // a token that ends in an hour, on a device five and a half hours ahead of UTC
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            String expires = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC)
                    .format(Instant.now().plusSeconds(3600));
            long left = new PhunUniversalLoginAuthToken(app, "t", expires).getExpiration();
            assertTrue(left > 3500 && left <= 3600);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void loginAsksFacebookAgainWhenOnlyItsSessionEnded() {
        signIn("fb-token-ann");
        controller.getFacebook().setAccessToken(null);

        signIn("fb-token-ben");
        assertEquals(2, listener.logins);
        post("Me too.");
        assertEquals("Ben Ortiz", listener.posted.author.name);
    }

    @Test
    public void anUnsentCommentStaysWhenTheListRefreshes() {
        signIn("fb-token-ann");
        PhunCommentConfig config = post("Sent.");
        CommentListAdapter adapter = new CommentListAdapter(activity, new ArrayList<PhunCommentData>());
        PhunCommentData unsent = new PhunCommentData();
        unsent.comment = "Not sent.";
        adapter.addComment(unsent);

        controller.getComments(config, listener);
        waitUntil(() -> listener.comments != null);
        adapter.updateComments(listener.comments);
        assertEquals(2, adapter.getCount());
    }
}
