/*
 * Builds paths for detection videos and deletes them. Both go through getVideoDir, which creates
 * the folder first, so a returned path always has an existing parent.
 */
package com.valmeza.livingdetection;

import android.content.Context;

import java.io.File;

/**
 * 活体检测视频文件: 保存在应用 files 目录下的 ldt_video 文件夹
 */
public class EsVideoManager {

    public static String getLivingDetectVideoPath(Context context, String token, String ext) {
        // Example: token abc and ext mp4 give files/ldt_video/abc.mp4.
        return new File(getVideoDir(context), token + "." + ext).getPath();
    }

    public static void RemoveAllLDTVideo(Context context) {
        File[] files = getVideoDir(context).listFiles();
        // listFiles returns null when the folder cannot be listed. Delete results are ignored, so
        // a file that cannot be removed stays without notice.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getVideoDir(Context context) {
        File dir = new File(context.getFilesDir(), "ldt_video");
        dir.mkdirs();
        return dir;
    }
}
