/*
 * Registers PRAISEConfigManager with different SDK keys against the local DorvofenServer and
 * checks the configuration it loads, the listener callbacks it makes and the alerts built on that
 * configuration. Each test goes through register(), which calls init before register and then
 * waits for a success or failure callback. Alert tests press a dialog button and then idle the
 * main looper, so the work the button posts has run before the assertions.
 */
package com.dorvofen.praisecore.configmanager;

import static com.dorvofen.core.DorvofenHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dorvofen.core.DorvofenHost;
import com.dorvofen.praisecore.common.PhunShareIntent;
import com.dorvofen.praisecore.cache.PhunCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.dorvofen.DorvofenServer;

/** The app's configuration from the stand-in, and the alerts built on it. */
@RunWith(RobolectricTestRunner.class)
public class PRAISEConfigManagerTest {
    private DorvofenServer server;
    private Context context;

    /**
     * Records the callbacks. finished is a boxed Boolean, so null means no finish callback yet, as
     * distinct from a finish with false.
     */
    static class Listener implements PRAISEConfigManagerListener {
        String failed;
        Boolean finished;
        boolean updateNotification;
        String market;

        public void onPRAISEConfigRegisterFailed(String errorMessage) {
            failed = errorMessage;
        }

        public void onPRAISEConfigRegisterFinished(boolean hasUpgradeApp) {
            finished = hasUpgradeApp;
        }

        public void onPRAISEConfigHasUpdateNotification() {
            updateNotification = true;
        }

        public void onPRAISEConfigUpdateAlertDismissedToApp() {
        }

        public void onPRAISEConfigUpdateAlertDismissedToMarket(String marketUrl) {
            market = marketUrl;
        }

        public void onPRAISEConfigHasForceUpdate() {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = DorvofenServer.start(DorvofenHost.PORT);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * init must come before register. The wait ends on whichever callback, finished or failed,
     * arrives first.
     */
    private Listener register(String sdkKey) {
        PRAISEConfigManager.init(context, sdkKey);
        Listener listener = new Listener();
        PRAISEConfigManager.register(listener);
        waitUntil(() -> listener.finished != null || listener.failed != null);
        return listener;
    }

    /**
     * Clicks a button on the most recent dialog, then idles the main looper so that the posted
     * effects, such as starting an activity or finishing one, have happened.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String appName() throws Exception {
        return PRAISEConfigManager.getConfigManager().getConfigJSON()
                .getJSONObject("information").getString("name");
    }

    @Test
    public void registerFetchesTheConfigurationOfTheSdkKey() throws Exception {
        Listener listener = register("sdk-register");
        assertEquals(Boolean.TRUE, listener.finished);
        assertEquals("ObmeNix Sections", appName());
        assertTrue(server.requests().contains("GET /api/configuration/?sdk=sdk-register"));
        PRAISEConfigManager manager = PRAISEConfigManager.getConfigManager();
        assertEquals("http://localhost:8090/api/configuration/", manager.getConfigServerUrl());
        assertEquals("http://localhost:8090/api/configuration/cache/", manager.getConfigCacheUrl());
    }

    @Test
    public void savedConfigurationIsUsedWhenTheServerFails() throws Exception {
        register("sdk-fallback");
        // Even with the response cache cleared and the server failing, the second register
        // finishes with the saved name, so the configuration is also kept outside PhunCache.
        PhunCache.getCache(context).clear();
        server.setFailing(true);
        Listener listener = register("sdk-fallback");
        assertNotNull(listener.finished);
        assertEquals("ObmeNix Sections", appName());
    }

    @Test
    public void upgradeAlertTakesTheUserToTheMarket() {
        Listener listener = register("sdk-upgrade");
        assertTrue(listener.updateNotification);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PRAISEConfigManager.showUpgradeAlertNotification(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.obmenix.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("market://details?id=com.obmenix.android", listener.market);
    }

    @Test
    public void appOfTheAvailableBuildHasNoUpgrade() {
        // Setting the installed versionCode to 2 makes the finish callback report false and
        // suppresses the update notification. In the tests using the default package info, the
        // finish callback reports true.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        Listener listener = register("sdk-current");
        assertEquals(Boolean.FALSE, listener.finished);
        assertFalse(listener.updateNotification);
    }

    @Test
    public void shareIntentWithoutContextOrConfiguredName() {
        // The configured name is removed, yet the share subject below still reads "Have a look at
        // ObmeNix Sections".
        server.setConfigValue("information", "name", null);
        register("sdk-noname");
        // The share intent is built without any Context.
        Intent share = new PhunShareIntent();
        assertEquals("Have a look at ObmeNix Sections", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void noNetworkAlertClosesTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The positive button of the no-network alert finishes the activity it was shown on.
        PRAISEConfigManager.showNoNetworkAlert(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
