/*
 * Builds the one-shot answer for JavaScript callbacks; data is always a string, so structured
 * results go out as JSON text, which the tests parse.
 */
package com.evdevo.elfspeak.util;

import com.alibaba.fastjson.JSONObject;

public class CallbackResult {

    /**
     * 回调给js的统一结果：data 数据，msg 提示信息，code 状态码（0 成功）
     */
    public static JSONObject create(String data, String msg, int code) {
        JSONObject obj = new JSONObject();
        obj.put("data", data);
        obj.put("msg", msg);
        obj.put("code", code);
        return obj;
    }
}
