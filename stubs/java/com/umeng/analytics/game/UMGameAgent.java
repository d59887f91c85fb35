/*
 * STAND-IN for Umeng game analytics (not served): records each call in the log.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {

    private static final String TAG = "UMGameAgent";

    public static void init(Context context) {
        // Only logs the package name; Umeng's init starts its game statistics.
        Log.v(TAG, "init " + context.getPackageName());
    }

    public static void onResume(Context context) {
        Log.v(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.v(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void buy(String item, int amount, double price) {
        Log.v(TAG, "buy " + item + " x" + amount + " price:" + price);
    }

    public static void pay(double cash, double coin, int source) {
        Log.v(TAG, "pay cash:" + cash + " coin:" + coin + " source:" + source);
    }
}
