package com.dorvofen.alerts;

import static com.dorvofen.alerts.AlertsExample.APP_ID;
import static com.dorvofen.alerts.AlertsExample.logged;
import static com.dorvofen.alerts.AlertsExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorvofen.core.PwCoreSession;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.dorvofen.DorvofenServer;

/** The alerts jobs, run by the host's part of AlertsExample against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private DorvofenServer server;
    private Application app;
    private String device;

    @Before
    public void setUp() throws Exception {
        server = AlertsExample.start();
        app = RuntimeEnvironment.getApplication();
        device = new AlertsManager(app).getDeviceId();
        runUntil(() -> AlertsExample.registered(app));
    }

    @After
    public void tearDown() {
        PwCoreSession.killTestSession();
        server.stop();
    }

    @Test
    public void firstLaunchRegistersTheDeviceWithTheBucketsSender() {
        assertEquals(GCMRegistrar.getRegistrationId(app), server.alerts().token(APP_ID, device));
        assertTrue(PwAlertsRegister.hasRegistered(app));
        assertEquals("424242424242", new AlertsManager(app).getSenderId());
    }

    @Test
    public void subscriptionGroupsAreFetchedAndSaved() {
        runUntil(() -> logged("subscribed: [breaking-news, sports, weather]"));
        assertEquals(List.of("breaking-news", "sports", "weather"),
                server.alerts().subscriptions(APP_ID, device));
    }

    @Test
    public void unregisterOptsTheDeviceOut() {
        PwAlertsRegister.unregister(app);
        runUntil(() -> logged("unregistered: ok"));
        assertNull(server.alerts().token(APP_ID, device));
        assertFalse(PwAlertsRegister.hasRegistered(app));
    }

    @Test
    public void pushReachesOnMessageAlertsWithTheBucketsEventData() throws Exception {
        assertEquals(1, server.alerts().push(APP_ID, "7001", "Storm on the way"));
        runUntil(() -> logged("alert: Storm on the way | Storm warning for the coast"));
    }

    @Test
    public void appUpdateRegistersANewTokenWithTheServer() {
        String oldToken = GCMRegistrar.getRegistrationId(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        AlertsExample.install(app);
        runUntil(() -> PwAlertsRegister.getStartCalls(app) == null && GCMRegistrar.isRegistered(app)
                && !GCMRegistrar.getRegistrationId(app).equals(oldToken));
        assertEquals(GCMRegistrar.getRegistrationId(app), server.alerts().token(APP_ID, device));
        assertTrue(PwAlertsRegister.hasRegistered(app));
    }

    @Test
    public void reRegisterStoppedAtTheServerFinishesOnTheNextLaunch() {
        String oldToken = GCMRegistrar.getRegistrationId(app);
        server.setFailing(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        AlertsExample.install(app);
        runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                "Failed to unregister Dorvofen Alerts.".equals(
                        intent.getStringExtra("com.dorvofen.core.BROADCAST_MESSAGE_KEY"))));
        assertEquals(PwAlertsRegister.STATE_REREGISTER, PwAlertsRegister.getStartCalls(app));
        server.setFailing(false);
        AlertsExample.install(app);
        runUntil(() -> PwAlertsRegister.getStartCalls(app) == null && GCMRegistrar.isRegistered(app)
                && !GCMRegistrar.getRegistrationId(app).equals(oldToken));
        assertEquals(GCMRegistrar.getRegistrationId(app), server.alerts().token(APP_ID, device));
        assertTrue(PwAlertsRegister.hasRegistered(app));
    }
}
