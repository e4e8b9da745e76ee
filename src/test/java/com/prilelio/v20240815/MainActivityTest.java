/*
 * Robolectric tests start the app from its launcher intent and check the WebView, the bridge, the
 * banner and the location flow. setUp clears the static singletons and the stored location,
 * because these persist across tests in one JVM. onCreate starts locating, so each test grants
 * fine location before launch or deliberately withholds it. Location input comes from the shadow
 * LocationManager, and callbacks posted to the main looper are delivered with
 * ShadowLooper.idleMainLooper.
 */
package com.prilelio.v20240815;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons outlive each test's Activity and Application in one JVM.
        for (Class<?> type : new Class<?>[]{LocationUtils.class, NoticeUtils.class}) {
            // Both classes must declare a static field named exactly "instance", otherwise
            // getDeclaredField throws and every test fails in setUp.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Without this reset, a fix stored by an earlier test would break the assertNull checks on
        // getCurrentLocation.
        LocationUtils.setCurrentLocation(null);
        // This is a shadow of the same LocationManager the app uses, so providers, last-known
        // fixes and simulated fixes set here reach LocationUtils.
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Starts the app the way a launcher does: the manifest's launcher intent picks the class. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, so onCreate has already requested permission or
        // started updates when this returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static WebView webView(Activity activity) {
        // Relies on setContentView(webView) making the WebView the first child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only latitude varies, which lets tests tell fixes apart, for example GPS at 31.23 and
     * network at 30.5. Longitude, accuracy and time stay fixed so they can be checked field by
     * field.
     */
    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(121.47);
        location.setAccuracy(8f);
        location.setTime(1723680000000L);
        return location;
    }

    private static String bannerText(Activity activity) {
        NoticeUtils banner = NoticeUtils.getInstance(activity);
        // Returns null when the banner is not VISIBLE, so assertNull means hidden. It assumes the
        // banner's first child is its TextView.
        return banner.getVisibility() == View.VISIBLE
                ? ((TextView) banner.getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void launcherShowsPageWithBridgeAndHiddenBanner() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        Activity activity = launch().get();

        assertTrue(activity instanceof MainActivity);
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(JavaScriptUtils.getInstance(),
                shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        NoticeUtils banner = NoticeUtils.getInstance(activity);
        // The banner sits on the decor view, above the content frame holding the WebView, and it
        // stays GONE until a failure.
        assertSame(activity.getWindow().getDecorView(), banner.getParent());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bridgeHandsEachStringUnchangedToSdk() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        JavaScriptUtils bridge = (JavaScriptUtils) shadowOf(webView(launch().get()))
                .getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
        // Clears the launch-time logs so that only the four bridge calls below are compared.
        ShadowLog.clear();

        bridge.login();
        bridge.upload("{\"role\":\"角色\"}");
        bridge.pay("order-1 ¥6");
        bridge.logout();

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(QUICKSDK.TAG)) {
            messages.add(item.msg);
        }
        // Quotes, non-ASCII text and the currency sign all arrive unchanged and in call order,
        // with the SDK's own prefixes added.
        assertEquals(List.of("login", "upload: {\"role\":\"角色\"}", "pay (unpaid): order-1 ¥6", "logout"),
                messages);
    }

    @Test
    public void bannerShowsHidesAndLeavesDecorOnDestroy() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        ActivityController<Activity> controller = launch();
        NoticeUtils banner = NoticeUtils.getInstance(controller.get());

        banner.showNotice("网络异常");
        assertEquals("网络异常", bannerText(controller.get()));
        banner.hideNotice();
        assertNull(bannerText(controller.get()));

        controller.destroy();
        assertNull(banner.getParent());
        // A second launch getting a different banner shows that onDestroy released the singleton.
        assertNotSame(banner, NoticeUtils.getInstance(launch().get()));
    }

    @Test
    public void missingPermissionIsRequestedThenDenialShownAndGrantDeliversFix() throws Exception {
        // With no grant, onCreate asks for fine location with request code 10086.
        Activity activity = launch().get();
        assertEquals(10086, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(10086, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("定位权限被拒绝，无法获取位置信息", bannerText(activity));

        // The shadow grant comes first so the app's own permission check agrees with the GRANTED
        // result passed below.
        shadowOf(app).grantPermissions(FINE);
        activity.onRequestPermissionsResult(10086, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.23));
        // The simulated fix is delivered only once the main looper is idled.
        ShadowLooper.idleMainLooper();

        // Traced from fix: latitude 31.23, longitude 121.47, accuracy 8 and the set time are each
        // copied into LocationEntity.
        LocationUtils.LocationEntity current = LocationUtils.getCurrentLocation();
        assertEquals(31.23, current.latitude, 0);
        assertEquals(121.47, current.longitude, 0);
        assertEquals(8f, current.accuracy, 0);
        assertEquals(1723680000000L, current.time);
        // The success callback hides the banner that the denial had shown.
        assertNull(bannerText(activity));
    }

    @Test
    public void bothProvidersOffFailsWithoutListener() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        // Only GPS is switched off. Unlike the single-mode test, the network provider is never
        // enabled here.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = launch().get();

        assertEquals("定位服务未开启，请前往设置开启", bannerText(activity));
        // With both providers off, the failure is reported and no update listener is registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void singleModeReportsOneFixFromBothLastKnown() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.23));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.5));
        Activity activity = launch().get();
        List<Double> fixes = new ArrayList<>();

        // The trailing true selects the mode the test name calls single, on a second startLocation
        // call with its own callback.
        LocationUtils.getInstance(activity).startLocation(new LocationUtils.OnLocationCallback() {
            @Override
            public void onLocationSuccess(LocationUtils.LocationEntity locationInfo) {
                fixes.add(locationInfo.latitude);
            }

            @Override
            public void onLocationFail(String errorMsg) {
            }
        }, true);
        ShadowLooper.idleMainLooper();

        // Exactly one fix arrives, and it is GPS at 31.23 rather than network at 30.5.
        assertEquals(List.of(31.23), fixes);
    }

    @Test
    public void providerTurnedOffFailsAndStopEndsFixes() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        Activity activity = launch().get();

        // Disabling GPS while updates run reaches onLocationFail once the looper is idled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals("gps定位已关闭，请开启后重试", bannerText(activity));

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Updates stop before the fix is simulated, so nothing is stored. Nothing hides the banner
        // either, so the earlier failure text remains.
        LocationUtils.getInstance(activity).stopLocation();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.23));
        ShadowLooper.idleMainLooper();
        assertNull(LocationUtils.getCurrentLocation());
        assertEquals("gps定位已关闭，请开启后重试", bannerText(activity));
    }

    @Test
    public void locationSettingsStartInNewTask() {
        // Called with the Application context rather than an Activity, which is why the started
        // intent must carry FLAG_ACTIVITY_NEW_TASK.
        LocationUtils.jumpToLocationSettings(app);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
