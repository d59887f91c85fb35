/*
 * Device checks.
 */
package com.xm4399.ytzg.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.xm4399.ytzg.MyApplication;

/**
 * 设备工具
 */
public class DeviceUtil {

    /**
     * A low-end device is one that the system itself marks as low on RAM
     * (ActivityManager.isLowRamDevice).
     */
    public static boolean isUnsupportedDevice() {
        ActivityManager am = (ActivityManager) MyApplication.context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.isLowRamDevice();
    }
}
