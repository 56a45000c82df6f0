/*
 * Plain bean filled through its setters and turned into JSON by fastjson, which reads the public
 * getters. Each key is the getter's property name, such as transId or appSignId, and fields left
 * null are omitted by default. Renaming a getter therefore renames its key, and a field without a
 * getter would not appear.
 */
package com.valmeza.mno.bean;

import com.alibaba.fastjson.JSON;

/**
 * 取号成功后发给业务服务器的请求数据
 */
public class MNOBizContent {
    private String platform;
    private String deviceModel;
    private String packageId;
    private String transId;
    private String token;
    private String appName;
    private String appSignId;
    private String deviceInfo;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppSignId() {
        return appSignId;
    }

    public void setAppSignId(String appSignId) {
        this.appSignId = appSignId;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String toJson() {
        // Serializes whatever has been set so far; with nothing set it yields {}.
        return JSON.toJSONString(this);
    }
}
