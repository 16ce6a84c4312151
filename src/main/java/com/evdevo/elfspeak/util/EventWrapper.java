/*
 * Same data, msg and code shape as CallbackResult, except that data is a JSON object rather than a
 * string and the result is typed as a Map for global events.
 */
package com.evdevo.elfspeak.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class EventWrapper {

    /**
     * 包装全局事件（speakListener、mediaListener、headsetListener）发给js的参数
     */
    public static Map<String, Object> wrap(JSONObject data, String msg, int code) {
        JSONObject obj = new JSONObject();
        obj.put("data", data);
        obj.put("msg", msg);
        obj.put("code", code);
        return obj;
    }
}
