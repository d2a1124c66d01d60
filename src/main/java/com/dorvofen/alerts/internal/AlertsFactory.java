/*
 * Keeps process-wide alert settings in one lazily created instance: a test flag, a
 * registered-alerts flag and one shared GCMRegister. getInstance creates the instance on its first
 * call without locking, and killInstance drops it so the next call starts again with both flags
 * false. setEnableTest must run before the first createGCMRegister, because GCMRegister reads the
 * test flag in its constructor.
 */
package com.dorvofen.alerts.internal;

import android.content.Context;

/** @exclude */
public final class AlertsFactory {
    private static AlertsFactory mInstance;
    private boolean mEnableTest = false;
    private boolean mHasRegisteredAlerts = false;
    private GCMRegister mGCMRegister;

    AlertsFactory() {

    }

    public static AlertsFactory getInstance() {
        if (mInstance == null) {
            mInstance = new AlertsFactory();
        }

        return mInstance;
    }

    /**
     * Returns the same register on each call until setGCMRegister replaces it or killInstance
     * discards the factory.
     */
    public GCMRegister createGCMRegister(Context ctx) {
        if (mGCMRegister == null) {
            mGCMRegister = new GCMRegister();
        }
        return mGCMRegister;
    }

    public boolean isTestEnabled() {
        return mEnableTest;
    }

    public boolean hasRegisteredAlerts() {
        return mHasRegisteredAlerts;
    }

    public void setHasRegisteredAlerts(boolean hasRegistered) {
        mHasRegisteredAlerts = hasRegistered;
    }

    public void setEnableTest(boolean enable) {
        mEnableTest = enable;
    }

    public void setGCMRegister(GCMRegister register) {
        mGCMRegister = register;
    }

    public static void killInstance() {
        mInstance = null;
    }
}
