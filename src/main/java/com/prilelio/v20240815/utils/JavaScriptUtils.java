/*
 * Exposes one shared object whose @JavascriptInterface methods let page scripts in a WebView start
 * login, report role info, pay and log out; each call passes its string argument unchanged to the
 * matching QUICKSDK static method.
 */
package com.prilelio.v20240815.utils;

import android.webkit.JavascriptInterface;

import com.prilelio.v20240815.sdk.QUICKSDK;

public class JavaScriptUtils {

    private static final String TAG = "JavaScriptUtils: ";
    /**
     * Created eagerly at class load, so every getInstance call returns this same object.
     */
    private static JavaScriptUtils instance = new JavaScriptUtils();

    private JavaScriptUtils() {
    }

    public static JavaScriptUtils getInstance() {
        return instance;
    }

    /**
     * JS 登录
     */
    @JavascriptInterface
    public void login() {
        QUICKSDK.login();
    }

    /**
     * JS 上报角色信息
     */
    @JavascriptInterface
    public void upload(String roleInfo) {
        QUICKSDK.upload(roleInfo);
    }

    /**
     * JS 支付
     */
    @JavascriptInterface
    public void pay(String orderInfo) {
        QUICKSDK.pay(orderInfo);
    }

    /**
     * JS 注销
     */
    @JavascriptInterface
    public void logout() {
        QUICKSDK.logout();
    }

    /**
     * JS 广告（空实现）
     */
    @JavascriptInterface
    public void openAd(String adInfo) {
    }

}
