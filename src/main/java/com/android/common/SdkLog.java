package com.android.common;

import android.util.Log;

/**
 * The SDK's log: one tag, debug output only when that tag is loggable at DEBUG
 * (adb shell setprop log.tag.SdkLog DEBUG).
 */
public class SdkLog {
    private static final String TAG = "SdkLog";

    public static boolean debug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
