package com.dorvofen.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorvofen.core.internal.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The host's part for the com.dorvofen module tests: stand-in port, permissions, waiting. */
public final class DorvofenHost {
    /** The port that the manifest meta-data and core's config.properties name. */
    public static final int PORT = 8090;

    private DorvofenHost() {
    }

    /**
     * Grants the permissions the manifest asks for (INTERNET, ACCESS_NETWORK_STATE: normal
     * permissions, which Android grants at install and Robolectric does not).
     */
    public static void grantManifestPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Hands every intent started for CoreService to one service, as Android would. */
    public static void runCoreService() {
        Application app = RuntimeEnvironment.getApplication();
        CoreService service = null;
        Intent intent;
        // Start ids count from 1; intents started while earlier ones are handled are picked up
        // too, since the loop runs until none is left.
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null; id++) {
            // One service handles every command, so its state carries over between them as in a
            // running service.
            if (service == null) {
                service = Robolectric.buildService(CoreService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, id);
        }
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted main-thread work runs before each check, so results handed over by background
            // threads can land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
