/*
 * Stand-in for the carrier login SDK's result listener (JSON that TokenRet reads).
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
