/*
 * Runs a Camera2 camera into a TextureView preview and a YUV_420_888 ImageReader, then sends each
 * frame to liveness detection and, when enabled, to an H.264 recorder. A Builder collects the
 * settings. start2 starts a background HandlerThread and opens the camera once the texture is
 * available. The device state callback builds the capture session, whose repeating request
 * delivers frames to imageAvailableListener on the background handler. Each frame becomes a
 * rotated bitmap that goes to a ColorDetectTask while detecting, or otherwise to
 * EsLivingDetection.startDetect, on frameExecutor, with results sent through CameraListener. A
 * one-permit semaphore orders opening against closing, and the first result reaching 100 turns the
 * raw .h264 file into an MP4.
 */
package com.valmeza.livingdetection.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Trace;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.app.ActivityCompat;

import com.coremedia.iso.boxes.Container;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.EsVideoManager;
import com.valmeza.livingdetection.bean.ColorDetectTask;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.ImageUtils;
import com.valmeza.livingdetection.util.VideoRecorder;
import com.valmeza.livingdetection.util.YuvConverter;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// 摄像头管理
public class CameraController implements VideoRecorder.RecorderCallback {
    private Context context;
    private TextureView textureView;
    /**
     * Tried first by configCameras; cameraId below holds the id that was actually configured and
     * opened.
     */
    private String configuredCameraId; //根据它来配置cameraId
    private CameraListener listener;
    /**
     * A Surface.ROTATION_* value, read by computeRotation and configureTransform.
     */
    private int displayRotation;
    private Point previewViewSize;
    private Point preferredSize;
    private boolean mirrored;

    private String cameraId;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Two-image YUV reader sized to previewSize; created in configCamera and closed in
     * closeCamera.
     */
    private ImageReader imageReader;
    private Paint paint;
    private YuvConverter yuvConverter;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Cleared by openCamera and set by stop or setDetectionDone; once true, frames are neither
     * encoded nor submitted for detection.
     */
    private boolean detectionDone = false;

    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs all per-frame detection work; its active count is what the frame listener compares with
     * maxActiveTasks.
     */
    private ExecutorService frameExecutor = Executors.newCachedThreadPool();

    /**
     * A frame is dropped when the pool already reports more than this many active tasks.
     */
    private int maxActiveTasks = 5;
    private long lastFrameTime = 0;
    private long skipFrames = 0;
    /**
     * Running average where each new gap gets half the weight, e.g. an average of 40 ms and a new
     * gap of 60 ms give 50 ms.
     */
    private long averageFrameInterval = 0;

    /**
     * Chooses the frame path: true sends sampled frames to ColorDetectTask, false sends every
     * frame to the native startDetect call.
     */
    private boolean detecting = false;
    private long detectStartTime = 0;
    /**
     * Time at which the next detectCount step is due; 0 means not yet set since startDetect.
     */
    private long nextDetectTime = 0;
    private int detectCount = 0;
    private boolean recordingPaused = false;
    /**
     * Created in createCaptureSession only when recording is enabled, with this controller as its
     * callback for encoded data.
     */
    VideoRecorder videoRecorder;
    /**
     * Target of the raw .h264 data; stays null when the file could not be opened.
     */
    FileOutputStream videoOutputStream;


    /**
     * Collects construction settings; only the TextureView is required, and a missing size or
     * listener is only logged.
     */
    public static final class Builder {
        private Context context;
        private TextureView textureView;
        private String cameraId;
        private CameraListener listener;
        private Point previewViewSize;
        private int displayRotation;
        private Point preferredSize;
        private boolean mirrored;


        public Builder setTextureView(TextureView textureView) {
            this.textureView = textureView;
            return this;
        }


        public Builder setPreviewViewSize(Point previewViewSize) {
            this.previewViewSize = previewViewSize;
            return this;
        }

        public Builder setDisplayRotation(int displayRotation) {
            this.displayRotation = displayRotation;
            return this;
        }

