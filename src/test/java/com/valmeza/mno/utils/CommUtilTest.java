/*
 * Tests CommUtil's helpers. getData builds the request body from the token, AES-encrypted device
 * info and the app's identity. checkPermission reports runtime grants, and getCurrentActivity and
 * getPhoneNumber read the open login page. setUpPhone runs before each test, so the certificate,
 * ANDROID_ID and line number are known values.
 */
package com.valmeza.mno.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.valmeza.mno.MNOManager;
import com.valmeza.mno.R;
import com.valmeza.mno.bean.MNOBizContent;
import com.valmeza.mno.uni.UniAppHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CommUtilTest {
    /**
     * Robolectric's application, whose label and package name are expected as appName and
     * packageId.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UniAppHostExample.setUpPhone("46000", "13800138000");
    }

    @Test
    public void getDataCarriesTokenEncryptedDeviceInfoAndAppIdentity() throws Exception {
        MNOBizContent data = CommUtil.getData(app, "tok", "138****8000");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypts with AES/CBC/PKCS5Padding using the key and IV that getData is expected to use.
        // Any mismatch shows up as a padding failure or unreadable JSON.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_PLACEHOLDER_32_BYTES_000".getBytes(), "AES"), new IvParameterSpec("123456789abcdefg".getBytes()));
        // deviceInfo is the ciphertext in Base64 without line breaks; once decrypted it is JSON
        // with deviceId and phoneNumber.
        JSONObject deviceInfo = JSON.parseObject(new String(cipher.doFinal(Base64.decode(data.getDeviceInfo(), Base64.NO_WRAP))));
        assertEquals("a1b2c3d4e5f60718", deviceInfo.getString("deviceId"));
        assertEquals("138****8000", deviceInfo.getString("phoneNumber"));
        // The token is the given token, then '@', then the encrypted deviceInfo.
        assertEquals("tok@" + data.getDeviceInfo(), data.getToken());
        try (InputStream in = getClass().getResourceAsStream("/app_cert.der")) {
            // appSignId is the MD5 of the certificate's DER bytes, written as 32 lowercase hex
            // digits with leading zeros kept.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(in.readAllBytes())));
            assertEquals(md5, data.getAppSignId());
        }
        assertEquals("Security", data.getAppName());
        assertEquals("dao.dao", data.getPackageId());
        assertEquals("1", data.getPlatform());
        assertEquals(Build.MODEL, data.getDeviceModel());
        // transId is "MNO" followed by exactly 23 digits.
        assertTrue(data.getTransId().matches("MNO\\d{23}"));

        // Without an ANDROID_ID, deviceInfo is null instead of encrypted, and the token ends in
        // "@null", as string concatenation gives.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        MNOBizContent noDeviceId = CommUtil.getData(app, "tok", "138****8000");
        assertNull(noDeviceId.getDeviceInfo());
        assertEquals("tok@null", noDeviceId.getToken());
    }

    @Test
    public void checkPermissionTellsGrantedFromDenied() {
        // READ_PHONE_STATE was granted by setUpPhone; CAMERA never was.
        assertTrue(CommUtil.checkPermission(app, Manifest.permission.READ_PHONE_STATE));
        assertFalse(CommUtil.checkPermission(app, Manifest.permission.CAMERA));
    }

    @Test
    public void getPhoneNumberReadsTheMaskedNumberAndTicksPrivacyOnlyWhenAsked() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs twice, each time with a fresh page. The flag is set after the page opens but before
        // getPhoneNumber, so the box being ticked or not shows that getPhoneNumber acts on the
        // flag.
        for (boolean autoSelect : new boolean[]{false, true}) {
            new MNOManager(host).getPhoneNum("key", new AuthUIConfig.Builder().create(), result -> { });
            LoginAuthActivity page = UniAppHostExample.openLoginPage(host);
            MNOManager.autoSelectCheckbox = autoSelect;
            // The new page is the current activity because openLoginPage paused all the others.
            assertSame(page, CommUtil.getCurrentActivity());
            // The line number comes back masked: the first three and last four digits are kept and
            // the middle four become asterisks.
            assertEquals("138****8000", CommUtil.getPhoneNumber());
            // The CheckBox is searched only within the checkbox container view.
            CheckBox checkBox = (CheckBox) UniAppHostExample.find(page.findViewById(R.id.authsdk_checkbox_view), CheckBox.class.getName());
            assertEquals(autoSelect, checkBox.isChecked());
        }
    }
}
