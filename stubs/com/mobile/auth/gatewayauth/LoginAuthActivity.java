/*
 * Stand-in for the carrier login SDK's authorization page, built in code with the views the plug-in
 * looks up: content child 0 holds the title bar (child 1 the back button) and the body with the
 * masked number, the login button, the switch view and the privacy checkbox. Not the real page.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

public class LoginAuthActivity extends Activity {
    private RelativeLayout body;
    private int lastId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(this, null);
        AuthUIConfig config = helper.getAuthUIConfig();

        RelativeLayout title = new RelativeLayout(this);
        title.setId(id("authsdk_title_view"));
        title.setBackgroundColor(config.getNavColor());
        TextView navText = new TextView(this);
        navText.setText(config.getNavText());
        title.addView(navText);
        ImageButton back = new ImageButton(this);
        back.setOnClickListener(v -> helper.onPageFailed("700000", "用户取消登录"));
        title.addView(back);

        body = new RelativeLayout(this);
        ImageView logo = new ImageView(this);
        logo.setScaleType(config.getLogoScaleType());
        try (InputStream in = getAssets().open(config.getLogoImgPath())) {
            logo.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            // No logo at that path: the page shows without one.
        }
        below(logo);
        TextView number = new TextView(this);
        number.setText(helper.maskedNumber());
        below(number);
        Button login = new Button(this);
        login.setText("本机号码一键登录");
        below(login);
        TextView switchView = new TextView(this);
        switchView.setText("切换到其他方式");
        switchView.setOnClickListener(v -> helper.onPageFailed("700001", "用户切换其他登录方式"));
        switchView.setId(id("authsdk_switch_view"));
        below(switchView);
        FrameLayout checkboxView = new FrameLayout(this);
        CheckBox checkBox = new CheckBox(this);
        checkBox.setChecked(config.isPrivacyState());
        checkBox.setOnCheckedChangeListener((b, isChecked) -> helper.onPageClick("700003", "{\"isChecked\":" + isChecked + "}"));
        checkboxView.addView(checkBox);
        checkboxView.setId(id("authsdk_checkbox_view"));
        below(checkboxView);
        login.setOnClickListener(v -> {
            helper.onPageClick("700002", null);
            helper.onLogin(checkBox.isChecked());
        });

        RelativeLayout page = new RelativeLayout(this);
        page.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bodyParams.addRule(RelativeLayout.BELOW, title.getId());
        page.addView(body, bodyParams);
        setContentView(page);
        helper.onPageShown(this);
    }

    /**
     * Adds the view to the body below the one added before it.
     */
    private void below(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, lastId);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        lastId = view.getId();
        body.addView(view, params);
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