        public Builder setCameraId(String cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder setListener(CameraListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Throws when no TextureView is set; a null previewViewSize makes chooseBestSize take the
         * aspect ratio of the largest size.
         */
        public CameraController build2() {
            if (previewViewSize == null) {
                MyLog.error("previewViewSize is null, now use default previewSize");
            }
            if (listener == null) {
                MyLog.error("cameraListener is null, callback will not be called");
            }
            if (textureView == null) {
                throw new RuntimeException("you must preview on a textureView or a surfaceView");
            }
            return new CameraController(this);
        }
    }

    /**
     * Copies the Builder values; mirroring flips the preview horizontally by setting the view's X
     * scale to -1.
     */
    private CameraController(Builder builder) {
        textureView = builder.textureView;
        configuredCameraId = builder.cameraId;
        listener = builder.listener;
        displayRotation = builder.displayRotation;
        previewViewSize = builder.previewViewSize;
        preferredSize = builder.preferredSize;
        mirrored = builder.mirrored;
        context = builder.context;
        yuvConverter = new YuvConverter(context);
        if (mirrored) {
            textureView.setScaleX(-1);
        }
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
    }


    /**
     * Matches the name against every camera id, ignoring case, and returns false on a null id list
     * or a CameraAccessException, which is only printed.
     */
    public static boolean isCameraAvailable(Context context, String name) {
        boolean result = false;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList == null) {
                MyLog.error("cameraIdList == null");
                return false;
            }
            for (String cameraID : cameraIdList) {
                if (cameraID.compareToIgnoreCase(name) == 0) {
                    result = true;
                    MyLog.info("match camreaID : " + name);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a Surface.ROTATION_* value to degrees, keeping 90 times the value for anything else,
     * and combines it with sensorOrientation, so configCamera must run first. For ids "0" and "1"
     * the result is (360 - (sensor + degrees) % 360) % 360: sensor 90 at ROTATION_0 gives 270, and
     * sensor 270 at ROTATION_90 gives 0. Other ids use (sensor - degrees + 360) % 360, so sensor
     * 90 at ROTATION_90 gives 0.
     */
    private int computeRotation(int rotation, String cameraId) {
        int degrees = 90 * rotation;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if ("1".equals(cameraId) || "0".equals(cameraId)) {
            degrees = 360 - ((sensorOrientation + degrees) % 360);
            degrees = degrees % 360;
            return degrees;
        } else {
            return (sensorOrientation - degrees + 360) % 360;
        }
    }


    /**
     * Sorts sizes from largest width down and returns an exact preferredSize match if one is met.
     * Otherwise it keeps the smallest-area size whose sides both lie in 640..2048. With 1920x1080,
     * 1280x720 and 640x480, it picks 1280x720, because 640x480 has a side under 640.
     */
    private Size chooseBestSize(List<Size> outputSizes) {
        Size[] sizes = outputSizes.toArray(new Size[0]);
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size o1, Size o2) {
                return compareSizes(o1, o2);
            }

            // 宽度大的排在前面，宽度相同时高度大的排在前面
            public int compareSizes(Size sizeOne, Size sizeTwo) {
                // Wider sizes come first; at equal width the taller one comes first.
                if (sizeOne.getWidth() > sizeTwo.getWidth())
                    return -1;
                else if (sizeOne.getWidth() == sizeTwo.getWidth())
                    return sizeOne.getHeight() <= sizeTwo.getHeight() ? 1 : -1;
                else
                    return 1;

            }
        });

        List<Size> sortedSizes = Arrays.asList(sizes);

        float previewRatio = previewViewSize != null
                ? (float) previewViewSize.x / previewViewSize.y
                : (float) sizes[0].getWidth() / sizes[0].getHeight();
        boolean previewRatioWidthIsLarger = previewRatio > 1;

        Size optionSize = null;
        for (Size size : sortedSizes) {
            if (preferredSize != null &&
                    preferredSize.x == size.getWidth() &&
                    preferredSize.y == size.getHeight()) {
                return size;
            }
            // Both sides must be between 640 and 2048 inclusive to count as a candidate.
            if (size.getWidth() <= 2048 && size.getHeight() <= 2048 && size.getWidth() >= 640 && size.getHeight() >= 640) {
                // 找出宽高都最接近且最小的一个
                if (optionSize == null || Math.abs(size.getHeight() * size.getWidth()) < Math.abs(optionSize.getHeight() * optionSize.getWidth())) {
                    optionSize = size;
                }
            }
        }
        MyLog.debug("bestSize:" + optionSize.getWidth() + "," + optionSize.getHeight());
        return optionSize;
    }


