package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app SDK's callback that hands a value back to the calling page. */
public interface UniJSCallback {
    void invoke(Object data);
}
