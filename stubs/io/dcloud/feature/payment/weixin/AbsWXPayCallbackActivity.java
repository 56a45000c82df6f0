/*
 * Stand-in for the uni-app payment module's WeChat pay callback base: the real one hands WeChat's pay
 * result to the page (the host's part). This one only closes once it has started.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is never read, so any pay result extras it carries are dropped.
        finish();
    }
}
