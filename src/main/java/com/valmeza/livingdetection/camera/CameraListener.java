/*
 * Callbacks from CameraController. ColorDetectTask calls onDetectResult and then onPreviewFrame
 * from the thread that runs it, which need not be the main thread.
 */
package com.valmeza.livingdetection.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraDevice;
import android.util.Size;

import com.valmeza.livingdetection.jni.LDTResult;

/**
 * CameraController 的回调
 */
public interface CameraListener {
    /**
     * For the tests' 270-degree front sensor at ROTATION_0, displayOrientation arrives as 90.
     */
    void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    void onCameraClosed();

    void onCameraError(Exception e);

    void onDetectResult(LDTResult result);

    void onPreviewFrame(Bitmap bitmap);
}
