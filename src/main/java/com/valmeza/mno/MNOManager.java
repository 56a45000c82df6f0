/*
 * Wraps PhoneNumberAuthHelper to run one-click phone-number login and local number verification,
 * turning its JSON callbacks into MNOResult objects for an MNOCallback. Each flow stores a helper
 * built with its own TokenResultListener, registers the secret key and calls checkEnvAvailable.
 * The environment callback with code 600024 then starts the next request, either getLoginToken or
 * getVerifyToken. For login, when the page reports 600001 and icons are set, updateMNOView polls
 * until LoginAuthActivity is current, then traversalView adds clickable icons and the configured
 * background and back-button style are applied. Static currentToken and checkBoxIsChecked are
 * shared by all instances, and every result handed to a callback is followed by clearing MyLog.sb.
 */
package com.valmeza.mno;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.mno.bean.MNOBizContent;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.bean.SdkKeyInfo;
import com.valmeza.mno.utils.AppExecutors;
import com.valmeza.mno.utils.CommUtil;
import com.valmeza.mno.utils.DeviceUtils;
import com.valmeza.mno.utils.LogManager;
import com.valmeza.mno.utils.MNOUtil;
import com.valmeza.mno.utils.MyLog;
import com.valmeza.mno.utils.StringUtil;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.nirvana.tools.core.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 移动运营商管理器
 */

public class MNOManager {

    /**
     * Context passed to the SDK and used for resource lookups and dp conversions; updateMNOView
     * also takes its application context for the background drawable.
     */
    private Context mContext;

    /**
     * Helper for the current flow; the constructor, getPhoneNum and verifyPhoneNum each overwrite
     * it with the instance returned for their listener, and quiteLoginPage acts on whichever was
     * stored last.
     */
    public PhoneNumberAuthHelper phoneNumberAuthHelper = null;

    /**
     * Static, so one value is shared by all instances: the constructor resets it to null and only
     * a successful verifyPhoneNum token callback sets it.
     */
    public static String currentToken;

    /**
     * Static privacy checkbox state for the current login: reset to false when getPhoneNum starts,
     * seeded from AuthUIConfig.isPrivacyState once the environment check passes, then updated by
     * click code 700003.
     */
    public static boolean checkBoxIsChecked;
    public static boolean autoSelectCheckbox = true;

    // 一键登录页面图标布局的上边距
    private int iconLayoutPaddingTop = 600;
    // 一键登录页面图标布局宽度
    private int iconLayoutWidth = 200;
    // 一键登录页面图标大小
    private int iconWidth = 75;

    /**
     * Background image for the authorization page, stored by any setGbBitmap overload and read
     * when updateMNOView schedules its styling.
     */
    private Bitmap bgBitmap = null;
    /**
     * Color string passed with the bitmap to MNOUtil.updateBackgroud; a non-null value here or in
     * bgBitmap enables background styling.
     */
    private String bgColor = null;

    /**
     * Maps an icon id to a Base64-encoded image; the id is returned as result data when that icon
     * is clicked, and an empty map skips the icon overlay and page styling entirely.
     */
    private Map<String, String> iconMap = new HashMap<>();

    /**
     * Volatile because it is assigned on the calling thread and read by the polling task on the
     * scheduler's thread, which cancels itself through it.
     */
    private volatile ScheduledFuture scheduledFuture;

    /**
     * When true, a successful token callback closes the authorization page before the result is
     * delivered; failures close it regardless of this flag.
     */
    private boolean quitLoginPageOnSucess = true;

    /**
     * 取号完成是否调用关闭授权页的接口,默认关闭, false-不关闭, true-关闭
     *
     * @param quitLoginPageOnSucess true-关闭, false-不关闭
     */
    public void setQuitLoginPageOnSucess(boolean quitLoginPageOnSucess) {
        this.quitLoginPageOnSucess = quitLoginPageOnSucess;
    }


