/*
 * Stand-in for the carrier login SDK's page settings: only the fields its stand-in page applies.
 */
package com.mobile.auth.gatewayauth;

import android.widget.ImageView;

public class AuthUIConfig {
    private String navText = "一键登录";
    private int navColor = 0xFF3971FE;
    private String logoImgPath;
    private ImageView.ScaleType logoScaleType = ImageView.ScaleType.FIT_CENTER;
    private boolean privacyState;

    public String getNavText() {
        return navText;
    }

    public int getNavColor() {
        return navColor;
    }

    public String getLogoImgPath() {
        return logoImgPath;
    }

    public ImageView.ScaleType getLogoScaleType() {
        return logoScaleType;
    }

    public boolean isPrivacyState() {
        return privacyState;
    }

    /**
     * Has no setters, unlike the SDK's builder, so every config built here keeps the defaults
     * above.
     */
    public static class Builder {
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