    /**
     * Synchronized and a no-op while a device is open; otherwise it needs the background thread
     * before opening, since configCamera and openCamera post their callbacks to backgroundHandler.
     */
    public synchronized void start2() {
        if (cameraDevice != null) {
            return;
        }
        // closeCamera shut the executors down, so a start after stop makes new ones.
        if (frameExecutor.isShutdown()) {
            singleExecutor = Executors.newSingleThreadExecutor();
            frameExecutor = Executors.newCachedThreadPool();
        }
        startBackgroundThread();
        // If the surface is not ready yet, onSurfaceTextureAvailable calls openCamera later.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Returns at once and does the work on the disk I/O executor. The task does nothing when no
     * device is open, marks detection done so frames stop being handled, and closes the camera
     * before quitting the thread that serves its callbacks.
     */
    public synchronized void stop() {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                if (cameraDevice == null) {
                    return;
                }
                detectionDone = true;
                closeCamera();
                stopBackgroundThread();
            }
        });
    }

    /**
     * Returns as soon as the configured id yields a stream map; otherwise it takes the first id in
     * the system list that does. A NullPointerException goes to onCameraError, but a
     * CameraAccessException is only printed.
     */
    private void configCameras(CameraManager cameraManager) {
        try {
            if (configCamera(cameraManager, configuredCameraId)) {
                MyLog.warn("configCameraParams failed，cameraID: " + configuredCameraId);
                return;
            }
            String[] cameraIdList = cameraManager.getCameraIdList();

            for (String id : cameraIdList) {
                if (configCamera(cameraManager, id)) {
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            if (listener != null) {
                listener.onCameraError(e);
            }
        }

    }


    /**
     * Returns false only when the camera has no stream configuration map. Otherwise it sets
     * previewSize from the SurfaceTexture output sizes, builds the reader whose frames reach
     * imageAvailableListener, stores the sensor orientation and records the id.
     */
    private boolean configCamera(CameraManager manager, String cameraId) throws CameraAccessException {
        CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return false;
        }

        List<Size> sizeList = new ArrayList<>(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));

        previewSize = chooseBestSize(sizeList);
        // 使用YUV_420_888格式
        imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

        sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.cameraId = cameraId;
        return true;
    }

    /**
     * Clears detectionDone so frames are handled again after a restart, configures the camera,
     * applies the view transform for the new previewSize, then takes the open permit and asks the
     * system to open the device. Any failure goes to onCameraError when a listener is set.
     */
    private void openCamera() {
        detectionDone = false;
        CameraManager cameraManager;
        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            configCameras(cameraManager);
            configureTransform(textureView.getWidth(), textureView.getHeight());

            // The permit is held until a CameraDevice state callback releases it, so closeCamera,
            // which also takes it, waits for an open in progress to settle. After 2.5 s the wait
            // gives up and the timeout goes to onCameraError. An open that fails before any
            // callback gives the permit back at once.
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // The permit is already held here, so it is given back before returning on a missing
            // CAMERA permission.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraOpenLock.release();
                listener.onCameraError(new Exception("没有获得相机授权"));
                return;
            }
            MyLog.debug("calling openCamera");
            try {
                // On success the permit stays taken until onOpened, onDisconnected or onError
                // releases it.
                cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (Exception e) {
                cameraOpenLock.release();
                throw e;
            }
            MyLog.debug("openCamera called");
        } catch (Exception e) {
            if (listener != null) {
                listener.onCameraError(e);
            }
        }

    }

    /**
     * Each callback first releases the permit taken in openCamera. onOpened must store the device
     * before createCaptureSession, which reads it. onDisconnected and onError close the device and
     * clear the field.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            cameraOpenLock.release();
            cameraDevice = device;
            createCaptureSession();
            if (listener != null) {
                // Reports the device, the chosen preview size, and the rotation computed from the
                // display rotation and sensor orientation.
                listener.onCameraOpened(device, cameraId, previewSize, computeRotation(displayRotation, cameraId), mirrored);
            }

        }

        @Override
        public void onDisconnected(CameraDevice device) {
            cameraOpenLock.release();
            device.close();
            cameraDevice = null;
            if (listener != null) {
                listener.onCameraClosed();
            }
        }

        @Override
        public void onError(CameraDevice device, int error) {
            cameraOpenLock.release();
            device.close();
            cameraDevice = null;
            if (listener != null) {
                // The camera error code is put in the message text.
                listener.onCameraError(new Exception("打开摄像头时发生异常，请检查摄像头是否可用, " + "状态码为：" + error));
            }
        }

    };

    /**
     * One permit is shared by opening and closing. openCamera takes it, and onOpened,
     * onDisconnected and onError each give it back, as does openCamera when it fails.
     */
    private Semaphore cameraOpenLock = new Semaphore(1);

    /**
     * Blocks on the permit, unlike the 2.5 s try in openCamera, so it waits for a pending open to
     * settle. It closes the session before the device, tells the listener, closes the reader and
     * stops both executors. The permit is released in finally.
     */
    private void closeCamera() {
        try {
            cameraOpenLock.acquire();

            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != listener) {
                listener.onCameraClosed();
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
            // No frame work runs after this until start2 makes new executors.
            singleExecutor.shutdownNow();
            frameExecutor.shutdownNow();

            MyLog.debug("关闭摄像头回调");
        } catch (InterruptedException e) {
            if (listener != null) {
                listener.onCameraError(e);
            }
        } finally {
            cameraOpenLock.release();
        }
    }

    /**
     * Every camera state, session and image callback runs on this thread's looper through
     * backgroundHandler.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
// This makes looper to process the messages
        backgroundThread.start();

        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets already queued messages run, and join waits for the thread to end; the
     * fields are cleared only when join is not interrupted.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * onConfigured returns without starting capture when the device was closed while the session
     * was being set up. Otherwise it keeps the session and starts the repeating preview request
     * built in createCaptureSession; the per-capture callbacks only log.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            MyLog.debug("CameraCaptureSession.StateCallback.onConfigured");
            if (cameraDevice == null) {
                //already closed
                return;
            }

            captureSession = session;

            try {

                captureSession.setRepeatingRequest(
                        captureRequestBuilder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                                super.onCaptureStarted(session, request, timestamp, frameNumber);
                            }

                            @Override
                            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                                super.onCaptureProgressed(session, request, partialResult);
                                MyLog.debug("onCaptureProgressed");
                            }

                            @Override
                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                            }

                            @Override
                            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                                super.onCaptureFailed(session, request, failure);
                                MyLog.debug("onCaptureStarted : " + failure.getReason());
                            }

                            @Override
                            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                                MyLog.debug("onCaptureSequenceCompleted");
                            }

                            @Override
                            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                                super.onCaptureSequenceAborted(session, sequenceId);
                                MyLog.debug("onCaptureSequenceAborted");
                            }

                            @Override
                            public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
                                super.onCaptureBufferLost(session, request, target, frameNumber);
                                MyLog.info("onCaptureBufferLost");
                            }


                        },
                        backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // A failed session setup reaches the listener as an error; no retry is made.
            if (listener != null) {
                listener.onCameraError(new Exception("configureFailed"));
            }
        }
    };

    /**
     * Sizes the texture buffer to previewSize so the preview and the reader share one resolution.
     * It builds a continuous-autofocus preview request aimed at both surfaces and opens a session
     * on them. When recording is on, it may first delete earlier videos, then creates the
     * VideoRecorder and the .h264 output stream for the current token.
     */
    private void createCaptureSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;

            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            captureRequestBuilder.addTarget(previewSurface);
            // The reader surface must be both a request target and a session surface, or no frames
            // reach imageAvailableListener.
            captureRequestBuilder.addTarget(imageReader.getSurface());
            List<Surface> surfaces = new ArrayList<>();
            if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                if (EsLivingDetectionManager.s_isDeleteVideoInNextAuth) {
                    EsVideoManager.RemoveAllLDTVideo(context);
                }
                videoRecorder = new VideoRecorder(previewSize.getWidth(), previewSize.getHeight());
                videoRecorder.setCallback(this);
                File destFile = new File(EsVideoManager.getLivingDetectVideoPath(context, EsLivingDetectionManager._token, "h264"));
                try {
                    // If this fails, videoOutputStream stays null and writeFrame drops the encoded
                    // data.
                    videoOutputStream = new FileOutputStream(destFile);
                } catch (Exception err) {
                    MyLog.error("创建文件输出流失败");
                }
            }
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());
            cameraDevice.createCaptureSession(surfaces,
                    sessionStateCallback
                    , backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the camera when the surface appears, redoes the transform on a size change, and
     * returns true on destroy so the view releases the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Read from SENSOR_ORIENTATION in configCamera and used only by computeRotation.
     */
    private int sensorOrientation;

    /**
     * TextureView 坐标变换
     * <p>
     * 在未旋转的情况下，相机始终以竖向模式输出画面
     * 所以如果应用本身是横竖屏切换的，那么宽高比会反过来(相机的宽对应预览控件的高，相机的高对应预览控件的宽)。
     * 为了保证画面不变形，这里通过变换矩阵的方式，使得显示的图像尺寸刚好填满控件。
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Size changes can arrive before configCamera has chosen previewSize; then nothing is
        // changed.
        if (null == textureView || null == previewSize) {
            return;
        }

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because the buffer is laid out in sensor orientation.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == displayRotation
                || Surface.ROTATION_270 == displayRotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Scales so the buffer covers the view, e.g. a 1920x1080 view over a 1280x720 preview
            // gives max(1080/720, 1920/1280) = 1.5.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90, because Java's %
            // keeps the sign.
            matrix.postRotate(90 * (displayRotation - 2) % 360, centerX, centerY);
        } else if (Surface.ROTATION_180 == displayRotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }


    /**
     * Runs on the background handler for each frame the reader delivers. acquireLatestImage skips
     * older queued frames, and every early return closes the image so the two-image reader is not
     * exhausted.
     */
    private final ImageReader.OnImageAvailableListener
            imageAvailableListener = reader -> {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }

        if (recordingPaused) {
            image.close();
            return;
        }
        // The gap since the previous frame feeds the running average that skipFrames uses.
        long delay = System.currentTimeMillis() - lastFrameTime;

        lastFrameTime = System.currentTimeMillis();
        averageFrameInterval = averageFrameInterval == 0 ? delay : (averageFrameInterval + delay) / 2;

        // Sized for YUV 4:2:0 at 12 bits per pixel, e.g. 1280x720 needs 1,382,400 bytes.
        byte[] bytes = new byte[image.getHeight() * image.getWidth() * 3 / 2];
        if (ImageUtils.imageToYuvBytes(image, bytes) == -1) {
            image.close();
            return;
        }

        // Recording gets the frame before the busy check below, so frames dropped from detection
        // are still encoded; the second argument is 1 for camera id "1" and 0 otherwise.
        if (EsLivingDetectionManager.s_isOpenVideoRecorder && !detectionDone) {
            if (EsLivingDetectionManager.cameraID.equals("1")) {
                videoRecorder.encodeFrame(bytes, 1);
            } else {
                videoRecorder.encodeFrame(bytes, 0);
            }
        }

        Bitmap rgbFrameBitmap = yuvConverter.yuvToBitmap(bytes, image.getWidth(), image.getHeight());
        Matrix matrix = new Matrix();
        // Uses the manager's global camera id, not this controller's cameraId, to turn the bitmap
        // upright: -90 degrees for "1" and 90 for any other id.
        if (EsLivingDetectionManager.cameraID.equals("1")) {
            matrix.postRotate(-90);
        } else {
            matrix.postRotate(90);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(rgbFrameBitmap, 0, 0, rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight(), matrix, true);
        // Checked after conversion, so a busy pool or finished detection only drops the detection
        // work.
        if (((ThreadPoolExecutor) frameExecutor).getActiveCount() > maxActiveTasks || detectionDone) {
            image.close();
            return;
        }

        Trace.beginSection("imageAvailable");

        byte[] data = ImageUtils.bitmapToBytes(rotatedBitmap);
        image.close();
        if (recordingPaused) {
            image.close();
            return;
        }

        // Nothing is submitted in the first 70 ms after startDetect. After that every frame is
        // submitted with the current detectCount. Each pending skip pushes nextDetectTime back by
        // one average frame interval, and the count rises by one each time the clock is at least
        // 250 ms past nextDetectTime. Example: started at 0 and a frame at 400 gives
        // nextDetectTime 70 and overTime 330, so count becomes 1 and nextDetectTime 320; a frame
        // at 450 is then 130 ms over, and nothing changes.
        if (detecting) {
            long currentTime = System.currentTimeMillis();
            long delayFromDetectStart = currentTime - detectStartTime;
            if (delayFromDetectStart >= 70) {
                nextDetectTime = nextDetectTime == 0 ? detectStartTime + 70 : nextDetectTime;
                if (skipFrames != 0) {
                    skipFrames--;
                    nextDetectTime += averageFrameInterval;
                }
                long overTime = System.currentTimeMillis() - nextDetectTime;
                if (overTime >= 250) {
                    detectCount++;
                    nextDetectTime += 250;
                }
                // 将采样来的图片提交到专门的处理线程
                ColorDetectTask runnable = new ColorDetectTask(context, data, rotatedBitmap, detectCount, listener, this);
                frameExecutor.submit(runnable);

            }
        } else {
            // Outside detecting mode every accepted frame goes to the native detector with the
            // current token, the rotated bitmap's size and -1 as the last argument.
            frameExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    LDTResult result = EsLivingDetection.startDetect(context,
                            EsLivingDetectionManager._token,
                            data,
                            rotatedBitmap.getWidth(),
                            rotatedBitmap.getHeight(),
                            -1);
                    if (result.process >= 100) {
                        // Of frames that finish together only the first goes on.
                        if (setDetectionDone(true)) {
                            return;
                        }
                        // With recording on, the listener first gets a 98 "saving video" result,
                        // then the MP4 is built on this worker thread before the preview frame is
                        // sent.
                        if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                            LDTResult interimResult = new LDTResult(98, "保存视频中", "");
                            listener.onDetectResult(interimResult);
                            finishRecording();
                        }
                        listener.onPreviewFrame(rotatedBitmap);
                    }
                    // Every frame's result reaches the listener, including results below 100.
                    listener.onDetectResult(result);
                    listener.onPreviewFrame(rotatedBitmap);
                }
            });
        }
    };

    /**
     * Resets all sampling state and unpauses, so the 70 ms start delay and detectCount start again
     * from zero.
     */
    public void startDetect() {
        detecting = true;
        detectStartTime = System.currentTimeMillis();
        detectCount = 0;
        nextDetectTime = 0;
        skipFrames = 0;
        averageFrameInterval = 0;
        recordingPaused = false;
    }

    /**
     * Frames go back to the native startDetect path on the next delivery.
     */
    public void stopDetect() {
        detecting = false;
    }

    /**
     * Frames are closed and dropped until resumeDetect is called.
     */
    public void pauseDetect() {
        detecting = false;
        recordingPaused = true;
    }

    /**
     * Only unpauses; detecting stays false, so frames take the native path until startDetect is
     * called again.
     */
    public void resumeDetect() {
        recordingPaused = false;
    }

    public long getAverageFrameInterval() {
        return averageFrameInterval;
    }

    /**
     * Each frame handled in detecting mode uses up one skip and pushes nextDetectTime back by one
     * average frame interval.
     */
    public void setSkipFrames(int skipFrames) {
        this.skipFrames = skipFrames;
    }

    /**
     * @return the previous value, so only one finished frame ends detection and recording
     */
    public synchronized boolean setDetectionDone(boolean done) {
        boolean wasDone = detectionDone;
        detectionDone = done;
        return wasDone;
    }

    /**
     * Closes the .h264 stream and reads the same file back as an H.264 track. mp4parser then
     * builds an MP4 that is written to the same token's .mp4 path, and the raw file is deleted.
     * Any failure is only logged, which leaves the .h264 file in place.
     */
    public void finishRecording() {
        try {
            videoOutputStream.close();
            Log.e("stopRecorder", "获取视频保存路径");
            String fileH264 = EsVideoManager.getLivingDetectVideoPath(context, EsLivingDetectionManager._token, "h264");
            File h264File = new File(fileH264);
            if (!h264File.exists()) {
                throw new FileNotFoundException("指定视频文件不存在，录制失败");
            }
            FileInputStream fis = new FileInputStream(h264File);
            DataSource h264Source = new FileDataSourceImpl(fis.getChannel());
            H264TrackImpl h264Track = new H264TrackImpl(h264Source);
            Movie movie = new Movie();
            movie.addTrack(h264Track);
            Container mp4file = new DefaultMp4Builder().build(movie);

            String fileMp4 = EsVideoManager.getLivingDetectVideoPath(context, EsLivingDetectionManager._token, "mp4");
            FileOutputStream mp4OutputStream = new FileOutputStream(new File(fileMp4));
            FileChannel fc = mp4OutputStream.getChannel();
            mp4file.writeContainer(fc);
            fc.close();
            h264Source.close();
            h264File.delete();
        } catch (Exception err) {
            Log.e("videoRecorder", "文件编码发生异常" + err.getMessage());
        }
    }

    /**
     * VideoRecorder calls this with each encoded chunk, which is appended unchanged to the .h264
     * stream; a write error is only printed.
     */
    @Override
    public void writeFrame(byte[] yuvData) {
        // No stream when the .h264 file could not be created: the frame is not kept.
        if (videoOutputStream == null) {
            return;
        }
        try {
            videoOutputStream.write(yuvData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
