/*
 * Converts a JSON string of UI settings into an AuthUIConfig by writing each JSON key into the
 * same-named declared field of a default config through reflection. Values are normalised first.
 * Strings with a "0x" prefix become ints, strings starting with "static" are resolved against the
 * bundle URL, and ints aimed at ScaleType fields become ScaleType constants. Keys with no matching
 * field, and values of the wrong type, are logged and skipped.
 */
package com.valmeza.mno.bean;

import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.mno.utils.MyLog;
import com.mobile.auth.gatewayauth.AuthUIConfig;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * @Description:
 * 前端传入json转换为AuthUIConfig
 */
public class AuthUIConfigAdapter {
    /**
     * Built once per adapter and changed in place by every call, so a reused adapter keeps fields
     * set by earlier JSON.
     */
    AuthUIConfig config = new AuthUIConfig.Builder().create();

    public AuthUIConfig jsonToAuthUIConfig(String authUIConfigJSON, String bundleUrl) {
        JSONObject jsonObject = JSONObject.parseObject(authUIConfigJSON);
        Class<?> c = config.getClass();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            MyLog.error(entry.getKey());
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only a lowercase "0x" prefix gets here, so "0XFF" stays a string. Example:
            // "0xFF000000" becomes "FF000000", parseLong gives 4278190080, and the int cast keeps
            // the low 32 bits, -16777216, which is the ARGB color as an Android int.
            if (value instanceof String && ((String) value).length() > 2 && "0x".equals(((String) value).substring(0, 2))) {
                value = ((String) value).replaceAll("^0[x|X]", "").toUpperCase();
                value = (int) Long.parseLong((String) value, 16);
            } else if (value instanceof String) {
                String strValue = (String) value;
                // getRealPath runs outside the try below, so an exception from a malformed
                // bundleUrl leaves this method and reaches the caller.
                if (strValue.length() > 6 && strValue.substring(0, 6).equals("static")) {
                    value = getRealPath(bundleUrl, strValue);
                }
            }
            try {
                // getDeclaredField looks only at AuthUIConfig's own fields, not inherited ones. An
                // unknown key throws NoSuchFieldException, which the catch prints before the loop
                // moves on.
                Field field = c.getDeclaredField(key);
                field.setAccessible(true);
                // The field's current value picks the conversion, so a ScaleType field that is
                // still null receives the raw value, and that set fails in the catch.
                if (field.get(config) instanceof ImageView.ScaleType) {
                    // Codes 0 to 7 map in order and anything else falls back to MATRIX. A
                    // non-integer value fails this cast and leaves the field unchanged.
                    switch ((int) value) {
                        case 0:
                            value = ImageView.ScaleType.MATRIX;
                            break;
                        case 1:
                            value = ImageView.ScaleType.FIT_XY;
                            break;
                        case 2:
                            value = ImageView.ScaleType.FIT_START;
                            break;
                        case 3:
                            value = ImageView.ScaleType.FIT_CENTER;
                            break;
                        case 4:
                            value = ImageView.ScaleType.FIT_END;
                            break;
                        case 5:
                            value = ImageView.ScaleType.CENTER;
                            break;
                        case 6:
                            value = ImageView.ScaleType.CENTER_CROP;
                            break;
                        case 7:
                            value = ImageView.ScaleType.CENTER_INSIDE;
                            break;
                        default:
                            value = ImageView.ScaleType.MATRIX;
                    }
                }
                field.set(config, value);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        MyLog.error(config.getLogoImgPath());
        return config;
    }

    private String getRealPath(String bundleUrl, String assetsPath) {
        String rightPath = bundleUrl.substring(bundleUrl.indexOf("/apps/") + 1, bundleUrl.indexOf("/www/") + 5);

        return rightPath + assetsPath;
    }

}
