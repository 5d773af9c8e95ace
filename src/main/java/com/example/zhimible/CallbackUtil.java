/*
 * Wraps an event name and its data as {event, data} JSON and passes it to a kept-alive Weex
 * callback; a null callback is skipped.
 */
package com.example.zhimible;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

public class CallbackUtil {

    public static void onKeepAliveCallback(String event, Object data, JSCallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("data", data);
        callback.invokeAndKeepAlive(json);
    }
}
