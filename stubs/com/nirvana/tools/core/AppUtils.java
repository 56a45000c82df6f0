/*
 * Stand-in for the login SDK's helper AppUtils: only dp2px, which the plug-in calls.
 */
package com.nirvana.tools.core;

import android.content.Context;

public class AppUtils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
