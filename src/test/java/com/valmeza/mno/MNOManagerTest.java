/*
 * Tests MNOManager on the phone that UniAppHostExample simulates. It covers the request data that
 * verifyPhoneNum returns, how checkEnv maps the SIM operator code to a carrier name, and how the
 * page setters style the login page. Results arrive through results::add, so each assertion reads
 * them after the call or click that produces them. showPage starts getPhoneNum, opens the page as
 * Android would, and waits for the asynchronous styling before handing back the page body.
 */
package com.valmeza.mno;

import static com.valmeza.mno.uni.UniAppHostExample.ICON_PNG;
import static com.valmeza.mno.uni.UniAppHostExample.find;
import static com.valmeza.mno.uni.UniAppHostExample.openLoginPage;
import static com.valmeza.mno.uni.UniAppHostExample.setUpPhone;
import static com.valmeza.mno.uni.UniAppHostExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.valmeza.mno.bean.MNOResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MNOManagerTest {
    /**
     * Collects every callback result in order. Tests only read index 0, so only the first result
     * of each test is checked.
     */
    private final List<MNOResult> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a ready SIM with operator 46000, a line number, the phone-state
        // permission granted and the test signing certificate installed.
        setUpPhone("46000", "13800138000");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void verifyPhoneNumGivesTheRequestDataWithTheVerifyToken() {
        new MNOManager(host).verifyPhoneNum("13900139000", "key", results::add);
        assertEquals("0", results.get(0).getCode());
        // Only the prefix is checked: the current token value followed by '@'. What comes after
        // the '@' is left to CommUtilTest.
        assertTrue(JSON.parseObject(results.get(0).getData()).getString("token").startsWith(MNOManager.currentToken + "@"));
    }

    @Test
    public void checkEnvNamesTheSimsCarrier() {
        // The same TelephonyManager is changed between checks. This only works because checkEnv
        // reads the operator again on each call instead of keeping it in the manager.
        TelephonyManager telephony = host.getSystemService(TelephonyManager.class);
        MNOManager manager = new MNOManager(host);
        // 46000, 46001 and 46011 map to three different carrier names. An operator outside them,
        // such as 31026, yields no CarrierName entry at all.
        assertEquals("中国移动", manager.checkEnv().get("CarrierName"));
        shadowOf(telephony).setSimOperator("46001");
        assertEquals("中国联通", manager.checkEnv().get("CarrierName"));
        shadowOf(telephony).setSimOperator("46011");
        assertEquals("中国电信", manager.checkEnv().get("CarrierName"));
        shadowOf(telephony).setSimOperator("31026");
        assertNull(manager.checkEnv().get("CarrierName"));
        assertEquals("2.12.9", manager.checkEnv().get("Version"));
    }

    private ViewGroup showPage(MNOManager manager) throws Exception {
        // Uses a default UI config. The page does not appear by itself under Robolectric, so
        // openLoginPage starts it from the Intent this call produced.
        manager.getPhoneNum("key", new AuthUIConfig.Builder().create(), results::add);
        // The first child of the content view is the page body. Its second child carries the
        // background set by setGbColor or setGbBitmap.
        ViewGroup body = (ViewGroup) ((ViewGroup) openLoginPage(host).findViewById(android.R.id.content)).getChildAt(0);
        // The background and icon row are applied after the page starts, so the check polls for up
        // to 5 s until both exist.
        waitFor(() -> body.getChildAt(1).getBackground() != null && find(body, "android.widget.LinearLayout") != null);
        return body;
    }

    @Test
    public void pageSettersStyleTheLoginPageAndQuitClosesIt() throws Exception {
        MNOManager manager = new MNOManager(host);
        Map<String, String> icons = new HashMap<>();
        icons.put("wechat", ICON_PNG);
        // An empty icon value sits beside a real one. The row later holds a single child, so the
        // blank entry is dropped.
        icons.put("blank", "");
        manager.setIconMap(icons);
        // The width is given in dp: the row is expected to be 300 times the display density wide,
        // within 1 pixel for rounding.
        manager.setIconLayoutWidth(300);
        manager.setIconWidth(50);
        manager.setGbColor("#FF112233");
        ViewGroup body = showPage(manager);
        // A #AARRGGBB string becomes a ColorDrawable holding exactly that ARGB value.
        assertEquals(0xFF112233, ((ColorDrawable) ((ViewGroup) body.getChildAt(1)).getBackground()).getColor());
        View row = find(body, "android.widget.LinearLayout");
        assertEquals(1, ((ViewGroup) row).getChildCount());
        assertEquals(300 * host.getResources().getDisplayMetrics().density, row.getLayoutParams().width, 1);
        // quiteLoginPage returns true and finishes the activity that hosts the page.
        assertTrue(manager.quiteLoginPage());
        assertTrue(((Activity) body.getContext()).isFinishing());

        // The same manager is reused, so earlier settings stay unless reset. The colour is cleared
        // here so that the bitmap background applies.
        manager.setGbColor(null);
        manager.setGbBitmap(ICON_PNG);
        manager.setQuitLoginPageOnSucess(false);
        body = showPage(manager);
        assertTrue(body.getChildAt(1).getBackground() instanceof BitmapDrawable);
        // Tapping the first Button is the login tap and yields code "0". With quit-on-success
        // turned off, the page stays open.
        find(body, "android.widget.Button").performClick();
        assertEquals("0", results.get(0).getCode());
        assertFalse(((Activity) body.getContext()).isFinishing());
    }
}
