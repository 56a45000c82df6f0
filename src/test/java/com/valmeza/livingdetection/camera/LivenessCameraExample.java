/*
 * Serves both as a runnable walkthrough and as the helpers that CameraControllerTest imports. A
 * frame is injected in three steps: feed stores three plane buffers in ShadowCameraFrame.next and
 * posts a canvas to the controller's ImageReader surface; the shadow reader then creates an image
 * whose planes ShadowCameraFrame builds from next, releasing taken; feed waits on taken.
 * PrintingListener turns every callback into a string in events and releases done on completion or
 * close, which callers poll, so nothing here depends on which thread a callback uses.
 */
package com.valmeza.livingdetection.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.EsVideoManager;
import com.valmeza.livingdetection.jni.LDTResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The caller's and the camera's part: registers a front camera, builds and starts the controller on
 * a TextureView, and delivers YUV frames as the camera would (the reader posts each one to the
 * controller), first flat ones, then textured ones during colour-step detection with recording on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, LivenessCameraExample.ShadowCameraFrame.class})
public class LivenessCameraExample {
    // Sensor frame size, landscape. The preview view is given as HEIGHT x WIDTH, which is
    // portrait.
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerCamera(Manifest.permission.CAMERA);
        // The token names this run's video files.
        EsLivingDetectionManager._token = "example-" + System.currentTimeMillis();
        EsLivingDetectionManager.s_isOpenVideoRecorder = true;
        // Recording is on, and earlier videos are removed when the controller opens.
        EsLivingDetectionManager.s_isDeleteVideoInNextAuth = true;
        PrintingListener listener = new PrintingListener();
        CameraController controller = open(listener);
        // Three flat frames before startDetect; their results carry step -1.
        for (int i = 0; i < 3; i++) {
            feed(controller, false);
        }
        Thread.sleep(500);
        controller.startDetect();
        // Feeds a textured frame each time 300 ms pass without a permit; the permit comes with a
        // 100 result.
        while (!listener.done.tryAcquire(300, TimeUnit.MILLISECONDS)) {
            feed(controller, true);
        }
        File mp4 = new File(EsVideoManager.getLivingDetectVideoPath(app, EsLivingDetectionManager._token, "mp4"));
        // Reads the muxed mp4: the first track's handler type (vide for video) and its sample
        // count, one sample per encoded frame, plus whether a .h264 file is left.
        try (IsoFile iso = new IsoFile(mp4.getPath())) {
            TrackBox track = iso.getMovieBox().getBoxes(TrackBox.class).get(0);
            System.out.println("video: " + mp4 + ", " + mp4.length() + " bytes, track " + track.getMediaBox().getHandlerBox().getHandlerType()
                    + " with " + track.getSampleTableBox().getSampleSizeBox().getSampleCount() + " frames; .h264 left: "
                    + new File(EsVideoManager.getLivingDetectVideoPath(app, EsLivingDetectionManager._token, "h264")).exists());
        }
        controller.stop();
        // Waits up to 2 s for onCameraClosed.
        listener.done.tryAcquire(2, TimeUnit.SECONDS);

