package io.dcloud.uniplugin;

// 解码服务返回的结果，JsonParser 用 Gson 填充
public class EwmResult {
    // JSON 中的 result：解码出的文字
    private String result;

    public String getResult() {
        return result;
    }
}
