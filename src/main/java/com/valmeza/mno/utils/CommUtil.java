/*
 * Helpers for the phone-number flow: reading the app name and signing-certificate digest, building
 * the request body with an AES-encrypted device payload, checking a runtime permission, and
 * reading the auth page on screen. getData fills an MNOBizContent from the device id, token and
 * app identifiers, using getAppName and getAppId. getPhoneNumber finds the foreground Activity
 * through reflection in getCurrentActivity and takes the asterisk-masked number shown there. When
 * MNOManager.autoSelectCheckbox is set, it also ticks the auth SDK's privacy checkbox.
 */
package com.valmeza.mno.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valmeza.core.device.DeviceUtil;
import com.valmeza.mno.MNOManager;
import com.valmeza.mno.R;
import com.valmeza.mno.bean.MNOBizContent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class CommUtil {

    /**
     * Key and IV for the AES-CBC encryption in getData, shared by every call. The IV string is 16
     * bytes, one AES block.
     */
    private static byte[] sg_deviceInfoAesKey = "AES_KEY_PLACEHOLDER_32_BYTES_000".getBytes();
    private static byte[] sg_deviceInfoIv = "123456789abcdefg".getBytes();

    /**
     * 获取app名字
     */
    public static String getAppName(Context context) {
        String packName;
        try {
            packName = context.getPackageName();
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packName, 0);
            // labelRes is 0 when the app label is a literal string rather than a resource, so
            // getString throws and the method returns null. Any other failure also returns null.
            int resId = packInfo.applicationInfo.labelRes;
            String appName = context.getResources().getString(resId);
            return appName;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取请求数据
     */
    public static MNOBizContent getData(Context context,String token,String phoneNumber){
        MNOBizContent mnoBizContent = new MNOBizContent();
        String deviceInfo = null;

        try{
            String deviceId = DeviceUtil.getDeviceId(context);
            // A blank id is turned into an exception so the payload is skipped. deviceInfo then
            // stays null, and the token below becomes token + "@null".
            if(StringUtil.isBlank(deviceId)){
                throw new NullPointerException("deviceid获取失败");
            }
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("deviceId", deviceId);
            deviceInfoJson.put("phoneNumber",phoneNumber);
            // The timestamp makes each payload differ, even for the same device and number.
            deviceInfoJson.put("timestamp",System.currentTimeMillis());
            deviceInfoJson.put("version","1.6.0.release");
            deviceInfo = deviceInfoJson.toString();
            byte[] balApexDeviceInfoCipher = AESUtils.encrypt(sg_deviceInfoAesKey, sg_deviceInfoIv, deviceInfo.getBytes(), AESUtils.AESAlgorithm.CBC.getAlgorithm());
            // NO_WRAP keeps the Base64 text on one line so it can be joined into the token.
            deviceInfo = Base64.encodeToString(balApexDeviceInfoCipher, Base64.NO_WRAP);
        }catch (Exception e){
            MyLog.error("获取deviceId失败"+e);
        }

        mnoBizContent.setPlatform("1");
        mnoBizContent.setDeviceModel(DeviceUtils.getModel());
        mnoBizContent.setPackageId(DeviceUtils.getPackageId(context));
        mnoBizContent.setTransId(TimeUtil.getTransId("MNO"));
        // The token carries the encrypted device info after an "@", and the same text is also set
        // separately as deviceInfo.
        mnoBizContent.setToken(token+"@"+deviceInfo);
        mnoBizContent.setAppName(getAppName(context));
        mnoBizContent.setAppSignId(getAppId(context));
        mnoBizContent.setDeviceInfo(deviceInfo);

        return mnoBizContent;
    }


    /**
     * Cache for getAppId that lasts for the whole process once it holds a value.
     */
    private static String appid;

    public static String getAppId(Context context) {
        if (appid == null) {
            appid = HexUtil.encodeHexStr(getApplicationIDBuff(context));
        }

        return appid;
    }



    public static byte[] getApplicationIDBuff(Context context) {
        // Outside a Binder transaction this is the app's own uid, so the lookup finds this app's
        // packages.
        int callingUid = Binder.getCallingUid();
        String packageName[] = context.getPackageManager().getPackagesForUid(callingUid);
        if (packageName == null) {
            return null;
        }

        byte[] digestValue = null;
        try {
            // Only the first package for the uid and its first signature are used.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName[0], PackageManager.GET_SIGNATURES);
            byte[] certificate = packageInfo.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(certificate);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest is MD5 over the DER encoding of the re-parsed certificate. On any of the
            // caught errors the method returns null.
            digestValue = md.digest(x509Certificate.getEncoded());
        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException ex) {
            MyLog.error("IfaaCommonUtils getApplicationIDBuff error:"+ex.getMessage());
        }

        return digestValue;
    }

    public static boolean checkPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        // True only for PERMISSION_GRANTED. Any denial returns false.
        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     *
     *得到取号页面Activity 中的手机号
     */
    public static String getPhoneNumber() {
        Activity currentActivity = null;
        String phoneNumber = null;
        try {
            try {
                // getCurrentActivity returns null when no unpaused activity is found, so toString
                // throws and lands in this catch. currentActivity then stays null and the method
                // returns null.
                currentActivity = getCurrentActivity();
                MyLog.debug("当前页面activity为:" + currentActivity.toString());
            } catch (Exception e) {
                MyLog.debug("getCurrentActivity() error: " + e.getMessage());
                e.printStackTrace();
            }
            if(currentActivity != null){
                MyLog.debug("当前页面activity所在的decorView:" + currentActivity.getWindow().getDecorView().toString());
                ArrayList<View> outputViews = new ArrayList<>();
                // findViewsWithText matches views whose text contains "**", ignoring case, which
                // picks up the masked number on the auth page.
                currentActivity.getWindow().getDecorView().findViewsWithText(outputViews, "**", View.FIND_VIEWS_WITH_TEXT);
                MyLog.debug("outputViews.size():" + outputViews.size());

                for (View view : outputViews) {
                    TextView textView;
                    // Only views reporting the plain TextView accessibility class count. If
                    // several match, the last one in the list wins.
                    if("android.widget.TextView".equals(view.getAccessibilityClassName().toString())){
                        textView = (TextView)view;
                        phoneNumber = textView.getText().toString();
                        MyLog.debug("----------》TextView:" + textView.getText());
                    }

                }

                // This static flag is set on each call of MNOModule.getPhoneNum and defaults to
                // true there.
                if(MNOManager.autoSelectCheckbox) {
                    //获取隐私协议的checkbox并自动勾选
                    View v1 = currentActivity.getWindow().getDecorView().findViewById(R.id.authsdk_checkbox_view);
                    if (v1 instanceof FrameLayout) {
                        // The checkbox is taken as the first child of this FrameLayout. If that
                        // child is not a CheckBox, the cast throws into the outer catch, but the
                        // number found above is still returned.
                        CheckBox mPrivacyBefore = (CheckBox) ((FrameLayout) v1).getChildAt(0);
                        if (mPrivacyBefore != null) {
                            if (!mPrivacyBefore.isChecked()) {
                                mPrivacyBefore.setChecked(true);
                            }
                        }
                    }
                }


            }else{
                MyLog.error("currentActivity == null");
            }

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.error("错误： " + e.getMessage());
        }
        return phoneNumber;
    }

    //通过反射获取当前Activity
    public static Activity getCurrentActivity(){
        Class activityThreadClass = null;
        Activity currentActivity = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            // Reads the ActivityThread instance and its private mActivities map of activity
            // records, so this depends on framework fields with exactly these names.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // Returns the first record not marked paused, in the map's iteration order. It
                // returns null if all are paused or one of the listed reflection errors occurs.
                // Other runtime exceptions, such as a null map, are not caught here and reach the
                // caller.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    return currentActivity;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
