/*
 * Stand-in for the carrier one-tap login SDK (a sign-in service that can't be had here). Not the real
 * SDK: its answers are computed from the device's SIM (TelephonyManager) and the calls made, as the
 * JSON that TokenRet reads. Callbacks run on the calling thread.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;

    private Context context;
    private TokenResultListener listener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig authUIConfig = new AuthUIConfig.Builder().create();
    private String secretKey;
    private Activity page;

    /**
     * One shared helper, working with the latest context given; a non-null listener replaces the one
     * it has.
     */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.context = context.getApplicationContext();
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    public void setAuthSDKInfo(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The type is ignored here: only the key and the SIM state decide the answer.
     */
    public void checkEnvAvailable(int type) {
        if (secretKey == null || secretKey.trim().isEmpty()) {
            listener.onTokenFailed(ret("600017", "AppID、Appkey解析失败", null));
        } else if (telephony().getSimState() != TelephonyManager.SIM_STATE_READY) {
            listener.onTokenFailed(ret("600007", "未检测到sim卡", null));
        } else {
            listener.onTokenSuccess(ret("600024", "终端支持认证", null));
        }
    }

    /**
     * The timeout is ignored, and the carrier name comes back at once on the calling thread. The
     * SDK's pre-fetch is a network call bounded by that timeout.
     */
    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
        accelerateVerify(timeout, preLoginListener);
    }

    public void accelerateVerify(int timeout, PreLoginResultListener preLoginListener) {
        if (preLoginListener != null) {
            preLoginListener.onTokenSuccess(getCurrentCarrierName());
        }
    }

    public void setAuthUIConfig(AuthUIConfig authUIConfig) {
        this.authUIConfig = authUIConfig;
    }

    AuthUIConfig getAuthUIConfig() {
        return authUIConfig;
    }

    public void getLoginToken(Context context, int timeout) {
        Intent intent = new Intent(context, LoginAuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Answers at once with a locally made token: there is no carrier round trip, and the timeout
     * is unused.
     */
    public void getVerifyToken(int timeout) {
        listener.onTokenSuccess(ret("600000", "获取token成功", token()));
    }

    public void setUIClickListener(AuthUIControlClickListener uiClickListener) {
        this.uiClickListener = uiClickListener;
    }

    public String getCurrentCarrierName() {
        String operator = telephony().getSimOperator();
        if (Arrays.asList("46000", "46002", "46004", "46007", "46008").contains(operator)) {
            return "CMCC";
        } else if (Arrays.asList("46001", "46006", "46009").contains(operator)) {
            return "CUCC";
        } else if (Arrays.asList("46003", "46005", "46011").contains(operator)) {
            return "CTCC";
        }
        return "";
    }

    /**
     * Empty body: no loading indicator is ever shown here, so there is nothing to hide, unlike the
     * SDK.
     */
    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    void onPageShown(Activity page) {
        this.page = page;
        listener.onTokenSuccess(ret("600001", "唤起授权页成功", null));
    }

    void onPageClick(String code, String jsonObj) {
        if (uiClickListener != null) {
            uiClickListener.onClick(code, page, jsonObj);
        }
    }

    void onLogin(boolean privacyChecked) {
        if (privacyChecked) {
            listener.onTokenSuccess(ret("600000", "获取token成功", token()));
        }
    }

    void onPageFailed(String code, String msg) {
        listener.onTokenFailed(ret(code, msg, null));
    }

    String maskedNumber() {
        String number = String.valueOf(telephony().getLine1Number());
        return number.length() < 7 ? "****" : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /**
     * This is not a carrier-issued token but a fresh SHA-256 hex digest of the key, the line
     * number and nanoTime, so two calls never match.
     */
    private String token() {
        try {
            String source = secretKey + "|" + telephony().getLine1Number() + "|" + System.nanoTime();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String ret(String code, String msg, String token) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        ret.put("token", token);
        return ret.toJSONString();
    }
}
