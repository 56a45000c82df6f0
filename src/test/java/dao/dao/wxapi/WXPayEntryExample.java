/*
 * Prints instead of asserting: it follows the path an outside caller takes to reach the pay entry
 * by name, then shows what the test environment reports at each step.
 */
package dao.dao.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat's part: resolves the pay entry by its exact name and starts it with a pay result.
 */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryExample {
    @Test
    public void run() {
        Intent intent = new Intent().setComponent(new ComponentName("dao.dao", "dao.dao.wxapi.WXPayEntryActivity"));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // A null ResolveInfo prints as null instead of throwing, so a missing manifest entry shows
        // in the output and the run goes on.
        System.out.println("resolved: " + (info == null ? null : info.activityInfo.name + " exported=" + info.activityInfo.exported));
        // Only the command type extra is set. setup() runs create, start and resume, and
        // isFinishing then tells whether the activity closed itself while starting.
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent.putExtra("_wxapi_command_type", 5)).setup().get();
        System.out.println("created: " + activity.getClass().getName() + ", finished: " + activity.isFinishing());
    }
}
