/*
 * Thin wrappers over android.util.Log that put every message under one fixed tag, so detection
 * logs can be filtered together.
 */
package com.valmeza.livingdetection.util;

import android.util.Log;

public class MyLog {
    private static final String TAG = "LivingDetection";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
