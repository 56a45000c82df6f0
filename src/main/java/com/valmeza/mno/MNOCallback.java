/*
 * Single-method interface, so callers can pass a lambda to receive the MNOResult.
 */
package com.valmeza.mno;

import com.valmeza.mno.bean.MNOResult;

/**
 * 取号、号码认证的结果回调
 */
public interface MNOCallback {
    void onResult(MNOResult mnoResult);
}
