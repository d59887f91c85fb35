/*
 * Debug reports: each goes to the log and to LogMgr, whose text the debug panel shows; the
 * WithNetInfo forms add the network state.
 */
package com.xm4399.ytzg.utils;

import android.util.Log;

import com.xm4399.ytzg.LogMgr;
import com.xm4399.ytzg.MyApplication;

/**
 * 调试上报
 */
public class DebugUtil {

    private static final String TAG = "DebugUtil";

    public static void reportEvent(String event) {
        report("event:" + event);
    }

    public static void reportWithNetInfo(String msg) {
        report(msg + "\n" + netInfo());
    }

    public static void reportWithNetInfo(String msg, String url) {
        reportWithNetInfo(msg + "\nurl:" + url);
    }

    /**
     * @param withNetInfo 是否附带网络状态
     * @param showTip     是否同时弹框提示
     */
    public static void reportError(String msg, boolean withNetInfo, boolean showTip) {
        String text = "error:" + msg;
        if (withNetInfo) {
            reportWithNetInfo(text);
        } else {
            report(text);
        }
        if (showTip) {
            TipUtil.showDialog("", msg);
        }
    }

    private static String netInfo() {
        return "net:" + NetworkUtil.isNetworkConnected(MyApplication.context)
                + " wifi:" + NetworkUtil.isWifiAvailable(MyApplication.context)
                + " 4G:" + NetworkUtil.is4GAvailable(MyApplication.context);
    }

    private static void report(String msg) {
        Log.v(TAG, msg);
        LogMgr.getInst().addLog(msg);
    }
}
