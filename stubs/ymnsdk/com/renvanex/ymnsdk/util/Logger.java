/*
 * Stand-in for the host app's plug-in SDK (YmnSdk), which is not served: its logger, onto
 * Android's log.
 */
package com.renvanex.ymnsdk.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "YmnSdk";

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