        // With permission denied, the new controller reports the error through a fresh listener.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        open(new PrintingListener());
        // Prints true for the registered "1" and false for "7".
        System.out.println("isCameraAvailable 1: " + CameraController.isCameraAvailable(app, "1") + ", 7: " + CameraController.isCameraAvailable(app, "7"));
    }

    /**
     * The device's part: front camera "1" with a 270 degree sensor, and the permission given.
     */
    static void registerCamera(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Paired with ROTATION_0, the tests expect this sensor to give rotation 90.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // PRIVATE and YUV_420_888 both offer 1280x720 and 640x480, so whichever format the
        // controller asks about lists the same sizes.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(WIDTH, HEIGHT)).addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        // Registers the characteristics under id "1", the id the controller is built with.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", characteristics);
        // Only the permissions passed in are granted.
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * The caller's part: builds and starts the controller, then the view system reports the surface;
     * waits for the first callback.
     */
    static CameraController open(PrintingListener listener) throws InterruptedException {
        // A set-up Activity supplies the Context and the window that hosts the TextureView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView textureView = new TextureView(activity);
        activity.setContentView(textureView);
        // The view size is portrait while the camera sizes are landscape; camera id "1" matches
        // the one registered.
        CameraController controller = new CameraController.Builder().setContext(activity).setTextureView(textureView)
                .setCameraId("1").setListener(listener).setPreviewViewSize(new Point(HEIGHT, WIDTH))
                .setDisplayRotation(Surface.ROTATION_0).build2();
        // start2 comes before the surface exists. The controller must already have put a
        // SurfaceTextureListener on the view, because that listener is called directly below.
        controller.start2();
        SurfaceTexture surfaceTexture = new SurfaceTexture(false);
        textureView.setSurfaceTexture(surfaceTexture);
        // Reports the surface as the view system would, with the portrait size.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, HEIGHT, WIDTH);
        // Returns after the first callback, opened or error, or after 5 s without one.
        listener.waitFor(1);
        return controller;
    }

    /**
     * The camera's part: one YUV_420_888 frame, flat grey or a brightness gradient, with chroma
     * planes interleaved (pixel stride 2) as on most devices.
     */
    static void feed(CameraController controller, boolean textured) throws InterruptedException {
        byte[] luma = new byte[WIDTH * HEIGHT];
        for (int i = 0; textured && i < luma.length; i++) {
            // Luma rises with the column: i % WIDTH / 5 goes from 0 at the left edge to 255 at
            // column 1279, the same on every row.
            luma[i] = (byte) (i % WIDTH / 5);
        }
        byte[] chroma = new byte[WIDTH * HEIGHT / 2];
        // 128 in both chroma channels means no colour.
        Arrays.fill(chroma, (byte) 128);
        // U and V share one array, U at even bytes and V at odd ones, each read with pixel stride
        // 2; slice makes chroma[1] index 0 of the V buffer. The last V read, at row 359 and column
        // 639, is 359*1280 + 639*2 = 460,798, which fits inside its 460,799 bytes.
        ShadowCameraFrame.next = new ByteBuffer[]{ByteBuffer.wrap(luma), ByteBuffer.wrap(chroma), ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice()};
        // The reader's Surface is where the camera would deliver frames; the field is read by
        // reflection.
        Surface surface = ((ImageReader) ReflectionHelpers.getField(controller, "imageReader")).getSurface();
        // Posting an empty canvas makes the shadow reader produce an image. Its pixels do not
        // matter, because the planes come from next.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        // Waits up to 2 s for the planes to be built; the outcome is ignored.
        ShadowCameraFrame.taken.tryAcquire(2, TimeUnit.SECONDS);
    }

    /**
     * Hands the frame to the image the reader gives the controller.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowCameraFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * volatile because it is written on the test thread and read where the image builds its
         * planes.
         */
        static volatile ByteBuffer[] next;
        /**
         * One permit for each frame whose planes were built; feed takes it.
         */
        static final Semaphore taken = new Semaphore(0);
        @RealObject
        Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) {
            // The plane class is hidden, so it is loaded by name with the image's class loader.
            Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 3);
            for (int i = 0; i < 3; i++) {
                // Arguments: the owning image, row stride WIDTH, pixel stride 1 for Y and 2 for U
                // and V, and the buffer from feed. A chroma row of 640 samples spans 1280 bytes.
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, WIDTH), ClassParameter.from(int.class, i == 0 ? 1 : 2), ClassParameter.from(ByteBuffer.class, next[i])));
            }
            // Released only after the planes exist, so feed returns once the frame is built.
            taken.release();
            return planes;
        }
    }

    /**
     * Prints each callback, and keeps it for a caller that reads them back.
     */
    static class PrintingListener implements CameraListener {
        /**
         * Synchronized because callbacks arrive on camera and worker threads while the test reads
         * the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Gets a permit for each result of 100 or more and for each close; callers take permits to
         * wait.
         */
        final Semaphore done = new Semaphore(0);
        /**
         * volatile because it is set on a worker thread and read by the test.
         */
        volatile Bitmap lastFrame;

        /**
         * Waits up to 5 s until this many callbacks have come.
         */
        void waitFor(int count) throws InterruptedException {
            // 50 tries, 100 ms apart. On timeout it returns without error, so callers check events
            // themselves.
            for (int i = 0; i < 50 && events.size() < count; i++) {
                Thread.sleep(100);
            }
        }

        private void print(String event) {
            System.out.println(event);
            events.add(event);
        }

        @Override
        public void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
            // Size prints as 1280x720, and CameraControllerTest compares this line exactly.
            print("onCameraOpened: camera " + cameraId + ", preview " + previewSize + ", rotation " + displayOrientation);
        }

        @Override
        public void onCameraClosed() {
            print("onCameraClosed");
            done.release();
        }

        @Override
        public void onCameraError(Exception e) {
            print("onCameraError: " + e.getMessage());
        }

        @Override
        public void onDetectResult(LDTResult result) {
            // This form is what indexOfProcess and the step pattern in CameraControllerTest match;
            // data is shown as the step.
            print("onDetectResult: " + result.process + " " + result.message + " (step " + result.data + ")");
            // The same threshold ColorDetectTask uses for completion.
            if (result.process >= 100) {
                done.release();
            }
        }

        @Override
        public void onPreviewFrame(Bitmap bitmap) {
            // Only the latest bitmap is kept, for the orientation check.
            lastFrame = bitmap;
            print("onPreviewFrame: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
