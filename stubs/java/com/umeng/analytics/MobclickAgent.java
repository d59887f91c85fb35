/*
 * STAND-IN for Umeng analytics (not served): records each call in the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        // Only logs the call; Umeng's onResume starts a session count.
        Log.v(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.v(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.v(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.v(TAG, "onPageEnd " + page);
    }
}
