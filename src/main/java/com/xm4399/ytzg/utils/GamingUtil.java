/*
 * Keeps the activity in front, as BaseActivity registers it, for dialogs and the network check;
 * exitApp finishes it and ends the process.
 */
package com.xm4399.ytzg.utils;

import android.app.Activity;

/**
 * 游戏运行时工具
 */
public class GamingUtil {

    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Only the registered activity clears the reference, so a screen closing after the next one
     * opened keeps the newer one.
     */
    public static void unsetCurrentActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * 退出应用
     */
    public static void exitApp() {
        if (currentActivity != null) {
            currentActivity.finishAffinity();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
