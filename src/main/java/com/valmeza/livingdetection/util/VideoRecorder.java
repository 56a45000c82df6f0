/*
 * Each encodeFrame call rotates the three planes of an I420 frame into a JCodec Picture, encodes
 * it into one H.264 frame and hands those bytes to the callback, so writeFrame receives encoded
 * data, not YUV. setCallback must come before the first frame, because callback is used unchecked.
 * One output buffer is sized on the first frame and reused after that.
 */
package com.valmeza.livingdetection.util;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * 把 I420 帧转正后编码为 H.264 (Annex B), 每帧交给 RecorderCallback 写出
 */
public class VideoRecorder {

    public interface RecorderCallback {
        void writeFrame(byte[] yuvData);
    }

    private final int width;
    private final int height;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private RecorderCallback callback;
    private ByteBuffer buffer;

    public VideoRecorder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCallback(RecorderCallback callback) {
        this.callback = callback;
    }

    /**
     * @param camera 1 为前置摄像头, 帧旋转 -90 度, 其他旋转 90 度, 与检测时的位图一致
     */
    public synchronized void encodeFrame(byte[] i420, int camera) {
        // Width and height swap for the quarter turn: a 1280x720 input becomes a 720x1280 picture.
        // The method is synchronized so that two frames never use the encoder and the buffer at
        // the same time.
        Picture picture = Picture.create(height, width, ColorSpace.YUV420J);
        int ySize = width * height;
        rotate(i420, 0, width, height, picture.getPlaneData(0), camera);
        // The chroma planes start at ySize and at ySize + ySize/4; for 1280x720 that is 921,600
        // and 1,152,000.
        rotate(i420, ySize, width / 2, height / 2, picture.getPlaneData(1), camera);
        rotate(i420, ySize + ySize / 4, width / 2, height / 2, picture.getPlaneData(2), camera);
        if (buffer == null) {
            // Estimated from the first picture only. Later frames have the same size because width
            // and height are final.
            buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        }
        // clear resets position and limit so the encoder writes from the start, over the previous
        // frame's bytes.
        buffer.clear();
        ByteBuffer frame = encoder.encodeFrame(picture, buffer).getData();
        // Copied out because the buffer is overwritten by the next frame.
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        callback.writeFrame(bytes);
    }

    /**
     * 旋转一个 w x h 的平面到 h x w 的目标; JCodec 的平面数据是有符号的 (减 128)
     */
    private static void rotate(byte[] src, int offset, int w, int h, byte[] dst, int camera) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Camera 1 sends source (x, y) to column y, row w-1-x; any other camera sends it
                // to column h-1-y, row x. Example with w=4, h=2 and camera 1: (0,0) goes to row 3,
                // column 0, index 3*2+0 = 6.
                int dx = camera == 1 ? y : h - 1 - y;
                int dy = camera == 1 ? w - 1 - x : x;
                // & 0xff reads the byte as unsigned first: 200 becomes 72, and 0 becomes -128.
                dst[dy * h + dx] = (byte) ((src[offset + y * w + x] & 0xff) - 128);
            }
        }
    }
}
