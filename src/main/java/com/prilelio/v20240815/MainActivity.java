/*
 * Shows a bundled HTML page in a JavaScript-enabled WebView and exposes the JavaScriptUtils
 * singleton to that page under JS_INTERFACE_NAME. It also starts location updates with itself as
 * the callback. A successful fix is stored through LocationUtils.setCurrentLocation and hides the
 * NoticeUtils banner, and a failure shows its message in that banner. Permission results are
 * passed back to LocationUtils so that locating can go on after a request. onDestroy stops updates
 * and then releases the banner before calling the superclass.
 */
package com.prilelio.v20240815;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.prilelio.v20240815.utils.JavaScriptUtils;
import com.prilelio.v20240815.utils.LocationUtils;
import com.prilelio.v20240815.utils.NoticeUtils;

/**
 * The launcher activity: the game's page in a WebView with the JavaScript bridge, the notice
 * banner over it, and location updates whose failures show in the banner.
 */
public class MainActivity extends Activity implements LocationUtils.OnLocationCallback {

    /**
     * The page sees the bridge under this name, and the tests look the bridge up by this same
     * constant.
     */
    public static final String JS_INTERFACE_NAME = "JavaScriptUtils";
    private static final String GAME_URL = "file:///android_asset/index.html";
    private NoticeUtils notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(JavaScriptUtils.getInstance(), JS_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(GAME_URL);

        // notice is assigned before locating starts because onLocationFail uses it, and
        // startLocation may report a failure at once, for example when providers are off.
        notice = NoticeUtils.getInstance(this);
        LocationUtils.getInstance(this).startLocation(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this activity as the callback, so a denial reaches onLocationFail as banner text
        // and a grant lets locating resume.
        LocationUtils.getInstance(this).onRequestPermResult(requestCode, grantResults, this, false);
    }

    @Override
    public void onLocationSuccess(LocationUtils.LocationEntity locationInfo) {
        LocationUtils.setCurrentLocation(locationInfo);
        notice.hideNotice();
    }

    @Override
    public void onLocationFail(String errorMsg) {
        notice.showNotice(errorMsg);
    }

    @Override
    protected void onDestroy() {
        // Updates stop first. destroy then detaches the banner, so the next getInstance call
        // builds a fresh banner.
        LocationUtils.getInstance(this).stopLocation();
        notice.destroy();
        super.onDestroy();
    }
}
