package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the {@link CoreModule}s installed on a session and passes the session's lifecycle on to
 * them.
 */
public final class CoreModuleManager {

    private final ArrayList<CoreModule> mModules = new ArrayList<CoreModule>();
    /**
     * Modules installed before the core was initialized; they are initialized with it.
     */
    private final ArrayList<CoreModule> mUninitialized = new ArrayList<CoreModule>();

    /**
     * Adds a module once; a module already installed is left as it is.
     */
    synchronized void install(CoreModule module) {
        // contains uses equals, so a module already installed is neither added twice nor
        // initialized again.
        if (!mModules.contains(module)) {
            mModules.add(module);
            mUninitialized.add(module);
        }
    }

    /**
     * Calls {@link CoreModule#onCoreInitialized} on each module not yet initialized.
     */
    void initialize(Context context, boolean isFreshInstall, boolean isUpdate) {
        ArrayList<CoreModule> modules;
        // Taking and clearing the pending list under the lock initializes each module only once
        // across concurrent calls; the callbacks run outside the lock, and a module installed from
        // one waits for the next initialize.
        synchronized (this) {
            modules = new ArrayList<CoreModule>(mUninitialized);
            mUninitialized.clear();
        }
        for (CoreModule module : modules) {
            module.onCoreInitialized(context, isFreshInstall, isUpdate);
        }
    }

    void activityStarted(Activity activity) {
        for (CoreModule module : modules()) {
            module.onActivityStart(activity);
        }
    }

    void activityStopped(Activity activity) {
        for (CoreModule module : modules()) {
            module.onActivityStop(activity);
        }
    }

    void sessionReady() {
        for (CoreModule module : modules()) {
            module.onSessionReady();
        }
    }

    /**
     * A snapshot, so lifecycle callbacks run without the lock and an install during a callback
     * does not disturb the loop.
     */
    private synchronized ArrayList<CoreModule> modules() {
        return new ArrayList<CoreModule>(mModules);
    }

    /**
     * @return one "package: version - environment" entry per installed module
     */
    public synchronized String[] getInstallModules() {
        // Each entry is whatever the module's toString gives.
        String[] modules = new String[mModules.size()];
        for (int i = 0; i < modules.length; i++) {
            modules[i] = mModules.get(i).toString();
        }
        return modules;
    }
}
