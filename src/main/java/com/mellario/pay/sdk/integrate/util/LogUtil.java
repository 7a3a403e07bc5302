/*
 * Static wrappers over android.util.Log at debug, warn and error levels, all under one fixed tag.
 */
package com.mellario.pay.sdk.integrate.util;

import android.util.Log;

/**
 * SDK日志工具，所有日志使用同一个TAG
 */
public final class LogUtil {
    /**
     * IntegrateTest reads messages logged under this same tag string through Robolectric's log
     * capture.
     */
    private static final String TAG = "IntegrateSDK";

    private LogUtil() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg, Exception e) {
        Log.d(TAG, msg, e);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
