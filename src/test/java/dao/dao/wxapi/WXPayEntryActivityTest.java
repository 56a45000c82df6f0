/*
 * Checks under Robolectric that the pay entry, named exactly dao.dao.wxapi.WXPayEntryActivity in
 * package dao.dao, resolves from the manifest as exported, and that after setup() it has already
 * asked to finish.
 */
package dao.dao.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void payEntryResolvesByItsExactNameAndClosesOnceStarted() {
        Intent intent = new Intent().setComponent(new ComponentName("dao.dao", "dao.dao.wxapi.WXPayEntryActivity"));
        // resolveActivity gives null when the manifest lacks this component, so a missing entry
        // fails here with a NullPointerException rather than a failed assertion.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // The running activity must carry the same component that was resolved, so a moved or
        // renamed class fails here.
        assertEquals(intent.getComponent(), activity.getComponentName());
    }
}