    /**
     * 初始化一键登录
     *
     * @param context 上下文
     */
    public MNOManager(Context context) {
        mContext = context;
        // Clears a token left in the shared static field by any earlier instance.
        currentToken = null;

        // 初始化
        LogManager.init(context, true);

        // This startup check reads the key from the app's string resources, whereas getPhoneNum
        // and verifyPhoneNum register the key passed to them.
        String secretKey = context.getResources().getString(R.string.es_mno_secret_key);

        // This startup listener only pre-warms the login page (3000 ms timeout) after a 600024
        // environment result; other success codes are only logged.
        if (phoneNumberAuthHelper == null) {

            // 初始化一键登录
            phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, new TokenResultListener() {
                @Override
                public void onTokenSuccess(final String s) {

                    MyLog.info("初始化时一键登录回调：" + s);

                    TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);

                    if ("600024".equals(tokenRet.getCode())) {
                        MyLog.info("初始化时检测当前环境，支持一键登录");
                        phoneNumberAuthHelper.accelerateLoginPage(3000, new PreLoginResultListener() {
                            @Override
                            public void onTokenSuccess(final String acelerateSuccess) {
                                MyLog.debug("加速成功：" + acelerateSuccess);
                            }

                            @Override
                            public void onTokenFailed(final String vendor, final String acelerateFailed) {
                                MyLog.debug("加速失败：" + vendor + " -- " + acelerateFailed);
                            }
                        });

                    } else {
                        MyLog.error("初始化时检测当前环境，不支持一键登录");

                    }

                }

                // Failures of this startup check are dropped; getPhoneNum and verifyPhoneNum
                // report failures through their own listeners.
                @Override
                public void onTokenFailed(String s) {
                }
            });

