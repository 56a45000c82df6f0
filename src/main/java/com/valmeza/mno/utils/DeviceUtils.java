/*
 * Static accessors for the device model string and the app's own package name.
 */
package com.valmeza.mno.utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPackageId(Context context) {
        return context.getPackageName();
    }
}
