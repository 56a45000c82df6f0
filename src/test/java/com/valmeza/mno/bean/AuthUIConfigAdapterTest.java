/*
 * Checks that AuthUIConfigAdapter turns a JSON option string into an AuthUIConfig. Colour strings
 * become ARGB ints, image paths are resolved against the uni-app bundle, and integer scale types
 * become ImageView.ScaleType values. Other values, including an unknown key, pass through without
 * error.
 */
package com.valmeza.mno.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.valmeza.mno.uni.UniAppHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthUIConfigAdapterTest {

    private AuthUIConfig convert(String json) {
        return new AuthUIConfigAdapter().jsonToAuthUIConfig(json, UniAppHostExample.BUNDLE_URL);
    }

    @Test
    public void convertsColoursPathsAndScaleTypesAndKeepsOtherValues() {
        AuthUIConfig config = convert("{'navColor':'0xff2196F3','logoImgPath':'static/img/logo.png','logoScaleType':6,"
                + "'navText':'static','privacyState':true,'IconWidth':40}");
        assertEquals(0xFF2196F3, config.getNavColor());
        assertEquals("apps/__UNI__1/www/static/img/logo.png", config.getLogoImgPath());
        assertEquals(ImageView.ScaleType.CENTER_CROP, config.getLogoScaleType());
        // The value "static" under a text key is not treated as a path; only image path keys are
        // rewritten.
        assertEquals("static", config.getNavText());
        assertTrue(config.isPrivacyState());
        assertEquals(ImageView.ScaleType.FIT_XY, convert("{'logoScaleType':1}").getLogoScaleType());
        // Scale type 6 becomes CENTER_CROP and 1 becomes FIT_XY, while an unknown number such as
        // 42 falls back to MATRIX.
        assertEquals(ImageView.ScaleType.MATRIX, convert("{'logoScaleType':42}").getLogoScaleType());
    }
}
