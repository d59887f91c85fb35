/*
 * Screen helpers: full screen, immersive full view, and moving from one screen to the next.
 */
package com.xm4399.ytzg.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

/**
 * Activity工具
 */
public class ActivityUtil {

    /**
     * 全屏
     */
    public static void requestFullScreen(Activity activity) {
        // Using the flag as its own mask sets FLAG_FULLSCREEN and leaves the window's other flags
        // as they were.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 隐藏导航栏，沉浸式全屏
     */
    public static void switchToFullView(Activity activity) {
        // The LAYOUT flags lay the content out as if the bars were already gone, so nothing jumps
        // when they hide. STICKY lets a swipe show the bars briefly, after which they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 跳转到另一个Activity，并关闭当前Activity
     */
    public static void transformToActivity(Activity activity, Class<?> cls) {
        // The defaults add no intent flags and close the current screen.
        transformToActivity(activity, cls, 0, true);
    }

    public static void transformToActivity(Activity activity, Class<?> cls, int flags, boolean finish) {
        Intent intent = new Intent(activity, cls);
        intent.addFlags(flags);
        activity.startActivity(intent);
        // finish runs after startActivity, so the current screen leaves the back stack once the
        // next one has been requested.
        if (finish) {
            activity.finish();
        }
    }
}
