/*
 * Mutable value passed from detection to listeners; the tests print data as the colour step, for
 * example -1 before startDetect.
 */
package com.valmeza.livingdetection.jni;

/**
 * 活体检测结果: process 为进度, 100 表示检测完成
 */
public class LDTResult {
    public int process;
    public String message;
    public String data;

    public LDTResult(int process, String message, String data) {
        this.process = process;
        this.message = message;
        this.data = data;
    }
}
