/*
 * Reads the slot-0 IMEI through TelephonyManager, falling back to the MEID, and returns null
 * outright on Android 10 (Q) and later.
 */
package com.prilelio.v20240815.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceUtils {

    private static String getImei(Context context) {
        // Android Q及以上无法获取IMEI，直接返回null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        return getDeviceId(context);
    }

    private static String getDeviceId(Context context) {
        String deviceId = "";
        // Any exception is swallowed and leaves the empty string, so callers may see null, empty
        // or an ID.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getImei(0);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = tm.getMeid(0);
            }
        } catch (Exception e) {
        }
        return deviceId;
    }


}
