/*
 * Turns camera and bitmap pixels into plain byte arrays. imageToYuvBytes repacks a strided
 * YUV_420_888 Image into tightly packed I420, and bitmapToBytes copies out a bitmap's pixel
 * memory.
 */
package com.valmeza.livingdetection.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * 把 YUV_420_888 图像按行、像素步长拷贝为 I420 (全部 Y, 然后 U, 然后 V)
     *
     * @return 写入的字节数, 格式不对或数组太小时返回 -1
     */
    public static int imageToYuvBytes(Image image, byte[] out) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: 1280x720 needs 1280*720*3/2 = 1,382,400 bytes. Integer division rounds odd
        // sizes down.
        if (image.getFormat() != ImageFormat.YUV_420_888 || out.length < width * height * 3 / 2) {
            return -1;
        }
        Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            int planeWidth = i == 0 ? width : width / 2;
            int planeHeight = i == 0 ? height : height / 2;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    // An absolute get ignores the buffer position and honours both strides. With
                    // pixel stride 2, as in interleaved chroma, every other byte is taken, and row
                    // padding past planeWidth is skipped.
                    out[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        // The count is width*height plus two quarter planes, which can be less than out.length.
        return offset;
    }

    /**
     * 位图像素, 每像素 4 字节
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // Sized by getByteCount, so copyPixelsToBuffer fits exactly. The bytes keep the bitmap's
        // in-memory layout, row padding included.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
