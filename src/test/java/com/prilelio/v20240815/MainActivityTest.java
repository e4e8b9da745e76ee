package com.prilelio.v20240815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prilelio.v20240815.sdk.QUICKSDK;
import com.prilelio.v20240815.utils.JavaScriptUtils;
import com.prilelio.v20240815.utils.LocationUtils;
import com.prilelio.v20240815.utils.NoticeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons outlive each test's Activity and Application in one JVM.
        for (Class<?> type : new Class<?>[]{LocationUtils.class, NoticeUtils.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the app the way a launcher does: the manifest's launcher intent picks the class. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherShowsPageWithBridgeAndHiddenBanner() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = launch().get();

        assertTrue(activity instanceof MainActivity);
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(JavaScriptUtils.getInstance(),
                shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        NoticeUtils banner = NoticeUtils.getInstance(activity);
        assertSame(activity.getWindow().getDecorView(), banner.getParent());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bridgeHandsEachStringUnchangedToSdk() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JavaScriptUtils bridge = (JavaScriptUtils) shadowOf(webView(launch().get()))
                .getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
        ShadowLog.clear();

        bridge.login();
        bridge.upload("{\"role\":\"角色\"}");
        bridge.pay("order-1 ¥6");
        bridge.logout();

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(QUICKSDK.TAG)) {
            messages.add(item.msg);
        }
        assertEquals(List.of("login", "upload: {\"role\":\"角色\"}", "pay (unpaid): order-1 ¥6", "logout"),
                messages);
    }

    @Test
    public void bannerShowsHidesAndLeavesDecorOnDestroy() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity> controller = launch();
        NoticeUtils banner = NoticeUtils.getInstance(controller.get());

        banner.showNotice("网络异常");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("网络异常", ((TextView) banner.getChildAt(0)).getText().toString());
        banner.hideNotice();
        assertEquals(View.GONE, banner.getVisibility());

        controller.destroy();
        assertNull(banner.getParent());
        assertNotSame(banner, NoticeUtils.getInstance(launch().get()));
    }
}
