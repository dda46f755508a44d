/*
 * Writes debug and error lines to android.util.Log under a fixed tag, or under the caller's tag
 * for the two-argument e.
 */
package com.rsdk.utils;

import android.util.Log;

/** The SDK's log, on android.util.Log. */
public class LogUtil {
    private static final String TAG = "rsdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
