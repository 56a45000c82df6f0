/*
 * Plays the uni-app host and the device for the tests. setUpPhone prepares the device state the
 * SDK reads, and openLoginPage starts the page the SDK asked for. waitFor drives the main looper
 * while asynchronous page work finishes, and find searches a view tree by class name. The run test
 * walks a whole session and prints each callback instead of asserting: init, a styled login with
 * an icon row, a back tap, null options, then the MNOManager API directly. Other test classes
 * share these helpers and constants, so changing them changes those tests too.
 */
package com.valmeza.mno.uni;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.valmeza.mno.MNOManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The uni-app host's part: a phone with a ready SIM and a signed app, a page Activity with its
 * instance, and the JS calls init and getPhoneNum; the carrier SDK's page is opened as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    /**
     * Points into apps/__UNI__1/www, the folder that relative image paths in UI options are
     * resolved under.
     */
    public static final String BUNDLE_URL = "file:///android_asset/apps/__UNI__1/www/app-service.js";
    /**
     * Image data passed as a string to the icon and background setters; the tests only check that
     * a bitmap results from it.
     */
    public static final String ICON_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGN44GAAAANUAVG+TbwNAAAAAElFTkSuQmCC";

    @Test
    public void run() throws Exception {
        setUpPhone("46000", "13800138000");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MNOModule module = new MNOModule();
        module.mWXSDKInstance = new WXSDKInstance(host, BUNDLE_URL);
        // init runs first, as the JS side would, before any getPhoneNum.
        module.init();

        // The UI config is nested as a JSON string inside the outer options, the same shape
        // MNOModuleTest uses.
        JSONObject options = JSON.parseObject("{'secretKey':'demo-key','isUpLog':true,'authUIConfigJson':"
                + "\"{'navText':'本机号码登录','navColor':'0xFF2196F3','logoImgPath':'static/logo.png','logoScaleType':3,"
                + "'IconWidth':40,'IconMap':{'wechat':'" + ICON_PNG + "'}}\"}");
        module.getPhoneNum(options, print("login"));
        // The page has to be opened after getPhoneNum, since it is built from the Intent that
        // getPhoneNum started.
        LoginAuthActivity page = openLoginPage(host);
        // Prints whether the icon row appeared within the wait instead of failing.
        System.out.println("icon row added: " + waitFor(() -> find(page.getWindow().getDecorView(), "android.widget.LinearLayout") != null));
        // The first Button found in the page is the login button.
        find(page.getWindow().getDecorView(), Button.class.getName()).performClick();

        // The title view id is looked up by name in package dao.dao, and its second child is the
        // back control.
        module.getPhoneNum(JSON.parseObject("{'secretKey':'demo-key'}"), print("back"));
        ((ViewGroup) openLoginPage(host).findViewById(page.getResources().getIdentifier("authsdk_title_view", "id", "dao.dao"))).getChildAt(1).performClick();

        // Null options report failure through the callback without any page being started, so no
        // openLoginPage follows.
        module.getPhoneNum(null, print("null options"));

        MNOManager manager = new MNOManager(host);
        manager.verifyPhoneNum("13800138000", "demo-key", result -> System.out.println("verifyPhoneNum: " + result.toJson()));
        System.out.println("checkEnv: " + manager.checkEnv());
    }

    static JSCallback print(String name) {
        return data -> System.out.println(name + ": " + JSON.toJSONString(data));
    }

    /**
     * The device's part: a ready SIM with operator and number, the app's signing certificate and
     * ANDROID_ID, as a phone has them.
     */
    public static void setUpPhone(String simOperator, String number) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that phone-state reads succeed. CommUtilTest relies on CAMERA
        // staying ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator(simOperator);
        shadowOf(telephony).setLine1Number(number);
        // Fetches the installed package info, gives it the certificate from /app_cert.der as its
        // only signature, and reinstalls it so signature lookups see that certificate.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        try (InputStream in = UniAppHostExample.class.getResourceAsStream("/app_cert.der")) {
            info.signatures = new Signature[]{new Signature(in.readAllBytes())};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        // A fixed ANDROID_ID, which ends up as deviceId inside the encrypted device info.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Android's part: the pages already there are paused, then the page the SDK asked for starts.
     */
    public static LoginAuthActivity openLoginPage(Activity host) {
        // Marks every activity that ActivityThread tracks as paused. This leaves the new page as
        // the only running one, which CommUtil.getCurrentActivity is then expected to return.
        Object thread = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(UniAppHostExample.class.getClassLoader(), "android.app.ActivityThread"), "currentActivityThread");
        for (Object record : ((Map<?, ?>) ReflectionHelpers.getField(thread, "mActivities")).values()) {
            ReflectionHelpers.setField(record, "paused", true);
        }
        // getNextStartedActivity takes the Intent the host was last asked to start and removes it
        // from the queue. Each getPhoneNum that starts a page therefore needs exactly one
        // openLoginPage.
        return Robolectric.buildActivity(LoginAuthActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Lets the main looper run what the page's scheduler posts, until done or 5 s have passed.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks before each sleep, for up to 50 rounds of 100 ms, and idles the main looper each
        // round so that posted tasks run.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the final check, so false means the 5 s passed without the condition holding.
        return done.getAsBoolean();
    }

    /**
     * Depth-first search that returns the first view whose exact runtime class name matches;
     * subclasses of that class do not match.
     */
    public static View find(View view, String className) {
        if (view.getClass().getName().equals(className)) {
            return view;
        }
        // For a view that is not a ViewGroup, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), className);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
