/*
 * Holds process-wide settings in static fields loaded from two SharedPreferences files. "debug"
 * stores the debug server, site and remote URL overrides; "ytzg_setting" stores how many times the
 * user chose to continue on a low-end device. init must run before the fields are read; until then
 * they keep their declared defaults and the stored count reads as 0. Saving debug settings writes
 * preferences only, so the static fields change at the next init.
 */
package com.xm4399.ytzg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统设置
 */
public class Settings {

    public static boolean useDebugServer = false;      // 使用调试服务器
    public static String debugServer;
    public static boolean useDebugSite = false;        // 使用调试站点
    public static String debugSite;
    public static boolean useRemoteURL = false;        // 使用远程URL
    public static String remoteURL;
    public static String debugManifest; // 调试模式的manifest路径

    /**
     * 初始化系统设置
     */
    public static void init(Context context) {
        // debug模式
        SharedPreferences prefs = context.getSharedPreferences("debug", Context.MODE_PRIVATE);
        useDebugServer = prefs.getBoolean("useDebugServer", false);
        debugServer = prefs.getString("debugServer", "");
        useDebugSite = prefs.getBoolean("useDebugSite", false);
        debugSite = prefs.getString("debugSite", "");
        useRemoteURL = prefs.getBoolean("useRemoteURL", false);
        remoteURL = prefs.getString("remoteURL", "");
// 参数为空时使用默认值
        if ("".equals(debugServer)) {
            debugServer = "api0.server.example:9887";
        }
        if ("".equals(debugSite)) {
            debugSite = "http://site.example/";
        }
        // Derived from debugSite at init, so it follows a saved override only after the next init.
        debugManifest = debugSite + "/android_ssjjfn/manifest.json";

        SharedPreferences prefs2 = context.getSharedPreferences("ytzg_setting", Context.MODE_PRIVATE);
        continueGameOnLowDeviceMarkedCount = prefs2.getInt("continueGameOnLowDeviceMarkedCount", 0);
    }

    /**
     * 保存debug模式设置
     */
    public static void saveDebugSetting(Context context, boolean useDebugServer, String debugServer
            , boolean useDebugSite, String debugSite
            , boolean useRemoteURL, String remoteURL) {
        SharedPreferences prefs = context.getSharedPreferences("debug", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useDebugServer", useDebugServer);
        editor.putString("debugServer", debugServer);
        editor.putBoolean("useDebugSite", useDebugSite);
        editor.putString("debugSite", debugSite);
        editor.putBoolean("useRemoteURL", useRemoteURL);
        editor.putString("remoteURL", remoteURL);
        // commit writes synchronously; the static fields keep their old values until init runs
        // again.
        editor.commit();
    }

    //-- Tips ----------------

    private static int continueGameOnLowDeviceMarkedCount = 0;
    private static boolean markedContinueGameOnLowDevice = false;

    //在低端机器上是否继续游戏（本次已选择继续，或之前已多次选择继续）
    public static boolean continueGameOnLowDevice() {
        // True if the user continued in this process, or if at least two earlier choices are
        // stored: after one stored choice a fresh process blocks again, and after two it passes.
        return markedContinueGameOnLowDevice || (continueGameOnLowDeviceMarkedCount > 1);
    }

    public static void markContinueGameOnLowDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ytzg_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The pre-increment stores the new count, so the first mark writes 1 and the second writes
        // 2.
        editor.putInt("continueGameOnLowDeviceMarkedCount", ++continueGameOnLowDeviceMarkedCount);
        editor.commit();
        markedContinueGameOnLowDevice = true;
    }


}
