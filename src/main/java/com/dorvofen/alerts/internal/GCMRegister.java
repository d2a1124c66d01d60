package com.dorvofen.alerts.internal;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

/**
 * A class acts like a wrapper of the method included in <code>GCMRegistrar</code>. Will be used in
 * unit test.
 */
public class GCMRegister {
    private boolean mIsRegisteredMock = false;

    /**
     * Test mode is captured once here; later setEnableTest calls do not affect an existing
     * instance.
     */
    public GCMRegister() {
        mIsRegisteredMock = AlertsFactory.getInstance().isTestEnabled();
    }

    public void register(Context ctx, String senderId) {
        if (!mIsRegisteredMock)
            GCMRegistrar.register(ctx, senderId);
    }

    public void unregister(Context ctx) {
        if (!mIsRegisteredMock)
            GCMRegistrar.unregister(ctx);
    }

    /**
     * In test mode this always reports registered without asking GCMRegistrar.
     */
    public boolean isRegister(Context ctx) {
        return !mIsRegisteredMock ? GCMRegistrar.isRegistered(ctx) : mIsRegisteredMock;
    }
}