            // The key is registered before the environment check, whose outcome is delivered to
            // the listener above.
            phoneNumberAuthHelper.setAuthSDKInfo(secretKey);
            // 检查当前网络环境是否支持号码认证
            phoneNumberAuthHelper.checkEnvAvailable(2);
        }
    }

    /**
     * 是否上传log
     * @param uploadLogFlag true-上传log, false-不上传log
     */
    public void setUploadLogFlag(boolean uploadLogFlag) {
        LogManager.init(mContext, uploadLogFlag);
    }

    /**
     * 一键登录，取号
     *
     * @param secretKey    秘钥
     * @param authUIConfig 页面UI设置, 可以为空, 为空就用默认样式
     * @param mnoCallback  获取手机号结果
     */
    public void getPhoneNum(final String secretKey, AuthUIConfig authUIConfig, final MNOCallback mnoCallback) {

        MyLog.info("开始取号");

        // Each login attempt starts with an empty log buffer.
        MyLog.logBuffer = "";

        checkBoxIsChecked = false;

        // Used only to log how long the authorization page took to appear after this call.
        final long beginTimestamp = System.currentTimeMillis();

        // 初始化一键登录
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, new TokenResultListener() {
            // Every non-failure callback lands here and is split by code: 600024 means the
            // environment check passed, 600001 means the page was launched, and any other code is
            // handled as the token result.
            @Override
            public void onTokenSuccess(final String s) {
                MyLog.info("成功，一键登录回调：" + s);

                TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);

                MyLog.error(">>>>>" + s + "\n");

                // Environment check passed: warm up the page, apply the UI config, then request
                // the login token with a 5000 ms timeout; later callbacks report the page launch
                // and the token.
                if ("600024".equals(tokenRet.getCode())) {

                    phoneNumberAuthHelper.accelerateLoginPage(3000, new PreLoginResultListener() {
                        @Override
                        public void onTokenSuccess(final String acelerateSuccess) {
                            MyLog.debug("加速成功：" + acelerateSuccess);
                        }

                        @Override
                        public void onTokenFailed(final String vendor, final String acelerateFailed) {
                            MyLog.debug("加速失败：" + vendor + " -- " + acelerateFailed);
                        }
                    });

                    MyLog.info("当前环境支持一键登录");

                    // 设置UI界面
                    if (authUIConfig != null) {
                        // The config is applied before getLoginToken so the page opens with it; a
                        // null config keeps the SDK default style and leaves checkBoxIsChecked
                        // false.
                        phoneNumberAuthHelper.setAuthUIConfig(authUIConfig);
                        checkBoxIsChecked = authUIConfig.isPrivacyState();
                    }

                    phoneNumberAuthHelper.getLoginToken(mContext, 5000);

                } else if ("600001".equals(tokenRet.getCode())) {
                    // 拉起授权页成功
                    if (iconMap.size() != 0) {
                        // Icon overlay and page styling are scheduled only when icons were set; a
                        // background or back-button style alone does not trigger updateMNOView.
                        updateMNOView(mnoCallback);
                    }

                    MyLog.info("授权页唤起成功, 用时 : " + (System.currentTimeMillis() - beginTimestamp));
                } else {


                    // Combines the token with the phoneNumber field, which only click code 700002
                    // fills, so it stays null if that click was never reported.
                    MNOBizContent data = CommUtil.getData(mContext, tokenRet.getToken(), phoneNumber);
                    // Result code "0" marks success; data is the JSON of the combined content.
                    MNOResult mnoResult = new MNOResult("0", tokenRet.getMsg(), data.toJson());

                    if (quitLoginPageOnSucess) {
                        MyLog.info("成功退出授权页面");
                        quiteLoginPage();
                    }

                    mnoCallback.onResult(mnoResult);

                    MyLog.sb.delete(0, MyLog.sb.length());
                }

            }

            // Failures map the SDK code to a result code: 700000 gives "2", 700001 gives "3",
            // 600017 gives "1" with key diagnostics, the six listed codes give "5", and anything
            // else gives "1".
            @Override
            public void onTokenFailed(String s) {
                MyLog.error("失败，一键登录回调：" + s);

                TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);

                MNOResult mnoResult;

                if ("700000".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("2", tokenRet.getMsg(), null);
                } else if ("700001".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("3", tokenRet.getMsg(), null);
                } else if ("600017".equals(tokenRet.getCode())) {
                    // For 600017 the data holds app name, package id, app id and the supplied
                    // secret key as JSON, so the caller can report the key problem.
                    SdkKeyInfo sdkKeyInfo = new SdkKeyInfo();
                    sdkKeyInfo.setAppName(CommUtil.getAppName(mContext));
                    sdkKeyInfo.setPackage_name(DeviceUtils.getPackageId(mContext));
                    sdkKeyInfo.setAppid(CommUtil.getAppId(mContext));
                    sdkKeyInfo.setSecretKey(secretKey);
                    mnoResult = new MNOResult("1", "SDK密钥异常，请把data部分数据发送给示例科技获取正确的密钥,微信：example_support", sdkKeyInfo.toJson());
                } else if ("600017".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("4", tokenRet.getMsg(), null);
                } else if ("600008".equals(tokenRet.getCode())
                        || "600007".equals(tokenRet.getCode())
                        || "600004".equals(tokenRet.getCode())
                        || "600009".equals(tokenRet.getCode())
                        || "600011".equals(tokenRet.getCode())
                        || "600021".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("5", tokenRet.getMsg(), null);
                } else {
                    mnoResult = new MNOResult("1", tokenRet.getMsg(), null);
                }

                MyLog.info("失败退出授权页面");
                // Unlike success, a failure always closes the page, whatever quitLoginPageOnSucess
                // holds.
                quiteLoginPage();

                mnoCallback.onResult(mnoResult);

                MyLog.sb.delete(0, MyLog.sb.length());
            }
        });

        // Registering the key and running the check starts the whole chain; the listener above
        // only acts once the check result arrives.
        phoneNumberAuthHelper.setAuthSDKInfo(secretKey);
        phoneNumberAuthHelper.checkEnvAvailable(2);

        // 注册此回调后获得点击事件回调
        phoneNumberAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            // Code 700003 carries a JSON object whose isChecked tracks the privacy checkbox;
            // 700002 refreshes phoneNumber from CommUtil for the token callback to combine with
            // the token.
            @Override
            public void onClick(final String code, final Context context, final String jsonObj) {
                MyLog.info("点击事件，code=" + code + " , jsonStr=" + jsonObj);
                if (code.compareToIgnoreCase("700003") == 0) {
                    // checkBox选中状态
                    if (!StringUtil.isBlank(jsonObj)) {
                        // A blank payload leaves the previous checkbox state unchanged.
                        JSONObject jsonObject = JSONObject.parseObject(jsonObj);

                        checkBoxIsChecked = (boolean) jsonObject.get("isChecked");
                    }
                } else if (code.compareToIgnoreCase("700002") == 0) {
                    phoneNumber = CommUtil.getPhoneNumber();
                }
            }
        });


    }

    /**
     * Depth-first walk of the page's views; when a child has id authsdk_switch_view, a row of
     * icons is built on the main thread and added to that child's parent, below it and centered.
     * Reached only via updateMNOView, which getPhoneNum calls only when iconMap is non-empty, so
     * the margin division below has a non-zero divisor.
     */
    private void traversalView(ViewGroup layout, final MNOCallback mnoCallback) {

        for (int i = 0; i < layout.getChildCount(); i++) {

            View view = layout.getChildAt(i);

            // Recurses before checking the id, so switch views nested at any depth are found.
            if (view instanceof ViewGroup) {
                traversalView((ViewGroup) view, mnoCallback);
            }

            if (view.getId() == R.id.authsdk_switch_view) {

                MyLog.error("获取到layout了" + layout);

                // Views are created and attached on the main thread, as Android requires for view
                // changes.
                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout linearLayout = new LinearLayout(layout.getContext());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Top margin and width are given in dp and converted to pixels; the
                        // defaults place the row 600 dp below the switch view and 200 dp wide.
                        layoutParams.topMargin = AppUtils.dp2px(mContext, iconLayoutPaddingTop);
                        layoutParams.width = AppUtils.dp2px(mContext, iconLayoutWidth);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.authsdk_switch_view);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        linearLayout.setLayoutParams(layoutParams);

                        // Splits the leftover width equally to both sides of every icon, in dp:
                        // defaults with two icons give (200 - 2*75) / (2*2) = 12 dp per side,
                        // while three give (200 - 225) / 6 = -4 after integer division. The count
                        // includes entries skipped below.
                        int iconMargin = (iconLayoutWidth - (iconMap.size() * iconWidth)) / (iconMap.size() * 2);
                        iconMargin = AppUtils.dp2px(mContext, iconMargin);

                        for (String iconId : iconMap.keySet()) {

                            // Entries with blank, empty-decoding or non-image Base64 are skipped
                            // without changing the margin.
                            if (StringUtil.isBlank(iconMap.get(iconId))) {
                                continue;
                            }

                            byte[] iconBytes = Base64.decode(iconMap.get(iconId), Base64.DEFAULT);

                            if (iconBytes == null || iconBytes.length == 0) {
                                continue;
                            }

                            Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);

                            if (bitmap == null) {
                                continue;
                            }

                            // Marks the bitmap as having alpha so transparent pixels of the icon
                            // stay transparent.
                            bitmap.setHasAlpha(true);

                            ImageView imageView = new ImageView(layout.getContext());
                            // Each icon is a square iconWidth dp on a side, center-cropped.
                            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dp2px(mContext, iconWidth), AppUtils.dp2px(mContext, iconWidth));
                            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            iconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);

                            imageView.setImageBitmap(bitmap);
                            imageView.setLayoutParams(iconLayoutParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clicking an icon reports result code "3" with the icon's map
                                    // key as data, then clears the log buffer and closes the page.
                                    MNOResult mnoResult = new MNOResult("3", "切换其他方式登录", iconId);
                                    mnoCallback.onResult(mnoResult);

                                    MyLog.sb.delete(0, MyLog.sb.length());

                                    quiteLoginPage();
                                }
                            });

                            linearLayout.addView(imageView);


                        }

                        // The row is appended to the parent holding the switch view, so its BELOW
                        // rule refers to a sibling.
                        layout.addView(linearLayout);
                    }
                });
            }
        }
    }


    /**
     * 更新ICON显示
     *
     * @param mnoCallback 结果回调
     */
    private void updateMNOView(final MNOCallback mnoCallback) {
        // Snapshots of the bitmap and color, so setter calls made after scheduling do not change
        // the drawable or color used in this pass.
        final Bitmap tmpBgBitmap = bgBitmap;
        final String _bgColor = bgColor;

        final Context applicationContext = mContext.getApplicationContext();

        // Polls every 50 ms for the authorization page, because it appears asynchronously after
        // the 600001 callback. The handle is cleared first, and a run waits until it is set.
        scheduledFuture = null;
        scheduledFuture = AppExecutors.getInstance().schedule().scheduleWithFixedDelay(new Runnable() {

            // Run counter; with a 50 ms delay between runs, 100 runs cover about 5 seconds.
            private int i = 0;

            @Override
            public void run() {

                if (scheduledFuture == null) {
                    return;
                }

                i++;

                // Past 100 runs the task is cancelled, but this run still checks the activity once
                // more.
                if (i > 100) { // 超过5秒取消本次执行
                    scheduledFuture.cancel(false);
                }

                // Polls until the current activity is the SDK's LoginAuthActivity, which appears
                // some time after the 600001 callback.
                Activity activity = CommUtil.getCurrentActivity();

                if (activity instanceof LoginAuthActivity) {

                    ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

                    // The content root's first child is the page layout: it is walked for the
                    // switch view, and its second child receives the background.
                    ViewGroup layout = (ViewGroup) rootView.getChildAt(0);

                    traversalView(layout, mnoCallback);

                    if (bgBitmap != null || _bgColor != null) {
                        RelativeLayout view = (RelativeLayout) layout.getChildAt(1);

                        MyLog.debug("VIEW : " + view);

                        if (view instanceof RelativeLayout) {
                            MyLog.debug("设置背景照片 : ");

                            // The drawable wraps the snapshot bitmap, which is null when only a
                            // color was set.
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(applicationContext.getResources(), tmpBgBitmap);
                            MNOUtil.updateBackgroud(view, bitmapDrawable, _bgColor);
                        }
                    }

                    View titleView = (RelativeLayout) activity.findViewById(R.id.authsdk_title_view);

                    if (titleView != null) {
                        if (titleView instanceof RelativeLayout) {
                            MyLog.debug("设置返回图片按钮样式");


                            // The back button is the title view's second child; FIT_XY stretches
                            // its image to the button bounds.
                            View returnImage = ((RelativeLayout) titleView).getChildAt(1);

                            ((ImageButton) returnImage).setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }


                    // One successful pass styles the page; without this cancel, every further run
                    // would add another icon row through traversalView.
                    scheduledFuture.cancel(false);
                }
            }
        }, 0, 50, TimeUnit.MILLISECONDS);

    }

    /**
     * Icon side length in dp; it also enters the margin formula, so icons wider in total than the
     * layout width give negative margins.
     */
    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public void setIconLayoutWidth(int layoutWidth) {
        this.iconLayoutWidth = layoutWidth;
    }

    public void setIconLayoutPaddingTop(int paddingTop) {
        this.iconLayoutPaddingTop = paddingTop;
    }


    /**
     * Background setters only store the bitmap; it is applied the next time updateMNOView runs on
     * a login page.
     */
    public void setGbBitmap(Bitmap bgBitmap) {
        this.bgBitmap = bgBitmap;
    }

    public void setGbBitmap(String base64Picture) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null for bytes that are not an image, leaving no background bitmap.
        byte[] bytes = Base64.decode(base64Picture, Base64.DEFAULT);
        this.bgBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * decodeResource returns null when the resource is not a decodable image.
     */
    public void setGbBitmap(int srcId) {
        this.bgBitmap = BitmapFactory.decodeResource(mContext.getResources(), srcId);
    }

    public void setGbColor(String bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map are seen by the next login page.
     */
    public void setIconMap(Map<String, String> iconMap) {
        this.iconMap = iconMap;
    }

    public PhoneNumberAuthHelper getPhoneNumberAuthHelper() {
        return this.phoneNumberAuthHelper;
    }

    /**
     * Number reported by click code 700002 and read by getPhoneNum's token callback;
     * verifyPhoneNum uses its own parameter of the same name.
     */
    private String phoneNumber;

    /**
     * 验证本地号码是否可靠
     *
     * @param phoneNumber 需要认证的手机号
     * @param secretKey   秘钥
     * @param listener    结果回调
     */
    public void verifyPhoneNum(final String phoneNumber, final String secretKey, final MNOCallback listener) {


        MyLog.info("本地号码认证");

        // Each verification starts with an empty log buffer.
        MyLog.logBuffer = "";

        // 初始化号码认证
        this.phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, new TokenResultListener() {
            // For verification, 600024 triggers accelerateVerify (3000 ms) and getVerifyToken
            // (5000 ms); any other success code is the token, stored in the static currentToken
            // and combined with the number passed in.
            @Override
            public void onTokenSuccess(final String s) {

                MyLog.info("号码认证回调：" + s);

                TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);

                if ("600024".equals(tokenRet.getCode())) {

                    MyLog.info("当前环境支持号码认证");

                    phoneNumberAuthHelper.accelerateVerify(3000, null);

                    phoneNumberAuthHelper.getVerifyToken(5000);

                } else {
                    currentToken = tokenRet.getToken();


                    // Uses the phoneNumber parameter, which shadows the field filled by the login
                    // click listener.
                    MNOBizContent data = CommUtil.getData(mContext, currentToken, phoneNumber);


                    MNOResult mnoResult = new MNOResult("0", tokenRet.getMsg(), data.toJson());

                    listener.onResult(mnoResult);

                    MyLog.sb.delete(0, MyLog.sb.length());
                }

            }

            @Override
            public void onTokenFailed(String s) {
                MyLog.error("号码认证回调：" + s);

                TokenRet tokenRet = JSON.parseObject(s, TokenRet.class);
                MNOResult mnoResult;

                // Verification maps 600017 to "1" with key diagnostics and the five listed codes
                // to "5"; 600011, which login maps to "5", falls to "1" here, as does any other
                // code.
                if ("600017".equals(tokenRet.getCode())) {
                    SdkKeyInfo sdkKeyInfo = new SdkKeyInfo();
                    sdkKeyInfo.setAppName(CommUtil.getAppName(mContext));
                    sdkKeyInfo.setPackage_name(DeviceUtils.getPackageId(mContext));
                    sdkKeyInfo.setAppid(CommUtil.getAppId(mContext));
                    sdkKeyInfo.setSecretKey(secretKey);
                    mnoResult = new MNOResult("1", "SDK密钥异常，请把data部分数据发送给示例科技获取正确的密钥,微信：example_support", sdkKeyInfo.toJson());
                } else if ("600017".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("4", tokenRet.getMsg(), null);
                } else if ("600008".equals(tokenRet.getCode())
                        || "600007".equals(tokenRet.getCode())
                        || "600004".equals(tokenRet.getCode())
                        || "600009".equals(tokenRet.getCode())
                        || "600021".equals(tokenRet.getCode())) {
                    mnoResult = new MNOResult("5", tokenRet.getMsg(), null);
                } else {
                    mnoResult = new MNOResult("1", tokenRet.getMsg(), null);
                }

                listener.onResult(mnoResult);
                MyLog.sb.delete(0, MyLog.sb.length());
            }
        });

        phoneNumberAuthHelper.setAuthSDKInfo(secretKey);
        // The check result arrives in the listener above and starts verification.
        phoneNumberAuthHelper.checkEnvAvailable(1);

    }


    /**
     * 返回SDK版本和当前运营商信息
     */
    public HashMap<String, String> checkEnv() {

        // Builds a fresh map on each call; the helper comes from getInstance with no listener
        // passed.
        HashMap<String, String> retHashMap = new HashMap<>();

        PhoneNumberAuthHelper phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, null);

        // Both entries hold the same fixed string.
        retHashMap.put("Version", "2.12.9");

        retHashMap.put("CellularData", "2.12.9");


        String currentCarrierName = phoneNumberAuthHelper.getCurrentCarrierName();

        // Known carrier codes map to Chinese names; any other name leaves the CarrierName key
        // absent.
        switch (currentCarrierName) {
            case "CMCC": // 中国移动
                retHashMap.put("CarrierName", "中国移动");
                break;
            case "CUCC": //中国联通
                retHashMap.put("CarrierName", "中国联通");
                break;
            case "CTCC": // 中国电信
                retHashMap.put("CarrierName", "中国电信");
                break;
        }

        return retHashMap;

    }

    /**
     * Hides the loading indicator before quitting the page; returns false and only logs when no
     * helper is stored.
     */
    public boolean quiteLoginPage() {
        boolean success;
        if (phoneNumberAuthHelper != null) {
            phoneNumberAuthHelper.hideLoginLoading();
            phoneNumberAuthHelper.quitLoginPage();
            success = true;
        } else {
            MyLog.error("phoneNumberAuthHelper 为空");
            success = false;
        }

        return success;
    }


}
