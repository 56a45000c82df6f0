/*
 * Immutable result: only the constructor sets the fields. toJson writes code, msg and data through
 * the getters and leaves out any that are null, so a null data gives only the code and msg keys.
 */
package com.valmeza.mno.bean;

import com.alibaba.fastjson.JSON;

/**
 * 返回给前端的结果: code 结果码, msg 说明, data 数据(JSON 字符串或图标的 key)
 */
public class MNOResult {
    private String code;
    private String msg;
    private String data;

    public MNOResult(String code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }
}
