/*
 * The background change is posted to the layout's own queue, so it runs on the UI thread after
 * this method returns.
 */
package com.valmeza.mno.utils;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

public class MNOUtil {
    /**
     * 设置授权页背景: 有颜色时用颜色, 否则用图片; 在主线程执行
     */
    public static void updateBackgroud(RelativeLayout layout, BitmapDrawable drawable, String color) {
        layout.post(() -> {
            if (!StringUtil.isBlank(color)) {
                // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException otherwise, here inside the posted runnable.
                layout.setBackgroundColor(Color.parseColor(color));
            } else if (drawable != null && drawable.getBitmap() != null) {
                layout.setBackground(drawable);
            }
        });
    }
}
