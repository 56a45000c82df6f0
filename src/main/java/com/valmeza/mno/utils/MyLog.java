/*
 * Every call logs to Logcat. While LogManager's flag is on, it also appends a line such as
 * E/message to the shared sb, which grows with each such message.
 */
package com.valmeza.mno.utils;

import android.util.Log;

/**
 * 日志: 输出到 Logcat, 开启日志上传时同时记入 sb
 */
public class MyLog {
    private static final String TAG = "MNO";

    public static StringBuilder sb = new StringBuilder();
    public static String logBuffer = "";

    public static void info(String msg) {
        Log.i(TAG, msg);
        append("I", msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
        append("D", msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
        append("E", msg);
    }

    /**
     * synchronized keeps each line whole when several threads log at once.
     */
    private static synchronized void append(String level, String msg) {
        if (LogManager.isUploadLog()) {
            sb.append(level).append('/').append(msg).append('\n');
        }
    }
}
