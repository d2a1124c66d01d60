package com.dorvofen.core;

import android.util.Log;

/**
 * Logging for the MaaS modules. Print, debug, info and verbose output is shown only in a debug
 * build ({@link Config#DEBUG}); warnings and errors always reach the system log.
 */
public final class PwLog {

    private PwLog() {
    }

    /**
     * Debug print, for tracing the flow of the SDK.
     */
    public static void p(String tag, String message) {
        // p and d both log at debug level, and only in a debug build.
        if (Config.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (Config.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (Config.DEBUG) {
            Log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (Config.DEBUG) {
            Log.v(tag, message);
        }
    }

    /**
     * Warnings and errors are never gated, so problems show in release builds too.
     */
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
