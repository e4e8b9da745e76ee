/*
 * Wraps LocationManager in a process-wide singleton that checks permission and provider state,
 * then registers one listener for GPS and network fixes and reports them as LocationEntity values
 * to a single stored callback. startLocation stores the callback and mode first; when permission
 * is missing it asks the Activity and returns, and the host must pass the permission result to
 * onRequestPermResult to resume. In single mode the first fix, cached or live, is reported and
 * then stopLocation unregisters and drops the callback. A separate static slot holds a last
 * location that only its getter and setter touch.
 */
package com.prilelio.v20240815.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class LocationUtils {

    private static final String TAG = "LocationUtils";
    /**
     * Request code passed to requestPermissions; onRequestPermResult ignores results carrying any
     * other code.
     */
    private static final int REQUEST_LOCATION_PERM = 10086;
    // 最小更新间隔（毫秒）
    private static final long MIN_UPDATE_TIME = 5000;
    // 最小更新距离（米）
    private static final float MIN_UPDATE_DISTANCE = 5;
    private static volatile LocationUtils instance;
    private Context mContext;
    private LocationManager locationManager;
    private MyLocationListener locationListener;
    private OnLocationCallback locationCallback;
    /**
     * Set on every startLocation call and read by the listener, so it applies to the one listener
     * shared by both providers.
     */
    private boolean isSingleLocation = false;

    private LocationUtils(Context context) {
        // The first caller's Activity is kept: requestLocationPermission needs it to ask.
        this.mContext = context;
        initLocationManager();
    }

    /**
     * Double-checked locking on the volatile field builds one instance; the context passed on
     * later calls is ignored.
     */
    public static LocationUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationUtils.class) {
                if (instance == null) {
                    instance = new LocationUtils(context);
                }
            }
        }
        return instance;
    }

    private void initLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationListener == null) {
            locationListener = new MyLocationListener();
        }
    }

    public void startLocation(OnLocationCallback callback) {
        startLocation(callback, false);
    }

    /**
     * Callback and mode are stored before the checks so that onFail and a later permission result
     * can reach the caller; a second call replaces the previous callback.
     */
    public void startLocation(OnLocationCallback callback, boolean singleLocation) {
        this.locationCallback = callback;
        this.isSingleLocation = singleLocation;

        if (!checkLocationPermission()) {
            requestLocationPermission();
            return;
        }

        if (!isLocationServiceEnabled()) {
            onFail("定位服务未开启，请前往设置开启");
            return;
        }

        registerLocationListener();
    }

    /**
     * Clearing the callback turns any later onSuccess or onFail into a no-op until startLocation
     * sets a new one.
     */
    public void stopLocation() {
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
                Log.d(TAG, "定位监听已注销");
            } catch (SecurityException e) {
                Log.e(TAG, "注销定位监听失败：" + e.getMessage());
            }
        }
        locationCallback = null;
    }

    /**
     * Either fine or coarse permission is enough to proceed.
     */
    private boolean checkLocationPermission() {
        boolean fineLocationPerm = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPerm = mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return fineLocationPerm || coarseLocationPerm;
    }

    /**
     * Only fine location is requested, which is why onRequestPermResult reads just
     * grantResults[0]. If the stored context is not an Activity the cast throws and the message
     * goes to onFail.
     */
    private void requestLocationPermission() {
        try {
            ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERM);
            Log.d(TAG, "原生API申请定位权限");
        } catch (Exception e) {
            onFail(e.getMessage());
        }
    }

    /**
     * True when at least one of the GPS and network providers is on; the same two checks decide
     * what registerLocationListener registers.
     */
    private boolean isLocationServiceEnabled() {
        if (locationManager == null) return false;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Each enabled provider gets the same listener with a 5000 ms / 5 m threshold, so with both
     * on, fixes from either reach one callback. A SecurityException, for example after permission
     * is revoked, is reported through onFail.
     */
    private void registerLocationListener() {
        try {
            // 注册GPS定位
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_UPDATE_TIME,
                        MIN_UPDATE_DISTANCE,
                        locationListener
                );
                // 单次定位时立即返回最近一次已知位置
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // In single mode the cached fix is reported at once. stopLocation then clears the
                // callback, and the network branch is skipped so no updates stay registered.
                if (lastLocation != null && isSingleLocation) {
                    onSuccess(lastLocation);
                    stopLocation();
                    return;
                }
                Log.d(TAG, "注册GPS定位监听成功");
            }

            // 注册网络定位
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_UPDATE_TIME,
                        MIN_UPDATE_DISTANCE,
                        locationListener
                );
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // With no callback there is no one to report to, so updates stay registered.
                if (lastLocation != null && isSingleLocation && locationCallback != null) {
                    onSuccess(lastLocation);
                    stopLocation();
                }
                Log.d(TAG, "注册网络定位监听成功");
            }
        } catch (SecurityException e) {
            onFail("定位权限未授予，注册监听失败：" + e.getMessage());
        }
    }

    /**
     * Copies latitude, longitude, accuracy and time into a new LocationEntity; the static current
     * location is not changed here.
     */
    private void onSuccess(Location location) {
        if (locationCallback == null) return;
        LocationEntity entity = new LocationEntity(
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                location.getTime()
        );
        locationCallback.onLocationSuccess(entity);
    }

    private void onFail(String errorMsg) {
        if (locationCallback == null) return;
        locationCallback.onLocationFail(errorMsg);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the settings screen from a non-Activity context.
     */
    public static void jumpToLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Any other request code is ignored. An empty grantResults array counts as denial and is
     * reported straight to the given callback; on a grant, startLocation runs again with the given
     * callback and mode.
     */
    public void onRequestPermResult(int requestCode, int[] grantResults, OnLocationCallback callback, boolean singleLocation) {
        if (requestCode == REQUEST_LOCATION_PERM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation(callback, singleLocation);
            } else {
                if (callback != null) {
                    callback.onLocationFail("定位权限被拒绝，无法获取位置信息");
                }
            }
        }
    }

    /**
     * Static slot separate from the live callback flow; only getCurrentLocation and
     * setCurrentLocation read or write it.
     */
    private static LocationEntity currentLocation;

    /**
     * Reports every fix from either provider; in single mode the first one also unregisters the
     * listener and clears the callback.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "定位成功：纬度=" + location.getLatitude() + "，经度=" + location.getLongitude());
            LocationUtils.this.onSuccess(location);

            if (isSingleLocation) {
                stopLocation();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "定位提供者可用：" + provider);
        }

        /**
         * The failure is reported, but updates stay registered, so fixes from the other provider
         * still arrive.
         */
        @Override
        public void onProviderDisabled(String provider) {
            Log.w(TAG, "定位提供者不可用：" + provider);
            LocationUtils.this.onFail(provider + "定位已关闭，请开启后重试");
        }
    }

    public interface OnLocationCallback {
        void onLocationSuccess(LocationEntity locationInfo);

        void onLocationFail(String errorMsg);
    }

    /**
     * Plain snapshot of a fix: accuracy in metres and time as milliseconds since the Unix epoch,
     * as Location returns them.
     */
    public static class LocationEntity {
        public double latitude;
        public double longitude;
        public float accuracy;
        public long time;

        public LocationEntity(double latitude, double longitude, float accuracy, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.time = time;
        }

        @Override
        public String toString() {
            return "定位结果：\n" +
                    "纬度=" + latitude + "\n" +
                    "经度=" + longitude + "\n" +
                    "精度=" + accuracy + "米\n" +
                    "定位时间=" + time;
        }
    }

    /**
     * 获取当前最新的位置对象（对外提供接口）
     */
    public static LocationEntity getCurrentLocation() {
        return currentLocation;
    }

    /**
     * 更新全局位置对象
     */
    public static void setCurrentLocation(LocationEntity location) {
        currentLocation = location;
    }

}
