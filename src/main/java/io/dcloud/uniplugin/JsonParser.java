/*
 * Turns a JSON string into an EwmResult with Gson, creating one Gson per call.
 */
package io.dcloud.uniplugin;

import com.google.gson.Gson;

public class JsonParser {

    // 将 JSON 字符串解析成 EwmResult 对象
    public static EwmResult parseDecodeResultFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, EwmResult.class);
    }
}
