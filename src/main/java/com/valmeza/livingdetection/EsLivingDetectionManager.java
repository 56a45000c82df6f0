package com.valmeza.livingdetection;

/**
 * 活体检测的全局设置, 由 CameraController 读取
 */
public class EsLivingDetectionManager {
    // 是否录制检测视频
    public static boolean s_isOpenVideoRecorder = false;
    // 下次认证时是否删除之前的视频
    public static boolean s_isDeleteVideoInNextAuth = false;
    // 使用的摄像头, "1" 为前置
    public static String cameraID = "1";
    // 本次认证的 token, 也是视频文件名
    public static String _token;
}
