/*
 * Drives PwCoreSession through activity starts and stops, then checks which analytics events reach
 * the local DorvofenServer and which stay in the analytics cache. setUp starts the server on
 * DorvofenHost.PORT, grants the manifest permissions and builds a test session and an activity;
 * tearDown kills the session and stops the server. After the session calls, runCoreService hands
 * each queued CoreService intent to one service, and waitUntil idles the main looper until the
 * upload has settled. Events are compared as sorted sets of "ACTION@n" strings, so the order in
 * which uploads arrive does not matter.
 */
package com.dorvofen.core;

import static com.dorvofen.core.DorvofenHost.runCoreService;
import static com.dorvofen.core.DorvofenHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dorvofen.core.internal.CoreFactory;
import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.Event;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import stubs.dorvofen.DorvofenServer;

/** Keys, sessions and their analytics events, uploaded by CoreService to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreSessionTest {
    private DorvofenServer server;
    private Application app;
    private PwCoreSession session;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = DorvofenServer.start(DorvofenHost.PORT);
        // Granted before any test runs; the module test below shows that validateManifestCoreSetup
        // throws IllegalStateException once INTERNET is denied.
        DorvofenHost.grantManifestPermissions();
        app = RuntimeEnvironment.getApplication();
        session = PwCoreSession.getTestInstance(Integer.MIN_VALUE + 1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PwCoreSession.killTestSession();
        server.stop();
    }

    /**
     * Counts events still held in the analytics cache; zero means every event was uploaded and
     * then removed.
     */
    private long cachedEvents() {
        return CoreFactory.getAnalyticsCache().getEventsSize(app);
    }

    /** "ACTION@n" for each event received, n numbering the sessions in order of appearance. */
    private TreeSet<String> received(String firstSession) {
        // A TreeSet keeps the strings sorted and drops duplicates, so an event that arrives twice
        // counts once. Any session id other than firstSession is numbered 2:
        // {"action":"SESSION_START","sessionId":"x"} with firstSession "x" gives
        // "SESSION_START@1", and with any other id it gives "SESSION_START@2".
        TreeSet<String> seen = new TreeSet<>();
        try {
            for (String event : server.events()) {
                JSONObject json = new JSONObject(event);
                seen.add(json.getString("action") + "@"
                        + (json.getString("sessionId").equals(firstSession) ? 1 : 2));
            }
        } catch (JSONException e) {
            // A malformed event body becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        return seen;
    }

    private static TreeSet<String> set(String... events) {
        return new TreeSet<>(List.of(events));
    }

    @Test
    public void registerKeysReadsTheManifestKeys() {
        session.registerKeys(app);
        assertEquals(List.of("obmenix-sections", "ak-obmenix-sections", "sk-obmenix-sections",
                "ek-obmenix-sections"), List.of(session.getApplicationId(), session.getAccessKey(),
                session.getSignatureKey(), session.getEncryptionKey()));
    }

    @Test
    public void modulesAreCheckedAndKeepTheirOwnStoredVersions() {
        PwCoreModule.validateManifestCoreSetup(app);
        // With INTERNET revoked, the same validation that just passed must now throw.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        assertThrows(IllegalStateException.class, () -> PwCoreModule.validateManifestCoreSetup(app));

        CoreModule a = new CoreModule("com.example.a", "1.0.0", "1.0.0", "dev");
        CoreModule b = new CoreModule("com.example.b", "2.0.0", "1.0.0", "dev");
        a.onCoreInitialized(app, true, false);
        b.onCoreInitialized(app, true, false);
        assertTrue(b.isFreshModuleInstall());
        // Re-initializing module a between b's two initializations shows that a's stored version
        // does not overwrite b's: b, recreated with its same versions, is then neither fresh nor
        // updated.
        new CoreModule("com.example.a", "1.0.0", "1.0.0", "dev").onCoreInitialized(app, false, false);
        b = new CoreModule("com.example.b", "2.0.0", "1.0.0", "dev");
        b.onCoreInitialized(app, false, false);
        assertFalse(b.isFreshModuleInstall() || b.isModuleUpdated());
    }

    @Test
    public void sessionEventsAreUploadedAndThenRemoved() {
        // One start and one stop produce three events: module registration, SESSION_START and
        // SESSION_PAUSE.
        session.activityStartSession(activity);
        session.activityStopSession(activity);
        runCoreService();
        // Both counts are needed, because an event leaves the cache only after its upload
        // succeeds.
        waitUntil(() -> server.events().size() == 3 && cachedEvents() == 0);
        assertEquals(set("INSTALLED_MODULE_REGISTRATION@1", "SESSION_PAUSE@1", "SESSION_START@1"),
                received(session.getSessionId(app)));
    }

    @Test
    public void failedUploadsAreKeptUntilTheNextSessionSendsThem() throws Exception {
        // With the server failing, each of the three events gets a request, yet all three stay
        // cached.
        server.setFailing(true);
        session.activityStartSession(activity);
        String first = session.getSessionId(app);
        session.activityStopSession(activity);
        runCoreService();
        waitUntil(() -> server.requests().size() == 3);
        assertEquals(3, cachedEvents());

        server.setFailing(false);
        // Advancing the main looper 61 seconds makes the next start open a new session, recorded
        // as SESSION_STOP@1 and SESSION_START@2. The cached events from the failed round are sent
        // along with them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        session.activityStartSession(activity);
        runCoreService();
        TreeSet<String> expected = set("INSTALLED_MODULE_REGISTRATION@1", "SESSION_PAUSE@1",
                "SESSION_START@1", "SESSION_STOP@1", "SESSION_START@2");
        // The wait uses containsAll; the assertEquals below then checks that no other event
        // arrived.
        waitUntil(() -> cachedEvents() == 0 && received(first).containsAll(expected));
        assertNotEquals(first, session.getSessionId(app));
        assertEquals(expected, received(first));
    }

    @Test
    public void shortPauseContinuesTheSession() {
        session.activityStartSession(activity);
        String first = session.getSessionId(app);
        session.activityStopSession(activity);
        // A 30-second pause keeps the same session id, so no SESSION_STOP and no second
        // SESSION_START are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        session.activityStartSession(activity);
        runCoreService();
        waitUntil(() -> server.events().size() == 3 && cachedEvents() == 0);
        assertEquals(first, session.getSessionId(app));
        assertEquals(set("INSTALLED_MODULE_REGISTRATION@1", "SESSION_PAUSE@1", "SESSION_START@1"),
                received(first));
    }

    @Test
    public void emptyFlushLeavesNoWorkCounted() throws Exception {
        // Flushing with nothing cached must still return the service's execution count to zero.
        AnalyticsUtils.flushEvents(app);
        runCoreService();
        // The wait accepts any count at or below zero; the check after the 200 ms sleep then
        // requires exactly zero, which rules out both a negative count and work counted late.
        waitUntil(() -> CoreService.getExecutionCount() <= 0);
        Thread.sleep(200);
        assertEquals(0, CoreService.getExecutionCount());
    }

    @Test
    public void aFlushStillRunningWhenTheServiceIsDestroyedTrimsTheCache() {
        ArrayList<Event> events = new ArrayList<>();
        // 101 events are cached while the server fails after a 300 ms delay, so the flush is still
        // running when the service is destroyed. The cache then ends at 100 events: 101 trimmed by
        // one.
        for (int i = 0; i < 101; i++) {
            events.add(new Event(ServerManager.getAnalyticsUrl(), "{\"action\":\"A\"}", "s"));
        }
        CoreFactory.getAnalyticsCache().insertEvents(app, events);
        server.setFailing(true);
        server.setDelay(300);
        AnalyticsUtils.flushEvents(app);
        // getNextStartedService takes the intent that flushEvents started.
        Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).destroy();
        waitUntil(() -> cachedEvents() == 100);
    }
}
