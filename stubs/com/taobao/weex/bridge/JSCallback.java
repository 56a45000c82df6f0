/*
 * Stand-in for the uni-app host's JS callback: the host serializes what is invoked to the page.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Only invoke. The Weex interface also has invokeAndKeepAlive, which keeps the callback usable
     * after the call.
     */
    void invoke(Object data);
}
