package com.dorvofen.alerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorvofen.core.DorvofenHost;
import com.dorvofen.core.PwCoreSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.dorvofen.DorvofenServer;

/**
 * The host app's part for the alerts module, run under Robolectric against the stand-ins (README:
 * mvn -B test -Dtest=AlertsExample). start() does what the app's Application does: checks the
 * manifest, installs the module and registers the keys, upon which the module registers the device
 * (GCM stand-in, then the alerts server). runUntil() runs ExampleAlertsService, the app's
 * GCMIntentService, for each intent that the GCM receiver starts, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsExample {

    /** The application id of the manifest meta-data, the bucket folder of the stand-in. */
    static final String APP_ID = "obmenix-sections";

    private static ExampleAlertsService service;
    private static int startId;

    static DorvofenServer start() throws Exception {
        DorvofenServer server = DorvofenServer.start(DorvofenHost.PORT);
        DorvofenHost.grantManifestPermissions();
        Application app = RuntimeEnvironment.getApplication();
        service = null;
        ExampleAlertsService.log.clear();
        PwAlertsModule.validateManifestAlertsSetup(app);
        install(app);
        return server;
    }

    /** Installs the alerts module on a new session (an app uses PwCoreSession.getInstance()). */
    static void install(Application app) {
        PwCoreSession.killTestSession();
        PwCoreSession session = PwCoreSession.getTestInstance(Integer.MIN_VALUE + 1);
        session.installModules(PwAlertsModule.getInstance());
        session.registerKeys(app);
    }

    /** Runs the main looper and the app's GCMIntentService until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        Application app = RuntimeEnvironment.getApplication();
        String gcmIntentService = app.getPackageName() + ".GCMIntentService";
        DorvofenHost.waitUntil(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(gcmIntentService)) {
                    if (service == null) {
                        service = Robolectric.buildService(ExampleAlertsService.class, intent).create().get();
                    }
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** Whether the registration went through and its flow has finished. */
    static boolean registered(Application app) {
        return logged("registered: ok") && PwAlertsRegister.getStartCalls(app) == null;
    }

    static boolean logged(String line) {
        return ExampleAlertsService.log.contains(line);
    }

    @Test
    public void run() throws Exception {
        DorvofenServer server = start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String device = new AlertsManager(app).getDeviceId();
            runUntil(() -> registered(app));
            System.out.println("== registered; the alerts server has the device's token "
                    + server.alerts().token(APP_ID, device) + " and its groups "
                    + server.alerts().subscriptions(APP_ID, device));
            int delivered = server.alerts().push(APP_ID, "7001", "Storm on the way");
            System.out.println("== alert 7001 pushed to " + delivered + " device(s)");
            runUntil(() -> logged("alert: Storm on the way | Storm warning for the coast"));
            PwAlertsRegister.unregister(app);
            runUntil(() -> logged("unregistered: ok"));
            System.out.println("== unregistered; the alerts server's token for the device: "
                    + server.alerts().token(APP_ID, device));
            System.out.println("== what reached ExampleAlertsService:");
            ExampleAlertsService.log.forEach(line -> System.out.println("  " + line));
        } finally {
            PwCoreSession.killTestSession();
            server.stop();
        }
    }
}
