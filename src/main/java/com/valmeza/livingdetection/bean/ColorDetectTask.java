/*
 * Analyses one frame with EsLivingDetection.startDetect for the given colour step and reports to
 * the listener from whatever thread runs it. The controller is shared by all tasks: its
 * setDetectionDone flag decides which finishing frame reports, and finishRecording is called
 * before the final result is sent.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;
import android.graphics.Bitmap;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.camera.CameraController;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;

/**
 * 炫彩检测任务: 对一帧做第 step 步的活体检测, 结果交给监听者
 */
public class ColorDetectTask implements Runnable {
    private final Context context;
    private final byte[] data;
    private final Bitmap bitmap;
    private final int step;
    private final CameraListener listener;
    private final CameraController controller;

    public ColorDetectTask(Context context, byte[] data, Bitmap bitmap, int step, CameraListener listener, CameraController controller) {
        this.context = context;
        this.data = data;
        this.bitmap = bitmap;
        this.step = step;
        this.listener = listener;
        this.controller = controller;
    }

    @Override
    public void run() {
        // The bitmap supplies only the width and height for data. _token is read when the task
        // runs, not when it is built.
        LDTResult result = EsLivingDetection.startDetect(context, EsLivingDetectionManager._token, data, bitmap.getWidth(), bitmap.getHeight(), step);
        // 检测完成: 停止提交新帧, 录像时先发 98 再合成视频; 同时完成的帧只有第一帧继续
        if (result.process >= 100) {
            // A true return ends this task silently, with neither a result nor a preview. The
            // two-frame test expects exactly one 98 and one 100.
            if (controller.setDetectionDone(true)) {
                return;
            }
            if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                listener.onDetectResult(new LDTResult(98, "保存视频中", ""));
                controller.finishRecording();
            }
        }
        // On a finishing frame with recording on, this 100 comes only after finishRecording has
        // returned, right after the 98.
        listener.onDetectResult(result);
        listener.onPreviewFrame(bitmap);
    }
}
