/*
 * Tests MNOModule, the uni-app bridge to the carrier login, through its JS entry points init and
 * getPhoneNum. The getPhoneNum helper clears earlier results and calls the module with the parsed
 * options. It then optionally opens the login page and acts on it, and requires exactly one
 * callback. The callback also copies MyLog.sb at that moment, so the log contents at result time
 * can be checked. The tests map each page action and each failure to its result code.
 */
package com.valmeza.mno.uni;

import static com.valmeza.mno.uni.UniAppHostExample.ICON_PNG;
import static com.valmeza.mno.uni.UniAppHostExample.find;
import static com.valmeza.mno.uni.UniAppHostExample.openLoginPage;
import static com.valmeza.mno.uni.UniAppHostExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.utils.MyLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MNOModuleTest {
    /**
     * Holds only the results of the current getPhoneNum; the helper clears it before each call.
     */
    private final List<MNOResult> results = new ArrayList<>();
    /**
     * A copy of MyLog.sb taken when the callback fires, so logging that happens afterwards does
     * not change what is checked.
     */
    private String uploadLog;
    private Activity host;
    private MNOModule module;

    @Before
    public void setUp() throws Exception {
        UniAppHostExample.setUpPhone("46000", "13800138000");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new MNOModule();
        // Set directly on the field, as the uni-app host would. The bundle URL is what relative
        // image paths resolve against.
        module.mWXSDKInstance = new WXSDKInstance(host, UniAppHostExample.BUNDLE_URL);
    }

    private MNOResult getPhoneNum(String options, Action onPage) throws Exception {
        results.clear();
        // Null options reach the module as null, not as an empty object.
        module.getPhoneNum(options == null ? null : JSON.parseObject(options), data -> {
            results.add((MNOResult) data);
            uploadLog = MyLog.sb.toString();
        });
        // Without a page action, the result must arrive without the page being shown, as it does
        // for failures that happen before the page.
        if (onPage != null) {
            onPage.run(openLoginPage(host));
        }
        // Exactly one callback per call: a missing result or a second one fails the test.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Works like a Runnable but receives the page and may throw, so waitFor can be used inside it.
     */
    interface Action {
        void run(LoginAuthActivity page) throws Exception;
    }

    @Test
    public void initLogsTheCarrierFromTheEnvironmentCheck() {
        module.init();
        // init logs under the tag "MNO" a message that starts with the environment-info prefix and
        // names the carrier for operator 46000.
        assertTrue(ShadowLog.getLogsForTag("MNO").stream().anyMatch(log -> log.msg.startsWith("环境信息") && log.msg.contains("中国移动")));
    }

    @Test
    public void loginTapGivesTheRequestDataAndClosesThePage() throws Exception {
        LoginAuthActivity[] shown = new LoginAuthActivity[1];
        // The inner authUIConfigJson is itself a JSON string, quoted with double quotes inside the
        // single-quoted outer JSON. isUpLog is false here.
        MNOResult result = getPhoneNum("{'secretKey':'key','isUpLog':false,'authUIConfigJson':\"{'navText':'登录'}\"}", page -> {
            shown[0] = page;
            find(page.getWindow().getDecorView(), "android.widget.Button").performClick();
        });
        assertEquals("0", result.getCode());
        JSONObject data = JSON.parseObject(result.getData());
        assertEquals("Security", data.getString("appName"));
        assertEquals("dao.dao", data.getString("packageId"));
        // The token is 64 lowercase hex characters, then '@', then deviceInfo. '+' is escaped
        // because the Base64 deviceInfo can contain it and it is a regex metacharacter.
        assertTrue(data.getString("token").matches("[0-9a-f]{64}@" + data.getString("deviceInfo").replace("+", "\\+")));
        assertTrue(shown[0].isFinishing());
        // With isUpLog false, the result line never reaches the log buffer.
        assertFalse(uploadLog.contains("getPhoneNum结果"));
    }

    @Test
    public void pageAndSdkFailuresMapToResultCodes() throws Exception {
        // Tapping the second child of the title bar gives code "2"; tapping the switch view gives
        // "3".
        assertEquals("2", getPhoneNum("{'secretKey':'key'}", page -> ((ViewGroup) page.findViewById(com.valmeza.mno.R.id.authsdk_title_view)).getChildAt(1).performClick()).getCode());
        assertEquals("3", getPhoneNum("{'secretKey':'key'}", page -> page.findViewById(com.valmeza.mno.R.id.authsdk_switch_view).performClick()).getCode());

        // A tapped icon also gives "3", but its data is the icon's key, which tells it apart from
        // the switch view.
        MNOResult icon = getPhoneNum("{'secretKey':'key','authUIConfigJson':\"{'IconMap':{'wechat':'" + ICON_PNG + "'}}\"}", page -> {
            waitFor(() -> find(page.getWindow().getDecorView(), "android.widget.LinearLayout") != null);
            ((ViewGroup) find(page.getWindow().getDecorView(), "android.widget.LinearLayout")).getChildAt(0).performClick();
        });
        assertEquals("3", icon.getCode());
        assertEquals("wechat", icon.getData());

        // A blank secret key fails with "1" before any page opens, yet its data still names the
        // package.
        MNOResult badKey = getPhoneNum("{'secretKey':' '}", null);
        assertEquals("1", badKey.getCode());
        assertEquals("dao.dao", JSON.parseObject(badKey.getData()).getString("package_name"));

        // With no SIM present the call fails with "5". Null options fail with "1".
        shadowOf(host.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("5", getPhoneNum("{'secretKey':'key'}", null).getCode());
        assertEquals("1", getPhoneNum(null, null).getCode());
    }
}
