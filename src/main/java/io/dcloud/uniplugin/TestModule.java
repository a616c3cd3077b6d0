package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The module the uni-app runtime loads (registered in dcloud_uniplugins.json). A page calls
 * scan with the decode address; the scan screen's result comes back to the page's callback.
 */
public class TestModule extends UniModule {
    // NativePageActivity 以此返回结果
    public static final int REQUEST_CODE = 1000;
    private UniJSCallback callback;

    // 打开扫码页面
    @UniJSMethod(uiThread = true)
    public void scan(String url, UniJSCallback callback) {
        this.callback = callback;
        NativePageActivity.url = url;
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.startActivityForResult(new Intent(activity, NativePageActivity.class), REQUEST_CODE);
    }

    // 扫码结果（解码文字或 back）交给页面
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && data != null) {
            callback.invoke(data.getStringExtra("imagePath"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
