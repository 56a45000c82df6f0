/*
 * Exposes two Weex JS methods that drive MNOManager's phone-number flow from the front end. init
 * only builds a manager on the application context and logs its environment check. getPhoneNum
 * first validates options and copies flags into the manager. It then builds an AuthUIConfig from
 * optional JSON plus icon layout settings, starts the manager, and passes each MNOResult to the JS
 * callback. Every failure is reported through that callback with code "1", except a null callback,
 * which is only logged.
 */
package com.valmeza.mno.uni;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.mno.MNOCallback;
import com.valmeza.mno.MNOManager;
import com.valmeza.mno.bean.AuthUIConfigAdapter;
import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.utils.MyLog;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MNOModule extends WXModule {

    /**
     * Needs the Weex instance's context to be an Activity. Otherwise no environment check runs and
     * only an error is logged.
     */
    @JSMethod(uiThread = false)
    public void init(){

        MyLog.info("初始化");

        if(mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mWXSDKInstance.getContext();
            MNOManager mnoManager = new MNOManager(activity.getApplicationContext());
            MyLog.info("环境信息："+JSON.toJSONString(mnoManager.checkEnv()));
        }else {
            MyLog.error("mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity");
        }
    }

    /**
     * The JS side gets its outcome only through callback, never through a return value.
     */
    @JSMethod(uiThread = false)
    public void getPhoneNum(final JSONObject options, final JSCallback callback){
        MyLog.info("一键取号开始");
        try {

            // With no callback there is nowhere to report, so the method just returns.
            if(callback == null){
                MyLog.error("传入的 callback 为空，无法进行回调");
                return;
            }

            if(options == null){
                callback.invoke(new MNOResult("1","传入的options为空",null));
                return;
            }

            // 日志中不输出secretKey
            JSONObject loggedOptions = new JSONObject(new HashMap<>(options));
            // The removal works on a shallow copy, so the real options still carry secretKey for
            // the manager below.
            loggedOptions.remove("secretKey");
            MyLog.info("传入参数："+loggedOptions.toJSONString());


            if(mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {

                Activity activity = (Activity) mWXSDKInstance.getContext();
                // This manager receives the Activity itself, while init uses the application
                // context.
                final MNOManager mnoManager = new MNOManager(activity);

                // A missing secretKey is passed to the manager as null.
                String secretKey = options.containsKey("secretKey")?options.getString("secretKey"):null;

                String authUIConfigJson = options.containsKey("authUIConfigJson")?options.getString("authUIConfigJson"):null;

                if (options.containsKey("isUpLog")) {
                    mnoManager.setUploadLogFlag(options.getBoolean("isUpLog"));
                }

                if(options.containsKey("autoSelectCheckbox")) {
                    // CommUtil.getPhoneNumber reads autoSelectCheckbox statically, so this
                    // assignment affects every manager. The default true is restored on each call
                    // that omits the key.
                    mnoManager.autoSelectCheckbox =options.getBoolean("autoSelectCheckbox") ;
                }else{
                    mnoManager.autoSelectCheckbox = true ;
                }



                // 创建自定义UI配置
                AuthUIConfig.Builder builder = new AuthUIConfig.Builder();
                // This default config is used whenever authUIConfigJson is absent or empty.
                AuthUIConfig config = builder.create();
                if (authUIConfigJson != null && authUIConfigJson.length() > 0) {
                    //把前端传入的json转换成authuiconfig
                    AuthUIConfigAdapter authUIConfigAdapter = new AuthUIConfigAdapter();
                    config = authUIConfigAdapter.jsonToAuthUIConfig(authUIConfigJson, mWXSDKInstance.getBundleUrl());

                    // The same JSON is parsed again for the icon keys. Those keys also pass
                    // through the adapter, which skips them unless AuthUIConfig declares fields of
                    // those names.
                    JSONObject object = JSONObject.parseObject(authUIConfigJson);
                    if(object.containsKey("IconLayoutPaddingTop")){
                        // A key present with a null value throws NullPointerException on unboxing,
                        // and the outer catch reports it. A value of zero leaves the manager's
                        // setting untouched.
                        int IconLayoutPaddingTop = object.getInteger("IconLayoutPaddingTop");
                        if(IconLayoutPaddingTop != 0){
                            mnoManager.setIconLayoutPaddingTop(IconLayoutPaddingTop);
                        }
                    }

                    if(object.containsKey("IconLayoutWidth")){
                        int IconLayoutWidth = object.getInteger("IconLayoutWidth");
                        if(IconLayoutWidth != 0){
                            mnoManager.setIconLayoutWidth(IconLayoutWidth);
                        }
                    }

                    if(object.containsKey("IconWidth")){
                        int IconWidth = object.getInteger("IconWidth");
                        if(IconWidth != 0){
                            mnoManager.setIconWidth(IconWidth);
                        }
                    }

                    JSONObject iconMap = null;
                    if(object.containsKey("IconMap")){
                         iconMap = object.getJSONObject("IconMap");
                    }

                    // Every value is stored through getString, so numbers and nested objects
                    // become their text.
                    if(iconMap!=null && iconMap.size()!=0){
                        Map<String,String> iconMapTrueValue = new HashMap<>();
                        Set<String> keySets = iconMap.keySet();
                        for(String key: keySets){
                            iconMapTrueValue.put(key,iconMap.getString(key));
                        }
                        mnoManager.setIconMap(iconMapTrueValue);
                    }




                }

                MyLog.info("getPhoneNum调用");
                mnoManager.getPhoneNum(secretKey, config, new MNOCallback() {
                    @Override
                    public void onResult(MNOResult mnoResult) {
                        MyLog.info("getPhoneNum结果"+mnoResult.toJson());
                        // Each result is relayed unchanged, after its JSON form is logged.
                        callback.invoke(mnoResult);
                    }
                });

            }else {
                callback.invoke(new MNOResult("1", "mWXSDKInstance 异常", null));
            }
        }catch (Exception e){
            // Any exception in the setup, such as invalid authUIConfigJson or a bundle URL that
            // getRealPath cannot cut, becomes an error result carrying the exception message.
            e.printStackTrace();
            callback.invoke(new MNOResult("1" ,"发生异常："+e.getMessage(),null));
        }
    }
}
