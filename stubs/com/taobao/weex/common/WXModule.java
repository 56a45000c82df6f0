/*
 * Stand-in for the uni-app host's module base class: the host sets mWXSDKInstance before it calls a
 * module's @JSMethod methods. Not the real host.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    /**
     * Only this field. Weex's WXModule also has lifecycle hooks such as onActivityResult.
     */
    public WXSDKInstance mWXSDKInstance;
}
