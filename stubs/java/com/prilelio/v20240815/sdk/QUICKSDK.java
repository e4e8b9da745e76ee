package com.prilelio.v20240815.sdk;

import android.util.Log;

/**
 * Stand-in for the sign-in and billing SDK, which is not rebuilt here. Each call only logs its
 * name and the string it got, unchanged, under TAG. No order is ever paid.
 */
public class QUICKSDK {

    public static final String TAG = "QUICKSDK";

    public static void login() {
        Log.d(TAG, "login");
    }

    public static void upload(String roleInfo) {
        Log.d(TAG, "upload: " + roleInfo);
    }

    public static void pay(String orderInfo) {
        Log.d(TAG, "pay (unpaid): " + orderInfo);
    }

    public static void logout() {
        Log.d(TAG, "logout");
    }
}
