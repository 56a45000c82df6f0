/*
 * Converts every pixel on its own: it finds the chroma sample shared by the pixel's 2x2 block,
 * applies integer fixed-point formulas, clamps the results and builds an opaque bitmap from the
 * packed int array.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * I420 转 ARGB_8888 位图 (BT.601)
 */
public class YuvConverter {

    public YuvConverter(Context context) {
    }

    public Bitmap yuvToBitmap(byte[] i420, int width, int height) {
        int[] pixels = new int[width * height];
        int uOffset = width * height;
        // V follows U, and U is a quarter of the Y size: for 1280x720, U starts at 921,600 and V
        // at 1,152,000.
        int vOffset = uOffset + uOffset / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Example: width 8, row 5 and column 3 use chroma index 2*4+1 = 9.
                int chroma = (row / 2) * (width / 2) + col / 2;
                // The coefficients carry 10 fractional bits, undone by >> 10, and adding 512
                // rounds. Y below 16 counts as 16. Y=16 with U=V=128 gives 512 >> 10 = 0 in every
                // channel, which is black; Y=235 gives (219*1192+512) >> 10 = 255.
                int y = Math.max(0, (i420[row * width + col] & 0xff) - 16) * 1192 + 512;
                int u = (i420[uOffset + chroma] & 0xff) - 128;
                int v = (i420[vOffset + chroma] & 0xff) - 128;
                int r = clamp((y + 1634 * v) >> 10);
                int g = clamp((y - 833 * v - 400 * u) >> 10);
                int b = clamp((y + 2066 * u) >> 10);
                // Alpha is always 0xff.
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
