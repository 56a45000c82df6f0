/*
 * Stand-in for the uni-app host's page instance (com.taobao.weex.WXSDKInstance): the host makes one
 * per page with its Activity and bundle URL and hands it to each module. Not the real host.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;
    private final String bundleUrl;

    public WXSDKInstance(Context context, String bundleUrl) {
        this.context = context;
        this.bundleUrl = bundleUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }
}
