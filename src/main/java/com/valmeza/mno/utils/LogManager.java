/*
 * Holds the one process-wide flag that MyLog checks before buffering messages. init stores the
 * flag and keeps no reference to the context.
 */
package com.valmeza.mno.utils;

import android.content.Context;

/**
 * 日志设置: 是否上传日志
 */
public class LogManager {
    private static boolean uploadLog;

    public static void init(Context context, boolean uploadLog) {
        LogManager.uploadLog = uploadLog;
    }

    public static boolean isUploadLog() {
        return uploadLog;
    }
}
