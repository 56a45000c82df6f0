/*
 * Stand-in for the native liveness-detection library behind this JNI class, which no registry serves.
 * Not the real algorithm: per token it counts the frames that are not one flat colour (their
 * brightness spreads over more than 16 levels) and reports process = min(100, 10 x that count).
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EsLivingDetection {
    private static final Map<String, Integer> TEXTURED_FRAMES = new HashMap<>();

    /**
     * @param frame RGBA pixels, 4 bytes each
     * @param step  the colour step, -1 outside colour detection
     */
    public static LDTResult startDetect(Context context, String token, byte[] frame, int width, int height, int step) {
        if (frame == null || frame.length != width * height * 4) {
            return new LDTResult(-1, "帧数据长度与宽高不符", "");
        }
        int min = 255;
        int max = 0;
        for (int i = 0; i < frame.length; i += 4) {
            int luma = ((frame[i] & 0xff) * 299 + (frame[i + 1] & 0xff) * 587 + (frame[i + 2] & 0xff) * 114) / 1000;
            min = Math.min(min, luma);
            max = Math.max(max, luma);
        }
        synchronized (TEXTURED_FRAMES) {
            int count = TEXTURED_FRAMES.getOrDefault(token, 0);
            if (max - min > 16) {
                TEXTURED_FRAMES.put(token, ++count);
            }
            int process = Math.min(100, 10 * count);
            return new LDTResult(process, process >= 100 ? "检测完成" : "检测中", String.valueOf(step));
        }
    }
}
