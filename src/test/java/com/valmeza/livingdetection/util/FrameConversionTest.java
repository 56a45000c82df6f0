/*
 * Tests three camera-frame conversions. ImageUtils.imageToYuvBytes packs a YUV_420_888 Image into
 * a flat planar buffer, YuvConverter.yuvToBitmap turns YUV bytes into RGB pixels, and
 * VideoRecorder encodes a frame to H.264 that jcodec decodes again so the rotation can be checked.
 * The image and plane helpers build a fixed 4×2 Image from hand-made planes, so every stride and
 * buffer offset is under the test's control.
 */
package com.valmeza.livingdetection.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameConversionTest {

    /**
     * Builds an Image of the given format that is always 4 wide and 2 tall, with zero timestamp
     * and transform. Planes are returned exactly as passed, so the caller decides their layout.
     */
    private static Image image(int format, Image.Plane... planes) {
        return new Image() {
            public int getFormat() {
                return format;
            }

            public int getWidth() {
                return 4;
            }

            public int getHeight() {
                return 2;
            }

            public long getTimestamp() {
                return 0;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            public Plane[] getPlanes() {
                return planes;
            }

            public void close() {
            }
        };
    }

    /**
     * Reports fixed strides and hands back the given buffer with whatever position and limit the
     * caller left on it.
     */
    private static Image.Plane plane(int rowStride, int pixelStride, ByteBuffer buffer) {
        return new Image.Plane() {
            public int getRowStride() {
                return rowStride;
            }

            public int getPixelStride() {
                return pixelStride;
            }

            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Test
    public void imageToYuvBytesMindsStridesAndRejectsOtherFormatsAndShortArrays() {
        // Luma rows are 6 bytes apart but only 4 pixels wide, so the two zero padding bytes per
        // row must be skipped. The expected Y run is 1 to 8.
        ByteBuffer luma = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0});
        byte[] chroma = {10, 20, 11, 21};
        // U and V share one backing array interleaved as 10,20,11,21 with pixel stride 2. V is a
        // slice starting one byte in, so U reads 10,11 and V reads 20,21.
        Image.Plane[] planes = {plane(6, 1, luma), plane(4, 2, ByteBuffer.wrap(chroma)), plane(4, 2, ByteBuffer.wrap(chroma, 1, 3).slice())};
        byte[] out = new byte[12];
        // A 4×2 frame needs 8 Y bytes plus 2 U and 2 V, which is 12. Output is planar: all Y, then
        // all U, then all V.
        assertEquals(12, ImageUtils.imageToYuvBytes(image(ImageFormat.YUV_420_888, planes), out));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21}, out);
        // An array one byte short of 12 gives -1 rather than partial output.
        assertEquals(-1, ImageUtils.imageToYuvBytes(image(ImageFormat.YUV_420_888, planes), new byte[11]));
        // Any format other than YUV_420_888 is refused with -1, even when the planes are valid.
        assertEquals(-1, ImageUtils.imageToYuvBytes(image(ImageFormat.NV21, planes), out));
    }

    @Test
    public void yuvToBitmapUsesBt601() {
        // Y=81, U=90, V=240 under BT.601 limited range gives R = 1.164·65 + 1.596·112 ≈ 254.4,
        // which rounds to 254. G ≈ -0.5 and B ≈ -1 both clamp to 0.
        Bitmap red = new YuvConverter(null).yuvToBitmap(new byte[]{81, 81, 81, 81, 90, (byte) 240}, 2, 2);
        assertEquals(Color.rgb(254, 0, 0), red.getPixel(1, 1));
        // Y=235 with neutral chroma 128 is the top of the limited range: 1.164·219 ≈ 255 on every
        // channel.
        Bitmap white = new YuvConverter(null).yuvToBitmap(new byte[]{(byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128}, 2, 2);
        assertEquals(Color.WHITE, white.getPixel(0, 0));
        // Four pixels give 16 bytes, so bitmapToBytes yields 4 bytes per pixel.
        assertEquals(16, ImageUtils.bitmapToBytes(white).length);
    }

    @Test
    public void videoRecorderTurnsFramesAsTheDetectionDoes() {
        // A 32×16 frame holds 512 luma bytes and 256 chroma bytes, with all chroma left at neutral
        // 128.
        byte[] frame = new byte[32 * 16 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 32 * 16; i++) {
            // Luma rises with the column as x·8, from 0 in column 0 to 248 in column 31, and is
            // the same on every row.
            frame[i] = (byte) (i % 32 * 8);
        }
        // Camera 1 and one other value are both run, since any camera other than 1 takes the
        // opposite turn.
        for (int camera : new int[]{1, 0}) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            VideoRecorder recorder = new VideoRecorder(32, 16);
            // All encoded output goes into one stream so it can be decoded as a whole frame.
            recorder.setCallback(stream::writeBytes);
            recorder.encodeFrame(frame, camera);
            // The frame is expected turned a quarter: 32×16 decodes as 16 wide and 32 tall. The
            // Picture passed in only supplies buffers of that shape.
            Picture picture = new H264Decoder().decodeFrame(ByteBuffer.wrap(stream.toByteArray()), Picture.create(16, 32, ColorSpace.YUV420J).getData());
            assertEquals(16, picture.getWidth());
            assertEquals(32, picture.getHeight());
            // Plane 0 is luma with 16 bytes per row, so index 31·16 is the first pixel of the last
            // row.
            byte[] decoded = picture.getPlaneData(0);
            // Camera "1" turns by -90 degrees, so the brightest column ends at the top; other cameras turn by 90.
            assertTrue((decoded[0] > decoded[31 * 16]) == (camera == 1));
        }
    }
}
